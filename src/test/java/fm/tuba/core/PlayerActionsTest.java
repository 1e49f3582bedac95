/*
 * Drives the player activity to check its action buttons: favourites, blocking a song or an artist
 * on an own station, creating a station from an artist station, which buttons each kind of station
 * shows, sharing, and audio quality. The static helpers signUp, createStation and fetch run the
 * app's account API calls on the test thread through one Listener type. That listener turns any
 * reported failure into an AssertionError, so each test builds the server state it needs and then
 * reads it back to see a button's effect. play opens one activity and keeps its controller in a
 * field, and closePlayer tears that down after each test. A test that calls play twice overwrites
 * the field, so only its last player is closed there.
 */
package fm.tuba.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import fm.tuba.core.api.AccountAPI;
import fm.tuba.core.api.TubaPlaylist;
import fm.tuba.core.mytuba.EditStationActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 8: the player's actions and the button rules they rest on. */
public class PlayerActionsTest extends AppTest {

	/**
	 * Counts signUp calls in this JVM; together with the nanoTime suffix it keeps logins from
	 * repeating, e.g. the third call gives "actions3_" followed by a number from 0 to 99999.
	 */
	private static int accounts;

	/**
	 * Holds only the player opened last, because play overwrites it on every call.
	 */
	private ActivityController<PlayerActivity> controller;

	/** Closes the last player, which stops its stream polling. */
	@After
	public void closePlayer() {
		// Stays null when a test fails or ends before it opens a player.
		if (controller != null) {
			// Walks the activity down its lifecycle in order, so that its stream polling stops
			// before the next test.
			controller.pause().stop().destroy();
		}
	}

	/** A new account, created and logged in through the app's API; returns its user id. */
	public static String signUp() {
		// nanoTime % 100000 keeps the suffix between 0 and 99999, so logins stay short while still
		// differing between runs.
		String login = "actions" + (++accounts) + "_" + System.nanoTime() % 100000;
		AccountAPI api = Tuba.getInstance().getAccountAPI();
		// run() executes the call on this thread, so the account exists before the login below; a
		// failure throws through Listener.operationFailed.
		api.createAccount(login, "secret1", login + "@example.com", "0", new Listener()).run();
		api.login(login, "secret1", new Listener()).run();
		// Fails here when the login did not take effect, rather than later at a button that stays
		// hidden.
		assertTrue(api.isLogged());
		return api.getUserId();
	}

	/** A new own station in the style of an artist, made through the app's API; returns its id. */
	public static String createStation(String artistId, String name) {
		// createStation reports the new station's id through operationDone(String), which the
		// listener keeps in result.
		Listener l = new Listener();
		Tuba.getInstance().getAccountAPI().createStation(artistId, name, "", l).run();
		// Null if the call finished without reporting a string.
		return l.result;
	}

	/** Runs an array call of the app's API synchronously and returns the values of one key. */
	public static List<String> fetch(AccountAPI.AccountAPICall call, Listener l, String key) throws JSONException {
		// The call must have been built with l, so that running it synchronously fills l.data
		// before the loop reads it.
		call.run();
		List<String> values = new ArrayList<>();
		// Keeps the server's order, which the tests compare against List.of.
		for (int i = 0; i < l.data.length(); i++) {
			values.add(l.data.getJSONObject(i).getString(key));
		}
		return values;
	}

	/**
	 * One listener serves simple, string and array calls. Tests reuse one instance for several
	 * calls, so result and data always hold the values of the last call.
	 */
	public static class Listener implements AccountAPI.SimpleAPIListener, AccountAPI.StringResultAPIListener,
			AccountAPI.ArrayResultAPIListener {
		String result;
		JSONArray data;

		public void operationFailed(int errorCode, String message) {
			// Turning every API error into an assertion makes a failed setup step end the test
			// where it happened.
			throw new AssertionError(errorCode + ": " + message);
		}

		/**
		 * Simple calls report nothing; their effects are checked through later calls.
		 */
		public void operationDone() {
		}

		public void operationDone(String result) {
			this.result = result;
		}

		public void operationDone(JSONArray data) {
			this.data = data;
		}
	}

