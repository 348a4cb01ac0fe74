/*
 * Shows one screen's list of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. AudioService and AudioCacheService
 * are bound in onStart and released in onStop, and three local broadcast receivers are registered
 * and unregistered alongside them. The playlist is either built straight from resource arrays in
 * onCreate, or loaded and expanded by the Audio521656_PlaylistManager service, which reports back
 * through PlaylistManagerReceiver. Context-menu actions go through write-settings and storage
 * permission steps to SetRingtoneService, or go to the cache or audio service. Track-info dialogs
 * are filled by background tasks whose callbacks end in showTrackInfo. Shuffle and repeat modes
 * are kept in shared preferences and pushed to both the local and the service playlist.
 */
package com.mivorio.dev842139.app961336;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself to PlaylistAdapter three times, as context, as row-selection listener
 * and as context-menu listener. Row taps therefore arrive in onTrackSelected and long presses
 * arrive in onCreateTrackContextMenu.
 */
public class Audio521656 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.OnTrackSelectedListener,
		PlaylistAdapter.OnTrackContextMenuListener {
	/**
	 * Preferences file that holds only the shuffle and repeat mode names. setShuffleMode and
	 * setRepeatMode write it, and readSavedShuffleMode and readSavedRepeatMode read it. The list
	 * scroll state goes elsewhere: saveListState uses getPreferences, the activity's own file.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev842139.app961336.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * The one file name handed to the playlist manager for load, save and expand requests, so all
	 * three act on the same stored playlist.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio521656_playlist.json";

	/**
	 * -1 means the app-name resource has not been looked up yet. onCreate resolves it once, and
	 * the share actions use it for their fallback text.
	 */
	int appNameRes = -1;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null from the moment a cache sweep is created until onStop cancels it. startCacheSync
	 * starts a sweep only while this is null, so at most one sweep runs per start–stop cycle.
	 */
	private CacheSyncTask cacheSyncTask;

	private static boolean enabledFlag = true;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * The activity's own playlist. It can be replaced by the service's instance when both hold the
	 * same tracks, or by the manager's copy after a load or expand.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;

	private String statusText;
	private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * The item uri that hasNewHtml compares against. A live stream's info is fetched only when its
	 * uri differs from this value, and the value survives recreation through the saved instance
	 * state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track-type array has an entry that needs expanding. Such playlists go through
	 * the manager service and are saved again in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played once the service and the playlist are both available.
	 * Both onServiceConnected and refreshPlaylistAdapter clear it after use.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean configChanging;
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that showRefreshAction ran before the menu existed. onCreateOptionsMenu then expands
	 * the refresh action view once the item is available.
	 */
	private boolean startProgressPending;
	/**
	 * True while dialog 2 (track info) is meant to be visible. Its OK button and cancel clear it.
	 * When it is restored as true, onCreate reloads the playlist with a zero maximum age.
	 */
	boolean showingTrackInfo;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private AudioCache pendingCacheHandle;

	/**
	 * Carry the chosen sound type (1 ringtone, 2 notification, 3 alarm) and the track index across
	 * the confirm dialog, the system settings screen and the permission callback. -1 means nothing
	 * is pending, and every ending path resets both.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	private Toast toast = null;

	private ImageButton playButton;
	private ImageButton pauseButton;

	//RING/NOT/ALARM
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	//Allow sharing a track from its context menu
	private boolean shareAllowed = true;
	//Whether the share action is shown in the options menu
	private boolean shareMenuShown = true;
	/**
	 * Tints for the controls. applyColorTheme replaces both from the accent colour or the toolbar
	 * theme.
	 */
	private int activeColor = -0x20000001;
	private int inactiveColor = -0x20000001;

	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set before bindService so a second onStart does not bind again before onServiceConnected
	 * arrives. onStop unbinds when either flag is set.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * Runs once a second while the service is playing, and reschedules itself only while isPlaying
	 * stays true. It stops on its own after a pause or stop, and updateServiceUi restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				int currentTime = audioService.getPosition();
				// -1 means the service has no position. The bar then gets -1 as its progress and
				// the label shows 0:00.
				if (currentTime != -1) {
					seekBar.setProgress(currentTime);
					setTimeCurrent(TimeFormatter.format(currentTime));
				} else {
					seekBar.setProgress(currentTime);
					setTimeCurrent("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	//SERVICES
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Called when the bind from onStart or playTrack completes. It adopts the service, syncs
		// the two playlists, runs any pending autoplay, and then tries to start the cache sweep.
		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder binder) {
			// The service is reached through the reference held by ServiceBinder. The null checks
			// that follow allow for get() returning null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateServiceUi();

			// A paused service playing this playlist makes the current-time label blink again
			// after reconnecting.
			if (audioService != null && isServicePlayingPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) if (blinker != null) blinker.start();
			}

			//START PLAYER
			if (playlist != null && audioService != null) {
				// A service with no tracks receives this playlist without autostart. If the
				// service already holds the same tracks, its instance is adopted instead, so the
				// activity and service share one current index and state, and the adapter is
				// switched to that instance.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					if (playlist.contentEquals(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}

				// The AutoPlayTrack intent extra takes precedence over pendingAutoPlay. Both are
				// cleared so the track starts only once, even if the service reconnects later.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			// The indicators are refreshed here because, without saved preferences, the effective
			// mode can come from the service now that it is bound.
			updateShuffleIndicator(getEffectiveShuffleMode());
			updateRepeatIndicator(getEffectiveRepeatMode());
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Sets the cache key and merges the stored cache file, then calls startCacheSync. Whichever of
	 * the two connections arrives second actually starts the sweep.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentKey("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio521656_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingCacheHandle = null;
		}
	};
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current-time label between visible and invisible. The blinker starts on
	 * Paused, and resetBlinkText stops it and leaves the label visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created with the activity on the main thread, so the runnables the track-info callbacks post
	 * here run where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();

	/**
	 * Builds the controls and the list, restores saved dialog and status state, and then gets a
	 * playlist by one of three routes. It can start a manager load, build the playlist directly
	 * from resource arrays, or wait for a manager job already in progress.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio521656_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's.
			controlsStub.setInflatedId(View.NO_ID);
			View inflatedView = controlsStub.inflate();
			if (inflatedView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles their
		// visibility. The other buttons only need their click listener.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null){
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null){
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null){
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null){
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The adapter is attached later by refreshPlaylistAdapter, once a playlist exists.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		//APP NAME
		if (appNameRes == -1) {
			appNameRes = AppName.getResourceId(this);
		}

		boolean needsNewLoad = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A track-info dialog that was open, or a fetch that was pending, forces the playlist
			// load below to ignore its cache by setting the age to zero.
			needsNewLoad = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) needsNewLoad = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested. onServiceConnected or refreshPlaylistAdapter plays
			// a non-negative index once both are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		// A load or expand that is already running, for example one started before a rotation, is
		// not restarted. Its result arrives through PlaylistManagerReceiver.
		if (!Audio521656_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasExpandableEntry(this, R.array.Audio521656_track_types, R.array.Audio521656_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Maximum cache age of one day: 1000 × 60 × 60 × 24 = 86,400,000 ms, which is well
				// inside int range before it widens to long.
				long cacheExpirationMillis = 1000 * 60 * 60 * 24;
				if (showingTrackInfo || needsNewLoad) {
					cacheExpirationMillis = 0;
				}
				loadPlaylist(cacheExpirationMillis);
			} else {
				// Without expandable entries the playlist is built here, synchronously, from the
				// title, file, description and type arrays, with the saved modes applied.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio521656/playlist_0";
				Playlist.PlaylistExpander resourceExpander = expander
						.expandResources(this,
								R.array.Audio521656_track_files,
								R.array.Audio521656_track_titles,
								R.array.Audio521656_track_descriptions,
								R.array.Audio521656_track_types);
				resourceExpander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
				resourceExpander.shuffleMode = getEffectiveShuffleMode();
				resourceExpander.repeatMode = getEffectiveRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Only a fresh start recomputes expandability. After recreation the restored flags are
			// kept, and the spinner is shown again if the manager is still expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasExpandableEntry(this, R.array.Audio521656_track_types, R.array.Audio521656_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio521656_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadInto(this, adLayout);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		// Records the rotation at creation time in lastRotation.
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyColorTheme to take the colours from the toolbar theme rather than from a
		// swatch.
		applyColorTheme(-1);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio521656_activity_title);
	}

	/**
	 * The parent screen can be reached only under the material theme.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Asks the manager to load the saved playlist if it is newer than maxAgeMillis. The answer
	 * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expand.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev842139.app961336.Audio521656.PlaylistManager.action.LOAD", null, this, Audio521656_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		loadIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Mirrors playback broadcasts from AudioService onto the controls. All of them are ignored
	 * unless the service currently holds a playlist with this screen's tracks.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isServicePlayingPlaylist()) return;
			if ("com.mivorio.dev842139.app961336.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.STATE");
				intent.getIntExtra("com.mivorio.dev842139.app961336.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the state extra is missing or is not a PlaybackState
				// constant name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						resetBlinkText();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;
					case Stopped:
						// onStop drops the cached seek bar, so a Stopped broadcast after a restart
						// looks it up again.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setTimeCurrent("0:00");
						updatePlayPauseButtons(false);
						resetBlinkText();
						String noTrackStr = getString(R.string.no_track);
						// A title other than the no-track text is blanked. The no-track text
						// itself is left in place.
						if (statusText != null && !statusText.equals(noTrackStr)) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateServiceUi();
						updatePlayPauseButtons(true);
						resetBlinkText();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) blinker.start();
						break;
					default:
						break;
				}
				// Rows show the playback state, so each state change rebinds the whole list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev842139.app961336.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev842139.app961336.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String formatted = TimeFormatter.format(position);
					setTimeCurrent(formatted);
				}
			} else if ("com.mivorio.dev842139.app961336.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					String noTrackText = getString(R.string.no_track);
					if (statusText != null && !statusText.equals(noTrackText)) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev842139.app961336.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev842139.app961336.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Needs the write-external-storage permission before setting a sound. If it is already
	 * granted, the sound is set at once. Otherwise the system request follows, preceded by a
	 * confirm dialog when a rationale should be shown, and the request code equals the sound code
	 * so onRequestPermissionsResult can finish the job.
	 */
	private void requestStoragePermissionThenSet(int code, final int trackIndex) {
		pendingPermissionCode = code;
		pendingTrackIndex = trackIndex;

		// Example: code 3 with trackIndex 7 and the permission already held leads straight to
		// setAsSound(7, TYPE_ALARM), and both pending fields are cleared.
		boolean haveStorageWritePermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!haveStorageWritePermission) {
			boolean shouldShowRequestPermissionRationale = ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// Only OK continues to the system request. Cancel or dismissal clears the pending
			// fields, so a later callback has nothing to act on.
			if (shouldShowRequestPermissionRationale) {

				DialogInterface.OnClickListener permissionChoiceListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The field still equals code here, because it was stored on entry
								// and only the dialog listeners change it.
								ActivityCompat.requestPermissions(Audio521656.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionCode);
								break;
							default:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),
						permissionChoiceListener,
						cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						code);
			}
		} else {
			switch (code) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Finishes a storage request started by requestStoragePermissionThenSet, using the track index
	 * remembered in pendingTrackIndex. Example: code 2 granted with pendingTrackIndex 5 calls
	 * setAsSound(5, TYPE_NOTIFICATION). A denial does nothing beyond the reset.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending pair is cleared for every request code, including ones passed to super.
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Receives palette colours for the toolbar. A vibrant value of -1 keeps the current toolbar
	 * colour, and a lightVibrant value of -1 makes applyColorTheme fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrant, int lightVibrant) {
		if (vibrant != -1) {
			toolbarColor = vibrant;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(lightVibrant);
	}

	/**
	 * The active colour comes from the accent or from the toolbar theme's primary text colour, and
	 * the inactive colour is derived from the theme's secondary text colour. If no toolbar theme
	 * resolves, the inactive colour stays equal to the active one.
	 */
	private void applyColorTheme(int accentColor) {
		if (accentColor == -1) {
			int theThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theThemeResId != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainThemeAttributes(this, theThemeResId));
			}
		} else {
			activeColor = accentColor;
		}
		inactiveColor = activeColor;

		// Here the indicators always get the inactive tint, whatever the current mode.
		// updateShuffleIndicator and updateRepeatIndicator apply the mode-specific tint the next
		// time they run.
		int theThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theThemeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainThemeAttributes(this, theThemeResId), activeColor);
		}

		//PLAY
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null){
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		//PAUSE
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null){
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		//TITLE
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null){
			trackTitle.setTextColor(activeColor);
		}
		//CURRENT TIME
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null){
			timeCurrent.setTextColor(activeColor);
		}
		//PREVIOUS
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null){
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		//NEXT
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null){
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		//SHUFFLE INDICATOR
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		//REPEAT INDICATOR
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		//TOTAL TIME
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null){
			timeTotal.setTextColor(activeColor);
		}
	}

	/**
	 * Checks run in order: storage mounted, playlist present, index valid, track not a live
	 * stream, and a phone present when the type is ringtone. Each failed check shows its own
	 * toast. The work itself is done by SetRingtoneService, which reports through
	 * SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist != null) {
			// isValidIndex guards getItem, so an out-of-range index ends in the could-not-get-item
			// toast rather than a lookup.
			if (playlist.isValidIndex(trackIndex)) item = playlist.getItem(trackIndex);
			if (item != null) {
				if (!item.mediaType.isLiveStream()) {
					// Ringtones are refused on devices without telephony, while notification and
					// alarm sounds are still allowed.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service receives the item, the playlist's folder and the
						// RingtoneManager type, which is all it needs to locate the file and
						// register it.
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.dev842139.app961336.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.mivorio.dev842139.app961336.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.mivorio.dev842139.app961336.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names. Any other value throws, and
	 * setAsSound only ever passes those three.
	 */
	private String getSoundTypeName(int type) {
		int typeResId = 0;  //quell warning
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		String typeName = getString(typeResId);
		return typeName;
	}

	/**
	 * Reports a phone only when the phone type is something other than NONE. A missing
	 * TelephonyManager counts as a phone. The result also hides the ringtone menu entry.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			} else {
				return true;
			}
		}
		return true;
	}

	/**
	 * Views are looked up lazily and cached. onStop clears some of these caches, so the next call
	 * finds the view again.
	 */
	private void setTimeCurrent(String text) {
		if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(text);
	}

	private void setTimeTotal(String text) {
		if (timeTotalView == null) timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) timeTotalView.setText(text);
	}

	/**
	 * statusText is recorded even when the view is missing. It is saved in the instance state and
	 * compared with the no-track text in several places.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(trackTitle);
	}

	/**
	 * Expands the refresh item's action view if the menu exists. Otherwise the request is
	 * remembered in startProgressPending for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean needProgress = true;
		if (refreshMenuItem != null) {
			needProgress = false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		startProgressPending = needProgress;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadInto(this, adLayout);
	}

	/**
	 * The menu item id carries the track index and the group id selects the action, matching how
	 * onCreateTrackContextMenu builds the entries. Groups that are handled return true even when
	 * their allow flag blocked the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An id of -1 comes from an item that was not added by onCreateTrackContextMenu, so super
		// handles it.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Groups 1 to 3 first need permission to write system settings (from API 23), then
			// storage permission, and then setAsSound runs.
			case 1: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			}
			case 4: {
				if (shareAllowed) {
					// The share text is built from the track's title, artist, album and year, with
					// the app name as a fallback.
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							String selectedLinkText = buildNowPlayingText(selectedItem);
							if (selectedLinkText.length() == 0) {
								selectedLinkText = getString(R.string.listening_to, AppName.getName(this, appNameRes));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, selectedLinkText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			// Stores the item and opens wait dialog 3. onPrepareDialog starts the actual info
			// fetch.
			case 6: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						pendingTrackInfoItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the service holds this playlist's tracks and the chosen
			// row is its current item. autoStart is cleared before the command is sent.
			case 16: {
				if (audioService != null && playlist != null) {
					if (playlist.contentEquals(audioService.getPlaylist()) && playlist.isCurrentItem(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					if (playlist.contentEquals(audioService.getPlaylist()) && playlist.isCurrentItem(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			}
			// Restart seeks the current track to zero. For any other row it only resets the cached
			// item size, which is possible only while the cache service is bound.
			case 18: {
				boolean anythingDone = false;
				if (audioService != null && playlist != null) {
					if (playlist.contentEquals(audioService.getPlaylist()) && playlist.isCurrentItem(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
						}
						anythingDone = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
						anythingDone = true;
					}
				}
				if (anythingDone) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Download only. A bound cache service is called directly, and otherwise a DOWNLOAD
			// intent with autoplay off starts the cache service.
			case 12: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.mediaType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev842139.app961336.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev842139.app961336.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.mivorio.dev842139.app961336.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			// Download and play. The cache service gets a PendingIntent wrapping a PLAY request
			// for this index, plus a PendingIntent that reloads the playlist, so playback can
			// begin once the download completes.
			case 11: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.mediaType.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from UniqueIds, so a new
						// one is not matched to an earlier PendingIntent.
						int requestCode = UniqueIds.next();
						Playlist currentPlaylist = playlist;
						String trackTitle = selectedItem.title;
						Intent playIntent = new Intent("com.mivorio.dev842139.app961336.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev842139.app961336.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYLIST_MANAGER_PREFIX", Audio521656_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev842139.app961336.extra.TITLE", trackTitle);
						}
						// The load intent lets the receiving side reload this screen's saved
						// playlist before playing.
						Intent loadPlaylistIntent = Audio521656_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
						playIntent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadPlaylistIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(selectedItem.uri, false, true, autoPlayIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev842139.app961336.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev842139.app961336.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.mivorio.dev842139.app961336.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev842139.app961336.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Deletes the cached file, either through the bound service or through a DELETE
			// intent.
			case 19: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(selectedItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev842139.app961336.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev842139.app961336.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			// Cancelling a download needs the bound cache service. Without it, this does nothing.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Asks the user if it's okay to set a particular track as a
	 * notification sound or ringtone.
	 * @param itemId The item the user selected
	 * @param permissionResponseCode The request code that
	 * onRequestPermissionsResult will receive
	 */
	private void requestWriteSettingsPermission(int permissionResponseCode,
	                                            final int itemId) {
		// The sound type and index are stored before the dialog so that onActivityResult can
		// continue once the settings screen returns with request code 50.
		pendingPermissionCode = permissionResponseCode;
		pendingTrackIndex = itemId;

		DialogInterface.OnClickListener permissionChoiceListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						//Start a system activity to ask for this permission
						Intent permissionRequestIntent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the write-settings screen directly for this app.
						permissionRequestIntent.setData(Uri.parse("package:com.mivorio.dev842139.app961336"));
						startActivityForResult(permissionRequestIntent, 50);
						break;
					default:
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				permissionChoiceListener, cancelListener);
	}

	/**
	 * Checks whether this app may modify system settings, which setting
	 * a ringtone requires from API 23 on.
	 * @return canWrite value
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			//these versions don't need this permission
			return true;
		}
	}

	private void showConfirmDialog(String title,
								   DialogInterface.OnClickListener positiveListener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		// OK and Cancel share one listener, which separates them by the button value: only the
		// positive button counts as consent. Back or tapping outside goes to cancelListener.
		alertBuilder
				.setMessage(title)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener);
		AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
		// Every entry uses the row index as its item id and an action number as its group id,
		// which onContextItemSelected decodes. Entries appear only when their action could run, so
		// a null item gets just the header and the sound and share entries.
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					contextMenu.setHeaderTitle(item.title);
					contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed && hasTelephony()) {
					contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
				}
				// The playback and download entries, each under the conditions that
				// onContextItemSelected checks for its group.
				if (item != null) {
					contextMenu.add(14, index, 0, R.string.audio_context_menu_play);
					// True only when the service holds these tracks and this row is the service's
					// current item. That is the same test the pause, stop and restart handlers
					// apply.
					boolean servicePlaysTrack = audioService != null && playlist.contentEquals(audioService.getPlaylist()) && playlist.isCurrentItem(index);
					if (servicePlaysTrack) {
						contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
						contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
					}
					// Restart is offered for the playing track, or whenever the cache service is
					// bound, because resetting the cached size needs only the cache service.
					if (servicePlaysTrack || audioCacheService != null) {
						contextMenu.add(18, index, 0, R.string.audio_context_menu_restart);
					}
					if (item.isDownloadable() && !item.mediaType.isLiveStream()) {
						contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
						contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
					}
					if (audioCacheService != null) {
						contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					}
					contextMenu.add(19, index, 0, R.string.audio_context_menu_delete_download);
				}
			}
		}
	}

	/**
	 * Checks the submenu entry that matches the effective mode. Any shuffle mode other than
	 * SEQUENTIAL checks the on entry, and repeat falls back to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				int shuffleMenuItemId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMenuItemId = R.id.shuffle_mode_off;
				} else {
					shuffleMenuItemId = R.id.shuffle_mode_on;
				}
				MenuItem shuffleMenuItem = shuffleMenu.findItem(shuffleMenuItemId);
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeat = repeatItem.getSubMenu();
			if (repeat != null) {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				int repeatMenuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatMenuItem = repeat.findItem(repeatMenuItemId);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Inflates the options menu. Share is shown as an action or removed. Refresh is kept, and
	 * stored in refreshMenuItem, only for expandable playlists, and it is expanded now if
	 * showRefreshAction was called before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuShown) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				// Forces share onto the toolbar with its own icon.
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The three-argument super variant receives the inflater and the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handles the toolbar and overflow commands. Mode choices are collected first and applied at
	 * the end without a toast, and anything not handled here goes to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode = null;
		Playlist.RepeatMode repeatMode = null;

		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			case R.id.share: {
				// The text prefers the service's track title, skipping empty titles and the
				// no-track text, and adds the uri for web links. Otherwise it uses the playlist's
				// current item. The app name is the last fallback.
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					String serviceTitle = audioService.getTrackTitle();
					if (serviceTitle != null && serviceTitle
							.length() > 0 && !serviceTitle
							.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, serviceTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isWebLink()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else if (playlist != null) {
					// Used only when the service has no track. The playlist's own current index
					// picks the item.
					if (playlist.getCurrentIndex() != -1) {
						nowPlayingText = buildNowPlayingText(playlist.getItem());
					}
				}
				if (nowPlayingText.length() == 0) nowPlayingText = getString(R.string.listening_to, AppName.getName(this, appNameRes));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);

				handled = true;
				break;
			}
			// The repeat choices need a playlist and are otherwise passed on to super.
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					handled = true;
				}
				break;
			}
			// The shuffle choices leave handled false, so super.onOptionsItemSelected also runs
			// after the mode has been applied below.
			case R.id.shuffle_mode_on: {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.shuffle_mode_off: {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Saves the scroll position before the list is replaced, and then asks the manager to
			// expand the playlist again.
			case R.id.refresh: {
				saveListState();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
		}

		// At most one of the two is non-null, because each case sets only one of them.
		if (shuffleMode != null) {
			setShuffleMode(shuffleMode, null);
		} else if (repeatMode != null) {
			setRepeatMode(repeatMode, null);
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Returns the saved shuffle mode, falling back to the playlist's,
	 * then to the service's, then to sequential.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		// readSavedShuffleMode substitutes SEQUENTIAL when no key is stored, so the saved or
		// default value wins whenever a preferences object exists. The playlist and service are
		// consulted only when it returns null.
		Playlist.ShuffleMode selected = readSavedShuffleMode();
		if (selected == null) {
			if (playlist != null) {
				selected = playlist.shuffleMode;
			} else if (audioService != null) {
				selected = audioService.getShuffleMode();
			} else {
				selected = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return selected;
	}

	/**
	 * Same order as the shuffle lookup: the saved value, which defaults to OFF, then the playlist,
	 * then the service, then OFF.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode selected = readSavedRepeatMode();
		if (selected == null) {
			if (playlist != null) {
				selected = playlist.repeatMode;
			} else if (audioService != null) {
				selected = audioService.getRepeatMode();
			} else {
				selected = Playlist.RepeatMode.OFF;
			}
		}
		return selected;
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Enum.valueOf throws if the stored text is not a constant name. setShuffleMode stores only
	 * name() values.
	 */
	private Playlist.ShuffleMode readSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return Playlist.ShuffleMode
					.valueOf(prefs
							.getString(PREF_PLAYLIST_MODE,
									Playlist.ShuffleMode.SEQUENTIAL.name()
							));
		} else {
			return null;
		}
	}

	/**
	 * Reads the repeat mode stored by setRepeatMode. Enum.valueOf throws on a name that is not a
	 * RepeatMode constant.
	 */
	private Playlist.RepeatMode readSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return Playlist.RepeatMode
					.valueOf(prefs
							.getString(PREF_REPEAT_MODE,
									Playlist.RepeatMode.OFF.name()
							));
		} else {
			return null;
		}
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * permission was granted and a request is still pending, the storage step follows. Otherwise
	 * the pending pair is cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionThenSet(pendingPermissionCode, pendingTrackIndex);
				}
			} else {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Applies the mode to the local playlist, shuffling it when SHUFFLE is chosen, then to the
	 * service's playlist, and then updates the indicator and the preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's playlist gets the same mode, and it is shuffled separately only when there
		// is no local playlist or sameContent reports a difference from it.
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !servicePlaylist.sameContent(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		// commit writes synchronously, so the mode is stored before the toast appears.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Sets repeat through the service's setter and on the local playlist field, then updates the
	 * indicator and persists the name. Only the indicator button passes a message, so only that
	 * path shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_REPEAT_MODE, repeatMode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * SEQUENTIAL, and any unknown mode, restores the plain icon with the inactive tint. SHUFFLE
	 * only switches to the active tint and keeps the current drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				default:
				case SEQUENTIAL:
					shuffleIndicator
							.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator
							.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator
							.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF and ALL_TRACKS use the repeat icon and ONE_TRACK uses the repeat-one icon. Only OFF is
	 * tinted inactive.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				default:
				case OFF:
					repeatIndicator
							.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator
							.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator
							.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator
							.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator
							.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// setColorFilter replaces any earlier filter, so the activeColor call that
					// follows decides the final tint.
					repeatIndicator
							.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator
							.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast instance is reused, so quick repeated indicator taps replace the text instead of
	 * queueing several toasts.
	 */
	private void showToast(String message) {
		if (message == null || message.length() == 0) return;
		if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * The list position and playback fields are saved on every pause, so restoreListScroll can
	 * return to them later.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		configChanging = false;
	}

	/**
	 * Play hands the whole playlist to the service and starts it at the playlist's current index,
	 * or at 0 without a playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev842139.app961336.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// Previous and next go to the service only while it holds these tracks. Otherwise they
			// just move the local selection and redraw the rows, without starting playback.
			if (isServicePlayingPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isServicePlayingPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
			// new state.
			Playlist.ShuffleMode mode = getEffectiveShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast at each step.
			Playlist.RepeatMode mode = getEffectiveRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Cancels any running info fetch and drops the service reference. Unbinding has already
	 * happened in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Negative indexes are ignored. Any other row tap plays that track.
	 */
	@Override
	public void onTrackSelected(int trackIndex) {
		if (trackIndex < 0) return;

		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Binds both services and registers the three local receivers. Each step is skipped if it is
	 * already done, and onStop undoes each one. updateServiceUi runs right away, so the controls
	 * reflect whatever service reference is present at this point.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		//Bind to the audio service
		if (!serviceBound && !serviceBindRequested) {
			// The bind intent carries the START action and player type 0, with BIND_AUTO_CREATE so
			// the service is created if needed.
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev842139.app961336.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// onServiceConnected for this connection sets cacheBound, so repeated starts before the
		// connection arrives can bind again.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// A receiver field that is null means that receiver is not registered. onStop unregisters
		// it and nulls the field.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app961336.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev842139.app961336.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev842139.app961336.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev842139.app961336.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev842139.app961336.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app961336.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev842139.app961336.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app961336.Audio521656.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev842139.app961336.Audio521656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev842139.app961336.Audio521656.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev842139.app961336.Audio521656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev842139.app961336.Audio521656.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateServiceUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sweep, unbinds both services and unregisters the receivers. It then clears cached views so
	 * they are looked up again after a restart.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio521656_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also covers a bind that was requested but has not connected yet.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The next setTrackTitle and updateServiceUi calls look these views up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Runs the cache sweep once both services are bound; onStop cancels it.
	 */
	private void startCacheSync() {
		// Needs both connections, and is called from each onServiceConnected. The task receives
		// the activity through its field before it executes.
		if (serviceBound && cacheBound && cacheSyncTask == null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * The manager reads the playlist from its static slot set here. The intent carries only the
	 * file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev842139.app961336.Audio521656.PlaylistManager.action.SAVE", null,
				this, Audio521656_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Audio521656_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Re-syncs with the manager after the activity was stopped: EXPANDED starts another expand,
	 * and SAVED reloads with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio521656_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Stops the blinking and makes the time label visible. This happens only once the label view
	 * has been cached by setTimeCurrent.
	 */
	private void resetBlinkText() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, and it is stored as 0 so restoreListScroll scrolls
			// to the top.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;
			// getPreferences is the activity's own file, separate from PREFS_NAME. It also records
			// the playlist's player state and current index.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", index);

					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}

	/**
	 * Scrolls back to the row saved by saveListState, or to row 0 when nothing has been saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app961336.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev842139.app961336.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * True when the service holds a playlist with the same tracks, whether or not it is actually
	 * playing. Receivers, buttons and menus use this as their gate.
	 */
	private boolean isServicePlayingPlaylist() {
		return (audioService != null && playlist != null
				&& playlist.contentEquals(audioService.getPlaylist()));
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The cache service turns the name into a path. This is false without the cache service or
	 * with an empty name.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track selected when both playlists hold the same tracks.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both callers assign the new playlist to the field before calling, so the isSame test
		// compares the service's playlist with newPlaylist itself.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// A service playlist with different tracks is left untouched, and the method
				// returns without handing anything over.
				if (!servicePlaylist.isSame(playlist)) {
					if (!servicePlaylist.contentEquals(newPlaylist)) {
						return;
					}
					// The service's index is kept if it still points at the item the service
					// plays. Otherwise the item is looked up in the new list, first as an item and
					// then by uri. Example: the service plays an item at index 3, which sits at
					// index 5 in the reloaded list, so index becomes 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so the rows show it.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// This is reached both when the contents match and when the service had no playlist,
			// so either way the service ends up holding newPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Marks that a configuration change is in progress. onPause clears the mark again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys match those read in onCreate. The dialog's scroll offset is saved only while the
	 * track-info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		//STORE PENDING INFO
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		//STORE SCROLL
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll position is read from the live dialog view, so reopening the dialog
			// restores it.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		//VIEW SPECIFIC
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		//INFO
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private int lastRotation = -1;

	/**
	 * Pause is shown only when playing is true and the service holds these tracks. In every other
	 * case play is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean show = playing && isServicePlayingPlaylist();

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The seek bar is looked up anew each time because onStop clears it. While the service holds
	 * these tracks, the bar, the times and the title follow the service. Otherwise everything
	 * resets to the no-track state.
	 */
	private void updateServiceUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					String noTrackText = getString(R.string.no_track);
					// The service title is used only when the title view has not been cached yet
					// or the status is empty or the no-track text. An error or a broadcast text is
					// therefore not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(noTrackText)) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						String formatted = TimeFormatter.format(pos);
						setTimeCurrent(formatted);
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						String formatted = TimeFormatter.format(duration);
						setTimeTotal(formatted);
					} else {
						setTimeTotal("0:00");
					}
					// Restarts the once-a-second updater, which stops by itself once playback
					// ends.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {
						// Only user drags seek. Progress changes made in code, from the updater or
						// the broadcasts, are ignored here.
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist()) audioService.seekTo(progress);
							String formatted = TimeFormatter.format(progress);
							setTimeCurrent(formatted);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				//No track of this playlist is loaded: reset the controls
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlinkText();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Receives the manager's results. LOADED and EXPANDED both adopt the manager's static
	 * playlist, apply the effective modes, sync the service and refresh the list. LOADED also
	 * saves the playlist and refreshes the controls, while EXPANDED and ERROR_EXPANDING end the
	 * refresh spinner. NOT_LOADED falls back to an expand.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app961336.Audio521656.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced. It is true when the service has no
				// playlist or holds the old tracks, and in that case the new playlist is handed
				// over below.
				boolean contentEquals = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().contentEquals(playlist));
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				// The manager passes its result through a static slot rather than the broadcast.
				Playlist loadedPlaylist = Audio521656_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());

					// Writes the loaded playlist back through the manager, with the modes applied
					// above.
					savePlaylist();
					if (contentEquals) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateServiceUi();
					if (audioService != null && isServicePlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) if (blinker != null) blinker.start();
					}
				}
			} else if ("com.mivorio.dev842139.app961336.Audio521656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing was stored, or the stored copy was too old, so the playlist is rebuilt
				// from the resource arrays.
				startPlaylistExpand();
			} else if ("com.mivorio.dev842139.app961336.Audio521656.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean contentEquals = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().contentEquals(playlist));
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist loadedPlaylist = Audio521656_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());

					if (contentEquals) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner ends even when the manager had no playlist.
				hideRefreshAction();
			} else if ("com.mivorio.dev842139.app961336.Audio521656.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev842139.app961336.Audio521656.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCodeName = intent.getStringExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.STATUS");
				if (statusCodeName != null) {
					// Enum.valueOf throws on a status name that is not a PlaylistStatus constant.
					// Only ERROR_EXPANDING leads to any action.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCodeName);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and swaps the playlist afterwards, then restores the scroll
	 * position and runs any pending autoplay.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio521656
			));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			Playlist servicePlaylist = null;
			// The autoplay request fires only if the service is buffering, or is paused on
			// different tracks. It is cleared either way, so it is attempted at most once.
			if (autoPlayTrack >= 0) {
				servicePlaylist = audioService.getPlaylist();
				boolean matches = playlist.contentEquals(servicePlaylist);
				if (audioService.isBuffering() || (audioService.isPaused() && !matches)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				servicePlaylist = audioService.getPlaylist();
				boolean matches = playlist.contentEquals(servicePlaylist);
				if (audioService.isBuffering() || (audioService.isPaused() && !matches)) {
					playTrack(0);
				}
			} else {
				return;
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Seeds the manager's static slot with an empty playlist carrying the id, the modes and the
	 * owner. The intent carries the four resource array ids and the file name, and the manager
	 * expands, saves, and broadcasts PLAYLIST_EXPANDED.
	 */
	private void startPlaylistExpand() {
		Intent expandIntent = new Intent("com.mivorio.dev842139.app961336.Audio521656.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio521656_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio521656/playlist_0";
		expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio521656_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521656_track_files);
		expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521656_track_titles);
		expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521656_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521656_track_types);
		expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Dialog 2 shows the track info and dialog 3 is the wait dialog shown while it is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			}
			case 3: {
				ProgressDialog wait = new ProgressDialog(this);
				wait.setMessage(getString(R.string.getting_track_info));
				wait.setIndeterminate(true);
				// Cancelling the wait cancels the fetch and removes the dialog, so the next
				// showDialog(3) builds it fresh.
				wait.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = wait;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	/**
	 * For dialog 2 it fills each section from the trackInfo fields. For dialog 3 it starts the
	 * fetch suited to the pending item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// The no-title text is used when no title was found.
					String text = getString(R.string.track_has_no_title);
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text = trackInfoTitle;
					}
					titleTextView.setText(text);
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section hides its heading, divider and text together when its
				// value is null or empty.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null) artistLineView.setVisibility(View.GONE);
					if (artistView != null) artistView.setVisibility(View.GONE);
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null) albumLineView.setVisibility(View.GONE);
					if (albumView != null) albumView.setVisibility(View.GONE);
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null) yearLineView.setVisibility(View.GONE);
					if (yearView != null) yearView.setVisibility(View.GONE);
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posted so the scroll runs after the new text has been laid out. It
							// restores the offset saved before recreation, or 0 for newly fetched
							// info.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
					if (descriptionView != null) descriptionView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Dialog 3 is prepared each time it is shown, so each show starts a new fetch.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.mediaType.isLiveStream()) {
					// A live stream's info is downloaded only if its uri differs from lastBadHtml.
					// Otherwise the dialog opens with the title and description alone, using
					// TrackResult.empty().
					if (hasNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						trackInfoTask = new Downloader(new Audio521656_DownloadCallback(this, item));
						((Downloader) trackInfoTask).execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackResult.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoCallback callback = new Audio521656_TrackInfoCallback(this, item);
					// Assets are read through an asset file descriptor. Web links have their page
					// parsed. Any other item has nothing to fetch.
					if (item.isAsset()) {
						trackInfoTask = new AssetMetadataTask(callback);
						try {
							String fileName = item.uri;
							// Before the playlist arrives, as after a turn, its folder is the screen's name.
							String folder = playlist != null ? playlist.folder : getClass().getSimpleName();
							// Example: folder "Audio521656" and uri "a.mp3" give the asset path
							// "Audio521656/a.mp3". An empty or null folder leaves the uri as it
							// is.
							if (folder != null && !"".equals(folder)) fileName = folder + "/" + fileName;
							((AssetMetadataTask) trackInfoTask).execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						} catch (IOException e) {
							// If the asset cannot be opened, the wait dialog is removed and a
							// toast says that no info could be had.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio521656_TrackInfoErrorRunnable(this));
							}
						}
					} else if (item.isWebLink()) {
						trackInfoTask = new HtmlInfoTask(callback);
						((HtmlInfoTask) trackInfoTask).execute(new String[]{item.uri});
					} else if (handler != null) {
						// Nothing to fetch: the title and description are shown alone.
						handler.post(new Audio521656_ShowTrackInfoRunnable(this, item));
					}
				}
			} else {
				// With no pending item the wait dialog is removed. This is posted so that it runs
				// after onPrepareDialog returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Builds the share text. Example: title "Song", artist "Band" and album "Live" give "Song
	 * (Band, Live)", with the uri appended after a space for web links. A missing title uses the
	 * uri alone, and the result goes through the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String title = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean useArtist = (artist != null && artist.length() > 0);
				boolean useAlbum = (album != null && album.length() > 0);
				boolean useYear = (year != null && year.length() > 0);
				// The parenthesised part lists only the non-empty fields, separated by commas, so
				// a lone year gives "Song (year)".
				if (useArtist || useAlbum || useYear) {
					title += " (";
					if (useArtist) {
						title += artist;
						if (useAlbum) {
							title += ", " + album;
						}
						if (useYear) {
							title += ", " + year;
						}
					} else if (useAlbum) {
						title += album;
						if (useYear) {
							title += ", " + year;
						}
					} else if (useYear) {
						title += year;
					}
					title +=  ")";
				}
				if (item.isWebLink()) {
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				title = item.uri;
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Fills the dialog fields for a stream. Artist, album and year are always cleared here, and
	 * the description comes from the item.
	 */
	private void applyShoutcastInfo(AudioItem item, TrackResult result) {
		String shoutcastText;
		// The shared empty result is recognised by identity and counts as no result.
		if (result != null && result != TrackResult.empty()) {
			String newline = System.getProperty("line.separator");
			// The stream's own title is added below the item title, separated by two line
			// separators.
			if (result.getTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + result.getTitle();
			} else {
				trackInfoTitle = item.title;
			}
            // The stream block has five lines: online or offline, current and unique listeners,
            // peak listeners, maximum listeners, and bitrate.
            shoutcastText = getString(result.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline
                ) + newline;
            shoutcastText += getString(
                    R.string.metadata_current_listeners,
                    result.currentListeners,
                    result.uniqueListeners
            ) + newline;
            shoutcastText += getString(
            		R.string.metadata_peak_listeners,
                    result.peakListeners
            ) + newline;
            shoutcastText += getString(
            		R.string.metadata_max_listeners,
                    result.maxListeners
            ) + newline;
            shoutcastText += getString(
            		R.string.metadata_bitrate,
                    result.bitrate
            );
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called by the fetch callbacks. The task references are cleared immediately, and the dialog
	 * work is posted to the main-thread handler, where the wait dialog is swapped for dialog 2
	 * with its scroll reset to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					applyShoutcastInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/** Empties the track info fields before a new track's info is filled in. */
	static void clearTrackInfo(Audio521656 activity) {
		activity.trackInfoTitle = "";
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = "";
	}

	/** Tags a fetch could not read arrive as null; they show as empty. */
	static void updateTrackInfoFields(Audio521656 activity) {
		if (activity.trackInfoArtist == null) activity.trackInfoArtist = "";
		if (activity.trackInfoAlbum == null) activity.trackInfoAlbum = "";
		if (activity.trackInfoYear == null) activity.trackInfoYear = "";
	}

	/** The fetch is over: dialog 2 opens at its top. */
	static void prepareTrackInfoDialog(Audio521656 activity) {
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoScrollY = 0;
	}

	/**
	 * False for a null uri or one equal to lastBadHtml.
	 */
	private boolean hasNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Set from the vibrant swatch in onToolbarSwatchReady.
	 */
	private int toolbarColor;

	/**
	 * Set from the AutoPlayTrack extra in onCreate. -1 means no request is pending.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Makes trackIndex current, hands the playlist to the service with autostart off, and sends
	 * PLAY for that index. Without a binding it binds with the same intent and leaves the UI
	 * update to onServiceConnected.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter. Without an adapter, or with an index the adapter has no
		// item for, nothing is sent.
		AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev842139.app961336.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Clearing the cached title view makes updateServiceUi set the service title again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateServiceUi();
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Always returns "audio_event": "Audio" lowercased plus "_event".
	 */
	private static String getEventName() {
		String prefix = "Audio";
		String lowerPrefix = prefix.toLowerCase();
		String event = lowerPrefix + "_event";
		return event;
	}

	/**
	 * Background sweep that reconciles the cache service's records for each track with the files
	 * on disk and with what the service is playing. It returns whether any record changed, and
	 * onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio521656 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// The fields are read through the activity reference set by startCacheSync. The loop
			// checks isCancelled on every item, so onStop's cancel ends it early.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean downloadAllowed = CacheSettings.isDownloadAllowed();
				if (activity.audioService != null) {
					// When the service plays other tracks, currentItem is the empty item and
					// servicePlaying is false, so no row is treated as current.
					boolean servicePlaying = activity.playlist.contentEquals(activity.audioService.getPlaylist());
					AudioItem currentItem = servicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							boolean isCurrent = trackItem.matches(currentItem);
							// Only tracks the cache service already tracks have their records
							// corrected.
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A record flagged as cached loses the flag when storage is
								// unavailable or its file is gone.
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.filePath))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
									// A download marked complete but not flagged is flagged if its
									// file exists, and otherwise drops back to NONE.
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.status;
								// Queued items start downloading when downloads are allowed and
								// the track is downloadable and not live.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.mediaType.isLiveStream()) {
										activity.audioCacheService.download(trackItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!servicePlaying || !isCurrent)) {
									// A record still marked playing or streaming is marked STOPPED
									// unless it is the service's current item.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's record follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused.
							if (servicePlaying && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the cached flags are reconciled. Records that
					// already agree with the disk are skipped by the continue statements.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only if the sweep finished uncancelled and changed something.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
