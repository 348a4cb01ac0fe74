/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a playlist from a
 * file, expanding the current playlist with track arrays taken from resources, and saving a
 * playlist to a file. Each job moves a PlaylistStatus through setStatus, which keeps the value in
 * a volatile field and also commits its name to private SharedPreferences, so the static is*
 * checks can read progress from any context. The last loaded or expanded playlist sits in a static
 * field that EXPAND and SAVE work from. Results go out as local broadcasts carrying filename,
 * playlist id or status extras. A CANCEL intent is acted on at once in onStartCommand, which flags
 * the running loader or expander instead of waiting in the queue.
 */
package com.mivorio.dev842139.app961336;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521718_PlaylistManager extends IntentService {

    private static final String PREFS_NAME = "com.mivorio.dev842139.app961336.Audio521718.PlaylistManager";
    private static final String PARAM_STATUS = "STATUS";
    /**
     * Used only when a LOAD intent carries no max-age extra: 86400000 ms is 24 hours.
     */
    private static final long DEFAULT_MAX_AGE = 86400000L;

    private static final String AUDIO_ACTION_LOAD = "com.mivorio.dev842139.app961336.Audio521718.PlaylistManager.action.LOAD";
    private static final String AUDIO_ACTION_EXPAND = "com.mivorio.dev842139.app961336.Audio521718.PlaylistManager.action.EXPAND";
    private static final String AUDIO_ACTION_SAVE = "com.mivorio.dev842139.app961336.Audio521718.PlaylistManager.action.SAVE";
    private static final String AUDIO_ACTION_CANCEL = "com.mivorio.dev842139.app961336.Audio521718.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app961336.Audio521718.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app961336.Audio521718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app961336.Audio521718.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app961336.Audio521718.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app961336.Audio521718.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev842139.app961336.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app961336.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app961336.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app961336.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app961336.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app961336.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app961336.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app961336.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Every action and broadcast name above begins with this prefix. The extra keys use a
     * different prefix and do not.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app961336.Audio521718.PlaylistManager.";
    }

    public Audio521718_PlaylistManager() {
        super("Audio521718_PlaylistManager");
    }

    /**
     * Static, so it outlives a single service instance. It is set after a successful load or
     * expand, or through setCurrentPlaylist, and it is the input for EXPAND and SAVE.
     */
    private static Playlist lastPlaylist;

    /**
     * Volatile because the worker thread writes it and onDestroy and broadcastError read it. It
     * mirrors the value committed to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent. Once set, later LOAD and EXPAND jobs in this
     * instance report a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Holds the running job so onStartCommand and onDestroy can flag it from the main thread.
     * savePlaylist also replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist only tests age when
     * maxAge is greater than 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(AUDIO_ACTION_LOAD, null, context, Audio521718_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, stale or unreadable, or when the loader is cancelled
     * or failed. In each case the status records which.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before load starts, so a CANCEL arriving during the read can reach
        // this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                long starttime = System.currentTimeMillis();
                // A missing file throws FileNotFoundException and ends as NOT_FOUND. Any other
                // IOException ends as ERROR_LOADING.
                loader.load(this, filename);
                // A loader that was cancelled without failing leaves the status at LOADING and
                // returns null. onHandleIntent then spots the cancel and records it.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from before the file was read. A negative age means the
                    // stored timestamp is in the future, and that also counts as stale. Example:
                    // with maxAge 86400000 and a timestamp 25 hours old, age is 90000000, so the
                    // playlist is STALE.
                    long age = starttime - loader.timestamp;
                    // A maxAge of 0 or less skips the age test, so even an old file loads as
                    // FRESH.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist here. The broadcast to receivers comes
                    // later, from onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so no service instance is needed. It gives UNKNOWN when nothing
     * has been stored yet. The stored text comes from saveStatus as an enum name, which valueOf
     * turns back into the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PARAM_STATUS)) {
            newStatus = PlaylistStatus.valueOf(pref.getString(PARAM_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return newStatus;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is swapped for one wrapping this playlist while status is SAVING.
            // onDestroy checks that status and leaves this loader alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Covers both the rejected-input case and an IOException from save. Either way the status
        // becomes ERROR_SAVING and an error broadcast is sent.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the stored value are updated together, so in-process reads and the static
     * checks agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PARAM_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling thread, so a getStatus call right after this one
     * already sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers must call setStatus before this to report
     * the right reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    /**
     * These checks read the persisted status. It keeps its last value after a job ends, for
     * example EXPANDED or SAVED.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled. Every broadcast in this class goes through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not cancelled, so a write in progress is not marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();
            if (AUDIO_ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so observers see a load has
                // begun even if the filename is then rejected.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent. createLoadIntent always sets
                // it to 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // A cancel takes precedence over any result. The expander check refers to one
                    // left over from an earlier EXPAND handled by this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers that call getCurrentPlaylist see
                            // the new playlist.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Reached when loadPlaylist returned null without a cancel.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The reason is carried here: NOT_FOUND, STALE or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (AUDIO_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds on whatever playlist was last loaded, expanded or set. If there is
                // none, the job ends as ERROR_EXPANDING with no filename or id in the error
                // broadcast.
                final Playlist partialPlaylist = Audio521718_PlaylistManager.lastPlaylist;
                if (partialPlaylist != null) {
                    final String partialPlaylistId = partialPlaylist.id;
                    // Each id defaults to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. With the flag set,
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.id);
                        playlist = null;
                    }
                    else if (partialPlaylist == null) {
                        playlist = null;
                    }
                    else {
                        final Resources r = getResources();
                        if (r != null) {
                            // Id, folder, modes, current track and owner screen are copied from the
                            // partial playlist, so the expanded playlist keeps the same identity.
                            expander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.folder);
                            // Shuffle mode, current index, repeat mode and owner class are copied
                            // onto the expander before expanding.
                            if (expander != null) {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                expander.shuffleMode = partialPlaylist.shuffleMode;
                                expander.currentIndex = partialPlaylist.getCurrentIndex();
                                expander.repeatMode = partialPlaylist.repeatMode;
                                expander.ownerClassName = partialPlaylist.ownerClassName;
                                // expand merges the four resource arrays, and build yields the new
                                // playlist. Because the expander is in the field, a CANCEL can
                                // interrupt it.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion wins over any playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first. Then lastPlaylist is replaced before the
                        // broadcast, so receivers calling getCurrentPlaylist get the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the persisted status then
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, partialPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (AUDIO_ACTION_SAVE.equals(action)) {
                // Saves the static playlist. If it is null, savePlaylist records ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio521718_PlaylistManager.lastPlaylist, filename);
            }
            else if (AUDIO_ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a job the
        // worker is running right now. The CANCEL intent is still passed to super and queued,
        // where onHandleIntent does nothing with it.
        if (intent != null && AUDIO_ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels any pending or running
            // expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
