/*
 * Registers a device's registration ID with a push server over form-encoded HTTP POSTs and reports
 * status changes for it. The context and registration ID live in static fields shared by every
 * method, so a context must be set through the constructor, setRegID(Context, String) or
 * register(Context, String) before any request, since each request reads string resources from it.
 * Run as an AsyncTask, execute(regId) calls register on a background thread, which retries with
 * growing sleeps and marks NotificationsManager as registered on success. performHttpRequest is
 * the common send path and turns a missing response into an IOException.
 */
package fm.tuba.core.notification;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import fm.tuba.core.FileDownloader;
import fm.tuba.core.R;
import fm.tuba.core.Tuba;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

/**
 * Helper class used to communicate with the push server
 */
public final class PushServerUtilities extends AsyncTask<String, Void, Void> {

    /**
     * register gives up after this many failed requests and sleeps only between attempts.
     */
    private static final int MAX_ATTEMPTS = 5;
    /**
     * Base wait before the first retry; register adds 0–999 ms of random jitter and doubles the
     * wait after each failure.
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();
    private static final String TAG = "PushServerUtilities";
    /**
     * Static, so the context most recently set by any constructor or setter is the one every
     * request uses.
     */
    private static Context ctx;
    private static String registerID;

    public PushServerUtilities(Context context) {
        ctx = context;

    }

    /**
     * Sends the given status for the stored registration ID to the server in the background.
     */

    public static boolean changeStatus(String status) {

        final String serverUrl = ctx.getResources().getString(R.string.GCM_REGISTER_URL)+"changeStatus";

// If UTF-8 encoding throws, the raw ID is sent instead.
String encodedRegistrationIdString = registerID;
try {
    encodedRegistrationIdString = URLEncoder.encode(registerID, "UTF-8");
} catch (UnsupportedEncodingException e1) {
    e1.printStackTrace();
}
        // status is inserted without encoding, and the device name and system info are fixed
        // values on this path.
        final String postData = "regID=" + encodedRegistrationIdString
                    + "&status=" + status + "&devName=DEBUG&sysInfo=NONE";

                // The POST runs on its own AsyncTask, so the caller does not wait, and
                // IOExceptions are dropped.
                new AsyncTask<String, Void, Void>() {
                    @Override
                    protected Void doInBackground(String... params) {
                        try {
                            performHttpRequest(serverUrl, postData);
                        }catch (IOException e) {
                            // failures are ignored
                        }
                        return null;
                    }

                }.execute();

        // Returned before the background request finishes, so it does not report whether the
        // server accepted the status.
        return true;
    }


    @Override
    protected Void doInBackground(String... regId) {
        // Only the first argument given to execute is used.
        register(regId[0]);
        return null;
    }

    public static void setRegID(Context context, String regId)
    {
        ctx = context;
        registerID = regId;
    }

    public static void setRegID(String regId)
    {
       registerID = regId;
    }

    public static boolean register(Context context, String regId)
    {
        ctx = context;
        register(regId);
        return true;
    }

    /**
     * Blocks the caller across up to five attempts and four sleeps, which is why execute runs it
     * in doInBackground.
     */
    public static boolean register(String regID) {
        Log.i(TAG, "GCM. registering device (regId = "+regID+")");
        String encodedRegistrationIdString = regID;

        try {
            encodedRegistrationIdString = URLEncoder.encode(regID, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        // Stored before any network call, so changeStatus has the ID even if registration fails.
        setRegID(regID);
        final String serverUrl =  ctx.getResources().getString(R.string.GCM_REGISTER_URL);

        final String devName = Build.MANUFACTURER + " "+Build.PRODUCT;
        final String sysInfo = Build.VERSION.RELEASE;

        final int storeId = NotificationsManager.getInstance(ctx).getSupportedService().getStoreId();

        // Example: with jitter 500 the waits are 2500, 5000, 10000 and 20000 ms.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);


        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            Tuba.log(TAG, "GCM. Attempt #" + i + " to register");
            try {
                String response = performHttpRequest(serverUrl+"register", "regID="+encodedRegistrationIdString+"&devName="+URLEncoder.encode(devName)+"&sysInfo="+URLEncoder.encode(sysInfo)+"&storeId="+storeId);
                Tuba.log(TAG, "GCM. Server registered (3-rd party).");
                Tuba.log(TAG, "GCM. Server response: "+response);

                // Set only after a non-null response; the response body is logged but not checked.
                NotificationsManager.getInstance(ctx).setRegisteredOnServer(true);
                Tuba.log(TAG, "Registered on 3rd party server: "+response);

                return true;

            } catch (IOException e) {
                // Retry on any error.
                Tuba.log(TAG, "GCM. Failed to register on attempt " + i);
                // No sleep after the last failure; control falls through to return false.
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Tuba.log(TAG, "GCM. Sleeping for " + backoff + " ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Interrupted - exit.
                    Tuba.log(TAG, "GCM. Thread interrupted: abort remaining retries!");
                    // Restores the interrupt flag so code further up still sees the interruption.
                    Thread.currentThread().interrupt();
                    return false;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
        Tuba.log(TAG, "GCM. Max attepmts reached. NOT registered on 3-rd party server.");
        return false;
    }

    public static void unregister(final Context context, final String regId) {}

    /**
     * Posts form data with an Authorization header built from the PUSH_ID resource and returns the
     * response body.
     */
    public static String performHttpRequest(String URL, String postData) throws IOException {

        Tuba.log("API URL", URL);
        Tuba.log("Post data", postData);

        FileDownloader fd = new FileDownloader(URL);
        fd.setHeaders(new String[] {"Content-Type: application/x-www-form-urlencoded",
                "Authorization: tubaCore:"+ctx.getResources().getString(R.string.PUSH_ID)});
        fd.setPostData(postData);

        String response = null;
        // Any Throwable from the download is logged and swallowed, leaving response null.
        try {
            response = fd.downloadString();
        } catch(Throwable t) {
            Log.e("Error", "err", t);
            t.printStackTrace();
        }

        // A null response becomes an IOException carrying the HTTP code, which register catches to
        // retry.
        if(response == null){
            throw new IOException("HTTP Error "+fd.getResponseCode());
        }  else {
            Tuba.log("Response", response);
        }

        return response;
    }
}
