/*
 * Stand-in for Nokia's push client library registrar (see pushstub.PushClient). The device has
 * Nokia's push service when the package com.nokia.pushnotifications.service is installed.
 */
package com.nokia.push;

import android.content.Context;

import pushstub.PushClient;

public final class PushRegistrar {
	static final PushClient CLIENT = new PushClient("com.nokia.pushnotifications.service", "com.nokia.push",
			".PushIntentService", "com.nokia.pushnotifications.intent.REGISTRATION", "com.nokia.pushnotifications.intent.RECEIVE");

	private PushRegistrar() {
	}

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
