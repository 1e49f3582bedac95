/*
 * Stand-in for Google's GCM client library registrar (see pushstub.PushClient). The device has
 * Google's push service when the package com.google.android.gsf is installed.
 */
package com.google.android.gcm;

import android.content.Context;

import pushstub.PushClient;

public final class GCMRegistrar {
	static final PushClient CLIENT = new PushClient("com.google.android.gsf", "com.google.android.gcm",
			".GCMIntentService", "com.google.android.c2dm.intent.REGISTRATION", "com.google.android.c2dm.intent.RECEIVE");

	private GCMRegistrar() {
	}

	/**
	 * Unlike GCM's checkDevice, which also throws below API level 8, this stub only looks for the
	 * gsf package.
	 */
	public static void checkDevice(Context context) {
		CLIENT.checkDevice(context);
	}

	public static void checkManifest(Context context) {
		CLIENT.checkManifest(context);
	}

	public static void register(Context context, String... senderIds) {
		CLIENT.register(context, senderIds);
	}

	public static String getRegistrationId(Context context) {
		return CLIENT.getRegistrationId(context);
	}

	public static boolean isRegisteredOnServer(Context context) {
		return CLIENT.isRegisteredOnServer(context);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		CLIENT.setRegisteredOnServer(context, flag);
	}

	public static void onDestroy(Context context) {
		CLIENT.onDestroy(context);
	}
}
