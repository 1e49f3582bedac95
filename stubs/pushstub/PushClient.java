/*
 * Shared body of the stand-ins for Google's GCM client library and Nokia's push client library
 * (com.google.android.gcm, com.nokia.push). The push services themselves are not rebuilt: a
 * registration is answered on the device the way the service answers it, by starting the app's
 * push intent service with a new registration id. The registration id and the
 * registered-on-server flag are kept in the app's preferences.
 */
package pushstub;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class PushClient {
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_MESSAGE_TYPE = "message_type";
	public static final String EXTRA_TOTAL_DELETED = "total_deleted";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	/** Package of the push service that must be installed on the device. */
	private final String servicePackage;
	private final String preferences;
	/** Class of the app's intent service, relative to the app's package. */
	private final String intentService;
	public final String registrationAction;
	public final String receiveAction;

	public PushClient(String servicePackage, String preferences, String intentService,
			String registrationAction, String receiveAction) {
		this.servicePackage = servicePackage;
		this.preferences = preferences;
		this.intentService = intentService;
		this.registrationAction = registrationAction;
		this.receiveAction = receiveAction;
	}

	public void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo(servicePackage, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + servicePackage);
		}
	}

	/**
	 * GCM's checkManifest also throws when receivers for the registration and receive actions are
	 * not declared; this stub only checks the C2D_MESSAGE permission.
	 */
	public void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}

	/** Without the push service on the device nothing answers, as with the real service. */
	public void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No sender ids");
		}
		try {
			checkDevice(context);
		} catch (UnsupportedOperationException e) {
			return;
		}
		Intent answer = new Intent(registrationAction);
		answer.setClassName(context, context.getPackageName() + intentService);
		answer.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		context.startService(answer);
	}

	/**
	 * GCM's getRegistrationId also answers with an empty id once the app's version code differs
	 * from the one saved at registration; this stub saves no version.
	 */
	public String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	void setRegistrationId(Context context, String registrationId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, registrationId).putBoolean(PROPERTY_ON_SERVER, false).commit();
	}

	/**
	 * Unlike GCM's, this flag never lapses after an on-server lifespan.
	 */
	public boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	/** The stand-in registers no receivers, so there is nothing to release. */
	public void onDestroy(Context context) {
	}

	private SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(preferences, Context.MODE_PRIVATE);
	}
}
