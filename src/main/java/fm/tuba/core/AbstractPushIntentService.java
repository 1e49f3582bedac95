/*
 * Counterpart of the cloud messaging service for the other push library. Every callback, from
 * sender IDs to messages and errors, is handed to a CommonIntentServiceImpl created with this
 * class's log tag, so both channels share one handling path.
 */
package fm.tuba.core;

import android.content.Context;
import android.content.Intent;

import com.nokia.push.PushBaseIntentService;

import fm.tuba.core.notification.CommonIntentServiceImpl;

/**
 * 
 * Intent Service used to react to Push Broadcast Intents
 * 
 */
public class AbstractPushIntentService extends PushBaseIntentService {

	/**
	 * Passed to the shared delegate; it differs from the tag the cloud messaging service passes.
	 */
	private static final String TAG = "Tubacore/PushIntentService";

	private CommonIntentServiceImpl mImplementation;

	public AbstractPushIntentService() {
		mImplementation = new CommonIntentServiceImpl(TAG);
	}

	@Override
	protected String[] getSenderIds(Context context) {
		return mImplementation.getSenderIds(context);
	}

	@Override
	protected void onDeletedMessages(Context context, int totalDeleted) {
		mImplementation.onDeletedMessages(context, totalDeleted);
	}

	/**
	 * Executed when a Push error is recoverable.
	 * 
	 * @param context
	 * @param errorId
	 */
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// Notify the delegate first, then let the superclass decide the retry outcome.
		mImplementation.onRecoverableError(context, errorId);
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		mImplementation.onRegistered(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		mImplementation.onUnregistered(context, registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		mImplementation.onMessage(context, intent);
	}

	/**
	 * Handles error scenarios.
	 * 
	 * @param context
	 * @param errorId
	 */
	@Override
	public void onError(Context context, String errorId) {
		mImplementation.onError(context, errorId);
	}
}
