/*
 * Shows a playlist of audio tracks with player controls, and drives playback through a bound
 * AudioService, downloads through a bound AudioCacheService, and playlist loading, saving and
 * expanding through intents sent to Audio521712_PlaylistManager. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes all of it after saving the playlist
 * file when the list is expandable. The playlist is either built straight from resource arrays in
 * onCreate or arrives later through PlaylistManagerReceiver, where it is merged with whatever
 * playlist the service already holds. Context-menu group ids select the per-track action in
 * onContextItemSelected, and pendingRingtoneType and pendingTrackIndex carry a sound request
 * across the permission callbacks. Track info uses dialog 3 as a progress dialog while a
 * background task fetches metadata, then swaps it for dialog 2, which shows the fields.
 */
package com.mivorio.dev842139.app961336;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and receives the adapter's
 * track-selection and track-context-menu callbacks, so every row action ends up in playTrackAt or
 * onContextItemSelected.
 */
public class Audio521712 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {

    //region Fields for track info

    // Layout for track info
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState captures
     * it only while dialog 2 is showing, onPrepareDialog restores it with a posted scrollTo, and
     * showTrackInfo and prepareTrackInfoDialog reset it to 0 so new info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are written by applyTrackInfo, clearTrackInfo or a restored Bundle,
     * and read by onPrepareDialog. A null or empty value hides that row of dialog 2, so an empty
     * string and null behave the same way.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Context group 6 sets it before showDialog(3), and
     * onPrepareDialog reads it to choose the fetch. It is saved under "GettingTrackInfo", and a
     * restored non-null value makes onCreate request the playlist load with a max age of 0 instead
     * of one day.
     */
    AudioItem pendingTrackItem;
    /**
     * Background task of the running info fetch. The progress dialog's cancel listener and
     * onDestroy cancel it with interruption, and showTrackInfo and prepareTrackInfoDialog drop it
     * once the fetch is over.
     */
    TrackInfoTask pendingTask;
    /**
     * Live-stream uri checked by isNewHtml: when a stream's uri equals this value, onPrepareDialog
     * skips the download and shows an empty result. It is kept across recreation through the saved
     * Bundle, and marked volatile so a value written from another thread is seen here.
     */
    volatile String lastBadHtml;

    //endregion Fields for track info

    //region Fields

    private static boolean initialized = true;
    /**
     * Shared across instances. It is consulted only by isParentReachable, which tests for the
     * "material" theme.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    // Special playlist rules
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as both the service and a playlist are available.
     * onServiceConnected or refreshTrackList consumes it, whichever finds both ready first.
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;

    // Configuration change management
    private boolean retainingInstance;

    // Player theme color
    int themeColor = -1;

    /**
     * Assumed non-null after onCreate: playTrackAt, onClick, the receivers and updateSeekBarState
     * call recyclerView.getAdapter() without checking recyclerView itself.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by saveListState and restoreListIndex to store and restore the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    // Refresh action item
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshItem runs before the options menu has created refreshMenuItem.
     * onCreateOptionsMenu then shows the item. The flag is saved across recreation.
     */
    private boolean refreshActionPending;
    /**
     * Whether the refresh menu item is kept at all. It is true when the track list has an
     * expandable entry, and onCreateOptionsMenu removes the item otherwise.
     */
    private boolean needRefreshAction;

    // Pending actions
    private int pendingRingtoneType = -1;
    /**
     * Together with pendingRingtoneType, this holds a sound-setting request while the
     * write-settings screen or the storage permission prompt is open. -1 in either field means no
     * request, and every outcome of those flows resets both to -1.
     */
    private int pendingTrackIndex = -1;

    // Broadcast manager and receivers
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it when
     * null, and onStop unregisters it and sets it back to null, so the next onStart registers a
     * fresh one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Audio cache
    private CacheSyncTask cacheTask;

    // Playlist
    private Playlist playlist;

    // Current audio
    private int autoPlayTrack = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with R.string.no_track to decide whether a new title may overwrite it, and it is
     * saved and restored across recreation.
     */
    private String statusText;
    /**
     * True while dialog 2 is meant to be visible. Its OK button and cancel listener clear it.
     * onPrepareDialog fills the fields only when it is set, and onCreate uses it to pick the
     * playlist load's max age.
     */
    boolean showingTrackInfo;

    // Environment
    private PlayerType playerType = PlayerType.STREAM;

    // Playback/progress bar widgets
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by their setters. onStop clears trackTitleView and seekBar
     * so they are looked up again after the activity comes back.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Toast
    private Toast toast = null;

    // Colors
    private int activeIconColor = 0xDFFFFFFF;   // #DFFFFFFF
    /**
     * Both icon colors start at the same value. applyThemeColors replaces them from the toolbar
     * theme or the palette swatch, and the shuffle and repeat indicators use the inactive color
     * when off.
     */
    private int inactiveIconColor = 0xDFFFFFFF;  // #DFFFFFFF
    /**
     * Background of the music controls bar, taken from the palette swatch in onToolbarSwatchReady.
     */
    private int toolbarColor;

