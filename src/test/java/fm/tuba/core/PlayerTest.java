/*
 * Runs playback end to end through PlaybackService and PlayerActivity against stub servers:
 * artist, like-artist and genre stations, streams named by a PLS, reconnects and errors, the
 * old-SDK local relay, media buttons, Wi-Fi loss, calls, session renewal and low quality. Each
 * test gets the service from playbackService and opens players through openPlayer. openPlayer
 * records every controller so that closePlayers can tear them all down afterwards. completeSong
 * advances the main looper's clock by MEDIA_LENGTH so that the current media ends. dataSource
 * reads the service's private mediaPlayer and its shadow to see what was last set to play.
 */
package fm.tuba.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.garlaro.android.commons.Utils;
import com.garlaro.android.ui.FixedViewFlipper;

import fm.tuba.core.adapters.PlaylistAdapter;
import fm.tuba.core.api.DataSources;
import fm.tuba.core.api.TubaPlaylist;
import fm.tuba.core.api.TubaSession;
import fm.tuba.core.service.PlaybackService;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StationServer;

public class PlayerTest extends AppTest {

	/** Job 6: a best-of station tapped in the artists tab plays its songs one after another. */
	@Test
	public void tappedArtistStationPlaysSongsInTurn() {
		PlaybackService service = playbackService();
		MainActivity main = launchApp();
		Activity artists = openTab(main, "tab_artists");
		// The artists tab keeps its lists inside a view flipper; the list is taken from the child
		// currently shown.
		ListView list = ((ViewFlipper) artists.findViewById(R.id.segmented_menu_flipper)).getCurrentView().findViewById(R.id.list);
		idleUntil("artist list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// The item click only starts an intent; playerIntent finds it among the started
		// activities, and the test builds the player from it itself.
		shadowOf(list).performItemClick(0); // ABBA, popular
		PlayerActivity player = openPlayer(playerIntent());
		idleUntil("playback", service::isPlaying);

		assertEquals("Tylko ABBA", text(player, R.id.station_title));
		assertEquals("ABBA", text(player, R.id.current_artist));
		String song = text(player, R.id.current_title);
		// The station picks its songs in random order, so any of its three songs may come first.
		assertTrue(song, song.matches("Dancing Queen|Mamma Mia|Waterloo"));
		assertEquals(service.getTubaCurrentSong().title, song);
		String source = dataSource();
		assertTrue(source, source.startsWith("http://files.music.example/songs/"));
		assertTrue(source, source.contains(service.getTubaCurrentSong().songId + ".mp3?sid="));
		// Notification id 1 is the ongoing one the service posts while playing.
		Notification ongoing = shadowOf(notifications()).getNotification(1);
		assertNotNull("ongoing notification", ongoing);
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(song, ongoing.tickerText.toString());

		// play button pauses and resumes
		click(player.findViewById(R.id.btn));
		assertTrue(service.isPaused());
		assertFalse(service.isPlaying());
		// Pausing cancels the ongoing notification; resuming plays again.
		assertNull(shadowOf(notifications()).getNotification(1));
		click(player.findViewById(R.id.btn));
		assertTrue(service.isPlaying());

		// the song ends: the next one of the playlist plays
		int current = service.getTubaPlaylist().getCurrentlyPlaying();
		completeSong();
		idleUntil("next song", () -> service.isPlaying()
				&& service.getTubaPlaylist().getCurrentlyPlaying() == current + 1);
		assertEquals(service.getTubaCurrentSong().title, text(player, R.id.current_title));
	}

	/** Job 6: the playlist and cover toggle, and the cover shown with its reflection. */
	@Test
	public void playlistAndCoverToggleShowReflectedCover() {
		PlaybackService service = playbackService();
		PlayerActivity player = openPlayer(station("11", PlaybackService.TYPE_LIKE_ARTIST, "ABBA"));
		idleUntil("playback", service::isPlaying);
		assertEquals("Stacja w stylu ABBA", text(player, R.id.station_title));
		ImageView cover = player.findViewById(R.id.current_cover);
		idleUntil("cover", () -> cover.getDrawable() instanceof BitmapDrawable);
		// coverGenuine is the cover before its reflection is added; the drawable shown must be
		// taller because the reflection is drawn below it.
		Bitmap genuine = ReflectionHelpers.getField(player, "coverGenuine");
		assertTrue(((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight() > genuine.getHeight());

		FixedViewFlipper flipper = player.findViewById(R.id.view_flipper);
		ListView playlist = player.findViewById(R.id.play_list);
		// The playlist is child 1 of the flipper and is not shown at first.
		assertFalse("the playlist is drawn over the cover", playlist.isShown());
		assertTrue(cover.isShown());
		assertTrue(player.findViewById(R.id.top_overlay).isShown());
		View btnList = player.findViewById(R.id.btn_list), btnCover = player.findViewById(R.id.btn_cover);
		assertEquals(View.VISIBLE, btnList.getVisibility());
		click(btnList);
		// One second of looper time lets the flip finish before the displayed child is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(View.VISIBLE, btnCover.getVisibility());
		assertTrue(playlist.isShown());
		// The playlist rows include the current song's title.
		assertTrue(texts(playlist).toString(), texts(playlist).contains(service.getTubaCurrentSong().title));
		click(btnCover);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, flipper.getDisplayedChild());
		assertEquals(View.VISIBLE, btnList.getVisibility());
		assertFalse(playlist.isShown());

		// the next song starts on the cover view: the playlist stays hidden
		int current = service.getTubaPlaylist().getCurrentlyPlaying();
		completeSong();
		idleUntil("next song", () -> service.isPlaying()
				&& service.getTubaPlaylist().getCurrentlyPlaying() == current + 1);
		// Gives any flip triggered by the song change time to run, so that a switch to the
		// playlist would be caught.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, flipper.getDisplayedChild());
		assertFalse(playlist.isShown());
		assertTrue(player.findViewById(R.id.top_overlay).isShown());
	}

	/** Before the first song starts, the playlist view shows the playlist's rows from its first one. */
	@Test
	public void playlistRowsBeforeTheFirstSong() {
		// A session with the API's own credentials; update must succeed before the download.
		TubaSession session = new TubaSession(DataSources.API_LOGIN, DataSources.API_PASSWORD);
		assertTrue(session.update());
		TubaPlaylist playlist = new TubaPlaylist(PlaybackService.TYPE_GENRE, "1", null);
		assertTrue(playlist.download(session));
		// Removes songs of the first entry's artist until fewer than 10 rows remain, so every row
		// can be checked against the adapter.
		while (playlist.size() >= 10) {
			playlist.removeNextSongWithArtistId(playlist.getEntry(0).artistId);
		}
		PlaylistAdapter adapter = new PlaylistAdapter(RuntimeEnvironment.getApplication());
		adapter.setTubaPlaylist(playlist);
		// With no song started yet, the adapter has one row per entry, and row i shows entry i's
		// title starting from index 0.
		assertEquals(playlist.size(), adapter.getCount());
		for (int i = 0; i < adapter.getCount(); i++) {
			assertEquals(playlist.getEntry(i).title, ((TextView) adapter.getView(i, null, null).findViewById(R.id.list_text1)).getText().toString());
		}
	}

	/** The UI asks for the duration while the next song is prepared: the player, not ready, is not asked. */
	@Test
	public void durationWhileTheNextSongIsPreparedStopsNothing() throws InterruptedException {
		PlaybackService service = playbackService();
		openPlayer(station("11", PlaybackService.TYPE_BEST_OF, "ABBA"));
		idleUntil("playback", service::isPlaying);
		// The service's private player, read through reflection because the test drives its shadow
		// directly.
		MediaPlayer mp = ReflectionHelpers.getField(service, "mediaPlayer");
		// As on a device, a call the player's state does not allow is reported as an error.
		shadowOf(mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// the next song stays in preparation until the test ends it
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(MEDIA_LENGTH, -1));
		// Ends the current song; the next one then waits in preparation, since the preparation
		// delay is -1.
		completeSong();
		// Waits on wall-clock time, up to 20 seconds in 20 ms steps, until the player reaches
		// PREPARING, failing if it never does.
		for (long end = System.currentTimeMillis() + 20000; shadowOf(mp).getState() != ShadowMediaPlayer.State.PREPARING; Thread.sleep(20)) {
			assertTrue("the next song is not prepared", System.currentTimeMillis() < end);
		}
		// While preparing, the duration is reported as 0 without asking the player, which under
		// EMULATE would count as an error.
		assertEquals(0, service.getDuration());
		// Ends the preparation by hand, so the next song can start.
		shadowOf(mp).invokePreparedListener();
		idleUntil("next song", service::isPlaying);
		// Asking for the duration during preparation left no error behind.
		assertFalse(service.hasErrorOccured());
	}

	/** Job 7: a streaming station tapped in the first tab plays the stream its PLS names. */
	@Test
	public void tappedStreamPlaysThePlsStreamAndShowsItsSongs() throws Exception {
		PlaybackService service = playbackService();
		MainActivity main = launchApp();
		Activity radios = openTab(main, "tab_radios");
		ListView list = radios.findViewById(R.id.list);
		idleUntil("stream list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// Item 1 of the streams list is the station used throughout.
		shadowOf(list).performItemClick(1); // Eska
		PlayerActivity player = openPlayer(playerIntent());
		idleUntil("stream", service::isPlaying);
		// A PLS station plays in shoutcast mode, straight from the stream the PLS names.
		assertTrue(service.isShoutcastMode());
		assertEquals("http://stream.webradio.example/stream/301", dataSource());
		assertEquals("Stacja Eska", text(player, R.id.station_title));
		// The now-playing text arrives from a poll after playback starts, so the test waits until
		// it is not empty.
		idleUntil("now playing", () -> !text(player, R.id.current_title).isEmpty());
		// the song on air changes every minute: what is shown is one of the station's recent songs
		JSONArray onAir = new JSONArray(Utils.stringWithContentsOfURL(
				"http://static.webradio.example/api/_cache_onStation?format=json&id=301"));
		// Joined as "artist - title", the same form as the entries built from the server's list
		// below.
		String shown = text(player, R.id.current_artist) + " - " + text(player, R.id.current_title);
		List<String> songs = new ArrayList<>();
		for (int i = 0; i < onAir.length(); i++) {
			songs.add(onAir.getJSONObject(i).getString("artist_name") + " - " + onAir.getJSONObject(i).getString("song_title"));
		}
		assertTrue(shown + " in " + songs, songs.contains(shown));
		assertEquals("Eska", shadowOf(notifications()).getNotification(1).tickerText.toString());
	}

	/** A stream that ends reconnects; the third quick end in a row gives up with too_many_errors. */
	@Test
	public void endedStreamReconnectsUntilTooManyErrors() {
		PlaybackService service = playbackService();
		PlayerActivity player = openPlayer(station("301", PlaybackService.TYPE_SHOUTCAST, "Eska"));
		idleUntil("stream", service::isPlaying);
		// The first two ends each reconnect to the same stream.
		for (int i = 0; i < 2; i++) {
			completeSong();
			idleUntil("reconnect", service::isPlaying);
			assertEquals("http://stream.webradio.example/stream/301", dataSource());
		}
		// The third end in a row makes the service give up.
		completeSong();
		idleUntil("error", () -> service.hasErrorOccured());
		// Lets the error dialog appear before it is read.
		idle();
		assertFalse(service.isPlaying());
		assertEquals(player.getString(R.string.too_many_errors), dialogMessage(latestDialog()));
	}

	/** The media server dies while a stream plays: the stream is played again on a new player. */
	@Test
	public void streamPlaysAgainAfterTheMediaServerDied() {
		PlaybackService service = playbackService();
		openPlayer(station("301", PlaybackService.TYPE_SHOUTCAST, "Eska"));
		idleUntil("stream", service::isPlaying);
		MediaPlayer died = ReflectionHelpers.getField(service, "mediaPlayer");
		// Reports the media-server-died error through the player's error listener.
		shadowOf(died).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		idleUntil("the stream again", service::isPlaying);
		// The service replaced the dead player with a new instance and set the same stream on it.
		assertNotSame(died, ReflectionHelpers.getField(service, "mediaPlayer"));
		assertEquals("http://stream.webradio.example/stream/301", dataSource());
	}

	/** A PLS without a stream URL (unknown station) ends with no_url_in_pls. */
	@Test
	public void emptyPlsShowsNoUrlError() {
		playbackService();
		PlayerActivity player = openPlayer(station("399", PlaybackService.TYPE_SHOUTCAST, "Nieznana"));
		// Waits for any dialog, since the PLS gives no stream to play.
		idleUntil("error dialog", () -> ShadowDialog.getLatestDialog() != null);
		assertEquals(player.getString(R.string.no_url_in_pls), dialogMessage(latestDialog()));
		assertFalse(playbackService().isPlaying());
	}

	/** Below Android 2.2 the stream goes through StreamProxy, which relays the station's bytes. */
	@Test
	public void oldSdkPlaysStreamThroughLocalRelay() throws Exception {
		// Keeps the real SDK string so the finally block can restore it.
		String sdk = Build.VERSION.SDK;
		// "7" is below Android 2.2, which makes the service use the local relay.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "7");
		try {
			PlaybackService service = playbackService();
			openPlayer(station("301", PlaybackService.TYPE_SHOUTCAST, "Eska"));
			idleUntil("stream", service::isPlaying);
			String source = dataSource();
			// The relay listens on the loopback address at some port and takes the stream's
			// address as the rest of its path.
			assertTrue(source, source.matches("http://127\\.0\\.0\\.1:\\d+/http://stream\\.webradio\\.example/stream/301"));
			byte[] bytes;
			// Reading the relay address fetches the stream through the relay itself.
			try (InputStream in = new URL(source).openStream()) {
				bytes = in.readAllBytes();
			}
			assertTrue(bytes.length > 1000);
			assertEquals((byte) 0xFF, bytes[0]);
		} finally {
			// Restores the SDK string even if an assertion failed, so later tests see the real
			// value.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", sdk);
		}
	}

	/** Job 17: the headset button toggles playback, the pause key pauses it. */
	@Test
	public void mediaButtonTogglesAndPauses() {
		PlaybackService service = playbackService();
		openPlayer(station("11", PlaybackService.TYPE_BEST_OF, "ABBA"));
		idleUntil("playback", service::isPlaying);
		// The headset hook toggles: the first press pauses and the second resumes.
		pressMediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
		assertTrue(service.isPaused());
		assertFalse(service.isPlaying());
		pressMediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
		assertTrue(service.isPlaying());
		// The pause key only pauses, even when pressed while playing.
		pressMediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
		assertTrue(service.isPaused());
		assertFalse(service.isPlaying());
	}

	/** Job 18: Wi-Fi loss pauses and offers to go on (Yes resumes); a call pauses. */
	@Test
	public void wifiLossAndCallPausePlayback() {
		PlaybackService service = playbackService();
		PlayerActivity player = openPlayer(station("11", PlaybackService.TYPE_BEST_OF, "ABBA"));
		idleUntil("playback", service::isPlaying);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		idle();
		assertFalse(service.isPlaying());
		AlertDialog dialog = latestDialog();
		assertEquals(player.getString(R.string.no_wifi_continue), dialogMessage(dialog));
		// Yes on the question resumes playback.
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(service.isPlaying());

		TelephonyManager phone = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call leaves the service paused rather than stopped.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "123456789");
		idle();
		assertFalse(service.isPlaying());
		assertTrue(service.isPaused());
	}

	/** An expired API session is renewed and the next song still plays. */
	@Test
	public void expiredSessionIsRenewedForNextSong() {
		PlaybackService service = playbackService();
		openPlayer(station("1", PlaybackService.TYPE_GENRE, "Pop"));
		idleUntil("playback", service::isPlaying);
		String first = dataSource();
		// The stub server drops the current API sessions, so the next song request needs a new
		// one.
		StationServer.expireApiSessions();
		completeSong();
		idleUntil("next song", () -> service.isPlaying() && !dataSource().equals(first));
		String next = dataSource();
		// The parts from "sid=" onward differ, showing the next song was requested with a renewed
		// session.
		assertNotEquals(first.substring(first.indexOf("sid=")), next.substring(next.indexOf("sid=")));
	}

	/** Low quality asks for the _24.aac file, played from the AAC file server. */
	@Test
	public void lowQualityPlaysAacFile() {
		// Set before the service plays, so that the first song is already requested in low
		// quality.
		Tuba.getInstance().setAudioHighQuality(false);
		PlaybackService service = playbackService();
		openPlayer(station("11", PlaybackService.TYPE_BEST_OF, "ABBA"));
		idleUntil("playback", service::isPlaying);
		String source = dataSource();
		assertTrue(source, source.startsWith("http://aac.music.example/songs/"));
		assertTrue(source, source.contains(".aac?sid="));
	}

	/** Rows without a type open with the type of the list they come from. */
	@Test
	public void typeFromDataSourceForTheListsWithoutTypes() {
		assertEquals(PlaybackService.TYPE_SHOUTCAST, PlaybackService.getTypeFromDataSource("stations_streaming"));
		for (String list : new String[] { "stations_artists_az", "stations_artists_new", "stations_artists_popular" }) {
			assertEquals(list, PlaybackService.TYPE_BEST_OF, PlaybackService.getTypeFromDataSource(list));
		}
		for (String list : new String[] { "stations_genres_az", "stations_genres_new", "stations_genres_popular" }) {
			assertEquals(list, PlaybackService.TYPE_GENRE, PlaybackService.getTypeFromDataSource(list));
		}
		assertEquals(PlaybackService.TYPE_USERS, PlaybackService.getTypeFromDataSource("stations_users"));
		// A list of favourites has no type of its own, so -1 is returned.
		assertEquals(-1, PlaybackService.getTypeFromDataSource("favorites"));
	}

	/**
	 * Every player opened by the test; closePlayers tears all of them down.
	 */
	private final List<ActivityController<PlayerActivity>> players = new ArrayList<>();

	/** Closing the player stops its now-playing poll; AppTest then destroys the service. */
	@After
	public void closePlayers() {
		for (ActivityController<PlayerActivity> player : players) {
			player.pause().stop().destroy();
		}
	}

	private PlayerActivity openPlayer(Intent intent) {
		// setup takes the activity through create, start and resume.
		players.add(Robolectric.buildActivity(PlayerActivity.class, intent).setup());
		return players.get(players.size() - 1).get();
	}

	/** An intent to the player with the extras the station lists put. */
	private static Intent station(String id, int type, String title) {
		return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("StationId", id)
				.putExtra("StationType", type).putExtra("StationTitle", title);
	}

	/** The intent the app sent to open the player. */
	private static Intent playerIntent() {
		// Drains started activities until the player's intent turns up; other intents it passes
		// are consumed and lost.
		for (Intent i = nextStartedActivity(); i != null; i = nextStartedActivity()) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(PlayerActivity.class.getName())) {
				return i;
			}
		}
		throw new AssertionError("player not opened");
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void pressMediaButton(int key) {
		Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key));
		RuntimeEnvironment.getApplication().sendBroadcast(button);
		idle();
		Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The receiver starts the service with a command extra; other started-service intents are
		// skipped.
		while (command != null && !command.hasExtra(PlaybackService.CMD_NAME)) {
			command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		assertNotNull("no command to the service", command);
		// Delivers the command to the service directly, with flags 0 and start id 1, then lets its
		// effects run.
		playbackService().onStartCommand(command, 0, 1);
		idle();
	}

	/** What the service's MediaPlayer was last told to play. */
	private String dataSource() {
		MediaPlayer mp = ReflectionHelpers.getField(playbackService(), "mediaPlayer");
		// The shadow's data source object keeps the address in its private dataSource field.
		return ReflectionHelpers.getField(shadowOf(mp).getDataSource(), "dataSource");
	}

	private static void completeSong() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MEDIA_LENGTH));
	}
}
