/*
 * Caches ad configuration and partner images for the app. parseAdJson fetches a JSON document and
 * stores six AdMan string fields in the private adPrefs preferences. downloadAdImages then reads
 * the two partner image URLs from there and saves both images as PNG files in app storage, named
 * by the PARTNER_ constants, which getAdBitmap later decodes. The check and detail methods read
 * the same preferences. Every failure is printed and swallowed, so callers see only missing data,
 * false or null.
 */
package fm.tuba.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public final class AdManager {
	
	public static final String PARTNER_BIG = "partnerBig.png";
	public static final String PARTNER_SMALL = "partnerSmall.png";
	
	/**
	 * Blocking network call, so it must run off the main thread. A status of 300 or more makes the
	 * response handler throw, and getString throws if any field is missing; both happen before
	 * commit, so stored values change all or nothing.
	 */
	public static void parseAdJson(String url, Context context) {
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();

			//executing the post and getting the response
			String response = httpclient.execute(httppost, responseHandler);
			
			// Parsing the JSON
			JSONObject jsonObject = new JSONObject(response);
			JSONObject adMan = jsonObject.getJSONObject("AdMan");
			
			SharedPreferences prefs = context.getSharedPreferences("adPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putString("showPartner", adMan.getString("showPartner"));
			editor.putString("showIndex", adMan.getString("showIndex"));
			editor.putString("reklamaImg", adMan.getString("reklamaImg"));
			editor.putString("reklamaLink", adMan.getString("reklamaLink"));
			editor.putString("partnerBig", adMan.getString("partnerBig"));
			editor.putString("partnerSmall", adMan.getString("partnerSmall"));
			
			if(!editor.commit()) {
				throw new Exception("No commit");
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Decodes the downloaded image and re-encodes it as PNG; the quality value 85 has no effect on
	 * the lossless PNG format.
	 */
	private static void saveImageToDisk(URL adUrl, String fileName, Context context) {
		FileOutputStream fOut = null;
		InputStream in = null;
		try {
			fOut = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			in = adUrl.openStream();
			Bitmap bMap = BitmapFactory.decodeStream(in);
			
			if(!bMap.compress(Bitmap.CompressFormat.PNG, 85, fOut)){
				throw new Exception("Error during saving bitmap image");
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			close(in);
			close(fOut);
		}
	}
	
	/**
	 * Null-tolerant close, so the finally blocks can pass streams that were never opened.
	 */
	private static void close(Closeable stream) {
		try {
			if(stream != null)
				stream.close();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void downloadAdImages(Context context) {
		try {
			SharedPreferences prefs = context.getSharedPreferences("adPrefs", Context.MODE_PRIVATE);
			// A key never stored yields null; the URL constructor then throws, and neither image
			// is saved.
			URL partnerBig = new URL(prefs.getString("partnerBig", null));
			URL partnerSmall = new URL(prefs.getString("partnerSmall", null));
			
			saveImageToDisk(partnerBig, PARTNER_BIG, context);
			saveImageToDisk(partnerSmall, PARTNER_SMALL, context);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the file is absent or cannot be decoded.
	 */
	public static Bitmap getAdBitmap(String fileName, Context context) {
		Bitmap bitmap = null;
		FileInputStream in = null;
		try {
			in = context.openFileInput(fileName);
			
			bitmap = BitmapFactory.decodeStream(in);
			if(bitmap == null)
				throw new Exception("Ad image bitmap is null");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			close(in);
		}
		
		return bitmap;
	}
	
	public static boolean checkForBannerAd(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("adPrefs", Context.MODE_PRIVATE);
		// Only the exact string YES enables the banner; an absent key counts as NO.
		return prefs.getString("showIndex", "NO").equals("YES");
	}
	
	public static boolean checkForPartnerAd(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("adPrefs", Context.MODE_PRIVATE);
		return prefs.getString("showPartner", "NO").equals("YES");
	}
	
	public static String[] getBannerDetails(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("adPrefs", Context.MODE_PRIVATE);
		// The order is image URL, then link; each falls back to a fixed default string when not
		// stored.
		String[] details = { prefs.getString("reklamaImg", "http://xxxx"), prefs.getString("reklamaLink", "http://xxxx") };
		return details;
	}

}
