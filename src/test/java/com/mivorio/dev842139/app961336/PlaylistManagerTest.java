/*
 * Exercises the per-screen playlist manager services through their start intents, checking what
 * they broadcast over LocalBroadcastManager and which playlist and status they leave behind. setUp
 * registers one receiver for all five broadcast names of every manager. Each test starts a manager
 * with Robolectric, and next() then pumps the main looper until the broadcast sent from the worker
 * thread arrives. The current playlist is static state: a test sets it with setCurrentPlaylist
 * before SAVE or EXPAND and reads it back afterwards. Broadcasts are queued and consumed in order,
 * so a test must take them in the sequence the manager sends them.
 */
package com.mivorio.dev842139.app961336;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action prefix of Audio521656's manager; intent() appends "action." and the action name.
     */
    private static final String PREFIX = "com.mivorio.dev842139.app961336.Audio521656.PlaylistManager.";
    /**
     * Extra-key prefix; the loop over IDS uses it for every manager's LOAD intent, not only
     * Audio521656's.
     */
    private static final String EXTRA = "com.mivorio.dev842139.app961336.PlaylistManager.extra.";
    private static final String FILE = "Audio521656_playlist.json";
    /**
     * One day in milliseconds, 86,400,000. It is a long so that putExtra in load() stores a long
     * MAX_AGE_MILLISECS extra rather than an int one.
     */
    private static final long DAY = 1000L * 60 * 60 * 24;
    /**
     * Every id must have a matching Audio<id>_PlaylistManager class, because the broken-file test
     * loads each one by reflection.
     */
    private static final String[] IDS = {"521656", "521659", "521669", "521712", "521715", "521718",
            "521721", "521723", "521724", "521726", "521728", "521730"};

    private Application app;
    /**
     * Filled on the main looper by the receiver below; next() takes from the front, so broadcasts
     * are checked in arrival order.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    /**
     * The filter holds 12 ids × 5 names = 60 actions. The receiver goes into the process-wide
     * LocalBroadcastManager, so tearDown must unregister it or the next test would also receive
     * into this list.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String id : IDS) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.mivorio.dev842139.app961336.Audio" + id + ".PlaylistManager.broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Starts the manager with the intent, as a screen's startService does. */
    private <T extends Service> ServiceController<T> start(Class<T> manager, Intent intent) {
        // create() runs onCreate, then onStartCommand with flags 0 and start id 1; tests that send
        // further intents to the same controller use ids 2 and 3.
        return Robolectric.buildService(manager, intent).create().startCommand(0, 1);
    }

    private Intent intent(String action) {
        // An explicit intent to Audio521656's manager that always carries FILENAME, so every
        // action works on the same private file.
        return new Intent(PREFIX + "action." + action, null, app, Audio521656_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent load(long maxAgeMillis) {
        // A maximum age of 0 is used where the file's age does not matter to the test.
        return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    private Intent expand() {
        // Resource ids of Audio521656's track arrays. SAVE_AFTER_EXPANDING makes the manager send
        // PLAYLIST_SAVED right after PLAYLIST_EXPANDED, so callers must take both.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio521656_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio521656_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio521656_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio521656_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The next broadcast, delivered on the main looper once the worker thread has sent it. */
    private Intent next(String expectedAction) throws InterruptedException {
        // Up to 1000 rounds of idling plus a 10 ms sleep, about ten seconds in all. Idling
        // delivers whatever the worker thread has queued on the main looper.
        for (int i = 0; i < 1000 && received.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (received.isEmpty()) Thread.sleep(10);
        }
        assertFalse("no broadcast", received.isEmpty());
        Intent intent = received.remove(0);
        // Only the last dotted segment is compared, e.g. "…broadcast.PLAYLIST_SAVED" gives
        // "PLAYLIST_SAVED", so this works for any manager's id.
        assertEquals(expectedAction, intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return intent;
    }

    /** A playlist as a screen hands it over before SAVE: asset and live tracks, its modes and track. */
    private static Playlist screenPlaylist() {
        // currentIndex 1 points at the "stream" entry; the round-trip test checks that it comes
        // back as a LIVE_STREAM.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio521656/playlist_0", "Audio521656");
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        expander.ownerClassName = "com.mivorio.dev842139.app961336.Audio521656";
        expander.currentIndex = 1;
        return expander.expand(new String[]{"asset1.ogg", "http://localhost:18642/live"}, new String[]{"Asset", "Live"},
                new String[]{"a", "b"}, new String[]{"asset", "stream"}).build();
    }

    /**
     * The playlist must survive save and load with its content, current track, folder, owner class
     * and repeat mode.
     */
    @Test
    public void saveThenLoadGivesTheSamePlaylistBack() throws Exception {
        Playlist saved = screenPlaylist();
        Audio521656_PlaylistManager.setCurrentPlaylist(saved);
        start(Audio521656_PlaylistManager.class, intent("SAVE"));
        assertEquals(FILE, next("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audio521656_PlaylistManager.getStatus(app));

        // Clearing the static playlist first means the one checked below can only have come from
        // the file.
        Audio521656_PlaylistManager.setCurrentPlaylist(null);
        // The file was written moments ago, so a one-day maximum reports it FRESH.
        start(Audio521656_PlaylistManager.class, load(DAY));
        Intent loaded = next("PLAYLIST_LOADED");
        assertEquals("Audio521656/playlist_0", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio521656_PlaylistManager.getStatus(app));
        Playlist playlist = Audio521656_PlaylistManager.getCurrentPlaylist();
        assertTrue(playlist.sameContent(saved));
        assertEquals(AudioItem.MediaType.LIVE_STREAM, playlist.getItem().mediaType);
        assertEquals("Audio521656", playlist.folder);
        assertEquals(saved.ownerClassName, playlist.ownerClassName);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
    }

    @Test
    public void loadReportsAStaleOrMissingFileAsNotLoaded() throws Exception {
        Audio521656_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        start(Audio521656_PlaylistManager.class, intent("SAVE"));
        next("PLAYLIST_SAVED");
        // Saved two days ago: stale under a one-day maximum, loaded when the age is not checked.
        File file = app.getFileStreamPath(FILE);
        // The saved file is JSON with a "timestamp" field; only that field is rewritten, to two
        // days before now.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - 2 * DAY).toString().getBytes(StandardCharsets.UTF_8));

        start(Audio521656_PlaylistManager.class, load(DAY));
        assertEquals("STALE", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        start(Audio521656_PlaylistManager.class, Audio521656_PlaylistManager.createLoadIntent(app, FILE));
        next("PLAYLIST_LOADED");

        // Once the file is gone, the status becomes NOT_FOUND both in the broadcast and in
        // getStatus.
        assertTrue(file.delete());
        start(Audio521656_PlaylistManager.class, load(DAY));
        assertEquals("NOT_FOUND", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio521656_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandTurnsTheRemoteListIntoTracksAndSavesThem() throws Exception {
        // StreamServer.shared() serves the remote list and tracks at localhost:18642, which the
        // EXPAND action fetches.
        StreamServer.shared();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio521656/playlist_0", "Audio521656");
        // The playlist starts with no tracks; EXPAND fills it from the resource arrays and the
        // remote list.
        expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist before = expander.build();
        Audio521656_PlaylistManager.setCurrentPlaylist(before);

        start(Audio521656_PlaylistManager.class, expand());
        assertEquals("Audio521656/playlist_0", next("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        next("PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Audio521656_PlaylistManager.getStatus(app));

        Playlist playlist = Audio521656_PlaylistManager.getCurrentPlaylist();
        // Four tracks come back: an asset at index 0, two downloadable remote tracks at 1 and 2,
        // and a live stream at 3.
        assertEquals(4, playlist.size());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        AudioItem first = playlist.getItem(1);
        assertEquals("http://localhost:18642/tracks/remote1.mp3", first.uri);
        assertEquals("Remote track 1", first.title);
        assertTrue(first.isDownloadable());
        assertEquals("Remote track 2", playlist.getItem(2).title);
        assertTrue(playlist.getItem(3).mediaType.isLiveStream());
        // The asset's uri is relative, so it opens from the assets under the playlist's folder.
        assertNotNull(app.getAssets().open(playlist.folder + "/" + playlist.getItem(0).uri));
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    /**
     * A CANCEL with start id 1 stays in force for the EXPAND (id 2) and the LOAD (id 3) that
     * follow; each reports an ERROR, and the manager stops itself afterwards.
     */
    @Test
    public void cancelStopsTheLoadAndExpandThatFollow() throws Exception {
        Audio521656_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        ServiceController<Audio521656_PlaylistManager> manager = start(Audio521656_PlaylistManager.class, intent("CANCEL"));
        manager.withIntent(expand()).startCommand(0, 2);
        Intent error = next("ERROR");
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("Audio521656/playlist_0", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Then ERROR_EXPANDING, on which the screen hides its progress.
        assertEquals("ERROR_EXPANDING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
        manager.withIntent(load(0)).startCommand(0, 3);
        assertEquals("CANCELLED_LOADING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertTrue(shadowOf(manager.get()).isStoppedBySelf());
    }

    @Test
    public void otherManagersLoadTheirFileAndReportABrokenOneAsNotLoaded() throws Exception {
        // The files are written directly with PlaylistLoader, so these managers load files they
        // did not save themselves.
        new Playlist.PlaylistLoader(screenPlaylist()).save(app, "Audio521659_playlist.json");
        new Playlist.PlaylistLoader(screenPlaylist()).save(app, "Audio521718_playlist.json");
        start(Audio521659_PlaylistManager.class, Audio521659_PlaylistManager.createLoadIntent(app, "Audio521659_playlist.json"));
        next("PLAYLIST_LOADED");
        start(Audio521718_PlaylistManager.class, Audio521718_PlaylistManager.createLoadIntent(app, "Audio521718_playlist.json"));
        next("PLAYLIST_LOADED");

        for (String id : IDS) {
            String name = "Audio" + id;
            // Each file is truncated JSON, `{"id":`, which the manager must report as
            // ERROR_LOADING through PLAYLIST_NOT_LOADED.
            try (FileOutputStream out = app.openFileOutput(name + "_playlist.json", Context.MODE_PRIVATE)) {
                out.write("{\"id\":".getBytes(StandardCharsets.UTF_8));
            }
            // The class name comes from the id, e.g. "Audio521659" gives
            // ….Audio521659_PlaylistManager.
            Class<? extends Service> manager = Class.forName(getClass().getPackage().getName() + "." + name + "_PlaylistManager").asSubclass(Service.class);
            start(manager, new Intent("com.mivorio.dev842139.app961336." + name + ".PlaylistManager.action.LOAD", null, app, manager)
                    .putExtra(EXTRA + "FILENAME", name + "_playlist.json"));
            // The manager's name is the assertion message, so a failure says which manager broke.
            assertEquals(name, "ERROR_LOADING", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandStartsAPendingPlayWithTheExpandedPlaylist() throws Exception {
        StreamServer.shared();
        // Every media source reports a 1000 ms duration and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // AudioService binds AudioCacheService; here that binding gets a ServiceBinder wrapping
        // null.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(null));
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // PLAY arrives before the playlist exists; the PendingIntent is the LOAD the service holds
        // on to while the play is pending.
        audio.withIntent(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio521656/playlist_0")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load(0), PendingIntent.FLAG_IMMUTABLE)))
                .startCommand(0, 1);
        Audio521656_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio521656/playlist_0", "Audio521656").build());
        start(Audio521656_PlaylistManager.class, expand());
        next("PLAYLIST_EXPANDED");
        next("PLAYLIST_SAVED");
        // After the expand, the service plays the very instance the manager holds, not a copy.
        assertSame(Audio521656_PlaylistManager.getCurrentPlaylist(), audio.get().getPlaylist());
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getPlaybackState());
        // Destroying the service removes its receivers from the shared LocalBroadcastManager
        // before the next test.
        audio.destroy();
    }
}
