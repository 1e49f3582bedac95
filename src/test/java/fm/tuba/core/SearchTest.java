/*
 * Tests search into PlayerActivity: ACTION_SEARCH intents built by typed, the no-results text made
 * from two string resources around the query, and the rows of the suggestion content provider. A
 * typed query plays a station only when its first hit equals the query. Otherwise it shows a toast
 * while something is playing, or a dialog whose positive button finishes the activity when nothing
 * is. A picked suggestion's intent data opens the player, and afterwards the service and the
 * last_played preferences hold that user station's details.
 */
package fm.tuba.core;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import fm.tuba.core.service.PlaybackService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 9: a typed search, the suggestions of SearchSuggestionProviderZ and picking one. */
public class SearchTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** What the system search dialog sends to the searchable activity for a typed query. */
	private Intent typed(String query) {
		// setClass sends the search straight to PlayerActivity as the searchable activity.
		return new Intent(Intent.ACTION_SEARCH).setClass(app, PlayerActivity.class).putExtra(SearchManager.QUERY, query);
	}

	private String noResults(String query) {
		// The query goes between the two resource texts, e.g. "xyz" sits between no_results_1 and
		// no_results_2.
		return app.getString(R.string.no_results_1) + query + app.getString(R.string.no_results_2);
	}

	@Test
	public void typedQueryPlaysTheMatchingStation() {
		launchApp();
		PlaybackService service = playbackService();
		ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, typed("abba")).setup();
		// Waits for both playback and the expected station id, because playback alone could be of
		// another station.
		idleUntil("ABBA playing", () -> service.isPlaying() && "11".equals(service.getStationId()));
		assertEquals(0, service.getStationType());
		assertEquals("ABBA", service.getStationTitle());

		// While a station plays, a query without a match only says so and the station goes on.
		player.newIntent(typed("xyz"));
		idleUntil("the no-results toast", () -> noResults("xyz").equals(latestToast()));
		assertTrue(service.isPlaying());
		assertEquals("11", service.getStationId());
	}

	@Test
	public void queryWithoutExactMatchQuitsWhenNothingPlays() {
		launchApp();
		// "abb" finds ABBA only as a prefix: the first hit must equal the query.
		for (String query : new String[] { "abb", "xyz" }) {
			PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, typed(query)).setup().get();
			// Requires a showing AlertDialog with this query's own message, because the previous
			// query's dialog may still be the latest one.
			idleUntil("the no-results message", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
					&& ShadowDialog.getLatestDialog().isShowing() && noResults(query).equals(dialogMessage(latestDialog())));
			// With nothing playing, the positive button finishes the activity.
			click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
			assertTrue(player.isFinishing());
		}
	}

	@Test
	public void suggestionsIncludeUserStationsAndPickingOnePlaysIt() {
		launchApp();
		// The last path segment is the typed text; the provider answers with the standard
		// suggestion columns.
		Cursor cursor = app.getContentResolver().query(
				Uri.parse("content://fm.zloteprzeboje.android.SearchSuggestionProviderZ/search_suggest_query/Rock"),
				null, null, null, null);
		List<String> rows = new ArrayList<>();
		String picked = null;
		while (cursor.moveToNext()) {
			rows.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + " | "
					+ cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
			// Keeps the intent data of the last row, which is the user station checked below.
			picked = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
		}
		cursor.close();
		// Genres come before user stations, and each row's second text tells its kind.
		assertEquals(List.of("Rock | Gatunek", "Klasyka rocka | Stacja użytkownika tomek",
				"Polski rock | Stacja użytkownika marek"), rows);

		// The search UI starts the searchable activity with the row's intent data.
		PlaybackService service = playbackService();
		// The action comes from a string resource and the data from the picked row, as the search
		// UI would send them.
		Intent suggestion = new Intent(app.getString(R.string.search_suggest_intent_action), Uri.parse(picked))
				.setClass(app, PlayerActivity.class);
		Robolectric.buildActivity(PlayerActivity.class, suggestion).setup();
		idleUntil("Polski rock playing", () -> service.isPlaying() && "1021".equals(service.getStationId()));
		assertEquals(1, service.getStationType());
		assertEquals("Polski rock", service.getStationTitle());
		assertEquals("502", service.getUserStationId());
		assertEquals("polski-rock", service.getStationPid());
		assertEquals("marek", service.getStationUsername());
		// The last_played preferences keep the owner's user id of the picked station.
		assertEquals("502", app.getSharedPreferences("last_played", 0).getString("StationUserId", null));
	}
}
