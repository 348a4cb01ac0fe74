/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * each chosen by the action of the incoming intent. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so static helpers can read progress from any component, and each
 * outcome goes out as a local broadcast. A loaded or expanded playlist is kept in a static field
 * that expand and save read, so a load or setCurrentPlaylist must come first. Cancel intents are
 * handled in onStartCommand on the main thread, which marks the active loader or expander
 * cancelled; onHandleIntent checks those flags once the work returns.
 */
package com.mivorio.dev842139.app961336;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521726_PlaylistManager extends IntentService {
    private static final String SCREEN_PREFIX = "com.mivorio.dev842139.app961336.Audio521726.";
    private static final String MANAGER_NAME = SCREEN_PREFIX + "PlaylistManager";
    private static final String ACTION_BASE = SCREEN_PREFIX + "PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
    private static final String BROADCAST_PREFIX = SCREEN_PREFIX + "PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Extras use a root without the screen segment, so extra keys do not start with the prefix
     * returned by getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app961336.PlaylistManager.extra.";
    private static final String PLAYLIST_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String STATUS = EXTRA_PREFIX + "STATUS";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
    /**
     * These fields are read on the worker thread in onHandleIntent and written on the main thread
     * by onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it outlives one service instance: set by a successful load or expand or by
     * setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;
    
    public Audio521726_PlaylistManager() {
        super("Audio521726_PlaylistManager");
    }

    /**
     * Puts MAX_AGE as 0, which loadPlaylist treats as no age limit, so these loads never end as
     * STALE; an intent without the extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio521726_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME, filename);
        intent.putExtra(MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when loading is cancelled, hits an error, finds the file stale or missing, or
     * fails with an IOException. Every case except cancel records a status first.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loaded;
        
        loaded = null;
        // Kept in the field before loading so onStartCommand or onDestroy can mark it cancelled
        // while load runs.
        store = new Playlist.PlaylistLoader();
        if (store == null) {
            return null;
        }
        try {
            final long startedAt = System.currentTimeMillis();
            store.load(this, filename);
            // A cancelled load returns null without writing a status; onHandleIntent then sees
            // store.isCancelled() and reports CANCELLED_LOADING.
            if (store.hasFailed() || store.isCancelled()) {
            	if (store.hasFailed()) {
            		updateStatus(PlaylistStatus.ERROR_LOADING);
            	}
            	return null;
            }
            // Example: started at 1,000,000 ms with timestamp 900,000 gives an age of 100,000,
            // which is fresh under a one-day limit of 86,400,000. A negative age means the file
            // changed after the load began, and it counts as stale.
            final long age = startedAt - store.timestamp;
            // A maxAge of zero or less skips the age check entirely.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
            	updateStatus(PlaylistStatus.STALE);
            	return null;
            }
            loaded = store.getPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            // FRESH is written before AudioService is told; currentPlaylist is set only by the
            // caller after this returns.
            AudioService.onPlaylistLoaded(loaded);
        } catch (FileNotFoundException fnfe) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loaded;
    }
    
    /**
     * Reads the key written by writeStatus; value.name() is stored there, so valueOf maps it back.
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus result;
        
        result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(MANAGER_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * The result is a prefix of every ACTION_ and BROADCAST_ name, so a receiver can match all of
     * this class's actions and broadcasts with it.
     */
    public static String getActionPrefix() {
        return MANAGER_NAME + ".";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Null or empty arguments report ERROR_SAVING with an error broadcast before store is touched;
     * otherwise the status moves SAVING, then SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // Replacing store lets onDestroy see the saver, but it skips cancelling while the status
        // is SAVING.
        store = new Playlist.PlaylistLoader(playlist);
        if (store == null) {
            return;
        }
        try {
            store.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * The field is set before writing because broadcastError reads it, so error broadcasts carry
     * the status just set. commit writes synchronously, so getStatus sees the new value once this
     * returns.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(PLAYLIST_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void writeStatus(String statusKey, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(MANAGER_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(statusKey, value.name());
                e.commit();
            }
        }
    }

    /**
     * The filename and id extras are added only when non-null, so receivers must handle their
     * absence; STATUS is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(STATUS, status.name());
        if (filename != null) {
            i.putExtra(PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so callers need only a
     * ContextWrapper, not the service instance.
     */
    static boolean isExpanding(ContextWrapper ctx) {
    	final PlaylistStatus status = getStatus(ctx);
    	return PlaylistStatus.EXPANDING.equals(status);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	final PlaylistStatus status = getStatus(ctx);
    	return (PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status));
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	final PlaylistStatus status = getStatus(ctx);
    	return (PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
    	// A loader still pending or running is marked cancelled unless a save is in progress.
    	if (!PlaylistStatus.SAVING.equals(status) && store != null && (store.isPending() || store.isRunning())) {
    		store.state = Playlist.PlaylistLoader.State.CANCELLED;
    	}
    	if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
    		playlistBuilder.cancel();
    	}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename check, so a bad request still moves from
                // LOADING to ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(PLAYLIST_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(MAX_AGE, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                	updateStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);

                // A cancel that reached the loader is reported as CANCELLED_LOADING through the error
                // broadcast, not as PLAYLIST_NOT_LOADED.
                if (cancelled || (store != null && store.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                	updateStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                // A null result here carries the status loadPlaylist set: ERROR_LOADING, STALE or
                // NOT_FOUND.
                if (playlist == null) {
	                //no playlist case
	                Intent i = new Intent();
	                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                i.addCategory(Intent.CATEGORY_DEFAULT);
	                i.putExtra(STATUS, status.name());
	                i.putExtra(PLAYLIST_FILENAME, filename);
	                broadcastManager.sendBroadcast(i);
	                return;
                }
                
                if (playlist != null) {
	                Intent i = new Intent();
	                i.setAction(BROADCAST_PLAYLIST_LOADED);
	                i.addCategory(Intent.CATEGORY_DEFAULT);
	                // Set before the broadcast so receivers calling getCurrentPlaylist get the new
	                // playlist.
	                currentPlaylist = playlist;
	                i.putExtra(PLAYLIST_FILENAME, filename);
	                i.putExtra(PLAYLIST_ID, playlist.id);
	                broadcastManager.sendBroadcast(i); 
	                return;               	
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	updateStatus(PlaylistStatus.EXPANDING);
            	
            	// Without a current playlist the expand ends as ERROR_EXPANDING, with neither
            	// filename nor id in the broadcast.
            	final Playlist pl = currentPlaylist;
            	if (pl == null) {
            		updateStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	
            	// Captured before expanding so the cancel and error broadcasts below carry the id
            	// of the playlist that was asked for.
            	final String playlistId = pl.id;
                // Each id names a string array resource; the four arrays are handed to the
                // expander side by side.
                final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(PLAYLIST_FILENAME);
                // An empty filename turns saving off here; a null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                
                Playlist expandedPl = null;
                if (cancelled) {
                	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, pl.id);
                } else if (pl != null) {
	                final Resources res = getResources();
	                if (res != null) {
		        		// The expander starts from the current playlist's id and folder, then
		        		// copies shuffle, index, repeat and owner, so the expanded playlist keeps
		        		// the same position and modes.
		        		playlistBuilder = new Playlist.PlaylistExpander(pl.id, pl.folder);
		        		if (playlistBuilder != null) {
				        	final String files[] = res.getStringArray(filesResId);
				        	final String titles[] = res.getStringArray(titlesResId);
				        	final String descriptions[] = res.getStringArray(descriptionsResId);
				        	final String trackTypes[] = res.getStringArray(trackTypesResId);
				    		playlistBuilder.shuffleMode = pl.shuffleMode;
				    		playlistBuilder.currentIndex = pl.getCurrentIndex();
				    		playlistBuilder.repeatMode = pl.repeatMode;
				    		playlistBuilder.ownerClassName = pl.ownerClassName;
				        	expandedPl = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
			        	}
		        	}
                }
                
                // Checked after expanding, so a cancel that arrives during expand wins over any
                // result and reports CANCELLED_EXPANDING.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                	return;
                }
                
				if (expandedPl != null) {
					// Order: EXPANDED is recorded, AudioService is told, currentPlaylist is
					// replaced and broadcast, then an optional save moves the status on to SAVING
					// and then SAVED or ERROR_SAVING.
					updateStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPl);
	                if (expandedPl != null) {
	    	            Intent i = new Intent();
	    	            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    	            i.addCategory(Intent.CATEGORY_DEFAULT);
	    	            currentPlaylist = expandedPl;
	    	            i.putExtra(PLAYLIST_ID, expandedPl.id);
	    	            broadcastManager.sendBroadcast(i); 
	                }
		        	if (saveAfterExpanding) {
		        		savePlaylist(expandedPl, filename);
		        	}
	        	} else {
	        		updateStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistId);
	        	}
	        	return;
            } else if (ACTION_SAVE.equals(action)) {
            	// SAVING is written here and again in savePlaylist; a null current playlist or a
            	// missing filename ends as ERROR_SAVING.
            	updateStatus(PlaylistStatus.SAVING);            	
            	final Playlist pl = currentPlaylist;
                final String filename = intent.getStringExtra(PLAYLIST_FILENAME);
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because onHandleIntent takes queued intents one at a time, so
            // a cancel waiting behind running work would arrive only after that work finished.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (store != null) {
            		store.state = Playlist.PlaylistLoader.State.CANCELLED;
            	}
            	if (playlistBuilder != null) {
            		playlistBuilder.cancel();
            	}
            	// Once the service stops, onDestroy runs its own cancellation of any loader or
            	// expander still pending or running.
            	stopSelf();
            }
        }
		// The superclass queues this intent too, so ACTION_CANCEL also reaches onHandleIntent,
		// where that branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
