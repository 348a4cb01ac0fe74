package com.mivorio.dev842139.app961336;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/** The screen Audio521724: its tracks listed, a tap plays one, track info through its helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio521724Test {
    private static final String REMOTE = "http://localhost:18642/tracks/remote3.ogg";

    private ScreenHarness<Audio521724> screen;
    private Audio521724 activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        screen = new ScreenHarness<>(Audio521724.class);
        activity = screen.activity;
        list = activity.findViewById(R.id.recycler);
        assertTrue(screen.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3));
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
    }

    @After
    public void tearDown() {
        screen.close();
    }

    /** Chooses Track info in the track's context menu as a long press builds it. */
    private void trackInfo(int index) throws Exception {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        list.findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        assertTrue(activity.onContextItemSelected(menu.findItem(index)));
        screen.settle();
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private boolean trackInfoShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    @Test
    public void listsItsTracksAndATapPlaysOne() throws Exception {
        assertEquals("Audio 521724", activity.getTitle().toString());
        String[] titles = {"Asset track", "Remote track", "Live stream"};
        for (int i = 0; i < titles.length; i++) {
            TextView title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
            assertEquals(titles[i], title.getText().toString());
        }
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(screen.await(() -> screen.audio.get().isPlaying()));
        assertEquals("Remote track", screen.audio.get().getTrackTitle());
    }

    @Test
    public void showsARemoteTracksGenreAndTheFailureToast() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        trackInfo(1);
        assertTrue(screen.await(this::trackInfoShown));
        assertEquals("Remote track", dialogText(R.id.title_text));
        assertEquals("Genre", dialogText(R.id.year_heading));
        assertEquals("Jazz", dialogText(R.id.year_text));
        assertEquals("Played from the streaming server", dialogText(R.id.description_text));
        activity.removeDialog(2);

        // An asset that cannot be opened ends in the failure toast.
        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("Audio521724/playlist_0", "missing");
        java.lang.reflect.Field playlist = Audio521724.class.getDeclaredField("playlist");
        playlist.setAccessible(true);
        playlist.set(activity, missing.expand(new String[]{"asset1.ogg"}, new String[]{"Asset track"}, new String[]{""}, new String[]{"asset"}).build());
        trackInfo(0);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
