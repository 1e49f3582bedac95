/*
 * Holds app-wide state for the process: a static instance reached through getInstance, network
 * checks, the network error dialog, the saved user session and the audio quality setting. onCreate
 * sets the static cover size and the analytics key, publishes the instance, creates the AccountAPI
 * and starts the image download pool. It then loads the "settings" preferences into fields and
 * into the AccountAPI, so the AccountAPI must exist before loadPreferences runs. The
 * welcome-message and audio-quality setters write straight through to those preferences, while the
 * ad, playing and Wi-Fi message flags live only in memory.
 */
package fm.tuba.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.util.Log;
import android.view.WindowManager;

import com.garlaro.android.commons.ImageDownloader;

import fm.tuba.core.api.AccountAPI;
import fm.tuba.core.api.TubaSession;
import fm.tuba.core.notification.NotificationsManager;

/**
 * Tuba application.
 */
public class Tuba extends Application {

	private static final boolean DEBUG = false;

	private static final String PREF_AUDIO_HIGH_QUALITY = "audio_high_quality";

	public static String FLURRY_KEY;
	
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID"; 

	/**
	 * Set in onCreate; getInstance returns null before that, and other classes reach connectivity
	 * checks and dialogs through it.
	 */
	public static Tuba instance;

	public static int SMALL_COVER_SIZE = 96;
	/**
	 * Only a default; onCreate replaces it with 60 percent of the display width.
	 */
	public static int LARGE_COVER_SIZE = 480;

	private AlertDialog networkErrorDialog;

	private boolean isPlaying;
	
	private boolean showAd = true;
	private boolean showIndexAd = true;

	private boolean showNoWiFiMessage;

	private SharedPreferences preferences;

	private AccountAPI accountAPI;

	private boolean welcomeMessageShown;

	private TubaSession tubaSession;

	public boolean isShowAd() {
		return showAd;
	}

	public void setShowAd(boolean showAd) {
		this.showAd = showAd;
	}
	public void setTubaSession(TubaSession tubaSession){
		this.tubaSession = tubaSession;
	}

	public TubaSession getTubaSession(){
		return this.tubaSession;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		FLURRY_KEY   = getResources().getString(NotificationsManager.getInstance(this).getSupportedService().getFlurryResourceId());  

		// For example, an 800 px wide display gives (int)(0.6 * 800) = 480, and a 720 px one gives
		// 432.
		LARGE_COVER_SIZE = (int)(0.6F * ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth());

		instance = this;
		
		// Must come before loadPreferences, which fills this object with the stored cookie and
		// user fields.
		accountAPI = new AccountAPI();

		ImageDownloader.getInstance().startPool();

		loadPreferences();

		// Decided once at startup from the network state at that moment; after that it changes
		// only through setShowNoWiFiMessage.
		if(!isOnWiFi()){
			showNoWiFiMessage = true;
		}
		
		// Logs the maximum heap in megabytes and the native heap in kilobytes; with DEBUG false it
		// writes nothing.
		Tuba.log("Tuba", "" + (Runtime.getRuntime().maxMemory() / 1048576f) + "," + (Debug.getNativeHeapAllocatedSize() / 1024));
	}

	private void loadPreferences() {
		preferences = getSharedPreferences("settings", MODE_PRIVATE);

		welcomeMessageShown = preferences.getBoolean("welcome_message_shown", false);

		accountAPI.setCookie(preferences.getString("cookie", null));
		accountAPI.setUsername(preferences.getString("user_name", null));
		accountAPI.setUserId(preferences.getString("user_id", null));
		accountAPI.setUserImage(preferences.getString("user_image", null));
	}

	public boolean isAudioHighQuality() {
		// Defaults to high quality when the setting has never been saved.
		return preferences.getBoolean(PREF_AUDIO_HIGH_QUALITY, true);
	}
	
	
	public boolean isLowQualitySupported() {
		// True from API level 14 upward.
		return Build.VERSION.SDK_INT > 13;
	}

	public void setAudioHighQuality(boolean hq) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREF_AUDIO_HIGH_QUALITY, hq);
		editor.commit();
	}

	public boolean isShowNoWiFiMessage() {
		return showNoWiFiMessage;
	}

	public AccountAPI getAccountAPI() {
		return accountAPI;
	}

	public void setShowNoWiFiMessage(boolean showNoWiFiMessage) {
		this.showNoWiFiMessage = showNoWiFiMessage;
	}

	public void launchImagePicker(Activity activity, int request) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");

		activity.startActivityForResult(intent, request);
	}

	public void showNetworkErrorDialog(Context context, String details) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.error);
		// A null detail falls back to the default network error message.
		builder.setMessage(details == null ? getResources().getString(R.string.default_network_error_message) : details);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		// Only the latest dialog is kept, so dismissNetworkErrorDialog closes the most recent one;
		// earlier dialogs stay open until the user closes them.
		networkErrorDialog = builder.create();
		networkErrorDialog.show();
	}

	public void dismissNetworkErrorDialog() {
		if (networkErrorDialog != null && networkErrorDialog.isShowing()) {
			networkErrorDialog.dismiss();
		}

		networkErrorDialog = null;
	}

	public boolean isOnWiFi() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A Wi-Fi network that is still connecting also counts; mobile data returns false.
		return (netInfo != null && (netInfo.isConnectedOrConnecting()) && netInfo.getType() == ConnectivityManager.TYPE_WIFI);
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Any active network that is connected or still connecting counts, so a request can still
		// fail right after this returns true.
		return (netInfo != null && (netInfo.isConnectedOrConnecting()));
	}

	@Override
	public void onTerminate() {
		ImageDownloader.getInstance().stopPool();
	}

	public static Tuba getInstance() {
		return instance;
	}

	public static void log(String mod, String msg) {
		// DEBUG is a compile-time false, so both log methods do nothing, though callers still
		// build their message strings.
		if (DEBUG) {
			Log.d(mod, msg);
		}
	}

	public static void log(Object mod, String msg) {
		if (DEBUG) {
			Log.d(mod.getClass().getSimpleName(), msg);
		}
	}

	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public void setWelcomeMessageShown(boolean welcomeMessageShown) {
		this.welcomeMessageShown = welcomeMessageShown;

		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("welcome_message_shown", welcomeMessageShown);
		editor.commit();
	}

	/**
	 * Writes only to preferences; these values reach the AccountAPI through loadPreferences, which
	 * runs from onCreate.
	 */
	public void saveUserSession(String cookie, String userId, String userName, String userImage) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("cookie", cookie);
		editor.putString("user_image", userImage);
		editor.putString("user_id", userId);
		editor.putString("user_name", userName);
		editor.commit();
	}

	public boolean isWelcomeMessageShown() {
		return welcomeMessageShown;
	}

	public void setShowIndexAd(boolean showIndexAd) {
		this.showIndexAd = showIndexAd;
	}

	public boolean isShowIndexAd() {
		return showIndexAd;
	}


}
