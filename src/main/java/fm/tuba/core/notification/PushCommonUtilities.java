/*
 * Helpers for push messages: looking up the sender id and posting a system notification for a
 * LocalNotificationMessage. generateNotification builds a notification that opens MainActivity
 * with the message attached. Before posting, it can download a large icon and a big picture.
 * getSenderId prefers a value stored in the default shared preferences and falls back to the
 * string resource of the supported push service.
 */
package fm.tuba.core.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;

import fm.tuba.core.LocalNotificationMessage;
import fm.tuba.core.MainActivity;
import fm.tuba.core.R;

public class PushCommonUtilities {
	private final static String PREFS_KEY_SENDER_ID = "sender_id";
	public static final String EXTRA_MESSAGE = "message";
	public static final String DISPLAY_MESSAGE_ACTION = "com.nokia.push.codeveldemo.DISPLAY_MESSAGE";
	public static final String PROCESS_MESSAGES_ACTION = "com.nokia.push.codeveldemo.PROCESS_MESSAGES";
	
	public static String getSenderId(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		NotificationsManager.StoreType store = NotificationsManager.getInstance(context).getSupportedService();
		String senderId  = context.getString(store.getSenderIdResourceId());
		// The resource value is only the default; a stored "sender_id" preference overrides it.
		return prefs.getString(PREFS_KEY_SENDER_ID, senderId);
	}
	
    /**
     * aq.sync performs the image downloads synchronously, so this call blocks its caller until
     * they finish.
     */
    public static void generateNotification(Context context, LocalNotificationMessage push)
    {
        int icon = R.drawable.notify_icon;
        long when = System.currentTimeMillis();
        String title = context.getString(R.string.app_name);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.putExtra("pushData", push);
        
        //need this to pass this extra if some previous notification intent already returned extras
        notificationIntent.setData(Uri.parse("something://" + System.currentTimeMillis()));

        // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity at the top instead of
        // stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        // Request code 0 and flags 0 are used for every notification; the time-based data URI
        // above keeps each intent distinct.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
        	.setSmallIcon(icon)
        	.setContentTitle(title)
        	.setWhen(when)
        	.setContentIntent(intent)
        	.setContentText(push.message);

        // we'll load the large icon
        if (!TextUtils.isEmpty(push.image_url) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
        	// The large icon is fetched only on Honeycomb or later. If the download yields null,
        	// the notification simply has no large icon.
        	AQuery aq = new AQuery(context);
        	AjaxCallback<Bitmap> cb = new AjaxCallback<Bitmap>();
        	cb.url(push.image_url).type(Bitmap.class);
        	aq.sync(cb);
        	Bitmap largeIcon = cb.getResult();
        	if (largeIcon != null)
        		notificationBuilder.setLargeIcon(largeIcon);
        }
        
        Notification notification;
        
        if (!TextUtils.isEmpty(push.big_image_url) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
        	// we'll need to load the big picture with AQuery
        	AQuery aq = new AQuery(context);
        	AjaxCallback<Bitmap> cb = new AjaxCallback<Bitmap>();
        	cb.url(push.big_image_url).type(Bitmap.class);
        	aq.sync(cb);
        	Bitmap bigImage = cb.getResult();
        	// If the big picture fails to load, the plain notification from the builder is used
        	// instead.
        	if (bigImage != null)
        		notification = new NotificationCompat.BigPictureStyle(notificationBuilder)
        				.bigPicture(bigImage)
        				.setBigContentTitle(title)
        				.setSummaryText(push.message)
        				.build();
        	else
        		notification = notificationBuilder.build();
        }
        else
        {
        	notification = notificationBuilder.build();
        }
        
        // Use the default sound, vibration and lights
        notification.defaults = Notification.DEFAULT_ALL;
        // Auto-cancel removes the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is used every time, so a new push replaces the previous notification instead of
        // adding another.
        notificationManager.notify(0, notification);
    }
}
