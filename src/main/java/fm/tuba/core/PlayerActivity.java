/*
 * Plays a chosen radio station through a bound PlaybackService and shows the current track, cover
 * art and upcoming playlist. A station comes from the launch intent, saved state, a typed search
 * or a search suggestion. It is held in the station fields, written to the "last_played"
 * preferences, and passed to onPlaybackServiceConnected, which either reattaches to what the
 * service already plays or starts new playback. Shoutcast stations go through a downloaded PLS
 * file and a 20-second poll of now-playing data; other stations rely on the service's playlist and
 * its observer callbacks. Worker threads do network lookups and post view changes with
 * runOnUiThread, and onPause releases observers, timers, downloads, dialogs and account calls that
 * onResume and the callbacks rebuild.
 */
package fm.tuba.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.garlaro.android.commons.BitmapReflection;
import com.garlaro.android.commons.CacheManager;
import com.garlaro.android.commons.HttpClient;
import com.garlaro.android.commons.ImageDownloader;
import com.garlaro.android.commons.ImageDownloaderListener;
import com.garlaro.android.commons.UIUtils;
import com.garlaro.android.commons.Utils;
import com.garlaro.android.commons.Utils.StringWithContentsOfUrlException;
import com.garlaro.android.ui.FixedViewFlipper;

