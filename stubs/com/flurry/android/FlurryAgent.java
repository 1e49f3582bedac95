/*
 * Stand-in for Flurry's analytics agent (an analytics service, not rebuilt here): the calls the
 * app makes are accepted and nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void setUserId(String userId) {
	}
}
