/*
 * Drives MainActivity through Robolectric to check what a start shows: the ad activity it starts,
 * the two notice dialogs in their order, the seven tabs and the activity each hosts, the options
 * menu's targets and the now-playing header button. Each test builds its own activity controller,
 * and controller.pause().resume() stands for coming back from another screen. Started activities
 * are taken in order from the application's queue, so a test drops or clears earlier entries
 * before the step it checks. The helpers check that an intent targets the expected class before
 * building that activity, and read back what its WebViews were asked to load.
 */
package fm.tuba.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 1 (start: welcome, no-Wi-Fi notice, ad screen and banner, tabs, menu, now-playing button) and job 19 (About, More). */
public class StartTest extends AppTest {

	/**
	 * Fails with the class's simple name when nothing was started, then checks that the intent
	 * names exactly this class before running the activity through full setup with that intent, so
	 * the screen can be inspected as the app opened it.
	 */
	private static <T extends Activity> T startFrom(Intent intent, Class<T> type) {
		assertNotNull(type.getSimpleName() + " not started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Gives the URL the WebView last got through loadUrl; a page loaded as data does not show
	 * here, which is why the ad pages are read with adPage.
	 */
	private static String webPage(Activity activity, int webView) {
		return shadowOf((WebView) activity.findViewById(webView)).getLastLoadedUrl();
	}

	private static String adPage(Activity activity) {
		// The ad screen and the main screen's banner share the ad_webView id, so one helper reads
		// either; the ban number in the HTML tells the pages apart (102 on the ad screen, 101 on
		// the banner).
		return shadowOf((WebView) activity.findViewById(R.id.ad_webView)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void firstStartShowsNoticesAdAndTabs() {
		// setup() runs create, start and resume, during which the app queues the ad screen and
		// shows the welcome dialog.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// The first queued start is the ad screen.
		AdActivity ad = startFrom(nextStartedActivity(), AdActivity.class);
		assertTrue(adPage(ad).contains("adview.putBan(102)"));
		// Any script tag whose source starts with plain http contains this text, so one such
		// script fails the test.
		assertFalse("scripts that reach the app's bridge come over TLS", adPage(ad).contains("javascript\" src=\"http://"));

		// The no-Wi-Fi notice appears only after the welcome dialog is confirmed, so these clicks
		// must come in this order.
		assertEquals(main.getString(R.string.welcome_message), dialogMessage(latestDialog()));
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.no_wifi), dialogMessage(latestDialog()));
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);

		TabWidget tabs = main.getTabHost().getTabWidget();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			// Each label is read from the platform's title TextView inside the tab's indicator
			// view.
			labels.add(((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
		}
		assertEquals(Arrays.asList("Stacje", "Gatunki", "Wykonawcy", "Stacje słuchaczy", "Moje radio", "Ustawienia", "Więcej"), labels);
		// tags and screens are parallel arrays: index i pairs a tab tag with the activity class
		// that tab must host.
		String[] tags = {"tab_radios", "tab_genres", "tab_artists", "tab_user_stations", "tab_my_tuba", "tab_settings", "tab_more"};
		Class<?>[] screens = {TubaStationsActivity.class, GenresStationsActivity.class, ArtistsStationsActivity.class,
				UsersStationsActivity.class, MyTubaActivity.class, PreferencesActivity.class, MoreActivity.class};
		for (int i = 0; i < tags.length; i++) {
			Activity tab = openTab(main, tags[i]);
			// The tag is the assertion message so a failure names the tab; a tab that was never
			// started gives null and fails the comparison instead of throwing.
			assertEquals(tags[i], screens[i], tab == null ? null : tab.getClass());
		}

		// Back from the ad screen: the index banner gets its page.
		controller.pause().resume();
		// After the resume, the main activity's own ad_webView holds the index page, under the
		// same rule against plain-HTTP scripts.
		assertTrue(adPage(main).contains("adview.putBan(101)"));
		assertFalse(adPage(main).contains("javascript\" src=\"http://"));

		// The banner page fails to load (offline): the banner goes, the app stays.
		WebView banner = main.findViewById(R.id.ad_webView);
		// Calls the client's error callback directly with a host-lookup failure, as if the
		// banner's host could not be reached.
		shadowOf(banner).getWebViewClient().onReceivedError(banner, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://ad.adview.pl/");
		assertFalse(main.isFinishing());
		// Only the banner view is hidden; the activity keeps running.
		assertEquals(View.GONE, main.findViewById(R.id.ad_banner).getVisibility());
	}

	@Test
	public void welcomeInfoOpensTheAboutPage() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Drops the queued ad screen, so the next queued start is the one the welcome dialog
		// opens.
		nextStartedActivity(); // the ad screen
		// The welcome dialog's neutral button is its info action.
		click(latestDialog(), AlertDialog.BUTTON_NEUTRAL);
		AboutActivity about = startFrom(nextStartedActivity(), AboutActivity.class);
		assertEquals("file:///android_asset/about.html", webPage(about, R.id.common_webview));
		// The shadow records only the URL, so the asset itself is read as UTF-8 to show that it is
		// the about page.
		assertTrue(new String(about.getAssets().open("about.html").readAllBytes(), "UTF-8").contains("<title>O aplikacji</title>"));
		// Back from About: the no-Wi-Fi notice, then the tabs.
		controller.pause().resume();
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		// Seven tabs mean the start went on to the tabs once the second notice was confirmed.
		assertEquals(7, controller.get().getTabHost().getTabWidget().getTabCount());
	}

	@Test
	public void menuOpensAboutSettingsAndMore() {
		MainActivity main = launchApp();
		// Clears starts queued during launch, so each check below sees only the start of the menu
		// item just run.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		main.openOptionsMenu();
		// Lets the posted work run before the menu is read from the shadow.
		idle();
		Menu menu = shadowOf((Activity) main).getOptionsMenu();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		assertEquals(Arrays.asList("Informacje", "Ustawienia", "Więcej"), titles);
		// performIdentifierAction returns true only when the item was handled; each item queues
		// one start, which is taken before the next item runs.
		assertTrue(menu.performIdentifierAction(R.id.menu_info, 0));
		startFrom(nextStartedActivity(), AboutActivity.class);
		assertTrue(menu.performIdentifierAction(R.id.menu_settings, 0));
		startFrom(nextStartedActivity(), PreferencesActivity.class);
		assertTrue(menu.performIdentifierAction(R.id.menu_more, 0));
		MoreActivity more = startFrom(nextStartedActivity(), MoreActivity.class);
		// The More page is loaded with loadUrl, so webPage sees its URL.
		assertEquals("http://webradio.example/more/zloteprzeboje", webPage(more, R.id.common_webview));
	}

	@Test
	public void nowPlayingButtonReopensTheLastStation() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The current network is saved for later; with no active network the app starts offline
		// and plays nothing.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Confirms the welcome notice, then the no-Wi-Fi notice.
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		View button = controller.get().findViewById(R.id.header_right_button);
		controller.pause().resume();
		// With no station played yet, the header button is not visible after a resume.
		assertNotEquals(View.VISIBLE, button.getVisibility());

		// Online again: the radio list loads and its first station is played.
		shadowOf(cm).setActiveNetworkInfo(network);
		controller.pause().resume();
		// Playing a station stores StationId in the last_played preferences, so this key shows
		// that the first station of the downloaded list was played.
		idleUntil("a station played", () -> controller.get().getSharedPreferences("last_played", 0).contains("StationId"));
		// Visibility is checked again only after another pause and resume, the same step that left
		// it hidden while offline.
		controller.pause().resume();
		assertEquals(View.VISIBLE, button.getVisibility());
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		click(button);
		Intent player = nextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("305", player.getStringExtra("StationId"));
		assertEquals("Antyradio", player.getStringExtra("StationTitle"));
		// The intent carries the stored station's id, title and type; the -1 default makes a
		// missing type fail.
		assertEquals(2, player.getIntExtra("StationType", -1));
	}
}
