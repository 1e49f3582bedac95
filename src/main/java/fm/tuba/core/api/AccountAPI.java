/*
 * Wraps the account service's HTTP endpoints as one-shot background calls that report back through
 * listener interfaces. Each public factory method builds an AccountAPICall subclass, and nothing
 * is sent until the caller invokes start(). start() spawns a thread whose run() goes through
 * callMethod(): it makes sure a valid shared TubaSession exists, fetches getURL(sessionId) with
 * the static session cookie, then parses the JSON reply in downloadSuccess(). Subclasses supply
 * only the URL, a localized failure message and, where the reply carries data, their own parsing.
 * Login calls store the returned cookie and user fields in this object and persist them through
 * Tuba; logout clears them.
 */
package fm.tuba.core.api;

import android.graphics.Bitmap;
import android.net.Uri;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.facebook.android.Facebook;
import com.garlaro.android.commons.HttpClient;
import com.garlaro.android.commons.Utils;

import fm.tuba.core.R;
import fm.tuba.core.Tuba;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements interface for account operations (login, set and update profile data)
 *
 */
public class AccountAPI {
	/**
	 * Common failure callback. errorCode is either the server's errorcode from the reply's error
	 * object or one of the local codes declared below (GENERAL_ERROR, CANT_GET_SESSION_ID). When a
	 * Facebook account creation hits a taken login, the description carries the attempted username
	 * instead of a message.
	 */
	public static interface AccountAPIBaseListener {
		public void operationFailed(int errorCode, String errorDescription);
	}

	public static interface SimpleAPIListener extends AccountAPIBaseListener {
		public void operationDone();
	}

	public static interface ArrayResultAPIListener extends AccountAPIBaseListener {
		public void operationDone(JSONArray data);
	}

	public static interface StringResultAPIListener extends AccountAPIBaseListener {
		public void operationDone(String result);
	}

	/**
	 * Used by avatar and cover uploads. The callback comes only after the uploaded image has been
	 * fetched back from the temporary path the server returns.
	 */
	public static interface ImageUploadAPIListener extends AccountAPIBaseListener {
		/**
		 *
		 * @param bmp - downloaded image
		 * @param data - returned image path
		 */
		public void operationDone(Bitmap bmp, String data);
	}

	/**
	 * Base of every request. It is a static nested class, so it can reach only the static members
	 * of AccountAPI: the shared cookie and getString. Non-static subclasses can also write the
	 * enclosing instance's user fields. result holds the raw reply text after the download.
	 */
	public static abstract class AccountAPICall implements Runnable {

		/**
		 * Set by cancel() and read before the download and before each guarded listener callback;
		 * it never stops a request already in progress.
		 */
		protected boolean cancelled;
		/**
		 * Kept as the base type. Subclasses cast it to the listener type their factory method
		 * requires (for example SimpleAPIListener) before calling operationDone.
		 */
		protected AccountAPIBaseListener listener;
		/**
		 * Raw response body; stays null until download() or the upload path fills it.
		 */
		protected String result;

		public AccountAPICall(AccountAPIBaseListener listener) {
			super();
			this.listener = listener;
		}

		/**
		 * If set before callMethod reaches its download step, the request is skipped with no
		 * callback at all. After that point the reply still arrives, but every callback guarded by
		 * the flag is dropped.
		 */
		public void cancel() {
			cancelled = true;
		}

		/**
		 * Runs the call on a new thread and returns this, so the caller can keep the handle for
		 * cancel(). Listener callbacks therefore arrive on that background thread.
		 */
		public AccountAPICall start() {
			new Thread(this).start();
			return this;
		}

