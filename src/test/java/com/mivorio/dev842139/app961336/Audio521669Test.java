package com.mivorio.dev842139.app961336;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The jobs of the screen Audio521669, each through the screen's own views, menus and services. */
@RunWith(RobolectricTestRunner.class)
public class Audio521669Test {
    private static final String REMOTE = "http://localhost:18642/tracks/remote1.mp3";

    private ScreenHarness<Audio521669> screen;
    private Audio521669 activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = new ScreenHarness<>(Audio521669.class);
        activity = screen.activity;
        list = activity.findViewById(R.id.recycler);
        assertTrue(screen.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4));
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
    }

    @After
    public void tearDown() {
        screen.close();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        screen.settle();
    }

    /** The track's context menu as a long press builds it. */
    private ContextMenu contextMenu(int index) throws Exception {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        list.findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        return menu;
    }

    private MenuItem entry(int index, int group) throws Exception {
        ContextMenu menu = contextMenu(index);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    private void choose(int index, int group) throws Exception {
        MenuItem item = entry(index, group);
        assertNotNull("group " + group, item);
        assertTrue(activity.onContextItemSelected(item));
        screen.settle();
    }

    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void option(int id) throws Exception {
        activity.onOptionsItemSelected(optionsMenu().findItem(id));
        screen.settle();
    }

    @Test
    public void listShowsTheTracksAndATapPlaysOne() throws Exception {
        assertEquals("Audio 521669", activity.getTitle().toString());
        String[] titles = {"Asset track", "Remote track 2", "Remote track 1", "Live stream"};
        for (int i = 0; i < titles.length; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertTrue(screen.await(() -> screen.audio.get().isPlaying()));
        assertEquals("Remote track 1", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row_current_marker).getVisibility());
    }

    @Test
    public void playPauseNextPrevSeekAndStop() throws Exception {
        AudioService service = screen.audio.get();
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Asset track", service.getTrackTitle());
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Remote track 2", service.getTrackTitle());
        click(R.id.prev);
        assertEquals("Asset track", service.getTrackTitle());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        screen.settle();
        assertEquals(5000, service.getPosition());
        assertEquals("0:05", text(R.id.time_current));

        option(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFollowTheIndicatorsAndTheMenu() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        option(R.id.shuffle_mode_off);
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audio.get().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, screen.audio.get().getRepeatMode());
        option(R.id.repeat_mode_single);

        // The modes are saved, so a new screen starts with them.
        activity.finish();
        Audio521669 again = Robolectric.buildActivity(Audio521669.class).setup().get();
        Menu menu = new MenuBuilder(again);
        again.onCreateOptionsMenu(menu);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void sharesTheCurrentTrackFromTheMenuAndATrackFromItsContextMenu() throws Exception {
        click(R.id.play);
        option(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Asset track", share.getStringExtra(Intent.EXTRA_TEXT));

        choose(2, 4);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Remote track 1 " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsATrackAsSoundThroughThePermissionDialogs() throws Exception {
        // Write access to the settings is asked first, in the system's settings screen.
        AppOpsManager ops = activity.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen.settle();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertTrue(screen.await(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION) != null));

        choose(0, 3);
        assertTrue(screen.await(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM) != null));
        choose(0, 1);
        assertTrue(screen.await(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE) != null));

        // A live stream cannot be a sound.
        choose(3, 2);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Closes dialog 2; Robolectric prepares a managed dialog only when it creates it, so it goes. */
    private void closeTrackInfo() {
        activity.removeDialog(2);
    }

    private boolean trackInfoShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    @Test
    public void showsTrackInfoForAnAssetARemoteTrackAndALiveStream() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");

        choose(0, 6);
        assertTrue(screen.await(this::trackInfoShown));
        assertEquals("Asset track", dialogText(R.id.title_text));
        assertEquals("Shipped with the app", dialogText(R.id.description_text));
        closeTrackInfo();

        choose(2, 6);
        assertTrue(screen.await(this::trackInfoShown));
        assertEquals("Remote Album", dialogText(R.id.album_text));
        closeTrackInfo();

        choose(3, 6);
        assertTrue(screen.await(this::trackInfoShown));
        assertTrue(dialogText(R.id.title_text).startsWith("Live stream"));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Online"));
        closeTrackInfo();

        // An asset that cannot be opened ends in the failure toast.
        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("Audio521669/playlist_2", "missing");
        java.lang.reflect.Field playlist = Audio521669.class.getDeclaredField("playlist");
        playlist.setAccessible(true);
        playlist.set(activity, missing.expand(new String[]{"asset1.ogg"}, new String[]{"Asset track"}, new String[]{""}, new String[]{"asset"}).build());
        choose(0, 6);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        option(R.id.refresh);
        assertTrue(screen.await(() -> Audio521669_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED));
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void downloadsCancelsDeletesAndDownloadsThenPlays() throws Exception {
        AudioCacheService cache = screen.cache.get();
        choose(2, 12);
        assertTrue(screen.await(() -> cache.isCached(REMOTE)));
        choose(2, 19);
        assertTrue(screen.await(() -> !cache.isCached(REMOTE)));

        // Cancel reaches the downloader with the download it stops.
        MenuItem download = entry(1, 12);
        MenuItem cancel = entry(1, 13);
        activity.onContextItemSelected(download);
        activity.onContextItemSelected(cancel);
        List<String> actions = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            actions.add(intent.getAction());
            screen.deliver(intent);
        }
        assertTrue(actions.contains("com.mivorio.dev842139.app961336.FileDownloader.action.CANCEL"));
        screen.settle();

        choose(2, 11);
        assertTrue(screen.await(() -> screen.audio.get().isPlaying()));
        assertTrue(cache.isCached(REMOTE));
        assertEquals("Remote track 1", screen.audio.get().getTrackTitle());
        assertFalse(screen.audio.get().isStreaming());
    }

    @Test
    public void gotoCurrentTrackSaysThereIsNone() throws Exception {
        option(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
