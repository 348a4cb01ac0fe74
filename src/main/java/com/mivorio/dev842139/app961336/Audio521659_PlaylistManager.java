/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, driven by
 * LOAD, EXPAND, SAVE and CANCEL action intents. The playlist it works on is held in a static
 * field: a successful load or expansion replaces it, and EXPAND and SAVE read it, so an expansion
 * or save needs an earlier load or setCurrentPlaylist call. Each step records a status both in a
 * volatile field and in private SharedPreferences under "STATUS". The static query helpers read it
 * back from there without any service instance. Outcomes go out as local broadcasts, and
 * successful loads and expansions are also passed to AudioService. CANCEL is handled in
 * onStartCommand, which can stop the loader or expander that the worker thread is running.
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

public class Audio521659_PlaylistManager extends IntentService {
    /**
     * The action and broadcast strings used below begin with this prefix. The extra keys do not,
     * because they lack the "Audio521659." part.
     */
    private static final String prefix = "com.mivorio.dev842139.app961336.Audio521659.PlaylistManager.";
    /**
     * This field is static, so it outlives any one service instance in the process. It is written
     * on a successful LOAD or EXPAND and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Broadcasts read this value, so error and not-loaded intents carry the status set just before
     * them. It is volatile because onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread. Nothing in this
     * class resets it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander fields hold the latest job of each kind so that onStartCommand and
     * onDestroy can cancel it from the main thread. Each new load, save or expansion replaces
     * them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate. Every broadcast method depends on it being set.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio521659_PlaylistManager() {
        super("Audio521659_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent with a max age of 0, which loadPlaylist treats as no age
     * limit. Any playlist that is read without failure or cancellation is therefore accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev842139.app961336.Audio521659.PlaylistManager.action.LOAD", null, context, Audio521659_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader is neither cancelled nor failed and its data is
     * within maxAgeMillis; otherwise null. A cancelled loader leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // The loader is stored in the field before load() runs, so a CANCEL arriving mid-load can
        // mark it cancelled.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before loading, so age is measured from the moment the load
                // began, not from when it finished.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = currentTimeMillis - this.loader.timestamp;
                    // Example: maxAgeMillis = 86400000 (24 h) and timestamp two hours ago gives age =
                    // 7200000, so FRESH. A negative age, with timestamp later than now, counts
                    // as STALE whenever maxAgeMillis > 0.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        // The playlist is built only on the FRESH path. AudioService hears of it
                        // before onHandleIntent makes it current and broadcasts it.
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // A stale file yields null, and onHandleIntent then sends
                        // PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Reads the same preferences file that storeStatus writes. A missing key gives UNKNOWN, and
     * Enum.valueOf throws IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev842139.app961336.Audio521659.PlaylistManager", Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return prefix;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE will use. There is no locking against the
     * worker thread.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING before any loader
     * exists. The error broadcast includes the filename only when it is non-null. The save loader
     * replaces any load loader in the field; onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            // Success returns here, so only an IOException reaches the ERROR_SAVING lines below.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, so a broadcastError called right after reports this new status.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        storeStatus("STATUS", playlistStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app961336.Audio521659.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so a getStatus call after setStatus returns sees the new
     * value.
     */
    private void storeStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev842139.app961336.Audio521659.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from this.status, so callers set the error status before calling
     * this. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app961336.Audio521659.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService runs onCreate before any onHandleIntent, so the broadcast manager is ready
        // for every handler path.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when the status is not SAVING and the loader is running or
        // pending. For example, a LOADING status with a running loader leads to CANCELLED, while a
        // running save is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isRunning() && !this.loader.isPending()))) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // An expander is cancelled only while it is running or pending; a finished or absent one
        // is skipped.
        if (!(this.expander == null || (!this.expander.isRunning() && !this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String filename;
            if ("com.mivorio.dev842139.app961336.Audio521659.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the work starts, so isLoadingOrExpanding reports it
                // while the file is read.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME");
                // Without the extra, the max age defaults to 86400000 ms (24 hours);
                // createLoadIntent always sets 0.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename ends the load before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel request, a cancelled loader, or a cancelled expander all end
                // the load as CANCELLED_LOADING.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    // The expander field still holds the last EXPAND job, so an earlier cancelled
                    // expansion in this instance also ends this load. A playlist that was already
                    // read is then never made current.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev842139.app961336.Audio521659.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a load that succeeded and was not cancelled replaces the current
                        // playlist. The status stays FRESH.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                        return;
                    }
                    return;
                } else {
                    // Reached for NOT_FOUND, ERROR_LOADING or STALE.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.mivorio.dev842139.app961336.Audio521659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The STATUS extra lets receivers tell NOT_FOUND, ERROR_LOADING and STALE
                    // apart.
                    notLoadedIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
            } else if ("com.mivorio.dev842139.app961336.Audio521659.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING makes both isLoadingOrExpanding and isSavingOrExpanding return true.
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy is taken so that a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through this expansion.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist;
                    String playlistId = playlist.id;
                    // All four resource ids default to 0, which is not a valid resource id.
                    // Callers must therefore supply every one of them for getStringArray to
                    // succeed.
                    int filesResId = intent.getIntExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving. A null filename with the flag set still
                    // passes here, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is assigned to the field before expand() runs, so
                            // onStartCommand or onDestroy can cancel it while it works.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander takes the current playlist's modes, current
                                // track and owner screen before expand() is given
                                // the four resource arrays.
                                this.expander.shuffleMode = playlist.shuffleMode;
                                this.expander.currentIndex = playlist.getCurrentIndex();
                                this.expander.repeatMode = playlist.repeatMode;
                                this.expander.ownerClassName = playlist.ownerClassName;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancelled expander takes precedence over any playlist it produced, so the
                    // result is dropped and CANCELLED_EXPANDING is reported.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it becomes current and
                        // before PLAYLIST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev842139.app961336.Audio521659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                // Reached when there is no current playlist. The error carries neither a filename
                // nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if ("com.mivorio.dev842139.app961336.Audio521659.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes the current playlist. If none is set, savePlaylist stores
                // ERROR_SAVING and sends an error.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME"));
                return;
            } else if ("com.mivorio.dev842139.app961336.Audio521659.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent runs on the worker thread,
        // so this can interrupt a job already in progress. The CANCEL intent is still queued
        // through super, and it does nothing when it reaches onHandleIntent.
        if (intent != null && "com.mivorio.dev842139.app961336.Audio521659.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf is called after both cancel signals are sent, so onDestroy finds them
            // already applied.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