    // Context menu options
    private boolean ringtoneMenuEnabled = true;
    /**
     * Feature switches checked when building the track context menu and again when an item is
     * chosen. Share-as-action controls whether the options-menu share item is pinned to the
     * toolbar.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareAsActionEnabled = true;

    // Screen orientation
    private int displayRotation = -1;

    // Service
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBindRequested is set when
     * bindService is called, so onStart does not bind twice before the connection arrives. onStop
     * unbinds when either flag is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Reconciles the activity's playlist with the service's when the audio service connects, runs
     * any requested auto-play and starts the cache sweep.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder that holds a reference to the service.
            // The reference may yield null, which is why the code below checks audioService before
            // each use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar, time labels and play/pause buttons now that the service's
            // position and duration can be read.
            updateSeekBarState();

            // A paused track from this playlist gets the blinking time label, as the Paused
            // broadcast would have started it.
            if ((audioService != null && isPlayingThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null)
                    blinker.start();
            }

            // Apply any pending playlist
            if ((playlist != null) && (audioService != null)) {
                // When the service already holds a non-empty playlist with the same contents, the
                // activity adopts the service's instance so both work on one object and share its
                // current index. The adapter is pointed at that instance as well.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.contentEquals(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The service's pending start is cleared whenever a playlist is handed
                        // over, so a start waiting for another list's load does not play over it.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so it receives the activity's
                    // playlist, with start index 0 and auto-start off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // If auto-play is requested, play it now that the service is connected
                if (autoPlayTrack >= 0) {
                    // An explicit "AutoPlayTrack" index from the launch intent wins over
                    // autoPlayPending. Both are cleared here, so a later refreshTrackList does not
                    // start playback a second time.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow getShuffleMode and getRepeatMode, which read the saved preferences
            // first. The cache sweep starts only if the cache service is also bound, so whichever
            // connection arrives second starts it.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    // Cache service
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is given the two data file names shown, then the sweep is tried,
            // which also needs the audio service to be bound.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentKey("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio521712_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the reference makes the null checks in the menus, the sweep and
            // isCachedFileAvailable fall back to their unbound paths.
            audioCacheService = null;
        }
    };

    // Current time text blinking
    private boolean blinkVisible = false;
    /**
     * Each run flips the current-time label between visible and invisible. It is started when
     * playback is paused, and resetTimeCurrent stops it and forces the label visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Progress updater
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it reports playing, moving the seek bar and the
     * current-time label. Each run posts itself on the seek bar again, so polling stops as soon as
     * the service is not playing, or audioService or seekBar is null. A position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    //endregion Fields

    //region Overrides

    @Override
    public final void onTrackSelected(int track) {
        // The adapter may report a negative index, for example when no row applies. That is
        // ignored instead of being passed to playTrackAt.
        if (track < 0)
            return;

        playTrackAt(track);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int track) {
        // Each entry's group id selects the action and its item id carries the track index, which
        // onContextItemSelected reads back. An index the playlist rejects, or a missing playlist,
        // leaves the menu without header or entries.
        if (playlist == null || !playlist.isValidIndex(track))
            return;

        AudioItem item = playlist.getItem(track);
        // Track info (group 6) is offered only when the playlist returns an item for the index;
        // otherwise the header falls back to a generic title.
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, track, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Ringtone is offered only when hasPhoneService is true, which includes the case where no
        // TelephonyManager is available.
        if (ringtoneMenuEnabled && hasPhoneService())
            menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(4, track, 0, R.string.audio_context_menu_share);

        // The playback and download entries, each under the conditions that
        // onContextItemSelected checks for its group.
        if (item != null) {
            menu.add(14, track, 0, R.string.audio_context_menu_play);
            // True when the service's playlist has the same contents as this one and the track is
            // the playlist's current item. Pause and stop are offered only then.
            boolean servicePlaysTrack = audioService != null && playlist.contentEquals(audioService.getPlaylist()) && playlist.isCurrentItem(track);
            if (servicePlaysTrack) {
                menu.add(16, track, 0, R.string.audio_context_menu_pause);
                menu.add(17, track, 0, R.string.audio_context_menu_stop);
            }
            // Restart (group 18) needs the audio service, and then either this track playing in it
            // or a bound cache service, matching the two branches of group 18.
            if (audioService != null && (servicePlaysTrack || audioCacheService != null))
                menu.add(18, track, 0, R.string.audio_context_menu_restart);
            // Download-and-play and download are offered for downloadable items that are not live
            // streams, the same test groups 11 and 12 repeat before acting.
            if (item.isDownloadable() && !item.mediaType.isLiveStream()) {
                menu.add(11, track, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, track, 0, R.string.audio_context_menu_download);
            }
            // Cancel requires the bound cache service because group 13 calls it directly. Delete
            // (group 19) is added for every non-null item, because it falls back to a DELETE
            // intent when the cache service is not bound.
            if (audioCacheService != null)
                menu.add(13, track, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, track, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521712_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is enabled only when the theme helper reports the "material" theme.
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // Request 50 comes from the write-settings screen opened in
        // requestWriteSettingsPermission. The result code is not used: canWriteSettings is checked
        // again, a granted request moves on to the storage permission step, and a refused one is
        // dropped.
        if (request == 50) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1))
                    applyWithStoragePermission(pendingRingtoneType, pendingTrackIndex);
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id. Play, pause and stop need the bound service and do
        // nothing without it.
        if (view == null)
            return;

        int button = view.getId();

        if (button == R.id.play) {
            if (audioService == null)
                return;
            // Play hands the current playlist to the service and asks it to play the playlist's
            // current index, or index 0 when there is no playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app961336.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYER_TYPE", 0);
            startService(intent);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (button == R.id.pause) {
            if (audioService == null)
                return;
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (button == R.id.stop) {
            if (audioService == null)
                return;
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (button == R.id.prev) {
            // When the service is playing this playlist, prev and next go to the service.
            // Otherwise only the local playlist's current index moves and the list is redrawn,
            // without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (button == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (button == R.id.indicator_shuffle) {
            // Toggle between sequential and shuffle playback
            Playlist.ShuffleMode shuffle = getShuffleMode();
            String toastMsg;
            // The toggle starts from getShuffleMode, which prefers the saved preference, so it
            // flips the persisted mode. setShuffleMode then shuffles the lists when turning
            // shuffle on, saves the mode and shows the toast.
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                toastMsg = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                toastMsg = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffle, toastMsg);
        } else if (button == R.id.indicator_repeat) {
            // Cycle through off, one track and all tracks
            Playlist.RepeatMode repeat = getRepeatMode();
            String toastMsg;
            // Each press moves one step, OFF to ONE_TRACK to ALL_TRACKS and back to OFF, through
            // setRepeatMode, which also updates the service, saves the mode and shows the toast. A
            // value outside these three leaves the mode unchanged.
            switch (repeat) {
                case OFF:
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    toastMsg = getString(R.string.repeating_current_song);
                    setRepeatMode(repeat, toastMsg);
                    break;
                case ONE_TRACK:
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    toastMsg = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeat, toastMsg);
                    break;
                case ALL_TRACKS:
                    repeat = Playlist.RepeatMode.OFF;
                    toastMsg = getString(R.string.repeat_is_off);
                    setRepeatMode(repeat, toastMsg);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem track;
        Intent intent;

        // The item id is the track index set in onCreateTrackContextMenu. -1, like any unknown
        // group, goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        // Groups 1 to 3 pass their group number on as the sound type. It later becomes the
        // permission request code in applyWithStoragePermission and is matched by cases 1 to 3 of
        // onRequestPermissionsResult, so the numbering must stay aligned across those methods.
        switch (item.getGroupId()) {
            case 1:
                // Setting a sound needs two grants in order: write-settings, checked by
                // canWriteSettings, and then storage permission. The first is requested through
                // the system settings screen, the second from applyWithStoragePermission.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        applyWithStoragePermission(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        applyWithStoragePermission(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        applyWithStoragePermission(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    // Shares a plain-text message built by buildNowPlayingText for the chosen
                    // track, with the app name as fallback text. Missing playlist or item shows a
                    // toast and starts no share.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        String text;
                        track = playlist.getItem(trackIndex);
                        if (track != null) {
                            text = buildNowPlayingText(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppName.getName(this, themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            case 6:
                // The info fetch starts in onPrepareDialog(3), which reads pendingTrackItem, so
                // the item must be set before showDialog is called.
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                    if (track != null) {
                        pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Download-and-play: a PLAY intent for this track index is wrapped in a
                // PendingIntent and given to the cache service, which can fire it once the
                // download completes.
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);

                    // Don't cache items that are not URLs
                    if (track == null || !track.isDownloadable() || track.mediaType.isLiveStream())
                        break;

                    // Each PendingIntent uses a fresh request code from UniqueIds. PendingIntents
                    // are matched by request code and intent, not by extras, so reusing a code
                    // could return an earlier PendingIntent that carries another track's extras.
                    int requestCode = UniqueIds.next();
                    Playlist currentPlaylist = playlist;
                    String title = track.title;

                    // Create intent to start playback when it's done with cache load.
                    intent = new Intent("com.mivorio.dev842139.app961336.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.mivorio.dev842139.app961336.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        intent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    intent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYLIST_MANAGER_PREFIX", Audio521712_PlaylistManager.getActionPrefix());
                    if ((title != null) && (!title.isEmpty()))
                        intent.putExtra("com.mivorio.dev842139.app961336.extra.TITLE", title);

                    // A second PendingIntent wraps the manager's load intent for the playlist JSON
                    // file and travels inside the PLAY intent.
                    Intent loadIntent = Audio521712_PlaylistManager.createLoadIntent(this, "Audio521712_playlist.json");
                    intent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                    PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);

                    // With the cache service bound the download is queued directly. Otherwise the
                    // service is started with a DOWNLOAD intent carrying the same PendingIntent
                    // and the autoplay flag.
                    if (pi != null) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(track.uri, false, true, pi);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev842139.app961336.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev842139.app961336.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev842139.app961336.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev842139.app961336.extra.AUTOPLAY_INTENT", pi);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;

            case 12:
                // Plain download: the same item checks as group 11, but with no autoplay intent,
                // either through the bound cache service or through a started DOWNLOAD intent.
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);

                    // Don't cache items that are not URLs
                    if (track == null || !track.isDownloadable() || track.mediaType.isLiveStream())
                        break;

                    if (audioCacheService == null) {
                        intent = new Intent("com.mivorio.dev842139.app961336.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev842139.app961336.extra.FROM_URI", track.uri);
                        intent.putExtra("com.mivorio.dev842139.app961336.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.download(track.uri);
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service and does nothing without it.
                if (playlist != null && audioCacheService != null) {
                    track = playlist.getItem(trackIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // The menu could have been built while another track was current, so the entry
                // checks again that this track is the service's current item from the same
                // playlist. It also clears the service's pending start before sending the pause
                // action.
                if (audioService != null && playlist != null && playlist.contentEquals(audioService.getPlaylist()) && playlist.isCurrentItem(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.contentEquals(audioService.getPlaylist()) && playlist.isCurrentItem(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                // Restart: on the playing track it seeks to 0 and zeroes the cached size; on any
                // other track it only zeroes the cached size, and only if the cache service is
                // bound. The list is redrawn only when one of these happened.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.contentEquals(audioService.getPlaylist()) && playlist.isCurrentItem(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                        changed = true;
                    }

                    // Update display
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                // Deletes the track's cached file through the bound service, or through a DELETE
                // intent when the cache service is not bound.
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                    if (track == null)
                        break;

                    if (audioCacheService == null) {
                        intent = new Intent("com.mivorio.dev842139.app961336.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev842139.app961336.extra.FROM_URI", track.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteFile(track.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must be obtained before onStart, which registers the
        // receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio521712_activity_title);

        // Inflate controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated from its stub. With the inflated id set to View.NO_ID,
        // the inflated root keeps the id from its own layout. The buttons looked up below live
        // inside that layout.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Wire up player controls
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Wire up the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1)
            themeColor = AppName.getResourceId(this);

        //region Saved instance state for track info

        boolean gettingTrackInfo = false;
        // These keys match the ones written in onSaveInstanceState. A restored pendingTrackItem
        // marks an info fetch that was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown at once, before any broadcast from the service can
            // replace it.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //endregion Saved instance state for track info

        Intent intent = getIntent();
        if (intent != null) {
            // The launch intent can request a track to auto-play. -1 means none. It is consumed by
            // onServiceConnected or refreshTrackList.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is not already loading or expanding: an expandable list is requested from
        // the saved file, and the result comes back through PlaylistManagerReceiver; otherwise the
        // playlist is built synchronously from the resource arrays and shown at once.
        if (!Audio521712_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableEntry(
                    this,
                    R.array.Audio521712_track_types,
                    R.array.Audio521712_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, passed as the load's max age. A restored info dialog or
                // a fetch under way asks with a max age of 0 instead.
                if (!showingTrackInfo && !gettingTrackInfo)
                    schedulePlaylistLoad(86400000L);
                else
                    schedulePlaylistLoad(0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio521712/playlist_3";
                Playlist.PlaylistExpander resourceExpander = expander.expandResources(this, R.array.Audio521712_track_files,
                        R.array.Audio521712_track_titles,
                        R.array.Audio521712_track_descriptions,
                        R.array.Audio521712_track_types);
                resourceExpander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            // A load or expand is already running, so no new request is sent and its result
            // arrives through the receiver. Only a fresh start recomputes the expandable flags,
            // because a recreated activity restored them from the Bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasExpandableEntry(
                        this,
                        R.array.Audio521712_track_types,
                        R.array.Audio521712_track_files);
            }
            if (Audio521712_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get initial screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to take the icon colors from the toolbar theme.
        // onToolbarSwatchReady may later repeat this with a palette color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            // Track info dialog
            case 2:
                // Dialog 2 inflates its view each time it is created. trackInfoView is kept so
                // onPrepareDialog can fill it and onSaveInstanceState can read its scroll
                // position. Both OK and cancel clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Progress dialog for track info
            case 3:
                // Dialog 3 is an indeterminate progress dialog. Cancelling it stops the pending
                // task, clears the pending item and removes the dialog, but only when a task is
                // running.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned as an always-visible toolbar action with its icon, or removed when
        // share-as-action is off.
        if (shareAsActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // refreshMenuItem exists only while needRefreshAction holds. A refresh display requested
        // before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActionPending)
                showRefreshItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels the running info fetch and drops the references it and the service would keep
        // alive. Saved state was written earlier, so the pending item is no longer needed.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean usedItem = false;
        // Items that are handled set usedItem. Anything left unhandled, including the shuffle
        // items, whose usedItem stays false, is also offered to the superclass.
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                usedItem = true;
                break;

            case R.id.refresh:
                // Saves the list position before expanding, so the rebuilt list can scroll back to
                // it through restoreListIndex.
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                usedItem = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    usedItem = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    usedItem = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    usedItem = true;
                }
                break;

            case R.id.share:
                String text = "";

                // Prefers the service's current track: its title unless it is the no-track text,
                // plus the uri when the item is a web link. Without a track in the service, the
                // playlist's current item is used. The app name is the last fallback.
                if ((audioService != null) && audioService.hasTrack()) {
                    String name = audioService.getTrackTitle();
                    if ((name != null) && (name.length() > 0) && (!name.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, name);
                    }
                    AudioItem metadata = audioService.getCurrentItem();
                    if ((metadata != null) && (metadata.isWebLink())) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += metadata.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppName.getName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                usedItem = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                usedItem = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                usedItem = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                usedItem = true;
                break;

            default:
                break;
        }
        return usedItem || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the scroll position, player state and current index to preferences on every pause,
        // so restoreListIndex has a position even if the process is killed later.
        super.onPause();

        // Save playlist state to preferences
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Track info dialog
        if (id == 2) {
            // Fills dialog 2 only while showingTrackInfo is set and the view exists. A missing or
            // empty title shows the "no title" text instead of an empty line.
            if (this.showingTrackInfo && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading;
                View line;
                TextView textView;

                // Artist
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field hides its heading, divider line and text when it is null or
                // empty. A live stream's info has no artist, album or year, so those rows stay
                // hidden for it.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Shoutcast status
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Wait until the scrollview knows it's been properly laid out, then scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
            // Get track info
        } else if (id == 3) {
            // Dialog 3 is the progress dialog. Preparing it starts the metadata fetch for
            // pendingTrackItem. Every path swaps this dialog for the info dialog 2.
            final AudioItem track = pendingTrackItem;
            if (track != null) {
                // Live streams: a uri that differs from lastBadHtml is downloaded by Downloader
                // with a TrackDownloadCallback; a uri equal to it goes straight to showTrackInfo
                // with an empty result, which applyTrackInfo turns into title and description
                // only.
                if (track.mediaType.isLiveStream()) {
                    if (isNewHtml(track.uri)) {
                        pendingTrackItem = track;
                        Downloader task = new Downloader(new TrackDownloadCallback(this, track));
                        pendingTask = task;
                        task.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, TrackResult.empty());
                    }
                    return;
                }

                pendingTrackItem = track;
                // Non-stream items share one callback, and the task is chosen by source: assets
                // are read through a file descriptor, and everything else is fetched by
                // HtmlInfoTask from the uri.
                TrackInfoCallback listener = new TrackInfoReadyCallback(this, track);

                if (track.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    pendingTask = task;
                    try {
                        String assetPath = track.uri;

                        // A non-empty audio folder is prepended to the asset path
                        // Before the playlist arrives, as after a turn, its folder is the screen's name.
                        String assetFolder = playlist != null ? playlist.folder : getClass().getSimpleName();
                        // For example, with the playlist still null the folder is Audio521712, so
                        // a uri of track.mp3 opens Audio521712/track.mp3. A null or empty folder
                        // leaves the uri unchanged.
                        if ((assetFolder != null) && (!"".equals(assetFolder))) {
                            assetPath = assetFolder + "/" + assetPath;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        // When the asset can't be opened, the pending state is cleared and a
                        // posted runnable handles the reset with this track.
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                            handler.post(new ResetTrackInfoRunnable(this, track));
                    }
                    return;
                }

                HtmlInfoTask task = new HtmlInfoTask(listener);
                pendingTask = task;
                task.execute(new String[]{track.uri});
                return;
            }

            // With no pending item there is nothing to fetch, so the progress dialog is removed
            // and a toast says no info could be had. The removal is posted so it runs after this
            // callback has returned.
            if (handler != null)
                handler.post(new TrackInfoErrorRunnable(this));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio items in the shuffle and repeat submenus are checked to match the persisted
        // modes each time the menu is prepared. Any repeat mode other than ONE_TRACK or ALL_TRACKS
        // checks "off".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem checkedItem = submenu.findItem(((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = submenu.findItem(itemId);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed to requestPermissions in
        // applyWithStoragePermission. A grant sets the pending track as ringtone, notification or
        // alarm sound. The pending request is cleared afterwards whether or not permission was
        // granted, and also for unrelated codes handled by super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable list, ads resume, and the manager status decides what
        // happens: EXPANDED starts a new expand, SAVED requests a load with a 24-hour max age, and
        // other states do nothing.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio521712_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress. onPause resets it to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Mirrors the keys read in onCreate. The dialog's scroll offset is captured only while
        // dialog 2 is showing; otherwise the last stored trackInfoScrollY is not written.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshActionPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent so the connection callback can set up the playlist.
        // serviceBindRequested stops a second bind while the first is pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev842139.app961336.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Register broadcast receivers
        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and errors.
            // All are handled in AudioServiceReceiver, which ignores them unless this playlist is
            // the one playing.
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app961336.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app961336.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app961336.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app961336.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app961336.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app961336.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app961336.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app961336.Audio521712.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app961336.Audio521712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app961336.Audio521712.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app961336.Audio521712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app961336.Audio521712.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Runs before any service connection, so the controls first show the disabled "no track"
        // state. onServiceConnected calls it again.
        updateSeekBarState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable) {
            // The playlist is saved unless the manager is already saving or expanding it.
            if (!Audio521712_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        // Cancels the cache sweep and clears the field, so startCacheSync can start a new sweep
        // after the services are bound again.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Release service
        if (serviceBound || serviceBindRequested) {
            // Unbinding also covers a bind that was requested but not yet connected. Afterwards
            // both flags are cleared so onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear action bar views
        trackTitleView = null;
        seekBar = null;

        // Clear out refresh icon
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int colorVibrantDarkBody, int colorVibrantLightText) {
        // -1 means the swatch has no dark vibrant color, and the controls bar keeps its
        // background. The light text color is still passed on, and -1 there makes applyThemeColors
        // use the theme colors.
        if (colorVibrantDarkBody != -1) {
            this.toolbarColor = colorVibrantDarkBody;
            LinearLayout topLinearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (topLinearLayout != null)
                topLinearLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(colorVibrantLightText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout set here must contain the recycler, the controls stub and the ad layout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    //endregion Overrides

    //region Privates

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by startCacheSync before execute. The background thread reads this activity's
         * playlist, services and fields directly.
         */
        Audio521712 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean cachingEnabled = CacheSettings.isStorageAvailable();
                boolean deferredDownloadingEnabled = CacheSettings.isDownloadAllowed();