	/** Opens the player with the extras the station lists put, and waits until it plays. */
	private PlayerActivity play(int type, String id, String title, String userId, String userName, String pid) {
		// Started before the activity, so that the service instance polled below is the one the
		// player binds to.
		playbackService();
		// Uses the same extra keys the station lists put; StationImage is passed as the text
		// "null".
		Intent intent = new Intent(Tuba.getInstance(), PlayerActivity.class).putExtra("StationId", id)
				.putExtra("StationUserId", userId).putExtra("StationType", type).putExtra("StationTitle", title)
				.putExtra("StationUsername", userName).putExtra("StationPid", pid).putExtra("StationImage", "null");
		controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		PlayerActivity player = controller.get();
		// Waits for the main button to be enabled as well as for playback, because tests click
		// buttons straight after play returns.
		idleUntil("playback", () -> playbackService().isPlaying() && button(player, R.id.btn).isEnabled());
		return player;
	}

	private static View button(PlayerActivity player, int id) {
		return player.findViewById(id);
	}

	private static boolean shown(PlayerActivity player, int id) {
		return button(player, id).getVisibility() == View.VISIBLE;
	}

	private static String text(int id) {
		return Tuba.getInstance().getString(id);
	}

	@Test
	public void addToFavourites() throws Exception {
		signUp();
		// A station of type 1 whose user id differs from the fresh account, so the favourite
		// button is offered.
		PlayerActivity player = play(1, "1010", "Hity lat 80", "502", "marek", "hity-lat-80");
		assertTrue(shown(player, R.id.btn_fav));
		click(button(player, R.id.btn_fav));
		// The toast is the only sign on screen that the add finished.
		idleUntil("added", () -> text(R.string.station_saved_in_favs).equals(latestToast()));
		assertFalse(shown(player, R.id.btn_fav));
		Listener l = new Listener();
		// The server's favourites list holds exactly this one station.
		assertEquals(List.of("1010"), fetch(Tuba.getInstance().getAccountAPI().getFavorites(l), l, "radio_id"));

		// A fresh player on the same station still lets the button be clicked; the second add must
		// be refused with the already-in-favourites toast instead of creating a second entry.
		PlayerActivity again = play(1, "1010", "Hity lat 80", "502", "marek", "hity-lat-80");
		click(button(again, R.id.btn_fav));
		idleUntil("refused", () -> text(R.string.station_is_in_favs).equals(latestToast()));
	}

	@Test
	public void skipSongAndArtistOnOwnStation() throws Exception {
		String userId = signUp();
		String radioId = createStation("11", "Moje ABBA");
		// Adds a preferred artist to the new station, so its playlist holds more than one artist.
		Tuba.getInstance().getAccountAPI().addPrefferedArtist(radioId, "12", new Listener()).run();
		PlayerActivity player = play(1, radioId, "Moje ABBA", userId, "x", "moje-abba");
		String songId = playbackService().getTubaCurrentSong().songId;
		String artistId = playbackService().getTubaCurrentSong().artistId;
		// Precondition: the rest of the playlist has at least one song by the current artist,
		// otherwise the final check for zero would prove nothing.
		assertTrue(laterEntriesOf(artistId) > 0);

		click(button(player, R.id.btn_skip));
		// Item 0 of the skip dialog blocks the current song; item 1, used below, blocks its
		// artist.
		shadowOf(latestDialog()).clickOnItem(0);
		idleUntil("song blocked", () -> text(R.string.song_blocked).equals(latestToast()));
		Listener l = new Listener();
		AccountAPI api = Tuba.getInstance().getAccountAPI();
		// Reuses l: fetch runs a new call that overwrites l.data.
		assertEquals(List.of(songId), fetch(api.getBlockedSongs(radioId, l), l, "song_id"));
		click(button(player, R.id.btn_skip));
		shadowOf(latestDialog()).clickOnItem(0);
		// Blocking the same song a second time is refused with its own toast.
		idleUntil("refused", () -> text(R.string.song_is_blocked).equals(latestToast()));

		click(button(player, R.id.btn_skip));
		// The current song id is unchanged here, so the block applies to the artist recorded
		// before the first skip.
		shadowOf(latestDialog()).clickOnItem(1);
		idleUntil("artist blocked", () -> text(R.string.artist_blocked).equals(latestToast()));
		assertEquals(List.of(artistId), fetch(api.getBlockedArtists(radioId, l), l, "artist_id"));
		// After the artist is blocked, no later playlist entry has that artist.
		assertEquals(0, laterEntriesOf(artistId));
	}