import fm.tuba.core.adapters.PlaylistAdapter;
import fm.tuba.core.api.AccountAPI;
import fm.tuba.core.api.DataSources;
import fm.tuba.core.api.ShoutcastPlaylistEntity;
import fm.tuba.core.api.ShoutcastPlaylistEntity.ShoutcastPlaylistEntry;
import fm.tuba.core.api.TubaPlaylist;
import fm.tuba.core.api.TubaPlaylist.TubaPlaylistEntry;
import fm.tuba.core.mytuba.EditStationActivity;
import fm.tuba.core.service.PlaybackService;
import fm.tuba.core.service.PlaybackServiceObserver;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerActivity extends Activity implements PlaybackServiceObserver {

	/**
	 * Set when the editor opened after creating a station returns. It is kept across recreation,
	 * and while true refreshControlButtons no longer offers the create button on TYPE_LIKE_ARTIST
	 * stations.
	 */
	private boolean backFromStationEdit;

	/**
	 * Identity of the station on screen. It is written by handleIntent, both changeStationTo
	 * methods, changeStationToArtist, or copied from the service, then saved in
	 * onSaveInstanceState and "last_played".
	 */
	private String stationId, stationTitle, stationImage, stationUserId, stationUsername, stationPid;
	
	/**
	 * Recomputed from stationType == TYPE_SHOUTCAST whenever the type changes. It picks the PLS
	 * and poll path over the service-playlist path, and hides the progress bar.
	 */
	private boolean shoutcastMode;
	
	/**
	 * First stream URL found in the station's PLS file, handed to playShoutcast.
	 */
	private String shoutcastStationUrl;
	
	/**
	 * One of the PlaybackService TYPE_ constants, or -1 when the launch intent has no
	 * "StationType" extra.
	 */
	private int stationType;

	/**
	 * Receiver component registered with the AudioManager for media button events from onCreate
	 * until onDestroy.
	 */
	private ComponentName mRemoteControlResponder;
	
	private AudioManager mAudioManager;
	
	// we'll be called with reflection
	private static Method mRegisterMediaButtonEventReceiver;

	/**
	 * Null when AudioManager has no such method, in which case unregisterRemoteControl returns at
	 * once.
	 */
	private static Method mUnregisterMediaButtonEventReceiver;
	
	/**
	 * Timer and task of the shoutcast now-playing poll. Both are null while no poll runs, and they
	 * are always replaced and cleared together.
	 */
	private Timer updateShoutcastInfoTimer;

	private TimerTask updateShoutcastTask;
	
	/**
	 * Set in onServiceConnected and cleared on disconnect or in onDestroy. Many callbacks and
	 * worker threads check it again for null because it can be cleared while they wait.
	 */
	private PlaybackService playbackService;

	/**
	 * Non-null from bindService until unbindService, so a second connect can release the first
	 * bind.
	 */
	private ServiceConnection serviceConnection;

	private ProgressBar progressBar;

	/**
	 * URL of the cover being shown or loaded. loadCoverImage skips a repeat request for the same
	 * URL, so resetUI and onPause clear it to force the next load.
	 */
	private String currentAlbumArtUrl;

	/**
	 * Lets showOverlay and hideOverlay animate only on a real change of state.
	 */
	private boolean overlayVisible;

	private LinearLayout bottomOverlay;

	private LinearLayout topOverlay;

	private ImageButton playButton;

	private ImageButton shareButton;
	
	private ImageButton btnList;
	
	private ImageButton btnCover;

	private ImageButton favButton;

	private ImageButton skipButton;

	/**
	 * Shows either the service's Tuba playlist or the shoutcast list, whichever playlistChanged or
	 * the poll last set.
	 */
	private PlaylistAdapter playlistAdapter;

	private ListView playlistView;

	private ImageButton editStationButton;
	
	private ImageButton createStationButton;
	
	/**
	 * Both spacers start GONE in refreshControlButtons; the left one becomes INVISIBLE, taking
	 * space, when more buttons show on the right than on the left.
	 */
	private ImageButton btnLeftSpacer;

	private ImageButton btnRightSpacer;

	/**
	 * Poll period in milliseconds: 20000 ms is one fetch every 20 seconds.
	 */
	private static final int SHOUTCAST_PLAYLIST_UPDATE = 20000;
	
	private TextView currentTitle, currentArtist, currentStationTitle;

	private ImageView currentAlbumArt;

	/**
	 * Kept so onPause can dismiss whichever dialog is open. errorDialog also stops a Wi-Fi loss
	 * dialog from stacking on a shown error.
	 */
	private AlertDialog errorDialog, skipDialog, qualityDialog;
	
	/**
	 * Read from the simple_menu boolean resource; picks which menu onCreateOptionsMenu inflates.
	 */
	private boolean simpleMenu = false;

	/**
	 * Latest parsed now-playing list from the poll. Item 0 is treated as the current track and the
	 * list feeds the playlist view.
	 */
	private ShoutcastPlaylistEntity shoutcastPlaylist;

	private TextView searchField;

	/**
	 * Created on first use and reused by showProgress for every account call.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Account request in flight, or null. Every listener outcome clears it, and onPause cancels a
	 * pending one.
	 */
	private AccountAPI.AccountAPICall apiCall;

	/**
	 * Child 0 shows the cover and child 1 the playlist; btnList and btnCover switch between them.
	 */
	private FixedViewFlipper viewFlipper;

	/**
	 * Set by onNewIntent so the next onResume skips its reattach work, which handleIntent has
	 * already started. onResume clears it again.
	 */
	private boolean newIntent;
	
	/**
	 * True when the station was opened from favourites; the favourite button is then hidden.
	 */
	private boolean launchedFromFavs;

	private ProgressBar loadingView;

	private ImageButton qualityButton;

	/**
	 * Unreflected cover bitmap, used as the thumbnail on btnCover while the playlist is shown; the
	 * main cover view gets a reflected copy.
	 */
	private Bitmap coverGenuine;

	/**
	 * Retries made by createNewStation with numbered titles, from 0 to 25. A non-zero value also
	 * keeps showProgress from dismissing the dialog between retries.
	 */
	private int newStationCounter;

	/**
	 * Lets onActivityResult recognise the return from the editor opened for a newly created
	 * station.
	 */
	static private final int CREATE_STATION_REQUEST_CODE = 1001;
	
	static {
		// Looks up the media button methods once per class load, before any instance tries to
		// register.
		initializeRemoteControlRegistrationMethods();
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Tuba.log(this, "onCreate");
		
		simpleMenu = getBaseContext().getResources().getBoolean(R.bool.simple_menu);
		
		// use STREAM_MUSIC if User decides to change volume manually, instead of using hw buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
	    // Keeps the soft keyboard hidden on open; typing happens in the system search dialog
	    // opened from searchField.
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    
		setContentView(R.layout.player);
		
		// Buttons are bound before handleIntent runs, because it sets qualityButton's background.
		bindControlButtonsUI();
		bindSearchUI();
        
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mRemoteControlResponder = new ComponentName(getPackageName(),
				MediaButtonIntentReceiver.class.getName());

		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		
		currentTitle = (TextView) findViewById(R.id.current_title);
		currentArtist = (TextView) findViewById(R.id.current_artist);
		currentAlbumArt = (ImageView) findViewById(R.id.current_cover);
		
		// The cover is 62.5% of the screen width and 4:3 tall. On a 480-pixel-wide screen that is
		// 300 wide and 4*300/3 = 400 high, and integer division truncates any fraction.
		int screenWidth = this.getWindow().getWindowManager()
				.getDefaultDisplay().getWidth();
		int coverWidth = (int) (0.625f * screenWidth);
		int coverHeight = 4 * coverWidth / 3;

		final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(coverWidth,
				coverHeight);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		currentAlbumArt.setLayoutParams(lp);
		
		currentAlbumArt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				coverClicked();
			}
		});
		

		currentStationTitle = (TextView) findViewById(R.id.station_title);
		topOverlay = (LinearLayout) findViewById(R.id.top_overlay);
		bottomOverlay = (LinearLayout) findViewById(R.id.bottom_overlay);

		loadingView = (ProgressBar) findViewById(R.id.loading);

		// Children cross-fade with the platform fade animations when the list and cover are
		// toggled.
		viewFlipper = (FixedViewFlipper) findViewById(R.id.view_flipper);
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		
		bindPlaylistUI();
		bindPlaylistCoverToggleButtonUI();
		
		// Media buttons are registered for the life of the activity and released in onDestroy.
		registerRemoteControl();
		
		// Runs last because it can touch every view bound above and may bind the service.
		handleIntent(getIntent(), savedInstanceState);
	}

	/**
	 * Three routes. ACTION_SEARCH free text is resolved on a worker thread. The suggestion action
	 * carries the station in its Uri path. Any other launch or recreation reads the station fields
	 * from saved state or intent extras and then binds or reuses the service.
	 */
	private void handleIntent(Intent intent, Bundle savedInstanceState) {
		String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action)) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			Tuba.log(this, "search: " + query);
			if (query != null) {
				// A null query is ignored and leaves the current station as it was.
				changeStationTo(query);
			}
		} else if (getString(R.string.search_suggest_intent_action).equals(action)) {
			Uri data = intent.getData();
			Tuba.log(this,"search show from suggest: " + data);
			if (data != null) {
				// Suggestion path segments are name, type and id. TYPE_USERS also carries user id, pid
				// and user name at positions 3 to 5.
				List<String> list = data.getPathSegments();
				// Fewer than three segments are ignored. For example, segments [Jazz, t, 42] with
				// t a non-user type give name Jazz, id 42 and null user fields.
				if (list.size() >= 3) {
					try {
						String name = Uri.decode(list.get(0));
						String id = Uri.decode(list.get(2));
						int type = Integer.parseInt(Uri.decode(list.get(1)));
						String userId = null;
						String userName = null;
						String pid = null;
						if (type == PlaybackService.TYPE_USERS) {
							userId = Uri.decode(list.get(3));
							pid = Uri.decode(list.get(4));
							userName = Uri.decode(list.get(5));
						}
						Tuba.log(this,"handleIntent: name=" + name + ", type=" + type + ", id="
								+ id);
						changeStationTo(type, id, name, userId, pid, userName);
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}
			}
		} else {
			// check if we have a saved parameters for last station
			if (savedInstanceState != null) {
				stationId = savedInstanceState.getString("StationId");
				stationUserId = savedInstanceState.getString("StationUserId");
				stationTitle = savedInstanceState.getString("StationTitle");
				stationImage = savedInstanceState.getString("StationImage");
				stationType = savedInstanceState.getInt("StationType");
				stationUsername = savedInstanceState.getString("StationUsername");
				stationPid = savedInstanceState.getString("StationPid");			
				launchedFromFavs = savedInstanceState.getBoolean("FromFavs", false);
				backFromStationEdit = savedInstanceState.getBoolean("FromEdit", false);
			} else {
				stationId = getIntent().getStringExtra("StationId");
				stationUserId = getIntent().getStringExtra("StationUserId");
				stationTitle = getIntent().getStringExtra("StationTitle");
				stationImage = getIntent().getStringExtra("StationImage");
				stationType = getIntent().getIntExtra("StationType", -1);
				stationPid = getIntent().getStringExtra("StationPid");
				stationUsername = getIntent().getStringExtra("StationUsername");
				launchedFromFavs = getIntent().getBooleanExtra("FromFavs", false);
				backFromStationEdit = getIntent().getBooleanExtra("FromEdit", false);
			}
			
			// Recomputed here because the fields above may have switched station type.
			shoutcastMode = (stationType == PlaybackService.TYPE_SHOUTCAST);
			
			// Shoutcast always shows the high-quality icon, matching the quality button's toast
			// that only high quality exists there.
			qualityButton.setBackgroundResource((Tuba.getInstance().isAudioHighQuality() || shoutcastMode) ? R.drawable.btn_hq_on : R.drawable.btn_hq_off);
			
			Tuba.log(this, "Id=" + stationId);
			Tuba.log(this, "UserId=" + stationUserId);
			Tuba.log(this, "UserName=" + stationUsername);
			Tuba.log(this, "pid=" + stationPid);
			Tuba.log(this, "Title=" + stationTitle);
			Tuba.log(this, "Image=" + stationImage);
			Tuba.log(this, "Shoutcast=" + shoutcastMode);
			Tuba.log(this, "StationType=" + stationType);
			
			// The first launch binds the service. A later intent with the service already bound
			// goes straight to the playback decision.
			if (playbackService == null) {
				connectToPlaybackService();
			} else {
				onPlaybackServiceConnected();
			}
		}
	}
	
	/**
	 * Hides the list, cover and both overlays and shows the spinner. The work is posted to the UI
	 * thread so worker threads can call it.
	 */
	private void showWait() {
		Tuba.log(this,"showWait");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				playlistView.setVisibility(View.GONE);
				currentAlbumArt.setVisibility(View.GONE);
				bottomOverlay.setVisibility(View.INVISIBLE);	
				topOverlay.setVisibility(View.INVISIBLE);
				loadingView.setVisibility(View.VISIBLE);				
			}
		});
	}

	/**
	 * Only the spinner and cover are restored; the overlays and playlist come back through
	 * showOverlay and radioPlaying.
	 */
	private void hideWait() {
		Tuba.log(this,"hideWait");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingView.setVisibility(View.GONE);
				currentAlbumArt.setVisibility(View.VISIBLE);
			}
		});
	}
		
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Tuba.log(this,"onSaveInstanceState");
		// These keys match those read back in handleIntent's saved-state branch.
		outState.putString("StationId", stationId);
		outState.putString("StationUserId", stationUserId);
		outState.putString("StationTitle", stationTitle);
		outState.putString("StationImage", stationImage);
		outState.putInt("StationType", stationType);
		outState.putString("StationPid", stationPid);
		outState.putString("StationUsername", stationUsername);
		outState.putBoolean("FromFavs", launchedFromFavs);
		outState.putBoolean("FromEdit", backFromStationEdit);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onSearchRequested() {
		// Search is refused while the service is still connecting. During search the orientation
		// is freed and searchField hidden; bindSearchUI's dismiss listener restores portrait and
		// the field.
		if (playbackService == null || !playbackService.isConnecting()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			UIUtils.makeInvisible(this, searchField);
			return super.onSearchRequested();
		} else {
			return false;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Tuba.log(this,"onNewIntent");
		// setIntent comes first because handleIntent's extras branch reads getIntent(). Null saved
		// state forces it to use the new extras.
		setIntent(intent);
		handleIntent(getIntent(), null);
		// Set after handleIntent so the onResume that follows does not repeat its work.
		newIntent = true;
	}

	private void bindControlButtonsUI() {
		playButton = (ImageButton) findViewById(R.id.btn);
		// The play button stays disabled until refreshControlButtons enables it once a station is
		// live.
		playButton.setBackgroundDrawable(null);
		playButton.setEnabled(false);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePlayButton();
			}
		});
		
		shareButton = (ImageButton) findViewById(R.id.btn_share);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String link = null;
				// TYPE_USERS links are built from the user name, pid and title. All other types append
				// the title to a fixed prefix.
				switch (stationType) {
				case PlaybackService.TYPE_LIKE_ARTIST:
					link = "http://webradio.example/radio-internetowe/";
					break;						
				case PlaybackService.TYPE_USERS:
					link = "http://webradio.example/radio/" + Uri.encode(stationUsername) + "/" + Uri.encode(stationPid) + "/" + Uri.encode(stationTitle);
					break;
				case PlaybackService.TYPE_SHOUTCAST:
					link = "http://webradio.example/stacja-radiowa/";					
					break;
				case PlaybackService.TYPE_BEST_OF:
					link = "http://webradio.example/the+best+of/";
					break;
				case PlaybackService.TYPE_GENRE:
					link = "http://webradio.example/muzyka/";
					break;						
				}
				if (stationType != PlaybackService.TYPE_USERS) {
					link += Uri.encode(stationTitle);
				}
				
				// Sent as plain text through the system chooser.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, link);

				startActivity(Intent.createChooser(intent, getString(R.string.share)));		
			}
		});
		
		btnLeftSpacer = (ImageButton) findViewById(R.id.btn_left_spacer);
		btnRightSpacer = (ImageButton) findViewById(R.id.btn_right_spacer);
		
		favButton = (ImageButton) findViewById(R.id.btn_fav);
		favButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addStationToFavourites();
			}
		});
		
		createStationButton = (ImageButton) findViewById(R.id.btn_add);
		createStationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The retry counter is reset so a new create attempt starts with the plain station
				// title.
				newStationCounter = 0;
				createNewStation(stationTitle);
			}
		});
		editStationButton = (ImageButton) findViewById(R.id.btn_edit);
		editStationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tuba.log(this, "edit station: " + stationId);
				Intent intent = new Intent(PlayerActivity.this, EditStationActivity.class);
				intent.putExtra("StationId", stationId);
				startActivity(intent);
			}
		});
		skipButton = (ImageButton) findViewById(R.id.btn_skip);
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSkipDialog();				
			}
		});
		qualityButton = (ImageButton) findViewById(R.id.btn_hq);
		qualityButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shoutcast ignores the quality setting, so a toast explains this instead of
				// opening the dialog.
				if (shoutcastMode) {
					Toast.makeText(PlayerActivity.this, R.string.quality_only_high, Toast.LENGTH_LONG).show();
				} else {
					showQualityDialog();
				}
			}
		});

		
	}

	/**
	 * Index 1 is preselected when high quality is on. A choice updates the button icon and the
	 * global preference and shows a toast. The handler dismisses the dialog itself because tapping
	 * a single-choice item does not close it.
	 */
	private void showQualityDialog() {
		qualityDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.quality)
			.setSingleChoiceItems(
					new CharSequence[] { 
							getString(R.string.quality_low), 
							getString(R.string.quality_high) 
						}, Tuba.getInstance().isAudioHighQuality() ? 1 : 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								qualityButton.setBackgroundResource(R.drawable.btn_hq_off);
								qualityDialog.dismiss();
								Tuba.getInstance().setAudioHighQuality(false);
								Toast.makeText(PlayerActivity.this, getString(R.string.quality_switched_low), Toast.LENGTH_SHORT).show();
							} else {
								qualityButton.setBackgroundResource(R.drawable.btn_hq_on);
								qualityDialog.dismiss();
								Tuba.getInstance().setAudioHighQuality(true);
								Toast.makeText(PlayerActivity.this, getString(R.string.quality_switched_high), Toast.LENGTH_SHORT).show();
							}
							if (shoutcastMode) {
							}
						}
					}
				).show();
	}

	/**
	 * Item 0 blocks the current song and item 1 its artist. Item 2, cancel, reaches the default
	 * case and does nothing.
	 */
	protected void showSkipDialog() {
		skipDialog = new AlertDialog.Builder(this).setTitle(R.string.skip_playing)
				.setItems(new CharSequence[] { getString(R.string.skip_song), getString(R.string.skip_artist), getString(R.string.cancel) }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							removeCurrentSong();
							break;
						case 1:
							removeCurrentArtist();
							break;

						default:
							break;
						}
					}
				}).show();
	}

	/**
	 * Does nothing when logged out. The call passes the current stationId with the new title and
	 * an empty third argument; success opens the editor for the returned id. A database refusal is
	 * taken as a taken name.
	 */
	private void createNewStation(String title) {
		if (Tuba.getInstance().getAccountAPI().isLogged()) {
			apiCall = Tuba.getInstance().getAccountAPI().createStation(stationId, title, "", new AccountAPI.StringResultAPIListener() {
				@Override
				public void operationFailed(final int errorCode, String message) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// name already taken: retry with a numbered title
							if (errorCode == AccountAPI.ERROR_DATABASE_REFUSED && newStationCounter < 25) {
								newStationCounter++;
								// Built from stationTitle rather than title so suffixes do not
								// stack. If Jazz is refused, the next tries are Jazz (1), Jazz (2)
								// and so on up to Jazz (25); the refusal after (25) shows the
								// toast.
								createNewStation(stationTitle + " (" + newStationCounter + ")");
							} else {
								hideProgress();
								apiCall = null;
								Toast.makeText(PlayerActivity.this.getApplicationContext(), R.string.cant_save_station, Toast.LENGTH_SHORT).show();								
							}
						}
					});
				}
				
				@Override
				public void operationDone(final String radioId) {
					Tuba.log(this, "operationDone, radioId=" + radioId);
					newStationCounter = 0;
					hideProgress();
					apiCall = null;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(PlayerActivity.this, EditStationActivity.class);
							intent.putExtra("StationId", radioId);
							startActivityForResult(intent, CREATE_STATION_REQUEST_CODE);
						}
					});
				}
			});

			// Starts the call behind a progress dialog; cancelling the dialog cancels the call.
			apiCallWithProgress(R.string.station_saving, apiCall);

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	 	// Any result code counts, including a cancelled editor.
	 	if (CREATE_STATION_REQUEST_CODE == requestCode) {
	 		backFromStationEdit = true;
	 	}
	}

	/**
	 * Blocks the current song's artist on this station. On success it also calls
	 * removeNextSongWithArtistId with that artist on the service's playlist. artistId is copied to
	 * a final local so the callback can use it.
	 */
	private void removeCurrentArtist() {
		if (playbackService != null) {
			TubaPlaylistEntry entry = playbackService.getTubaCurrentSong();
			final String artistId = entry.artistId;
			apiCall = Tuba.getInstance().getAccountAPI().removeArtist(stationId, entry.artistId, new AccountAPI.SimpleAPIListener() {
				@Override
				public void operationFailed(final int errorCode, String message) {
					hideProgress();
					apiCall = null;
					runOnUiThread(new Runnable() {
						public void run() {
							// ERROR_DATABASE_REFUSED is reported as the artist already being blocked.
							Toast.makeText(PlayerActivity.this.getApplicationContext(), errorCode==AccountAPI.ERROR_DATABASE_REFUSED?R.string.artist_is_blocked:R.string.cant_block_artist, Toast.LENGTH_SHORT).show();
						}
					});
				}
				
				@Override
				public void operationDone() {
					hideProgress();
					apiCall = null;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (playbackService != null) {
								TubaPlaylist pls = playbackService.getTubaPlaylist();
								if (pls != null) {
									pls.removeNextSongWithArtistId(artistId);
								}
							}
							Toast.makeText(PlayerActivity.this.getApplicationContext(), R.string.artist_blocked, Toast.LENGTH_SHORT).show();
						}
					});
				}
			});

			apiCallWithProgress(R.string.save_settings, apiCall);
		}
	}

	/**
	 * Works like removeCurrentArtist but sends both the artist and song ids. Success only shows a
	 * toast and leaves the local playlist unchanged.
	 */
	private void removeCurrentSong() {
		if (playbackService != null) {
			TubaPlaylistEntry entry = playbackService.getTubaCurrentSong();
			apiCall = Tuba.getInstance().getAccountAPI().removeSong(stationId, entry.artistId, entry.songId, new AccountAPI.SimpleAPIListener() {
				@Override
				public void operationFailed(final int errorCode, String message) {
					hideProgress();
					apiCall = null;
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(PlayerActivity.this.getApplicationContext(), errorCode==AccountAPI.ERROR_DATABASE_REFUSED?R.string.song_is_blocked:R.string.cant_block_song, Toast.LENGTH_SHORT).show();
						}
					});
				}
				
				@Override
				public void operationDone() {
					hideProgress();
					apiCall = null;
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(PlayerActivity.this.getApplicationContext(), R.string.song_blocked, Toast.LENGTH_SHORT).show();
						}
					});
				}
			});

			apiCallWithProgress(R.string.save_settings, apiCall);
		}
	}

	/**
	 * Does nothing when logged out. The station type is sent as its decimal string.
	 */
	private void addStationToFavourites() {
		if (Tuba.getInstance().getAccountAPI().isLogged()) {
			apiCall = Tuba.getInstance().getAccountAPI().addFavStation(stationId, String.valueOf(stationType), new AccountAPI.SimpleAPIListener() {
				@Override
				public void operationFailed(final int errorCode, String message) {
					hideProgress();
					apiCall = null;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// ERROR_DATABASE_REFUSED is reported as the station already being in favourites.
							Toast.makeText(PlayerActivity.this.getApplicationContext(), errorCode==AccountAPI.ERROR_DATABASE_REFUSED?R.string.station_is_in_favs:R.string.cant_add_to_favs, Toast.LENGTH_SHORT).show();
						}
					});
				}
				
				@Override
				public void operationDone() {
					hideProgress();
					apiCall = null;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The button is hidden after saving so the same station is not offered
							// again here; a later refreshControlButtons can show it again.
							favButton.setVisibility(View.INVISIBLE);
							Toast.makeText(PlayerActivity.this.getApplicationContext(), R.string.station_saved_in_favs, Toast.LENGTH_SHORT).show();
						}
					});
				}
			});

			apiCallWithProgress(R.string.saving_in_favs, apiCall);
		}
	}

	/**
	 * searchField acts as a button that opens system search. It is not focusable, and it starts
	 * invisible until updateUI shows it once a station plays.
	 */
	private void bindSearchUI() {
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchManager.setOnDismissListener(new SearchManager.OnDismissListener() {
			@Override
			public void onDismiss() {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				UIUtils.makeVisible(PlayerActivity.this, searchField);
			}
		});
		
		searchField = (TextView) findViewById(R.id.search_field);
		searchField.setFocusable(false);
		searchField.setVisibility(View.INVISIBLE);
		searchField.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSearchRequested();
			}
		});
	}

	/**
	 * Tapping a row switches to a like-artist station for that row's artist. The footer is added
	 * before setAdapter, which older ListView versions require.
	 */
	private void bindPlaylistUI() {
		playlistView = (ListView) findViewById(R.id.play_list);
		playlistAdapter = new PlaylistAdapter(this);
		playlistView.addFooterView(LayoutInflater.from(this).inflate(R.layout.playlist_footer, null));
		playlistView.setAdapter(playlistAdapter);
		playlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				if (shoutcastMode) {
					// Positions at or past the list size, such as the footer row, are ignored.
					if (position < shoutcastPlaylist.size()) {
						ShoutcastPlaylistEntity.ShoutcastPlaylistEntry entry = shoutcastPlaylist.getItemAt(position);
						if (entry.artist.equals(currentArtist.getText())) {
							showToast(getString(R.string.station_already_playing), false);
							return;
						}
						changeStationToArtist(entry.artist, entry.cover);
					}
				} else {
					TubaPlaylist playlist = playbackService.getTubaPlaylist();					
					if (playlist == null) {
						return;
					}
					// Row positions are counted from the current track. With the current index at
					// 4, row 2 reads entry 6.
					TubaPlaylistEntry entry = playlist.getEntry(playlist.getCurrentlyPlaying() + position);
					if (entry != null) {
						// Tapping the artist already playing only shows a toast and keeps the
						// station.
						if (entry.artist.equals(currentArtist.getText())) {
							showToast(getString(R.string.station_already_playing), false);
							return;
						}
						changeStationToArtist(entry.artist, entry.cover);
					}
				}
			}
		});				

		
	}
	
	/**
	 * Two buttons in one spot replace each other. btnList shows the playlist and then reveals
	 * btnCover with the cover thumbnail; btnCover returns to the cover. The swap waits for the
	 * fade-out to end so both never show at once, and both start hidden until playlistChanged.
	 */
	private void bindPlaylistCoverToggleButtonUI() {
		btnList = (ImageButton) findViewById(R.id.btn_list);
		btnCover = (ImageButton) findViewById(R.id.btn_cover);
		btnList.setVisibility(View.INVISIBLE);
		btnCover.setVisibility(View.INVISIBLE);
		btnList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewFlipper.setDisplayedChild(1);
				Animation animOut = AnimationUtils.loadAnimation(PlayerActivity.this, android.R.anim.fade_out);
				final Animation animIn = AnimationUtils.loadAnimation(PlayerActivity.this, android.R.anim.fade_in);
				animOut.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						if (coverGenuine != null) {
							btnCover.setImageBitmap(coverGenuine);
						} else {
							btnCover.setImageResource(R.drawable.placeholder);
						}
						btnCover.setVisibility(View.VISIBLE);
						btnList.setVisibility(View.INVISIBLE);
						btnCover.startAnimation(animIn);
					}
				});
				btnList.startAnimation(animOut);
			}
		});
		btnCover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewFlipper.setDisplayedChild(0);
				Animation animOut = AnimationUtils.loadAnimation(PlayerActivity.this, android.R.anim.fade_out);
				final Animation animIn = AnimationUtils.loadAnimation(PlayerActivity.this, android.R.anim.fade_in);
				animOut.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						btnList.setVisibility(View.VISIBLE);
						btnCover.setVisibility(View.INVISIBLE);
						btnList.startAnimation(animIn);
					}
				});
				btnCover.startAnimation(animOut);			}
		});
	}
	
	/**
	 * When update is true and a service is bound, radioPlaying restores the player view, undoing
	 * an earlier showWait.
	 */
	private void showToast(final String message, final boolean update) {
		Tuba.log(this, "showToast: " + message);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (update && playbackService != null) {
					radioPlaying();
				}				
				Toast.makeText(PlayerActivity.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Used when there is no playback to fall back on. The dialog cannot be cancelled and its one
	 * button finishes the activity; nothing is shown if the activity is already finishing.
	 */
	private void showMessageAndQuit(final String message) {
		Tuba.log(this, "showMessageAndQuit: " + message);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				currentStationTitle.setText("");
				bottomOverlay.setVisibility(View.GONE);	
				hideWait();
				UIUtils.makeInvisible(PlayerActivity.this, searchField);
				AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this);
				builder.setCancelable(false);
				builder.setMessage(message);
				builder.setIcon(R.drawable.icon);
				builder.setTitle(getResources().getString(R.string.no_results_title));
				builder.setPositiveButton(getResources().getString(R.string.btn_return), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				AlertDialog alert = builder.create();
				if (!isFinishing()) {
					alert.show();	
				}
			}
		});

	}

	/**
	 * Resolves free text through the autocomplete endpoint and uses only the first suggestion.
	 * Without a service the no-results text quits; with one, a toast restores the player. Failures
	 * end in a generic toast.
	 */
	private void changeStationTo(final String query) {
		showWait();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String data = Utils
							.stringWithContentsOfURL("http://webradio.example/api/_cache_autocomplete?format=json&query="
									+ URLEncoder.encode(query));
					if (data != null) {
						// Parse JSON
						JSONArray array = new JSONArray(data);
						String text = getResources().getString(R.string.no_results_1)
								+ query
								+ getResources().getString(R.string.no_results_2);
						if (array.length() > 0) {
							JSONObject o = array.getJSONObject(0);
							String id = o.getString("id");
							String name = o.getString("keyword");
							int type = o.getInt("type");
							String userId = null;
							if (o.has("user_id")) {
								userId = o.getString("user_id");
							}
							String userName = null;
							if (o.has("user_login")) {
								userName = o.getString("user_login");
							}
							String pid = null;
							if (o.has("pid")) {
								pid = o.getString("pid");
							}
							
							// The match ignores case: query "jazz" accepts keyword "Jazz", while
							// "jaz" gets the no-results message even though a suggestion came
							// back.
							if (query != null && query.toLowerCase().equals(name.toLowerCase())) {
								changeStationTo(type, id, name, userId, pid, userName);
								return;
							} else {
								if (playbackService == null ) {
									showMessageAndQuit(text);
									return;									
								} else {
									showToast(text, true);
									return;
								}
							}
						} else {
							if (playbackService == null ) {
								showMessageAndQuit(text);
								return;									
							} else {
								showToast(text, true);
								return;
							}
						}
					}
				} catch (StringWithContentsOfUrlException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Reached after a network or JSON failure, and also when the download returned
				// null.
				hideWait();
				showToast(getResources().getString(R.string.search_io_error_toast), true);
			}

		}).start();
	}

	/**
	 * Replaces every station field and the "last_played" preferences, then goes back to the cover
	 * view and hands over to playback on the UI thread, binding first if needed. It may run on the
	 * search worker thread.
	 */
	private void changeStationTo(int type, String id, String name, String userId,
			String pid, String userName) {
		Tuba.log(this, "changeStationTo: type=" + type + ", id=" + id + ", name="
				+ name + ", user_id=" + userId);
		stationId = id;
		stationTitle = name;
		stationImage = null;
		stationUserId = userId;
		stationUsername = userName;
		stationPid = pid;
		// One shoutcast station, matched by exact name, gets a fixed logo from the image server;
		// every other station starts with no image.
		if (type == PlaybackService.TYPE_SHOUTCAST && "Tok Fm".equals(name)) {
			stationImage = DataSources.getImageServerUrl("stations_streaming") + "tok-fm.png";
		}
		stationType = type;
		
		shoutcastMode = (stationType == PlaybackService.TYPE_SHOUTCAST);
				
		SharedPreferences sp = getSharedPreferences("last_played", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// The preferences are cleared first so no key from the previous station remains.
		editor.clear();
		editor.putString("StationId", stationId);
		editor.putString("StationUserId", stationUserId);		
		editor.putInt("StationType", stationType);
		editor.putString("StationTitle", stationTitle);
		editor.putString("StationImage", stationImage);
		editor.putString("StationUsername", stationUsername);
		editor.putString("StationPid", stationPid);
		editor.commit();

		// Posted because the search thread calls this method; views and the service decision
		// belong to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				viewFlipper.setDisplayedChild(0);
				btnList.setVisibility(View.INVISIBLE);
				btnCover.setVisibility(View.INVISIBLE);
				if (playbackService != null) {
					onPlaybackServiceConnected();
				} else {
					connectToPlaybackService();
				}
			}
		});
	}	

	/**
	 * Runs on a worker thread. The first artist suggestion's id becomes a TYPE_LIKE_ARTIST station, and the
	 * user fields are cleared because they belong only to user stations. No suggestion gives a
	 * toast.
	 */
	private void changeStationToArtist(final String artistName, final String image) {
		Tuba.log(this, "changeStationToArtist: " + artistName);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The artist name is looked up in the artist autocomplete endpoint.
					String data = Utils.stringWithContentsOfURL("http://webradio.example/api/_cache_autocompleteArtists?format=json&query=" + URLEncoder.encode(artistName));
					if (data != null) {
						// Parse JSON
						JSONArray array = new JSONArray(data);						
						if (array.length() > 0) {
							JSONObject o = array.getJSONObject(0);
							String artistId = o.getString("id");
							Tuba.log(this, "Id=" + artistId);
							
							// Fields are written on the worker thread before the UI work is
							// posted, so onPlaybackServiceConnected reads the new station.
							stationId = artistId;
							stationTitle = artistName;
							stationImage = image;
							stationType = PlaybackService.TYPE_LIKE_ARTIST;
							shoutcastMode = false;
							
							stationUserId = null;
							stationPid = null;
							stationUsername = null;
							
							// Persisted the same way as changeStationTo, with the user fields
							// stored as null.
							SharedPreferences sp = getSharedPreferences("last_played", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							editor.clear();
							editor.putString("StationId", stationId);
							editor.putString("StationUserId", stationUserId);							
							editor.putInt("StationType", stationType);
							editor.putString("StationTitle", stationTitle);
							editor.putString("StationImage", stationImage);
							editor.putString("StationUsername", stationUsername);
							editor.putString("StationPid", stationPid);
							editor.commit();
							
							runOnUiThread(new Runnable() {								
								@Override
								public void run() {
									// The title is set here because this path skips resetUI, which
									// would otherwise clear it.
									currentStationTitle.setText(getStationTitleText());
									onPlaybackServiceConnected();									
								}
							});
							
						} else {
							showToast(
									getString(R.string.no_station_for_artist), true);
						}
					}					
				} catch (StringWithContentsOfUrlException e) {
					e.printStackTrace();
					// Network and JSON failures show the same toast, and update=true restores the
					// player view.
					showToast(getString(R.string.default_network_error_message), true);
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(getString(R.string.default_network_error_message), true);
				}
			}
		}).start();
	}	
	
	/**
	 * Returns "" for a null title. TYPE_LIKE_ARTIST and TYPE_BEST_OF get their own prefixes; every other type gets
	 * the generic one.
	 */
	private String getStationTitleText() {
		if (stationTitle == null) {
			return "";
		} else if (stationType == PlaybackService.TYPE_LIKE_ARTIST) {
			// For TYPE_LIKE_ARTIST and the title Jazz, the result is the station_like string, a
			// space, then Jazz.
			return getResources().getString(R.string.station_like) + " " + stationTitle;
		} else if (stationType == PlaybackService.TYPE_BEST_OF) {
			return getResources().getString(R.string.station_only) + " " + stationTitle;
		} else {
			return getResources().getString(R.string.station) + " " + stationTitle;
		}
	}

	/**
	 * Clears the track text, cover and progress, and hides the overlay and playlist if they are
	 * shown. The work is posted to the UI thread. Clearing currentAlbumArtUrl makes the next
	 * loadCoverImage reload even the same URL.
	 */
	private void resetUI() {
		Tuba.log(this,"resetUI");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (overlayVisible) {
					hideOverlay();
					UIUtils.makeInvisible(PlayerActivity.this, playlistView);
				}
				searchField.setVisibility(View.INVISIBLE);

				// Shoutcast has no duration, so the bar is removed from layout. Other stations
				// keep its space while it waits for the overlay.
				progressBar.setVisibility(shoutcastMode ? View.GONE
						: View.INVISIBLE);
				progressBar.setProgress(0);
				progressBar.setSecondaryProgress(0);
				// A max of 1 with progress 0 draws an empty bar until the first playbackUpdate
				// sets the real duration.
				progressBar.setMax(1);

				currentStationTitle.setText("");
				currentTitle.setText("");
				currentArtist.setText("");
				currentAlbumArt.setImageBitmap(null);
				UIUtils.makeInvisible(PlayerActivity.this, currentAlbumArt);
				currentAlbumArtUrl = null;				
			}
		});
	}

	/**
	 * Returns the text from the first "http" to the end of the trimmed line, "" when there is
	 * none, and null for a null line. A line "File1=" followed by a URL yields just the URL;
	 * "NumberOfEntries=1" yields "".
	 */
	private String parsePLSLine(String line) {
		if (line == null) {
			return null;
		}
		line = line.trim();
		if (line.indexOf("http") >= 0) {
			line = line.substring(line.indexOf("http"));
		} else {
			line = "";
		}
		return line;
	}
	
	/**
	 * Retrieves PLS file for a station from the API 
	 */
	private void prepareForShoutcastPlayback() {
		Tuba.log(this,"prepareForShoutcastPlayback");
		new Thread(new Runnable() {			
			@Override
			public void run() {
				String pls = null;
				// The PLS file is requested by stationId.
				String plsUrl = "http://www.streams.example/stream.pls?radio=" + stationId;
				try {					
					pls = Utils.stringWithContentsOfURL(plsUrl);
				} catch (StringWithContentsOfUrlException e1) {
					e1.printStackTrace();
				}
				// The service is checked again at each step because it can be cleared while the
				// download runs. If it is gone, nothing is played and no error is shown.
				if (playbackService != null) {
					if (pls != null) {
						Tuba.log(this, "PLS: " + pls);
						// Every line that holds "http" adds a URL, but only the first is played.
						final LinkedList<String> urls = new LinkedList<String>();
						ByteArrayInputStream bais = new ByteArrayInputStream(pls.getBytes());
						BufferedReader reader = new BufferedReader(new InputStreamReader(bais));
						String line;
						try {
							while ((line = reader.readLine()) != null) {
								String url = parsePLSLine(line);
								if (url != null && !url.equals("")) {									
									urls.add(url);
								}
							} 
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (playbackService != null) {
							if (urls.size() == 0) {
								// A PLS with no URL line ends in the error dialog that finishes
								// the activity.
								playbackError(getString(R.string.no_url_in_pls));
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {										
										if (playbackService != null) {
											shoutcastStationUrl = urls.getFirst();
											Tuba.getInstance().isAudioHighQuality();
											Tuba.log(this, "shoutcastStationUrl=" + shoutcastStationUrl);
											try {
												// The view is reset before the poll starts so the
												// first poll result fills empty fields.
												resetUI();
												startUpdatingShoutcastInfo();
												if (playbackService != null) {
													playbackService.playShoutcast(stationId, shoutcastStationUrl, stationTitle, stationImage, true);
												}
											} catch (IllegalArgumentException e) {
												e.printStackTrace();
												playbackError(getResources().getString(
														R.string.illegal_player_argument));
											} catch (IllegalStateException e) {
												e.printStackTrace();
												playbackError(getResources().getString(
														R.string.illegal_player_state));
											} catch (IOException e) {
												e.printStackTrace();
												playbackError(getResources().getString(
														R.string.default_network_error_message));											
											}
										}
									}
								});
							}
						}
					} else {
						// The PLS download failed or returned nothing.
						playbackError(getResources().getString(R.string.default_network_error_message));
					}
				}
			}
		}).start();		
	}

	/**
	 * Called when service is connected or if it's already connected
	 */
	private void onPlaybackServiceConnected() {
		Tuba.log(this, "onPlaybackServiceConnected: stationId=" + stationId);
		
		// The observer is registered first so service callbacks during the decision below reach
		// this activity.
		playbackService.addObserver(this);
		
		// No station was given, so the one the service holds is adopted. Without an error, the
		// adopted station is shown without restarting, or an error dialog appears if the service
		// has none. After an error, control falls through to the branches below and restarts the
		// adopted station.
		if (stationId == null) {
			Tuba.log(this, "already playing, error=" + playbackService.hasErrorOccured());
			stationId = playbackService.getStationId();
			stationTitle = playbackService.getStationTitle();
			stationImage = playbackService.getStationImage();
			stationType = playbackService.getStationType();
			stationPid = playbackService.getStationPid();
			stationUsername = playbackService.getStationUsername();
			stationUserId = playbackService.getUserStationId();
			shoutcastMode = (stationType == PlaybackService.TYPE_SHOUTCAST);
			
			Tuba.log(this, "Id=" + stationId);
			Tuba.log(this, "UserStationId=" + stationId);
			Tuba.log(this, "Title=" + stationTitle);
			Tuba.log(this, "Image=" + stationImage);
			Tuba.log(this, "Shoutcast=" + shoutcastMode);
			Tuba.log(this, "StationType=" + stationType);
			
			if (!playbackService.hasErrorOccured()) {
				if (stationId == null) {
					overlayVisible = false;
					resetUI();
					playbackError(getResources().getString(
							R.string.default_network_error_message));
					return;
				} else {
					resetUI();					
					if (shoutcastMode) {
						startUpdatingShoutcastInfo();
					}
					playlistChanged();
					radioPlaying();
					return;
				}
			} else {
				Tuba.log(this, "error occured");
				playlistChanged();
				resetUI();
				showWait();
			}
		}
		
		// A shoutcast station is reused only when the service is playing or paused on the same
		// stationId; otherwise a new PLS is fetched.
		if (shoutcastMode) {			
			if (stationId != null && (playbackService.isPlaying() || playbackService.isPaused()) && stationId.equals(playbackService.getStationId())) {
				resetUI();			
				startUpdatingShoutcastInfo();
				radioPlaying();
			} else {
				showWait();
				prepareForShoutcastPlayback();
			}
		} else {
			// The same reuse rule applies to service stations. Otherwise any poll left from an
			// earlier shoutcast station is stopped and the service is asked to playTuba with all
			// station fields.
			if ((playbackService.isPlaying() || playbackService.isPaused()) && stationId.equals(playbackService.getStationId()) ) {
				resetUI();
				radioPlaying();
				playlistChanged();
			} else {
				showWait();
				stopUpdatingShoutcastInfo();
				resetUI();
				playbackService.playTuba(stationType, stationId, stationTitle, stationImage, stationUserId, stationUsername, stationPid);			
			}
		}
	}

	/**
	 * Playing pauses and shows the play icon. Paused resumes and shows the stop icon; a shoutcast
	 * station first clears the stale track and restarts the poll. Any other state starts playback.
	 */
	private void togglePlayButton() {
		if (playbackService != null) {
			if (playbackService.isPlaying()) {
				playbackService.pause();
				playButton.setBackgroundResource(R.drawable.btn_play);
			} else if (playbackService.isPaused()) {
				if (shoutcastMode) {
					resetUI();
					startUpdatingShoutcastInfo();
				}
				playbackService.resume();
				playButton.setBackgroundResource(R.drawable.btn_stop);
			} else {
				playbackService.play();
				playButton.setBackgroundResource(R.drawable.btn_stop);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Tuba.log(this, "onDestroy");
		
		// onPause has already removed the observer; this releases the bind and the media button
		// receiver.
		disconnectFromPlaybackService();
		unregisterRemoteControl();
	}

	@Override
	public void onResume() {
		super.onResume();

		Tuba.log(this, "onResume");

		// Runs only when a bind already exists and no new intent has just been handled. It
		// restores the observer onPause removed and the poll, then shows a stored service error or
		// rebuilds the player and spinner from the service's state.
		if (playbackService != null && !newIntent) {
			Tuba.log(this, "connection to service exists");
			playbackService.addObserver(this);
			refreshControlButtons();
			if (shoutcastMode) {
				startUpdatingShoutcastInfo();
			}
			if (playbackService.hasErrorOccured()) {
				resetUI();
				showWait();
				playbackError(playbackService.getLastErrorMessage());
			} else {
				playlistChanged();
				if (playbackService.isPlaying() || playbackService.isPaused()) {
					radioPlaying();
				}
				if (playbackService.isConnecting()) {
					showWait();
				}
			}
		}
		newIntent = false;
	}

	@Override
	public void onPause() {
		super.onPause();

		Tuba.log(this, "onPause");

		// Releases everything that would reach back into a hidden activity: observer, pending
		// image downloads, the poll, dialogs and an account call. resetUI and hideWait leave a
		// blank view that onResume rebuilds.
		if (playbackService != null) {
			playbackService.removeObserver(this);
		}
		// Cleared so the cover reload after resume is not skipped as unchanged.
		currentAlbumArtUrl = null;
		ImageDownloader.getInstance().cancelTasks();
		if (shoutcastMode) {
			stopUpdatingShoutcastInfo();
		}
		resetUI();
		hideWait();
		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}
		hideProgress();
		if (apiCall != null) {
			apiCall.cancel();
			apiCall = null;
		}
		if (skipDialog != null) {
			skipDialog.dismiss();
			skipDialog = null;			
		}		
		if (qualityDialog != null) {
			qualityDialog.dismiss();
			qualityDialog = null;
		}
	
	}

	private void disconnectFromPlaybackService() {
		Tuba.log(this,"disconnectFromPlaybackService");
		if (playbackService != null) {
			playbackService.removeObserver(this);
			playbackService = null;
		}
		// A bind that has not connected yet, or whose service went away, is released too.
		if (serviceConnection != null) {
			Tuba.log(this,"unbindService");
			unbindService(serviceConnection);
			serviceConnection = null;
		}
	}

	/**
	 * Called after every cover change, including placeholders. While the playlist is shown it also
	 * refreshes btnCover's thumbnail. The cover then grows from 75% to full size around its centre
	 * over 1.2 seconds with an overshoot.
	 */
	private void imageLoaded() {
		if (viewFlipper.getDisplayedChild() == 1) {
			if (coverGenuine != null) {
				btnCover.setImageBitmap(coverGenuine);
			} else {
				btnCover.setImageResource(R.drawable.placeholder);
			}			
		}
		ScaleAnimation anim = new ScaleAnimation(0.75f, 1.0f, 0.75f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		anim.setDuration(1200);
		anim.setInterpolator(new OvershootInterpolator());
		currentAlbumArt.setVisibility(View.VISIBLE);
		currentAlbumArt.startAnimation(anim);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);		
		MenuInflater inflater = getMenuInflater();
		if (simpleMenu) {
			inflater.inflate(R.menu.simple_menu, menu);
		} else {
			inflater.inflate(R.menu.menu, menu);
		}		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true; 
		int itemId = item.getItemId();
		if (itemId == R.id.menu_info) {
			Intent i = new Intent(this,AboutActivity.class);
			startActivity(i);			
		} else if (itemId == R.id.menu_settings) {
			startActivity(new Intent(this,PreferencesActivity.class));
		} else if (itemId == R.id.menu_more) {
			startActivity(new Intent(this,MoreActivity.class));
		} else {
			// Items not handled here go to the default handler, which returns its own result.
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * The top overlay fades in while the bottom one slides up from one own-height below, both over
	 * 800 ms. The flag is set before the animations end so a second call does nothing. The
	 * progress bar is shown only for non-shoutcast stations.
	 */
	private void showOverlay() {
		Tuba.log(this, "showOverlay: visible=" + overlayVisible);
		if (!overlayVisible) {
			Animation animAppear = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			animAppear.setDuration(800);
			TranslateAnimation animFromBottom = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
					0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			animFromBottom.setDuration(800);
			topOverlay.setVisibility(View.VISIBLE);
			bottomOverlay.setVisibility(View.VISIBLE);			
			topOverlay.startAnimation(animAppear);
			bottomOverlay.startAnimation(animFromBottom);
			overlayVisible = true;
			UIUtils.makeVisible(this, playlistView);
			if (!shoutcastMode) {
				progressBar.setVisibility(View.VISIBLE);
			}
			// Focus goes to the play button so keyboard and trackball users land on it.
			playButton.requestFocus();
		}
	}

	/**
	 * The flag is cleared at the start so a repeated call does nothing. Both overlays become
	 * invisible only when the slide-out ends, so they do not vanish before the animation.
	 */
	private void hideOverlay() {
		Tuba.log(this,"hideOverlay: visible=" + overlayVisible);
		if (overlayVisible) {
			overlayVisible = false;
			Animation animDisappear = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out);
			animDisappear.setDuration(800);
			TranslateAnimation animToBottom = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
			animToBottom.setDuration(800);
			animToBottom.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					topOverlay.setVisibility(View.INVISIBLE);
					bottomOverlay.setVisibility(View.INVISIBLE);
				}
			});
			topOverlay.startAnimation(animDisappear);
			bottomOverlay.startAnimation(animToBottom);
		}
	}
	
	/**
	 * startService comes before bindService with flags 0, because binding without BIND_AUTO_CREATE
	 * does not create the service, and a started service keeps playing after this activity
	 * unbinds.
	 */
	private void connectToPlaybackService() {
		Tuba.log(this, "connectToPlaybackService");
		Intent serviceIntent = new Intent(this, PlaybackService.class);
		if (serviceConnection != null) {
			// An earlier bind is released before the new one replaces it.
			unbindService(serviceConnection);
		}
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Tuba.log(this, "onServiceConnected");
				// The binder is the service's own ListenBinder, so the instance is read from it
				// directly.
				playbackService = ((PlaybackService.ListenBinder) service).getService();
				if (playbackService != null) {
					onPlaybackServiceConnected();
				}
			}

			// On an unexpected disconnect the reference is dropped and a new bind is made on the
			// UI thread; connectToPlaybackService releases the stale connection first.
			public void onServiceDisconnected(ComponentName name) {
				Tuba.log(this, "Service Disconnected");
				playbackService = null;
				// lets try to reconnect...
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						connectToPlaybackService();
					}
				});
			}
		};
		startService(serviceIntent);
		bindService(serviceIntent, serviceConnection,0);
	}
		
	/**
	 * Stops any earlier timer first, so at most one poll runs. The first update happens
	 * immediately and then repeats every SHOUTCAST_PLAYLIST_UPDATE ms (20 s) on the Timer thread.
	 */
	private void startUpdatingShoutcastInfo() {
		Tuba.log(this,"startUpdatingShoutcastInfo");
		stopUpdatingShoutcastInfo();
		updateShoutcastInfoTimer = new Timer();
		updateShoutcastTask = new TimerTask() {
			@Override
			public void run() {
				updateShoutcastInfo();
			}
		};
		updateShoutcastInfoTimer.schedule(updateShoutcastTask, 0, SHOUTCAST_PLAYLIST_UPDATE);
	}

	/**
	 * Does nothing when no poll is running. Both fields are nulled so a later start creates a
	 * fresh pair.
	 */
	private void stopUpdatingShoutcastInfo() {
		Tuba.log(this,"stopUpdatingShoutcastInfo");
		if (updateShoutcastInfoTimer != null) {
			updateShoutcastInfoTimer.cancel();
			updateShoutcastInfoTimer = null;
		}
		if (updateShoutcastTask != null) {
			updateShoutcastTask.cancel();
			updateShoutcastTask = null;
		}
	}
	
	/**
	 * Runs on the Timer thread, so the blocking HTTP call is allowed here and all view work is
	 * posted. The response is parsed with stationImage passed along, and item 0 is the current
	 * track. Errors are only logged, and the next tick tries again.
	 */
	private void updateShoutcastInfo() {
		HttpGet get = new HttpGet("http://static.webradio.example/api/_cache_onStation?format=json&id=" + stationId);
		HttpEntity entity = null;
		try {
			HttpResponse response = HttpClient.execute(get);			
			entity = response.getEntity();
			if (entity != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				entity.writeTo(baos);
				shoutcastPlaylist = new ShoutcastPlaylistEntity(
						new String(baos.toByteArray(), "UTF-8"), stationImage);

				if (shoutcastPlaylist.size() > 0) {
					final ShoutcastPlaylistEntry current = shoutcastPlaylist.getItemAt(0);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// An empty or missing title hides both track lines and requests the
							// track cover.
							if ("".equals(current.title) || current.title == null) {
								currentTitle.setText("");
								currentTitle.setVisibility(View.GONE);
								currentArtist.setText("");
								currentArtist.setVisibility(View.GONE);								
								if (currentAlbumArt != null && !currentAlbumArt.equals(current.cover)) {
									loadCoverImage(current.cover);										
								}														
							} else {
								String prevTitle = (String) currentTitle.getText();
								String prevArtist = (String) currentArtist.getText();								
								// The playlist and cover refresh only when the title or artist
								// changes, so a steady track costs one fetch and no view work.
								if (!prevTitle.equals(current.title) || !prevArtist.equals(current.artist)) {
									currentTitle.setText(current.title);
									currentTitle.setVisibility(View.VISIBLE);
									currentArtist.setText(current.artist);
									currentArtist.setVisibility(View.VISIBLE);									
									playlistAdapter.setShoutcastPlaylist(shoutcastPlaylist);
									playlistChanged();
									loadCoverImage(current.cover);
								}
							}
							Tuba.log(this,"update: " + current.title);							
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// An empty list hides the track lines and falls back to the station
							// image; loadCoverImage skips it if already shown.
							currentTitle.setVisibility(View.GONE);
							currentArtist.setVisibility(View.GONE);
							loadCoverImage(stationImage);
						}
					});
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (entity != null) {
				try {
					// The entity is consumed in finally so the HTTP connection is released even
					// after a failed read.
					entity.consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
	}

	/**
	 * Same URL as shown returns at once. A null URL shows the placeholder. A cached image is
	 * decoded on this thread; otherwise the download listener posts the bitmap or the placeholder
	 * to the UI thread. Every path that changes the cover ends in imageLoaded.
	 */
	private void loadCoverImage(final String url) {
		Tuba.log(this,"loadCoverImage: " + url + " | current: " + currentAlbumArtUrl);
		if (currentAlbumArtUrl != null && currentAlbumArtUrl.equals(url)) {			
			Tuba.log(this,"loadCoverImage: no change so just return");
			return;
		}
		if (url == null) { 
			btnCover.setImageResource(R.drawable.placeholder);
			currentAlbumArt.setImageResource(R.drawable.placeholder);
			currentAlbumArtUrl = null;
			imageLoaded();
		} else {
			currentAlbumArtUrl = url;
			// The old cover is cleared while the new one loads.
			currentAlbumArt.setImageDrawable(null);
			InputStream is = CacheManager.getBinaryByURL(this, url);
			if (is != null) {
				coverGenuine = BitmapFactory.decodeStream(is);
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The main view shows a reflected copy while coverGenuine keeps the plain bitmap
				// for the thumbnail.
				currentAlbumArt.setImageBitmap(BitmapReflection.addReflection(coverGenuine));
				imageLoaded();
			} else {
				ImageDownloader.getInstance().requestDownload(this, url, new ImageDownloaderListener() {
					@Override
					public void imageDownloaded(String url, final Bitmap bitmap) {
						runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								coverGenuine = bitmap;
								currentAlbumArt.setImageBitmap(BitmapReflection.addReflection(bitmap));
								imageLoaded();
							}
						});						
					}
					
					@Override
					public void imageDownloadFailed(String url, String message) {
						runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								currentAlbumArt.setImageDrawable(getResources().getDrawable(R.drawable.placeholder));
								imageLoaded();
							}
						});
					}
				});
			}
		}
	}

	/**
	 * Shoutcast track text comes from the poll, so only other stations read the service's current
	 * song. A null artist or title is shown as "".
	 */
	private void updateUI() {
		Tuba.log(this, "updateUI");
		currentStationTitle.setText(getStationTitleText());
		UIUtils.makeVisible(this, currentStationTitle);
		UIUtils.makeVisible(this, searchField);
		if (!shoutcastMode) {
			TubaPlaylistEntry entry = playbackService.getTubaCurrentSong();
			if (entry != null) {
				currentArtist.setText(entry.artist==null?"":entry.artist);
				currentArtist.setVisibility(View.VISIBLE);
				currentTitle.setText(entry.title==null?"":entry.title);
				loadCoverImage(entry.cover);
			}
		}
	}

	/**
	 * The common step once playback is live: observe the service, fill the text, drop the spinner,
	 * show the overlay and update the buttons.
	 */
	private void radioPlaying() {
		Tuba.log(this,"radioPlaying");
		playbackService.addObserver(this);
		updateUI();
		hideWait();
		showOverlay();
		refreshControlButtons();
	}
	
	/**
	 * Requires a connected playbackService. When logged out, only share and quality can show. When
	 * logged in: fav is hidden for stations opened from favourites and for TYPE_LIKE_ARTIST. The owner's
	 * station gets edit and skip but not fav or create. Other TYPE_LIKE_ARTIST stations offer create until
	 * the user has returned from the station editor. Shoutcast never offers create or edit.
	 */
	private void refreshControlButtons() {
		if (playbackService.isPaused()) {
			playButton.setBackgroundResource(R.drawable.btn_play);				
		} else {
			playButton.setBackgroundResource(R.drawable.btn_stop);
		}
		playButton.setEnabled(true);
		shareButton.setVisibility(View.VISIBLE);
		if (Tuba.getInstance().isLowQualitySupported()) {
			qualityButton.setVisibility(View.VISIBLE);
		} else {
			qualityButton.setVisibility(View.INVISIBLE);
		}
		// Spacers start GONE each time, so only the count below decides whether the left one takes
		// space.
		btnLeftSpacer.setVisibility(View.GONE);
		btnRightSpacer.setVisibility(View.GONE);
		if (Tuba.getInstance().getAccountAPI().isLogged()) {
			Tuba.log(this, "we're logged...");
			if (launchedFromFavs) {
				favButton.setVisibility(View.GONE);
			} else {
				favButton.setVisibility(View.VISIBLE);
			}
			if (stationType == PlaybackService.TYPE_LIKE_ARTIST) {
				favButton.setVisibility(View.GONE);
			}
			// Stations without an owner have a null stationUserId, which never equals the
			// logged-in user's id.
			if (Tuba.getInstance().getAccountAPI().getUserId().equals(stationUserId)) {
				Tuba.log(this, "... and we're in our station");				
				editStationButton.setVisibility(View.VISIBLE);
				skipButton.setVisibility(View.VISIBLE);
				favButton.setVisibility(View.GONE);
				createStationButton.setVisibility(View.GONE);												
			} else {
				skipButton.setVisibility(View.GONE);				
				Tuba.log(this, "... and we're NOT in our station");
				if (stationType == PlaybackService.TYPE_LIKE_ARTIST && !backFromStationEdit) {
					editStationButton.setVisibility(View.GONE);
					createStationButton.setVisibility(View.VISIBLE);
				} else {
					editStationButton.setVisibility(View.GONE);					
					createStationButton.setVisibility(View.GONE);					
				}					
			}
			if (shoutcastMode) {
				createStationButton.setVisibility(View.GONE);
				editStationButton.setVisibility(View.GONE);
			}
		} else {
			createStationButton.setVisibility(View.GONE);
			editStationButton.setVisibility(View.GONE);
			favButton.setVisibility(View.GONE);
			skipButton.setVisibility(View.GONE);
		}		
		// Left buttons are skip and share; right are fav, create, edit and quality. Logged in on
		// another user's TYPE_LIKE_ARTIST station with quality shown gives left 1 and right 2, so
		// the left spacer takes space. Logged out gives 1 and 1, so no spacer.
		int leftVisibleCounter = 0;
		int rightVisibleCounter = 0;
		if (skipButton.getVisibility() == View.VISIBLE) {
			leftVisibleCounter++;
		}
		if (shareButton.getVisibility() == View.VISIBLE) {
			leftVisibleCounter++;
		}
		if (favButton.getVisibility() == View.VISIBLE) {
			rightVisibleCounter++;
		}
		if (createStationButton.getVisibility() == View.VISIBLE) {
			rightVisibleCounter++;
		}
		if (editStationButton.getVisibility() == View.VISIBLE) {
			rightVisibleCounter++;
		}
		// Quality counts even when INVISIBLE, because an invisible view still takes its place in
		// the row.
		if (qualityButton.getVisibility() != View.GONE) {
			rightVisibleCounter++;
		}
		if (rightVisibleCounter - leftVisibleCounter > 0) {
			btnLeftSpacer.setVisibility(View.INVISIBLE);
		}
		Tuba.log(this, "left buttons: " + leftVisibleCounter + ", right: " + rightVisibleCounter);
		Tuba.log(this, "LeftSpacer: " + btnLeftSpacer.getVisibility());
		Tuba.log(this, "Skip: " + skipButton.getVisibility());
		Tuba.log(this, "Share: " + shareButton.getVisibility());
		Tuba.log(this, "Fav: " + favButton.getVisibility());
		Tuba.log(this, "Create: " + createStationButton.getVisibility());
		Tuba.log(this, "Edit: " + editStationButton.getVisibility());
		Tuba.log(this, "HQ: " + qualityButton.getVisibility());
		Tuba.log(this, "RightSpacer: " + btnRightSpacer.getVisibility());
	}

	/**
	 * A track ended; the view stays cleared behind the spinner until playbackStarted.
	 */
	@Override
	public void playbackCompleted() {
		resetUI();
		showWait();
	}

	/**
	 * The dialog cannot be cancelled and OK finishes the activity. It is stored in errorDialog so
	 * onPause can dismiss it and the Wi-Fi dialog does not stack on it.
	 */
	@Override
	public void playbackError(final String message) {
		Tuba.log(this, "[ERROR] " + message);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					hideWait();
					AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this);
					builder.setTitle(getString(R.string.app_name));
					builder.setMessage(message);
					builder.setCancelable(false);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					errorDialog = builder.create();
					errorDialog.show();
				}
			}
		});
	}

	@Override
	public void playbackPaused() {
		playButton.setBackgroundResource(R.drawable.btn_play);
	}

	/**
	 * Switches to the stop icon and brings up the full player view.
	 */
	@Override
	public void playbackStarted() {
		playButton.setBackgroundResource(R.drawable.btn_stop);
		radioPlaying();
	}

	/**
	 * The service reports duration, position and downloaded amount. The bar uses duration as its
	 * max, so position and downloaded draw as fractions of it. Shoutcast updates are ignored
	 * because the bar is gone there.
	 */
	@Override
	public void playbackUpdate(final int duration, final int position,
			final int downloaded, final short[] visualization) {
		if (!shoutcastMode) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setMax(duration);
					progressBar.setProgress(position);
					progressBar.setSecondaryProgress(downloaded);
	
					if (playbackService != null) {
						playbackService.isPlaying();
					}
				}
			});
		}
	}

	/**
	 * The list toggle appears only when there is something beyond the current track: more than one
	 * shoutcast entry, and never for TYPE_BEST_OF stations.
	 */
	@Override
	public void playlistChanged() {
		Tuba.log(this, "playlistChanged");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (shoutcastMode) {
					if (shoutcastPlaylist != null) {					
						playlistAdapter.setShoutcastPlaylist(shoutcastPlaylist);
						// Child 0 offers the list button and child 1 the cover button. A list of
						// one item, the current track, offers no list.
						if (viewFlipper.getDisplayedChild() == 0) {
							if (shoutcastPlaylist.size() > 1) {
								btnList.setVisibility(View.VISIBLE);
							}
							btnCover.setVisibility(View.INVISIBLE);
						} else {
							btnCover.setVisibility(View.VISIBLE);
							btnList.setVisibility(View.INVISIBLE);
						}
					}					
				} else {
					if (playbackService != null) {
						TubaPlaylist pls = playbackService.getTubaPlaylist();
						if (pls != null) {
							playlistAdapter.setTubaPlaylist(pls);
							if (viewFlipper.getDisplayedChild() == 0) {
								// Other stations show the list button whenever a playlist exists,
								// except TYPE_BEST_OF.
								if (stationType != PlaybackService.TYPE_BEST_OF) {
									btnList.setVisibility(View.VISIBLE);
								}
								btnCover.setVisibility(View.INVISIBLE);
							} else {
								btnCover.setVisibility(View.VISIBLE);
								btnList.setVisibility(View.INVISIBLE);
							}
						}
					}					
				}
			}
		});
	}
	
	/**
	 * Looked up by reflection so the class still loads where AudioManager lacks these methods. The
	 * fields then stay null and registration returns early.
	 */
	static private void initializeRemoteControlRegistrationMethods() {
		Tuba.log("PlaybackService","initializeRemoteControlRegistrationMethods");
		try {
			if (mRegisterMediaButtonEventReceiver == null) {
				mRegisterMediaButtonEventReceiver = AudioManager.class
						.getMethod("registerMediaButtonEventReceiver",
								new Class[] { ComponentName.class });
			}
			if (mUnregisterMediaButtonEventReceiver == null) {
				mUnregisterMediaButtonEventReceiver = AudioManager.class
						.getMethod("unregisterMediaButtonEventReceiver",
								new Class[] { ComponentName.class });
			}
		} catch (NoSuchMethodException e) {
			// Silently fail when the methods are not available.
		}
	}	
	
	/**
	 * A failure inside the invoked method is rethrown as its own RuntimeException or Error, and a
	 * checked cause is wrapped. An access failure is only logged.
	 */
	private void registerRemoteControl() {
		Tuba.log(this,"registerRemoteControl");
		try {			
			if (mRegisterMediaButtonEventReceiver == null) {
				return;
			}			
			mRegisterMediaButtonEventReceiver.invoke(mAudioManager,
					mRemoteControlResponder);
		} catch (InvocationTargetException ite) {
			/* unpack original exception when possible */
			Throwable cause = ite.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			} else {
				/* unexpected checked exception; wrap and re-throw */
				throw new RuntimeException(ite);
			}
		} catch (IllegalAccessException ie) {
			Log.e("PlaybackService", "unexpected " + ie);
		}
	}

	/**
	 * Mirrors registerRemoteControl for the unregister method, but prints an access failure to
	 * standard error.
	 */
	private void unregisterRemoteControl() {
		Tuba.log(this,"unregisterRemoteControl");
		try {
			if (mUnregisterMediaButtonEventReceiver == null) {
				return;
			}
			mUnregisterMediaButtonEventReceiver.invoke(mAudioManager,
					mRemoteControlResponder);
		} catch (InvocationTargetException ite) {
			/* unpack original exception when possible */
			Throwable cause = ite.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			} else {
				/* unexpected checked exception; wrap and re-throw */
				throw new RuntimeException(ite);
			}
		} catch (IllegalAccessException ie) {
			System.err.println("unexpected " + ie);
		}
	}
	
	/**
	 * Handles the Wi-Fi loss dialog. It holds the activity weakly so a dialog outliving it does
	 * not keep it alive. Yes resumes the service only if it is still paused; No finishes the
	 * activity.
	 */
	private static class NoWiFiDialogClickListener implements
			DialogInterface.OnClickListener {
		private WeakReference<PlayerActivity> playerActivity;

		public NoWiFiDialogClickListener(PlayerActivity activity) {
			playerActivity = new WeakReference<PlayerActivity>(activity);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case AlertDialog.BUTTON_POSITIVE:
				if (playerActivity.get() != null) {
					PlaybackService service = playerActivity.get().playbackService;
					if (service != null && service.isPaused()) {
						service.resume();
					}
				}
				break;
			case AlertDialog.BUTTON_NEGATIVE:
				if (playerActivity.get() != null) {
					playerActivity.get().finish();
				}
				break;
			}
		}

	}	

	/**
	 * At most one dialog is shown: nothing happens while errorDialog is showing. The new dialog is
	 * stored in errorDialog so onPause dismisses it.
	 */
	@Override
	public void playbackPausedByWiFiLoss() {
		Tuba.log(this, "playbackPausedByWiFiLoss");
		if (errorDialog == null || !errorDialog.isShowing()) {
	        final NoWiFiDialogClickListener listener = new NoWiFiDialogClickListener(this);
			runOnUiThread(new Runnable() {
	        	@Override
	        	public void run() {	        		
					if (!isFinishing()) {
						hideWait();
						AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this);
						builder.setTitle(R.string.app_name);
						builder.setMessage(R.string.no_wifi_continue);
						builder.setCancelable(false);
						builder.setPositiveButton(R.string.yes, listener);
						builder.setNegativeButton(R.string.no, listener);						
						errorDialog = builder.create();
						errorDialog.show();
					}
	        	}
	        });
		}
	}	
	
    /**
     * Dismisses but keeps the instance for reuse, and does nothing if none was ever created.
     */
    public void hideProgress() {
    	if (progressDialog != null) {
    		progressDialog.dismiss();
    	}
    }
    
    /**
     * Reuses one dialog for all calls. A dialog already showing is closed and reopened with the
     * new caption, except during a numbered createNewStation retry, where it stays up. With
     * onCancel the back key cancels it and runs the runnable; without it the dialog cannot be
     * cancelled.
     */
    public void showProgress(String caption, final Runnable onCancel) {
    	if (progressDialog == null) {
    		progressDialog = new ProgressDialog(this);
    	} else if (progressDialog.isShowing() && newStationCounter == 0) {
    		progressDialog.dismiss();
    	}
    	if (onCancel != null) {
    		progressDialog.setCancelable(true);
    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					onCancel.run();
				}
			});
    	} else {
    		progressDialog.setCancelable(false);
    	}
		progressDialog.setMessage(caption);
		progressDialog.show();
    }

    /**
     * Resolves a string resource caption and defers to the String overload.
     */
    protected void apiCallWithProgress(int caption, final AccountAPI.AccountAPICall call) {
    	apiCallWithProgress(getString(caption), call);
    }
    
    /**
     * The dialog is shown before call.start() so a call that finishes at once still has a dialog
     * for hideProgress. Cancelling the dialog cancels the call.
     */
    protected void apiCallWithProgress(String caption, final AccountAPI.AccountAPICall call) {
    	showProgress(caption, new Runnable() {
			@Override
			public void run() {
				if (call != null) {
					call.cancel();
				}
			}
		});
    	call.start();
    }

	@Override
	public void onStart() {
		super.onStart();
		// onStartSession here pairs with onEndSession in onStop, so each visible period forms one
		// session.
		FlurryAgent.onStartSession(this, Tuba.FLURRY_KEY);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Invoked by the cover's click listener set in onCreate.
	 */
	protected void coverClicked() {
		// Hook for subclasses; does nothing by default
	}

}