                if (activity.audioService != null) {
                    // playingThis is true when the service plays a playlist with the same
                    // contents, and only then can an item count as the current track.
                    boolean playingThis = activity.playlist.contentEquals(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands for the current item when another playlist is
                    // playing, so no item counts as the current track.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    String key;
                    CacheItem item;
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem metadata = activity.playlist.getItem(i);
                        if (metadata == null)
                            continue;
                        key = metadata.uri;
                        boolean isCurrentTrack = metadata.matches(currentItem);

                        // Check the status of cached items against their existence in the cache
                        if (activity.audioCacheService.isTracked(key)) {
                            item = activity.audioCacheService.getCacheItem(key);

                            // A record marked cached loses the flag when caching is unavailable or
                            // its file is gone. A DOWNLOADED record that is not marked gains the
                            // flag if the file is present; otherwise its status drops to NONE.
                            // Both cases count as a change.
                            if (item.cached) {
                                if (!(cachingEnabled && activity.isCachedFileAvailable(item.filePath))) {
                                    activity.audioCacheService.setItemFlag(key, false);
                                    changed = true;
                                }
                            } else if (item.status == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && activity.isCachedFileAvailable(item.filePath)) {
                                    activity.audioCacheService.setItemFlag(key, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = item.status;

                            // Start any unfinished (queued) downloads
                            if (deferredDownloadingEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                if (metadata.isDownloadable() && (!metadata.mediaType.isLiveStream())) {
                                    activity.audioCacheService.download(metadata.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                // Items no longer being played are put in a stopped state
                                if (!(playingThis && isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Mirror the player state of the current track in the cache
                        if ((playingThis) && (isCurrentTrack)) {
                            CacheItem.CacheState state;
                            // Playing becomes STREAMING or PLAYING depending on the service, and
                            // paused becomes PAUSED. Any other service state skips the item
                            // without marking a change.
                            if (activity.audioService.isPlaying()) {
                                state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setItemStatus(key, state);
                            changed = true;
                        }
                    }
                } else {
                    // Without the audio service only the cached flag is reconciled. For example, a
                    // DOWNLOADED record whose file exists gets the flag set, while a record that
                    // is neither cached nor DOWNLOADED is skipped untouched.
                    int count = activity.playlist.size();
                    String key;
                    CacheItem item;
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem metadata = activity.playlist.getItem(i);
                        if (metadata == null)
                            continue;
                        key = metadata.uri;

                        // Check the status of cached items against their existence in the cache
                        if (activity.audioCacheService.isTracked(key)) {
                            item = activity.audioCacheService.getCacheItem(key);

                            if (item.cached) {
                                if (cachingEnabled && activity.isCachedFileAvailable(item.filePath)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(key, false);
                            } else {
                                if (item.status != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && activity.isCachedFileAvailable(item.filePath)) {
                                    activity.audioCacheService.setItemFlag(key, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Redraws only when the sweep changed something, was not cancelled, and the list view
            // still exists.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing a playlist with this
            // playlist's contents.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev842139.app961336.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app961336.extra.PLAYER_TYPE", 0);
                // valueOf requires the state extra to be the name of a PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {

                    // Preparing shows the new title, the pause button, a visible time label and a
                    // zeroed seek bar.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeCurrent();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        resetTimeCurrent();
                        break;

                    // Paused shows the play button and starts the blinking time label.
                    // resetTimeCurrent stops the blinking on the next Preparing, Playing or
                    // Stopped.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped resets the bar, time and buttons. A title other than the no-track
                    // text is blanked rather than replaced.
                    case Stopped:
                        // Reset the progress bar and controls
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeCurrent();

                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // After every state change the list is redrawn so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.mivorio.dev842139.app961336.broadcast.POSITION_CHANGED".equals(action)) {
                // Only the seek bar and current-time label move. A missing position extra is read
                // as 0.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev842139.app961336.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }

                return;
            }

            if ("com.mivorio.dev842139.app961336.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track text. Non-empty text is blanked
                // while the service is stopped and the current status is something other than
                // no-track.
                if ((extra != null) && extra.length() != 0) {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        extra = "";
                    }
                } else {
                    extra = getString(R.string.no_track);
                }
                setTrackTitle(extra);
                return;
            }

            if ("com.mivorio.dev842139.app961336.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev842139.app961336.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.ERROR_MESSAGE");
                // An error message replaces the track title. Without the extra, nothing changes.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both ringtone results are received and returned from without any visible effect.
            if ("com.mivorio.dev842139.app961336.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.mivorio.dev842139.app961336.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Deal with brand new playlists
            if ("com.mivorio.dev842139.app961336.Audio521712.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasPlayingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().contentEquals(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio521712_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The persisted shuffle and repeat modes override whatever the loaded file
                    // held. The list is then merged with the service state, shown, and written
                    // back through savePlaylistFile.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylistFile();

                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBarState();

                    // As in onServiceConnected, a paused track from this playlist starts the
                    // blinking time label.
                    if ((audioService != null && isPlayingThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

                return;
            }
            if ("com.mivorio.dev842139.app961336.Audio521712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt by expanding the resource
                // entries.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev842139.app961336.Audio521712.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded playlist, but without saving here, because
                // expandPlaylist asked the manager to save after expanding. The refresh spinner is
                // stopped afterwards.
                boolean wasPlayingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().contentEquals(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio521712_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshTrackList();

                    // Update shuffle and repeat indicators
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshItem();

                return;
            }
            if ("com.mivorio.dev842139.app961336.Audio521712.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev842139.app961336.Audio521712.PlaylistManager.broadcast.ERROR".equals(action)) {
                String responseString = intent.getStringExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.STATUS");
                if (responseString != null) {
                    // valueOf requires the status extra to name a PlaylistStatus constant. Only
                    // ERROR_EXPANDING has an effect: it stops the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(responseString);
                    switch (status) {

                        case ERROR_EXPANDING:
                            // Stop the refresh action item
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private void applyThemeColors(int symbolicColor) {
        // -1 takes the active color from the toolbar theme's primary text color. If the theme
        // attribute does not resolve, the current active color stays. Any other value is used as
        // the active color as is.
        if (symbolicColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                symbolicColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainThemeAttributes(this, theme));
                activeIconColor = symbolicColor;
            }
        } else {
            activeIconColor = symbolicColor;
        }
        // The inactive color starts equal to the active one and is replaced by the theme's
        // secondary text color when the theme resolves. The active color is passed along with the
        // theme.
        inactiveIconColor = activeIconColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainThemeAttributes(this, theme), activeIconColor);
        }

        // Playback buttons and time labels get the active color. The shuffle and repeat indicators
        // start inactive until updateShuffleIcon and updateRepeatIcon set their state.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
            playImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
            pauseImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeIconColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeIconColor);
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeIconColor);
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a separate user grant; older versions need no
        // check.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else
            return true;
    }

    private void applyWithStoragePermission(int ringtoneType, int trackIndex) {
        // Stores the request first, because the rationale dialog and onRequestPermissionsResult
        // finish it later from other callbacks.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Get permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for permission and let us set the ringtone in the callback
                                ActivityCompat.requestPermissions(Audio521712.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // First time request
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission already granted: sets the sound at once and clears the pending request.
            // Types outside 1 to 3 only clear it.
            switch (ringtoneType) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds the share text and wraps it with the listening_to format. For example, title "Song",
     * artist "A", no album and year "1999" give "Song (A, 1999)", followed by " " and the uri for
     * a web link. Without a title the uri alone is used, and null metadata formats an empty
     * string.
     */
    private String buildNowPlayingText(AudioItem metadata) {
        String text = "";

        String title;
        if (metadata != null) {
            title = metadata.title;
            if (title != null && title.length() > 0) {
                String artist = metadata.artist;
                String album = metadata.album;
                String year = metadata.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (metadata.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += metadata.uri;
                }

                text = title;
            } else {
                title = metadata.uri;
                if (title != null && title.length() > 0) {
                    text = metadata.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    private void applyTrackInfo(AudioItem item, TrackResult result) {
        String shoutcast;
        // TrackResult.empty() is compared by reference. A real result adds its title after two
        // line separators, for example "Station", blank line, "Song", unless the result title is
        // empty. It also builds the status block: online when status is not 0, then listeners,
        // peak, maximum and bitrate, one per line.
        if (result != null && result != TrackResult.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = result.getTitle().length() > 0 ? item.title + separator + separator + result.getTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked, so onPrepareDialog hides those rows. The description
        // comes from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem track, final TrackResult result) {
        // Clears the pending fetch at once, so a save or rotation during the posted step does not
        // restart it. The dialog work is posted to the handler and runs after the current callback
        // returns.
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, and the
                    // scroll offset is reset so the new info opens at the top.
                    removeDialog(3);
                    applyTrackInfo(track, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /** Empties the track info fields before a new track's info is filled in. */
    void clearTrackInfo() {
        // Empty strings rather than null, which hide the optional rows in onPrepareDialog just the
        // same.
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /** Tags left null show as empty. */
    void updateTrackInfoFields() {
        if (trackInfoArtist == null) trackInfoArtist = "";
        if (trackInfoAlbum == null) trackInfoAlbum = "";
        if (trackInfoYear == null) trackInfoYear = "";
    }

    /** The fetch is over: dialog 2 opens at its top. */
    void prepareTrackInfoDialog() {
        pendingTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Merges the service's current playlist state into the given playlist
     * and hands it to the service.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Does nothing when the service is unbound or the new playlist is null. With no service
        // playlist, the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // A different instance with different contents makes the method return before
                // setPlaylist, so the service keeps its own list. Equal contents carry the current
                // track over.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.contentEquals(newPlaylist)) {
                        return;
                    }

                    // Load track index from service
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem metadata = audioService.getCurrentItem();
                        if (metadata != null) {
                            trackIndex = newPlaylist.indexOf(metadata);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(metadata.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state, then becomes the service's
                // playlist with start index 0.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean isCachedFileAvailable(String path) {
        // False when the cache service is unbound or the path is null or empty. Otherwise the path
        // is resolved through the cache service and checked on disk.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // True when no TelephonyManager is returned or the phone type is anything other than
        // PHONE_TYPE_NONE.
        boolean retval = ((tm == null) || ((tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)));
        return retval;
    }

    private boolean isNewHtml(String html) {
        // A null uri counts as not new. Any other uri is new unless it equals lastBadHtml.
        return (html != null && !html.equals(lastBadHtml));
    }

    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        // OK opens the system "modify system settings" screen for this package with request code
        // 50, and onActivityResult continues from there. Cancel or dismissal drops the pending
        // request.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app961336"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Runs the cache sweep once both services are bound; onStop cancels it.
     */
    private void startCacheSync() {
        // Needs both services bound and no sweep already held. Each connection callback calls
        // this, so the second one to arrive starts the sweep.
        if (serviceBound && cacheBound && cacheTask == null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    private void savePlaylistFile() {
        // The playlist is handed to the manager through its static setter before the SAVE intent
        // is sent; the intent itself carries only the file name.
        Intent saveIntent = new Intent(
                "com.mivorio.dev842139.app961336.Audio521712.PlaylistManager.action.SAVE", null,
                this, Audio521712_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", "Audio521712_playlist.json");
        Audio521712_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void schedulePlaylistLoad(long maxAgeMillis) {
        // The max age travels as milliseconds. The manager's LOADED and NOT_LOADED broadcasts are
        // handled by PlaylistManagerReceiver, where NOT_LOADED starts an expand.
        Intent loadIntent = new Intent("com.mivorio.dev842139.app961336.Audio521712.PlaylistManager.action.LOAD", null, this, Audio521712_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", "Audio521712_playlist.json");
        loadIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        // Updates the service, the local playlist and the icon, then saves the mode under
        // "REPEAT_MODE" with a synchronous commit. Options-menu callers pass a null message, so no
        // toast appears.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMsg) {
        // Turning shuffle on shuffles the local playlist. The service playlist is shuffled
        // separately only when it does not have the same content as the local one, and in every
        // case it gets the new mode. The mode is saved under "PLAYLIST_MODE".
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            if ((shuffle == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!servicePlaylist.sameContent(playlist)))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffle);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if ((toastMsg != null && toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Sets the selected track as a ringtone, notification or alarm sound
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        // Checks, in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and a phone unless the type is not a ringtone. Each failure shows its own toast.
        // SetRingtoneService receives the item, the playlist folder and the sound type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem metadata = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (metadata != null) {
                    if (metadata.mediaType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev842139.app961336.SetRingtoneService.AUDIO_ITEM", metadata);
                        intent.putExtra("com.mivorio.dev842139.app961336.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev842139.app961336.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view cannot be found, so later comparisons and
        // saved state still see the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both OK and Cancel, so callers tell them apart by the button value
        // they receive.
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void showRefreshItem() {
        // Expands the refresh item's action view when the menu exists. Otherwise
        // refreshActionPending defers it to onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            // Show the refresh action item while loading the playlist.
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshActionPending = false;
        } else {
            refreshActionPending = true;
        }
    }

    /**
     * Shows a short toast, reusing a single toast instance
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // One toast instance is reused, so a new message replaces the one on screen instead of
            // queuing behind it. Empty text shows nothing.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Reads the last saved list view position and scrolls the list to it.
     */
    private void restoreListIndex() {
        // Reads "listIndex" from the activity's private preferences, defaulting to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPosition);
            }
        }
    }

    /**
     * Writes the current list view position to shared preferences,
     * together with the playlist's player state and current track.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            // The player state name and current index are saved only when a playlist exists.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        int resource;
        // Maps the three RingtoneManager types to their labels. Any other value throws
        // IllegalArgumentException, so callers must pass one of those three.
        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resource);
    }

    private void refreshTrackList() {
        // Make sure the components needed are available
        if (recyclerView == null)
            return;

        // Setup the list view
        boolean wasPlayingThisPlaylist = false;
        // Creates the adapter on first use and afterwards swaps its playlist, then restores the
        // saved scroll position.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio521712));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        if ((playlist != null) && (audioService != null)) {
            // A requested track starts only if the service is stopped, or paused on a different
            // playlist. The request is consumed either way, so a list refresh cannot replay it.
            // Without a bound service the request stays for onServiceConnected.
            if (autoPlayTrack >= 0) {
                wasPlayingThisPlaylist = playlist.contentEquals(audioService.getPlaylist());
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !wasPlayingThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                wasPlayingThisPlaylist = playlist.contentEquals(audioService.getPlaylist());
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !wasPlayingThisPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private void hideRefreshItem() {
        // Collapses the refresh action view and clears any deferred show request.
        if (refreshMenuItem != null) {
            // Hide the refresh action item after expanding the playlist.
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshActionPending = false;
    }

    private void resetTimeCurrent() {
        // Stops the blinking and forces the time label visible, so playback never resumes with the
        // label hidden.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void expandPlaylist() {
        // Gives the manager a playlist built from the expander's id, modes and owner, without
        // reading the resource arrays. The manager receives the four array resource ids, the file
        // name and save-after-expanding with the intent. The result arrives as PLAYLIST_EXPANDED.
        Intent expandIntent = new Intent(
                "com.mivorio.dev842139.app961336.Audio521712.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio521712_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio521712/playlist_3";
        expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio521712_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521712_track_files);
        expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521712_track_titles);
        expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521712_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521712_track_types);
        expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", "Audio521712_playlist.json");
        expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshItem();
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service is bound and holds a playlist with the same contents as this one.
        // The two need not be the same instance.
        return ((audioService != null) && (playlist != null) && playlist.contentEquals(audioService.getPlaylist()));
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private SharedPreferences getPlayerPrefs() {
        // Named preferences file holding the saved shuffle and repeat modes.
        return getSharedPreferences("com.mivorio.dev842139.app961336.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved shuffle mode, falling back to the playlist's or the service's mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // loadSavedShuffleMode returns SEQUENTIAL when nothing is saved, so the playlist and
        // service fallbacks apply only when the preferences object is null. A saved string that is
        // not a ShuffleMode name makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Returns the saved repeat mode, falling back to the playlist's or the service's mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // As with shuffle, the saved value defaults to OFF, and the fallbacks apply only without a
        // preferences object.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.RepeatMode ret = null;
        if (prefs != null) {
            ret = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return ret;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.ShuffleMode ret = null;
        if (prefs != null) {
            ret = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return ret;
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ALL_TRACKS uses the repeat icon in the active color, ONE_TRACK the repeat-one icon
            // in the active color, and OFF or any other value the repeat icon in the inactive
            // color.
            switch (mode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Set color to be inactive like shuffle button
                default:
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            // SHUFFLE changes only the color and keeps the current drawable. SEQUENTIAL, or any
            // other mode, sets the shuffle drawable and the inactive color.
            switch (mode) {
                case SHUFFLE:
                    color = activeIconColor;
                    break;

                // Set color to be inactive like repeat button
                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void playTrackAt(int trackIndex) {
        // The playlist's current index moves even if no playback follows. Playback needs an item
        // from the adapter at that index and a bound service.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Start the service playing the track
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem metadata = adapter != null ? adapter.getItem(trackIndex) : null;
        if ((metadata != null) && (audioService != null)) {
            // Before playing, the service is given this playlist with start index 0 and auto-start
            // off, so it plays the sent TRACK_INDEX.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app961336.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // The title view is dropped so the next setTrackTitle looks it up again. If the
            // service is not yet connected, it is bound with the same play intent; otherwise the
            // controls refresh at once.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when playing and the service plays this playlist. For
        // example, playing=true while another playlist is playing shows the play button.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Update the player UI according to the connection status.
     */
    private void updateSeekBarState() {
        // The seek bar is looked up again on every call, since onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's maximum is the track duration. The title is re-read from the
                    // service when no title view is cached, the status is null, or it is the
                    // no-track text. The progress updater is scheduled only while playing.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int progress = audioService.getPosition();
                    String text;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        text = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int total = audioService.getDuration();
                    setTotalTimeText((total != -1) ? TimeFormatter.format(total) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call. Only user drags seek the service, and only
                // while it still plays this playlist; the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not playing this playlist: the bar is disabled and zeroed, both times read
                // "0:00", the title shows no-track, blinking stops, and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeCurrent();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //endregion Privates
}
