/*
 * Tests push notifications under Robolectric from registration to tapping a message. A push
 * service package is faked as installed, and the app is started. The push service's registration
 * answer is handed to the app's intent service, and the test waits until StationServer holds the
 * id with status "1". Messages go to GCMIntentService as RECEIVE intents, and the posted
 * notification's content intent is fed back to MainActivity. NotificationsManager and
 * PushServerUtilities keep static state, which is reset by reflection where a test needs a fresh
 * start; built services are destroyed after each test.
 */
package fm.tuba.core.notification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.CheckBoxPreference;
import android.widget.ListView;

import fm.tuba.core.AppTest;
import fm.tuba.core.MainActivity;
import fm.tuba.core.PlayerActivity;
import fm.tuba.core.PreferencesActivity;
import fm.zloteprzeboje.android.GCMIntentService;
import fm.zloteprzeboje.android.PushIntentService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StationServer;

/** Jobs 16 (push registration, messages, tapping them) and 10 (the settings' push checkbox). */
public class PushTest extends AppTest {

	/**
	 * Package names whose presence decides which push service NotificationsManager supports;
	 * googleIsPreferredWhenBothArePresent shows Google wins when both are installed.
	 */
	private static final String GOOGLE = "com.google.android.gsf";
	private static final String NOKIA = "com.nokia.pushnotifications.service";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every service built by deliver, destroyed after each test so its work does not carry into
	 * the next.
	 */
	private final List<ServiceController<? extends Service>> services = new ArrayList<>();

	@After
	public void stopServices() {
		services.forEach(ServiceController::destroy);
	}

	/**
	 * The push service is on the device before the app starts: the application made its
	 * NotificationsManager before the test could install the package, so it is made again.
	 */
	private void installPushService(String packageName) {
		// A PackageInfo carrying only the package name is enough for the shadow package manager to
		// report the package as installed.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
		ReflectionHelpers.setStaticField(NotificationsManager.class, "instance", null);
	}

	private static Intent startedPlayer() {
		// Drains started activities until it finds a PlayerActivity intent. Any other intent it
		// passes over is consumed and lost. It returns null when none is left.
		for (Intent intent = nextStartedActivity(); intent != null; intent = nextStartedActivity()) {
			if (intent.getComponent().getClassName().equals(PlayerActivity.class.getName())) {
				return intent;
			}
		}
		return null;
	}

	/** Runs the intent service with the intent as the system does; its work runs on its own thread. */
	private void deliver(Class<? extends Service> service, Intent intent) {
		// The start id counts 1, 2, 3 within a test from the list's size, as the system numbers
		// successive starts.
		services.add(Robolectric.buildService(service, intent).create().startCommand(0, services.size() + 1));
	}

	/** The push service's answer to the app's registration request, handled by the app's service. */
	private String completeRegistration(Class<? extends Service> service) {
		// The answer must be addressed to the given app service, and its registration_id is the id
		// the server should then hold.
		Intent answer = shadowOf(app).getNextStartedService();
		assertEquals(service.getName(), answer.getComponent().getClassName());
		String regId = answer.getStringExtra("registration_id");
		deliver(service, answer);
		// Registration counts as done only when the server reports "1" for the id and the app's
		// manager also says it is registered on the server.
		idleUntil("the registration on the push server", () -> "1".equals(StationServer.pushStatus(regId))
				&& NotificationsManager.getInstance(app).isRegisteredOnServer());
		return regId;
	}

	private Notification receive(Intent message) {
		// The action is set on the caller's intent, so any message given here is delivered as a
		// GCM RECEIVE.
		deliver(GCMIntentService.class, message.setAction("com.google.android.c2dm.intent.RECEIVE"));
		ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
		// Exactly one notification is expected, so each test may receive only one message.
		idleUntil("the notification", () -> notifications.size() == 1);
		return notifications.getNotification(0);
	}

