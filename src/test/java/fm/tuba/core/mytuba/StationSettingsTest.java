/*
 * Tests an own station's artist list (RadioArtistsActivity) and its skipped songs and artists
 * (SkipActivity), both reached from EditStationActivity. Each test signs up and creates a station
 * with the PlayerActionsTest helpers, keeping its id in radioId. openFromEditor needs radioId to
 * be set before it is called. Changes made in the UI are waited for and then compared with the
 * server's lists, read by fetch through one shared Listener and matched on a single field such as
 * artist_id.
 */
package fm.tuba.core.mytuba;

import static fm.tuba.core.PlayerActionsTest.createStation;
import static fm.tuba.core.PlayerActionsTest.fetch;
import static fm.tuba.core.PlayerActionsTest.signUp;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;

import fm.tuba.core.AppTest;
import fm.tuba.core.PlayerActionsTest.Listener;
import fm.tuba.core.R;
import fm.tuba.core.Tuba;
import fm.tuba.core.api.AccountAPI;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 14 and 15: the own station's artists and its skipped songs and artists. */
public class StationSettingsTest extends AppTest {

	/**
	 * Set by each test before openFromEditor, which puts it in the editor's intent and checks that
	 * the next screen receives the same StationId.
	 */
	private String radioId;

	/** Opens the station editor as the player's edit button does, then the screen its button starts. */
	private <T extends Activity> T openFromEditor(int button, Class<T> screen) {
		Intent edit = new Intent(Tuba.getInstance(), EditStationActivity.class).putExtra("StationId", radioId);
		EditStationActivity editor = Robolectric.buildActivity(EditStationActivity.class, edit).setup().get();
		// The button is clicked only after the station's name has loaded into the editor.
		idleUntil("station info", () -> ((EditText) editor.findViewById(R.id.name)).length() > 0);
		click(editor.findViewById(button));
		Intent intent = nextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(radioId, intent.getStringExtra("StationId"));
		// Robolectric records a started intent without running it, so the screen is built here
		// from that intent.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Taps a row and picks the first item (delete, recover) of the dialog it opens. */
	private static void tapAndChooseFirst(ListView list, int position) {
		// Passes the laid-out child as the view, so the row must already be on screen; the
		// position doubles as the id.
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
		// No idle follows the pick, so callers wait with idleUntil for the outcome.
		shadowOf(latestDialog()).clickOnItem(0);
	}

	private static String text(int id) {
		return Tuba.getInstance().getString(id);
	}

	@Test
	public void stationArtistsAddedThroughTheChooserAndRemoved() throws Exception {
		signUp();
		radioId = createStation("11", "Artyści");
		RadioArtistsActivity screen = openFromEditor(R.id.btn_artists, RadioArtistsActivity.class);
		ListView list = screen.findViewById(R.id.artists_list);
		// The freshly created station already lists ABBA, and the rest of the test builds on that.
		idleUntil("artists", () -> texts(list).equals(List.of("ABBA")));

		AlertDialog chooser = typeInChooser(screen, "Ade");
		AutoCompleteTextView input = chooser.findViewById(R.id.search);
		CursorAdapter suggestions = (CursorAdapter) input.getAdapter();
		// The suggestions come from a CursorAdapter; the prefix "Ade" must match exactly one
		// artist, whose text is "Adele".
		idleUntil("suggestions", () -> suggestions.getCount() == 1);
		assertEquals("Adele", suggestions.convertToString((Cursor) suggestions.getItem(0)));
		input.setText("Adele");
		click(chooser, AlertDialog.BUTTON_POSITIVE);
		idleUntil("added", () -> texts(list).equals(List.of("ABBA", "Adele")));
		Listener l = new Listener();
		AccountAPI api = Tuba.getInstance().getAccountAPI();
		// After the add, the server holds artist ids 11 (ABBA) and 12 (Adele) in that order.
		assertEquals(List.of("11", "12"), fetch(api.getRadioArtists(radioId, l), l, "artist_id"));

		// Deleting row 0 removes ABBA (id 11) both on screen and on the server.
		tapAndChooseFirst(list, 0);
		idleUntil("removed", () -> texts(list).equals(List.of("Adele")));
		assertEquals(List.of("12"), fetch(api.getRadioArtists(radioId, l), l, "artist_id"));

		// Enter in the name field adds the artist once: its key's up event adds nothing more.
		AutoCompleteTextView name = typeInChooser(screen, "Dżem").findViewById(R.id.search);
		name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		idleUntil("added with Enter", () -> texts(list).equals(List.of("Adele", "Dżem")));
		// The pause and idle give a duplicate add time to fail before the error check, so a second
		// add cannot go unnoticed.
		Thread.sleep(1000);
		idle();
		assertFalse("added twice", errorShown(R.string.cant_add_artist));

		// A name that matches no artist gives cant_find_artist. Lower-case "adele", matching Adele
		// already on the list, is refused with cant_add_artist.
		click(typeInChooser(screen, "Nieznany Zespół"), AlertDialog.BUTTON_POSITIVE);
		idleUntil("unknown name", () -> errorShown(R.string.cant_find_artist));
		click(typeInChooser(screen, "adele"), AlertDialog.BUTTON_POSITIVE);
		idleUntil("refused", () -> errorShown(R.string.cant_add_artist));
	}

	/** Opens the chooser with the add button and types a name. */
	private static AlertDialog typeInChooser(RadioArtistsActivity screen, String name) {
		// The latest dialog is taken as the chooser with no idle in between, so the add button
		// must show it synchronously.
		click(screen.findViewById(R.id.btn_add));
		AlertDialog chooser = latestDialog();
		AutoCompleteTextView input = chooser.findViewById(R.id.search);
		input.setText(name);
		return chooser;
	}

	private static boolean errorShown(int message) {
		// True only while the latest dialog is showing and its message equals the string resource.
		// String.valueOf turns a null message into "null", which makes this false instead of
		// throwing.
		return latestDialog().isShowing() && text(message).equals(String.valueOf(shadowOf(latestDialog()).getMessage()));
	}

	@Test
	public void skippedSongsAndArtistsListedAndRecovered() throws Exception {
		signUp();
		radioId = createStation("11", "Pominięte");
		AccountAPI api = Tuba.getInstance().getAccountAPI();
		Listener l = new Listener();
		// Seeds one skipped song and one skipped artist on the server before the screen opens.
		api.removeSong(radioId, "11", "111", l).run();
		api.removeArtist(radioId, "12", l).run();

		SkipActivity screen = openFromEditor(R.id.btn_skip, SkipActivity.class);
		ListView songs = screen.findViewById(R.id.songs_list);
		ListView artists = screen.findViewById(R.id.artists_list);
		ViewGroup segments = screen.findViewById(R.id.segmented);
		// One skipped song yields two texts, its title and its artist; the later wait for size 2
		// relies on this.
		idleUntil("songs", () -> texts(songs).equals(List.of("Dancing Queen", "ABBA")));
		// Segment 1 shows the artists list and segment 0 the songs list.
		click(segments.getChildAt(1));
		idleUntil("artists", () -> texts(artists).equals(List.of("Adele")));

		tapAndChooseFirst(artists, 0);
		// Recovering the only artist empties the list, which the app announces with the
		// no_blocked_artists toast; the server's blocked list must then be empty too.
		idleUntil("artist recovered", () -> text(R.string.no_blocked_artists).equals(latestToast()));
		assertTrue(texts(artists).isEmpty());
		assertEquals(List.of(), fetch(api.getBlockedArtists(radioId, l), l, "artist_id"));

		click(segments.getChildAt(0));
		idleUntil("songs again", () -> texts(songs).size() == 2);
		tapAndChooseFirst(songs, 0);
		idleUntil("song recovered", () -> text(R.string.no_blocked_songs).equals(latestToast()));
		assertTrue(texts(songs).isEmpty());
		assertEquals(List.of(), fetch(api.getBlockedSongs(radioId, l), l, "song_id"));
	}
}
