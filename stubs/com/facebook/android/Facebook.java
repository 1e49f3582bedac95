/*
 * Stand-in for the Facebook Android SDK's Facebook class (a sign-in service, not rebuilt here).
 * Authorizing completes at once with a local access token, and the Graph "me" request answers
 * the profile of one local user. Only the members the app calls exist.
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

	public static interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	/** The one local user that "me" describes. */
	static final String LOCAL_USER_ID = "100000000000001";
	static final String LOCAL_USERNAME = "jan.kowalski";

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		accessToken = appId + "|" + UUID.randomUUID();
		accessExpires = System.currentTimeMillis() + 60L * 60 * 1000;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", "3600");
		listener.onComplete(values);
	}

	/** authorize never leaves a result pending, so there is nothing to complete here. */
	public void authorizeCallback(int requestCode, int resultCode, android.content.Intent data) {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String request(String graphPath) throws MalformedURLException, IOException {
		try {
			if (!isSessionValid()) {
				return new JSONObject().put("error", new JSONObject().put("type", "OAuthException")
						.put("message", "An active access token must be used")).toString();
			}
			// Any path but "me" throws here, whereas the SDK sends the path to the Graph API and
			// returns whatever body the server answers.
			if (!"me".equals(graphPath)) {
				throw new MalformedURLException("Unknown Graph path: " + graphPath);
			}
			return new JSONObject().put("id", LOCAL_USER_ID).put("username", LOCAL_USERNAME)
					.put("gender", "male").put("hometown", new JSONObject().put("name", "Kraków")).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
