/*
 * Serves playlist requests sent as intents. IntentService queues the load, expand and save
 * requests, and onHandleIntent runs them one after another on its worker thread. A cancel request
 * is handled at once in onStartCommand on the main thread: it sets a flag and cancels whichever
 * loader or expander is active. Each step reports progress through setStatus and reports results
 * as local broadcasts carrying the filename, the playlist id or the status name. A successful load
 * or expand replaces the static currentPlaylist, which later expand and save requests start from.
 */
package com.mivorio.dev842139.app961336;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand, save and cancel requests one at a time on a worker thread, and keeps the last
 * status in shared preferences so other components can query it with getStatus.
 */
public class Audio521712_PlaylistManager extends IntentService {

	private static final String PACKAGE = "com.mivorio.dev842139.app961336";

	public static final String ACTION_PREFIX = PACKAGE+".Audio521712.PlaylistManager.action.";
	public static final String ACTION_LOAD = ACTION_PREFIX+"LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX+"EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX+"SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX+"CANCEL";
	
	/**
	 * Static, so it outlives each service instance: IntentService stops itself when its queue
	 * empties, and a later expand or save request reads whatever the previous load or expand left
	 * here. It is read and written without synchronization from the worker thread and from callers
	 * of the static accessors.
	 */
	private static Playlist currentPlaylist;
	
	public static final String EXTRA_PREFIX = PACKAGE+".";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX+"PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX+"PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A load intent without this extra uses DEFAULT_PLAYLIST_MAX_AGE. loadPlaylist compares ages
	 * only when the value is above zero, so zero or a negative value accepts a file of any age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String BROADCAST_PREFIX = PACKAGE+".Audio521712.PlaylistManager.broadcast.";
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
	public static final String ACTION_ERROR = BROADCAST_PREFIX+"ERROR";

	private static final String PREFS_FILENAME = PACKAGE+".Audio521712.PlaylistManager";
	private static final String STATUS = "STATUS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE = 1000L * 60 * 60 * 24;	// A day
	
