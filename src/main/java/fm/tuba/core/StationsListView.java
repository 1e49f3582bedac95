/*
 * Shows the list of stations for one data source and opens the player for the station the user
 * picks. With a plain adapter, loadData uses the cached string for the data source unless it has
 * expired while online. Otherwise it downloads the string, parses it into a StationsListEntity and
 * caches the result if it is not empty. After that, on the UI thread, it wakes the fast-scroll bar
 * and tries autoStart. The endless A-Z adapter loads its own content, so loadData does nothing for
 * it and openStation reads stations from that adapter instead. openStation saves the chosen
 * station under the "last_played" preferences and starts PlayerActivity with the same fields.
 */
package fm.tuba.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garlaro.android.commons.CacheManager;
import com.garlaro.android.commons.ImageDownloader;
import com.garlaro.android.commons.NetImagesListView;
import com.garlaro.android.commons.StringDownloader;
import com.garlaro.android.commons.StringDownloaderListener;

import fm.tuba.core.adapters.AZEndlessAdapter;
import fm.tuba.core.adapters.StationsListAdapter;
import fm.tuba.core.api.DataSources;
import fm.tuba.core.api.StationsListEntity;
import fm.tuba.core.service.PlaybackService;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StationsListView extends NetImagesListView {

	/**
	 * Flips on each enableFastScroll call, so the list width alternates between FILL_PARENT and
	 * one pixel narrower than its current width.
	 */
	private boolean FLAG_THUMB_PLUS = false;

	private StationsListEntity stationsList;
	/**
	 * Cleared by the first autoStart that goes through, so a view opens a station automatically at
	 * most once, even if loadData runs again.
	 */
	private boolean firstStart = true;
	private boolean autoStart = false;
	private boolean fastScrollEnabled;
	
	public StationsListView(Activity context, String dataSource,
			boolean fastScrollEnabled, boolean isEndless, boolean autoStart) {
		// isEndless picks the adapter: an AZEndlessAdapter that wraps a StationsListAdapter with a
		// loading_more footer, or a bare StationsListAdapter. loadData and openStation branch on
		// which one it is.
		super(context, dataSource, isEndless ? new AZEndlessAdapter(context,
				new StationsListAdapter(context), R.layout.loading_more, dataSource) : new StationsListAdapter(context),
				R.layout.stations_list);

		this.autoStart = autoStart;
		this.fastScrollEnabled = fastScrollEnabled;
	}

	private void enableFastScroll() {
		// Fast scroll is turned off and on, then the layout params are changed. The width toggle
		// makes sure the new params differ from the last call: for example, FILL_PARENT measuring
		// 480 is followed by 479, then by FILL_PARENT again.
		listView.setFastScrollEnabled(false);
		listView.setFastScrollEnabled(true);

		// budzenie scrollbara klepaniem po layoucie :)
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(FLAG_THUMB_PLUS ? RelativeLayout.LayoutParams.FILL_PARENT
				: listView.getWidth() - 1, RelativeLayout.LayoutParams.FILL_PARENT);

		listView.setLayoutParams(lp);
		FLAG_THUMB_PLUS = !FLAG_THUMB_PLUS;
	}

	/**
	 * Load stations list.
	 */
	@Override
	protected void loadData(boolean force) {

		// The endless adapter fetches its own pages, so there is nothing to load here.
		if(adapter instanceof AZEndlessAdapter){
			return;
		}
		Tuba.log(this, "loadData: "+force);
		
		CacheManager.StringContent sc = null;
		
		// force skips the cache lookup; the expired-cache branch below calls back in with force
		// set to true.
		if (!force) {
			sc = CacheManager.getStringContentByName(activity, dataSource);
		}

		if (sc == null) {
			
			// If the device is offline and there is no usable cache, nothing is loaded and no
			// error dialog appears.
			if(Tuba.getInstance().isOnline()){		
				showProgress();
				downloader = new StringDownloader();
				downloader.start(DataSources.getDataSourceUrl(dataSource),
						new StringDownloaderListener() {
							@Override
							public void stringDownloaded(final String data) {
								if(adapter instanceof StationsListAdapter) {
									StationsListView.this.data = data;
									CacheManager.StringContent sc = new CacheManager.StringContent(dataSource);
									sc.setContent(data);
									sc.setUpdateTimeStamp(System.currentTimeMillis());
									// Stored with the content so the cache entry carries a
									// readable update time next to the millisecond timestamp that
									// is used for expiry.
									SimpleDateFormat myDateFormat = new SimpleDateFormat("HH:mm dd.MM.yyyy");
									String updateDate = "Aktualizacja: " + myDateFormat.format(new Date(System.currentTimeMillis()));
									sc.setUpdateDate(updateDate);
									
									((StationsListAdapter) adapter).setContent(stationsList = new StationsListEntity(sc.getContent(), dataSource));
									// Only a non-empty parsed list is cached. An empty one shows
									// the empty_stations_list dialog instead, so the next load
									// downloads again.
									if(stationsList.getSize() > 0){
										CacheManager.cacheStringContent(activity, sc);
										// Fast scroll and autoStart are queued with post so they
										// run on the view's thread after setContent has filled the
										// adapter.
										post(new Runnable(){
											@Override
											public void run() {
												if (fastScrollEnabled) {
													enableFastScroll();
												}
												autoStart();
											}
										});
										hideProgress();
										downloader = null;
									}else{
										downloader = null;
										hideProgress();
										post(new Runnable() {
											@Override
											public void run() {
												Tuba.getInstance().showNetworkErrorDialog(activity, getResources().getString(R.string.empty_stations_list));
											}
										});
										downloader = null;
									}
								}
							}
							@Override
							public void stringDownloadError(String error) {
								// On a failed download nothing is cached and the adapter content
								// is left unchanged.
								hideProgress();
								post(new Runnable() {
									@Override
									public void run() {
										Tuba.getInstance().showNetworkErrorDialog(activity, activity.getString(R.string.default_network_error_message));
									}
								});
								downloader = null;
							}
						});
			}
		} else {
			boolean online = Tuba.getInstance().isOnline();
			long actualTS = System.currentTimeMillis();
			long cacheTS = sc.getUpdateTimeStamp();
			
			// Worked case: stored at 1,000 ms with contentExpiration 500 and now 2,000 gives 1,500
			// < 2,000, so the entry is stale and is fetched again with force. When offline, stale
			// content is used as it is.
			if(online && (cacheTS + contentExpiration < actualTS)){
				loadData(true);
				
			}else{							
				data = sc.getContent();
				((StationsListAdapter) adapter).setContent(stationsList = new StationsListEntity(sc.getContent(), dataSource));
				if (fastScrollEnabled) {
					enableFastScroll();
				}	
				autoStart();
			}
		}
	}

	public void autoStart() {
		// Runs only when it is enabled, has not fired yet and the data source is
		// stations_streaming. It then opens the first station as if the user had tapped it.
		if(!autoStart || !firstStart || !dataSource.equals("stations_streaming")){
			return;
		}
		firstStart = false;
		openStation(0, true);
	}

	public void openStation(int pos, boolean isAutoStart){
		StationsListEntity.Station station;
		
		// The position is resolved against the list the adapter shows: the endless adapter's own
		// entity, or stationsList from the last load.
		if(adapter instanceof AZEndlessAdapter){
			station = ((AZEndlessAdapter) adapter).getStationsListEntity().getStation(pos);
		}else{
			station = stationsList.getStation(pos);
		}
		
		// Pending image downloads are dropped before the app switches to the player.
		ImageDownloader.getInstance().cancelTasks();
		Intent intent = null;
		
		SharedPreferences sp = activity.getSharedPreferences("last_played", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// clear removes every key from the previous station, so fields missing from this one do
		// not linger.
		editor.clear();
		editor.putString("StationId", station.id);
		editor.putString("StationUserId", station.userId);
		// A type of -1 means the station carries none, so the type is derived from the data
		// source. The bundle below follows the same rule.
		if(station.type != -1) {
			editor.putInt("StationType", station.type);
		} else {
			editor.putInt("StationType", PlaybackService.getTypeFromDataSource(dataSource));
		}
		editor.putString("StationTitle", station.name);
		editor.putString("StationImage", station.image);
		editor.putString("StationUsername", station.userName);
		editor.putString("StationPid", station.pid);
		editor.commit();
		
		intent = new Intent(activity, PlayerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("StationId", station.id);
		bundle.putString("StationUserId", station.userId);
		if(station.type != -1) {
			bundle.putInt("StationType", station.type);
		} else {
			bundle.putInt("StationType", PlaybackService.getTypeFromDataSource(dataSource));
		}
		bundle.putString("StationTitle", station.name);
		bundle.putString("StationUsername", station.userName);
		bundle.putString("StationPid", station.pid);
		// A null image becomes the string "null" only for the bundle; the preferences above have
		// already stored the null.
		if(station.image == null)
			station.image = "null";
		bundle.putString("StationImage", station.image);
		intent.putExtras(bundle);
		if(isAutoStart){
			String nowPlay = getResources().getString(R.string.now_play).replace("_STATION_NAME_", station.name);
			// On auto-start the now_play text, with the station name filled in, is queued as a
			// long toast four times.
			for (int i = 0; i < 4; i++) {
				Toast.makeText(activity, nowPlay, Toast.LENGTH_LONG).show();
			}
		}
		activity.startActivity(intent);
		
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		openStation(pos, false);
	}

}
