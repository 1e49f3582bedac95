/*
 * Receives cloud messaging callbacks for registration, unregistration, incoming messages,
 * deleted-message notices and errors. It forwards each one unchanged to a CommonIntentServiceImpl
 * built with this service's log tag. Sharing that implementation with the other push service class
 * keeps handling identical across both delivery channels.
 */
package fm.tuba.core;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

import fm.tuba.core.notification.CommonIntentServiceImpl;

/**
 * Intent Service used to react to GCM Broadcast Intents
 * 
 */
public class AbstractGCMIntentService extends GCMBaseIntentService {

    /**
     * Logging tag
     */
    private static final String TAG = "GCMIntentService";

    /**
     * Created in the constructor, so it exists before any callback can arrive.
     */
    private CommonIntentServiceImpl mImplementation;

    public AbstractGCMIntentService() {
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
     * Executed when a GCM error is recoverable.
     * 
     * @param context
     * @param errorId
     */
    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
    	// The delegate only observes the error; the returned value still comes from the
    	// superclass, which decides whether the library retries.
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
