/*
 * Shows an audio playlist in a RecyclerView and drives two bound services from it: one for
 * playback and one for the download cache. onStart binds both services and registers local
 * receivers for playback state, ringtone results and playlist load, expand and save broadcasts.
 * onStop saves an expandable playlist, unbinds the services and unregisters the receivers; it
 * clears audioCacheService, but audioService is cleared only in onDestroy. Playback commands go to
 * the service as intents. The shared playlist field is swapped whenever the playlist manager
 * broadcasts a loaded or expanded list. Track context menus lead through permission checks to
 * setting system sounds, sharing, downloads and a track info dialog.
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
 * Acts as its own click listener for the transport buttons and as the playlist adapter's selection
 * and context-menu listener. The adapter built in refreshPlaylistAdapter therefore routes row taps
 * and long presses back into onTrackSelected and onCreateTrackContextMenu.
 */
public class Audio521669 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio521669_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    private static boolean enabledByDefault = true;
    private static MivorioActivity.ThemeHelper activityHelper = new MivorioActivity.ThemeHelper();
    /**
     * Up navigation to the parent is offered only when the shared theme helper reports the
     * "material" theme for this activity.
     */
    @Override
    protected boolean isParentReachable() { return activityHelper.isTheme(this, "material"); }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    /**
     * audio_main supplies the recycler, the music_controls stub and contentAdLayout, which
     * onCreate looks up right after this inflation.
     */
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    // Event handling
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    // Skin
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle. It is saved across recreation so the title line
     * survives, and it is compared with the no_track string to decide whether the service's title
     * may overwrite it.
     */
    private String statusText;
    /**
     * -1 until onCreate reads AppName.getResourceId.
     */
    int defaultArtId = -1;

    // Services
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, records which system-sound type (1 ringtone, 2
     * notification, 3 alarm) and which track a permission flow is for. Both return to -1 whenever
     * that flow completes, is declined or is cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * Set from the binder in playbackConnection and cleared only in onDestroy, so it can still
     * hold the service after onStop has unbound it.
     */
    private AudioService audioService;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list this screen shows. It is replaced by the service's own instance when that has equal
     * content on connect, and by the playlist manager's result on load or expand broadcasts.
     */
    private Playlist playlist;
    private AudioCache pendingDownload;
    /**
     * A single Toast is reused by showToast, so repeated mode toggles replace the shown text
     * instead of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * themeColor tints the main controls and the active mode indicators; tintColor tints the
     * inactive indicators. Both keep this initial value until applyThemeColors finds a toolbar
     * theme or receives a color.
     */
    private int themeColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested is set as soon as
     * bindService is called, so onStart does not bind again while a connection is pending, and
     * onStop unbinds even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the context-menu entries and the toolbar share item. onContextItemSelected
     * checks the first four again before acting on a choice.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    protected RecyclerView recyclerView;
    /**
     * The layout manager is kept so saveListPosition can read the first fully visible row and
     * restoreListScroll can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Flipped by the statusBlinker runnable on each tick to alternate the elapsed-time view's
     * visibility.
     */
    private boolean blinkVisible = false;
    /**
     * seekBar is looked up again in each updatePlaybackUi and cleared in onStop. The text and
     * button views are found lazily by their setters; trackTitleView is also cleared in playTrack
     * and onStop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created with the activity on the main thread, so the runnables posted to it run on the UI
     * thread. The track info dialogs are opened and removed through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * True when the track arrays contain an entry that Playlist.hasExpandableEntry accepts. Such a
     * list goes through the playlist manager, which loads, expands and saves it as JSON, instead
     * of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * Non-null only while the options menu holds a refresh item; when it is null,
     * showRefreshAction defers through progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * shows the spinner once the item is found.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved across recreation
     * together with playlistExpandable.
     */
    private boolean refreshNeeded;

    // Content settings
    private int autoPlayTrack = -1;
    /**
     * Cleared in onCreate. When set, track 0 is played once the playlist and the service are both
     * present.
     */
    private boolean autoPlayPending;

    // Services
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection and cleared in onStop after unbinding, so null means cache calls must
     * go through service intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receivers are registered with the in-process local broadcast manager, so only broadcasts
     * sent through it within this app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Async tasks
    private CacheSyncTask cacheSyncTask;

    /**
     * A primary color of -1 leaves the controls' background as it is. A text color of -1 is passed
     * on, and applyThemeColors then falls back to the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int bestTextColor) {
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bestTextColor);
    }

    /**
     * Chooses themeColor from the argument or, when the argument is -1, from the toolbar theme's
     * primary text color. It then derives tintColor from the theme's secondary text color and
     * paints the controls with both. Example: with no toolbar theme attribute and an argument of
     * -1, themeColor and tintColor both keep themeColor's previous value.
     */
    private void applyThemeColors(int bestAccentColor) {
        if (bestAccentColor == -1) {
            int themeAttrResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttrResId != 0) {
                themeColor = bestAccentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainThemeAttributes(this, themeAttrResId));
            }
        } else {
            themeColor = bestAccentColor;
        }
        // tintColor starts equal to themeColor, so it still has a value when no toolbar theme
        // attribute resolves.
        tintColor = themeColor;
        // The attribute is resolved again here because the first lookup happens only in the -1
        // branch.
        int themeAttrResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeAttrResId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainThemeAttributes(this, themeAttrResId), themeColor);
        }
        // Play, pause, previous, next, the title and both times take themeColor. The shuffle and
        // repeat indicators take tintColor until updateShuffleIndicator and updateRepeatIndicator
        // recolor them by mode.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(themeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(themeColor);
        }
    }

    /**
     * True for a non-null uri that is not equal to lastBadHtml; a null uri never counts as new.
     * onPrepareDialog uses it to decide whether to start a stream status download.
     */
    private boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * false while the cache service is not bound, or for a null or empty cache key.
     */
    private boolean isCachedFileAvailable(String key) {
        // For a bound service and a non-empty key, asks the service for that key's file path and
        // checks the file system directly. A file removed behind the cache service's back
        // therefore reads as missing even if the cache still records it.
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getFilePath(key)).exists();
    }

    /**
     * Routes transport-button taps. Play, pause and stop go to the service as intents. Previous
     * and next reach the service only when it plays this screen's playlist; otherwise they just
     * move the local playlist cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service receives this screen's playlist before the play intent, so the
                    // track index in the extra refers to this list. Without a playlist the index
                    // is 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev842139.app961336.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist also requires a non-null audioService, so the action
                // lookup below runs only on a bound reference.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Moving the cursor here only changes which row the adapter marks; nothing
                    // starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes. Any mode other than SEQUENTIAL counts as
                // on and is switched to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode at each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions are dropped before playTrack, which would otherwise hand them to
     * setCurrentIndex.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) { return; }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a menu whose group ids encode the action and whose item ids carry the track position.
     * onContextItemSelected reads the action from getGroupId and the track from getItemId. Nothing
     * is added when there is no playlist or the position is invalid.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // With a readable item, its title heads the menu and the track info entry (group
                // 6) is offered; a null item gets only the generic header and the sound and share
                // entries.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony. hasTelephony also answers true when no
            // TelephonyManager is available.
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The playback and download entries, each under the conditions that
            // onContextItemSelected checks for its group.
            if (item != null) {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                // Pause and stop (groups 16 and 17) appear only for the row the service is on in a
                // playlist equal in content to this one.
                boolean servicePlaysTrack = audioService != null && playlist.contentEquals(audioService.getPlaylist()) && playlist.isCurrentItem(position);
                if (servicePlaysTrack) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Restart (group 18) is offered for that row, or for any row when both services
                // are bound.
                if (servicePlaysTrack || (audioService != null && audioCacheService != null)) {
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
                // Download entries appear only for downloadable, non-live items. Cancel needs the
                // cache service bound. Delete is always listed, because its handler falls back to
                // a service intent.
                if (item.isDownloadable() && !item.mediaType.isLiveStream()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (audioCacheService != null) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateTrackContextMenu; the item id is the track
     * position. An item id of -1 and any unknown group go to the superclass. Every handled group
     * returns true, even when its guard conditions stopped it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) { return super.onContextItemSelected(menuItem); }
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 differ only in the code they carry. On API 23 and later without
            // write-settings access, the write-settings screen comes first; otherwise the storage
            // permission step runs and ends in setSystemSound.
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (showShareOption) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(index);
                        if (item != null) {
                            // describeTrack formats the title with artist, album and year inside
                            // the listening_to string. An empty result falls back to a line naming
                            // the app through defaultArtId.
                            String title = describeTrack(item);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppName.getName(this, defaultArtId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if (item != null) {
                        // pendingItem tells onPrepareDialog which track the progress dialog
                        // fetches for. It survives recreation through onSaveInstanceState.
                        pendingItem = item;
                        // showDialog(3) shows the progress dialog. Its onPrepareDialog starts the
                        // fetch, whose result later replaces it with dialog 2.
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.mediaType.isLiveStream()) {
                        // Each PendingIntent gets its own request code from UniqueIds.next().
                        // PendingIntent matching ignores extras, so reusing a request code with
                        // flags 0 would return an earlier PendingIntent with its old TRACK_INDEX.
                        int requestCode = UniqueIds.next();
                        // The playlist reference is captured so the id written into the intent
                        // belongs to the list the item was read from.
                        Playlist capturePlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev842139.app961336.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev842139.app961336.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYER_TYPE", 0);
                        if (capturePlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYLIST_ID", capturePlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYLIST_MANAGER_PREFIX", Audio521669_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev842139.app961336.extra.TITLE", title);
                        }
                        // The play intent carries a second PendingIntent with its own request
                        // code. That PendingIntent asks the playlist manager to load this screen's
                        // playlist file.
                        Intent loadIntent = Audio521669_PlaylistManager.createLoadIntent(this, "Audio521669_playlist.json");
                        playIntent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent ends in a toast, and no download is queued.
                        if (pendingPlayIntent != null) {
                            // With the cache service bound, the download is queued directly
                            // together with the play PendingIntent. Otherwise the same uri and
                            // PendingIntent go to the cache service as a DOWNLOAD intent with
                            // AUTOPLAY set to true.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev842139.app961336.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app961336.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev842139.app961336.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev842139.app961336.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.mediaType.isLiveStream()) {
                        // A plain download takes the same two routes as download-and-play, but
                        // with AUTOPLAY false and no play intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev842139.app961336.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app961336.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev842139.app961336.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service plays an equal playlist and the chosen
                // row is its current one, the same condition under which the menu showed them.
                if (audioService != null && this.playlist != null && this.playlist.contentEquals(audioService.getPlaylist()) && this.playlist.isCurrentItem(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null && this.playlist.contentEquals(audioService.getPlaylist()) && this.playlist.isCurrentItem(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Restart rewinds the service to 0 when the row is current in the same playlist. With
            // the cache service bound, the entry's recorded size is set to 0. The list redraws
            // only when one of these branches ran.
            case 18:
                if (audioService != null && this.playlist != null) {
                    boolean update = false;
                    if (this.playlist.contentEquals(audioService.getPlaylist()) && this.playlist.isCurrentItem(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(this.playlist.getItemUri(index), 0);
                        }
                        update = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(this.playlist.getItemUri(index), 0);
                        update = true;
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deleting works without the cache service bound: the DELETE intent is sent with
                // the application context and starts the service by itself.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev842139.app961336.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app961336.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Records the pending sound type and track first, because a later grant arrives in
     * onRequestPermissionsResult, which reads pendingTrackIndex rather than these arguments. When
     * storage access is already granted, the sound is set at once and both fields are cleared.
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the request waits for the user's OK. The
            // request code used then is pendingRequestCode as it stands at click time.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // You should inform the user that the permission is needed and launch the request afterward
                showDialogWithOptions(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio521669.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button, and any other button, drops the pending
                                // request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // We can request permission immediately
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // The permission has already been granted so we can call setSystemSound directly
            switch (requestCode) {
                // Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code sets
                // nothing but still clears the pending fields below.
                case 1:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Only the first grant result is checked, since each request here asks for the single storage
     * permission. Codes 1 to 3 set the matching sound for pendingTrackIndex when granted; other
     * codes go to the superclass. The pending fields are cleared in every case, denial included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On OK, opens the system screen where the user grants write-settings access for this package,
     * using request code 50. The pending fields stay set so onActivityResult can continue the
     * flow; the negative button or a cancel clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // You should inform the user that the permission is needed and launch the request afterward
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showDialogWithOptions(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app961336"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Handles only request code 50, the write-settings screen. The result code is not consulted;
     * access is checked again with canWriteSettings. Example: choosing the alarm entry for row 4
     * without access stores 3 and 4, and after returning with access granted,
     * requestStoragePermissionThenSet(3, 4) runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * cancel listener covers a back press, so that way out also clears the pending state.
     */
    private void showDialogWithOptions(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private boolean canWriteSettings() {
        // Write-settings access is a runtime grant only from API 23 on; below that it is treated
        // as held.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Maps a RingtoneManager type to its display name. Any type other than ringtone, notification
     * or alarm throws IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // True unless the device reports PHONE_TYPE_NONE; a missing TelephonyManager counts as
        // having telephony.
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    /**
     * Inflates the music controls, wires the buttons to onClick and restores saved track info and
     * menu state. It then gets the playlist in one of three ways: waits for a load or expansion
     * already in progress, asks the playlist manager to load the saved JSON for an expandable
     * list, or builds the list directly from the track resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio521669_activity_title);

        // The stub is replaced by the music_controls layout that holds the buttons and texts
        // looked up below. With setInflatedId(View.NO_ID), the inflated root keeps whatever id its
        // own layout gives it.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The button fields are looked up only when still null, and they are reused by
        // updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the recycler's own
        // size, so it can skip relayout of the recycler itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Read once. It is passed to AppName.getName for the share fallback text.
        if (defaultArtId == -1) {
            defaultArtId = AppName.getResourceId(this);
        }

        boolean trackInfoPending;
        // After recreation, a saved pendingItem marks an interrupted info fetch. trackInfoPending
        // is then true even if the info dialog was not showing, which makes the load below pass a
        // maximum age of 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(TRACK_INFO_SHOWING_KEY);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(PENDING_ITEM_KEY);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // A saved title is applied again at once, so the title line is not blank until the
            // service reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING_KEY);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        } else {
            trackInfoPending = false;
        }

        // Check for intent parms and adjust read data
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra of the launching intent names a track to start once playlist
            // and service are both ready; -1 means none.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While a load or expansion is already running, no new request is sent; its result arrives
        // through PlaylistManagerReceiver. Only a fresh start recomputes the expandable flags
        // here, since recreation restored them.
        if (Audio521669_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableEntry(this, R.array.Audio521669_track_types, R.array.Audio521669_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The refresh spinner is shown for an expansion only; a plain load shows none.
            if (Audio521669_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.hasExpandableEntry(this, R.array.Audio521669_track_types, R.array.Audio521669_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Passes a maximum age of 0 while track info is showing or pending, and otherwise
                // one day (86,400,000 ms). The playlist manager receives it as MAX_AGE_MILLISECS.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLISECS_DEFAULT : 0);
            } else {
                // A list without an expandable entry is built synchronously from the four track
                // resource arrays, under a fixed playlist id and with the current shuffle and
                // repeat modes, and is shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio521669/playlist_2";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.expandResources(this,
                        R.array.Audio521669_track_files,
                        R.array.Audio521669_track_titles,
                        R.array.Audio521669_track_descriptions,
                        R.array.Audio521669_track_types);
                resourceExpander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }

        // An argument of -1 makes applyThemeColors take colors from the toolbar theme.
        // onToolbarSwatchReady repaints later with swatch colors.
        applyThemeColors(-1);
    }

    /**
     * The body is empty and does not call the superclass, so the superclass's onUserLeaveHint does
     * not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Forces the share item into the toolbar with its icon. When refreshNeeded is false, the
     * refresh item is removed and refreshMenuItem cleared; otherwise a spinner requested before
     * the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current modes. The modes
     * are read through getShuffleMode and getRepeatMode, which prefer the saved preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for the items it handles. Shuffle choices still fall through to the superclass
     * after changing the mode, and repeat choices count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int id = menuItem.getItemId();
        switch (id) {
            case R.id.refresh:
                // The list position is saved before expansion, so refreshPlaylistAdapter can
                // scroll back to it through restoreListScroll.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text comes from the service's current track when it has one, with the uri
                // added for web links. Otherwise it comes from the playlist's current item, and
                // failing both from a line naming the app. Example: a web-link track titled T at
                // uri U gives the listening_to text for T, a space, then U.
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getTrackTitle();
                    // A title equal to the no_track placeholder counts as no title.
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeTrack(playlist.getItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppName.getName(this, defaultArtId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() { super.onPause(); saveListPosition(); retainedInstance = false; }

    @Override
    public void onResume() { super.onResume(); }

    /**
     * On return from the stopped state, an expandable list follows the playlist manager's status.
     * EXPANDED runs the expansion again, SAVED reloads the file if it is younger than a day, and
     * any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio521669_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS_DEFAULT);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only with a bound service and a local playlist whose contentEquals accepts the
        // service's playlist. The controls, receivers and menu use it to tell this screen's
        // playback from another's.
        return (audioService != null && playlist != null && playlist.contentEquals(audioService.getPlaylist()));
    }

    /**
     * The track whose info is being fetched. It is non-null from the menu choice until the result
     * or a cancel, and it is saved with the instance state.
     */
    private AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled by the progress dialog's cancel listener and in
     * onDestroy.
     */
    private TrackInfoTask pendingTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and kept so onPrepareDialog and onSaveInstanceState
     * can reach its fields and scroll view.
     */
    private View trackInfoView;
    /**
     * Declared volatile, so a write from any thread is visible to the reads in isNewHtml on the UI
     * thread.
     */
    volatile String lastBadHtml;
    private boolean retainedInstance;

    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back. Changing a string drops
     * any state saved under the old one.
     */
    private final static String TRACK_INFO_SHOWING_KEY = "ShowingTrackInfo";
    private final static String LAST_BAD_HTML_KEY = "LastBad7Html";
    private final static String PENDING_ITEM_KEY = "GettingTrackInfo";
    private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private final static String STATUS_TEXT_KEY = "StatusText";
    private final static String PROGRESS_PENDING_KEY = "StartProgressWhenActionReady";
    private final static String REFRESH_NEEDED_KEY = "NeedRefreshAction";
    private final static String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Track info dialog state. It is filled by fillTrackInfo and the helper methods below, read by
     * onPrepareDialog for dialog 2, and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog. It is captured in onSaveInstanceState and applied again
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * For dialog 2, fills the track info and hides the heading, divider and text of each section
     * whose value is null or empty. For dialog 3, the progress dialog, starts the fetch that suits
     * the pending item: a status download for live streams, asset metadata for bundled files, an
     * HTML fetch for web links, or none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because the ScrollView has no content
                                // height until the new text is laid out; an earlier scroll would
                                // be clamped.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (pendingItem != null) {
                    if (pendingItem.mediaType.isLiveStream()) {
                        // A live stream whose uri equals lastBadHtml skips the download and shows
                        // its info with an empty result.
                        if (isNewHtml(pendingItem.uri)) {
                            final AudioItem item = pendingItem;
                            pendingItem = item;
                            // A stream whose status page cannot be had is kept in lastBadHtml.
                            Downloader downloader = new Downloader(new Audio521669_DownloadCallback(this, item));
                            pendingTask = downloader;
                            downloader.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(pendingItem, TrackResult.empty());
                        }
                    } else {
                        final AudioItem item = pendingItem;
                        pendingItem = item;
                        // The same callback serves both the asset and the web-link fetch, so both
                        // report into the activity the same way.
                        TrackInfoCallback callback = new Audio521669_TrackInfoCallback(this, item);
                        if (pendingItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            pendingTask = task;
                            try {
                                String path = pendingItem.uri;
                                // Before the playlist arrives, as after a turn, its folder is the screen's name.
                                String audioFolder = playlist != null ? playlist.folder : getClass().getSimpleName();
                                // A null or empty folder leaves the uri as the asset path.
                                // Otherwise, for folder F and uri a.mp3, the asset opened is
                                // F/a.mp3.
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    path = audioFolder + "/" + path;
                                }
                                // openFd throws IOException for a missing asset or one stored
                                // compressed in the APK. The catch clears the pending fetch and
                                // posts the error runnable.
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio521669_TrackInfoErrorRunnable(this));
                                }
                            }
                        } else if (pendingItem.isWebLink()) {
                            HtmlInfoTask task = new HtmlInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[] { pendingItem.uri });
                        } else if (handler != null) {
                            // Nothing to fetch: the title and description are shown alone.
                            handler.post(new Audio521669_ShowTrackInfoRunnable(this, item));
                        }
                    }
                } else {
                    // With no pending item, the progress dialog has nothing to wait for, so its
                    // removal is posted to run after preparation returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Creates each dialog once per id. The framework then reuses it and calls onPrepareDialog on
     * every showDialog until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is stored before the dialog is built, so onPrepareDialog can
                // fill it on the first show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so saved state no
                                // longer records the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner stops the fetch, forgets the item and removes the
                        // dialog. Without a pending task, the cancel leaves these fields alone.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For any result other than the TrackResult.empty() instance, the title gains the stream's
     * current song after two line separators, and the status block lists online state, listeners,
     * peak, maximum and bitrate, one per line. Otherwise the title is the item's own and the block
     * is empty. Artist, album and year are always emptied, and the description is the item's.
     */
    private void fillTrackInfo(AudioItem item, TrackResult track) {
        String shoutcast;
        if (track != null && track != TrackResult.empty()) {
            StringBuilder sb = new StringBuilder();
            String separator = System.getProperty("line.separator");
            trackInfoTitle = (track.getTitle().length() > 0 ? item.title + separator + separator + track.getTitle() : item.title);
            // A nonzero status selects the online text and zero the offline text.
            sb.append(getString(track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(separator);
            sb.append(getString(R.string.metadata_current_listeners, Integer.valueOf(track.currentListeners), Integer.valueOf(track.uniqueListeners)));
            sb.append(separator);
            sb.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(track.peakListeners)));
            sb.append(separator);
            sb.append(getString(R.string.metadata_max_listeners, Integer.valueOf(track.maxListeners)));
            sb.append(separator);
            sb.append(getString(R.string.metadata_bitrate, Integer.valueOf(track.bitrate)));
            shoutcast = sb.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch at once. Then, on the handler's thread, it swaps dialog 3 for
     * dialog 2 with the info filled in and scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackResult track) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, track);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Empties the track info fields before a new track's info is filled in. */
    void resetTrackInfoViews() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /** Tags a fetch could not read arrive as null; they show as empty. */
    void updateTrackInfoViews() {
        if (trackInfoArtist == null) trackInfoArtist = "";
        if (trackInfoAlbum == null) trackInfoAlbum = "";
        if (trackInfoYear == null) trackInfoYear = "";
    }

    /** The fetch is over: dialog 2 opens at its top. */
    void refreshTrackInfoDialog() {
        pendingTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records
     * progressPending, so onCreateOptionsMenu shows the spinner once the item is found.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending in both cases, so a later menu creation does not show the spinner
     * again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) { super.onRestoreInstanceState(savedInstanceState); }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is kept across a configuration change; onPause clears the mark.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info state and menu flags that onCreate reads back. The dialog's live
     * scroll offset is stored only while the dialog is showing; otherwise none is written, and on
     * restore it defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when non-null; on restore, its presence marks an interrupted fetch.
        if (pendingItem != null) {
            outState.putParcelable(PENDING_ITEM_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(TRACK_INFO_SHOWING_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(PROGRESS_PENDING_KEY, progressPending);
        outState.putBoolean(REFRESH_NEEDED_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reread on every start, so a preference changed elsewhere applies when the screen comes
        // back.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START action; BIND_AUTO_CREATE creates the service if needed for as long as
        // the binding lasts.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev842139.app961336.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the field after unregistering. A start without a stop in between therefore does not
        // register twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app961336.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app961336.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app961336.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app961336.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app961336.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app961336.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev842139.app961336.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app961336.Audio521669.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app961336.Audio521669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app961336.Audio521669.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev842139.app961336.Audio521669.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev842139.app961336.Audio521669.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // On a first start the connection has not arrived yet, so this shows the no-track state
        // until onServiceConnected calls it again.
        updatePlaybackUi();
    }

    /**
     * Enables the seek bar and fills title, position and duration only when the service plays this
     * screen's playlist; otherwise it resets everything to the no-track state. While playing, it
     * schedules progressUpdater one second ahead, and that runnable reschedules itself as long as
     * playback continues.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is taken only when there is no title view yet, no stored
                    // text, or the no-track placeholder, so a status message already on screen is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    String position;
                    int pos = audioService.getPosition();
                    // A position of -1 from the service shows as 0:00 with the bar at 0.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        position = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        position = "0:00";
                    }
                    setCurrentTimeText(position);
                    pos = audioService.getDuration();
                    setTotalTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Progress set from code fires this callback too,
                        // with fromUser false, and is ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                // A drag while the service plays another list only updates the
                                // time label.
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetStatusBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when the caller reports playing and
     * the service holds this screen's playlist, so playback of another list leaves the play button
     * visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String position) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(position);
        }
    }

    private void setTotalTimeText(String duration) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the text is still saved and
        // applied again later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the playlist cursor first. Then, if the adapter has an item at that index and the
     * service reference is set, it gives the service this playlist and sends a play intent with
     * the index. Without an adapter, nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app961336.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes updatePlaybackUi take the new track's title from the
            // service instead of keeping the old text.
            trackTitleView = null;
            // When not bound, the play intent itself is used to bind, and the connection callback
            // refreshes the UI instead.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and, for a ringtone, that the device has telephony; the first
     * failure shows its toast. Otherwise SetRingtoneService receives the item, the playlist folder
     * and the type, and SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR
     * broadcasts.
     */
    private void setSystemSound(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (selectedItem != null) {
                    if (!selectedItem.mediaType.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev842139.app961336.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mivorio.dev842139.app961336.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev842139.app961336.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out missing parts and dropping the parentheses
     * when all three are missing. It appends the uri for web links and falls back to the bare uri
     * when the title is empty. Example: title T, no artist, album A, year Y gives "T (A, Y)". The
     * result is always wrapped in the listening_to string, even for a null item.
     */
    private String describeTrack(AudioItem item) {
        String itemDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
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
                // The title is non-empty at this point, so a web link always gets a space before
                // its uri.
                itemDescription = title + (item.isWebLink() ? (title.length() > 0 ? " " : "") + item.uri : "");
            } else if (item.uri != null && item.uri.length() > 0) {
                itemDescription = item.uri;
            }
        }
        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * Creates the adapter on first use, otherwise gives the existing one the new playlist, then
     * restores the saved scroll. A pending auto-play is used up here only when both playlist and
     * service are present. It starts playback only while the service is buffering or is paused on
     * a different playlist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) { return; }
        if (recyclerView.getAdapter() == null) {
            // This activity is passed as the context and as both listeners.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio521669));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.contentEquals(audioService.getPlaylist());
                if (audioService.isBuffering() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.contentEquals(audioService.getPlaylist());
                if (audioService.isBuffering() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Gives the playlist manager a playlist built with this screen's id and modes, plus the
     * resource ids of the four track arrays and the JSON file name, and asks it to expand and then
     * save. PlaylistManagerReceiver handles the PLAYLIST_EXPANDED broadcast that follows.
     */
    private void expandPlaylist() {
        Intent screenIntent = new Intent("com.mivorio.dev842139.app961336.Audio521669.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio521669_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio521669/playlist_2";
        playlistExpander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        // The playlist travels through the manager's static slot, since the intent carries only
        // resource ids and flags.
        Audio521669_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        screenIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521669_track_files);
        screenIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521669_track_titles);
        screenIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521669_track_descriptions);
        screenIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521669_track_types);
        screenIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", "Audio521669_playlist.json");
        screenIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(screenIntent);
        showRefreshAction();
    }

    /**
     * Asks the playlist manager to load the saved JSON with a maximum age. A PLAYLIST_NOT_LOADED
     * reply makes the receiver run expandPlaylist instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent screenIntent = new Intent("com.mivorio.dev842139.app961336.Audio521669.PlaylistManager.action.LOAD", null, this, Audio521669_PlaylistManager.class);
        screenIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", "Audio521669_playlist.json");
        screenIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(screenIntent);
    }

    /**
     * Keeps the service on the same track when a reloaded or expanded copy of its playlist
     * replaces the old one. If the service plays a different playlist, the method returns before
     * setPlaylist and the service is left alone. If the service already holds the current local
     * instance (isSame), index mapping is skipped.
     */
    private void updatePlaylistService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.contentEquals(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over into the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while its item still matches the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first as an item and then by uri. Example: if the service is on uri U
                    // and the new list holds U at 7, the cursor becomes 7.
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index the new list rejects leaves its cursor unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, including when the service
                // already holds the local instance.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // When the service has no playlist, the new list is handed over as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void savePlaylist() {
        Intent screenIntent = new Intent("com.mivorio.dev842139.app961336.Audio521669.PlaylistManager.action.SAVE", null, this, Audio521669_PlaylistManager.class);
        screenIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", "Audio521669_playlist.json");
        // Publishes the current list through the manager's static slot before starting the save,
        // since the SAVE intent carries only the file name.
        Audio521669_PlaylistManager.setCurrentPlaylist(playlist);
        startService(screenIntent);
    }

    /**
     * Mode 0 is MODE_PRIVATE. This file holds the shuffle and repeat modes used by the mode
     * getters and setters, apart from the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() { return getSharedPreferences("com.mivorio.dev842139.app961336.AudioActivity", 0); }

    /**
     * Applies the mode to the service and the local list, updates the indicator and stores the
     * mode name, which getRepeatMode reads first. commit writes synchronously on the calling
     * thread.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_SAVED, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Turning shuffle on reshuffles the local list. The service's list is reshuffled only when
     * there is no local list or sameContent reports the two differ, so a list they share is not
     * shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sameContent(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_SAVED, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. OFF and ALL_TRACKS use the plain icon and differ by
     * color: tintColor for off, themeColor for all.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = themeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the icon the button already has and only recolors it with themeColor.
     * SEQUENTIAL sets the shuffle icon again and uses tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = themeColor;
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The saved preference wins. Because it defaults to OFF, a missing entry yields OFF, and the
     * fallbacks to playlist and service apply only when the preferences object is null. An unknown
     * stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_SAVED, Playlist.RepeatMode.OFF.name())) : null);
    }

    /**
     * Follows the same order as getRepeatMode, with SEQUENTIAL as the stored default, so the
     * playlist and service fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_SAVED, Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
    }

    /**
     * Reuses one Toast, so rapid toggles update the message on screen instead of stacking new
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void restoreListScroll() {
        // getPreferences(0) is this activity's own private file, separate from getPrefs; a missing
        // position scrolls to the top.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_SAVED, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, plus the
            // playlist's player state and cursor when a playlist exists.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_SAVED, pos);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_SAVED, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_SAVED, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startStatusBlink() {
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    private void resetStatusBlink() {
        // Stops blinking only when the time view exists, and leaves it visible so a stop mid-blink
        // does not leave the time hidden.
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted, writable state counts; read-only media is rejected.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sweep, unbinds both services, unregisters the receivers and drops view
     * references; onStart redoes each of these. audioService is not cleared here, only in
     * onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio521669_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and clears progressPending, so the spinner state does not outlast
        // the stop.
        hideRefreshAction();
    }

    /**
     * Runs the cache sweep once both services are bound; onStop cancels it.
     */
    private void startCacheSync() {
        // Called from both connection callbacks, so whichever connection arrives second starts the
        // sweep; a task already held blocks a second one.
        if (serviceBound && cacheServiceBound && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch and clears the pending item and service reference as the
        // activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * On connect, adopts the service's playlist object when it has equal content, or gives the
     * service this list when the service holds none or an empty one. It then serves any pending
     * auto-play, refreshes the mode indicators and tries to start the cache sweep.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Called before the playlist handover below; updatePlaybackUi and the checks that
            // follow handle a null audioService.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startStatusBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.contentEquals(servicePlaylist)) {
                        // Sharing the service's instance lets cursor and mode changes made by the
                        // service show in the list without copying.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // Unlike refreshPlaylistAdapter, this plays the auto-play track whatever the
                // service's current state.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * On connect, sets the cache's current key file, merges this screen's cache file into it, then
     * tries to start the sweep. Disconnect clears the bound flag and pendingDownload.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentKey("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio521669_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingDownload = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev842139.app961336.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app961336.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both install the manager's current playlist with the modes in force
     * before the swap, update the service and refresh the list and indicators. LOADED also saves
     * the list and refreshes the playback UI; EXPANDED hides the spinner. NOT_LOADED falls back to
     * expansion, SAVED is ignored, and ERROR hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist;
            if ("com.mivorio.dev842139.app961336.Audio521669.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean notifyService = true;
                // Decided before the playlist is replaced: the service gets the new list only if
                // it holds no list or one equal in content to the old local list.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().contentEquals(playlist))) {
                    notifyService = false;
                }
                // Modes are read before the swap, since these getters can fall back to the
                // playlist field.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                newPlaylist = Audio521669_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    updatePlaylistService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (notifyService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // A paused service still playing this list starts the elapsed-time blink after
                    // the reload.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startStatusBlink();
                    }
                }
            } else if ("com.mivorio.dev842139.app961336.Audio521669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app961336.Audio521669.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean notifyService = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().contentEquals(playlist))) {
                    notifyService = false;
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                newPlaylist = Audio521669_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    updatePlaylistService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (notifyService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev842139.app961336.Audio521669.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev842139.app961336.Audio521669.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Returns at once while the service is unbound or plays a different playlist, so such
     * broadcasts leave this screen's controls unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app961336.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app961336.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown STATE extra.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and a zeroed position before any
                    // audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // A stop blanks a real title but keeps the no-track placeholder.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetStatusBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs updatePlaybackUi again to pick up the duration and start the
                    // progress timer.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        break;
                    // Paused starts the elapsed-time blink, which Preparing, Stopped and Playing
                    // all stop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        break;
                    default:
                        break;
                }
                // Every state broadcast redraws the list, so row markers follow the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev842139.app961336.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev842139.app961336.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev842139.app961336.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track placeholder. A real text is
                // blanked while the service is stopped and a real title is showing, so a stopped
                // player keeps an empty title line.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED takes no action here; only ERROR replaces the title with its message,
            // when that message is present.
            if (!"com.mivorio.dev842139.app961336.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev842139.app961336.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for each track of the activity's playlist with the
     * files on storage and, when the playback service is set, with its state. It returns whether
     * anything changed, so onPostExecute redraws the list. doInBackground reads the activity's
     * fields from a background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; doInBackground needs it non-null.
         */
        Audio521669 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.contentEquals(activity.audioService.getPlaylist());
                    // If the service plays another playlist, the current item is
                    // AudioItem.empty(), so no track in this list counts as current.
                    AudioItem currentItem = ((isPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int n = activity.playlist.size();
                    // isCancelled is checked on each step, so onStop's cancel ends the sweep
                    // early.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached flag is dropped when storage is unavailable or the file
                                // is gone. A DOWNLOADED item not yet flagged is flagged if its
                                // file exists and reset to NONE if not.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(uri)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // This reads cacheItem.status as fetched before the status changes
                                // above. A QUEUED remote, non-live item is downloaded only when
                                // auto-download is on. A PLAYING or STREAMING mark left on any
                                // track other than the current one becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.status;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.mediaType.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track of this same playlist is then marked from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused,
                            // and unchanged otherwise.
                            if (isPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the storage checks run, and playback marks
                    // are left as they are.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(uri)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean hasUpdates = (Boolean)result;
            // Redraws only when a record changed and the task was not cancelled; onStop's cancel
            // also sets the field to null.
            if (!isCancelled() && hasUpdates && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Refreshes the seek bar and elapsed time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once the service stops playing, or when onStop has cleared
            // the seek bar reference.
            if (audioService != null) {
                // seekbar is set here
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String positionString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        positionString = "0:00";
                    }
                    setCurrentTimeText(positionString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each run flips the elapsed-time view between visible and invisible. Blinker decides the
     * timing, and resetStatusBlink leaves the view visible afterwards.
     */
    private Blinker statusBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * CURRENT_TRACK_SAVED, LIST_INDEX_SAVED and PLAYER_STATE_SAVED are keys in the activity's
     * getPreferences file. The two mode keys below live in the getPrefs file.
     */
    private final static String CURRENT_TRACK_SAVED = "currentTrack";
    private final static String LIST_INDEX_SAVED = "listIndex";
    final static String PLAYER_STATE_SAVED = "playerState";
    final static String SHUFFLE_MODE_SAVED = "PLAYLIST_MODE";
    final static String REPEAT_MODE_SAVED = "REPEAT_MODE";
    /**
     * Name of the launching intent's extra that selects a track to auto-play.
     */
    private final static String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. The trailing L makes the last
     * multiplication a long one.
     */
    private final static long PLAYLIST_MAX_AGE_MILLISECS_DEFAULT = 24 * 60 * 60 * 1000L;
}
