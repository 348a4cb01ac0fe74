/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and in a private preferences file. That lets the static status queries read progress from
 * any context without a service instance, and lets error broadcasts carry the status set just
 * before them. A loaded or expanded playlist goes into a static field, which later expand and save
 * requests work on. Cancel requests are caught in onStartCommand on the main thread, before
 * queueing, so they can stop a loader or expander that is already running.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Audio521723_PlaylistManager extends IntentService {

    /**
     * Prefix shared by every action and broadcast name below, so they all sit in one namespace;
     * each name is this prefix plus a suffix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app961336.Audio521723.PlaylistManager.";
    }

    /**
     * Request actions dispatched in onHandleIntent; ACTION_CANCEL is acted on earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Outcomes are sent through LocalBroadcastManager, so they reach only receivers registered
     * within this app; NOT_LOADED and ERROR carry the status name under EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app961336.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_MAX_AGE = "com.mivorio.dev842139.app961336.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app961336.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_FILES_RESID = "com.mivorio.dev842139.app961336.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_TITLES_RESID = "com.mivorio.dev842139.app961336.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RESID = "com.mivorio.dev842139.app961336.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_TRACK_TYPES_RESID = "com.mivorio.dev842139.app961336.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Holds the same string as EXTRA_PLAYLIST_FILENAME, so an expand intent's destination and a
     * load or save intent's file name travel under one key.
     */
    private static final String EXTRA_DESTINATION_FILENAME = "com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app961336.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist outlives a service instance, since IntentService stops itself once
     * its queue is empty. It is set after a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * In-memory copy of the last status set; broadcastError and the NOT_LOADED broadcast read it,
     * while the static queries read the persisted copy. Volatile because onDestroy reads it on the
     * main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel request on the main thread and checked by the worker after loading and
     * before expanding.
     */
    private volatile boolean cancelled;

    /**
     * The loader or expander of the current job, held in fields so onStartCommand and onDestroy
     * can cancel it from the main thread; a save also replaces store.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;

    public Audio521723_PlaylistManager() {
        super("Audio521723_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the
     * given file, regardless of the file's age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio521723_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
        // maxAge > 0; an intent without this extra gets one day instead.
        intent.putExtra(EXTRA_PLAYLIST_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled (status left unchanged), or when the file fails,
     * is stale, missing or unreadable (status says which).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist newPlaylist = null;
        try {
            // Stored in the field before load runs, so a cancel arriving meanwhile can mark this
            // loader cancelled.
            store = new Playlist.PlaylistLoader();
            if (store != null) {
                // load from file
                long now = System.currentTimeMillis();
                store.load(this, filename);

                // A cancelled loader returns null with status still LOADING; onHandleIntent then
                // sees store.isCancelled() and reports CANCELLED_LOADING.
                if (store.isCancelled() || store.hasFailed()) {
                    if (store.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // now is taken before load, so time spent reading the file doesn't add to the age.
                // Example: now 10,000, timestamp 4,000 and maxAge 5,000 give age 6,000 > 5,000, so
                // STALE; a timestamp later than now gives a negative age and is stale too.
                long age = now - store.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // file is too old
                    setStatus(PlaylistStatus.STALE);
                    return newPlaylist;
                }

                // create a new Playlist object
                newPlaylist = store.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before onHandleIntent stores the playlist in
                // currentPlaylist and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(newPlaylist);
            }
        } catch(FileNotFoundException e) {
            // FileNotFoundException extends IOException, so it must be caught first for a missing
            // file to be told apart from other read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return newPlaylist;
    }

    /**
     * Reads the persisted status, so it works from any context in the app even when the service
     * isn't running; returns UNKNOWN when nothing has been saved yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev842139.app961336.Audio521723.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf needs an exact enum constant name, which saveStatus writes with name().
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Used by both the save action and an expand that asks to save; a null playlist or a null or
     * empty file name ends in ERROR_SAVING and an error broadcast, without touching any file.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            // error
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves store uncancelled, so a save in progress
        // isn't cut off when the service is destroyed.
        setStatus(PlaylistStatus.SAVING);

        // Replacing store with a loader that wraps the playlist makes a cancel request during
        // saving target this save.
        store = new Playlist.PlaylistLoader(playlistToSave);
        if (store == null) {
            return;
        }

        try {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch(IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the preferences stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev842139.app961336.Audio521723.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(key, newStatus.name());
                // commit() writes synchronously, so getStatus sees the new value at once. All
                // its callers run on the worker thread.
                e.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntentSuccess = new Intent();
        localIntentSuccess.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
        localIntentSuccess.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        broadcaster.sendBroadcast(localIntentSuccess);
    }

    /**
     * Callers set the status first, because the STATUS extra is read from the field when the
     * intent is built.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntentError = new Intent();
        localIntentError.setAction(BROADCAST_ERROR);
        localIntentError.addCategory(Intent.CATEGORY_DEFAULT);
        localIntentError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntentError.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            // Carried under EXTRA_PLAYLIST_ID; callers pass a playlist id or null.
            localIntentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntentError);
    }

    /**
     * These helpers reflect the last status written, whichever request or instance wrote it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save is left to finish; a running or pending load or expand is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isRunning() || store.isPending()) {
                    store.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here in the order they were started, one at a time, on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Set before validation, so even a bad request passes through LOADING before
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // Defaults to one day when the extra is missing; createLoadIntent always sends 0.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    // error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

                // The flag comes from a cancel request; the state checks below also catch
                // cancellation set directly on the loader or expander, as onDestroy does.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if ((store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        // broadcast success
                        Intent localIntentSuccess = new Intent();
                        localIntentSuccess.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on success; a stale, missing or
                        // failed load keeps the previous one.
                        currentPlaylist = newPlaylist;
                        localIntentSuccess.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                        localIntentSuccess.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(localIntentSuccess);
                    }
                } else {
                    // broadcast not loaded
                    Intent localIntentNotLoaded = new Intent();
                    localIntentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    localIntentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    localIntentNotLoaded.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                    broadcaster.sendBroadcast(localIntentNotLoaded);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;

                // This local shadows the static field. Expansion works on the playlist from the
                // last load, expand or setCurrentPlaylist, and with none it reports
                // ERROR_EXPANDING with no id.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;

                    // Each resource id defaults to 0, which names no resource, so callers must
                    // supply all four arrays.
                    int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RESID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RESID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RESID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RESID, 0);
                    String filename = intent.getStringExtra(EXTRA_DESTINATION_FILENAME);
                    // Saving needs both a non-empty destination and the save flag; a null
                    // destination passes this first test and then ends in ERROR_SAVING inside
                    // savePlaylist.
                    boolean saveAfterExpanding = !"".equals(filename);
                    saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point skips the expansion and reports
                    // CANCELLED_EXPANDING with the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // expand
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                            if (expander != null) {
                                // get resources
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                // set values from currentPlaylist
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                // Shuffle mode, current index, repeat mode and owner are copied
                                // onto the expander before expand runs.
                                expander.currentIndex = currentPlaylist.getCurrentIndex();
                                expander.repeatMode = currentPlaylist.repeatMode;
                                expander.ownerClassName = currentPlaylist.ownerClassName;

                                // load and expand
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancelled expansion never replaces the
                    // static playlist or reaches AudioService.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Order on success: persist EXPANDED, tell AudioService, replace the static
                    // playlist and broadcast it, then save if asked; a save thus follows the
                    // EXPANDED broadcast with its own SAVED or ERROR broadcast.
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            // broadcast success
                            Intent localIntentSuccess = new Intent();
                            localIntentSuccess.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio521723_PlaylistManager.currentPlaylist = newPlaylist;
                            localIntentSuccess.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(localIntentSuccess);
                        }

                        if (saveAfterExpanding) {
                            // try to save
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // broadcast error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // broadcast error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                Playlist currentPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

                // Saves whatever playlist is current at this moment; with none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
