/*
 * Checks the four station-list tabs: the streaming list with its cache, auto-start and taps, the
 * genre and artist lists with their segments and A–Z sections, and the user stations' paged A–Z
 * list. list finds a tab's ListView, in the window or in the flipper's shown child for tabs with
 * segments; rows waits until station rows are laid out, and names reads every adapter item. cache
 * and cached write and read the stations_streaming entry of CacheManager with a chosen age, so a
 * test can seed a fresh or an expired cache and then reopen the radios tab to make it load again.
 * Network state and the streaming source URL are changed per test; the URL is always restored in a
 * finally block.
 */
package fm.tuba.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.garlaro.android.commons.CacheManager;

import fm.tuba.core.adapters.AZEndlessAdapter;
import fm.tuba.core.api.DataSources;
import fm.tuba.core.api.StationsListEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 2-5: the streaming, genre, artist and user station lists. */
public class StationListsTest extends AppTest {

	/**
	 * 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms; a cache this old is downloaded again when online,
	 * as the cache test checks.
	 */
	private static final long EIGHT_DAYS = 8L * 24 * 60 * 60 * 1000;
	/**
	 * A one-station body in the streaming list's JSON form; a list built from it shows the single
	 * name Radio z pamięci.
	 */
	private static final String CACHED = "[{\"radio_id\":\"399\",\"radio_type\":2,\"radio_img\":\"x.png\",\"radio_name\":\"Radio z pamięci\"}]";

	/** The list of a tab; for a tab with segments, the list of the segment shown. */
	private static ListView list(Activity tab) {
		ViewFlipper segments = tab.findViewById(R.id.segmented_menu_flipper);
		// A segmented tab has one list per flipper child, so the list is looked up in the shown
		// child on every call.
		return (segments == null ? tab.getWindow().getDecorView() : segments.getCurrentView()).findViewById(R.id.list);
	}

