/*
 * Each test plants any track metadata it needs, opens one screen through ScreenHarness and checks
 * the shared list flow in open. It then opens track info and reads the dialog's fields by view id.
 * Metadata for remote addresses goes into ShadowMediaMetadataRetriever before the screen asks for
 * it. Four screens must also show the failure toast when the harness hands them an asset that
 * cannot be opened. tearDown closes the harness after each test.
 */
package com.mivorio.dev842139.app961336;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * The screens Audio521659, Audio521715, Audio521718, Audio521723, Audio521724 and Audio521726:
 * each lists its tracks, plays a tapped one and shows a track's info through its own helper
 * classes, or the failure toast once.
 */
@RunWith(RobolectricTestRunner.class)
public class PartialScreensTest {
    /**
     * Set by open, so each test must call open before tearDown can close it.
     */
    private ScreenHarness<? extends MivorioActivity> screen;

    @After
    public void tearDown() {
        screen.close();
    }

    /** Opens the screen and checks its title, its three tracks and that a tap plays one. */
    private void open(Class<? extends MivorioActivity> type) throws Exception {
        screen = new ScreenHarness<>(type);
        // Rows 0 to 2 are read by adapter position, so all three view holders must exist when this
        // returns.
        RecyclerView list = screen.list(3);
        // The expected title drops the first five characters of the simple name, so Audio521718
        // gives "Audio 521718".
        assertEquals("Audio " + type.getSimpleName().substring(5), screen.activity.getTitle().toString());
        String[] titles = {"Asset track", "Remote track", "Live stream"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title)).getText().toString());
        }
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Playback after the tap is not immediate, so it is polled through the harness instead of
        // asserted at once.
        assertTrue(screen.await(() -> screen.audio.get().isPlaying()));
        assertEquals("Asset track", screen.audio.get().getTrackTitle());
    }

    /** Track info for the track: dialog 3, then dialog 2. */
    private void trackInfo(int index) throws Exception {
        // The dialog appears asynchronously, so its showing is polled rather than assumed.
        screen.choose(index, 6);
        assertTrue(screen.await(screen::trackInfoShown));
    }

    private void tag(String uri, int key, String value) {
        // Metadata is keyed by a DataSource built from the exact URI with empty headers, so the
        // URI must match the one the screen uses, character for character.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri, new HashMap<>()), key, value);
    }

    /** An asset that cannot be opened ends in the failure toast. */
    private void failsOnAnUnopenableAsset() throws Exception {
        // The open dialog is closed first so choose starts from the list again; the toast is read
        // right after, without polling.
        screen.closeTrackInfo();
        screen.giveUnopenableAsset();
        screen.choose(0, 6);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audio521659ShowsALiveStreamsStatus() throws Exception {
        open(Audio521659.class);
        trackInfo(2);
        assertTrue(screen.dialogText(R.id.title_text).startsWith("Live stream"));
        assertTrue(screen.dialogText(R.id.shoutcast_text).startsWith("Online"));
    }

    @Test
    public void audio521715ShowsARemoteTracksTags() throws Exception {
        tag("http://localhost:18642/tracks/remote2.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
        open(Audio521715.class);
        trackInfo(1);
        assertEquals("Remote Album", screen.dialogText(R.id.album_text));
        assertEquals("Played from the streaming server", screen.dialogText(R.id.description_text));
    }

    @Test
    public void audio521718ShowsAnAssetsInfoOrSaysItCannot() throws Exception {
        open(Audio521718.class);
        trackInfo(0);
        assertEquals("Asset track", screen.dialogText(R.id.title_text));
        assertEquals("Shipped with the app", screen.dialogText(R.id.description_text));
        failsOnAnUnopenableAsset();
    }

    @Test
    public void audio521723ShowsALiveStreamsStatusOrSaysItCannot() throws Exception {
        open(Audio521723.class);
        trackInfo(2);
        assertTrue(screen.dialogText(R.id.title_text).startsWith("Live stream"));
        assertTrue(screen.dialogText(R.id.shoutcast_text).startsWith("Online"));
        assertEquals("Live from the streaming server", screen.dialogText(R.id.description_text));
        failsOnAnUnopenableAsset();
    }

    @Test
    public void audio521724ShowsARemoteTracksGenreOrSaysItCannot() throws Exception {
        tag("http://localhost:18642/tracks/remote3.ogg", MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        open(Audio521724.class);
        trackInfo(1);
        assertEquals("Remote track", screen.dialogText(R.id.title_text));
        assertEquals("Genre", screen.dialogText(R.id.year_heading));
        assertEquals("Jazz", screen.dialogText(R.id.year_text));
        assertEquals("Played from the streaming server", screen.dialogText(R.id.description_text));
        failsOnAnUnopenableAsset();
    }

    @Test
    public void audio521726ShowsARemoteTracksInfoWithItsAddressOrSaysItCannot() throws Exception {
        String remote = "http://localhost:18642/tracks/remote1.mp3";
        tag(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        open(Audio521726.class);
        trackInfo(1);
        assertEquals("Remote Artist", screen.dialogText(R.id.artist_text));
        assertEquals("Address", screen.dialogText(R.id.description_heading));
        assertEquals(remote, screen.dialogText(R.id.description_text));
        failsOnAnUnopenableAsset();
    }
}