		/**
		 * Default reply handling for calls whose listener needs no data. A reply whose "result"
		 * field reads "true" leads to success(); any other reply must carry an "error" object,
		 * whose errorcode and message go straight to operationFailed. A reply that is not JSON,
		 * lacks "result", or has a malformed error object throws JSONException and ends in fail()
		 * with the call's own message. Example:
		 * {"result":"false","error":{"errorcode":-10,"message":"x"}} reports -10, the value of
		 * ERROR_NO_PERMISSION.
		 */
		protected void downloadSuccess() {
			Tuba.log(this, "downloadSuccess: " + result);
			try {
				JSONObject jo = new JSONObject(result);
				String sResult = jo.getString("result");
				if ("true".equals(sResult)) {
					if (listener != null && !cancelled) {
						success();
					}
				} else {
					JSONObject error = jo.getJSONObject("error");
					if (listener != null && !cancelled) {
						int errorCode = error.getInt("errorcode");
						listener.operationFailed(errorCode, error.getString("message"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (listener != null && !cancelled) {
					fail();
				}
			}
		}

		/**
		 * Entry point for the thread created by start(). The two Facebook calls override it to
		 * query the Graph "me" object first and only then continue into callMethod().
		 */
		@Override
		public void run() {
			callMethod();
		}

		/**
		 * Fetches getURL(sessionId) with the stored cookie and keeps the body in result; it
		 * returns true only for a non-null body. When the fetch throws, the TubaSession is marked
		 * invalid before returning false. That invalidation is the signal callMethod uses for its
		 * single retry. A null body without an exception leaves the session valid, so that case
		 * leads straight to fail().
		 */
		protected boolean download(TubaSession session) {
			boolean ok = false;
			Tuba.log(this, "download, listener=" + listener + ", cookie set=" + (cookie != null));
			String url = getURL(session.getSessionId());
			try {
				result = Utils.stringWithContentsOfURL(url, cookie);
			} catch (Utils.StringWithContentsOfUrlException e) {
				Tuba.log(this, "Error 404 for " + url);
				session.invalidate();
				return ok;
			}
			if (result != null) {
				ok = true;
			}
			return ok;
		}

		protected abstract void fail();
		protected abstract String getURL(String sessionId);
		protected abstract void success();

		public String getResult() {
			return result;
		}

		/**
		 * Makes sure a usable TubaSession exists, then downloads and dispatches. A missing or
		 * invalid session is replaced by a new one built from the DataSources API credentials and
		 * installed as the app-wide session before update() runs. If update() fails, the listener
		 * gets CANT_GET_SESSION_ID with a localized text and nothing is sent. renewed records that
		 * this attempt already uses a fresh session.
		 */
		protected void callMethod() {
			TubaSession tubaSession = Tuba.getInstance().getTubaSession();
			boolean renewed = false;

			if (tubaSession == null || !tubaSession.isValid()) {
				tubaSession = new TubaSession(DataSources.API_LOGIN, DataSources.API_PASSWORD);
				Tuba.getInstance().setTubaSession(tubaSession);
				if (!tubaSession.update()) {
					if (listener != null && !cancelled) {
						listener.operationFailed(CANT_GET_SESSION_ID, getString(R.string.cant_download_session_id));
					}
					return;
				}
				renewed = true;
			}

			if (!cancelled) {
				if (download(tubaSession)) {
					if (listener != null && !cancelled) {
						downloadSuccess();
					}
				} else { // an older session went invalid in the failed download: retry once with a new one
					// Trace: an old session has expired, so download throws and invalidates it;
					// renewed is false, so callMethod recurses. The recursive call sees the
					// invalid session, creates a new one and sets its own renewed to true. A
					// second failure there ends in fail() instead of another recursion.
					if (!tubaSession.isValid() && !renewed) {
						Tuba.log(this, "getting new session id and trying again");
						callMethod();
					} else {
						if (listener != null && !cancelled) {
							fail();
						}
					}
				}
			}
		}
	}

	/**
	 * Account creation with login, mail and password. These three user-supplied strings are
	 * URL-encoded, while sex is appended exactly as given.
	 */
	private class CreateAccountAPICall extends AccountAPICall {
		private String login;
		private String password;
		private String mail;
		private String sex;

		public CreateAccountAPICall(String login, String password, String mail, String sex, AccountAPI.SimpleAPIListener listener) {
			super(listener);
			this.login = login;
			this.password = password;
			this.mail = mail;
			this.sex = sex;
		}

		@Override
		protected String getURL(String sessionId) {
			return "https://ssl.radio-api.example/service/_session_createAccount?format=json&sessionid=" + sessionId + "&user_login=" + URLEncoder.encode(login) +
													  "&user_mail=" + URLEncoder.encode(mail) +
													  "&user_password=" + URLEncoder.encode(password) +
													  "&user_sex=" + sex;
		}

		/**
		 * Used for unparseable replies and failed downloads. Server-side errors reach
		 * operationFailed with the server's own code instead.
		 */
		@Override
		protected void fail() {
			listener.operationFailed(GENERAL_ERROR, getString(R.string.cant_create_account));
		}

		@Override
		protected void success() {
			((SimpleAPIListener) listener).operationDone();
		}
	}

	/**
	 * Password login. It overrides downloadSuccess rather than using success(), because a
	 * successful reply carries session data that is stored before the listener is told.
	 */
	private class LoginAPICall extends AccountAPICall {
		private String login;
		private String password;

		public LoginAPICall(String login, String password, AccountAPI.SimpleAPIListener listener) {
			super(listener);
			this.login = login;
			this.password = password;
		}

		@Override
		protected String getURL(String sessionId) {
			return "https://ssl.radio-api.example/service/_session_loginAccount?format=json&sessionid=" + sessionId + "&user_login=" + URLEncoder.encode(login) +
													  "&user_password=" + URLEncoder.encode(password);
		}

		@Override
		protected void fail() {
			listener.operationFailed(GENERAL_ERROR, getString(R.string.cant_login));
		}

		@Override
		protected void success() {}

		/**
		 * When "result" is "true", it reads PHPSESSID, user_id and user_img. It keeps the typed
		 * login as the user name and prefixes user_img with the fixed avatar base address. It then
		 * sets the shared cookie to "PHPSESSID=" plus the value and persists all four through
		 * saveUserSession. The cookie is assigned only after all three fields were read, so a
		 * reply missing one leaves it unchanged and ends in fail(). Storing happens even when the
		 * call was cancelled; only the listener notification depends on the flag.
		 */
		@Override
		protected void downloadSuccess() {
			Tuba.log(this, "success: " + getResult());
			try {
				JSONObject jo = new JSONObject(result);
				String sResult = jo.getString("result");
				if ("true".equals(sResult)) {
					String phpSessId = jo.getString("PHPSESSID");
					Tuba.log(this, "PHPSESSID received");
					userName = login;
					userId = jo.getString("user_id");
					userImage = "http://static.radio-api.example/avatars/" + jo.getString("user_img");
					cookie = "PHPSESSID=" + phpSessId;
					Tuba.getInstance().saveUserSession(cookie, userId, userName, userImage);
					if (listener != null && !cancelled) {
						((SimpleAPIListener) listener).operationDone();
					}
				} else {
					JSONObject error = jo.getJSONObject("error");
					int errorCode = error.getInt("errorcode");
					if (listener != null && !cancelled) {
						listener.operationFailed(errorCode, error.getString("message"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (listener != null && !cancelled) {
					fail();
				}
			}
		}
	}

	/**
	 * Multipart upload of a local image file, used for both avatar and cover. It replaces
	 * callMethod entirely, so it needs no TubaSession and never retries. It authenticates only
	 * through the Cookie header, which therefore has to be set by an earlier login. getURL is not
	 * used on this path and just returns the target.
	 */
	private class ImageUploadAPICall extends AccountAPICall {
		private String filePath;
		private String url;

		public ImageUploadAPICall(String filePath, String url, AccountAPI.ImageUploadAPIListener listener) {
			super(listener);
			this.filePath = filePath;
			this.url = url;
		}

		@Override
		protected void callMethod() {
			HttpPost post = new HttpPost(url);
			try {
				post.addHeader("Cookie", cookie);
				Tuba.log(this, "Cookie set: " + (cookie != null));
				FileBody fileBody = new FileBody(new File(filePath));
				MultipartEntity multipart = new MultipartEntity();
				long length = fileBody.getContentLength();
				Tuba.log(this, "length: " + length);
				// Two parts share the name "filename": first a text part made of "@" plus the path
				// without its first character, then the file itself. Example: "/sdcard/a.jpg"
				// gives "@sdcard/a.jpg". filePath must be non-empty, since substring(1) throws on
				// an empty string and neither catch block handles that exception.
				multipart.addPart("filename", new StringBody("@" + filePath.substring(1)));
				multipart.addPart("filename", fileBody);
				post.setEntity(multipart);
				// Any response with a body goes to downloadSuccess, whatever its HTTP status. A
				// missing body or a transport exception falls through to fail().
				HttpResponse response = HttpClient.execute(post);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					result = EntityUtils.toString(entity);
					Tuba.log(this, "response: " + result);
					downloadSuccess();
					return;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			fail();
		}

		@Override
		protected void fail() {
			listener.operationFailed(GENERAL_ERROR, getString(R.string.cant_upload_image));
		}

		@Override
		protected String getURL(String sessionId) {
			return url;
		}

		@Override
		protected void success() {}

		/**
		 * A success reply gives temp_path, from which the uploaded image is fetched, and the image
		 * name in user_img or, when that key is absent, in radio_img. The bitmap is downloaded
		 * with the cookie on this same thread, and the listener then receives it together with
		 * that name. Failure replies here carry a plain "errors" string rather than an error
		 * object, and are always reported as GENERAL_ERROR.
		 */
		@Override
		protected void downloadSuccess() {
			Tuba.log(this, "success: " + getResult());
			try {
				JSONObject jo = new JSONObject(result);
				String sResult = jo.getString("result");
				if ("true".equals(sResult)) {
					String tempPath = jo.getString("temp_path");
					String img;
					if (jo.has("user_img")) {
						img = jo.getString("user_img");
					} else {
						img = jo.getString("radio_img");
					}
					if (!cancelled) {
						Bitmap bmp = Utils.bitmapWithContentsOfURL(tempPath, cookie);
						if (bmp == null) {
							if (listener != null && !cancelled) {
								listener.operationFailed(GENERAL_ERROR, "Nie udało się pobrać obrazka.");
							}
						} else if (listener != null && !cancelled) {
							((ImageUploadAPIListener) listener).operationDone(bmp,  img);
						}
					}
				} else {
					if (listener != null && !cancelled) {
						listener.operationFailed(GENERAL_ERROR,  jo.getString("errors"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (listener != null && !cancelled) {
					fail();
				}
			}
		}
	}

	/**
	 * Updates the account. With a null userImage the request carries only the session id; a
	 * non-null value is appended without encoding.
	 */
	private class ProfileUpdateAPICall extends AccountAPICall {
		private String userImage;

		public ProfileUpdateAPICall(String userImage, AccountAPI.SimpleAPIListener listener) {
			super(listener);
			this.userImage = userImage;
		}

		@Override
		protected void fail() {
			listener.operationFailed(GENERAL_ERROR, getString(R.string.cant_update_profile));
		}

		@Override
		protected String getURL(String sessionId) {
			StringBuffer url = new StringBuffer("https://ssl.radio-api.example/service/_session_updateAccount?format=json&sessionid=");
			url.append(sessionId);
			if (userImage != null) {
				url.append("&user_img=");
				url.append(userImage);
			}
			return url.toString();
		}

		@Override
		protected void success() {
			((SimpleAPIListener) listener).operationDone();
		}
	}

	/**
	 * The URL is built once in the constructor and ends with an empty sessionid parameter, so
	 * getURL only appends the current id, which can differ between the first try and a retry.
	 * Title and description are sent only when non-empty, and radioImg whenever it is non-null.
	 * Example: stationId "7", empty title, null description, radioImg "x.png" give
	 * radio_id=7&radio_img=x.png&sessionid= followed by the id.
	 */
	private class StationUpdateAPICall extends AccountAPICall {
		private String url;

		public StationUpdateAPICall(String stationId, String stationTitle, String stationDescription,
									String radioImg, SimpleAPIListener listener) {
			super(listener);
			url = "https://ssl.radio-api.example/service/_session_updateUserRadio?format=json&radio_id=" + Uri.encode(stationId);
			if (stationTitle != null && stationTitle.length() > 0) {
				url = url + "&radio_name=" + Uri.encode(stationTitle);
			}
			if (stationDescription != null && stationDescription.length() > 0) {
				url = url + "&radio_description=" + Uri.encode(stationDescription);
			}
			if (radioImg != null) {
				url = url + "&radio_img=" + Uri.encode(radioImg);
			}
			url = url + "&sessionid=";
		}

		@Override
		protected void fail() {
			listener.operationFailed(GENERAL_ERROR, getString(R.string.cant_update_station));
		}

		@Override
		protected String getURL(String sessionId) {
			return url + sessionId;
		}

		@Override
		protected void success() {
			((SimpleAPIListener) listener).operationDone();
		}
	}

	/**
	 * Favorites list, and the base for every call whose reply carries a "data" array. url is
	 * initialized here and then overwritten by subclass constructors; field initializers run
	 * before the subclass constructor body, so the subclass value wins. Subclasses must keep url
	 * ending in "&sessionid=", because getURL appends the id.
	 */
	private class GetDataArrayAPICall extends AccountAPICall {
		protected String url = "https://ssl.radio-api.example/service/_session_getFavorites?format=json&sessionid=";

		public GetDataArrayAPICall(AccountAPI.ArrayResultAPIListener listener) {
			super(listener);
			Tuba.log(this, "cor: " + listener);
		}

		@Override
		protected void fail() {
			listener.operationFailed(GENERAL_ERROR, getString(R.string.cant_download_fav_list));
		}

		@Override
		protected String getURL(String sessionId) {
			return url + sessionId;
		}

		@Override
		protected void success() {}

		/**
		 * Passes the reply's "data" array to the listener. A success reply without that array
		 * throws JSONException and ends in fail().
		 */
		@Override
		protected void downloadSuccess() {
			Tuba.log(this, "success: " + result + " listener=" + listener);
			try {
				JSONObject jo = new JSONObject(result);
				String sResult = jo.getString("result");
				if ("true".equals(sResult)) {
					((ArrayResultAPIListener) listener).operationDone(jo.getJSONArray("data"));
				} else {
					Tuba.log(this, "failure: " + listener);
					JSONObject error = jo.getJSONObject("error");
					int errorCode = error.getInt("errorcode");
					if (listener != null && !cancelled) {
						listener.operationFailed(errorCode, error.getString("message"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (listener != null && !cancelled) {
					fail();
				}
			}
		}
	}

	/**
	 * Same parsing as favorites; only the endpoint and the failure message differ.
	 */
	private class GetMyStationsAPICall extends GetDataArrayAPICall {

		public GetMyStationsAPICall(AccountAPI.ArrayResultAPIListener listener) {
			super(listener);
			url = "https://ssl.radio-api.example/service/_session_getUserRadios?format=json&sessionid=";
		}

		@Override
		protected void fail() {
			listener.operationFailed(GENERAL_ERROR, getString(R.string.cant_download_own_station_list));
		}
	}

	/**
	 * Removes a favorite identified by id and type, both inserted without encoding. url and
	 * generalErrorMessage are protected, so RemoveMyStationAPICall can replace both after this
	 * constructor has run.
	 */
	private class RemoveFavStationAPICall extends AccountAPICall {
		protected String url;

		public RemoveFavStationAPICall(String id, String type, AccountAPI.SimpleAPIListener listener) {
			super(listener);
			url = "https://ssl.radio-api.example/service/_session_removeFavorites?format=json&id=" + id + "&type=" + type + "&sessionid=";
			generalErrorMessage = getString(R.string.cant_remove_from_fav);
		}
		/**
		 * Resolved once at construction from the string resources; a subclass overwrites it after
		 * calling super.
		 */
		protected String generalErrorMessage;

		@Override
		protected void fail() {
			listener.operationFailed(GENERAL_ERROR, generalErrorMessage);
		}

		@Override
		protected String getURL(String sessionId) {
			return url + sessionId;
		}

		@Override
		protected void success() {
			((SimpleAPIListener) listener).operationDone();
		}
	}

	/**
	 * Builds the URL at request time with sessionid first; id and type go in unencoded.
	 */
	private class AddFavStationAPICall extends AccountAPICall {
		private String type;
		private String id;

		public AddFavStationAPICall(String id, String type, AccountAPI.SimpleAPIListener listener) {
			super(listener);
			this.type = type;
			this.id = id;
		}

		@Override
		protected void fail() {
			listener.operationFailed(GENERAL_ERROR, getString(R.string.cant_add_to_favs));
		}

		@Override
		protected String getURL(String sessionId) {
			return "https://ssl.radio-api.example/service/_session_addToFavorites?sessionid=" + sessionId + "&format=json&id=" + id + "&type=" + type;
		}

		@Override
		protected void success() {
			((SimpleAPIListener) listener).operationDone();
		}
	}

	/**
	 * Reuses the favorite-removal flow with another endpoint. super receives nulls, which produce
	 * a temporary URL containing "id=null&type=null"; this constructor replaces it at once,
	 * together with the error message.
	 */
	private class RemoveMyStationAPICall extends RemoveFavStationAPICall {

		public RemoveMyStationAPICall(String radioId, AccountAPI.SimpleAPIListener listener) {
			super(null, null, listener);
			url = "https://ssl.radio-api.example/service/_session_removeUserRadio?format=json&radio_id=" + radioId + "&sessionid=";
			generalErrorMessage = getString(R.string.cant_remove_station);
		}
	}

	/**
	 * Creates a station for an artist. Name and description are encoded with Uri.encode; artistId
	 * is not encoded. On success the listener receives the new station's radio_id as a string.
	 */
	private class CreateStationAPICall extends AccountAPICall {
		private String url;

		public CreateStationAPICall(String artistId, String radioName, String radioDescription, AccountAPI.StringResultAPIListener listener) {
			super(listener);
			url = "https://ssl.radio-api.example/service/_session_createUserRadio?format=json&artist_id=" + artistId + "&radio_name=" +
							 Uri.encode(radioName) + "&radio_description=" +
							 Uri.encode(radioDescription);
		}

		@Override
		protected void fail() {
			listener.operationFailed(GENERAL_ERROR, getString(R.string.cant_create_station));
		}

		@Override
		protected String getURL(String sessionId) {
			return url + "&sessionid=" + sessionId;
		}

		@Override
		protected void success() { }

		@Override
		protected void downloadSuccess() {
			Tuba.log(this, "success: " + getResult());
			try {
				JSONObject jo = new JSONObject(result);
				String sResult = jo.getString("result");
				if ("true".equals(sResult)) {
					if (listener != null && !cancelled) {
						((StringResultAPIListener) listener).operationDone(jo.getString("radio_id"));
					}
				} else {
					JSONObject error = jo.getJSONObject("error");
					int errorCode = error.getInt("errorcode");
					if (listener != null && !cancelled) {
						listener.operationFailed(errorCode, error.getString("message"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (listener != null && !cancelled) {
					fail();
				}
			}
		}
	}

	/**
	 * Lists a station's artists through the shared "data" array parsing.
	 */
	private class GetRadioArtistsAPICall extends GetDataArrayAPICall {

		public GetRadioArtistsAPICall(String stationId, AccountAPI.ArrayResultAPIListener listener) {
			super(listener);
			url = "https://ssl.radio-api.example/service/_session_getPrefersArtists?format=json&radio_id=" + stationId + "&sessionid=";
		}

		@Override
		protected void fail() {
			listener.operationFailed(GENERAL_ERROR, getString(R.string.cant_download_artist_list));
		}
	}

	/**
	 * Lists the songs blocked for a station through the same parsing.
	 */
	private class GetBlockedSongsAPICall extends GetDataArrayAPICall {

		public GetBlockedSongsAPICall(String stationId, ArrayResultAPIListener listener) {
			super(listener);
			url = "https://ssl.radio-api.example/service/_session_getNotPrefersSongs?format=json&radio_id=" + stationId + "&sessionid=";
		}

		@Override
		protected void fail() {
			listener.operationFailed(GENERAL_ERROR, getString(R.string.cant_download_blocked_songs_list));
		}
	}

	/**
	 * Lists the artists blocked for a station through the same parsing.
	 */
	private class GetBlockedArtistsAPICall extends GetDataArrayAPICall {

		public GetBlockedArtistsAPICall(String stationId, ArrayResultAPIListener listener) {
			super(listener);
			url = "https://ssl.radio-api.example/service/_session_getNotPrefersArtists?format=json&radio_id=" + stationId + "&sessionid=";
		}

		@Override
		protected void fail() {
			listener.operationFailed(GENERAL_ERROR, getString(R.string.cant_download_blocked_artists_list));
		}
	}

	/**
	 * Calls the addNotPrefersSong endpoint for one song of a station, with all three ids encoded.
	 * It shares its failure message with RemoveArtistAPICall.
	 */
	private class RemoveSongAPICall extends AccountAPICall {
		private String url;

		public RemoveSongAPICall(String radioId, String artistId, String songId, AccountAPI.SimpleAPIListener listener) {
			super(listener);
			url = "https://ssl.radio-api.example/service/_session_addNotPrefersSong?format=json&radio_id=" + Uri.encode(radioId) + "&artist_id=" + Uri.encode(artistId) +
							 "&song_id=" + Uri.encode(songId) + "&sessionid=";
		}

		@Override
		protected void fail() {
			listener.operationFailed(GENERAL_ERROR, getString(R.string.cant_save_station_settings));
		}

		@Override
		protected String getURL(String sessionId) {
			return url + sessionId;
		}

		@Override
		protected void success() {
			((SimpleAPIListener) listener).operationDone();
		}
	}

	/**
	 * Calls the removeNotPrefersSong endpoint, the counterpart of RemoveSongAPICall, with the same
	 * three encoded ids.
	 */
	private class RecoverSongAPICall extends AccountAPICall {
		private String url;

		public RecoverSongAPICall(String radioId, String artistId, String songId, AccountAPI.SimpleAPIListener listener) {
			super(listener);
			url = "https://ssl.radio-api.example/service/_session_removeNotPrefersSong?format=json&radio_id=" + Uri.encode(radioId) + "&artist_id=" + Uri.encode(artistId) +
							 "&song_id=" + Uri.encode(songId) + "&sessionid=";
		}

		@Override
		protected void fail() {
			listener.operationFailed(GENERAL_ERROR, getString(R.string.cant_recover_song));
		}

		@Override
		protected String getURL(String sessionId) {
			return url + sessionId;
		}

		@Override
		protected void success() {
			((SimpleAPIListener) listener).operationDone();
		}
	}

	/**
	 * Calls the removeNotPrefersArtist endpoint for a station and artist, both encoded.
	 */
	private class RemoveArtistAPICall extends AccountAPICall {
		private String url;

		public RemoveArtistAPICall(String radioId, String artistId, AccountAPI.SimpleAPIListener listener) {
			super(listener);
			url = "https://ssl.radio-api.example/service/_session_removeNotPrefersArtist?format=json&radio_id=" + Uri.encode(radioId) + "&artist_id=" + Uri.encode(artistId) +
							 "&sessionid=";
		}

		@Override
		protected void fail() {
			listener.operationFailed(GENERAL_ERROR, getString(R.string.cant_save_station_settings));
		}

		@Override
		protected String getURL(String sessionId) {
			return url + sessionId;
		}

		@Override
		protected void success() {
			((SimpleAPIListener) listener).operationDone();
		}
	}

	/**
	 * Calls the recoverNotPrefersArtist endpoint for a station and artist, both encoded.
	 */
	private class RecoverArtistAPICall extends AccountAPICall {
		private String url;

		public RecoverArtistAPICall(String radioId, String artistId, AccountAPI.SimpleAPIListener listener) {
			super(listener);
			url = "https://ssl.radio-api.example/service/_session_recoverNotPrefersArtist?format=json&radio_id=" + Uri.encode(radioId) + "&artist_id=" + Uri.encode(artistId) +
							 "&sessionid=";
		}

		@Override
		protected void fail() {
			listener.operationFailed(GENERAL_ERROR, getString(R.string.cant_recover_artist));
		}

		@Override
		protected String getURL(String sessionId) {
			return url + sessionId;
		}

		@Override
		protected void success() {
			((SimpleAPIListener) listener).operationDone();
		}
	}

	/**
	 * Adds a preferred artist to a station; both ids are appended without encoding.
	 */
	private class AddPrefferedArtistAPICall extends AccountAPICall {
		private String url;

		public AddPrefferedArtistAPICall(String stationId, String artistId, SimpleAPIListener listener) {
			super(listener);
			url = "https://ssl.radio-api.example/service/_session_addPrefersArtist?format=json&radio_id=" + stationId + "&artist_id=" + artistId + "&sessionid=";
		}

		@Override
		protected void fail() {
			listener.operationFailed(GENERAL_ERROR, getString(R.string.cant_add_artist));
		}

		@Override
		protected String getURL(String sessionId) {
			return url + sessionId;
		}

		@Override
		protected void success() {
			((SimpleAPIListener) listener).operationDone();
		}
	}

	/**
	 * Removes a preferred artist from a station; both ids are appended without encoding.
	 */
	private class RemovePrefferedArtistAPICall extends AccountAPICall {
		private String url;

		public RemovePrefferedArtistAPICall(String stationId, String artistId, SimpleAPIListener listener) {
			super(listener);
			url = "https://ssl.radio-api.example/service/_session_removePrefersArtist?format=json&radio_id=" + stationId + "&artist_id=" + artistId + "&sessionid=";
		}

		@Override
		protected void fail() {
			listener.operationFailed(GENERAL_ERROR, getString(R.string.cant_remove_artist));
		}

		@Override
		protected String getURL(String sessionId) {
			return url + sessionId;
		}

		@Override
		protected void success() {
			((SimpleAPIListener) listener).operationDone();
		}
	}

	/**
	 * Login through a Facebook session. run() first fetches the Graph "me" object synchronously on
	 * the call's thread and keeps its id. Only when that yields an id does it continue into
	 * callMethod; otherwise it reports fail().
	 */
	private class FacebookLoginAPICall extends AccountAPICall {
		private Facebook facebook;
		private String facebookId;

		public FacebookLoginAPICall(Facebook facebook, AccountAPIBaseListener listener) {
			super(listener);
			this.facebook = facebook;
		}

		@Override
		protected void fail() {
			listener.operationFailed(GENERAL_ERROR, getString(R.string.cant_login));
		}

		/**
		 * Sends the Facebook id, the encoded access token and a token made by MD5-hashing the
		 * session id, the Facebook id and a fixed suffix. Because the token depends on the session
		 * id, it is built here, so a retry with a new session recomputes it.
		 */
		@Override
		protected String getURL(String sessionId) {
			return "https://ssl.radio-api.example/service/_session_loginAccount?format=json&sessionid=" + sessionId +
							 "&facebook_id=" + facebookId +
							 "&token=" + Utils.md5(sessionId + facebookId + "TOKEN_SALT_PLACEHOLDER") +
							 "&access_token=" + Uri.encode(facebook.getAccessToken());
		}

		@Override
		protected void success() {}

		/**
		 * Stores the session the same way as password login, except that the user name comes from
		 * the reply's user_login. user_img is stored as returned, with no avatar base address
		 * prepended.
		 */
		@Override
		protected void downloadSuccess() {
			Tuba.log(this, "success: " + getResult());
			try {
				JSONObject jo = new JSONObject(result);
				String sResult = jo.getString("result");
				if ("true".equals(sResult)) {
					String phpSessId = jo.getString("PHPSESSID");
					Tuba.log(this, "PHPSESSID received");
					userName = jo.getString("user_login");
					userId = jo.getString("user_id");
					userImage = jo.getString("user_img");
					cookie = "PHPSESSID=" + phpSessId;
					Tuba.getInstance().saveUserSession(cookie, userId, userName, userImage);
					if (listener != null && !cancelled) {
						((SimpleAPIListener) listener).operationDone();
					}
				} else {
					JSONObject error = jo.getJSONObject("error");
					int errorCode = error.getInt("errorcode");
					if (listener != null && !cancelled) {
						listener.operationFailed(errorCode, error.getString("message"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (listener != null && !cancelled) {
					fail();
				}
			}
		}

		@Override
		public void run() {
			try {
				String result = facebook.request("me");
				JSONObject jo = new JSONObject(result);
				facebookId = jo.getString("id");
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// facebookId stays null when the Graph request or its parsing throws, because all
			// three exceptions are only logged.
			if (facebookId == null) {
				fail();
			} else {
				callMethod();
			}
		}
	}

	/**
	 * Creates an account from the Facebook profile. run() reads username, gender, hometown and id
	 * from the Graph "me" response, and callMethod then sends them.
	 */
	private class FacebookCreateAccountAPICall extends AccountAPICall {
		private Facebook facebook;
		private String facebookId;
		private String facebookUsername;
		private String overridenUsername;
		private String facebookTown;
		private int facebookSex;

		public FacebookCreateAccountAPICall(Facebook facebook, String overridenUsername, SimpleAPIListener listener) {
			super(listener);
			this.facebook = facebook;
			this.overridenUsername = overridenUsername;
		}

		@Override
		protected void fail() {
			listener.operationFailed(GENERAL_ERROR, getString(R.string.cant_login));
		}

		/**
		 * The login is overridenUsername when given, else the Facebook username. The city
		 * parameter is left out when no hometown name was found or the name is empty.
		 */
		@Override
		protected String getURL(String sessionId) {
			return "https://ssl.radio-api.example/service/_session_createAccount?format=json&sessionid=" + sessionId +
							 "&user_login=" + URLEncoder.encode(overridenUsername != null ? overridenUsername : facebookUsername) +
							 "&user_sex=" + facebookSex +
							 "&facebook_id=" + facebookId +
							 "&access_token=" + Uri.encode(facebook.getAccessToken()) +
							 ((facebookTown != null && facebookTown.length() > 0) ? ("&user_city=" + Uri.encode(facebookTown)) : "");
		}

		@Override
		protected void success() {}

		@Override
		protected void downloadSuccess() {
			Tuba.log(this, "success: " + getResult());
			try {
				JSONObject jo = new JSONObject(result);
				String sResult = jo.getString("result");
				if ("true".equals(sResult)) {
					if (listener != null && !cancelled) {
						((SimpleAPIListener) listener).operationDone();
					}
				} else {
					JSONObject error = jo.getJSONObject("error");
					if (listener != null && !cancelled) {
						int errorCode = error.getInt("errorcode");
						// A taken login is reported with the login that was tried as the
						// description, which a caller can use when retrying with a different
						// overridenUsername. Example: a taken "radio_fan" yields
						// operationFailed(-61, "radio_fan").
						if (errorCode == ERROR_LOGIN_OCCUPIED) {
							listener.operationFailed(errorCode, overridenUsername != null ? overridenUsername : facebookUsername);
						} else {
							listener.operationFailed(errorCode, error.getString("message"));
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (listener != null && !cancelled) {
					fail();
				}
			}
		}

		@Override
		public void run() {
			try {
				String result = facebook.request("me");
				Tuba.log(this, "me: " + result);
				JSONObject jo = new JSONObject(result);
				// username is read with getString before id. A profile without it throws here,
				// leaving facebookId null, so the call ends in fail().
				facebookUsername = jo.getString("username");
				// facebookSex stays 0 unless gender is exactly "male", in which case it becomes 1;
				// it is sent as a number.
				if (jo.has("gender")) {
					String gender = jo.getString("gender");
					if ("male".equals(gender)) {
						facebookSex = 1;
					}
				}
				if (jo.has("hometown")) {
					facebookTown = jo.getJSONObject("hometown").getString("name");
				}
				facebookId = jo.getString("id");
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (facebookId == null) {
				fail();
			} else {
				callMethod();
			}
		}
	}

	/**
	 * Server errorcodes callers can compare against the code passed to operationFailed.
	 */
	public static final int ERROR_NO_PERMISSION = -10;

	public static final int ERROR_LOGIN_OCCUPIED = -61;

	public static final int ERROR_DATABASE_REFUSED = -8000;

	/**
	 * Local codes for failures detected on the client: no session could be obtained, or a
	 * download, parse or upload failed.
	 */
	private static final int CANT_GET_SESSION_ID = 1001;

	private static final int GENERAL_ERROR = 1002;

	/**
	 * Static so that the static AccountAPICall can read it in download() and in the upload path;
	 * it is therefore shared by all AccountAPI instances. It is set by the login calls and
	 * setCookie and cleared by logout, and isLogged depends only on it.
	 */
	private static String cookie;

	/**
	 * Static for the same reason: callMethod in the static base class needs localized messages.
	 * Resource ids are resolved through the Tuba application instance.
	 */
	private static String getString(int id) {
		return Tuba.getInstance().getString(id);
	}

	/**
	 * Per-instance user data, written by the login calls and the setters. Unlike cookie, another
	 * AccountAPI instance does not see it.
	 */
	private String userId;

	private String userName;

	private String userImage;

	/**
	 * Factory methods only construct the call, and the caller must invoke start() on the result.
	 * Each returned call is tied to this instance, whose user fields the login calls update.
	 */
	public AccountAPI.AccountAPICall createAccount(String login, String password, String mail, String sex, AccountAPI.SimpleAPIListener listener) {
		return new CreateAccountAPICall(login, password, mail, sex, listener);
	}

	public AccountAPI.AccountAPICall login(String login, String password, AccountAPI.SimpleAPIListener listener) {
		return new LoginAPICall(login, password, listener);
	}

	public AccountAPI.AccountAPICall facebookLogin(Facebook facebook, AccountAPI.SimpleAPIListener listener) {
		return new FacebookLoginAPICall(facebook, listener);
	}

	public AccountAPI.AccountAPICall facebookCreateAccount(Facebook facebook, String overridenUsername, AccountAPI.SimpleAPIListener listener) {
		return new FacebookCreateAccountAPICall(facebook, overridenUsername, listener);
	}

	/**
	 * Avatar and cover uploads differ only in the target address.
	 */
	public AccountAPI.AccountAPICall uploadAvatar(String filePath, AccountAPI.ImageUploadAPIListener listener) {
		return new ImageUploadAPICall(filePath, "https://master.static.radio-api.example/avatar?mobile", listener);
	}

	public AccountAPI.AccountAPICall uploadCover(String filePath, AccountAPI.ImageUploadAPIListener listener) {
		return new ImageUploadAPICall(filePath, "https://master.static.radio-api.example/cover?mobile", listener);
	}

	public AccountAPI.AccountAPICall profileUpdate(String userImage, AccountAPI.SimpleAPIListener listener) {
		return new ProfileUpdateAPICall(userImage, listener);
	}

	public AccountAPICall stationUpdate(String stationId, String stationTitle, String stationDescription, String radioImg, SimpleAPIListener listener) {
		return new StationUpdateAPICall(stationId, stationTitle, stationDescription, radioImg, listener);
	}

	/**
	 * Returns the base array call, whose default url is the favorites endpoint.
	 */
	public AccountAPICall getFavorites(AccountAPI.ArrayResultAPIListener listener) {
		return new GetDataArrayAPICall(listener);
	}

	public AccountAPI.AccountAPICall getBlockedSongs(String stationId, AccountAPI.ArrayResultAPIListener listener) {
		return new GetBlockedSongsAPICall(stationId, listener);
	}

	public AccountAPI.AccountAPICall getBlockedArtists(String stationId, AccountAPI.ArrayResultAPIListener listener) {
		return new GetBlockedArtistsAPICall(stationId, listener);
	}

	public AccountAPI.AccountAPICall getRadioArtists(String stationId, AccountAPI.ArrayResultAPIListener listener) {
		return new GetRadioArtistsAPICall(stationId, listener);
	}

	public AccountAPICall getMyStations(AccountAPI.ArrayResultAPIListener listener) {
		return new GetMyStationsAPICall(listener);
	}

	public AccountAPI.AccountAPICall removeMyStation(String id, AccountAPI.SimpleAPIListener listener) {
		return new RemoveMyStationAPICall(id, listener);
	}

	public AccountAPICall removeFavStation(String id, String type, SimpleAPIListener listener) {
		return new RemoveFavStationAPICall(id, type, listener);
	}

	public AccountAPI.AccountAPICall addFavStation(String id, String type, AccountAPI.SimpleAPIListener listener) {
		return new AddFavStationAPICall(id, type, listener);
	}

	public AccountAPI.AccountAPICall createStation(String artistId, String radioName, String radioDescription, AccountAPI.StringResultAPIListener listener) {
		return new CreateStationAPICall(artistId, radioName, radioDescription, listener);
	}

	public AccountAPI.AccountAPICall removeSong(String radioId, String artistId, String songId, AccountAPI.SimpleAPIListener listener) {
		return new RemoveSongAPICall(radioId, artistId, songId, listener);
	}

	public AccountAPI.AccountAPICall recoverSong(String radioId, String artistId, String songId, AccountAPI.SimpleAPIListener listener) {
		return new RecoverSongAPICall(radioId, artistId, songId, listener);
	}

	public AccountAPI.AccountAPICall removeArtist(String radioId, String artistId, AccountAPI.SimpleAPIListener listener) {
		return new RemoveArtistAPICall(radioId, artistId, listener);
	}

	public AccountAPI.AccountAPICall recoverArtist(String radioId, String artistId, AccountAPI.SimpleAPIListener listener) {
		return new RecoverArtistAPICall(radioId, artistId, listener);
	}

	public AccountAPICall addPrefferedArtist(String radioId, String artistId, SimpleAPIListener listener) {
		return new AddPrefferedArtistAPICall(radioId, artistId, listener);
	}

	public AccountAPICall removePrefferedArtist(String radioId, String artistId, SimpleAPIListener listener) {
		return new RemovePrefferedArtistAPICall(radioId, artistId, listener);
	}

	/**
	 * Clears local state before the network request, so isLogged() turns false at once and the
	 * empty session is persisted even if the logout request fails. The request takes the session
	 * id from the current TubaSession, so a session has to exist when this runs. AQuery later
	 * invokes jsonCallback on this object by name.
	 */
	public void logout() {
		cookie = null;
		userId = null;
		userName = null;
		userImage = null;
		Tuba.getInstance().saveUserSession(cookie, userId, userName, userImage);

		AQuery aq = new AQuery(Tuba.getInstance());
		aq.ajax(DataSources.getLogoutUrl(Tuba.getInstance().getTubaSession().getSessionId()), JSONObject.class, AccountAPI.this, "jsonCallback");
	}

	/**
	 * AQuery looks this method up by name from logout, so its name and its (String, JSONObject,
	 * AjaxStatus) signature must stay as they are; it only logs the reply.
	 */
	public void jsonCallback(String url, JSONObject json, AjaxStatus status) {
		Tuba.log(this, "Logout completed " + json);
	}

	/**
	 * Writes the static cookie, so the change reaches every instance and every later request.
	 */
	public void setCookie(String cookie) {
		AccountAPI.cookie = cookie;
	}

	public String getCookie() {
		return cookie;
	}

	/**
	 * The setters only change memory; unlike the login calls, they do not call saveUserSession.
	 */
	public void setUsername(String username) {
		this.userName = username;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserImage(String img) {
		this.userImage = img;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserImage() {
		return userImage;
	}

	/* determines if we already have session cookie (user is logged) */
	public boolean isLogged() {
		return cookie != null;
	}

	public String getUserName() {
		return userName;
	}
}
