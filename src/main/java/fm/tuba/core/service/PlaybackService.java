/*
 * Streams audio through one shared MediaPlayer, either song by song from a downloaded playlist or
 * as a continuous shoutcast stream, and runs as a bound Android service. playTuba and
 * playShoutcast store the station fields, set the connecting flag and prepare the player
 * asynchronously on worker threads. onPrepared then marks the player prepared, calls play and
 * starts a progress thread, and onCompletion either reconnects the stream or fetches the next
 * song. Registered observers get callbacks for start, pause, completion, errors, playlist changes
 * and progress, and a null entry in the observer list makes error paths show a notification. Wake
 * and WiFi locks are held while playing, phone calls and WiFi loss pause playback, and the
 * volatile destroying flag, set first in onDestroy, makes worker threads return early.
 */
package fm.tuba.core.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import fm.tuba.core.PlayerActivity;
import fm.tuba.core.R;
import fm.tuba.core.Tuba;
import fm.tuba.core.api.DataSources;
import fm.tuba.core.api.TubaPlaylist;
import fm.tuba.core.api.TubaPlaylist.TubaPlaylistEntry;
import fm.tuba.core.api.TubaSession;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * createMediaPlayer registers this instance as all five player listeners, so every prepare,
 * buffering, completion, error and info callback lands here.
 */
