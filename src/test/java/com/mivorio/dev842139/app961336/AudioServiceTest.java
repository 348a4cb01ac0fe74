/*
 * Drives AudioService under Robolectric through start-command intents built by send, then checks
 * what it reports back in the local broadcasts collected in received and through its getters.
 * setUp registers the receiver before anything runs, so no broadcast from the first command is
 * missed. It also makes every MediaPlayer source a 1000 ms track, builds the playlist from the
 * Audio521712 resource arrays, and registers a created AudioCacheService so that any bindService
 * to that component gets its binder. Each test sends PLAY, PAUSE, NEXT, PREV or STOP and idles the
 * main looper, so posted work and broadcasts run before the asserts. tearDown unregisters the
 * receiver and destroys the service, because LocalBroadcastManager outlives a single test.
 */
package com.mivorio.dev842139.app961336;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix for every action and extra name below; a string built from it must match the
     * service's constant exactly, or a filter or extra lookup silently misses.
     */
    private static final String P = "com.mivorio.dev842139.app961336.";

    private Application app;
    /**
     * Every broadcast received, in arrival order; lastState scans it and some asserts take its
     * last element, so that order matters.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // The five playback broadcasts; lastState and the track-change checks read only these.
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // SetRingtoneService results, which setAsSound reads as the newest received intent.
        filter.addAction(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        // An intent's categories must all be in the filter to match, so adding the default
        // category lets intents that carry it match while intents with none still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Every data source is a one-second track that prepares at once, as a device would play it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Item 0 is the asset track, item 1 the remote track and item 2 the live stream, as the
        // asserted titles and the isStreaming checks rely on.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio521712/playlist_0", "Audio521712");
        // The notification's content intent opens this class; the first test checks its component
        // against Audio521712.
        expander.ownerClassName = Audio521712.class.getName();
        playlist = expander.expandResources(app, R.array.Audio521712_track_files,
                R.array.Audio521712_track_titles, R.array.Audio521712_track_descriptions, R.array.Audio521712_track_types).build();
        // The created instance's binder is registered for its component, so a bindService to
        // AudioCacheService is answered with it.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // Only create runs here; onStartCommand comes from send, one intent per call.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // Tests start with the playlist already set; the pending-load test clears it again.
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    /**
     * Builds an explicit intent for the action under the audio.action prefix, and index -1 leaves
     * TRACK_INDEX out, as PAUSE, NEXT, PREV and STOP use it. startCommand always gets flags 0 and
     * start id 1, and idling the main looper afterwards runs posted work and delivers local
     * broadcasts before the caller asserts.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        if (index >= 0) intent.putExtra(P + "extra.TRACK_INDEX", index);
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the STATE extra of the newest STATE_CHANGED broadcast, or null if none arrived; the
     * whole list is scanned so each later state replaces an earlier one.
     */
    private String lastState() {
        String state = null;
        for (Intent intent : received) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) state = intent.getStringExtra(P + "extra.STATE");
        }
        return state;
    }

    /** Ends the current track as the player would after its last second. */
    private void finishTrack() {
        // 1100 ms passes the 1000 ms duration given in setUp by 100 ms, so the shadow player
        // completes and the service's end-of-track handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
    }

    @Test
    public void playsPausesResumesAndSkipsThroughThePlaylist() {
        send("PLAY", 0);
        assertEquals("Playing", lastState());
        assertTrue(service.isPlaying());
        // Item 0 is the asset, so it does not stream; the duration of 1000 comes from the media
        // info provider.
        assertFalse(service.isStreaming());
        assertEquals("Asset track", service.getTrackTitle());
        assertEquals(1000, service.getDuration());
        boolean trackChanged = false;
        String text = null;
        for (Intent intent : received) {
            trackChanged |= (P + "broadcast.TRACK_CHANGED").equals(intent.getAction());
            if ((P + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(intent.getAction())) text = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
        }
        assertTrue(trackChanged);
        assertEquals("Asset track", text);
        // The media notification opens the playlist's own screen.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio521712.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // seekTo is called directly rather than through an intent; after idling, the newest
        // broadcast must be POSITION_CHANGED carrying 500.
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        Intent position = received.get(received.size() - 1);
        assertEquals(P + "broadcast.POSITION_CHANGED", position.getAction());
        assertEquals(500, position.getIntExtra(P + "extra.SEEK_POSITION", -1));

        send("PAUSE", -1);
        assertEquals("Paused", lastState());
        assertTrue(service.isPaused());
        // PLAY of the same index after a pause resumes rather than restarting, so the position
        // must not fall back below 500.
        send("PLAY", 0);
        assertEquals("Playing", lastState());
        assertTrue(service.getPosition() >= 500);

        // NEXT moves to index 1, the remote item, which plays as a stream.
        send("NEXT", -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());
        assertEquals("Playing", lastState());
        send("PREV", -1);
        assertEquals(0, playlist.getCurrentIndex());
        // STOP both drops the track and leaves Stopped in the playlist's playerState field.
        send("STOP", -1);
        assertEquals("Stopped", lastState());
        assertFalse(service.hasTrack());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // With OFF, the end of the last track (index 2) stops playback and leaves the index at 2.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 2);
        finishTrack();
        assertEquals("Stopped", lastState());
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS wraps from index 2 to 0 and keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());

        // ONE_TRACK is set while index 0 plays, so its end plays index 0 again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());

        // With shuffle on, NEXT still visits every track once before the list ends.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 0);
        List<String> titles = new ArrayList<>();
        titles.add(service.getTrackTitle());
        send("NEXT", -1);
        titles.add(service.getTrackTitle());
        send("NEXT", -1);
        titles.add(service.getTrackTitle());
        // Three plays giving three distinct titles means no track came twice; the three titles in
        // this playlist all differ.
        assertEquals(3, new java.util.HashSet<>(titles).size());
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsForItsLoadThenStarts() {
        // With no playlist, PLAY names another playlist by id and carries a service PendingIntent
        // that loads it.
        service.setPlaylist(null);
        Intent load = new Intent(app, Audio521712_PlaylistManager.class);
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        List<String> started = new ArrayList<>();
        // Drains every service start Robolectric recorded; the load intent is a service
        // PendingIntent, so sending it shows up here as a start of Audio521712_PlaylistManager.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) started.add(intent.getComponent().getClassName());
        assertTrue(started.contains(Audio521712_PlaylistManager.class.getName()));
        // The static onPlaylistLoaded hands the playlist over without a reference to the service;
        // after idling, the service holds it and has started index 1 from the held PLAY.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(playlist, service.getPlaylist());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
    }

    /** Sets the track as the sound of the type and gives the sound's first bytes. */
    private byte[] setAsSound(AudioItem item, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type);
        // onHandleIntent is called directly on the created service, so the work runs on the test
        // thread; idling then delivers its result broadcast.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = received.get(received.size() - 1);
        assertEquals(P + "SetRingtoneService.RINGTONE_SET", result.getAction());
        // The reported URI must equal the one now stored as the default for the type, so the
        // setting really took effect.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertEquals(result.getStringExtra(P + "SetRingtoneService.RINGTONE_URI"), String.valueOf(uri));
        // Reads four bytes from whatever the URI resolves to, and the callers compare them with
        // the start of the source.
        byte[] head = new byte[4];
        try (java.io.InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals(4, in.read(head));
        }
        return head;
    }

    @Test
    public void setsAnAssetOrACachedTrackAsSound() throws Exception {
        // Item 0, the asset track, as the notification sound.
        assertEquals("OggS", new String(setAsSound(playlist.getItem(0), RingtoneManager.TYPE_NOTIFICATION), "US-ASCII"));

        // A downloaded track comes from the cache, not from its server (none runs here).
        AudioItem remote = playlist.getItem(1);
        // An in-memory map whose entry for the remote URI points at a file written here and is
        // flagged cached; registering it lets the ringtone service read that file, as the asserted
        // first bytes show.
        AudioCacheMap cache = new AudioCacheMap(8, null);
        java.io.File file = new java.io.File(cache.getCacheDirectory(), "remote1.mp3");
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), "ID3 cached".getBytes("US-ASCII"));
        cache.setItemPath(remote.uri, file.getName());
        cache.setItemFlag(remote.uri, true);
        AudioCacheService.registerCache("ringtone_test", cache);
        assertEquals("ID3 ", new String(setAsSound(remote, RingtoneManager.TYPE_ALARM), "US-ASCII"));
        // registerCache is static, so the map is removed again to keep it out of later tests.
        AudioCacheService.registerCache("ringtone_test", null);
    }
}
