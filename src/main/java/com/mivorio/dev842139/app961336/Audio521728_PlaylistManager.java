/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by action string, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can poll it through getStatus and the is* helpers. The static currentPlaylist is the input for
 * EXPAND and SAVE, and it is replaced just before a load or expansion is broadcast. CANCEL is
 * handled in onStartCommand on the main thread, where it sets a flag, cancels the active loader or
 * expander and stops the service.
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
 * An {@link android.app.IntentService} that loads, expands and saves playlists
 * and reports the results through local broadcasts.
 */
public class Audio521728_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy read or change state on the main thread while
     * onHandleIntent runs on the IntentService worker thread. setStatus also writes it to shared
     * preferences for getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared by every instance and by callers of getCurrentPlaylist; EXPAND and
     * SAVE read it, and the loaded and expanded broadcasts replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Each LOAD or SAVE replaces this loader, and EXPAND replaces the expander, so that
     * onStartCommand and onDestroy can cancel whichever job is running now.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand sets this, and only to true, so it stays set for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate, which the framework calls before any intent is handled, so every broadcast
     * method can use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio521728_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio521728_PlaylistManager");
    }

    /**
     * The trailing dot is stripped to form the shared-preferences file name in getStatus and
     * putStatus.
     */
    public static String getActionPrefix()
    {
        // Action names add a suffix such as "action.LOAD", and broadcast names add one such as
        // "broadcast.ERROR".
        return "com.mivorio.dev842139.app961336.Audio521728.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio521728_PlaylistManager.class);
        i.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 accepts a saved playlist of any age; intents without this extra get the
        // one-day default in onHandleIntent instead.
        i.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns null when the file is missing, stale, failed or cancelled. A cancel leaves the
     * status as LOADING. The loader is kept in a field so CANCEL and onDestroy can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return result;
        }
        try {
            // The time is taken before load runs, so a slow read does not add to the measured age.
            final long nowMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example: saved 3,600,000 ms ago with the default max age of 86,400,000 gives
                // FRESH; a timestamp later than now gives a negative age, which is STALE unless
                // the max age is non-positive.
                long ageMillis = (nowMillis - loader.timestamp);
                // A non-positive max age accepts the saved playlist regardless of its age.
                if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the broadcast, but currentPlaylist changes only
                    // when broadcastPlaylistLoaded runs.
                    AudioService.onPlaylistLoaded(result);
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

        return result;
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Persisting the status lets any context read it without a reference to the service.
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        // If the key was never written, the result stays UNKNOWN. A stored name that
        // PlaylistStatus lacks makes valueOf throw IllegalArgumentException.
        if ((prefs != null) && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING, so a save in progress is not marked
        // cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            // LOADING is set first, so every later branch overwrites it with the outcome.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME");
            // If the extra is absent, the max age defaults to one day, which is 86,400,000 ms.
            final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist p = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load returns, so a CANCEL that arrives
                // mid-load wins over a loaded result and p is discarded.
                if (cancelled || ((loader != null) && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (p != null) {
                    broadcastPlaylistLoaded(p, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // A local copy guards against the static field changing while the expansion runs.
            final Playlist current = currentPlaylist;
            Playlist p = null;
            if (current != null) {
                final String playlistId = current.id;
                // Each id defaults to 0, which is not a valid resource id, so getStringArray would
                // throw Resources.NotFoundException; callers must supply all four ids.
                final int filesResId = intent.getIntExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME");
                // An empty filename turns off saving. A null filename still passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // Returns early when CANCEL arrived before the expansion started.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                } else if (current != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding, so onStartCommand can cancel it
                        // while expand runs.
                        expander = new Playlist.PlaylistExpander(current.id, current.folder);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Carries the current track, modes and owner screen over to the
                            // expanded playlist.
                            expander.currentIndex = current.getCurrentIndex();
                            expander.repeatMode = current.repeatMode;
                            expander.ownerClassName = current.ownerClassName;
                            expander.shuffleMode = current.shuffleMode;
                            p = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked before p, so a cancel during expand discards a built playlist.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first. The broadcast then sets currentPlaylist, and the
                    // optional save uses p directly. A save replaces EXPANDED with SAVED or
                    // ERROR_SAVING.
                    AudioService.onPlaylistExpanded(p);
                    broadcastPlaylistExpanded(p, playlistId);
                    if (saveAfter) {
                        savePlaylist(p, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME");
            // Saves whatever the static playlist is now; if it is null, the result is
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        }
    }

    private void savePlaylist(Playlist p, String filename) {
        // Validated here because EXPAND calls this directly as well as SAVE.
        if ((p == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set again for the EXPAND path, and it keeps onDestroy from cancelling the
        // loader created below.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null) {
            return;
        }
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is caught here on the main thread because onHandleIntent runs queued intents one
        // after another, so it would see CANCEL only after the current job finished. The intent is
        // still passed on to super, and onHandleIntent then does nothing for it.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The field feeds the STATUS extra in broadcasts, while the stored copy feeds getStatus.
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit is synchronous, so once setStatus returns, getStatus on any thread sees
                // the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist p, String filename) {
        if (p != null) {
            Intent i = new Intent();
            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is set before sending, so receivers that call getCurrentPlaylist get
            // the new playlist.
            setCurrentPlaylist(p);
            i.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", filename);
            i.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.PLAYLIST_ID", p.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistExpanded(Playlist p, String previousPlaylistId) {
        if (p != null) {
            Intent i = new Intent();
            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(p);
            // Only the new playlist's id is sent.
            i.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.PLAYLIST_ID", p.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries NOT_FOUND, STALE or ERROR_LOADING.
        i.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.STATUS", status.name());
        i.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String filename, String previousPlaylistId) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status carried here is whatever setStatus last stored, such as ERROR_SAVING or
        // CANCELLED_LOADING.
        i.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.STATUS", status.name());
        // The filename and id extras are added only when non-null, so receivers must handle their
        // absence.
        if (filename != null) {
            i.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", filename);
        }
        if (previousPlaylistId != null) {
            i.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.PLAYLIST_ID", previousPlaylistId);
        }
        broadcastManager.sendBroadcast(i);
    }
}
