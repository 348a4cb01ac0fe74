/*
 * Drives the Audio521656 screen under Robolectric through ScreenHarness, which provides the
 * activity, its track list and its bound AudioService and AudioCacheService. Each test starts from
 * a fresh screen with mounted external storage and closes it afterwards. The tests act the way a
 * user would, through taps, options and context-menu entries. They check the results in views,
 * toasts, menu checks, started intents, service state and system defaults, waiting with await
 * where work runs in the background.
 */
package com.mivorio.dev842139.app961336;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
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

/** The jobs of the screen Audio521656, each through the screen's own views, menus and services. */
@RunWith(RobolectricTestRunner.class)
public class Audio521656Test {
    /**
     * The uri of row 1's track; the share, track-info and cache tests look for it.
     */
    private static final String REMOTE = "http://localhost:18642/tracks/remote1.mp3";

    private ScreenHarness<Audio521656> screen;
    private Audio521656 activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // Storage is reported as mounted before the harness builds the screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = new ScreenHarness<>(Audio521656.class);
        activity = screen.activity;
        // The screen's track list, expected to show four rows.
        list = screen.list(4);
    }

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void listShowsTheTracksAndATapPlaysOne() throws Exception {
        assertEquals("Audio 521656", activity.getTitle().toString());
        String[] titles = {"Asset track", "Remote track 1", "Remote track 2", "Live stream"};
        for (int i = 0; i < titles.length; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        // Tapping row 1 plays Remote track 1; await waits until the service reports that it is
        // playing.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(screen.await(() -> screen.audio.get().isPlaying()));
        assertEquals("Remote track 1", screen.text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // The current-track marker follows the tapped row.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_current_marker).getVisibility());
    }

    @Test
    public void playPauseNextPrevSeekAndStop() throws Exception {
        AudioService service = screen.audio.get();
        screen.click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Asset track", service.getTrackTitle());
        screen.click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        screen.click(R.id.play);
        assertTrue(service.isPlaying());
        screen.click(R.id.next);
        assertEquals("Remote track 1", service.getTrackTitle());
        screen.click(R.id.prev);
        assertEquals("Asset track", service.getTrackTitle());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Seeks by calling the listener as a user drag (fromUser true) to 5000 ms; the time label
        // then reads 0:05, as TimeFormatter renders it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        screen.settle();
        assertEquals(5000, service.getPosition());
        assertEquals("0:05", screen.text(R.id.time_current));

        // Stop lives in the options menu, and play shows again afterwards.
        screen.option(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFollowTheIndicatorsAndTheMenu() throws Exception {
        // The shuffle indicator toggles the mode, and both the toast and the checked menu item
        // follow it.
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        screen.option(R.id.shuffle_mode_off);
        assertTrue(screen.optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());

        // Each tap of the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        screen.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audio.get().getRepeatMode());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        screen.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, screen.audio.get().getRepeatMode());
        screen.option(R.id.repeat_mode_single);

        // The modes are saved, so a new screen starts with them.
        activity.finish();
        Audio521656 again = Robolectric.buildActivity(Audio521656.class).setup().get();
        // Runs both create and prepare by hand, so the checked items reflect the modes the new
        // screen restored.
        Menu menu = new MenuBuilder(again);
        again.onCreateOptionsMenu(menu);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void sharesTheCurrentTrackFromTheMenuAndATrackFromItsContextMenu() throws Exception {
        screen.click(R.id.play);
        screen.option(R.id.share);
        // The menu share of the playing asset track carries just its title; the share from row 1's
        // context menu below adds the remote uri.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Asset track", share.getStringExtra(Intent.EXTRA_TEXT));

        // Entry 4 of row 1's context menu shares that track.
        screen.choose(1, 4);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Remote track 1 " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsATrackAsSoundThroughThePermissionDialogs() throws Exception {
        // Write access to the settings is asked first, in the system's settings screen.
        AppOpsManager ops = activity.getSystemService(AppOpsManager.class);
        // Write-settings access is denied first, so choosing row 0's entry 2 shows the explaining
        // dialog, and its positive button opens the system settings screen.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        screen.choose(0, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen.settle();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After access and storage permission are granted, the settings result is delivered by
        // hand, which lets the notification sound be set.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertTrue(screen.await(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION) != null));

        // With access now granted, entries 3 and 1 set the alarm and the ringtone without a
        // dialog.
        screen.choose(0, 3);
        assertTrue(screen.await(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM) != null));
        screen.choose(0, 1);
        assertTrue(screen.await(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE) != null));

        // A live stream cannot be a sound.
        screen.choose(3, 2);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTrackInfoForAnAssetARemoteTrackAndALiveStream() throws Exception {
        // Gives the retriever an album for the remote uri, so the track-info dialog can show it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");

        // Entry 6 opens track info. An asset shows its title and description, the remote track its
        // album, and the live stream its title and server status.
        screen.choose(0, 6);
        assertTrue(screen.await(screen::trackInfoShown));
        assertEquals("Asset track", screen.dialogText(R.id.title_text));
        assertEquals("Shipped with the app", screen.dialogText(R.id.description_text));
        screen.closeTrackInfo();

        screen.choose(1, 6);
        assertTrue(screen.await(screen::trackInfoShown));
        assertEquals("Remote Album", screen.dialogText(R.id.album_text));
        screen.closeTrackInfo();

        screen.choose(3, 6);
        assertTrue(screen.await(screen::trackInfoShown));
        // Only the start of the text is checked; more may follow.
        assertTrue(screen.dialogText(R.id.title_text).startsWith("Live stream"));
        assertTrue(screen.dialogText(R.id.shoutcast_text).startsWith("Online"));
        screen.closeTrackInfo();

        // An asset that cannot be opened ends in the failure toast.
        screen.giveUnopenableAsset();
        screen.choose(0, 6);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoForAnAssetGoesOnWhenTheScreenTurnsBeforeItsPlaylistLoads() throws Exception {
        // The screen turns while the asset's info is being fetched and before its playlist has
        // loaded, and the dialog still shows afterwards.
        screen.turnWhileFetchingTrackInfo(0);
        assertTrue(screen.await(screen::trackInfoShown));
        assertEquals("Asset track", screen.dialogText(R.id.title_text));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        // Refresh reruns the expansion; the manager's status reaching SAVED marks the end, and the
        // list still has four rows.
        screen.option(R.id.refresh);
        assertTrue(screen.await(() -> Audio521656_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED));
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void downloadsCancelsDeletesAndDownloadsThenPlays() throws Exception {
        AudioCacheService cache = screen.cache.get();
        // Entry 12 downloads row 1 into the cache, and entry 19 deletes it again.
        screen.choose(1, 12);
        assertTrue(screen.await(() -> cache.isCached(REMOTE)));
        screen.choose(1, 19);
        assertTrue(screen.await(() -> !cache.isCached(REMOTE)));

        // Cancel reaches the downloader with the download it stops.
        MenuItem download = screen.entry(2, 12);
        MenuItem cancel = screen.entry(2, 13);
        // Download and then cancel are selected for row 2. Each started service intent is handed
        // to the harness in turn, and the cancel action must be among them.
        activity.onContextItemSelected(download);
        activity.onContextItemSelected(cancel);
        List<String> actions = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            actions.add(intent.getAction());
            screen.deliver(intent);
        }
        assertTrue(actions.contains("com.mivorio.dev842139.app961336.FileDownloader.action.CANCEL"));
        screen.settle();

        // Entry 11 downloads row 1 and then plays it from the cache, so the service is not
        // streaming.
        screen.choose(1, 11);
        assertTrue(screen.await(() -> screen.audio.get().isPlaying()));
        assertTrue(cache.isCached(REMOTE));
        assertEquals("Remote track 1", screen.audio.get().getTrackTitle());
        assertFalse(screen.audio.get().isStreaming());
    }

    @Test
    public void gotoCurrentTrackSaysThereIsNone() throws Exception {
        // With nothing played yet, going to the current track reports that there is none.
        screen.option(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
