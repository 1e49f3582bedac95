/*
 * Panel of MyTubaActivity listing the user's favorite stations. Every resume downloads the list
 * and builds a new adapter, and every pause cancels pending calls and empties the list. A tap
 * saves the station as the last played one and opens the player. A long press offers deletion,
 * which removes the favorite on the server and then downloads the list again. The stations field
 * is what list positions index, and it is replaced on each download.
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

public class FavoritesView extends BaseView
{
	public FavoritesView(final MyTubaActivity myTuba)
	{
		super(myTuba, R.id.favorites_view);
		
		listView = (ListView)root.findViewById(R.id.fav_list);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Positions match because stations and the adapter are set together in the same UI
				// runnable.
				StationsListEntity.Station station = stations.getStation(position);
				
				Tuba.log(this, station.toString());
				
				ImageDownloader.getInstance().cancelTasks();

				SharedPreferences sp = myTuba.getSharedPreferences("last_played",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				// clear() removes every other key in "last_played", so the file holds exactly this
				// station.
				editor.clear();
				editor.putString("StationId", station.id);
				editor.putString("StationUserId", station.userId);
				editor.putInt("StationType", station.type);
				editor.putString("StationTitle", station.name);
				editor.putString("StationImage", station.image);
				editor.putString("StationUsername", station.userName);
				editor.putString("StationPid", station.pid);
				editor.commit();

				Intent intent = new Intent(myTuba, PlayerActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("StationId", station.id);
				bundle.putString("StationUserId", station.userId);
				bundle.putInt("StationType", station.type);
				bundle.putString("StationTitle", station.name);
				
				// A null image is replaced with the text "null" in the bundle and in the station
				// object itself. The preferences above were written before this, so they kept the
				// null.
				if (station.image == null) {
					station.image = "null";
				}
				
				bundle.putString("StationImage", station.image);
				bundle.putString("StationUsername", station.userName);
				bundle.putString("StationPid", station.pid);
				bundle.putBoolean("FromFavs", true);
				intent.putExtras(bundle);
				
				// Started through the hosting parent activity, so MyTubaActivity has to be
				// embedded in one.
				myTuba.getParent().startActivity(intent);
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				//setup extra options dialog
				final StationsListEntity.Station s = stations.getStation(position);
				
				// Item 0 is delete and item 1 is cancel; only item 0 acts, and cancel just closes
				// the dialog.
				new AlertDialog
						.Builder(myTuba)
						.setTitle(s.name)
						.setItems(new CharSequence[]{getString(R.string.delete), getString(R.string.cancel)}, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								if (which == 0)
									deleteStation(s.id, s.type);
							}
						})
						.show();
				
				// Returning true consumes the long press so that no click follows it.
				return true;
			}
		});
	}
	
	/**
	 * The type is sent as its decimal text. On success the list is downloaded again on the UI
	 * thread; on failure an error is shown and the list stays as it is.
	 */
	protected void deleteStation(String id, int type)
	{
		Tuba.log(this, "deleteStation: id=" + id + ", type=" + type);

		final AccountAPI accountAPI = Tuba.getInstance().getAccountAPI();

		removeFavStationAPICall = accountAPI.removeFavStation(id,
				String.valueOf(type), new AccountAPI.SimpleAPIListener() {

					@Override
					public void operationDone() {
						removeFavStationAPICall = null;
						myTuba.hideProgress();
						
						myTuba.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								downloadFavorites();
							}
						});
					}

					@Override
					public void operationFailed(int errorCode, String message) {
						removeFavStationAPICall = null;
						myTuba.showError(errorCode, message, null, null, "OK");
					}
				});

		startWithProgress(R.string.removing_from_favs, removeFavStationAPICall);
	}

	@Override
	public int getBackToViewId()
	{
		return MyTubaActivity.VIEW_HOME;
	}

	/**
	 * Besides cancelling calls, it empties the adapter and its image cache, so a paused panel
	 * holds no station images; onResume fills it again.
	 */
	@Override
	public void onPause()
	{
		Tuba.log(this, "onPause");
		
		ImageDownloader.getInstance().cancelTasks();
		
		if (getFavoritesAPICall != null)
		{
			getFavoritesAPICall.cancel();
			getFavoritesAPICall = null;
		}
		
		if (removeFavStationAPICall != null)
		{
			removeFavStationAPICall.cancel();
			removeFavStationAPICall = null;
		}
		
		//clear
		if (adapter != null)
		{
			adapter.setContent(new StationsListEntity());
			adapter.notifyDataSetChanged();
			adapter.clearImageCache();
		}
	}

	/**
	 * Reloads on every resume, with no check for a list already loaded.
	 */
	@Override
	public void onResume()
	{
		Tuba.log(this, "onResume()");
		downloadFavorites();
	}
	
	/**
	 * Each success makes a new adapter and a new stations entity from the JSON, so nothing from an
	 * older list is kept. An empty result still sets an empty adapter and shows a toast.
	 */
	private void downloadFavorites()
	{
		getFavoritesAPICall = Tuba.getInstance().getAccountAPI().getFavorites(new AccountAPI.ArrayResultAPIListener()
		{
			@Override
			public void operationFailed(int errorCode, String message)
			{
				Tuba.log(this, "operationFailed: " + message);
				
				getFavoritesAPICall = null;
				myTuba.showError(errorCode, message, null, null, "OK");
			}
			
			@Override
			public void operationDone(final JSONArray json)
			{
				getFavoritesAPICall = null;
				myTuba.hideProgress();
				
				myTuba.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{						
						adapter = new StationsListAdapter(myTuba);
						stations = new StationsListEntity(null, json, "favorites");
						adapter.setContent(stations);
						listView.setAdapter(adapter);
						
						if (adapter.getCount() == 0)
							Toast.makeText(myTuba, R.string.empty_fav_list, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		
		startWithProgress(R.string.downloading_fav_list, getFavoritesAPICall);
	}
	
	private ListView listView;
	private StationsListAdapter adapter;
	private StationsListEntity stations;
	private AccountAPI.AccountAPICall getFavoritesAPICall;
	private AccountAPI.AccountAPICall removeFavStationAPICall;
}
