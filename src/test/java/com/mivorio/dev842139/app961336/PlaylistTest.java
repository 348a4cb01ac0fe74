/*
 * Checks Playlist's navigation under each repeat mode, shuffling, and building a playlist from a
 * screen's resource arrays. playlist() builds three asset tracks whose current index is the last
 * one, 2, so each navigation case starts at the end of the list.
 */
package com.mivorio.dev842139.app961336;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The same names serve as uris, titles and descriptions, so the uris are "a.ogg", "b.ogg" and
     * "c.ogg".
     */
    private static Playlist playlist(Playlist.RepeatMode repeatMode, Playlist.ShuffleMode shuffleMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio521712/playlist_3", "Audio521712");
        expander.repeatMode = repeatMode;
        expander.shuffleMode = shuffleMode;
        expander.currentIndex = 2;
        String[] files = {"a.ogg", "b.ogg", "c.ogg"};
        return expander.expand(files, files, files, new String[]{"asset", "asset", "asset"}).build();
    }

    @Test
    public void advanceEndsWrapsOrRepeatsByRepeatMode() {
        // OFF: an automatic advance from the last track fails and stays at 2, and previous() from
        // 0 fails.
        Playlist off = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        assertFalse(off.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());

        // ALL_TRACKS wraps: a manual advance goes from 2 to 0, and previous() goes from 0 back to
        // 2.
        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        assertTrue(all.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        // ONE_TRACK: an automatic advance repeats index 2, while a manual advance still moves,
        // from 0 to 1.
        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        assertTrue(one.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, one.getCurrentIndex());
        one.setCurrentIndex(0);
        assertTrue(one.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, one.getCurrentIndex());
    }

    @Test
    public void shufflingKeepsTheCurrentTrackAndTheContent() {
        Playlist sequential = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        Playlist shuffled = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        // Shuffling keeps "c.ogg" as the current track and keeps the same set of tracks as the
        // sequential playlist.
        shuffled.shuffle();
        assertEquals("c.ogg", shuffled.getItem().uri);
        assertTrue(shuffled.contentEquals(sequential));
        assertTrue(shuffled.isCurrentItem(shuffled.getCurrentIndex()));
    }

    @Test
    public void aScreenWithoutARemoteListBuildsItsPlaylistFromItsArrays() {
        Application app = RuntimeEnvironment.getApplication();
        // Audio521669's arrays contain an entry to expand; Audio521712's do not, so its playlist
        // comes from its arrays alone.
        assertTrue(Playlist.hasExpandableEntry(app, R.array.Audio521669_track_types, R.array.Audio521669_track_files));
        assertFalse(Playlist.hasExpandableEntry(app, R.array.Audio521712_track_types, R.array.Audio521712_track_files));
        Playlist playlist = new Playlist.PlaylistExpander("Audio521712/playlist_3", "Audio521712")
                .expandResources(app, R.array.Audio521712_track_files, R.array.Audio521712_track_titles,
                        R.array.Audio521712_track_descriptions, R.array.Audio521712_track_types).build();
        // Its three entries are an asset, a REMOTE track and a live stream, in that order.
        assertEquals(3, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertSame(AudioItem.MediaType.REMOTE, playlist.getItem(1).mediaType);
        assertTrue(playlist.getItem(2).mediaType.isLiveStream());
    }
}