	/**
	 * Counts only entries after the one playing; e.g. with index 2 playing and size 6, indices 3,
	 * 4 and 5 are checked.
	 */
	private int laterEntriesOf(String artistId) {
		TubaPlaylist playlist = playbackService().getTubaPlaylist();
		int count = 0;
		for (int i = playlist.getCurrentlyPlaying() + 1; i < playlist.size(); i++) {
			count += artistId.equals(playlist.getEntry(i).artistId) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void createOwnStationFromArtistStation() throws Exception {
		signUp();
		// An artist station passes no owner, username or pid.
		PlayerActivity player = play(0, "11", "ABBA", null, null, null);
		click(button(player, R.id.btn_add));
		// Each click on add creates a new own station and opens the editor for it.
		Intent edit = waitForEditor();
		click(button(player, R.id.btn_add));
		Intent numbered = waitForEditor();

		Listener l = new Listener();
		AccountAPI api = Tuba.getInstance().getAccountAPI();
		// The two new stations are listed in creation order, matching the ids the editor was
		// given.
		assertEquals(List.of(edit.getStringExtra("StationId"), numbered.getStringExtra("StationId")),
				fetch(api.getMyStations(l), l, "radio_id"));
		// The second station takes the same name with " (1)" added, because the first already uses
		// it.
		assertEquals(List.of("ABBA", "ABBA (1)"), fetch(api.getMyStations(l), l, "radio_name"));

		// Returns the editor's OK result; the pause and resume make the player re-evaluate its
		// buttons, after which add is hidden.
		shadowOf(player).receiveResult(numbered, Activity.RESULT_OK, null);
		controller.pause().resume();
		assertFalse(shown(player, R.id.btn_add));
	}

	private static Intent waitForEditor() {
		// A one-element array lets the lambda hand back the intent it found.
		Intent[] started = new Intent[1];
		// nextStartedActivity consumes each intent it returns, so the loop keeps the first one
		// that appears.
		idleUntil("editor", () -> (started[0] = nextStartedActivity()) != null);
		assertEquals(EditStationActivity.class.getName(), started[0].getComponent().getClassName());
		return started[0];
	}

	@Test
	public void buttonRulesAndEditOwnStation() {
		// Before signUp no account is logged in: every account action is hidden and only share
		// stays.
		PlayerActivity loggedOut = play(0, "11", "ABBA", null, null, null);
		for (int id : new int[] { R.id.btn_fav, R.id.btn_add, R.id.btn_edit, R.id.btn_skip }) {
			assertFalse(shown(loggedOut, id));
		}
		assertTrue(shown(loggedOut, R.id.btn_share));

		String userId = signUp();
		PlayerActivity artist = play(0, "11", "ABBA", null, null, null);
		assertTrue(shown(artist, R.id.btn_add));
		// A logged-in user on an artist station only gets add.
		assertFalse(shown(artist, R.id.btn_fav) || shown(artist, R.id.btn_edit) || shown(artist, R.id.btn_skip));

		String radioId = createStation("11", "Własna");
		PlayerActivity own = play(1, radioId, "Własna", userId, "x", "wlasna");
		// On their own station the user gets edit and skip but neither favourite nor add.
		assertTrue(shown(own, R.id.btn_edit) && shown(own, R.id.btn_skip));
		assertFalse(shown(own, R.id.btn_fav) || shown(own, R.id.btn_add));
		click(button(own, R.id.btn_edit));
		// The edit click starts the editor at once, so no waiting is needed here.
		Intent edit = nextStartedActivity();
		assertEquals(EditStationActivity.class.getName(), edit.getComponent().getClassName());
		// The editor is told which own station to edit.
		assertEquals(radioId, edit.getStringExtra("StationId"));
	}

	@Test
	public void shareSendsTheStationLink() {
		PlayerActivity player = play(1, "1010", "Hity lat 80", "502", "marek", "hity-lat-80");
		click(button(player, R.id.btn_share));
		Intent chooser = nextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The expected text joins the username, the pid and the title, with the title's spaces
		// encoded as %20.
		assertEquals("http://webradio.example/radio/marek/hity-lat-80/Hity%20lat%2080",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void qualityDialogStoresLowQuality() {
		PlayerActivity player = play(0, "11", "ABBA", null, null, null);
		click(button(player, R.id.btn_hq));
		AlertDialog dialog = latestDialog();
		// Item 0 of the quality dialog picks low quality.
		shadowOf(dialog).clickOnItem(0);
		// Runs the dialog's click handler before the setting is read.
		idle();
		assertFalse(Tuba.getInstance().isAudioHighQuality());
		assertEquals(R.drawable.btn_hq_off,
				shadowOf(button(player, R.id.btn_hq).getBackground()).getCreatedFromResId());
	}

	@Test
	public void streamsOfferOnlyHighQuality() {
		// A streaming station: the quality button gives a toast and no dialog.
		PlayerActivity player = play(2, "301", "Eska", null, null, null);
		click(button(player, R.id.btn_hq));
		assertEquals(text(R.string.quality_only_high), latestToast());
	}
}
