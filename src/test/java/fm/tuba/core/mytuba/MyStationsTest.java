/*
 * Drives the My Tuba tab's favourites and own-stations lists and EditStationActivity against the
 * server that AccountAPI talks to. Each test makes a fresh user and seeds data through AccountAPI
 * listeners with run(). It then taps, long-presses and edits through the UI. It checks both the
 * intents the app starts and what the server reports afterwards. Long-press menus are driven by
 * item index, so item 0 and item 1 mean whatever order the app's dialogs list them in.
 */
package fm.tuba.core.mytuba;

import static fm.tuba.core.mytuba.AccountTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import fm.tuba.core.AppTest;
import fm.tuba.core.MyTubaActivity;
import fm.tuba.core.PlayerActivity;
import fm.tuba.core.R;
import fm.tuba.core.Tuba;
import fm.tuba.core.api.AccountAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 12 and 13: favourites and own stations in the My Tuba tab, and EditStationActivity. */
public class MyStationsTest extends AppTest {

	/**
	 * Builds each row's view afresh from the adapter (no convertView) and reads list_text1, so it
	 * sees the adapter's data even for rows not laid out. An empty adapter gives an empty list; a
	 * null adapter throws, which is why callers wait for one first.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.list_text1)).getText().toString());
		}
		return names;
	}

	private static void longPressAndChoose(ListView list, int position, int item) {
		// Calls the long-click listener directly with no view and with position as both position
		// and id, so the app's listener must work from the position alone.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		shadowOf(latestDialog()).clickOnItem(item);
		idle();
	}

	private static String createStation(String name) {
		// A one-element array lets the anonymous listener store the id. It stays null unless
		// operationDone ran before run() returned, so this relies on run() finishing the call on
		// this thread.
		String[] id = new String[1];
		// Category "11" and description "Opis " + name; the second test expects the editor to show
		// "Opis Moja stacja" for "Moja stacja".
		Tuba.getInstance().getAccountAPI().createStation("11", name, "Opis " + name, new AccountAPI.StringResultAPIListener() {
			public void operationFailed(int errorCode, String message) {
				// A server error fails the test at once instead of returning a null id.
				throw new AssertionError(errorCode + ": " + message);
			}

			public void operationDone(String radioId) {
				id[0] = radioId;
			}
		}).run();
		return id[0];
	}

	/** The account's own stations as the server has them. */
	private static JSONArray ownStations() {
		JSONArray[] stations = new JSONArray[1];
		Tuba.getInstance().getAccountAPI().getMyStations(new AccountAPI.ArrayResultAPIListener() {
			public void operationFailed(int errorCode, String message) {
				throw new AssertionError(errorCode + ": " + message);
			}

			public void operationDone(JSONArray data) {
				stations[0] = data;
			}
		}).run();
		return stations[0];
	}

	@Test
	public void favouritesListPlayAndRemove() {
		newUser("ulubione");
		AccountAPI api = Tuba.getInstance().getAccountAPI();
		// The assertion below expects stations 1010 and 303 to list as "Hity lat 80" then "Tok
		// Fm".
		api.addFavStation("1010", "1", mustSucceed()).run();
		api.addFavStation("303", "2", mustSucceed()).run();
		MyTubaActivity myTuba = openMyTuba();
		click(myTuba.findViewById(R.id.btn_fav));
		ListView list = myTuba.findViewById(R.id.fav_list);
		idleUntil("the favourites", () -> list.getAdapter() != null);
		assertEquals(List.of("Hity lat 80", "Tok Fm"), names(list));

		// Tapping row 0 must start PlayerActivity flagged FromFavs with id 1010, type 1 and its
		// pid, matching the first favourite added above.
		list.performItemClick(null, 0, 0);
		Intent play = nextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
		assertTrue(play.getBooleanExtra("FromFavs", false));
		assertEquals("1010", play.getStringExtra("StationId"));
		assertEquals(1, play.getIntExtra("StationType", -1));
		assertEquals("hity-lat-80", play.getStringExtra("StationPid"));

		// Item 0 of a favourite's long-press menu removes it, leaving only "Tok Fm".
		longPressAndChoose(list, 0, 0);
		idleUntil("the list without it", () -> names(list).equals(List.of("Tok Fm")));

		// Back from a sub-list returns the tab to its home view instead of leaving the activity.
		back(myTuba);
		assertEquals(MyTubaActivity.VIEW_HOME, shown(myTuba));
	}