	private static Intent tapped(Notification notification) {
		// Reads the intent saved in the PendingIntent without sending it, so the test decides how
		// it reaches MainActivity.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	/** A tap on the push checkbox in the settings' list. */
	private static void clickPush(PreferencesActivity settings) {
		ListView list = settings.getListView();
		int position = 1; // after the category
		// Checks that the row really is pref_push before tapping, so a changed layout fails here
		// instead of toggling another setting.
		assertSame(settings.pref_push, list.getAdapter().getItem(position));
		// The row's view and id come from the adapter, as a real tap would pass them.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		idle();
	}

	@Test
	public void registersAtStartAndAMessageOpensItsStation() {
		installPushService(GOOGLE);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Accepts the two dialogs the start shows one after the other before registration is
		// completed.
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		completeRegistration(GCMIntentService.class);

		// The message carries station 1010 with type 1 and two image URLs; the notification must
		// show the text and carry both the large icon and the big picture.
		Notification notification = receive(new Intent().putExtra("message", "Nowe hity lat 80!")
				.putExtra("radio_xx", "1010").putExtra("radio_type", "1")
				.putExtra("image_url", "http://static.music.example/push/hity.png")
				.putExtra("big_image_url", "http://static.music.example/push/hity-big.jpg"));
		assertEquals("Nowe hity lat 80!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull("large icon", notification.getLargeIcon());
		assertNotNull("big picture", notification.extras.getParcelable(Notification.EXTRA_PICTURE));

		// Tapping it: the intent reaches the running MainActivity (singleTop), which opens the
		// station; the first streaming station the list starts on its own is passed over.
		main.pause().newIntent(tapped(notification)).resume();
		// The array slot lets the lambda keep the intent it found; the wait passes only on a
		// player for 1010, so any other player started first is skipped.
		Intent[] player = new Intent[1];
		idleUntil("the station's player", () -> (player[0] = startedPlayer()) != null
				&& "1010".equals(player[0].getStringExtra("StationId")));
		assertEquals(1, player[0].getIntExtra("StationType", -1));
		// Title, owner id and name, and pid were not in the message, so the app must look them up
		// for station 1010.
		assertEquals("Hity lat 80", player[0].getStringExtra("StationTitle"));
		assertEquals("502", player[0].getStringExtra("StationUserId"));
		assertEquals("marek", player[0].getStringExtra("StationUsername"));
		assertEquals("hity-lat-80", player[0].getStringExtra("StationPid"));
	}

	@Test
	public void messageWithoutStationOpensNoStation() {
		// With no radio_xx or radio_type, the message carries text only.
		Notification notification = receive(new Intent().putExtra("message", "Dzień dobry!"));
		assertEquals("Dzień dobry!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapped while the app is not running: MainActivity starts with the message (and so starts
		// no station on its own) and reads it when the ad screen it opens first is closed.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tapped(notification)).setup();
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		main.pause().resume();
		idle();
		// After the dialogs are closed and the activity is paused and resumed, pushData must be
		// gone from the intent and no player may have started.
		assertFalse("message read", main.get().getIntent().hasExtra("pushData"));
		assertNull(startedPlayer());
	}

	@Test
	public void nokiaDeviceRegistersThroughNokia() {
		installPushService(NOKIA);
		launchApp();
		// With only the Nokia package present, Nokia is chosen and its answer goes to
		// PushIntentService.
		assertEquals(NotificationsManager.StoreType.NOKIA, NotificationsManager.getInstance(app).getSupportedService());
		completeRegistration(PushIntentService.class);
	}

	@Test
	public void googleIsPreferredWhenBothArePresent() {
		installPushService(NOKIA);
		installPushService(GOOGLE);
		launchApp();
		assertEquals(NotificationsManager.StoreType.GOOGLE, NotificationsManager.getInstance(app).getSupportedService());
		completeRegistration(GCMIntentService.class);
	}

	@Test
	public void storedRegistrationIsNotRequestedAgain() {
		installPushService(GOOGLE);
		// A random id keeps it unique on the push server across tests.
		String regId = "stored-" + UUID.randomUUID();
		// What the push library keeps of an earlier registration that never reached the server.
		app.getSharedPreferences("com.google.android.gcm", 0).edit().putString("regId", regId).putBoolean("onServer", false).commit();
		launchApp();
		idleUntil("the stored id on the push server", () -> "1".equals(StationServer.pushStatus(regId))
				&& NotificationsManager.getInstance(app).isRegisteredOnServer());
		// No registration request was started: the stored id was sent to the server as it was.
		assertNull(shadowOf(app).getNextStartedService());

		// Next start (a new process): registered on the server, so only the id is taken up.
		ReflectionHelpers.setStaticField(PushServerUtilities.class, "registerID", null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Already registered on the server, so again no registration request is started.
		assertNull(shadowOf(app).getNextStartedService());
		clickPush(openTab(main, "tab_settings"));
		// One tap on the push checkbox sends status "0" for the stored id, which shows the id was
		// taken up after the restart.
		idleUntil("status 0 on the push server", () -> "0".equals(StationServer.pushStatus(regId)));
	}

	@Test
	public void settingsPushCheckboxSendsTheStatus() {
		installPushService(GOOGLE);
		MainActivity main = launchApp();
		String regId = completeRegistration(GCMIntentService.class);
		PreferencesActivity settings = openTab(main, "tab_settings");
		// Checked after registration; each tap flips it and sends "0" or "1" for the same
		// registration id.
		CheckBoxPreference push = settings.pref_push;
		assertTrue(push.isChecked());
		clickPush(settings);
		assertFalse(push.isChecked());
		idleUntil("status 0 on the push server", () -> "0".equals(StationServer.pushStatus(regId)));
		clickPush(settings);
		assertTrue(push.isChecked());
		idleUntil("status 1 on the push server", () -> "1".equals(StationServer.pushStatus(regId)));
	}
}
