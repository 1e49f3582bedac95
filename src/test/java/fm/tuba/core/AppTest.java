/*
 * Base for the app's Robolectric tests. Before each test it starts the station server, clears the
 * app's static state and gives every MediaPlayer source a fixed length; afterwards it destroys the
 * playback service if the test built one. The static helpers drive the UI from the test thread and
 * run the main looper after each action, so posted work completes before the next check.
 */
package fm.tuba.core;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlaro.android.commons.CacheManager;
import com.garlaro.android.commons.ImageDownloader;

import fm.tuba.core.service.PlaybackService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StationServer;

/**
 * Runs the app under Robolectric against the station stand-in server (stubs/stubserver), with the
 * host's parts a device would give: a MediaPlayer that can play the stand-in's streams and the
 * player's service bound when the app binds it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** Length of every stream or song the host's MediaPlayer plays. */
	protected static final int MEDIA_LENGTH = 60000;

	/**
	 * Null until a test calls playbackService(); from then on the same controller for the rest of
	 * that test.
	 */
	private ServiceController<PlaybackService> playbackService;

	@Before
	public void startHost() {
		StationServer.start();
		// The app keeps its cache directory in a static field; each test gets a new file system.
		ReflectionHelpers.setStaticField(CacheManager.class, "cacheDirectoryFile", null);
		// The image downloader is static: the last test's Tuba.onTerminate stopped it and this test's
		// Tuba.onCreate started it again. A device starts each run in a new process, with no tasks.
		ImageDownloader.getInstance().cancelTasks();
		// Every data source is playable: 60000 ms of media, prepared with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(MEDIA_LENGTH, 0));
	}

	@After
	public void stopService() {
		if (playbackService != null) {
			playbackService.destroy();
		}
	}

	/** Runs the main looper until the condition holds: background work posts its results there. */
	protected static void idleUntil(String what, BooleanSupplier condition) {
		// Gives up after 20 seconds of wall time with an AssertionError naming what was awaited.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			try {
				// The sleep lets background threads make progress and post to the looper before
				// the next idle.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app from the launcher and answers the welcome and no-Wi-Fi notices with OK. */
	protected static MainActivity launchApp() {
		// setup runs create, start, post-create, resume and visible, so the first notice is
		// already shown.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each call answers the newest dialog at that moment; latestDialog fails the test if none
		// was shown.
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		return main;
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T openTab(MainActivity main, String tag) {
		// Idling after the switch lets the tab's activity be created before it is fetched by tag.
		main.getTabHost().setCurrentTabByTag(tag);
		idle();
		// Unchecked: T must match the activity behind the tag, or the caller gets a
		// ClassCastException.
		return (T) main.getLocalActivityManager().getActivity(tag);
	}

	protected static AlertDialog latestDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog shown", dialog);
		return (AlertDialog) dialog;
	}

	protected static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	protected static void click(View view) {
		view.performClick();
		idle();
	}

	protected static String dialogMessage(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	protected static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static Intent nextStartedActivity() {
		// Each call takes the next started intent off the shadow's queue, stepping through the
		// starts in order.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Every text shown under the view, in layout order. */
	protected static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collectTexts(view, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		// An invisible or gone view is skipped together with all its children, so the list holds
		// only what is shown.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** The player's service as the system runs it: created, and handed to whoever binds it. */
	protected PlaybackService playbackService() {
		if (playbackService == null) {
			// Created once, through onCreate only; a bind is answered with this instance's own
			// onBind binder, so the app talks to this very service.
			playbackService = Robolectric.buildService(PlaybackService.class).create();
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
					new ComponentName(RuntimeEnvironment.getApplication(), PlaybackService.class),
					playbackService.get().onBind(new Intent()));
		}
		return playbackService.get();
	}

}