	@Test
	public void ownStationsListPlayEditAndRemove() throws JSONException {
		newUser("stacje");
		String id = createStation("Moja stacja");
		MyTubaActivity myTuba = openMyTuba();
		click(myTuba.findViewById(R.id.btn_my_stations));
		ListView list = myTuba.findViewById(R.id.my_stations_list);
		idleUntil("the own stations", () -> list.getAdapter() != null);
		assertEquals(List.of("Moja stacja"), names(list));

		// The own station plays as type 1 under the id the server gave when it was created.
		list.performItemClick(null, 0, 0);
		Intent play = nextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(id, play.getStringExtra("StationId"));
		assertEquals(1, play.getIntExtra("StationType", -1));

		// Item 0 of an own station's menu starts the editor; the recorded intent is then built
		// into an activity so the editor reads exactly those extras.
		longPressAndChoose(list, 0, 0);
		Intent edit = nextStartedActivity();
		assertEquals(EditStationActivity.class.getName(), edit.getComponent().getClassName());
		EditStationActivity editor = Robolectric.buildActivity(EditStationActivity.class, edit).setup().get();
		TextView name = editor.findViewById(R.id.name);
		// The editor fills name and description only after setup, hence the wait before the
		// description is checked.
		idleUntil("the station's name", () -> name.getText().toString().equals("Moja stacja"));
		assertEquals("Opis Moja stacja", ((TextView) editor.findViewById(R.id.description)).getText().toString());
		name.setText("Nowa nazwa");
		click(editor.findViewById(R.id.btn_save));
		idleUntil("the editor to close", editor::isFinishing);
		// Saving is checked on the server, not only in the UI: the only own station must now carry
		// the new radio_name.
		assertEquals("Nowa nazwa", ownStations().getJSONObject(0).getString("radio_name"));

		// Item 1 of the same menu deletes the station; with none left the app shows the awaited
		// toast and both the adapter and the server list are empty.
		longPressAndChoose(list, 0, 1);
		idleUntil("the empty list", () -> "Nie masz jeszcze własnych stacji.".equals(latestToast()));
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, ownStations().length());

		back(myTuba);
		assertEquals(MyTubaActivity.VIEW_HOME, shown(myTuba));
	}

	@Test
	public void editStationUploadsALogo() throws Exception {
		newUser("logo");
		String id = createStation("Z logo");
		// The editor is opened directly, with StationId as its only extra.
		Intent edit = new Intent(Tuba.getInstance(), EditStationActivity.class).putExtra("StationId", id);
		openMyTuba(); // the app, and the host's media store for the picker
		ActivityController<EditStationActivity> controller = Robolectric.buildActivity(EditStationActivity.class, edit).setup();
		EditStationActivity editor = controller.get();
		idleUntil("the station's name", () -> ((TextView) editor.findViewById(R.id.name)).getText().length() > 0);
		click(editor.findViewById(R.id.station_image));
		// The dialog count before the first pick lets the next assertion prove that an
		// unresolvable pick shows no dialog.
		int shown = ShadowDialog.getShownDialogs().size();
		pickImage(editor, null); // an image the media store has no row for: nothing to upload
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		click(editor.findViewById(R.id.station_image));
		pickImage(editor, jpeg());
		// The positive button of the dialog shown after picking a JPEG starts the upload; success
		// is read from the toast and from radio_img, which must match c followed by digits and
		// .jpg.
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		idleUntil("the logo toast", () -> "Logo stacji zostało zmienione.".equals(latestToast()));
		assertTrue(ownStations().getJSONObject(0).getString("radio_img").matches("c\\d+\\.jpg"));

		// The screen goes away while a logo uploads: the upload leaves no dialog behind.
		click(editor.findViewById(R.id.station_image));
		pickImage(editor, jpeg());
		controller.pause().stop().destroy();
		// Gives the upload begun just before destroy time to end, so the dialog check sees its
		// final state.
		Thread.sleep(1000);
		idle();
		assertFalse("a dialog outlives the screen", ShadowDialog.getLatestDialog().isShowing());
	}
}
