/*
 * Shows the signed-in user's own stations in a list and reacts to taps on it. downloadMyStations
 * fetches the list through the account API. Its success callback builds a fresh adapter and
 * StationsListEntity on the UI thread, and the stations field it sets is what both click listeners
 * index by position. A tap saves the station to the "last_played" preferences and opens
 * PlayerActivity; a long tap offers edit or delete, and a finished delete reloads the list.
 * onResume starts the download and onPause cancels it and empties the adapter, so the list is
 * rebuilt on each resume.
 */
package fm.tuba.core.mytuba;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.garlaro.android.commons.ImageDownloader;

import fm.tuba.core.MyTubaActivity;
import fm.tuba.core.PlayerActivity;
import fm.tuba.core.R;
import fm.tuba.core.Tuba;
import fm.tuba.core.adapters.StationsListAdapter;
import fm.tuba.core.api.AccountAPI;
import fm.tuba.core.api.StationsListEntity;

import org.json.JSONArray;

public class MyStationsView extends BaseView {

	private ListView listView;
	private StationsListAdapter adapter;
	/**
	 * Replaced on each successful download; the click handlers read it by list position, so it
	 * must match the adapter currently set on listView.
	 */
	private StationsListEntity stations;
	/**
	 * Non-null only while a request is outstanding; each callback sets it back to null and onPause
	 * cancels it.
	 */
	private AccountAPI.AccountAPICall getMyStationsAPICall;
	private AccountAPI.AccountAPICall removeMyStationAPICall;
	
	public MyStationsView(final MyTubaActivity context) {
		super(context, R.id.my_stations_view);
		
		listView = (ListView) root.findViewById(R.id.my_stations_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// position indexes the stations entity set by the latest download, which is the
				// same one the adapter shows.
				final StationsListEntity.Station station = stations.getStation(position);									
				Tuba.log(this, station.toString());
				// Pending image downloads for the list are cancelled before leaving for the
				// player.
				ImageDownloader.getInstance().cancelTasks();
				
				// save data
				SharedPreferences sp = context.getSharedPreferences("last_played", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				// Clearing first stops keys from an earlier station from surviving; commit writes
				// synchronously before the player is started.
				editor.clear();
				editor.putString("StationId", station.id);
				editor.putString("StationUserId", station.userId);
				editor.putInt("StationType", station.type);
				editor.putString("StationTitle", station.name);
				editor.putString("StationImage", station.image);
				editor.putString("StationUsername", station.userName);
				editor.putString("StationPid", station.pid);
				editor.commit();
				
				Intent intent = new Intent(context, PlayerActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("StationId", station.id);
				bundle.putString("StationUserId", station.userId);
				bundle.putInt("StationType", station.type);
				bundle.putString("StationTitle", station.name);
				
				// The bundle gets the string "null" in place of a missing image. This comes after
				// the preferences commit, so it only affects the bundle here, but it is written
				// into the Station object itself.
				if (station.image == null) {
					station.image = "null";
				}
				bundle.putString("StationImage", station.image);
				bundle.putString("StationUsername", station.userName);
				bundle.putString("StationPid", station.pid);
				intent.putExtras(bundle);
				// The player is started from the parent activity of myTuba rather than from myTuba
				// itself.
				myTuba.getParent().startActivity(intent);																				
			}			
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				
				final StationsListEntity.Station s = stations.getStation(position);
				new AlertDialog.Builder(context).setTitle(s.name)
				.setItems(new CharSequence[] {getString(R.string.edit), getString(R.string.delete), getString(R.string.cancel)}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (1 == which) {
							deleteStation(s.id);
						} else if (which == 0) {
							Intent intent = new Intent(myTuba, EditStationActivity.class);
							intent.putExtra("StationId", s.id);
							myTuba.startActivity(intent);													
						}						
					}
				}).show();
				// Returning true consumes the long press, so the normal item click does not also
				// open the player.
				return true;
			}
		});			
	}
	
	/**
	 * Asks the server to delete the station with this id. On success the list is fetched again on
	 * the UI thread so the removed row goes away; on failure the error is shown and the list stays
	 * as it was.
	 */
	protected void deleteStation(String id) {
		Tuba.log(this, "deleteStation: id=" + id);
		removeMyStationAPICall = Tuba.getInstance().getAccountAPI().removeMyStation(id, new AccountAPI.SimpleAPIListener() {

			@Override
			public void operationDone() {		
				removeMyStationAPICall = null;
				myTuba.hideProgress();
				myTuba.runOnUiThread(new Runnable() {

					public void run() {
						downloadMyStations();
					}
				});					
			}

			@Override
			public void operationFailed(int errorCode, String message) {
				removeMyStationAPICall = null;
				myTuba.showError(errorCode, message, null, null, "OK");	
			}
		});
		startWithProgress(R.string.removing_station, removeMyStationAPICall);
	}

	@Override
	public int getBackToViewId() {
		return MyTubaActivity.VIEW_HOME;
	}

	@Override
	public void onPause() {
		Tuba.log(this, "onPause");
		ImageDownloader.getInstance().cancelTasks();
		if (getMyStationsAPICall != null) {
			getMyStationsAPICall.cancel();
			getMyStationsAPICall = null;
		}
		if (adapter != null) {
			// While paused the adapter is emptied and its image cache dropped; onResume downloads
			// again and builds a new adapter anyway.
			adapter.setContent(new StationsListEntity());
			adapter.notifyDataSetChanged();
			adapter.clearImageCache();
		}
	}

	@Override
	public void onResume() {
		downloadMyStations();
	}
	
	private void downloadMyStations() {
		getMyStationsAPICall = Tuba.getInstance().getAccountAPI().getMyStations(new AccountAPI.ArrayResultAPIListener() {

			public void operationFailed(int errorCode, String message) {
				Tuba.log(this, "operationFailed: " + message);
				getMyStationsAPICall = null;
				myTuba.showError(errorCode, message, null, null, "OK");				
			}

			public void operationDone(final JSONArray json) {
				getMyStationsAPICall = null;
				myTuba.hideProgress();
				
				myTuba.runOnUiThread(new Runnable() {

					public void run() {
						// A new adapter and entity are built every time instead of updating the
						// old ones, and stations is swapped in the same step, so click positions
						// line up with the rows shown.
						adapter = new StationsListAdapter(myTuba);
						stations = new StationsListEntity(null, json, "my_stations");
						adapter.setContent(stations);
						listView.setAdapter(adapter);	
						// An empty result still sets the adapter, which clears any old rows, and
						// then tells the user with a short toast.
						if (adapter.getCount() == 0) {
							Toast.makeText(myTuba, R.string.empty_own_list, Toast.LENGTH_SHORT).show();
						}							
					}					
				});											
			}			
		});				
		startWithProgress(R.string.downloading_own_stations, getMyStationsAPICall);
	}
}
