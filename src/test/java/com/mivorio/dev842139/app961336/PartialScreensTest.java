package com.mivorio.dev842139.app961336;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * The screens Audio521659, Audio521715 and Audio521718: each lists its tracks, plays a tapped one
 * and shows a track's info through its own helper classes.
 */
@RunWith(RobolectricTestRunner.class)
public class PartialScreensTest {
    private ScreenHarness<? extends MivorioActivity> screen;
    private MivorioActivity activity;
    private RecyclerView list;

    @After
    public void tearDown() {
        screen.close();
    }

    /** Opens the screen and checks its title, its three tracks and that a tap plays one. */
    private void open(Class<? extends MivorioActivity> type, String title) throws Exception {
        screen = new ScreenHarness<>(type);
        activity = screen.activity;
        list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(title, activity.getTitle().toString());
        String[] titles = {"Asset track", "Remote track", "Live stream"};
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title)).getText().toString());
        }
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(screen.await(() -> screen.audio.get().isPlaying()));
        assertEquals("Asset track", screen.audio.get().getTrackTitle());
    }

    /** Chooses Track info in the track's context menu, as a long press builds it. */
    private void chooseTrackInfo(int index) throws Exception {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        list.findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        MenuItem item = menu.getItem(0);
        assertEquals(6, item.getGroupId());
        assertTrue(activity.onContextItemSelected(item));
        screen.settle();
    }

    /** The track's info as dialog 2 shows it, by view id. */
    private Dialog trackInfo(int index) throws Exception {
        chooseTrackInfo(index);
        assertTrue(screen.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        }));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void audio521659ShowsALiveStreamsStatus() throws Exception {
        open(Audio521659.class, "Audio 521659");
        Dialog info = trackInfo(2);
        assertTrue(text(info, R.id.title_text).startsWith("Live stream"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Online"));
    }

    @Test
    public void audio521715ShowsARemoteTracksTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:18642/tracks/remote2.mp3", new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
        open(Audio521715.class, "Audio 521715");
        Dialog info = trackInfo(1);
        assertEquals("Remote Album", text(info, R.id.album_text));
        assertEquals("Played from the streaming server", text(info, R.id.description_text));
    }

    @Test
    public void audio521718ShowsAnAssetsInfoOrSaysItCannot() throws Exception {
        open(Audio521718.class, "Audio 521718");
        Dialog info = trackInfo(0);
        assertEquals("Asset track", text(info, R.id.title_text));
        assertEquals("Shipped with the app", text(info, R.id.description_text));

        // An asset that cannot be opened ends in the failure toast.
        java.lang.reflect.Field playlist = Audio521718.class.getDeclaredField("playlist");
        playlist.setAccessible(true);
        playlist.set(activity, new Playlist.PlaylistExpander("Audio521718/playlist_0", "missing")
                .expand(new String[]{"asset1.ogg"}, new String[]{"Asset track"}, new String[]{""}, new String[]{"asset"}).build());
        chooseTrackInfo(0);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
