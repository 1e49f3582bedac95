/*
 * Checks the account screens of MyTubaActivity against the server: sign-up, login, the checks on
 * both forms, login through facebook_btn when the login is taken, avatar upload through the image
 * picker, error dialogs with their retries, a lost session and the library's artist search.
 * openMyTuba registers MediaStoreProvider under MediaStore.AUTHORITY before launch; the provider
 * answers artist queries with two fixed rows and any other query with the path in imagePath, which
 * pickImage sets before it delivers a picker result. Tests that need a logged-in user call newUser
 * before opening the tab, so it opens on the home view. Logins end in System.nanoTime so each run
 * makes new accounts.
 */
package fm.tuba.core.mytuba;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;


import fm.tuba.core.AppTest;
import fm.tuba.core.MyTubaActivity;
import fm.tuba.core.PlayerActivity;
import fm.tuba.core.R;
import fm.tuba.core.Tuba;
import fm.tuba.core.api.AccountAPI;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StationServer;

/** Job 11: the account screens of the My Tuba tab. */
public class AccountTest extends AppTest {

	/** The host's media store: device artists, and the file path behind a picked image (no row without one). */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Set by pickImage before each picker result; null means a query finds no row.
		 */
		static String imagePath;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The columns follow the caller's projection and each row has one value, so a
			// projection of any other width makes addRow throw.
			MatrixCursor cursor = new MatrixCursor(projection);
			// Matched by path prefix; every query outside the artists path is answered as an image
			// lookup.
			if (uri.getPath().startsWith("/external/audio/artists")) {
				cursor.addRow(new Object[] {"ABBA"});
				cursor.addRow(new Object[] {"Queen"});
			} else if (imagePath != null) {
				cursor.addRow(new Object[] {imagePath});
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The app's My Tuba tab, with the host's media store for the picker. */
	static MyTubaActivity openMyTuba() {
		// Registered before launch so the tab's media-store queries reach this provider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		return openTab(launchApp(), "tab_my_tuba");
	}

	static int shown(MyTubaActivity myTuba) {
		// The index of the flipper's shown child, compared with the VIEW_ constants of
		// MyTubaActivity.
		return ((ViewFlipper) myTuba.findViewById(R.id.view_flipper)).getDisplayedChild();
	}

	static AccountAPI.SimpleAPIListener mustSucceed() {
		// A failure throws an AssertionError with its code and message, so a setup call that fails
		// stops the test there.
		return new AccountAPI.SimpleAPIListener() {
			public void operationFailed(int errorCode, String message) {
				throw new AssertionError(errorCode + ": " + message);
			}

			public void operationDone() {
			}
		};
	}

	/** A new account, logged in through the app's API. */
	static String newUser(String prefix) {
		String login = prefix + System.nanoTime();
		AccountAPI api = Tuba.getInstance().getAccountAPI();
		// run() performs each request on the test thread; the login then leaves its session in the
		// shared account API, so the tab opens logged in.
		api.createAccount(login, "haslo1", login + "@example.com", "0", mustSucceed()).run();
		api.login(login, "haslo1", mustSucceed()).run();
		return login;
	}

	/** Waits for a dialog other than a progress dialog. */
	static AlertDialog dialog() {
		// Requests show a progress dialog before their result, so the wait passes over it.
		idleUntil("a dialog", () -> latestDialog().isShowing() && !(latestDialog() instanceof ProgressDialog));
		return latestDialog();
	}

	static String dialogShown() {
		return dialogMessage(dialog());
	}

	/** Answers the image picker the activity has just started with a file of the media store, or one it has no row for. */
	static void pickImage(Activity activity, File file) {
		// The picker must be the next started activity and must ask for content.
		Intent picker = nextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		MediaStoreProvider.imagePath = file == null ? null : file.getPath();
		// The URI is always the same; only the provider's answer (imagePath) changes from call to
		// call.
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Delivers RESULT_OK for the picker intent, with the picked URI as data.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
	}

	static File jpeg() throws IOException {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
		// A 64×48 RGB JPEG written into the app's files directory, so the path from the provider
		// can be read.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	static void back(MyTubaActivity myTuba) {
		// Only a key-down is sent, followed by idle.
		myTuba.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	private static void waitForAvatar(MyTubaActivity myTuba) {
		ImageView avatar = myTuba.findViewById(R.id.avatar);
		// The stand-in's images are 16 px wide; the placeholder is not.
		idleUntil("the avatar", () -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 16);
	}

	@Test
	public void signUpLogInAndLogOut() {
		MyTubaActivity myTuba = openMyTuba();
		assertEquals(MyTubaActivity.VIEW_LOGIN, shown(myTuba));
		click(myTuba.findViewById(R.id.btn_signup));
		assertEquals(MyTubaActivity.VIEW_SIGNUP, shown(myTuba));

		String login = "ania" + System.nanoTime();
		View signUp = myTuba.findViewById(R.id.signup_view);
		type(signUp, R.id.email, login + "@example.com");
		type(signUp, R.id.login, login);
		type(signUp, R.id.password, "tajne1");
		type(signUp, R.id.repeat_password, "tajne1");
		click(signUp.findViewById(R.id.sex_female));
		click(signUp.findViewById(R.id.btn_signup));
		// After sign-up, the login view shows with the new login already filled in.
		idleUntil("the login view", () -> shown(myTuba) == MyTubaActivity.VIEW_LOGIN);
		assertEquals("Konto zostało założone.", latestToast());
		assertEquals(login, ((TextView) myTuba.findViewById(R.id.login_login)).getText().toString());

		click(myTuba.findViewById(R.id.btn_login));
		idleUntil("the home view", () -> shown(myTuba) == MyTubaActivity.VIEW_HOME);
		assertEquals("Zalogowano.", latestToast());
		assertEquals(login, ((TextView) myTuba.findViewById(R.id.user_name)).getText().toString());
		waitForAvatar(myTuba);

		click(myTuba.findViewById(R.id.btn_logout));
		// Logout takes effect at once, without a wait.
		assertEquals(MyTubaActivity.VIEW_LOGIN, shown(myTuba));
		assertFalse(Tuba.getInstance().getAccountAPI().isLogged());
	}

	@Test
	public void loginErrorsAreShown() {
		MyTubaActivity myTuba = openMyTuba();
		View login = myTuba.findViewById(R.id.login_view);
		click(login.findViewById(R.id.btn_login));
		// The checks run in order: empty login, then a password under 5 characters ("abcd" has 4),
		// then the server's refusal.
		assertEquals("Wpisz login.", dialogShown());
		type(login, R.id.login_login, "kasia");
		type(login, R.id.login_password, "abcd");
		click(login.findViewById(R.id.btn_login));
		assertEquals("Hasło jest za krótkie (minimum 5 znaków).", dialogShown());
		type(login, R.id.login_password, "kasia999");
		click(login.findViewById(R.id.btn_login));
		assertEquals("Nieprawidłowy login lub hasło.", dialogShown());
		assertEquals(MyTubaActivity.VIEW_LOGIN, shown(myTuba));
		assertFalse(Tuba.getInstance().getAccountAPI().isLogged());
	}

	@Test
	public void signUpChecksItsFieldsAndBackReturnsToLogin() {
		MyTubaActivity myTuba = openMyTuba();
		click(myTuba.findViewById(R.id.btn_signup));
		View signUp = myTuba.findViewById(R.id.signup_view);
		View button = signUp.findViewById(R.id.btn_signup);
		// Each click fixes one field to reach the next check: e-mail format, password length,
		// matching repeat, empty fields, sex choice, then the server's answer that the login is
		// taken.
		type(signUp, R.id.email, "kasia@pl");
		click(button);
		assertEquals("Nieprawidłowy adres e-mail.", dialogShown());
		type(signUp, R.id.email, "kasia@example.com");
		type(signUp, R.id.password, "abcd");
		click(button);
		assertEquals("Hasło jest za krótkie (minimum 5 znaków).", dialogShown());
		type(signUp, R.id.password, "abcde");
		type(signUp, R.id.repeat_password, "abcdf");
		click(button);
		assertEquals("Podane hasła się różnią.", dialogShown());
		type(signUp, R.id.repeat_password, "abcde");
		click(button);
		assertEquals("Wypełnij wszystkie pola.", dialogShown());
		type(signUp, R.id.login, "kasia");
		click(button);
		assertEquals("Wybierz płeć.", dialogShown());
		click(signUp.findViewById(R.id.sex_male));
		click(button);
		assertEquals("Login „kasia” jest już zajęty.", dialogShown());
		assertEquals(MyTubaActivity.VIEW_SIGNUP, shown(myTuba));

		// Back from the sign-up view returns to the login view.
		back(myTuba);
		assertEquals(MyTubaActivity.VIEW_LOGIN, shown(myTuba));
	}

	@Test
	public void facebookLoginCreatesAnAccountUnderAnotherLoginWhenItsIsTaken() {
		// The Facebook stand-in's user is jan.kowalski; a normal account takes that login first.
		Tuba.getInstance().getAccountAPI().createAccount("jan.kowalski", "haslo1", "jan@example.com", "1", mustSucceed()).run();
		MyTubaActivity myTuba = openMyTuba();
		click(myTuba.findViewById(R.id.facebook_btn));
		// The message sits in the dialog's own view, so all texts of its decor view are searched.
		assertTrue(texts(dialog().getWindow().getDecorView()).contains("Login jan.kowalski jest już zajęty. Wybierz inny login."));

		String login = "jan" + System.nanoTime();
		((EditText) latestDialog().findViewById(R.id.name)).setText(login);
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		idleUntil("the home view", () -> shown(myTuba) == MyTubaActivity.VIEW_HOME);
		assertEquals("Zalogowano.", latestToast());
		assertEquals(login, ((TextView) myTuba.findViewById(R.id.user_name)).getText().toString());
		waitForAvatar(myTuba);
	}

	@Test
	public void avatarUpload() throws IOException {
		String login = newUser("awatar");
		MyTubaActivity myTuba = openMyTuba();
		assertEquals(MyTubaActivity.VIEW_HOME, shown(myTuba));
		click(myTuba.findViewById(R.id.avatar));
		pickImage(myTuba, jpeg());
		// The picked image is sent only after its dialog is confirmed.
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		idleUntil("the avatar toast", () -> "Awatar został zmieniony.".equals(latestToast()));

		AccountAPI api = Tuba.getInstance().getAccountAPI();
		api.login(login, "haslo1", mustSucceed()).run();
		// Logging in again reloads the user's image, which must match the avatar URL pattern; the
		// URL is the failure message.
		assertTrue(api.getUserImage(), api.getUserImage().matches("http://static.radio-api.example/avatars/a\\d+\\.jpg"));
	}

	@Test
	public void failedUploadsShowErrorsAndAnUnknownSessionLogsOut() throws IOException {
		newUser("obrazek");
		MyTubaActivity myTuba = openMyTuba();
		click(myTuba.findViewById(R.id.avatar));
		File text = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
		// A file that is not an image is refused; a picked URI with no media-store row (null) gets
		// the same message.
		pickImage(myTuba, text);
		assertEquals("Nieobsługiwany format pliku. Wybierz obraz PNG lub JPG.", dialogShown());
		click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		click(myTuba.findViewById(R.id.avatar));
		pickImage(myTuba, null);
		assertEquals("Nieobsługiwany format pliku. Wybierz obraz PNG lub JPG.", dialogShown());
		click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);

		// A session the server no longer knows: the upload is refused, and an account call logs out.
		Tuba.getInstance().getAccountAPI().setCookie("PHPSESSID=unknown");
		// The cookie now names a session the server does not know.
		click(myTuba.findViewById(R.id.avatar));
		pickImage(myTuba, jpeg());
		assertEquals("Musisz być zalogowany, aby wysłać obrazek.", dialogShown());
		click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		// The refused upload leaves the home view; only the account call below logs out.
		assertEquals(MyTubaActivity.VIEW_HOME, shown(myTuba));

		click(myTuba.findViewById(R.id.btn_fav));
		idleUntil("the login view", () -> shown(myTuba) == MyTubaActivity.VIEW_LOGIN);
		assertFalse(Tuba.getInstance().getAccountAPI().isLogged());
	}

	@Test
	public void eachErrorRunsItsOwnRetry() {
		MyTubaActivity myTuba = openMyTuba();
		List<String> retried = new ArrayList<>();
		// The second error replaces the first, so only its retry may run when the positive button
		// is pressed.
		myTuba.showError(0, "Pierwszy błąd", () -> retried.add("pierwszy"), null, "OK");
		idle();
		myTuba.showError(0, "Drugi błąd", () -> retried.add("drugi"), null, "Zamknij");
		idle();
		// The last argument becomes the negative button's label.
		assertEquals("Zamknij", latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		// Exactly one retry ran, the second one.
		assertEquals(List.of("drugi"), retried);
	}

	@Test
	public void apiSessionIsRenewedAfterEach404() {
		newUser("sesja");
		MyTubaActivity myTuba = openMyTuba();
		// More 404s than the HTTP client has connections per host: each one must free its connection.
		for (int i = 0; i < 3; i++) {
			// Expires the server's sessions, so this round's favourites request gets a 404 and the
			// session must be renewed.
			StationServer.expireApiSessions();
			// Clears earlier toasts, so the wait matches only this round's toast.
			ShadowToast.reset();
			click(myTuba.findViewById(R.id.btn_fav));
			idleUntil("the empty list", () -> "Nie masz jeszcze ulubionych stacji.".equals(latestToast()));
			assertEquals(MyTubaActivity.VIEW_FAV, shown(myTuba));
			// Back to the home view for the next round.
			back(myTuba);
		}
	}

	@Test
	public void libraryArtistStartsASearchAndBackReturnsHome() {
		newUser("biblioteka");
		MyTubaActivity myTuba = openMyTuba();
		click(myTuba.findViewById(R.id.btn_my_library));
		ListView list = myTuba.findViewById(R.id.list);
		// Two rows, the two artists the provider returns.
		assertEquals(2, list.getAdapter().getCount());
		// Position 1 is the second artist; no row view is needed for the click.
		list.performItemClick(null, 1, 1);
		Intent search = nextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		assertEquals(PlayerActivity.class.getName(), search.getComponent().getClassName());
		// The query is the second artist's name, as the provider returned it.
		assertEquals("Queen", search.getStringExtra(SearchManager.QUERY));

		back(myTuba);
		assertEquals(MyTubaActivity.VIEW_HOME, shown(myTuba));
	}
}
