/*
 * Shows a station's blocked songs and blocked artists in two lists switched by a segmented
 * control, and lets the user unblock an entry. The station id comes from the saved state or the
 * launching intent, and it is written back in onSaveInstanceState. Each resume or segment change
 * fetches the list for the visible page through the account API. The fetched JSONArray is kept in
 * blockedSongs or blockedArtists, so a tapped row position maps back to its JSON entry. A
 * successful recover refetches the same list, and onPause cancels whatever call is in flight.
 */
package fm.tuba.core.mytuba;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.garlaro.android.commons.NetActivity;
import com.garlaro.android.ui.FixedViewFlipper;
import com.garlaro.android.ui.SegmentedControl;

import fm.tuba.core.R;
import fm.tuba.core.Tuba;
import fm.tuba.core.api.AccountAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkipActivity extends NetActivity implements SegmentedControl.SegmentedControlListener {

	/**
	 * Keys of each song row map: buildSongsAdapter binds LINE1 to text1 (title) and LINE2 to text2
	 * (artist name).
	 */
	private final static String LINE1 = "L1";
	private final static String LINE2 = "L2";

	private FixedViewFlipper viewFlipper;
	private SegmentedControl segmentedControl;
	private ListView artistsList;
	private ListView songsList;
	private SimpleAdapter songsAdapter;
	private ArrayAdapter<String> artistsAdapter;
	/**
	 * The request currently in flight, or null. Every listener clears it when it finishes, and
	 * onPause cancels it. Only one reference is kept, so starting another call overwrites the
	 * previous one.
	 */
	private AccountAPI.AccountAPICall apiCall;
	private String stationId;
	/**
	 * The last fetched arrays; dialogs use a tapped row position as an index into them. They start
	 * empty until the first fetch completes.
	 */
	private JSONArray blockedSongs;
	private JSONArray blockedArtists;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Saved state takes precedence over the intent extra, so a recreated activity keeps the
        // station it had.
        if (savedInstanceState != null) {
            stationId = savedInstanceState.getString("StationId");
        } else {
            stationId = getIntent().getStringExtra("StationId");
        }

        setContentView(R.layout.skip);

        viewFlipper = (FixedViewFlipper) findViewById(R.id.segmented_menu_flipper);
        segmentedControl = (SegmentedControl) findViewById(R.id.segmented);

        artistsList = (ListView) findViewById(R.id.artists_list);
        artistsAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1_no_arrow, android.R.id.text1);
        artistsList.setAdapter(artistsAdapter);

        songsList = (ListView) findViewById(R.id.songs_list);
        songsAdapter = buildSongsAdapter(null);
        songsList.setAdapter(songsAdapter);

        blockedSongs = new JSONArray();
        blockedArtists = new JSONArray();

        // Index 0 (songs) starts selected, which matches flipper child 0, the page that updateList
        // treats as songs.
        segmentedControl.addControls(new String[]
        		{ getString(R.string.songs), getString(R.string.artists) },
        		0);
        segmentedControl.setListener(this);

        // A click and a long click both open the same recover dialog for the row.
        this.songsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showSongRecoverDialog(position);
			}
		});

        this.songsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showSongRecoverDialog(position);
				return true;
			}
		});

        this.artistsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showArtistRecoverDialog(position);
			}
		});

        this.artistsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showArtistRecoverDialog(position);
				return true;
			}
		});
	}

	private void showSongRecoverDialog(int position) {
		try {
			// The position indexes blockedSongs directly, which lines up because buildSongsAdapter
			// adds rows in array order. A missing field or an out-of-range index throws
			// JSONException, which is only logged, and no dialog appears.
			final JSONObject jo = blockedSongs.getJSONObject(position);
			final String songId = jo.getString("song_id");
			final String artistId = jo.getString("artist_id");
			final String songTitle = jo.getString("song_title");
			new AlertDialog.Builder(this)
				.setTitle(songTitle)
				.setItems(new CharSequence[]
						{ getString(R.string.recover), getString(R.string.cancel) },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Item 0 is Recover. Choosing Cancel (item 1) only dismisses the
								// dialog.
								if (which == 0) {
									recoverSong(artistId, songId);
								}
							}
						}).show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void showArtistRecoverDialog(int position) {
		try {
			final JSONObject jo = blockedArtists.getJSONObject(position);
			final String artistId = jo.getString("artist_id");
			final String artistName = jo.getString("artist_name");
			new AlertDialog.Builder(this)
				.setTitle(artistName)
				.setItems(new CharSequence[]
						{ getString(R.string.recover), getString(R.string.cancel) },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									recoverArtist(artistId);
								}
							}
						}).show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void recoverSong(String artistId, String songId) {
		// On success the progress is hidden and the songs list is refetched via runOnUiThread, so
		// the recovered song drops out of the list. On failure the call is cleared and showError
		// receives the code and message.
		apiCall = Tuba.getInstance().getAccountAPI().recoverSong(stationId, artistId, songId, new AccountAPI.SimpleAPIListener() {
			@Override
			public void operationFailed(int errorCode, String error) {
				apiCall = null;
				showError(errorCode, error, null, null, "OK");
			}

			@Override
			public void operationDone() {
				apiCall = null;
				hideProgress();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						downloadSongs();
					}
				});
			}
		});

		startWithProgress(R.string.recovering, this.apiCall);
	}

	private void recoverArtist(String artistId) {
		// Follows the same flow as recoverSong but refetches the artists list.
		apiCall = Tuba.getInstance().getAccountAPI().recoverArtist(stationId, artistId, new AccountAPI.SimpleAPIListener() {
			@Override
			public void operationDone() {
				apiCall = null;
				hideProgress();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						downloadArtists();
					}
				});
			}

			@Override
			public void operationFailed(int errorCode, String error) {
				apiCall = null;
				showError(errorCode, error, null, null, "OK");
			}
		});

		startWithProgress(R.string.artist_recovering, this.apiCall);
	}

	/**
	 * Builds a new adapter each time instead of updating the old one. The data list is filled
	 * after construction, which works because SimpleAdapter keeps a reference to that list. A null
	 * array gives the empty adapter used in onCreate. The first malformed entry stops the loop,
	 * dropping later rows while blockedSongs still holds them.
	 */
	private SimpleAdapter buildSongsAdapter(JSONArray array) {
		List<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
		SimpleAdapter adapter = new SimpleAdapter(this, data,
		        R.layout.simple_list_item_2,
				new String[] {LINE1, LINE2},
				new int[] { android.R.id.text1, android.R.id.text2 }
				);

		if (array != null) {
			int l = array.length();
			for (int i = 0; i < l; i++) {
				try {
					JSONObject jo = array.getJSONObject(i);
					Map<String,Object> map = new HashMap<String,Object>();
					map.put(LINE1, jo.getString("song_title"));
					map.put(LINE2, jo.getString("artist_name"));
					data.add(map);
				} catch (JSONException e) {
					e.printStackTrace();
					break;
				}
			}
		}

		return adapter;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("StationId", stationId);
	}

	@Override
	public void onSegmentSelected(int selectedIndex) {
		// Segment index equals flipper child index: 0 is songs and 1 is artists.
		viewFlipper.setDisplayedChild(selectedIndex);
		updateList();
	}

	/**
	 * Any child other than 0 loads artists.
	 */
	private void updateList() {
		if (viewFlipper.getDisplayedChild() == 0) {
			downloadSongs();
		} else {
			downloadArtists();
		}
	}

	private void downloadSongs() {
		this.apiCall = Tuba.getInstance().getAccountAPI().getBlockedSongs(stationId, new AccountAPI.ArrayResultAPIListener() {
			@Override
			public void operationFailed(int errorCode, String error) {
				SkipActivity.this.apiCall = null;
				showError(errorCode, error, null, null, "OK");
			}

			@Override
			public void operationDone(final JSONArray json) {
				// The array and the new adapter are stored here, while setAdapter and the
				// empty-list toast are posted through runOnUiThread.
				blockedSongs = json;
				songsAdapter = buildSongsAdapter(json);
				SkipActivity.this.apiCall = null;
				hideProgress();
				runOnUiThread(new Runnable() {
				@Override
				public void run() {
					songsList.setAdapter(songsAdapter);

					// An empty result shows a short toast instead of leaving a blank list without
					// explanation.
					if (songsAdapter.getCount() == 0) {
						Toast.makeText(SkipActivity.this, R.string.no_blocked_songs, Toast.LENGTH_SHORT).show();
					}
				}});
			}
		});

		startWithProgress(R.string.downloading_blocked_songs, apiCall);
	}

	private void downloadArtists()
   	{
   		this.apiCall = Tuba.getInstance().getAccountAPI().getBlockedArtists(stationId, new AccountAPI.ArrayResultAPIListener() {
   			@Override
   			public void operationFailed(int errorCode, String error) {
   				SkipActivity.this.apiCall = null;
   				showError(errorCode, error, null, null, "OK");
   			}

   			@Override
   			public void operationDone( JSONArray json ) {
   				blockedArtists = json;
   				SkipActivity.this.apiCall = null;
   				hideProgress();
				runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Unlike the song list, this ArrayAdapter is cleared and refilled in place. A
					// malformed entry stops the loop, leaving only the names before it.
					artistsAdapter.clear();
					int l = blockedArtists.length();
					for (int i = 0; i < l; i++) {
						try {
							JSONObject jo = blockedArtists.getJSONObject(i);
							artistsAdapter.add(jo.getString("artist_name"));
						} catch (JSONException e) {
							e.printStackTrace();
							break;
						}
					}

					if (artistsAdapter.getCount() == 0) {
						// Tell the user that no artists are blocked
						Toast.makeText(SkipActivity.this, SkipActivity.this.getString(R.string.no_blocked_artists), Toast.LENGTH_SHORT).show();
					}
				}});
   			}
   		});
   		startWithProgress(R.string.downloading_blocked_artists, this.apiCall);
   	}

   	@Override
    public void onPause() {
		super.onPause();

		// The progress is hidden and any in-flight call is cancelled and cleared. onResume fetches
		// the visible list again.
		hideProgress();

		if (this.apiCall != null) {
			this.apiCall.cancel();
			this.apiCall = null;
		}
    }

	@Override
	public void onResume()
	{
		super.onResume();

		// This runs on the first start as well as on every return, so the visible list is reloaded
		// each time.
		updateList();
	}
}