	/** The station names of the list's rows, once it shows some. */
	private static List<String> rows(ListView list) {
		// A first child holding list_text1 means a station row has been laid out; names then reads
		// every item, not only the visible ones.
		idleUntil("the list rows", () -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.list_text1) != null);
		return names(list);
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		// Asks the adapter for a fresh view per position, so rows scrolled off screen are read
		// too; an empty adapter gives an empty list without waiting.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.list_text1)).getText().toString());
		}
		return names;
	}

	/** Taps a segment of a tab with segments and returns the rows of its list. */
	private static List<String> segment(Activity tab, int position) {
		// The list is looked up again after the click because the flipper now shows another child.
		click(((ViewGroup) tab.findViewById(R.id.segmented)).getChildAt(position));
		return rows(list(tab));
	}

	private static void cache(String content, long age) {
		CacheManager.StringContent sc = new CacheManager.StringContent("stations_streaming");
		sc.setContent(content);
		// The timestamp is moved back by age, so 0 gives a fresh entry and EIGHT_DAYS an expired
		// one.
		sc.setUpdateTimeStamp(System.currentTimeMillis() - age);
		CacheManager.cacheStringContent(RuntimeEnvironment.getApplication(), sc);
	}

	private static String cached() {
		CacheManager.StringContent sc = CacheManager.getStringContentByName(RuntimeEnvironment.getApplication(), "stations_streaming");
		// Null when there is no stations_streaming entry.
		return sc == null ? null : sc.getContent();
	}

	/** Leaves the station tab and comes back to it, as the user does through the tabs. */
	private static List<String> reopenRadios(MainActivity main) {
		// Opening another tab pauses the radios tab and opening it again resumes it, which makes
		// it load its list; the names are read at once, so an empty list is returned as it stands.
		openTab(main, "tab_settings");
		return names(list(openTab(main, "tab_radios")));
	}

	private static boolean progressShown() {
		// Only a ProgressDialog that is still showing counts; a dismissed one or another kind of
		// dialog does not.
		return ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing();
	}

	@Test
	public void streamingStationsAreShownCachedAutoStartedAndPlayedOnTap() {
		MainActivity main = launchApp();
		// The radios tab was already started by launchApp, so its activity is taken from the tab
		// manager.
		ListView list = list(main.getLocalActivityManager().getActivity("tab_radios"));
		assertEquals(Arrays.asList("Antyradio", "Eska", "Radio Zet", "RMF FM", "Tok Fm"), rows(list));
		// After the download, the cache holds the downloaded list, so its last name is in it.
		assertTrue(cached().contains("\"Tok Fm\""));

		Intent autoStarted = nextStartedActivity(); // the latest one
		assertEquals(PlayerActivity.class.getName(), autoStarted.getComponent().getClassName());
		// The auto-start plays the first row: id 305, type 2.
		assertEquals("305", autoStarted.getStringExtra("StationId"));
		assertEquals(2, autoStarted.getIntExtra("StationType", -1));
		assertEquals("Teraz gramy: Antyradio", latestToast());

		// Position 1 is the second row; its id argument is also 1.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent tapped = nextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), tapped.getComponent().getClassName());
		assertEquals("301", tapped.getStringExtra("StationId"));
		assertEquals("Eska", tapped.getStringExtra("StationTitle"));
		assertEquals(2, tapped.getIntExtra("StationType", -1));
	}

	@Test
	public void cacheIsUsedUntilExpiredAndStaleOnlyOffline() throws Exception {
		// Age 0 makes the cached entry fresh, so the list shows its one station and no download
		// runs.
		cache(CACHED, 0);
		MainActivity main = launchApp();
		assertEquals(Arrays.asList("Radio z pamięci"), rows(list(main.getLocalActivityManager().getActivity("tab_radios"))));
		assertFalse("downloads a fresh cache", progressShown());

		// Eight days old, online: downloaded again and cached anew.
		cache(CACHED, EIGHT_DAYS);
		reopenRadios(main);
		ListView list = list(main.getLocalActivityManager().getActivity("tab_radios"));
		// The download runs in the background; a name that only the server's list has marks its
		// end.
		idleUntil("the downloaded list", () -> names(list).contains("Eska"));
		assertTrue(cached().contains("\"Eska\""));

		// Offline: the expired cache is shown.
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		// The download above rewrote the cache, so the expired entry is seeded again.
		cache(CACHED, EIGHT_DAYS);
		assertEquals(Arrays.asList("Radio z pamięci"), reopenRadios(main));

		// Offline without a cache: nothing, and no error.
		assertTrue(new File(CacheManager.getCacheAbsolutePath(main), "stations_streaming").delete());
		// The dialog count taken here is compared after idling, to prove that no error dialog
		// appeared.
		int dialogs = ShadowDialog.getShownDialogs().size();
		assertEquals(Arrays.asList(), reopenRadios(main));
		idle();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void emptyStreamingListShowsAnErrorAndKeepsTheCache() {
		MainActivity main = launchApp();
		// Waits for the first list so that load is over before the source changes.
		rows(list(main.getLocalActivityManager().getActivity("tab_radios")));
		cache(CACHED, EIGHT_DAYS);
		// A page past the end of the list is empty.
		String url = DataSources.setStreamingSourceUrl("api/_cache_getStreamingStations?format=json&limit=10&offset=9");
		try {
			reopenRadios(main);
			idleUntil("the error", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
			assertEquals("Lista stacji jest pusta.", dialogMessage(latestDialog()));
			// The seeded content is still there exactly, so an empty answer never overwrites the
			// cache.
			assertEquals(CACHED, cached());
		} finally {
			// The returned URL includes DataSources.SERVER while the setter takes the part after
			// it, so the prefix is cut off; this runs even when an assertion fails, so later tests
			// get the usual source.
			DataSources.setStreamingSourceUrl(url.substring(DataSources.SERVER.length()));
		}
	}

	@Test
	public void artistSegmentsLoadTheirListsAndAzHasSections() {
		Activity artists = openTab(launchApp(), "tab_artists");
		assertEquals(Arrays.asList("ABBA", "Adele", "Dżem"), rows(list(artists)).subList(0, 3)); // popular first
		// Segments 0, 2 and 3 are tapped here; 3 is the A–Z segment.
		assertEquals(Arrays.asList("ABBA", "Anna Maria Jopek", "Czesław Niemen", "Dżem", "Paktofonika"), segment(artists, 0));
		assertEquals(Arrays.asList("Tomasz Stańko", "Boys", "Paktofonika"), segment(artists, 2).subList(0, 3)); // new
		// Fast scroll stays off outside the A–Z segment.
		assertFalse(list(artists).isFastScrollEnabled());
		assertEquals(Arrays.asList("ABBA", "Adele", "Akcent", "Anna Maria Jopek", "Bajm"), segment(artists, 3).subList(0, 5));

		ListView az = list(artists);
		assertTrue(az.isFastScrollEnabled());
		SectionIndexer index = (SectionIndexer) az.getAdapter();
		Object[] sections = index.getSections();
		assertEquals("A", sections[0]);
		for (int s = 0; s < sections.length; s++) {
			// Round trip: the first position of each section must map back to that same section.
			assertEquals(s, index.getSectionForPosition(index.getPositionForSection(s)));
		}
		List<String> names = names(az);
		for (int p = 0; p < names.size(); p++) {
			// Each row's first letter must equal the label of its section, for example a name
			// starting with A in section A; the name is the failure message.
			assertEquals(names.get(p), names.get(p).substring(0, 1), sections[index.getSectionForPosition(p)]);
		}
	}

	@Test
	public void genreTabLoadsTheGenreLists() {
		Activity genres = openTab(launchApp(), "tab_genres");
		// The default segment is checked before any tap, as in the artist tab.
		assertEquals(Arrays.asList("Pop", "Rock", "Disco Polo", "Hip-Hop", "Jazz"), rows(list(genres))); // popular first
		assertEquals(Arrays.asList("Hip-Hop", "Jazz", "Rock"), segment(genres, 0));
		assertEquals(Arrays.asList("Hip-Hop", "Disco Polo", "Jazz", "Rock", "Pop"), segment(genres, 2));
		assertEquals(Arrays.asList("Disco Polo", "Hip-Hop", "Jazz", "Pop", "Rock"), segment(genres, 3));
	}

	/** Each row keeps its own image, whatever list or push message it comes from; an error page is no rows. */
	@Test
	public void stationRowsGetTheirOwnImages() {
		String fullImage = "http://static.music.example/covers/abba.jpg";
		StationsListEntity page = new StationsListEntity("[{\"radio_id\":\"11\",\"radio_type\":3,\"radio_img\":\"abba.jpg\",\"radio_name\":\"ABBA\","
				+ "\"radio_full_img\":\"" + fullImage + "\"},{\"radio_id\":\"12\",\"radio_type\":3,\"radio_img\":\"adele.jpg\",\"radio_name\":\"Adele\"}]",
				DataSources.STATIONS_ARTISTS_LIST_AZ);
		// When radio_full_img is given, it is scaled to SMALL_COVER_SIZE; without it, radio_img is
		// joined to COVER_IMAGES and then scaled.
		assertEquals(DataSources.getScaledImageUrl(fullImage, Tuba.SMALL_COVER_SIZE), page.getStation(0).image);
		assertEquals(DataSources.getScaledImageUrl(DataSources.COVER_IMAGES + "adele.jpg", Tuba.SMALL_COVER_SIZE), page.getStation(1).image);

		// The boolean constructor reads the push-message form, with id, type, img and name keys;
		// there the image is COVER_IMAGES plus img, unscaled.
		StationsListEntity pushed = new StationsListEntity("{\"id\":\"12\",\"type\":3,\"img\":\"adele.jpg\",\"name\":\"Adele\"}", true);
		assertEquals(DataSources.COVER_IMAGES + "adele.jpg", pushed.getStation(0).image);

		// An HTML error page gives a size of 0 rather than an exception.
		assertEquals(0, new StationsListEntity("<html><body>Błąd serwera</body></html>", DataSources.STATIONS_STREAMING_LIST).getSize());
	}

	@Test
	public void userStationsAzPagesToTheEnd() throws InterruptedException {
		// Segments: 0 is popular and shown first, 1 is new, 2 is A–Z.
		Activity users = openTab(launchApp(), "tab_user_stations");
		assertEquals("Hity lat 80", rows(list(users)).get(0)); // popular
		assertEquals("Zimowe wieczory", segment(users, 1).get(0)); // new
		click(((ViewGroup) users.findViewById(R.id.segmented)).getChildAt(2));
		ListView az = list(users);
		AZEndlessAdapter endless = (AZEndlessAdapter) az.getAdapter();
		int count;
		// Each round scrolls to the last row and waits for the count to change. idleUntil needs a
		// change even after the last page, so the loop ends when a change is not growth.
		do {
			count = az.getCount();
			az.setSelection(count - 1);
			idle(); // lays out the loading row, which starts the page's download
			// The sleep gives the download time to finish, so the check below can catch the
			// adapter's count moving before the ListView was notified.
			Thread.sleep(300);
			assertEquals("rows changed before the list was told", az.getCount(), endless.getCount());
			int before = count;
			idleUntil("the next page", () -> az.getCount() != before);
		} while (az.getCount() > count);
		// 28 rows with 28 distinct ids: no page was added twice, and the first and last ids show
		// both ends were reached.
		assertEquals(28, az.getCount());
		Set<String> ids = new HashSet<>();
		for (int i = 0; i < endless.getStationsListEntity().getSize(); i++) {
			ids.add(endless.getStationsListEntity().getStation(i).id);
		}
		assertEquals(28, ids.size());
		assertTrue(ids.contains("1001") && ids.contains("1028"));
		// The last row on screen is the last station, not the loading row.
		idle();
		TextView last = az.getChildAt(az.getChildCount() - 1).findViewById(R.id.list_text1);
		assertEquals("Zimowe wieczory", last.getText().toString());
	}
}
