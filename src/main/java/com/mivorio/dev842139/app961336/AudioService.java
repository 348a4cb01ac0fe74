/*
 * Owns a single MediaPlayer for the current playlist and drives it from start commands and from
 * the player's own callbacks, all on the main thread. A PLAY for a playlist that isn't loaded
 * fires the caller's load PendingIntent and records the wanted index and playlist id. When a
 * playlist manager later reports that playlist, the static instance posts the start to the main
 * thread. Every state change goes through setState, which mirrors it into the playlist and
 * broadcasts it locally; track, title, position and error broadcasts go out alongside. The service
 * binds to AudioCacheService at creation to play cached copies, and becomes foreground only once a
 * track is prepared.
 */
package com.mivorio.dev842139.app961336;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: assets from the playlist's folder, a cached copy when
 * the cache has one, else the remote or live uri. Screens bind to it and send it PLAY, PAUSE, STOP,
 * NEXT and PREV intents; it tells them what happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String PREFIX = "com.mivorio.dev842139.app961336.";
	static final String ACTION_START = PREFIX + "audio.action.START";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "audio_playback";

	/** The running service, which the playlist managers reach through the statics below. */
	private static volatile AudioService instance;

	/**
	 * The pending start: the track index to play once the playlist that a PLAY intent asked for
	 * has loaded, while autoStart is set. A screen that hands its own playlist over clears it.
	 */
	public int startIndex;
	/**
	 * Cleared once the pending start runs or the load intent can't be sent, so a playlist reported
	 * later does not start playback again.
	 */
	private boolean autoStart;
	/**
	 * Compared with the reported playlist's id. A null here never matches, because startPending
	 * requires a non-null loaded id and calls equals on it.
	 */
	private String pendingPlaylistId;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * Starts as Stopped and is changed only by setState, so the playlist's playerState and the
	 * broadcasts stay in step with it.
	 */
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	/**
	 * Reset in play before the data source is chosen. isStreaming also requires a player, so after
	 * release it reports false.
	 */
	private boolean streaming;
	private int playerType;
	private AudioCacheService cacheService;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is a ServiceBinder whose serviceReference yields the AudioCacheService.
			// Until this runs, cacheService is null and play streams remote tracks rather than
			// using cached copies.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	/** A playlist manager loaded a playlist; a PLAY that waits for it starts now. */
	static void onPlaylistLoaded(Playlist playlist) {
		startPending(playlist);
	}

	/** A playlist manager expanded a playlist; a PLAY that waits for it starts now. */
	static void onPlaylistExpanded(Playlist playlist) {
		startPending(playlist);
	}

	/**
	 * The instance is read once into a local, so the null check and the posted work use the same
	 * service.
	 */
	private static void startPending(final Playlist loaded) {
		final AudioService service = instance;
		if (service == null || loaded == null) return;
		// The managers call from their worker thread; the player is driven on the main thread.
		service.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// All three conditions must hold. For example, a PLAY that asked for playlist id
				// "b" ignores a report for "a" and keeps waiting.
				if (service.autoStart && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
					service.autoStart = false;
					service.setPlaylist(loaded);
					service.play(service.startIndex);
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// BIND_AUTO_CREATE starts the cache service if needed. The connection arrives
		// asynchronously, so an early play may run before cacheService is set.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		unbindService(cacheConnection);
		// Clears the static only if it still points here, so a newer instance created meanwhile is
		// kept.
		if (instance == this) instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this service, which clients unwrap the same
		// way this class unwraps AudioCacheService.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// Without the extra, the previous player type is kept; it is echoed in every state
			// broadcast.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			// Without an explicit index, the current track is replayed or resumed. With no
			// playlist set, the index is 0.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// A load intent triggers loading when no playlist is set, the request names none, or
			// it names a different one. A matching id uses the current playlist directly.
			if (loadIntent != null && (playlist == null || playlistId == null || !playlistId.equals(playlist.id))) {
				// Another screen's playlist: it is loaded first, and onPlaylistLoaded plays it.
				startIndex = index;
				pendingPlaylistId = playlistId;
				autoStart = true;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					autoStart = false;
					broadcastError(getString(R.string.error_no_playlist));
				}
			} else if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex()) {
				resume();
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// When advance returns false, nothing is played and the current playback continues
			// unchanged.
			if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) play(playlist.getCurrentIndex());
		} else if (ACTION_PREV.equals(action)) {
			if (playlist != null && playlist.size() > 0) {
				// previous moves the playlist's current index, and that track is then played from
				// its start.
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		}
		// START_NOT_STICKY keeps the system from recreating the service after it is killed, unless
		// start intents are still pending.
		return START_NOT_STICKY;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isBuffering() {
		return state == PlaybackState.Preparing;
	}

	/** Whether the current track plays from the network rather than an asset or a cached file. */
	public boolean isStreaming() {
		return player != null && streaming;
	}

	public boolean hasTrack() {
		return player != null;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getTrackTitle() {
		return currentItem != null ? currentItem.title : getString(R.string.no_track);
	}

	/** The position in ms, or -1 while nothing is prepared. */
	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** The duration in ms, or -1 while nothing is prepared or a stream has none. */
	public int getDuration() {
		int duration = isPrepared() ? player.getDuration() : -1;
		// Any value of 0 or less becomes -1: 0 gives -1, while 215000 stays 215000.
		return duration > 0 ? duration : -1;
	}

	public void seekTo(int millis) {
		// Seeking is ignored while Preparing or Stopped, since isPrepared accepts only Playing or
		// Paused.
		if (!isPrepared()) return;
		player.seekTo(millis);
		// The broadcast carries the requested position, not the one the player reaches after
		// seeking.
		Intent intent = broadcastIntent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, millis);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// With no playlist the mode is dropped, and getRepeatMode then reports OFF.
		if (playlist != null) playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	private boolean isPrepared() {
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	private void play(int index) {
		// With no track chosen yet (-1), PLAY starts at the first one.
		if (index < 0 && playlist != null && playlist.size() > 0) index = 0;
		if (playlist == null || !playlist.isValidIndex(index)) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		// Releasing first leaves at most one MediaPlayer alive.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			streaming = false;
			if (currentItem.isAsset()) {
				String folder = playlist.folder;
				// Asset uris are relative to the playlist's folder: folder "jazz" and uri "a.mp3"
				// open "jazz/a.mp3". With no folder, the uri is used as is.
				String name = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
				AssetFileDescriptor fd = getAssets().openFd(name);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer allows the caller to close the descriptor once setDataSource has
				// returned.
				fd.close();
			} else if (cacheService != null && cacheService.isCached(currentItem.uri)) {
				player.setDataSource(cacheService.getFilePath(currentItem.uri));
			} else {
				streaming = true;
				player.setDataSource(currentItem.uri);
			}
			// Listeners hear Preparing, then the track change and its title, all before
			// prepareAsync. onPrepared or onError follows later.
			setState(PlaybackState.Preparing);
			broadcastManager.sendBroadcast(broadcastIntent(BROADCAST_TRACK_CHANGED));
			Intent text = broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			text.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
			broadcastManager.sendBroadcast(text);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
		// Foreground begins only once playback starts, and stop removes it again.
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	/** At the end of a track the playlist's repeat and shuffle modes choose the next one. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// AUTOMATIC lets the playlist apply repeat and shuffle. When advance returns false,
		// playback stops and the notification goes away.
		if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true tells MediaPlayer the error is handled, so onCompletion isn't called
		// after it.
		return true;
	}

	private void fail() {
		// The message names the failed track, or uses an empty title when no track was chosen.
		String title = currentItem != null ? currentItem.title : "";
		stop();
		broadcastError(getString(R.string.unable_to_play_track, title));
	}

	private void pause() {
		// Only a Playing track is paused; a pause while Preparing or Stopped is ignored.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void resume() {
		player.start();
		setState(PlaybackState.Playing);
	}

	private void stop() {
		releasePlayer();
		// Passing true also removes the playback notification.
		stopForeground(true);
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// The state is mirrored into the playlist, so code holding the playlist sees it without
		// listening for the broadcast.
		if (playlist != null) playlist.playerState = newState;
		Intent intent = broadcastIntent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		// Every state broadcast also carries the player type last set by a PLAY intent.
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = broadcastIntent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent broadcastIntent(String action) {
		Intent intent = new Intent(action);
		// An intent filter matches only if it lists every category of the intent, so receivers of
		// these broadcasts must include CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/** The media notification; a tap opens the screen that owns the playlist. */
	private Notification buildNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Channels exist from Android O on. Creating one with an existing id does not add a
			// second channel, so this runs on every call.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getTrackTitle())
				.setOngoing(true);
		if (playlist != null && playlist.ownerClassName != null) {
			// The owner screen is named by class name. SINGLE_TOP reuses an instance that is
			// already on top instead of stacking another.
			Intent open = new Intent().setClassName(this, playlist.ownerClassName);
			open.putExtra("fromNotification", true);
			open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT makes each notification refresh the one
			// PendingIntent's extras.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}
}
