/*
 * Runs the app's main tab screen. It builds tabs from a resource list, wires the search field, the
 * now-playing button and a JavaScript-driven banner WebView, and sends push notification extras on
 * to the player. onCreate registers for push first, because the notificationsManager it creates
 * supplies the API credentials and ad ids used later. It then shows either a welcome dialog or a
 * no-WiFi dialog, and each of those ends in prepareTabs. onResume repeats that gating, refreshes
 * the now-playing button and consumes incomingIntent once. Shared state lives in flags on the Tuba
 * singleton and in the "last_played" preferences, which openStationFromPush writes and the
 * now-playing button reads.
 */
package fm.tuba.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.garlaro.android.commons.ImageDownloader;
import com.garlaro.android.commons.StringDownloader;
import com.garlaro.android.commons.StringDownloaderListener;
import com.garlaro.android.commons.UIUtils;
import com.garlaro.android.ui.TabStyleWrapperFactory;

import fm.tuba.core.api.DataSources;
import fm.tuba.core.api.StationsListEntity;
import fm.tuba.core.notification.NotificationsManager;
import fm.tuba.core.notification.PushServerUtilities;

public class MainActivity extends TabActivity {
	
	protected static final String LOG_TAG = null;
	
	private static final String TAB_RADIOS = "tab_radios";
	private static final String TAB_GENRES = "tab_genres";
	private static final String TAB_ARTISTS = "tab_artists";
	private static final String TAB_USERS_STATIONS = "tab_user_stations";
	private static final String TAB_MY_TUBA = "tab_my_tuba";
	private static final String TAB_SETTINGS = "tab_settings";
	private static final String TAB_MORE = "tab_more";
	
	/**
	 * Filled by createTabs from R.array.tabs_list. Entry order sets tab order, and entries
	 * matching none of the TAB_ constants are skipped without a tab.
	 */
	private static String[] tabs_array;
	
	private TabHost.TabSpec 	tabTuba;
	private TabHost.TabSpec 	tabGenres;
	private TabHost.TabSpec 	tabArtists;
	private TabHost.TabSpec 	tabUserStations;
	private TabHost.TabSpec 	tabMyTuba;
	private TabHost.TabSpec 	tabMore;
	private TabHost.TabSpec 	tabSettings;
	
	private TextView		searchField;
	private TabHost 			tabHost;
	
	/**
	 * Holds the launching intent, or the one passed to onNewIntent. createTabs reads it to decide
	 * autoStart, and onResume hands it to parseNotificationIntent and then sets it to null.
	 */
	private Intent incomingIntent;
	
	/**
	 * Guards prepareTabs, which can be reached from onCreate, onResume and both dialogs' buttons,
	 * so that tabs and listeners are built only once.
	 */
	private boolean tabsPrepared;
	
	private NotificationsManager 	notificationsManager;	
	private PushServerUtilities pushServerUtilities;
	/**
	 * Read from R.bool.simple_menu in onCreate; picks the menu resource that onCreateOptionsMenu
	 * inflates.
	 */
	private boolean simpleMenu = false;
	
	protected ProgressDialog progressDialog;
	protected Activity theActivity;
	/**
	 * The station-info download in progress. Callbacks set it to null when they finish, and
	 * cancelling the progress dialog cancels it through cancelDownload.
	 */
	protected StringDownloader downloader;
	private Dialog noWiFiMessage;
	private AlertDialog welcomeMessage;
	
	private Button nowPlaying;


