/*
 * Shared body for the push intent services: each callback logs under the caller's tag,
 * registration changes go to PushServerUtilities, and an incoming intent becomes a
 * LocalNotificationMessage for PushCommonUtilities.generateNotification.
 */
package fm.tuba.core.notification;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import fm.tuba.core.LocalNotificationMessage;

/**
 * What the Google and Nokia push intent services do: registrations go on to the app's push server
 * and incoming messages become notifications.
 */
public class CommonIntentServiceImpl {

	/**
	 * Log tag of the service that uses this instance.
	 */
	private final String tag;

	public CommonIntentServiceImpl(String tag) {
		this.tag = tag;
	}

	public String[] getSenderIds(Context context) {
		// A single sender id, read through PushCommonUtilities.
		return new String[] { PushCommonUtilities.getSenderId(context) };
	}

	public void onRegistered(Context context, String registrationId) {
		Log.i(tag, "Device registered: " + registrationId);
		// Every new registration id is passed on, with no check of the stored server flag.
		PushServerUtilities.register(context, registrationId);
	}

	public void onUnregistered(Context context, String registrationId) {
		Log.i(tag, "Device unregistered");
		// The server is told only when the stored flag says the device was registered there.
		if (NotificationsManager.getInstance(context).isRegisteredOnServer()) {
			PushServerUtilities.unregister(context, registrationId);
		}
	}

	public void onMessage(Context context, Intent intent) {
		Log.i(tag, "Received message");
		PushCommonUtilities.generateNotification(context, new LocalNotificationMessage(intent));
	}

	public void onDeletedMessages(Context context, int totalDeleted) {
		Log.i(tag, "Messages deleted by the push service: " + totalDeleted);
	}

	public void onError(Context context, String errorId) {
		Log.e(tag, "Push error: " + errorId);
	}

	public void onRecoverableError(Context context, String errorId) {
		Log.w(tag, "Recoverable push error: " + errorId);
	}
}
