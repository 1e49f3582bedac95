/*
 * Lets the user view and edit the preferred artists attached to one station, whose id comes from
 * the intent or from saved state. downloadArtists loads the list into the artists JSON array and
 * into a string adapter in the same order, so a tapped row position picks the matching JSON entry
 * for the remove dialog. Adding takes two chained requests: GetArtistIDAPICall first resolves a
 * typed name to an artist id, then addArtist sends that id. Add and remove both finish by
 * downloading the list again. All requests share the apiCall field, so onPause cancels whichever
 * one is in flight.
 */
package fm.tuba.core.mytuba;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.garlaro.android.commons.NetActivity;

import fm.tuba.core.AboutActivity;
import fm.tuba.core.MoreActivity;
import fm.tuba.core.PreferencesActivity;
import fm.tuba.core.R;
import fm.tuba.core.Tuba;
import fm.tuba.core.adapters.SearchCursorAdapter;
import fm.tuba.core.api.AccountAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioArtistsActivity extends NetActivity {

	private String stationId;
	private ImageButton btnAdd;
	private AlertDialog addArtistDialog;
	/**
	 * Holds the one request in progress, whether lookup, add, remove or download; each callback
	 * clears it.
	 */
	private AccountAPI.AccountAPICall apiCall;
	private ListView artistsList;
	private JSONArray artists;
	/**
	 * Read from a boolean resource in onCreate; it chooses which menu resource onCreateOptionsMenu
	 * inflates.
	 */
	private boolean simpleMenu = false;
	private ArrayAdapter<String> artistsAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Saved state wins over the intent, so a recreated activity keeps the station that
		// onSaveInstanceState stored under the same key.
		if (savedInstanceState != null) {
			stationId = savedInstanceState.getString("StationId");
		} else {
			stationId = getIntent().getStringExtra("StationId");
		}
		
		setContentView(R.layout.radio_artists);
		
		simpleMenu = getBaseContext().getResources().getBoolean(R.bool.simple_menu);
		
		artistsList = (ListView) findViewById(R.id.artists_list);
		artistsAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1_no_arrow, android.R.id.text1);
		artistsList.setAdapter(artistsAdapter);
		
		btnAdd = (ImageButton) findViewById(R.id.btn_add);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				showArtistChooser();
			}
		});

		// A tap and a long tap both open the same remove dialog.
		artistsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showArtistRemoveDialog(position);
			}
		});	

		artistsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showArtistRemoveDialog(position);
				return true;
			}			
		});	
	}

	private void showArtistRemoveDialog(int position) {
		try {
			// position is valid for artists because downloadArtists adds one adapter row per array
			// entry, in array order. If the artist_id or artist_name key is missing, an exception
			// is thrown and no dialog appears.
			JSONObject jo = artists.getJSONObject(position);
			final String artistId = jo.getString("artist_id");
			final String artistName = jo.getString("artist_name");
			new AlertDialog.Builder(RadioArtistsActivity.this).setTitle(artistName).setItems(new CharSequence[] { getString(R.string.delete), getString(R.string.cancel) }, new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface dialog, int which) {						
					// Item 0 is delete; item 1, cancel, does nothing beyond closing the dialog.
					if (which == 0) {
						removeArtist(artistId);
					}
				}
			}).show();			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	} 
	
	protected void removeArtist(String artistId) {
		apiCall = Tuba.getInstance().getAccountAPI().removePrefferedArtist(stationId, artistId, new AccountAPI.SimpleAPIListener() {
			
			@Override
			public void operationFailed(int errorCode, String message) {
				apiCall = null;
				showError(errorCode, getString(R.string.cant_remove_artist), null, null, "OK");
			}
			
			@Override
			public void operationDone() {
				apiCall = null;
				hideProgress();
				
				// A successful removal reloads the list so the row disappears.
				runOnUiThread(new Runnable() {
					
					public void run() {
						downloadArtists();						
					}
				});
								
			}
		});
		startWithProgress(R.string.removing_artist, apiCall);		
	}

	protected void showArtistChooser() {		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.add_artist);
		LinearLayout view = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.artist_chooser, null);
		final AutoCompleteTextView input = (AutoCompleteTextView) view.findViewById(R.id.search);
		// While typing, suggestions come from SearchCursorAdapter; only the final text in the
		// field is used for the lookup.
		input.setAdapter(new SearchCursorAdapter(RadioArtistsActivity.this));
		// When the search field gains focus, the keyboard is forced open on the dialog window.
		// This reads addArtistDialog, which is assigned before the dialog is shown.
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					addArtistDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}				
			}
		});
		
		input.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Enter does the same as the Add button, but first hides the keyboard and closes
				// the dialog itself. Only the key's down event acts, so one press adds once.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					addArtistDialog.dismiss();					
					
					addArtistNamed(input.getText().toString());
					handled = true;
				}
				return handled;
			}
		});
		
		builder.setView(view);
		builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				// The Add button sends the raw text, so the name must match the lookup's first
				// result apart from letter case.
				addArtistNamed(input.getText().toString());
			}			
		});
		builder.setNegativeButton(R.string.close, null);
		// Kept in a field so the key and focus listeners and onPause can reach the dialog.
		addArtistDialog = builder.create();		
		addArtistDialog.show();
	}

	private void addArtist(String artistId) {
		apiCall = Tuba.getInstance().getAccountAPI().addPrefferedArtist(stationId, artistId, new AccountAPI.SimpleAPIListener() {
			
			@Override
			public void operationFailed(int errorCode, String message) {
				apiCall = null;
				showError(errorCode, getString(R.string.cant_add_artist), null, null, "OK");
			}
			
			@Override
			public void operationDone() {
				apiCall = null;
				hideProgress();
				
				runOnUiThread(new Runnable() {
					
					public void run() {
						downloadArtists();						
					}
				});
								
			}
		});
		startWithProgress(R.string.adding_artist, apiCall);
	}

	private void addArtistNamed(final String artistName) {
		// Step one of adding resolves the typed name to an id. A failure shows cant_find_artist in
		// place of the message, since fail() passes a null message.
		apiCall = getArtistId(artistName, new AccountAPI.StringResultAPIListener() {
			
			@Override
			public void operationFailed(int errorCode, String message) {
				apiCall = null;
				showError(errorCode, getString(R.string.cant_find_artist), null, null, "OK");
			}
			
			@Override
			public void operationDone(final String artistId) {
				apiCall = null;
				hideProgress();
				
				// On the UI thread the lookup result starts step two, addArtist, which overwrites
				// apiCall with the add request.
				runOnUiThread(new Runnable() {
					
					public void run() {
						apiCall = null;
						hideProgress();
						addArtist(artistId);						
					}
				});								
			}
		});
		startWithProgress(R.string.searching_for_artist, apiCall);		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("StationId", stationId);
	}	
	
	private void downloadArtists() {
		apiCall = Tuba.getInstance().getAccountAPI().getRadioArtists(stationId, new AccountAPI.ArrayResultAPIListener() {
			
			@Override
			public void operationFailed(int errorCode, String message) {
				apiCall = null;
				showError(errorCode, getString(R.string.cant_download_artist_list), null, null, "OK");				
			}
			
			@Override
			public void operationDone(JSONArray json) {
				apiCall = null;
				hideProgress();
				// artists is replaced before the adapter is refilled, which keeps row positions
				// and JSON indexes in step.
				artists = json;
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						JSONObject jo;
						int len = artists.length();						
						try {
							// Cleared first so a reload does not append duplicates. If an entry
							// lacks artist_name, the loop stops there and only the rows before it
							// are shown.
							artistsAdapter.clear();
							for (int i = 0; i < len; i++) {
								jo = artists.getJSONObject(i);
								artistsAdapter.add(jo.getString("artist_name"));
							}							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (artistsAdapter.getCount() == 0) {
							Toast.makeText(RadioArtistsActivity.this, R.string.no_artists, Toast.LENGTH_SHORT).show();
						}							
					}
				});							
			}
		});
		startWithProgress(R.string.downloading_artists, apiCall);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Every resume reloads the list, including a return from another screen.
		downloadArtists();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Cancelling the shared apiCall stops whichever step of a chain is running; for the
		// lookup, downloadSuccess checks cancelled and then calls neither callback, so addArtist
		// is never reached.
		if (apiCall != null) {
			apiCall.cancel();
			apiCall = null;
		}
		
		// Dismissed and set to null so the next tap on Add builds a fresh dialog.
		if (addArtistDialog != null) {
			addArtistDialog.dismiss();
			addArtistDialog = null;
		}
	}
	
	private AccountAPI.AccountAPICall getArtistId(String artistName, AccountAPI.StringResultAPIListener listener) {
		return new GetArtistIDAPICall(artistName, listener);
	}

	/**
	 * Lookup request built on AccountAPI.AccountAPICall. Its URL ignores the session id and puts
	 * the URI-encoded artist name in the query, and the response is handled in downloadSuccess.
	 */
	private class GetArtistIDAPICall extends AccountAPI.AccountAPICall {

		private String artistName;
		private String url;

		public GetArtistIDAPICall(String artistName, AccountAPI.StringResultAPIListener listener) {
			super(listener);
			this.artistName = artistName;
			url = "http://radio-api.example/api/_cache_autocompleteArtists?format=json&query=" + Uri.encode(artistName);
		}

		@Override
		protected void fail() {
			listener.operationFailed(0, null);
		}

		@Override
		protected String getURL(String sessionId) {
			return url;			
		}

		@Override
		protected void success() {
		}
		
		@Override
		protected void downloadSuccess() {		
			Tuba.log(this, "downloadSuccess: " + result);
			
			try {
				// Only the first suggestion is checked, and it counts only if its keyword equals
				// the typed name ignoring case. For example, typing "nirvana" with a first keyword
				// of "Nirvana" reports that entry's id, but a first keyword of "Nirvana Tribute"
				// fails even if an exact match comes later.
				JSONArray array = new JSONArray(result);
				int len = array.length();
				if (len > 0) {
					JSONObject o = array.getJSONObject(0);
					String id = o.getString("id");
					String name = o.getString("keyword");
					if (name.toLowerCase().equals(artistName.toLowerCase())) {					
						if (listener != null && !cancelled) {
							((AccountAPI.StringResultAPIListener)listener).operationDone(id);
						}
						// The return skips the fail() call below; a mismatch, an empty array or a
						// JSON error all reach it.
						return;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (listener != null && !cancelled) { 
				fail();
			}
		}		
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		// simpleMenu, read in onCreate, decides between the two menu resources.
		if (simpleMenu) {
			inflater.inflate(R.menu.simple_menu, menu);
		} else {
			inflater.inflate(R.menu.menu, menu);	
		}
		return true;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = true;
    	
    	int itemId = item.getItemId();
    	// Three items open other activities; any other item goes to the base class, and its answer
    	// is returned.
    	if (itemId == R.id.menu_info) {
			startActivity(new Intent(this, AboutActivity.class));	
		} else if (itemId == R.id.menu_settings) {			
			startActivity(new Intent(this, PreferencesActivity.class));
		} else if (itemId == R.id.menu_more) {		
			startActivity(new Intent(this, MoreActivity.class));
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;		
    }

}