	/**
	 * Exposed to the banner page under the name "Android" by onCreate, so page script can report
	 * whether a banner exists.
	 */
	public class CustomJavaScriptInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        CustomJavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * Called from the banner page's JavaScript.
         * @param banXx id of the banner; "undefined" when there is none, which hides the banner
         */
         @SuppressWarnings("unused")
         @JavascriptInterface
         public void bannerCheck(final String banXx) {
            // JavaScript bridge calls arrive off the UI thread, so all view changes are posted to
            // it.
            runOnUiThread(new Runnable(){
                public void run() {
                	 if ("undefined".equals(banXx)) {
                		 adBanner.setVisibility(View.GONE);                       	 
                	 } else {
                		 adBanner.setVisibility(View.VISIBLE);
                    	 adWebView.setVisibility(View.VISIBLE);                       		 
                	 }
                	 // The loading spinner is hidden in both branches once the page has answered.
                	 adProgress.setVisibility(View.GONE);
                }
            });
        }
    }

	/**
	 * Banner views; they are looked up in onCreate after setContentView and are null before that.
	 */
	private RelativeLayout adBanner;
	private ProgressBar adProgress;
	private WebView adWebView;


    /**
     * Adds one tab per recognised entry of tabs_list, in list order. For example, {tab_radios,
     * tab_settings} yields two tabs, radios first. Each tab is then styled, and a listener is
     * attached that switches orientation and search field visibility per tab.
     */
    @SuppressWarnings("unused")
	private void createTabs() {
        tabHost = getTabHost();
        tabHost.getTabWidget().setBackgroundColor(Color.BLACK);
        tabs_array = getResources().getStringArray(R.array.tabs_list);
        for (int idx = 0; idx < tabs_array.length; idx++) {
        	String tab_type = tabs_array[idx];
        	if (TAB_RADIOS.equals(tab_type)) {
        		tabTuba = tabHost.newTabSpec(TAB_RADIOS);
        		tabTuba.setIndicator(getString(R.string.tuba_stations), getResources().getDrawable(R.drawable.ic_tab_radio_selector));
        		Intent tubaIntent = new Intent(this, TubaStationsActivity.class);
        		// autoStart becomes false only when the launching intent has a pushData extra.
        		// That push is handled by onResume through openStationFromPush.
        		boolean autoStart = true;
        		if (incomingIntent != null) {
        			Bundle extras = incomingIntent.getExtras();
        			if (extras != null ) {
        				if (extras.containsKey("pushData")) {
        					autoStart = false;
        				}
        			}
        		}
        		tubaIntent.putExtra("autoStart", autoStart);
        		tabTuba.setContent(tubaIntent);
        		tabHost.addTab(tabTuba);
        	} else if (TAB_GENRES.equals(tab_type)) {	
        		tabGenres = tabHost.newTabSpec(TAB_GENRES);
        		tabGenres.setIndicator(getString(R.string.genres), getResources().getDrawable(R.drawable.ic_tab_genres_selector));
        		Intent genresIntent = new Intent(this, GenresStationsActivity.class);
        		tabGenres.setContent(genresIntent);
        		tabHost.addTab(tabGenres);
        	} else if (TAB_ARTISTS.equals(tab_type)) {		
        		tabArtists = tabHost.newTabSpec(TAB_ARTISTS);
        		tabArtists.setIndicator(getString(R.string.artists), getResources().getDrawable(R.drawable.ic_tab_artists_selector));
        		Intent artistsIntent = new Intent(this, ArtistsStationsActivity.class);
        		tabArtists.setContent(artistsIntent);
        		tabHost.addTab(tabArtists);	
        	} else if (TAB_USERS_STATIONS.equals(tab_type)) {	
        		tabUserStations = tabHost.newTabSpec(TAB_USERS_STATIONS);
        		tabUserStations.setIndicator(getString(R.string.users_stations),getResources().getDrawable(R.drawable.ic_tab_usersstations_selector));
        		Intent userStationsIntent = new Intent(this, UsersStationsActivity.class);
        		tabUserStations.setContent(userStationsIntent);
        		tabHost.addTab(tabUserStations);	
        	} else if (TAB_MY_TUBA.equals(tab_type)) {		
        		tabMyTuba = tabHost.newTabSpec(TAB_MY_TUBA);
        		tabMyTuba.setIndicator(getString(R.string.my_tuba), getResources().getDrawable(R.drawable.ic_tab_mytuba_selector));
        		Intent myTubaIntent = new Intent(this, MyTubaActivity.class);
        		tabMyTuba.setContent(myTubaIntent);
        		tabHost.addTab(tabMyTuba);		
        	} else if (TAB_SETTINGS.equals(tab_type)) {	
        		tabSettings = tabHost.newTabSpec(TAB_SETTINGS);
        		tabSettings.setIndicator(getString(R.string.settings), getResources().getDrawable(R.drawable.ic_menu_preferences));
        		Intent settingsIntent = new Intent(this, PreferencesActivity.class);
        		tabSettings.setContent(settingsIntent);
        		tabHost.addTab(tabSettings);		
        	} else if (TAB_MORE.equals(tab_type)) {	
        		tabMore = tabHost.newTabSpec(TAB_MORE);
        		tabMore.setIndicator(getString(R.string.more), getResources().getDrawable(R.drawable.ic_menu_more));
        		Intent moreIntent = new Intent(this, MoreActivity.class);
        		tabMore.setContent(moreIntent);
        		tabHost.addTab(tabMore);		
        	}
        }

        // The wrapper style is applied first. The loop below runs afterwards, so its background
        // and title settings win wherever both touch the same property.
        TabStyleWrapperFactory.getTabStyleWrapper().setStyle(this, tabHost.getTabWidget());
        for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
        	View child = tabHost.getTabWidget().getChildTabViewAt(i);
        	child.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_indicator));
        	// Some tab layouts may lack a title view, hence the null check before recolouring.
        	TextView tv = (TextView) child.findViewById(android.R.id.title);
	        if (tv != null) {
	        	tv.setTextColor(Color.WHITE);
	        	tv.setTextSize(11.0f);
	        }
        }
        
        // The My Tuba tab allows sensor rotation and hides the search field. Every other tab locks
        // portrait and shows the field, unless it is currently INVISIBLE.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				Tuba.log(this,"onTabChanged: " + tabId);
				if (TAB_MY_TUBA.equals(tabId)) {				
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					if (searchField.getVisibility() != View.GONE) searchField.setVisibility(View.GONE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					if (searchField.getVisibility() != View.INVISIBLE ) searchField.setVisibility(View.VISIBLE);
				}
			}
		});       
        
    }    
    
    /**
     * Hides the search field and unlocks orientation while the system search UI is up. The dismiss
     * listener set in bindSearchUI restores portrait and the field.
     */
    @Override
    public boolean onSearchRequested() {
		Tuba.log(this,"onSearchRequested");
    	UIUtils.makeInvisible(this, searchField);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    	return super.onSearchRequested();
    }
    
    /**
     * Needs the inflated layout, so it runs only from prepareTabs, after setContentView. The field
     * is made non-focusable so a tap reaches the click listener and opens system search instead of
     * editing the text.
     */
    private void bindSearchUI() {
    	final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    	searchManager.setOnDismissListener(new SearchManager.OnDismissListener() {
			@Override
			public void onDismiss() {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				UIUtils.makeVisible(MainActivity.this, searchField);
			}
		});
        searchField = (TextView) findViewById(R.id.search_field);
        searchField.setFocusable(false);
        searchField.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				onSearchRequested();
			}
        });
    }

    /**
     * Order matters here: pushServerRegister must run before the DataSources credential calls, and
     * setContentView must run before any findViewById.
     */
    @Override
    @SuppressLint("JavascriptInterface")
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        theActivity = this;
        Tuba.log(this,"onCreate");
        simpleMenu = getBaseContext().getResources().getBoolean(R.bool.simple_menu);        
        pushServerRegister();
        incomingIntent = getIntent();
        
        DataSources.setStreamingSourceUrl(getString(R.string.stations_list));
        DataSources.setStationsArtistsRecommended(getString(R.string.data_source_stations_artists_recommended));
        DataSources.setStationsGenresRecommended(getString(R.string.data_source_stations_genres_recommended));

        // Depends on notificationsManager having been set by pushServerRegister above; moving
        // these lines earlier would throw a NullPointerException.
        DataSources.setApiLogin(getString(notificationsManager.getSupportedService().getApiLoginResourceId()));
        DataSources.setApiPassword(getString(notificationsManager.getSupportedService().getApiPasswordResourceId()));
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.main);
		
		adBanner = (RelativeLayout) findViewById(R.id.ad_banner);
		adProgress = (ProgressBar)findViewById(R.id.ad_loading);
        adWebView = (WebView) findViewById(R.id.ad_webView);
        adWebView.getSettings().setJavaScriptEnabled(true);
        // The name "Android" must match the object used in the script call in onPageFinished.
        adWebView.addJavascriptInterface(new CustomJavaScriptInterface(this), "Android");
        adWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            	// Once the banner page has loaded, passes its entry for slot 101 (the slot placed
            	// in showIndexAd's HTML) to bannerCheck. A value of "undefined" hides the banner.
            	adWebView.loadUrl("javascript:Android.bannerCheck(banXxByPoz[101]);");
            }
            @Override
           public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            	// Any load error hides the whole banner area.
            	adBanner.setVisibility(View.GONE);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// Hands every link the banner opens to an external ACTION_VIEW activity and
            	// returns true, so the WebView does not navigate. If starting it throws, the
            	// exception is printed and false lets the WebView load the URL itself.
            	boolean override = false;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    override = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } 
                return override;
            }
        });

		// On first run, the welcome dialog's buttons lead to the tabs. Otherwise checkWifi
		// decides: while a no-WiFi message is pending, the tabs wait for that dialog's OK button.
		if (!Tuba.getInstance().isWelcomeMessageShown()) {
			showWelcomeMessage();
		} else {
			if ( checkWifi() ) {
				prepareTabs();
		    }
		}  
		
	    // Starts the ad activity on top while the showAd flag is set; the next onResume clears
	    // that flag.
	    if (Tuba.getInstance().isShowAd()) {
	    	Tuba.log(this,"start ad activity");
	    	startActivity(new Intent(this, AdActivity.class));
	    }
    }
    
    /**
     * Idempotent through tabsPrepared, because several callers may reach it in one session.
     */
    private void prepareTabs() {
    	if (!tabsPrepared) {
	    	tabsPrepared = true;
	        createTabs();
	        bindSearchUI();
	    	// nowPlaying is assigned only here, so updateNowPlayingVisibility is only called once
	    	// tabsPrepared is true.
	    	nowPlaying = ((Button) findViewById(R.id.header_right_button));
	    	nowPlaying.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
	                 Intent intent = new Intent(MainActivity.this, PlayerActivity.class);
	                 // When nothing is playing, the last played station is copied from preferences
	                 // into the extras. StationType falls back to -1 because openStationFromPush
	                 // skips storing it when it is -1. While playing, the player opens with no
	                 // extras.
	                 if (!Tuba.getInstance().isPlaying()) {
	                	 SharedPreferences sp = MainActivity.this.getSharedPreferences("last_played", Context.MODE_PRIVATE);
	                	 if (sp.contains("StationId")) {
	                		 Bundle bundle = new Bundle();
	                         bundle.putString("StationId", sp.getString("StationId", null));
	                         bundle.putString("StationUserId", sp.getString("StationUserId", null));
	                 		 bundle.putString("StationTitle", sp.getString("StationTitle", null));
	                 		 bundle.putInt("StationType", sp.getInt("StationType", -1));
	                 		 bundle.putString("StationImage", sp.getString("StationImage", null));
	                 		 bundle.putString("StationUsername", sp.getString("StationUsername", null));
	                 		 bundle.putString("StationPid", sp.getString("StationPid", null));
	                 		 intent.putExtras(bundle);
	                	 }
	                 }
	                 startActivity(intent);				
				}
			});
    	}
    }
    
    
    /**
     * An intent with EXIT set to true finishes the activity. Any other intent is stored so the
     * onResume that follows can parse its notification extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	incomingIntent = intent;
    	if (shouldExit(intent)) {
    		finish();
    	} else {
    		setIntent(intent);
    	}
    }

    private boolean shouldExit(Intent intent) {
    	// Returns false when there are no extras, and also when the EXIT key is missing, since
    	// getBoolean then yields false.
    	return intent.getExtras() != null && intent.getExtras().getBoolean("EXIT");
    }
    
    /**
     * Fails early with a configuration message naming the missing value, e.g. "SENDER_ID".
     */
    private void checkNotNull(Object reference, String name) {
        if (reference == null) {
            throw new NullPointerException(getString(R.string.push_error_config, name));
        }
    }
    /**
     * Creates notificationsManager, which the rest of onCreate depends on. A manifest check
     * failure is only logged. A null or empty registration id triggers register(). An id not yet
     * known to the server is sent by a PushServerUtilities task. Otherwise the id is just stored
     * through setRegID.
     */
    private void pushServerRegister() {
    		
    		notificationsManager = NotificationsManager.getInstance(this);
            final String senderId = getString(notificationsManager.getSupportedService().getSenderIdResourceId());
        	checkNotNull(senderId, "SENDER_ID");
    		try {
    			notificationsManager.checkManifest();
    		} catch (Throwable ex) {
    			Log.v(getClass().getName(), "GCM. NOT SUPPORTED!");
    		}
    		Tuba.log(this,"Sender id "+senderId);
	        final String regId = notificationsManager.getRegistrationId();

	        // Null and an empty string are both treated as not registered.
	        if (regId == null || regId.equals("")) {
	        	notificationsManager.register();
	        } else {
	        	boolean registered = notificationsManager.isRegisteredOnServer();
	        	if (!registered) {
	        		Tuba.log("** pushAndroidActivity **", regId);
	                pushServerUtilities = new PushServerUtilities(this);
	                pushServerUtilities.execute(new String[]{regId});
	            } else {
	                PushServerUtilities.setRegID(this, regId);
	            }
	            Tuba.log("** pushAndroidActivity **", "Already registered "+ regId);
	        }
    }
    
    private boolean hasLastPlayedData() {
    	// True when the "last_played" preferences hold a StationId, as written by
    	// openStationFromPush.
    	return (this.getSharedPreferences("last_played", Context.MODE_PRIVATE).contains("StationId"));
    }

    @Override
	public void onResume() {
		super.onResume();
		Tuba.log(this,"onResume");
		// When coming back from the ad activity, the flag is cleared and the rest is skipped,
		// including intent parsing. incomingIntent is then kept for the next resume.
		if (Tuba.getInstance().isShowAd()) {
			Tuba.getInstance().setShowAd(false);
		} else {
			// The index banner is loaded only while the showIndexAd flag is set; otherwise the
			// banner area stays hidden.
			if (Tuba.getInstance().isShowIndexAd()) {
				showIndexAd();
			} else {
				adBanner.setVisibility(View.GONE);
			}
			// Once the welcome has been shown, tab building waits on checkWifi. While it has not
			// been shown, tabs are prepared directly.
			if (Tuba.getInstance().isWelcomeMessageShown()) {
				if (checkWifi()) {
					if (tabsPrepared) {
						updateNowPlayingVisibility();
					} else {
						prepareTabs();
					}
				}
			} else {
				if (tabsPrepared) {
					updateNowPlayingVisibility();
				} else {
					prepareTabs();
				}
			}
			// Cleared after parsing so the same notification is not handled again on later
			// resumes.
			if (incomingIntent != null) {
				parseNotificationIntent(incomingIntent);
				incomingIntent = null;
		    }
		}
	}
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
		// Errors from the notifications manager teardown are swallowed so destruction completes.
		try {
			notificationsManager.onDestroy();
		} catch (Throwable e) {}
    }
    
    /**
     * Cancels the notification whose index came with the intent. If pushData is present, it opens
     * the pushed station, removes the extra and sets a data URI built from the current time, so
     * each handled intent carries a different data value.
     */
    private void parseNotificationIntent(Intent intent) {
    	Bundle extras = intent.getExtras();
    	if (extras != null ) {
    		if (extras.containsKey("notification_index")) {
    			NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	  	    	mNotificationManager.cancel(extras.getInt("notification_index"));
    		}
    		if (extras.containsKey("pushData")) {
    			LocalNotificationMessage pushData = extras.getParcelable("pushData");
    			parsePushData(pushData);
    			intent.removeExtra("pushData");
    			intent.setData(Uri.parse("something://" + System.currentTimeMillis())); 
    		}

    	}    	
    }
    
    private void parsePushData(LocalNotificationMessage pushData) {
    	// Both fields are needed to build the station-info URL. Anything thrown while opening is
    	// printed, not rethrown.
    	if (pushData.radio_xx != null && pushData.radio_type != null) {
    		try {
	      		openStationFromPush(pushData.radio_xx, pushData.radio_type);	      		
	      		} catch (Throwable ex) {
	      			ex.printStackTrace();
	      		}
    	}
    }
    
    protected void cancelDownload() {
  		if (downloader != null) {
  			downloader.cancel();
  		};
    }
    
    protected void hideProgress() {
    	if (progressDialog != null) progressDialog.dismiss();
    }
    
    /**
     * Creates a fresh cancelable, indeterminate dialog on each call. Cancelling it with back stops
     * the current download through cancelDownload.
     */
    protected void showProgress() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setMessage(getResources().getText(R.string.please_wait));
		progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {			
			@Override
			public void onCancel(DialogInterface arg0) {		  		
		  		cancelDownload();
			}
		});
		progressDialog.show();
	}

	/**
	 * Does nothing while offline. Otherwise it downloads station info, takes the first station,
	 * saves it as "last_played" and opens PlayerActivity with the same fields as extras.
	 */
	public void openStationFromPush(String xx, String radioType) {
		if (Tuba.getInstance().isOnline()) {
			showProgress();
			downloader = new StringDownloader();
			downloader.start(DataSources.getStationInfoUrl(xx, radioType), new StringDownloaderListener() {
	
				@Override
				public void stringDownloaded(String data) {
					StationsListEntity stationsList = new StationsListEntity(data, true);
					// An empty result only hides the progress dialog; no player is opened.
					if ( stationsList.getSize() > 0 ) {
	
						StationsListEntity.Station station = stationsList.getStation(0);
						// Pending image downloads are cancelled before switching to the player.
						ImageDownloader.getInstance().cancelTasks();
						
						SharedPreferences sp = theActivity.getSharedPreferences("last_played", Activity.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();  
						// Clearing first stops an older station's keys from surviving. For
						// example, a previous StationType remains absent when the new station's
						// type is -1.
						editor.clear();  
						editor.putString("StationId", station.id);
						editor.putString("StationUserId", station.userId);
						if (station.type != -1) editor.putInt("StationType", station.type);
						editor.putString("StationTitle", station.name);
						editor.putString("StationImage", station.image);
						editor.putString("StationUsername", station.userName);
						editor.putString("StationPid", station.pid);
						editor.commit();
	
						Intent intent = new Intent(theActivity, PlayerActivity.class);
	 
	                     Bundle bundle = new Bundle();
	                     bundle.putString("StationId", station.id);
	                     bundle.putString("StationUserId", station.userId);
	                     if (station.type != -1) bundle.putInt("StationType", station.type);
	                     bundle.putString("StationTitle", station.name);
	                     bundle.putString("StationUsername", station.userName);
	                     bundle.putString("StationPid", station.pid);
	                     // Only the bundle gets the string "null" for a missing image. The
	                     // preferences were already committed with the original value.
	                     if (station.image == null) station.image =  "null";
	                     bundle.putString("StationImage", station.image);

	                     intent.putExtras(bundle);	
						
	                     String playingStationString = getResources().getString(R.string.now_play).replace("_STATION_NAME_", station.name);
	                     
						hideProgress();
						downloader = null;
						
						theActivity.startActivity(intent);
						
						} else {
								downloader = null;
			  	    			hideProgress();
			  	    			downloader = null;
			  	    		}

				}

				@Override
				public void stringDownloadError(String message) {
					hideProgress();
					downloader = null;
				}
			});
		}
	}
    
    /**
     * Returns false exactly once per raised flag: it shows the dialog and lowers the flag, so the
     * next call returns true. The tabs then come from that dialog's OK button.
     */
    private boolean checkWifi() {
		boolean showTubeMenu = true;
		if (Tuba.getInstance().isShowNoWiFiMessage()) {
			showNoWifiMessage();
			Tuba.getInstance().setShowNoWiFiMessage(false);
			showTubeMenu = false;
		}
		return showTubeMenu;
    }
    
    /**
     * Builds an HTML page for banner slot 101 from the supported service's app and partner ids and
     * loads it into the banner WebView. onPageFinished then calls bannerCheck.
     */
    private void showIndexAd() {
    	Tuba.log(this,"showIndexAd");
    	// The current time is appended to each request URL, so each load sends different URLs.
    	long timestamp = System.currentTimeMillis();
    	String ad_app_id = getString(notificationsManager.getSupportedService().getAdAppIdResourceId());
        String ad_id = getString(notificationsManager.getSupportedService().getAdPartnerIdResourceId());
    	String	html = "<html><head>" +
    	                 "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />" +
    					 "<script type=\"text/javascript\" src=\"https://ad.adview.pl/ad/GetBanJson.servlet?dir=/" + ad_app_id + "/&jsp=30&dx=" + ad_id + "&typ=mobi&t=" + timestamp + "\"></script>" +
    					 "<script type=\"text/javascript\" src=\"https://bi.adview.pl/info/adserver/adserverStatic.js\"></script>" +
    					 "<style type=\"text/css\">" +
    					 "body {background-color: #000;}" +
    					 " .reklama { padding: 5px 0;border: 0 none; text-align: center;}" +
    					 " .reklama a { display: inline-block;}" +
    					 ".banTypeImage {display: block;height: auto;max-width: 300px;width: 100%;}" +
    					 "</style>" +
    					 "</head>" +
    					 "<body>" +
    					 "<div class=\"reklama\" id=\"banP101\">" +
    					 "<script>adview.putBan(101);</script>" +
    					 "<noscript>" +
    					 "<a href=\"http://ad.adview.pl/ad/reloadwww?dir=/" + ad_app_id + "/&jsp=30&dx=" + ad_id + "&typ=101&nr=1&mb=1&t=" + timestamp + " \"><img src=\"http://ad.adview.pl/ad/GetBanMb?dir=/" + ad_app_id + "/&jsp=30&dx=" + ad_id + "&typ=101&cre=img&nr=1&t=" + timestamp + "\" border=\"0\" alt=\"\" /></a>" +
    					 "</noscript>" +
    					 "</div>" +
    					 "<script type=\"text/javascript\" src=\"https://bi.adview.pl/info/mobi/adserver.js\"></script>" +
    					 "</body></html>";
    	// With a null base URL the page has no origin of its own; its scripts come from the
    	// absolute URLs above.
    	adWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	 	super.onCreateOptionsMenu(menu);
	 	MenuInflater inflater = getMenuInflater();
	 		// Returning true below makes the inflated menu appear.
	 		if (simpleMenu) {
	 			inflater.inflate(R.menu.simple_menu, menu);
	 		} else {
	 			inflater.inflate(R.menu.menu, menu);
	 		}
	 	   return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
 	   boolean rv = true;
 	   // The three known items open their activities and report the item as handled. Any other id
 	   // goes to the superclass.
 	   switch (item.getItemId()) {
 		   case R.id.menu_info: {
 			  startActivity(new Intent(this, AboutActivity.class));
 			   break;
 		   }
 		   case R.id.menu_settings: {
 			   startActivity(new Intent(this, PreferencesActivity.class));
 			   break;
 		   }
 		   case R.id.menu_more: {
 			   startActivity(new Intent(this, MoreActivity.class));
 			   break;
 		   }
 		   default: {
 			   rv = super.onOptionsItemSelected(item);
 		   } 
 	   }
 	   return rv;
    }
    
    private void showNoWifiMessage() {
    	Tuba.log(this,"showNoWifiMessage");
        // A new dialog is built only when none exists or the last one is closed. It cannot be
        // cancelled, so only OK dismisses it, and OK builds the tabs.
        if ( noWiFiMessage == null || !noWiFiMessage.isShowing() ) {
        	AlertDialog.Builder ab = new AlertDialog.Builder(this);
        	ab.setTitle(getString(R.string.app_name));
        	ab.setMessage(getString(R.string.no_wifi));
        	ab.setIcon(R.drawable.icon);
        	ab.setCancelable(false);
	        ab.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	                  public void onClick(DialogInterface dialog, int which) {
	                	  prepareTabs();
	                  }
	        });
	        noWiFiMessage = ab.create();
	        noWiFiMessage.show();
        }
    }
    
    private void showWelcomeMessage() {
    	Tuba.log(this,"showWelcomeMessage");
    	// While the welcome dialog is showing, a second call does nothing.
    	if (welcomeMessage != null && welcomeMessage.isShowing()) {
    		Tuba.log(this,"is or was visible");
    	} else {
        	AlertDialog.Builder ab = new AlertDialog.Builder(this);
        	ab.setTitle(getString(R.string.app_name));
        	ab.setMessage(getString(R.string.welcome_message));
        	ab.setIcon(R.drawable.icon);
        	ab.setCancelable(false);
	        // OK marks the welcome as shown and builds the tabs, subject to the WiFi message.
	        ab.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	                  public void onClick(DialogInterface dialog, int which) {
	                	  Tuba.getInstance().setWelcomeMessageShown(true);
	                	  if ( checkWifi() ) {
	                		  prepareTabs();
	                  	  }
	                  }
	        });
	        // Info also marks the welcome as shown but opens About instead. The tabs are built by
	        // onResume on return, through checkWifi.
	        ab.setNeutralButton(getString(R.string.info), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
              	  Tuba.getInstance().setWelcomeMessageShown(true);
              	  startActivity(new Intent(MainActivity.this, AboutActivity.class));		              	  
                }
	        });
	        welcomeMessage = ab.create();
	        welcomeMessage.show();
    	}
    }    
    
    /**
     * May return null before showWelcomeMessage has run.
     */
    public AlertDialog getWelcomeMessage() {
    	return welcomeMessage;
    }
    
    @Override
    public void onPause() {
		super.onPause();
		Tuba.log(this,"onPause");
    }
    
    /**
     * Playing wins over recently played. When neither applies, the button is INVISIBLE, so it
     * keeps its layout space.
     */
    private void updateNowPlayingVisibility() {
    	boolean isPlaying = Tuba.getInstance().isPlaying();
    	boolean playedRecently = hasLastPlayedData();
    	
    	if (isPlaying) {
    		nowPlaying.setBackgroundResource(R.drawable.btn_now_playing);
    		nowPlaying.setVisibility(View.VISIBLE);    		
    	} else if (playedRecently) {
    		nowPlaying.setBackgroundResource(R.drawable.btn_recently_played);
    		nowPlaying.setVisibility(View.VISIBLE);
    	} else {
    		nowPlaying.setVisibility(View.INVISIBLE);    		
    	}
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets both ad flags, which onCreate and onResume read later to show the ad activity
		// and the banner.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			Tuba.log(this,"back button pressed");
	    	Tuba.getInstance().setShowAd(true);
	    	Tuba.getInstance().setShowIndexAd(true);
	    }
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    public void onStart() {
        super.onStart();
        // Starts the analytics session; onStop ends it, keeping the calls paired per start and
        // stop.
        FlurryAgent.onStartSession(this, Tuba.FLURRY_KEY);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }	
}
