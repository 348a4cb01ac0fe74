/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the action name that follows getActionPrefix(). Each step records a
 * PlaylistStatus in the status field and in private shared preferences, so static helpers such as
 * getStatus and isLoadingOrExpanding can read progress from any context without a service
 * instance. Results go out as local broadcasts that carry the status, filename or playlist id. A
 * successful load or expand replaces the static currentPlaylist and notifies AudioService. A
 * CANCEL intent is handled in onStartCommand, before it is queued, and flags the current loader
 * and expander so work in progress can stop early.
 */
package com.mivorio.dev842139.app961336;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio521715_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and the static accessors. Successful loads, successful expands and
     * setCurrentPlaylist write it, and EXPAND and SAVE take their input from it.
     */
    private static Playlist currentPlaylist; //currently loaded playlist

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written by setStatus. It is volatile because onDestroy reads it on
     * the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true by a CANCEL intent in onStartCommand. The worker checks it after a load and
     * before an expand.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save, so onStartCommand and onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Every action and broadcast name here is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app961336.Audio521715.PlaylistManager.";
    }

    /*
    * Creates an intent that can be used to load a named playlist.
    */
    static Intent createLoadIntent(Context ctx, String filename) {
        // The explicit component class sends the intent to this service, and onHandleIntent
        // matches the action string.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Audio521715_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp. A LOAD intent
        // without this extra falls back to one day.
        intent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audio521715_PlaylistManager() {
        super("Audio521715_PlaylistManager");
    }

    /**
     * Reads the status that setStatus persisted, so callers see the worker's progress without
     * binding to the service. Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Must name the same preference file as putStatusPref, or the status would never be found.
        SharedPreferences settings = ctx.getSharedPreferences("com.mivorio.dev842139.app961336.Audio521715.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // The stored string is an enum name written by putStatusPref, so valueOf maps it back
            // to the constant.
            status = PlaylistStatus.valueOf(settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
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
     * True only while the persisted status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        boolean loading = false;
        PlaylistStatus status = getStatus(ctx);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loading = true;
        }
        return loading;
    }

    /**
     * True for SAVING or EXPANDING. An EXPAND request that has the save flag also writes a file
     * after expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        boolean saving = false;
        PlaylistStatus status = getStatus(ctx);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            saving = true;
        }
        return saving;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        boolean expanding = false;
        PlaylistStatus status = getStatus(ctx);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance. Every branch of onHandleIntent and both broadcast
        // helpers send through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Persisted before any work begins, so isLoadingOrExpanding reports true during
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME");
                //defaults to one day
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename != null) {
                    if (!TextUtils.isEmpty(filename)) {
                        // loadPlaylist returns null for a missing, stale, failed or cancelled
                        // file, and has already stored the matching status except on cancel.
                        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                        // Any one of three things ends in CANCELLED_LOADING instead of a result:
                        // the service flag, a cancelled loader, or a cancelled expander left from
                        // an earlier expand in this instance.
                        if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                            if (playlist != null) {
                                if (playlist != null) {
                                    Intent broadcast = new Intent();
                                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The playlist becomes current before the broadcast is sent,
                                    // so receivers that call getCurrentPlaylist see it.
                                    currentPlaylist = playlist;
                                    broadcast.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", filename);
                                    broadcast.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                    broadcastManager.sendBroadcast(broadcast);
                                }
                            } else {
                                //No Playlist
                                Intent broadcast = new Intent();
                                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Carries the status that loadPlaylist left, for example NOT_FOUND
                                // or STALE, so receivers can tell why no playlist came.
                                broadcast.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.STATUS", status.name());
                                broadcast.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", filename);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            //cancelled while loading
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                    } else {
                        //not a valid filename
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    //not a valid filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Stored even when there is nothing to expand. The branch ends in EXPANDED,
                // CANCELLED_EXPANDING or ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion always starts from the playlist already loaded. With no current
                // playlist the result is ERROR_EXPANDING, broadcast with neither filename nor id.
                Playlist playlistToExpand = currentPlaylist;
                boolean saveAfterExpanding = false;
                String playlistFile = null;

                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;

                    // These are resource ids of four parallel string arrays, read below with
                    // getStringArray. Each is 0 if its extra is absent.
                    int filesResId =
                            intent.getIntExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId =
                            intent.getIntExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId =
                            intent.getIntExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId =
                            intent.getIntExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    playlistFile = intent.getStringExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns saving off here. A null filename with the flag
                    // set reaches savePlaylist, which then reports ERROR_SAVING.
                    if (!"".equals(playlistFile)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A cancel that came before this point skips the expand and broadcasts
                    // CANCELLED_EXPANDING with the playlist id.
                    if (!cancelled) {
                        if (playlistToExpand != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // A new expander replaces any earlier one in the field, so
                                // onStartCommand and onDestroy cancel this expand.
                                expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expander takes the current playlist's modes, current
                                    // track and owner screen and expands the resource arrays.
                                    expander.shuffleMode = playlistToExpand.shuffleMode;
                                    expander.currentIndex = playlistToExpand.getCurrentIndex();
                                    expander.repeatMode = playlistToExpand.repeatMode;
                                    expander.ownerClassName = playlistToExpand.ownerClassName;
                                    playlist = expander.expand(
                                            files, titles, descriptions, trackTypes).build();

                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                    // Checked even after expand returns, because a CANCEL can arrive while it
                    // runs. A cancelled expander outranks any playlist it built, and that playlist
                    // is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else {
                        if (playlist != null) {
                            // The status is stored before AudioService is told and before
                            // currentPlaylist is replaced.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // The save goes through savePlaylist, so the status moves on to SAVING
                            // and then SAVED or ERROR_SAVING. A PLAYLIST_SAVED or ERROR broadcast
                            // follows the EXPANDED one.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, playlistFile);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current. With none loaded, or with no filename,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                //handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // A loader used for a save is not marked cancelled while the status is SAVING. A pending
        // or running load loader is marked.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // The service flag, the loader and the expander are all flagged, so loadPlaylist,
                // the expand branch and the checks after them each see the cancel.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads on to onDestroy, which may flag the same loader and expander
                // again.
                stopSelf();
            }
        }
        // The intent still goes to the base class, so a CANCEL is also queued. When it reaches
        // onHandleIntent it matches no work.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise it stores ERROR_SAVING and
     * broadcasts whatever filename it was given.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wraps the playlist and replaces the field, so a later cancel or
            // onDestroy sees this save.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled and is fresh enough. Other
     * paths return null after storing NOT_FOUND, STALE or ERROR_LOADING, or leave LOADING in place
     * on a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before reading the file, so load time does not count toward
                // its age. For example, timestamp 10:00 and a refresh at 10:30 give an age of
                // 1,800,000 ms, which is within the one-day default.
                long refreshTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null; only a failed one sets a status.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = refreshTime - loader.timestamp;
                    // && binds tighter than ||: a max age of 0 or less accepts any file. Otherwise
                    // a negative age, meaning timestamp is later than now, counts as STALE.
                    if (maxAgeMillisecs <= 0 || ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status field, so callers call setStatus first. The filename and id are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously, so getStatus in another component sees the new value once this
     * returns.
     */
    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev842139.app961336.Audio521715.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The only writer of status, and it keeps the field and the stored preference the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref("STATUS", status);
    }
}
