/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each chosen by an ACTION_ string plus its extras, and reports each outcome as a local broadcast
 * whose EXTRA_STATUS names the reason. Every state change goes through setStatus, which keeps an
 * in-memory copy and commits the enum name to private shared preferences, so the static helpers
 * can read the status without a service instance. The last loaded or expanded playlist is kept in
 * a static field that later expand and save requests read. Cancel requests skip the queue in
 * onStartCommand and flag the running loader or expander directly.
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
 * Loads, expands and saves playlists on a worker thread and reports the
 * results through local broadcasts.
 */
public class Audio521721_PlaylistManager extends IntentService {
    /**
     * Shared by every service instance and the static accessors; onHandleIntent replaces it after
     * a successful load or expand, and expand and save requests work on whatever it holds when
     * they start.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; the same field holds the loader used for loading and the one used for
     * saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and checked after a load finishes and before an expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read its name for
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    public Audio521721_PlaylistManager() {
        super("Audio521721_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the status committed by setStatus and falls back to UNKNOWN when none has been stored
     * yet; only enum names are written under "STATUS", so valueOf maps the stored string back to
     * the same constant. The stored value outlives the service, so this reports the last status
     * written even after the service has stopped.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        final SharedPreferences playlistManagerSettings = context.getSharedPreferences(
                "com.mivorio.dev842139.app961336.Audio521721.PlaylistManager",
                Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        if ((playlistManagerSettings != null) && playlistManagerSettings.contains("STATUS")) {
            final String name = playlistManagerSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }

    /**
     * True only while a load or an expansion is the last recorded step; FRESH, STALE or an error
     * status after a load returns false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Replaces the playlist that the next expand or save request will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so handling cancel
        // here reaches a task that onHandleIntent is still running; a queued cancel would only be
        // seen after that task ends.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still passed on and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader under the SAVING status is writing a file, so it is left alone; only a pending
        // or running load is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Creates an intent that starts this service to load the playlist from the
     * given file regardless of its age. If the service is already performing a
     * task this action will be queued.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio521721_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 takes the maxAgeMillis <= 0 branch in loadPlaylist, so the file is
        // accepted however old its timestamp is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Any cancel flag wins over the result: even a playlist that did load is dropped
                // and reported as CANCELLED_LOADING.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();

                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before sending so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();

                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is whatever loadPlaylist left, such as STALE for a file
                        // older than the max age, NOT_FOUND or ERROR_LOADING, so receivers learn
                        // why nothing was loaded.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken once so the whole expansion works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    Playlist expandedTracks = null;

                    // Kept so error broadcasts name the playlist that failed to expand.
                    final String prevPlaylistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A filename of "" gives false whatever the flag says; a null filename passes
                    // this test and is then rejected by savePlaylist with ERROR_SAVING.
                    final boolean doSave = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

                            if (expander != null) {
                                final String[] fileArray = res.getStringArray(filesResId);
                                final String[] titleArray = res.getStringArray(titlesResId);
                                final String[] descriptionArray = res.getStringArray(descriptionsResId);
                                final String[] trackTypeArray = res.getStringArray(trackTypesResId);

                                // Copies shuffle mode, current index, repeat mode and owner into
                                // the expander so the built playlist keeps the playback settings
                                // of the one it replaces.
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.currentIndex = playlist.getCurrentIndex();
                                expander.repeatMode = playlist.repeatMode;
                                expander.ownerClassName = playlist.ownerClassName;
                                expandedTracks = (expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray)).build();
                            }
                        }
                    }

                    // A cancelled expander takes precedence over any result; a null result without
                    // a cancel becomes ERROR_EXPANDING.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prevPlaylistId);
                    } else if (expandedTracks != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedTracks);
                        if (expandedTracks != null) {
                            Intent expandedIntent = new Intent();

                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedTracks;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedTracks.id);
                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Saving runs inside the same request, so the status moves EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING, and a PLAYLIST_SAVED or ERROR
                        // broadcast follows the expanded one.
                        if (doSave) {
                            savePlaylist(expandedTracks, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, prevPlaylistId);
                    }
                } else {
                    // With no current playlist the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the current playlist is; if none has been loaded, expanded or set
                // yet, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the loaded playlist only when the load neither failed nor was cancelled and passes
     * the age check; every other outcome returns null with the reason left in status. With the
     * default max age of 86,400,000 ms, a file stamped 25 hours (90,000,000 ms) before now is
     * STALE and one stamped 23 hours before is FRESH; a timestamp later than now gives a negative
     * age and is STALE whenever maxAgeMillis > 0.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field so a cancel request on the main thread can mark it while load runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the load so the load's own duration does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled or failed loader returns null; a failed one sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long loadAge = now - loader.timestamp;

                    if ((maxAgeMillis <= 0) || ((loadAge >= 0) && (loadAge <= maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Each change is mirrored to shared preferences so other components can read it through
     * getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * A null playlist or a null or empty filename fails without touching storage; otherwise the
     * playlist is wrapped in a new PlaylistLoader and written, ending in SAVED with a
     * PLAYLIST_SAVED broadcast or ERROR_SAVING with an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before the loader field is replaced, so onDestroy, seeing SAVING,
            // leaves the save alone.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void saveStatus(String name, PlaylistStatus status) {
        final SharedPreferences playlistManagerSettings = getSharedPreferences(
                "com.mivorio.dev842139.app961336.Audio521721.PlaylistManager",
                Context.MODE_PRIVATE);

        if (playlistManagerSettings != null) {
            SharedPreferences.Editor settingsEditor = playlistManagerSettings.edit();

            if (settingsEditor != null) {
                settingsEditor.putString(name, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows setStatus, and a receiver calling getStatus sees it.
                settingsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent saveIntent = new Intent();

        saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(saveIntent);
    }

    /**
     * Sends BROADCAST_ERROR with the current status name; the filename and playlist id extras are
     * added only when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String prevPlaylistId) {
        Intent errorIntent = new Intent();

        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (prevPlaylistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, prevPlaylistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Action to load a playlist from a file. Specifying a max age > 0 will
     * prevent loading a playlist from a file that is older than the max age. If
     * the status is set to STALE then the playlist was not loaded.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev842139.app961336.Audio521721.PlaylistManager.action.LOAD";

    /**
     * Action to cancel any load or expand task in progress.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev842139.app961336.Audio521721.PlaylistManager.action.CANCEL";

    /**
     * Action to expand the current playlist with tracks from playlist resources.
     */
    public static final String ACTION_EXPAND = "com.mivorio.dev842139.app961336.Audio521721.PlaylistManager.action.EXPAND";

    /**
     * Action to save the current playlist to a file.
     */
    public static final String ACTION_SAVE = "com.mivorio.dev842139.app961336.Audio521721.PlaylistManager.action.SAVE";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app961336.Audio521721.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app961336.Audio521721.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app961336.Audio521721.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app961336.Audio521721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_ERROR = "com.mivorio.dev842139.app961336.Audio521721.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app961336.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app961336.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app961336.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app961336.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app961336.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = "com.mivorio.dev842139.app961336.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app961336.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * 24 × 3600 × 1000 = 86,400,000 ms, one day; the product fits in an int before it is widened
     * to long.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000;

    /**
     * Shared start of the ACTION_ and BROADCAST_ strings, exposed through getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev842139.app961336.Audio521721.PlaylistManager.";

    /**
     * Read only for ACTION_LOAD; 0 or less turns the age check off, and an absent extra means
     * DEFAULT_MAX_AGE_MILLISECS.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app961336.PlaylistManager.extra.MAX_AGE_MILLISECS";
}
