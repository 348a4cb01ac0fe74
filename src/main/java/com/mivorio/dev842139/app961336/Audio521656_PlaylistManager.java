/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each result as a local broadcast. Progress is kept both in a volatile field and,
 * through setStatus, in private shared preferences under the key "STATUS", so static helpers can
 * read it from any context without the service instance. The current playlist is held in a static
 * field shared by all callers. Expand and save work on that field, so a load or setCurrentPlaylist
 * must come first. A cancel request is taken on the main thread in onStartCommand and reaches the
 * worker through the volatile cancelled flag and the loader and expander.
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

public class Audio521656_PlaylistManager extends IntentService {

    /**
     * These are the preference file name, action names and broadcast names. All of them begin with
     * getActionPrefix(), but the EXTRA keys below do not.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev842139.app961336.Audio521656.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev842139.app961336.Audio521656.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app961336.Audio521656.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev842139.app961336.Audio521656.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app961336.Audio521656.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app961336.Audio521656.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app961336.Audio521656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app961336.Audio521656.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app961336.Audio521656.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app961336.Audio521656.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app961336.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app961336.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app961336.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app961336.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app961336.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app961336.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app961336.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app961336.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This is static, so it outlives any one service instance and is read by getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand sets this flag, and it stays true for the life of this instance. Any
     * load or expand that this instance handles afterwards ends as cancelled.
     */
    private volatile boolean cancelled;


    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            ACTION_LOAD,
            null,
            context,
            Audio521656_PlaylistManager.class
        );


        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 turns off the staleness check in loadPlaylist. When this extra is absent,
        // onHandleIntent uses one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);


        return intent;
    }


    /**
     * Returns null when the load is cancelled, fails, finds no file or finds stale data. Each of
     * these except cancellation sets a status. Only a fresh load notifies AudioService.
     */
    private Playlist loadPlaylist(String sourceUri, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // started.
                long timeNow = System.currentTimeMillis();

                loader.load(this, sourceUri);

                // A cancelled or failed read returns null; only a failed one sets a status.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = (timeNow - loader.timestamp);

                    // Example: with a max age of one day, a timestamp two days old gives an age of
                    // 172800000 ms, which is more than 86400000, so the status becomes STALE and
                    // null is returned. A timestamp in the future gives a negative age and is also
                    // treated as stale.
                    if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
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
     * Reads the persisted status rather than the instance field, so it works from any component.
     * It gives UNKNOWN when nothing has been stored. The stored text must be a constant name,
     * because Enum.valueOf throws for any other string.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE
        );

        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())
                );
            }
        }

        return status;
    }


    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app961336.Audio521656.PlaylistManager.";
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * A null or empty path skips the save and goes straight to ERROR_SAVING. A save that succeeds
     * returns early, so the error tail runs only on failure.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        if ((playlist != null) && (filePath != null) && !"".equals(filePath)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filePath);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filePath);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
    }


    /**
     * Every status change is written through to preferences, and commit writes at once, so the
     * static is* helpers see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }


    private void broadcastPlaylistSaved(String filePath) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filePath);

        localBroadcastManager.sendBroadcast(intent);
    }


    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE
        );

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }


    /**
     * The current status name is included so that receivers can tell which kind of failure this
     * was. Null arguments are left out of the intent.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (currentPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * These checks use the persisted status, so they answer for any caller holding a context, even
     * when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }

        return false;
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            return true;
        }

        return false;
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            return true;
        }

        return false;
    }


    public Audio521656_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio521656_PlaylistManager.class.getSimpleName());
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, so it must be set before any intent is
        // handled. onCreate ensures that it is.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // When the service is destroyed, pending or running work is marked cancelled. The
        // exception is the loader while a save is in progress, which is left as it is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the read begins, so isLoadingOrExpanding reports true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String sourceUri = intent.getStringExtra(EXTRA_FILENAME);

                // When the extra is absent, the default max age is one day.
                final long maxAgeMilliseconds = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS
                );

                Playlist playlist = null;

                if ((sourceUri != null) && (!"".equals(sourceUri))) {
                    playlist = loadPlaylist(sourceUri, maxAgeMilliseconds);

                    // Cancellation is checked after the load returns, using the service flag, the
                    // loader and any leftover expander, and it wins over any result.
                    if (
                        cancelled
                            || ((loader != null) && (loader.isCancelled())
                            || ((expander != null) && (expander.isCancelled())))
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(sourceUri, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sourceUri, null);
                    return;
                }

                // When the load succeeds, the static current playlist is replaced before the
                // broadcast, so receivers calling getCurrentPlaylist see the new one. When it does
                // not, the NOT_LOADED broadcast carries the status, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent newIntent = new Intent();

                        newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        newIntent.putExtra(EXTRA_FILENAME, sourceUri);
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);

                        localBroadcastManager.sendBroadcast(newIntent);
                    }
                } else {
                    // Playlist could not be loaded
                    Intent newIntent = new Intent();

                    newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra(EXTRA_STATUS, status.name());
                    newIntent.putExtra(EXTRA_FILENAME, sourceUri);

                    localBroadcastManager.sendBroadcast(newIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the static current playlist, so it fails at once when nothing
                // has been loaded or set.
                Playlist playlist = currentPlaylist;
                String currentPlaylistId = null;

                if (playlist != null) {
                    currentPlaylistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each resource id defaults to 0 when its extra is absent, so callers must supply
                // all four arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename gives null, and !"".equals(null) is true, so saving can still
                // be requested. In that case savePlaylist ends with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING,
                    false
                    );

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                } else if (playlist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        // The expanded playlist keeps the source playlist's id and folder.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Playback state is carried over so the expanded playlist keeps its
                            // track, owner screen, shuffle and repeat mode.
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.currentIndex = playlist.getCurrentIndex();
                            expander.repeatMode = playlist.repeatMode;
                            expander.ownerClassName = playlist.ownerClassName;

                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    } else {
                        playlist = null;
                    }
                }

                // A cancel that arrives during expansion wins over the expanded result, and
                // currentPlaylist is left unchanged.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the new playlist before currentPlaylist is
                        // replaced and the EXPANDED broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent newIntent = new Intent();

                            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            newIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);

                            localBroadcastManager.sendBroadcast(newIntent);
                        }

                        // The save runs after the expand broadcast, so the status then moves on
                        // from EXPANDED to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is written here as well as in savePlaylist, so a request with a bad path
                // still shows SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches work
        // already running instead of waiting behind it. The cancel intent is then still queued,
        // and onHandleIntent ignores it.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null){
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which also cancels any expander still pending or
                // running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
