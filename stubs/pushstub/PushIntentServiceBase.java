/*
 * Shared body of the stand-ins for GCMBaseIntentService and Nokia's PushBaseIntentService: turns
 * the registration and message intents of a push client into the service's callbacks.
 */
package pushstub;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class PushIntentServiceBase extends IntentService {
	private final PushClient client;

	protected PushIntentServiceBase(PushClient client, String name) {
		super(name);
		this.client = client;
	}

	protected abstract String[] getSenderIds(Context context);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	/** Returning true asks for the registration to be tried again. */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	/**
	 * GCM's service releases, after each intent, a wake lock that its broadcast receiver took;
	 * this stub takes no wake lock.
	 */
	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (client.registrationAction.equals(action)) {
			handleRegistration(context, intent);
		} else if (client.receiveAction.equals(action)) {
			if (PushClient.MESSAGE_TYPE_DELETED.equals(intent.getStringExtra(PushClient.EXTRA_MESSAGE_TYPE))) {
				String total = intent.getStringExtra(PushClient.EXTRA_TOTAL_DELETED);
				onDeletedMessages(context, total == null ? 0 : Integer.parseInt(total));
			} else {
				onMessage(context, intent);
			}
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		String registrationId = intent.getStringExtra(PushClient.EXTRA_REGISTRATION_ID);
		String error = intent.getStringExtra(PushClient.EXTRA_ERROR);
		if (registrationId != null) {
			client.setRegistrationId(context, registrationId);
			onRegistered(context, registrationId);
		} else if (intent.getStringExtra(PushClient.EXTRA_UNREGISTERED) != null) {
			String old = client.getRegistrationId(context);
			client.setRegistrationId(context, "");
			onUnregistered(context, old);
		} else if (PushClient.ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
			if (onRecoverableError(context, error)) {
				// GCM's service retries later with exponential backoff; this stub registers again
				// at once.
				client.register(context, getSenderIds(context));
			}
		} else {
			onError(context, error);
		}
	}
}