public class PlaybackService
		extends Service
		implements
			OnPreparedListener,
			OnBufferingUpdateListener,
			OnCompletionListener,
			OnErrorListener,
			OnInfoListener {
	
	/**
	 * Created in onCreate and handed out unchanged by every onBind call.
	 */
	public IBinder binder;
	
	/**
	 * Passed as the playlist type to TubaPlaylist; getTypeFromDataSource produces every value here
	 * except TYPE_LIKE_ARTIST.
	 */
	public final static int TYPE_LIKE_ARTIST = 0;
	public final static int TYPE_USERS = 1;
	public final static int TYPE_SHOUTCAST = 2;
	public final static int TYPE_BEST_OF = 3;
	public final static int TYPE_GENRE = 4;
	
	/**
	 * Milliseconds. resume plays straight from the buffer when the pause lasted no longer than
	 * this.
	 */
	private final static int RESUME_REWIND_TIME = 3000;
	/**
	 * playNextTubaSong tops up the playlist once the next index comes within this many entries of
	 * the end, e.g. size 25 and next 15 gives 15 >= 15 and a download.
	 */
	private final static int MINIMUM_ENTRIES_ON_PLAYLIST = 10;
	
	/**
	 * Holds only a weak reference, so the registered receiver does not keep the service reachable.
	 * Any of three WiFi broadcasts that signals loss pauses playback.
	 */
	private static class WifiStateReceiver extends BroadcastReceiver {
		private WeakReference<PlaybackService> service;
		
		public WifiStateReceiver(PlaybackService service) {
			this.service = new WeakReference<PlaybackService>(service);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Tuba.log(this, "action: " + action);
			// Only a non-null network info that is neither connected nor connecting counts as a
			// loss.
			if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				NetworkInfo ni = (NetworkInfo) intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				Tuba.log(this, "WiFi State=" + (ni != null ? ni.getState() : null));
				if (ni != null && !ni.isConnectedOrConnecting()) {
					wifiUnavailable();
				}
			} else if (WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(action)) {
				// The false default means an intent without the extra is treated as a disconnect.
				boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED,
						false);
				Tuba.log(this, "Wi-fi connected? " + connected);
				if (!connected) {
					wifiUnavailable();
				}
			} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				// Every state other than enabled counts as a loss, including enabling and the
				// unknown default.
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_UNKNOWN);
				Tuba.log(this, "state=" + state);
				if (state != WifiManager.WIFI_STATE_ENABLED) {
					wifiUnavailable();
				}
			}
		}
		
		/**
		 * Acts only while the service is alive and playing; after the first pause isPlaying
		 * returns false, so later broadcasts of the same outage do nothing.
		 */
		private void wifiUnavailable() {
			Tuba.log(this, "WiFi Unavailable");
			PlaybackService s = service.get();
			if (s == null || !s.isPlaying()) {
				return;
			}
			s.pause();
			boolean errorNotification = false;
			// Non-null observers are told about the WiFi pause, while the notification appears at
			// most once and only when the list holds a null entry.
			for (PlaybackServiceObserver observer : s.observers) {
				if (observer != null) {
					observer.playbackPausedByWiFiLoss();
				} else if (!errorNotification) {
					s.showErrorNotification(s.getResources().getString(
							R.string.no_wifi_notification));
					errorNotification = true;
				}
			}
		}
	}
	
	private WifiStateReceiver wifiStateReceiver;
	
	/**
	 * Pauses playback when a call rings or goes off-hook and records that with isPausedInCall.
	 * When the call goes idle it only logs, and playback stays paused.
	 */
	private static class MyPhoneStateListener extends PhoneStateListener {
		private WeakReference<PlaybackService> service;
		
		public MyPhoneStateListener(PlaybackService service) {
			this.service = new WeakReference<PlaybackService>(service);
		}
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			Tuba.log(this, "onCallStateChanged: " + state + ", no=" + incomingNumber);
			// The weak reference is checked once at entry, and the later calls read it again.
			if (service.get() == null) {
				return;
			}
			switch (state) {
			case TelephonyManager.CALL_STATE_OFFHOOK:
			case TelephonyManager.CALL_STATE_RINGING:
				if (service.get().isPlaying()) {
					service.get().pause();
					service.get().isPausedInCall = true;
					Tuba.log(this, "Ringing...");
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				if (service.get().isPausedInCall) {
					Tuba.log(this, "Resume after call...");
				}
				break;
			}
		}
	}
	
	/**
	 * Clients reach the service through getService, which returns null once the service object has
	 * been collected.
	 */
	public static class ListenBinder extends Binder {
		private WeakReference<PlaybackService> service;
		
		public ListenBinder(PlaybackService service) {
			this.service = new WeakReference<PlaybackService>(service);
		}
		
		public PlaybackService getService() {
			return service.get();
		}
	}
	
	private PhoneStateListener phoneStateListener;
	private TelephonyManager telephonyManager;
	/**
	 * Set by the phone listener when a call pauses playback and read only when the call goes idle,
	 * for logging.
	 */
	private boolean isPausedInCall;
	
	public boolean isConnecting() {
		return connecting;
	}
	
	public String getUserStationId() {
		return userStationId;
	}
	
	public String getStationPid() {
		return stationPid;
	}
	
	public String getStationUsername() {
		return stationUsername;
	}
	
	/**
	 * Incremented by onBind and onRebind and decremented by onUnbind. onUnbind stops the service
	 * when it reaches zero while nothing plays.
	 */
	private int bindCounter;
	
	public boolean isPaused() {
		return paused;
	}
	
	/**
	 * Wall-clock milliseconds recorded by pause; resume measures the pause length from it.
	 */
	private long userPauseStartTime;
	private boolean paused;
	private String userStationId;
	private String stationImage;
	private int stationType;
	private String stationUsername;
	private String stationPid;
	
	/**
	 * Created in createLocks without reference counting, so a single release frees any number of
	 * acquires.
	 */
	private WakeLock wakeLock;
	private WifiLock wifiLock;
	// 2 minutes
	private static final int TWO_MINUTES = 2 * 60 * 1000;
	private String lastErrorMessage;
	// tells if user can not resume or start play
	private boolean errorOccured;
	/**
	 * Counts shoutcast drops that follow the previous one within two minutes; isErrorSilent allows
	 * reconnecting while it is below 2.
	 */
	private int silentErrorCounter;
	private long lastSilentErrorOccurenceTime;
	private NotificationManager notificationManager;
	/**
	 * Volatile because worker threads and the player callbacks read it to bail out once onDestroy
	 * has begun.
	 */
	private volatile boolean destroying;
	
	/**
	 * The partial wake lock keeps the CPU running and the WiFi lock keeps the radio up. Turning
	 * off reference counting lets acquireLocks be called repeatedly and releaseLocks undo it in
	 * one call.
	 */
	private void createLocks() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
		wakeLock.setReferenceCounted(false);
		wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(
				WifiManager.WIFI_MODE_FULL, "tuba.FM WiFi Lock");
		wifiLock.setReferenceCounted(false);
	}
	
	/**
	 * The isHeld checks make repeated calls from playTuba, playShoutcast and play harmless.
	 */
	private void acquireLocks() {
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		if (!wifiLock.isHeld()) {
			wifiLock.acquire();
		}
	}
	
	/**
	 * Called from pause, from cleanup (by way of stop) and from onDestroy.
	 */
	private void releaseLocks() {
		wifiLock.release();
		wakeLock.release();
	}
	
	/**
	 * Also used to rebuild the player after a dead media server in onError and after onDestroy has
	 * cleared the field. setWakeMode has the player hold its own partial wake lock while it plays.
	 */
	private void createMediaPlayer() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnPreparedListener(this);
	}
	
	private void registerForWifiBroadcasts() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver(wifiStateReceiver, intentFilter);
	}
	
	/**
	 * onDestroy unregisters this listener with LISTEN_NONE.
	 */
	private void registerPhoneStateListener() {
		phoneStateListener = new MyPhoneStateListener(this);
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	@Override
	public void onCreate() {
		Tuba.log(this, "onCreate()");
		
		binder = new ListenBinder(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		createLocks();
		
		createMediaPlayer();
		
		registerPhoneStateListener();
		
		// The receiver gets registered here and is unregistered first thing in onDestroy.
		wifiStateReceiver = new WifiStateReceiver(this);
		registerForWifiBroadcasts();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		bindCounter++;
		Tuba.log(this, "onBind: " + bindCounter);
		return binder;
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		bindCounter++;
		Tuba.log(this, "onRebind: " + bindCounter);
	}
	
	/**
	 * Returning true asks Android to call onRebind for later binds, which keeps bindCounter in
	 * step. A service that is still playing keeps running after its last client unbinds.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		bindCounter--;
		Tuba.log(this, "onUnbind: " + bindCounter);
		if (!isPlaying() && bindCounter == 0) {
			Tuba.log(this, "Service will stop");
			stopSelf();
		} else {
			Tuba.log(this, "Service will NOT stop");
		}
		return true;
	}
	
	/**
	 * The player is queried only after onPrepared has set isPrepared; before that these return
	 * false or 0. Synchronization keeps them from interleaving with the reset blocks that clear
	 * the flag.
	 */
	public synchronized boolean isPlaying() {
		return isPrepared ? mediaPlayer.isPlaying() : false;
	}
	
	public synchronized int getPosition() {
		return isPrepared ? mediaPlayer.getCurrentPosition() : 0;
	}
	
	public synchronized int getDuration() {
		Tuba.log(this, "getDuration, prepared: " + isPrepared);
		return isPrepared ? mediaPlayer.getDuration() : 0;
	}
	
	public synchronized void seekTo(int pos) {
		if (isPrepared) {
			mediaPlayer.seekTo(pos);
		}
	}
	
	/**
	 * Playlist mode decides whether the buffered song is still worth continuing. For example,
	 * paused for 10000 ms with duration 200000 and position 195000 gives timeToEnd 5000, and since
	 * 10000 >= 5000 the song counts as finished and onCompletion moves to the next one. A pause of
	 * 3000 ms or less simply plays. Shoutcast mode reconnects to the stream with a fresh prepare
	 * and keeps the silent error counter.
	 */
	public synchronized void resume() {
		if (!shoutcastMode) {
			// check how much time passed and if not much return from buffer
			int timeSincePause = (int) (System.currentTimeMillis() - userPauseStartTime);
			if (timeSincePause > RESUME_REWIND_TIME) {
				// now check if did not go through all buffer
				int timeToEnd = getDuration() - getPosition();
				if (timeSincePause >= timeToEnd) {
					onCompletion(null);
					return;
				}
			}
			play();
		} else {
			try {
				playShoutcast(stationId, shoutcastStationUrl, stationTitle, stationImage, false);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				error(getString(R.string.illegal_player_argument));
			} catch (IllegalStateException e) {
				e.printStackTrace();
				error(getString(R.string.illegal_player_state));
			} catch (IOException e) {
				error(getString(R.string.default_network_error_message));
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Does nothing until onPrepared has set isPrepared. It clears connecting and paused, takes the
	 * locks and starts the player. It then swaps any error notification for the ongoing playback
	 * notification and tells observers.
	 */
	public synchronized void play() {
		if (!isPrepared) {
			Tuba.log(this, "play - not prepared");
			return;
		}
		Tuba.log(this, "play " + stationTitle);
		connecting = false;
		paused = false;
		Tuba.getInstance().setPlaying(true);
		acquireLocks();
		mediaPlayer.start();
		notificationManager.cancel(ERROR_NOTIFICATION_ID);
		showNotification();
		
		for (PlaybackServiceObserver observer : observers) {
			if (observer != null) {
				observer.playbackStarted();
			}
		}
	}
	
	/**
	 * Playlist mode reads the current song, which playNextTubaSong sets before preparing the
	 * player. NOTIFICATION_ID replaces any earlier playback notification, and FLAG_CANCEL_CURRENT
	 * replaces the earlier pending intent.
	 */
	private void showNotification() {
		// build title and text
		CharSequence contentTitle, contentText;
		if (shoutcastMode) {
			// contentTitle: tuba.FM
			contentTitle = getString(R.string.app_name);
			// contentText: Station title
			contentText = stationTitle;
		} else {
			// contentTitle: Artist
			contentTitle = tubaCurrentSong.artist;
			// contentText: Song title
			contentText = tubaCurrentSong.title;
		}
		
		int icon = R.drawable.notify_icon;
		CharSequence tickerText = contentText;
		long when = System.currentTimeMillis();
		
		Notification notification = new Notification(icon, tickerText, when);
		// Ongoing and not clearable by the user; pause, cleanup and onCompletion remove it
		// explicitly.
		notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		
		Context cont = getApplicationContext();
		Intent notificationIntent = new Intent(this, PlayerActivity.class);
		notificationIntent.setAction(Intent.ACTION_VIEW);
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		PendingIntent contentIntent = PendingIntent.getActivity(cont, 0, notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(cont, contentTitle, contentText, contentIntent);
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
	
	/**
	 * The pause time and flag are recorded even when the player is not prepared, so resume and
	 * onStart still treat the service as paused.
	 */
	public synchronized void pause() {
		Tuba.log(this, "pause");
		Tuba.getInstance().setPlaying(false);
		if (isPrepared) {
			mediaPlayer.pause();
		}
		userPauseStartTime = System.currentTimeMillis();
		paused = true;
		
		// Cached milliseconds are the buffer percentage as a fraction of the duration, e.g. 50.0
		// percent of 240000 gives 120000.
		Tuba.log(this,
				"Paused at " + getPosition() + "/" + getDuration() + " cached: "
						+ (int) ((lastBufferPercent / 100) * mediaPlayer.getDuration()));
		
		// Observers hear about the pause before the notification is removed and the locks are
		// released.
		for (PlaybackServiceObserver observer : observers) {
			if (observer != null) {
				observer.playbackPaused();
			}
		}
		
		notificationManager.cancel(NOTIFICATION_ID);
		releaseLocks();
	}
	
	/**
	 * Stops the proxy and the prepared player and clears isPrepared, then cleanup releases the
	 * locks and reports completion. The player itself is only reset later, by the code that gives
	 * it a new data source.
	 */
	private synchronized void stop() {
		Tuba.log(this, "stop");
		if (proxy != null) {
			proxy.stop();
			proxy = null;
		}
		if (isPrepared) {
			mediaPlayer.stop();
			isPrepared = false;
		}
		cleanup();
	}
	
	/**
	 * Comparisons are made on the literals, so null or an unknown name falls through to -1.
	 */
	public static int getTypeFromDataSource(String dataSource) {
		if ("stations_streaming".equals(dataSource)) {
			return PlaybackService.TYPE_SHOUTCAST;
		} else if ("stations_artists_az".equals(dataSource)
				|| "stations_artists_new".equals(dataSource)
				|| "stations_artists_popular".equals(dataSource)) {
			return PlaybackService.TYPE_BEST_OF;
		} else if ("stations_genres_az".equals(dataSource)
				|| "stations_genres_new".equals(dataSource)
				|| "stations_genres_popular".equals(dataSource)) {
			return PlaybackService.TYPE_GENRE;
		} else if ("stations_users".equals(dataSource)) {
			return PlaybackService.TYPE_USERS;
		}
		return -1;
	}
	
	/**
	 * Returns null on session failure or download failure. When the download invalidates a session
	 * that this call did not just make, it retries once with a new session.
	 */
	private TubaPlaylist downloadTubaPlaylist(int type, String stationId, String userStationId) {
		Tuba.log(this, "downloadTubaPlaylist: type=" + type + ", station=" + stationId
				+ ", userStationId=" + userStationId);
		TubaPlaylist tubaPlaylist;
		// The session is shared through the application singleton and reused by playNextTubaSong.
		// A missing or invalid one is replaced there before its update is attempted.
		TubaSession tubaSession = Tuba.getInstance().getTubaSession();
		boolean renewed = false;
		if (tubaSession == null || !tubaSession.isValid()) {
			tubaSession = new TubaSession(DataSources.API_LOGIN, DataSources.API_PASSWORD);
			Tuba.getInstance().setTubaSession(tubaSession);
			boolean updated = tubaSession.update();
			if (!updated) {
				return null;
			}
			renewed = true;
		}
		Tuba.log(this, "sessionId=" + tubaSession.getSessionId() + ", server: "
				+ tubaSession.getFileServer());
		
		tubaPlaylist = new TubaPlaylist(type, stationId, userStationId);
		if (!tubaPlaylist.download(tubaSession)) {
			// A new session always sets renewed, so the recursive call stops after one retry.
			if (!tubaSession.isValid() && !renewed) {
				tubaPlaylist = downloadTubaPlaylist(type, stationId, userStationId);
			} else {
				tubaPlaylist = null;
			}
		}
		return tubaPlaylist;
	}
	
	/**
	 * Returns at once while a connect is already underway or the service is being destroyed.
	 * Station fields are stored on the calling thread, and the network work runs on a new thread.
	 */
	public void playTuba(final int type, final String stationId, String stationTitle,
			String stationImage, final String userStationId, final String stationUsername,
			final String stationPid) {
		Tuba.log(this, "playTuba: type=" + type + ", station=" + stationId);
		if (connecting || destroying) {
			return;
		}
		
		// The locks are taken before the download, so the device stays awake through the network
		// fetch.
		acquireLocks();
		
		connecting = true;
		// Clearing the error state lets error report again for this new start.
		silentErrorCounter = 0;
		errorOccured = false;
		shoutcastMode = false;
		this.stationId = stationId;
		this.userStationId = userStationId;
		this.stationTitle = stationTitle;
		this.stationImage = stationImage;
		this.stationType = type;
		this.stationUsername = stationUsername;
		this.stationPid = stationPid;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Replaces any previous playlist, and playNextTubaSong then starts from it.
				tubaPlaylist = downloadTubaPlaylist(type, stationId, userStationId);
				
				// The blocking download may outlast the service, so destruction is checked after
				// it.
				if (destroying) {
					return;
				}
				
				// An empty playlist is reported the same way as a failed download.
				if (tubaPlaylist == null || tubaPlaylist.size() == 0) {
					Tuba.log(this, "Problem downloading  playlist.");
					error(getString(R.string.default_network_error_message));
					return;
				}
				
				for (PlaybackServiceObserver observer : observers) {
					if (observer != null) {
						observer.playlistChanged();
					}
				}
				try {
					playNextTubaSong();
				} catch (IllegalArgumentException e) {
					error(getString(R.string.illegal_player_argument));
					e.printStackTrace();
				} catch (IllegalStateException e) {
					error(getString(R.string.illegal_player_state));
					e.printStackTrace();
				} catch (IOException e) {
					error(getString(R.string.default_network_error_message));
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	public int getStationType() {
		return stationType;
	}
	
	/**
	 * Always runs off the calling thread, from playTuba's worker or the thread that onCompletion
	 * starts, because it makes network calls. It ends with prepareAsync, and onPrepared continues
	 * from there.
	 */
	private void playNextTubaSong() throws IllegalArgumentException, IllegalStateException,
			IOException {
		Tuba.log(this, "playNextTubaSong");
		if (destroying) {
			return;
		}
		
		connecting = true;
		
		TubaSession tubaSession = Tuba.getInstance().getTubaSession();
		boolean renewed = false;
		if (tubaSession == null || !tubaSession.isValid()) {
			tubaSession = new TubaSession(DataSources.API_LOGIN, DataSources.API_PASSWORD);
			Tuba.getInstance().setTubaSession(tubaSession);
			boolean updated = tubaSession.update();
			if (!updated) {
				Tuba.log(this, "Can not retrieve session id.");
				error(getString(R.string.default_network_error_message));
				return;
			}
			renewed = true;
		}
		if (destroying) {
			return;
		}
		Tuba.log(this, "sessionId=" + tubaSession.getSessionId() + ", server: "
				+ tubaSession.getFileServer());
		
		// Starts at index 0 when no playlist exists yet.
		int next = tubaPlaylist != null ? tubaPlaylist.getCurrentlyPlaying() + 1 : 0;
		Tuba.log(this, "playlist [" + next + "/"
				+ (tubaPlaylist != null ? tubaPlaylist.size() : "null") + "]");
		
		// Failing to top up is fatal only with no playlist or when next is the last entry. With
		// size 30, next 29 reports an error, while next 25 carries on with the entries already
		// held.
		if (tubaPlaylist == null || next >= tubaPlaylist.size() - MINIMUM_ENTRIES_ON_PLAYLIST) {
			TubaPlaylist newPls = downloadTubaPlaylist(stationType, stationId, userStationId);
			if (newPls != null) {
				if (tubaPlaylist == null) {
					tubaPlaylist = newPls;
				} else {
					tubaPlaylist.append(newPls);
				}
				for (PlaybackServiceObserver observer : observers) {
					if (observer != null) {
						observer.playlistChanged();
					}
				}
			} else if (tubaPlaylist == null || next == tubaPlaylist.size() - 1) {
				error(getString(R.string.default_network_error_message));
				return;
			}
		}
		tubaCurrentSong = tubaPlaylist.getEntry(next);
		
		if (destroying) {
			return;
		}
		
		// Resolves the playable URL for the entry with the current session.
		boolean downloaded = tubaCurrentSong.downloadRealFilePath(tubaSession);
		if (!downloaded) {
			if (!tubaSession.isValid() && !renewed) {
				// Reached only when an older session went invalid during the lookup. The recursive
				// call starts with a fresh session, and a fresh one that fails too is an error.
				playNextTubaSong();
			} else {
				Tuba.log(this, "Problem getting song url.");
				error(getString(R.string.default_network_error_message));
			}
			return;
		}
		// The index advances only after the URL is resolved, so a failed lookup leaves it
		// unchanged and a later call retries the same entry.
		tubaPlaylist.setCurrentlyPlaying(next);
		for (PlaybackServiceObserver observer : observers) {
			if (observer != null) {
				observer.playlistChanged();
			}
		}
		String playUrl = tubaCurrentSong.realFilePath;
		Tuba.log(this, "MP3 URL=" + playUrl);
		
		// A playing or paused player is stopped before it is reset for the new song.
		if (isPlaying() || isPaused()) {
			stop();
		}
		if (destroying) {
			return;
		}
		
		// Synchronized so isPrepared and the player change together without interleaving with the
		// synchronized getters. prepareAsync returns at once, and onPrepared calls play.
		synchronized (this) {
			Tuba.log(this, "reset: " + playUrl);
			if (mediaPlayer == null) {
				createMediaPlayer();
			}
			isPrepared = false;
			mediaPlayer.reset();
			mediaPlayer.setDataSource(playUrl);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			Tuba.log(this, "Preparing: " + playUrl);
			mediaPlayer.prepareAsync();
			Tuba.log(this, "Waiting for prepare");
		}
	}
	
	/**
	 * Guarded only by connecting. Reconnects from resume and onCompletion pass false, so repeated
	 * drops keep adding to silentErrorCounter, while a fresh start passes true.
	 */
	public void playShoutcast(String stationId, String url, String stationTitle,
			String stationImage, boolean resetSilentErrorCounter) throws IllegalArgumentException,
			IllegalStateException, IOException {
		Tuba.log(this, "playShoutcast, connecting: " + connecting);
		if (connecting) {
			return;
		}
		
		acquireLocks();
		
		Tuba.log(this, "playShoutcast: " + stationId + ", url=" + url + " silentErrorCounter="
				+ silentErrorCounter);
		
		connecting = true;
		if (resetSilentErrorCounter) {
			this.silentErrorCounter = 0;
		}
		
		errorOccured = false;
		shoutcastMode = true;
		this.stationId = stationId;
		this.stationImage = stationImage;
		this.stationTitle = stationTitle;
		stationType = TYPE_SHOUTCAST;
		this.shoutcastStationUrl = url;
		
		if (isPlaying() || paused) {
			stop();
		}
		
		Tuba.log(this, "listening to " + url + " stream");
		
		String playUrl = url;
		
		// If the SDK string does not parse, ver stays 0 and takes the proxy path.
		Tuba.log(this, "SDK Version " + Build.VERSION.SDK);
		int ver = 0;
		try {
			ver = Integer.parseInt(Build.VERSION.SDK);
		} catch (NumberFormatException nfe) {
		}
		if (ver < Build.VERSION_CODES.FROYO) {
			if (proxy == null) {
				proxy = new StreamProxy();
				proxy.init();
				proxy.start();
			}
			String proxyUrl = String.format("http://127.0.0.1:%d/%s", proxy.getPort(), url);
			playUrl = proxyUrl;
		}
		
		synchronized (this) {
			Tuba.log(this, "reset: " + playUrl);
			if (mediaPlayer == null) {
				createMediaPlayer();
			}
			// The player is reset below, so it no longer answers queries.
			isPrepared = false;
			
			final String cPlayUrl = playUrl;
			
			// The reset and data source are set on a new thread, so this method returns before the
			// player is ready. Failures there reach error instead of the caller.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// destroying is checked before the reset and again before prepareAsync,
						// because onDestroy may begin while this thread is running.
						if (destroying) return;
						mediaPlayer.reset();
						mediaPlayer.setDataSource(cPlayUrl);
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						Tuba.log(this, "Preparing: " + cPlayUrl);
						if (!destroying) {
							mediaPlayer.prepareAsync();
							Tuba.log(this, "Waiting for prepare");
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						error(getString(R.string.illegal_player_argument));
					} catch (IllegalStateException e) {
						e.printStackTrace();
						error(getString(R.string.illegal_player_state));
					} catch (IOException e) {
						error(getString(R.string.default_network_error_message));
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		Tuba.log(this, "Prepared");
		if (destroying) {
			return;
		}
		synchronized (this) {
			if (mediaPlayer != null) {
				isPrepared = true;
			}
		}
		play();
		
		// Only one progress thread is ever created per service. It waits 2 s and then polls every
		// 500 ms while observers exist and every 1000 ms otherwise, until onDestroy interrupts it.
		if (updateProgressThread == null) {
			updateProgressThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(2 * 1000);
					} catch (InterruptedException e) {
						return;
					}
					while (true) {
						updateProgress();
						try {
							Thread.sleep(observers.size() > 0 ? 500 : 1000);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
			});
			updateProgressThread.setName("UpdateProgress");
			updateProgressThread.start();
		}
	}
	
	private Thread updateProgressThread;
	
	/**
	 * Playback and error notifications use separate ids, so play can cancel a leftover error
	 * notice without touching its own.
	 */
	private final static int NOTIFICATION_ID = 1;
	private final static int ERROR_NOTIFICATION_ID = 2;
	
	/**
	 * Auto-cancel removes the notice when tapped, and the tap opens PlayerActivity.
	 */
	private void showErrorNotification(String msg) {
		Tuba.log(this, "showErrorNotification: " + msg);
		int icon = R.drawable.stat_notify_musicplayer;
		CharSequence tickerText = msg;
		long when = System.currentTimeMillis();
		
		Notification notification = new Notification(icon, tickerText, when);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		Context cont = getApplicationContext();
		CharSequence contentTitle = getString(R.string.app_name);
		CharSequence contentText = msg;
		Intent notificationIntent = new Intent(this, PlayerActivity.class);
		notificationIntent.setAction(Intent.ACTION_VIEW);
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		PendingIntent contentIntent = PendingIntent.getActivity(cont, 0, notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(cont, contentTitle, contentText, contentIntent);
		
		notificationManager.notify(ERROR_NOTIFICATION_ID, notification);
	}
	
	/**
	 * connecting is cleared even for repeated errors, so a new start is accepted. Only the first
	 * error after a start stops playback, records the message and notifies.
	 */
	private void error(String msg) {
		Tuba.log(this, "error: " + msg);
		connecting = false;
		if (errorOccured) {
			return;
		}
		
		errorOccured = true;
		lastErrorMessage = msg;
		
		stop();
		
		Tuba.getInstance().setPlaying(false);
		
		boolean errorNotification = false;
		// Observers get the message, and a null entry in the list triggers a single notification
		// instead.
		for (PlaybackServiceObserver observer : observers) {
			if (observer != null) {
				observer.playbackError(msg);
			} else if (!errorNotification) {
				showErrorNotification(msg);
				errorNotification = true;
			}
		}
	}
	
	public String getLastErrorMessage() {
		return lastErrorMessage;
	}
	
	public boolean hasErrorOccured() {
		return errorOccured;
	}
	
	@Override
	public void onDestroy() {
		// Set first so worker threads and player callbacks already running return early while the
		// rest of teardown proceeds.
		destroying = true;
		Tuba.log(this, "Service exiting");
		
		unregisterReceiver(wifiStateReceiver);
		wifiStateReceiver = null;
		
		Tuba.getInstance().setPlaying(false);
		
		if (updateProgressThread != null) {
			updateProgressThread.interrupt();
		}
		
		stop();
		
		// The player is released on a separate thread, which also clears the field that other code
		// checks before using it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mediaPlayer != null) {
					Tuba.log(this, "mediaPlayer.release()");
					mediaPlayer.release();
					mediaPlayer = null;
					Tuba.log(this, "media player released");
				}
			}
		}).start();
		
		Tuba.log(this, "cancel notifications");
		notificationManager.cancelAll();
		releaseLocks();
		
		// LISTEN_NONE detaches the phone listener registered in onCreate.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		phoneStateListener = null;
		Tuba.log(this, "destroyed");
		super.onDestroy();
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (isPrepared) {
			// A report of 99 is rounded to 100 so the cached position matches the full duration.
			lastBufferPercent = (percent == 99) ? 100 : percent;
			updateProgress();
		}
	}
	
	/**
	 * Synchronized with the getters. Updates are sent only while the player is prepared and
	 * actually playing, with cached milliseconds computed as in pause.
	 */
	private synchronized void updateProgress() {
		for (PlaybackServiceObserver observer : observers) {
			if (observer != null && isPrepared && mediaPlayer != null && mediaPlayer.isPlaying()) {
				observer.playbackUpdate(mediaPlayer.getDuration(), mediaPlayer
						.getCurrentPosition(), (int) ((lastBufferPercent / 100) * mediaPlayer
						.getDuration()), null);
			}
		}
	}
	
	/**
	 * onStart reads the command from the CMD_NAME string extra.
	 */
	public static final String SERVICE_CMD = "fm.tuba.player.playbackservicecommand";
	public static final String CMD_NAME = "command";
	public static final String CMD_TOGGLE_PAUSE = "togglepause";
	public static final String CMD_PAUSE = "pause";
	
	/**
	 * Both commands stop the service when no station has ever been chosen. Otherwise pause pauses,
	 * and toggle switches between pause and play, where play does nothing until the player is
	 * prepared.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		Tuba.log(this, "onStart");
		if (intent != null) {
			String cmd = intent.getStringExtra(CMD_NAME);
			if (CMD_PAUSE.equals(cmd)) {
				if (stationId == null) {
					stopSelf();
				} else {
					pause();
				}
			} else if (CMD_TOGGLE_PAUSE.equals(cmd)) {
				if (stationId == null) {
					stopSelf();
				} else if (isPlaying()) {
					pause();
				} else {
					play();
				}
			}
		}
	}
	
	/**
	 * Only drops within two minutes of the previous one count. Starting from a time of 0, drops at
	 * 0 s, 60 s and 100 s leave the counter at 0, 1 and 2. A drop more than two minutes after the
	 * previous one does not increment it, but it does not reset it either.
	 */
	private void updateSilentErrorCounter() {
		Tuba.log(this, "updateSilentErrorCounter");
		long now = System.currentTimeMillis();
		if (now - lastSilentErrorOccurenceTime < TWO_MINUTES) {
			Tuba.log(this, "increasing silent error counter");
			silentErrorCounter++;
		}
		lastSilentErrorOccurenceTime = now;
	}
	
	/**
	 * True for counts 0 and 1; at 2 onCompletion reports too_many_errors instead of reconnecting.
	 */
	private boolean isErrorSilent() {
		return silentErrorCounter < 2;
	}
	
	/**
	 * Error handling depends on shoutcast / tuba media playback
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		Tuba.log(this, "onCompletion(), shoutcast=" + shoutcastMode + ", silentErrors: "
				+ silentErrorCounter);
		if (destroying) {
			return;
		}
		// A 30 second timed wake lock keeps the CPU up while the reconnect or next-song fetch
		// starts.
		wakeLock.acquire(30 * 1000);
		notificationManager.cancel(NOTIFICATION_ID);
		for (PlaybackServiceObserver observer : observers) {
			if (observer != null) {
				observer.playbackCompleted();
			}
		}
		// In shoutcast mode an ended stream counts as a dropped connection and is reconnected
		// while drops stay silent.
		if (shoutcastMode) {
			updateSilentErrorCounter();
			if (isErrorSilent()) {
				try {
					playShoutcast(stationId, shoutcastStationUrl, stationTitle, stationImage, false);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					error(getString(R.string.illegal_player_argument));
				} catch (IllegalStateException e) {
					e.printStackTrace();
					error(getString(R.string.illegal_player_state));
				} catch (IOException e) {
					error(getString(R.string.default_network_error_message));
					e.printStackTrace();
				}
			} else {
				error(getString(R.string.too_many_errors));
			}
		} else if (tubaPlaylist != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (destroying) {
							return;
						}
						playNextTubaSong();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						error(getString(R.string.illegal_player_argument));
					} catch (IllegalStateException e) {
						error(getString(R.string.illegal_player_state));
						e.printStackTrace();
					} catch (IOException e) {
						error(getString(R.string.default_network_error_message));
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Tuba.log(this, "on error " + what + " | " + extra + " | " + MediaPlayer.MEDIA_ERROR_SERVER_DIED);
		// After an error the player may not be queried, so the getters are shut off first. A dead
		// media server needs a new player instance.
		isPrepared = false;
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			mediaPlayer.release();
			createMediaPlayer();
			break;
		}
		
		connecting	 = false;
		// Returning false makes MediaPlayer call onCompletion, which routes a shoutcast failure
		// into the reconnect logic. Playlist mode reports the error and returns true, so no
		// completion follows.
		if (shoutcastMode) {
			Tuba.log(this, "on error shoutcastMode");
			return false;
		}
		error(getString(R.string.default_network_error_message));
		return true;
	}
	
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Tuba.log(this, "onInfo(" + what + ", " + extra + ")");
		// Info events are only logged; returning false reports them as unhandled.
		return false;
	}
	
	/**
	 * Shared teardown for stop: it removes the playback notification, releases the locks and tells
	 * observers that playback completed.
	 */
	private void cleanup() {
		notificationManager.cancel(NOTIFICATION_ID);
		releaseLocks();
		for (PlaybackServiceObserver observer : observers) {
			if (observer != null) {
				observer.playbackCompleted();
			}
		}
	}
	
	public String getStationId() {
		return stationId;
	}
	
	public TubaPlaylistEntry getTubaCurrentSong() {
		return tubaCurrentSong;
	}
	
	public boolean isShoutcastMode() {
		return shoutcastMode;
	}
	
	public String getStationTitle() {
		return stationTitle;
	}
	
	// Worker threads walk the list while activities add and remove themselves.
	private CopyOnWriteArrayList<PlaybackServiceObserver> observers = new CopyOnWriteArrayList<PlaybackServiceObserver>();
	
	/**
	 * Duplicates are ignored, but null can be added. While paused, a new observer immediately gets
	 * the current duration, position and cached milliseconds.
	 */
	public synchronized void addObserver(PlaybackServiceObserver observer) {
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
		Tuba.log(this, "addObserver: observers=" + observers.size());
		if (observer != null && mediaPlayer != null && isPaused()) {
			observer.playbackUpdate(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition(),
					(int) ((lastBufferPercent / 100) * mediaPlayer.getDuration()), null);
		}
	}
	
	/**
	 * Safe to call for an observer that was never added; the list is simply left unchanged.
	 */
	public synchronized void removeObserver(PlaybackServiceObserver observer) {
		observers.remove(observer);
		Tuba.log(this, "removeObserver: observers=" + observers.size());
	}
	
	public void setStationImage(String stationImage) {
		this.stationImage = stationImage;
	}
	
	public String getStationImage() {
		return stationImage;
	}
	
	public TubaPlaylist getTubaPlaylist() {
		return tubaPlaylist;
	}
	
	/**
	 * Picks the branch taken in resume, showNotification, onCompletion and onError.
	 */
	private boolean shoutcastMode;
	
	/**
	 * Null only after onDestroy's release thread clears it; the play paths recreate it when they
	 * find it null.
	 */
	private MediaPlayer mediaPlayer;
	private String stationId;
	private String stationTitle;
	/**
	 * Set when a start begins and cleared by play, error and onError; while it is set, playTuba
	 * and playShoutcast refuse new starts.
	 */
	private boolean connecting;
	private boolean isPrepared;
	private StreamProxy proxy;
	private TubaPlaylist tubaPlaylist;
	private TubaPlaylistEntry tubaCurrentSong;
	private String shoutcastStationUrl;
	/**
	 * A double, so the division by 100 keeps fractions, e.g. 50 becomes 0.5.
	 */
	private double lastBufferPercent;
}