	/**
	 * These four fields are volatile because onStartCommand and onDestroy read or change them on
	 * the main thread while onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once a cancel request sets this flag, nothing in this instance clears it. Every later load
	 * or expand handled by the same instance therefore takes its cancelled branch.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager mBroadcastManager;

	public static String getActionPrefix() {
		return PREFS_FILENAME+".";
	}
	
	/**
	 * Reads the value last committed by writeStatus rather than the status field, so it answers
	 * from any component even when the service is not running. It returns UNKNOWN when nothing is
	 * stored, and valueOf throws IllegalArgumentException if the stored name matches no
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN; 
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reflects only the last committed status. A LOADING or EXPANDING value stays stored until the
	 * next setStatus call replaces it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Builds an explicit intent addressed to this service. The zero age falls below the maxAge > 0
	 * test in loadPlaylist, so the staleness check is skipped.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
	    		context, Audio521712_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// Zero indicates ignore age of file
		return intent;
	}
	
	public Audio521712_PlaylistManager() {
		// IntentService uses this name to label its worker thread.
		super("Audio521712_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Needs a context, so it is obtained here rather than in the constructor. Every broadcast
		// this service sends stays inside the app process.
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Marks an unfinished load as cancelled when the service goes away. savePlaylist also
		// keeps its PlaylistLoader in loader, so the SAVING test leaves a loader that is writing a
		// save alone.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand that onHandleIntent is still running. A request waiting in the queue would only
		// run after that work finished.
		boolean cancelling = intent != null && ACTION_CANCEL.equals(intent.getAction());
		if (cancelling) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The cancel intent is still passed to super below and queued, and onHandleIntent does
			// nothing for it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Written first, so getStatus reports LOADING while the file is being read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);
				
				Playlist newPlaylist = null;
				if (filename != null && 
					!"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAge);
					// Checked after loadPlaylist returns because a cancel arrives on the main
					// thread during loading. A cancelled load reports CANCELLED_LOADING even if a
					// playlist came back, and currentPlaylist keeps its old value.
					if (cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// A null result without cancellation means loadPlaylist has already stored
						// a reason such as STALE, NOT_FOUND or ERROR_LOADING in status, and the
						// not-loaded broadcast carries that reason.
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast is sent, so a listener that calls
								// getCurrentPlaylist on receipt gets the new playlist.
								currentPlaylist = newPlaylist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								mBroadcastManager.sendBroadcast(loadedIntent);
							}
						}
						else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							mBroadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
				else {
					// A null or empty filename fails at once, without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once, so a concurrent setCurrentPlaylist cannot change the playlist
				// partway through expansion.
				final Playlist startingPlaylist = currentPlaylist;
				String startingPlaylistId = null;
				int filesResId = 0, titlesResId = 0, 
					descriptionsResId = 0, trackTypesResId = 0;
				String filename = "";
				boolean saveAfterExpanding = false;
				if (startingPlaylist != null) {
					startingPlaylistId = startingPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename extra yields null, which passes the empty-string test. In
					// that case savePlaylist later rejects the null filename with ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				else {
					// With no loaded playlist there is nothing to expand, so the request fails
					// before any resources are read.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				Playlist newPlaylist = null;
				// Unlike a load, an expand checks the cancel flag before starting, so a cancel
				// sent earlier to this instance skips the work.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, startingPlaylistId);
				}
				else if (startingPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
									startingPlaylist.id, 
									startingPlaylist.folder);
						if (expander != null) {
							// A missing extra leaves its id at zero, and getStringArray throws
							// Resources.NotFoundException for an id that does not exist.
							String[] files = resources.getStringArray(filesResId),
							 		 titles = resources.getStringArray(titlesResId),
							 		 descriptions = resources.getStringArray(descriptionsResId),
							 		 trackTypes = resources.getStringArray(trackTypesResId);
							// The expanded playlist keeps the shuffle and repeat settings, the
							// current index and the owner of the starting playlist.
							expander.shuffleMode = startingPlaylist.shuffleMode;
							expander.currentIndex = startingPlaylist.getCurrentIndex();
							expander.repeatMode = startingPlaylist.repeatMode;
							expander.ownerClassName = startingPlaylist.ownerClassName;
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked after expand returns, because onStartCommand or onDestroy may cancel the
				// expander from the main thread while expand runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, startingPlaylist.id);
				}
				else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the new playlist before currentPlaylist changes
					// and before listeners get the broadcast.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						mBroadcastManager.sendBroadcast(expandedIntent);
					}
					// Runs on the same worker thread: the status moves from EXPANDED to SAVING and
					// then to SAVED or ERROR_SAVING, and a saved or error broadcast follows the
					// expanded one.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, startingPlaylist.id);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the last load or expand left in currentPlaylist. A null playlist
				// or filename ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Reads the file through a new PlaylistLoader kept in the loader field so that cancel requests
	 * can reach it, then accepts or rejects the result by its age. Example: with maxAge 86,400,000
	 * and a timestamp 90,000,000 ms before now, the age exceeds the limit, so the status becomes
	 * STALE and the result is null. A timestamp in the future gives a negative age and is also
	 * STALE.
	 */
	@SuppressWarnings("resource")
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent reading does not add to the file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() &&
					!loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAge > 0 &&
						(age < 0 ||
						 age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}				
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// reports NOT_FOUND rather than ERROR_LOADING.
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				result = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Writes the playlist through a PlaylistLoader that wraps it. It ends in SAVED with a saved
	 * broadcast, or in ERROR_SAVING with an error broadcast when the playlist is null, the
	 * filename is null or empty, or the write throws IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		PlaylistStatus result = PlaylistStatus.ERROR_SAVING;
		if (playlist != null && 
			filename != null && 
			!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					result = PlaylistStatus.SAVED;
					setStatus(result);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					result = PlaylistStatus.ERROR_SAVING;
				}
			}
		}
		if (result == PlaylistStatus.ERROR_SAVING) {
			setStatus(result);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every status change goes through here, so the field that broadcasts read and the stored
	 * value that getStatus reads stay the same.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS, status);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction(ACTION_ERROR);
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes the status field at send time, so callers set the error status before calling
		// this.
		errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		mBroadcastManager.sendBroadcast(errorBroadcastIntent);
	}

	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		mBroadcastManager.sendBroadcast(savedIntent);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILENAME, 
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				// Stored by enum name, which getStatus turns back into a constant with valueOf.
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus sees the new value once setStatus
				// returns.
				editor.commit();
			}
		}
	}
}
