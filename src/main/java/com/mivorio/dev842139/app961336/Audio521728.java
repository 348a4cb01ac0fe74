/*
 * Drives a playlist screen: it builds or loads a track list, shows it in a RecyclerView, and
 * mirrors and controls a bound AudioService that does the actual playback. Loading and expanding
 * run in Audio521728_PlaylistManager, which hands the list back through a static holder and a
 * local broadcast that PlaylistManagerReceiver applies, while AudioServiceReceiver keeps the seek
 * bar, times, title and play/pause buttons in step with the service's state broadcasts. A second
 * bound AudioCacheService tracks downloaded copies, and CacheSyncTask reconciles their flags once
 * both bindings exist. Context-menu actions set sounds after a chain of permission checks, share
 * text, start downloads, or open a track-info dialog whose lookup starts in onPrepareDialog and
 * ends in callbacks that fill the trackInfo fields. Bindings and receivers are made in onStart and
 * released in onStop, so the service references can be null or stale between those calls.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists the tracks of a playlist and controls their playback.
 */
public class Audio521728 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackContextMenuListener{

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; each key pairs with
     * one field of the same meaning, so changing the key on one side alone loses that value across
     * a rotation.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String BAD_HTML_KEY = "LastBad7Html";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_NEEDS_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the current theme is the
     * material one.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    /**
     * Resource id of the app name, looked up once in onCreate while it is still -1; both share
     * actions pass it to AppName.getName for their fallback text.
     */
    int appNameId = -1;
    /**
     * The sound request code and playlist row waiting on an asynchronous answer from a dialog, a
     * permission result or the write-settings screen; -1 in both means nothing is pending, and
     * each way out of that flow resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private String statusText;
    private TextView trackTitleView;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences in every onStart; STREAM holds only until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Toolbar background colour from onToolbarSwatchReady, also painted onto the music controls.
     */
    private int toolbarColor;
    /**
     * Colours for active and inactive controls; applyColors replaces them from the toolbar theme
     * or a swatch, so these starting values last only when the toolbar theme attribute resolves to
     * 0 and no swatch arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBindRequested is set as soon as bindService is called and serviceBound only once
     * onServiceConnected runs; onStart checks both so no second bind is issued while the first is
     * still connecting, and onStop unbinds if either is set.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;

    /**
     * Local broadcast receivers created and registered in onStart and unregistered and nulled in
     * onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcast;


    /**
     * Switches for the context-menu actions; onCreateTrackContextMenu adds an entry only when its
     * switch is on, and onContextItemSelected checks the switch again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    /**
     * Looked up again on each updateSeekBar call and nulled in onStop, so the receivers that use
     * it must handle null.
     */
    private SeekBar seekBar;


    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on that thread; background lookup callbacks go through it to reach the views.
     */
    private final Handler handler = new Handler();

    /**
     * At most one sync per start: startCacheSync creates it only while this is null, and only
     * onStop cancels it and clears it.
     */
    private Audio521728.CacheSyncTask cacheTask;

    /**
     * Connection to the playback service. The binder exposes the service through serviceReference,
     * whose get() can yield null, which is why the uses below check audioService before touching
     * it.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName classname,
                                             IBinder service) {
            // The cast assumes the service's onBind returns a ServiceBinder; any other binder
            // throws ClassCastException here.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            // get the state of the service, and set the status
            // text accordingly
            updateSeekBar();
            // A service that is already paused on our list gets the same blinking time label that
            // a Paused broadcast would start.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    AudioService.PlaybackState state = audioService
                            .getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // keep the service's playlist in sync with ours
            if (playlist != null && audioService != null) {
                // Three cases: the service has no list, so it takes ours without auto-starting; it
                // holds a list with equal content, so we adopt its instance, which carries its
                // current position, and give it to the adapter; or it holds a different list,
                // which is left alone so that playback continues.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    if (playlist.contentEquals(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // update the adapter with the new playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A row requested through the AutoPlayTrack intent extra wins over a pending
                // refresh; both are cleared so the start happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh) {
                    // just reloaded the playlist!  Start the player.
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // get the shuffle indicator value
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // startCacheSync does nothing until the cache service is bound as well, so whichever
            // of the two connections completes second starts the sync.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; audioService keeps its old reference and
            // serviceBindRequested stays set, so onStart issues no new bind until onStop has
            // cleared both flags.
            serviceBound = false;
        }

    };

    /**
     * Runnable driven by Blinker while playback is paused; each run flips the current-time label
     * between visible and invisible, and stopBlinking leaves it visible again.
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
    private boolean blinkVisible = false;

    /**
     * Polls the service once a second while it plays: each run copies the position into the seek
     * bar and time label and reposts itself only while isPlaying() is true, so pausing or stopping
     * ends the loop without an explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position; the label then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };  // Runnable progressUpdater

    /**
     * Follows the cache binding; onStop unbinds only when this is true and then drops
     * audioCacheService.
     */
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // Same ServiceBinder pattern as the playback connection; the reference is kept until
            // onStop drops it.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            // tell the service to load track information from the last run
            audioCacheService.setCurrentKey("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio521728_cache.dat");
            // This may be the second connection to complete, in which case it is the call that
            // starts the sync.
            startCacheSync();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadTask = null;
        }
    };

    private AudioCacheService audioCacheService;
    private AudioCache loadTask;

    /**
     * Track-info dialog state. The strings are filled by the lookup callbacks, shown by
     * onPrepareDialog and saved by onSaveInstanceState; showingTrackInfo marks the info dialog as
     * up and is cleared by its OK and cancel handlers.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the item whose info is being fetched and pendingTask its running lookup;
     * cancelling the wait dialog or destroying the activity cancels the task, and a pendingItem
     * found in saved state makes onCreate treat the dialog as still wanted.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Written by the download callback and read in onPrepareDialog, which can be on different
     * threads, hence volatile; a live stream whose uri equals this value skips the network lookup.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied once the dialog has laid out.
     */
    int trackInfoScrollY;
    /**
     * True when the resource arrays contain an expandable entry; only then is the list loaded
     * from, and saved to, the manager's JSON file.
     */
    private boolean playlistExpandable;
    private boolean pendingRefresh;
    /**
     * Set by onCreateOptionsMenu only when needRefreshAction is true; showRefreshAction and
     * hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh started before the menu existed, so onCreateOptionsMenu can show the
     * progress view once refreshItem is known.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean retainingInstance;

    private AudioService audioService;
    private int pendingRefreshRotation = -1;
    /**
     * Row to play once list and service are ready, from the AutoPlayTrack intent extra; -1 means
     * none, and each use resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds share text for an item: the title plus a bracketed list of album, artist and year,
     * then the uri for web links, all wrapped in the listening_to string. For title "Song", album
     * "Live", no artist and year "1999" the inner text is "Song (Live, 1999)"; with only artist
     * "Ann" it is "Song (Ann)". An item without a title falls back to its uri, and a null item
     * gives listening_to with empty text.
     */
    private String describeItem(final AudioItem item) {
        String text = "";
        if (item !=null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                String titleAndTrack = title;
                // Commas go only between parts that are present, so no leading or trailing comma
                // appears whichever of the three are missing.
                if (hasAlbum || hasArtist || hasYear) {
                    titleAndTrack += " (";
                    if (hasAlbum) {
                        titleAndTrack += album;
                        if (hasArtist) {
                            titleAndTrack += ", " + artist;
                        }
                        if (hasYear) {
                            titleAndTrack += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        titleAndTrack += artist;
                        if (hasYear) {
                            titleAndTrack += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        titleAndTrack += year;
                    }
                    titleAndTrack += ")";
                }
                // Web links also carry their uri so the shared text names the source;
                // titleAndTrack is never empty here because the title is not.
                if (item.isWebLink()) {
                    if (titleAndTrack.length() > 0) {
                        titleAndTrack += " ";
                    }
                    titleAndTrack += item.uri;
                }
                text = titleAndTrack;
            }
            else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }
    /**
     * Sets a ringtone, notification or alarm sound from playlist row itemId once external-storage
     * write access is held. Code and row are stored first because the grant may arrive later in
     * onRequestPermissionsResult, which reads pendingItemId. When the system says a rationale
     * should be shown, the confirm dialog asks first and requests the permission only on OK;
     * otherwise the request goes straight out. With the permission already held, setRingtone runs
     * at once and the pending values are cleared.
     */
    private void checkStoragePermissionAndSet(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog attaches this one listener to both OK and
                                // Cancel, so which tells them apart; anything other than OK
                                // forgets the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio521728.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // The code picks the RingtoneManager type; a code outside the three constants sets
            // nothing but still clears the pending values.
            switch (requestCode) {
                case WRITE_PERMISSION_REQUEST_FOR_RINGTONE: {
                    this.setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case WRITE_PERMISSION_REQUEST_FOR_NOTIFICATION: {
                    this.setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case WRITE_PERMISSION_REQUEST_FOR_ALARM: {
                    this.setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }
    /**
     * Asks Audio521728_PlaylistManager to load the saved playlist JSON, passing maxAge in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
     * PlaylistManagerReceiver, and the latter calls expandPlaylist, so a missing or rejected file
     * leads to rebuilding the list from the resource arrays.
     */
    private void loadPlaylist(long maxAge) {
        final Intent expandIntent = new Intent("com.mivorio.dev842139.app961336.Audio521728.PlaylistManager.action.LOAD", null,
                this, Audio521728_PlaylistManager.class);
        expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", "Audio521728_playlist.json");
        expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(expandIntent);
    }
    /**
     * Turns a stream lookup result into the info dialog's fields and opens it. The pending task
     * and item are cleared first, so a late cancel of the wait dialog finds nothing to cancel. The
     * view work is posted to the main-thread handler because the download callback can call this
     * from another thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler !=null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // remove the progress dialog
                    removeDialog(DIALOG_WAIT_TRACK_INFO);

                    String info = "";
                    // TrackResult.empty() is the "no data" marker, so it is handled like null: only
                    // the item title is shown and the stream section is left empty.
                    if (result != null && result != TrackResult.empty()) {
                        // Each statistic takes its own line: online or offline status, current and
                        // unique listeners, peak, maximum and bitrate, with no separator after the
                        // last.
                        final String newline = System.getProperty("line.separator");
                        if (result.getTitle().length() > 0) {
                            // With both titles present they are split by a blank line, so "Radio"
                            // and "Now playing X" become "Radio", an empty line, then "Now playing
                            // X"; an empty stream title leaves just the item title.
                            trackInfoTitle = item.title + newline + newline + result.getTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 shows as offline and any other value as online.
                        info = getString(result.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newline;
                        info += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + newline;
                        info += getString(R.string.metadata_peak_listeners,
                                result.peakListeners) + newline;
                        info += getString(R.string.metadata_max_listeners,
                                result.maxListeners) + newline;
                        info += getString(R.string.metadata_bitrate,
                                result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    // Streams have no artist, album or year here, so those fields are blanked and
                    // onPrepareDialog hides their sections; only title, stream statistics and
                    // description show.
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog opens at the top rather than at a scroll position kept from an
                    // earlier track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isDifferentFromLast(item.uri);
                }

            });
        }
    }
    /**
     * Empties the track info fields before a new track's info is filled in.
     */
    private void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }
    /**
     * Tags a lookup could not read arrive as null; they show as empty.
     */
    private void prepareTrackInfo() {
        if (trackInfoArtist == null) trackInfoArtist = "";
        if (trackInfoAlbum == null) trackInfoAlbum = "";
        if (trackInfoYear == null) trackInfoYear = "";
    }
    /**
     * The lookup is over, so cancelling finds no task, and the info dialog opens at its top.
     */
    private void refreshTrackInfo() {
        pendingTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }
    /**
     * Shows the shuffle state on its indicator: SEQUENTIAL gets the plain icon in secondaryColor,
     * SHUFFLE keeps the current icon and tints it primaryColor, and any other value resets icon
     * and tint and returns early. Nothing happens when the layout lacks the indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    // sequential, normal color
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    // shuffled, highlighted
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Applies a shuffle mode to our playlist and to the service's, stores it, and optionally
     * toasts. Both lists are updated because they can be separate instances; when the service's
     * list has the same content as ours, which was just shuffled, it is not shuffled a second
     * time. The stored value is what getShuffleMode returns from then on, ahead of either
     * playlist's own field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;

                // if the list is the same as our playlist, and we've
                // shuffled it, there's no use shuffling it again.
                if (playlist != null) {
                    shuffle = !servicePlaylist.sameContent(playlist);
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // re-set the image for the indicator
        updateShuffleIndicator(mode);

        // save the shuffle mode to preferences
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, mode.name());
                // commit writes synchronously, so a getShuffleMode call straight afterwards, such
                // as the one onPrepareOptionsMenu makes, already sees the new mode.
                editor.commit();
            }
        }

        // Menu selections pass null and change the mode silently; the indicator button passes a
        // message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * Shows the repeat mode on its indicator: OFF gets the plain repeat icon in secondaryColor,
     * ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both in primaryColor. The
     * setColorFilter with SRC_IN at the end is the tint that stays on the view.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    // no repeat, normal color
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    // highlighted, repeat one
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    // highlighted
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(color);
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Applies a repeat mode to the service and to our playlist's field, redraws the indicator and
     * stores the mode under REPEAT_MODE_KEY. A null service or playlist is skipped, but the
     * preference is written regardless, and getRepeatMode returns that stored mode from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // save the repeat mode to preferences
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * OK/Cancel dialog in which both buttons share one click listener, which must switch on which;
     * back or an outside tap goes to the separate cancel listener instead.
     */
    private void showConfirmDialog(final String message,
                                   final  DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }
    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service holds
     * our playlist, so another list playing in the service still leaves play visible here. The
     * buttons are looked up lazily because they come from the controls stub inflated in onCreate.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean showPause = (playing && this.isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * True only when the cache service is bound, the key is non-empty and a file exists at the
     * path the service maps it to; an unbound service counts as nothing cached.
     */
    private boolean hasCachedFile(String cacheKey) {
        return audioCacheService != null && cacheKey != null && cacheKey.length() > 0
                && new File(audioCacheService.getFilePath(cacheKey)).exists();
    }
    /**
     * True for a non-null uri that differs from lastBadHtml, false for null; onPrepareDialog uses
     * it to skip a stream lookup whose last failure recorded this same value.
     */
    private boolean isDifferentFromLast(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }
    /**
     * Used when the app may not change system settings. It stores the pending request, asks for
     * confirmation and on OK opens the system write-settings screen for this package under
     * PERMISSION_ACTIVITY_RESULT_WRITE_SETTINGS; onActivityResult then checks the setting again
     * and, if allowed, continues with the storage-permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        this.showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app961336"));
                                startActivityForResult(intent, PERMISSION_ACTIVITY_RESULT_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }
    /**
     * Hands a newly loaded or expanded list to the playback service while keeping the service's
     * place. When the service holds another list instance with different content, it returns
     * without touching the service, so unrelated playback goes on. Otherwise the current index is
     * recomputed: if the service's list has no current index, or its item there is not the
     * service's current item, that item is looked up in the new list, first as an item and then by
     * uri. Example: the service plays uri u, found at index 4 of the new list, so the new list's
     * current index becomes 4.
     */
    private void mergePlaylist(Playlist newPlaylist) {
          if (audioService != null && newPlaylist != null) {
            Playlist existing = audioService.getPlaylist();
            if (existing != null) {
                Playlist.ensureInitialized();
                if (!existing.isSame(playlist)) {
                    if (!existing.contentEquals(newPlaylist)) {
                        return;
                    }
                    int index = existing.getCurrentIndex();

                    // if the current track doesn't match the service's track, find the
                    // service's track in the new list
                    if (index == -1 || !AudioItem.areEqual(existing.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            index = newPlaylist.indexOf(serviceTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOf(serviceTrack.uri);
                            }
                        }
                        else {
                            // With no service item there is nothing to locate, and -1 fails
                            // isValidIndex, so the new list keeps its own current index.
                            index = -1;
                        }
                    }
                    // set the current index if it's valid
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The merged list takes the service's state, which saveListPosition later stores
                // under PLAYER_STATE_KEY.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached when the service had no list or the lists matched; startIndex goes to 0 as
            // at every other place that sets the service's list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    /**
     * Ignores null or empty messages; otherwise reuses the single toast, creating it on first use.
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
    /**
     * Derives the control colours and paints the playback controls. swatchText -1 takes
     * primaryColor from the toolbar theme's primary text colour, and any other value is used as
     * is. secondaryColor starts equal to primaryColor and becomes the theme's secondary text
     * colour when the theme resolves, with primaryColor handed over as the base. Play, pause,
     * prev, next, title and both times get primaryColor; the shuffle and repeat indicators get
     * secondaryColor until their update methods retint an active state.
     */
    private void applyColors(int swatchText) {
        int color;
        int theme;
        if (swatchText == -1) {
            theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainThemeAttributes(this, theme));
                primaryColor = color;
            }
        }
        else {
            primaryColor = swatchText;
        }
        secondaryColor = primaryColor;
        theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainThemeAttributes(this, theme), primaryColor);
        }

        // update the button image colors
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // text colors
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        // nav buttons
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // shuffle and repeat
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // time
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }
    /**
     * Sends playlist row itemId to SetRingtoneService as the given RingtoneManager type, after
     * checks that each end in a long toast: external storage mounted, a playlist present, a valid
     * row with an item, and not a live stream. A ringtone also needs telephony, while notification
     * and alarm sounds do not. The service receives the item, the playlist folder and the type,
     * and reports back by local broadcast.
     */
    private void setRingtone(int itemId, int ringtoneType) {
        boolean externalStorage = isStorageMounted();
        if (externalStorage) {
            Playlist list = this.playlist;
            if (list != null) {
                AudioItem item = null;
                if (list.isValidIndex(itemId)) {
                    item = list.getItem(itemId);
                }
                if (item != null) {
                    if (item.mediaType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean cell = isCellularAvailable();
                        // Example: on a device reporting PHONE_TYPE_NONE, a TYPE_ALARM request
                        // goes through while TYPE_RINGTONE shows the wifi message.
                        if (cell || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev842139.app961336.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev842139.app961336.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev842139.app961336.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Looks the total-time label up once and caches it; a layout without it ignores the call.
     */
    private void setTotalTime(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }
    /**
     * Starts row index of our playlist through the service. The local current index is set first,
     * then the item comes from the adapter, so a row the adapter cannot supply stops here, as does
     * a missing service. Our playlist replaces whatever the service held, auto-start is off, and
     * the play intent carries the index. recyclerView must already be set, which onCreate does.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // start the service
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app961336.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached view makes the next setTrackTitle look the title view up again.
            trackTitleView = null;

            // An unbound service is bound with the same intent and onServiceConnected later
            // refreshes the seek bar; a bound one gets the refresh now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }
    /**
     * Looks the current-time label up once and caches it; the blinker and stopBlinking act on the
     * same cached view.
     */
    private void setCurrentTime(String current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    /**
     * Returns "audio_event", used as the label for playback events.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getRingtoneTypeName(int typeName) {
        int resId = 0;
        switch (typeName) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(typeName));
        }

        return getString(resId);
    }
    /**
     * The text is kept in statusText as well as in the view, because other code compares
     * statusText with the no_track string and onSaveInstanceState saves it for the next onCreate.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        // set the title
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    /**
     * Rebuilds the playlist from the four resource arrays in the manager service. A skeleton list
     * with this screen's id, the current shuffle and repeat modes and the owner class is handed
     * over first through the manager's static holder; the intent then names the arrays and asks
     * for the result to be saved to the JSON file. The refresh spinner stays until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.mivorio.dev842139.app961336.Audio521728.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio521728_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio521728/playlist_10";
        expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist list = expander.build();
        Audio521728_PlaylistManager.setCurrentPlaylist(list);
        expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILES_RES_ID" ,
                R.array.Audio521728_track_files);
        expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.TITLES_RES_ID" ,
                R.array.Audio521728_track_titles);
        expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.DESCRIPTIONS_RES_ID" ,
                R.array.Audio521728_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.TRACK_TYPES_RES_ID" ,
                R.array.Audio521728_track_types);
        expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", "Audio521728_playlist.json");
        expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        this.showRefreshAction();
    }
    /**
     * Shows the current playlist in the list and may start playback. The adapter is created on the
     * first call and later only handed the new list, then the saved scroll position is restored. A
     * requested autoplay row, or row 0 after a pending refresh, starts only when the service is
     * buffering or is paused on a list with different content, so a service already playing is not
     * interrupted. Example: paused on this same list, autoPlayTrack 2 is dropped without playing.
     */
    private void updatePlaylistView() {
        // Called from onCreate and from the playlist receiver; without a recycler there is nothing
        // to update.
        if (this.recyclerView == null) {
            return;
        }
        // notify the content view that the dataset has changed
        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio521728);
            recyclerView.setAdapter(adapter);

        }
        else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // start the track playing, since we refreshed the playlist
        if (playlist != null && audioService != null) {
            boolean playSpecificTrack = (autoPlayTrack >= 0);
            if (playSpecificTrack) {
                boolean samePlaylist = playlist.contentEquals(audioService.getPlaylist());
                if (audioService.isBuffering() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (!pendingRefresh) {
                return;
            }
            else {
                boolean samePlaylist = playlist.contentEquals(audioService.getPlaylist());

                // the playlist was refreshed, so start the first item of the new list
                if (audioService.isBuffering() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            pendingRefresh = false;
        }
    }
    /**
     * Named preferences file holding shuffle and repeat modes; the list position lives apart from
     * it, in the per-activity file that getPreferences returns.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev842139.app961336.AudioActivity",
                Context.MODE_PRIVATE);
    }
    /**
     * Resolves the repeat mode: the stored preference, then our playlist, then the service, then
     * OFF. loadRepeatMode already defaults to OFF when nothing is stored, so the later steps are
     * reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Same order as getRepeatMode, ending in SEQUENTIAL; loadShuffleMode's own default means the
     * playlist and service steps run only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the stored mode name, defaulting to OFF; a stored name that matches no enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }
    /**
     * Reads PLAYLIST_MODE_KEY, the same string setShuffleMode writes as SHUFFLE_MODE_KEY,
     * defaulting to SEQUENTIAL; an unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }
    /**
     * Scrolls to the row saved by saveListPosition, or row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    /**
     * Saves the first fully visible row, or 0 when none is fully visible (INVALID_POSITION, -1),
     * plus the playlist's player state name and current index. Runs in onPause and before a manual
     * refresh, so restoreListPosition can bring the list back after it is rebuilt.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == ListView.INVALID_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * True when the service is present and holds a list with our content; content, not identity,
     * is compared, so a reloaded copy of the same list still counts. Receivers and button handlers
     * use it to ignore playback of other lists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.contentEquals(audioService.getPlaylist()));
    }
    /**
     * Ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_TRACK_INFO = 3;

    /**
     * LIST_INDEX_KEY, PLAYER_STATE_KEY and CURRENT_TRACK_KEY live in getPreferences, the mode keys
     * in getPrefs; SHUFFLE_MODE_KEY is the same string as PLAYLIST_MODE_KEY, so setShuffleMode and
     * loadShuffleMode agree.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String SHUFFLE_MODE_KEY = PLAYLIST_MODE_KEY;
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";


    /**
     * Request codes, one per sound type; the value travels through the rationale dialog, the
     * write-settings screen and onRequestPermissionsResult and decides which type setRingtone
     * gets.
     */
    private static final int WRITE_PERMISSION_REQUEST_FOR_RINGTONE = 1;
    private static final int WRITE_PERMISSION_REQUEST_FOR_NOTIFICATION = 2;
    private static final int WRITE_PERMISSION_REQUEST_FOR_ALARM = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int PERMISSION_ACTIVITY_RESULT_WRITE_SETTINGS = 50;

    /**
     * Handles the return from the write-settings screen. resultCode is not read; the setting
     * itself is checked again, and if writing is now allowed and a request is still pending, the
     * storage-permission step runs with the stored code and row. Otherwise the pending request is
     * dropped. Other request codes pass straight to the superclass.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_ACTIVITY_RESULT_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // retry, since the user might have given us permission.
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        checkStoragePermissionAndSet(pendingRequestCode, pendingItemId);
                    }
                }
                else {
                    // no permission, so no updates are possible.
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Before Android 6.0 (API 23) there is no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * True when the device reports a phone type other than NONE, and also when no TelephonyManager
     * is available; a device reporting PHONE_TYPE_NONE gives false, which keeps the ringtone entry
     * out of the context menu.
     */
    private boolean isCellularAvailable() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * True only for MEDIA_MOUNTED; read-only, removed or unmounted storage counts as unavailable.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Expands the refresh item's action view when the menu already exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu does it once the item is found.
     */
    private void showRefreshAction() {
        boolean showProgress = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            showProgress = false;
        }
        startProgressWhenReady = showProgress;
    }
    /**
     * Collapses the refresh action view and cancels any deferred start, so a menu built later
     * shows no progress.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * Brings seek bar, times, title and buttons in line with the service. When the service is
     * missing or holds another list, everything resets to an idle look: bar disabled at 0, both
     * times 0:00, the no_track title, blinking stopped, rows redrawn. Otherwise the bar's maximum
     * is the track duration, the position and times are copied, and progressUpdater is scheduled
     * while playing. The seek listener is attached on each call.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !this.isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int max = audioService.getDuration();
                seekBar.setMax(max);

                // The service title is taken only when none is shown yet or the no_track text is
                // shown, so a now-playing text set by NOW_PLAYING_TEXT_CHANGED is not overwritten.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int total = audioService.getDuration();
                // -1 means an unknown duration, shown as 0:00.
                if (total != -1) {
                    setTotalTime(TimeFormatter.format(total));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    //do nothing
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    //do nothing
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; the setProgress calls from the updater and receivers
                    // arrive with fromUser false. The label follows the thumb whenever the service
                    // is present, but the seek itself is sent only when it holds our list.
                    if (fromUser) {
                        if (audioService != null) {
                            if (Audio521728.this.isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }
            });

            this.updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    /**
     * Asks the manager to write our playlist to the JSON file; the list travels through the
     * manager's static holder, so it is set there before the intent is started.
     */
    private void savePlaylist() {
        final Intent saveplaylistIntent = new Intent("com.mivorio.dev842139.app961336.Audio521728.PlaylistManager.action.SAVE",
                null, this, Audio521728_PlaylistManager.class);
        saveplaylistIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", "Audio521728_playlist.json");
        Audio521728_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveplaylistIntent);
    }
    /**
     * Stops the blinker and forces the time label visible, since a blink may have left it hidden;
     * skipped while the label has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Mirrors the playback service's local broadcasts in the controls. Each broadcast is dropped
     * unless the service holds a list with our content.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return; // ignore messages about other playlists
            }
            else if ("com.mivorio.dev842139.app961336.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app961336.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must send one
                // of the PlaybackState constant names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A track is loading: its title is shown, pause is offered and the time starts
                    // again at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        // enable the pause button and hide the play button
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // seekBar may be null after onStop cleared it, so it is looked up again before
                    // resetting.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        // show the play button and hide the pause button
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // if title is no track, leave it alone, otherwise, empty it
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar also reschedules progressUpdater, which stops reposting
                        // itself once playback ends.
                        updateSeekBar();
                        // enable the pause button and hide the play button
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // disable the pause button and show the play button
                        updatePlayPauseButtons(false);
                        // blink the current time
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Rows are redrawn after every state change so the adapter can show the new state
                // on the current row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev842139.app961336.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra is the position the seek bar and formatter take, 0 when absent.
                    int position = intent.getIntExtra("com.mivorio.dev842139.app961336.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev842139.app961336.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.NOW_PLAYING_TEXT");
                // Example: while stopped with "Song" shown, new text "Station X" becomes "" and
                // clears the title; while stopped with no_track shown, or while playing, "Station
                // X" is shown. Empty or missing text shows no_track.
                if (text != null && text.length() != 0) {
                    // when stopped, don't replace a track title with the new text
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev842139.app961336.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev842139.app961336.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a broadcast without a message changes nothing.
                String text = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }

    }
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app961336.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.dev842139.app961336.SetRingtoneService.ERROR".equals(action)) {
            }

        }

    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }
    /**
     * Syncs the cache state of the playlist's items in the background.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
         * services through it from a background thread.
         */
        Audio521728 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Reconciles each row's cache entry with the files and the player and returns Boolean true
         * when any entry changed. For tracked items, a cached flag whose file is gone, or whose
         * caching is unavailable, is cleared; a DOWNLOADED entry without the flag gets it when its
         * file exists and is reset to NONE otherwise. With the service bound, queued items may be
         * downloaded, stale PLAYING or STREAMING marks become STOPPED, and the service's current
         * item is marked STREAMING, PLAYING or PAUSED. isCancelled is checked per row, so onStop
         * ends the loop early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean dataChanged = false;
            if (list != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isStorageAvailable();
                boolean queueEnabled = CacheSettings.isDownloadAllowed();
                // check if the new list is the same as the audio service's playlist
                if (activity.audioService != null) {
                    boolean sameAsService = activity.playlist.contentEquals(
                            activity.audioService.getPlaylist());

                    AudioItem captured;
                    // When the service holds another list, sameAsService is false, so the status
                    // updates at the end are skipped whatever matches returns for the empty item.
                    if (sameAsService) {
                        captured = activity.audioService.getCurrentItem();
                    } else {
                        captured = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            final boolean sameAsCurrent = item.matches(captured);

                            if (activity.audioCacheService.isTracked(itemUri)) {
                                CacheItem cache = activity.audioCacheService.getCacheItem(itemUri);
                                // Example: a flagged entry whose file was deleted fails
                                // hasCachedFile and loses its flag; with cache storage
                                // unavailable, every flagged entry loses it.
                                if (cache.cached) {
                                    boolean keepIt = cacheEnabled
                                            && activity.hasCachedFile(cache.filePath);
                                    if (!keepIt) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cache.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepIt = cacheEnabled
                                            && activity.hasCachedFile(cache.filePath);
                                    if (keepIt) {
                                        // the item isn't pinned, but the file is in the cache,
                                        // so we should pin it.
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        // cached file is gone, reset the state
                                        activity.audioCacheService.setItemStatus(
                                                itemUri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }

                                CacheItem.CacheState state = cache.status;
                                // Only queued, downloadable, non-live items start downloading, and
                                // only while downloads are allowed; anything else stays QUEUED.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.mediaType.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // if the item is not current, change its state to Stopped.
                                    if (!sameAsService || !sameAsCurrent) {
                                        activity.audioCacheService.setItemStatus(
                                                itemUri, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // also update the service status.
                            if (sameAsService && sameAsCurrent) {
                                // A current item that is neither playing nor paused, such as one
                                // still preparing, keeps whatever state it had.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            itemUri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;

                            if (activity.audioCacheService.isTracked(itemUri)) {
                                CacheItem cache = activity.audioCacheService.getCacheItem(itemUri);
                                if (cache.cached) {
                                    boolean keepIt = cacheEnabled
                                            && activity.hasCachedFile(cache.filePath);
                                    if (!keepIt) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cache.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepIt = cacheEnabled
                                            && activity.hasCachedFile(cache.filePath);
                                    if (keepIt) {
                                        // the item isn't pinned, but the file is in the cache,
                                        // so we should pin it.
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        // cached file is gone, reset the state
                                        activity.audioCacheService.setItemStatus(
                                                itemUri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return dataChanged;
        }

        /**
         * Runs on the main thread, so the adapter can be told to redraw here; a cancelled task or
         * an unchanged cache redraws nothing.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed
                    && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
    /**
     * Applies results from the playlist manager. LOADED and EXPANDED take the list from the
     * manager's static holder, impose the current shuffle and repeat modes, merge it into the
     * service and redraw; NOT_LOADED falls back to expansion; ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev842139.app961336.Audio521728.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // preserve our stuff
                boolean wasPlayingThisPlaylist = (audioService != null);
                // Decided before playlist is replaced, because it compares the service's list with
                // the old one; a service with no list also counts, so it receives the new list.
                if (wasPlayingThisPlaylist) {
                    wasPlayingThisPlaylist = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().contentEquals(playlist));
                }
                // Modes are read before the assignment because getRepeatMode and getShuffleMode
                // can fall back to the current playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio521728_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // merge the new items with the old items
                    mergePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written straight back; the expanded branch skips this
                    // because the expand intent already asks the manager to save.
                    savePlaylist();
                    // set the new playlist in the service
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The controls are refreshed for the new list here, and a paused service
                    // starts the blinking time label as onServiceConnected does.
                    updateSeekBar();
                    // if the newly-loaded list is paused, blink the current time
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev842139.app961336.Audio521728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev842139.app961336.Audio521728.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingThisPlaylist = (audioService != null);
                if (wasPlayingThisPlaylist) {
                    wasPlayingThisPlaylist = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().contentEquals(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio521728_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // merge the new items with the old items
                    mergePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // set the new playlist in the service
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hidden whether or not a list came back, ending the spinner that expandPlaylist
                // started.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev842139.app961336.Audio521728.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev842139.app961336.Audio521728.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stat = intent.getStringExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.STATUS");
                if (stat != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect, other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(stat);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                    }
                }
            }
        }

    }  // class PlaylistManagerReceiver
    /**
     * Title for the base class's analytics hooks; the same string resource names the toolbar in
     * onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521728_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * Parent activity class names come from the activity_000_classes string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Up navigation is offered only when the theme helper reports the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isTheme(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the control buttons and indicators. Play, pause and stop need the service and do
     * nothing without it; play pushes our playlist into the service and starts at our current
     * index, or 0 without a playlist. Prev and next drive the service only when it holds our list;
     * otherwise they just move our playlist's current index and redraw, without playing. Shuffle
     * toggles SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // play button
                    if (audioService != null) {
                        // set the playlist in the audio service
                        audioService.setPlaylist(this.playlist);
                        audioService.startIndex = 0;
                        // start the service
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        intent.putExtra("com.mivorio.dev842139.app961336.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        final String label = getEventName();
                        String activityTitle = this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    // pause button
                    if (this.audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    // stop button
                    if (this.audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // prev button
                    if (this.isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        // if there's no playlist, we can't play anything
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    // next button
                    if (this.isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else {
                        // if there's no playlist, we can't play anything
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // cycle through the repeat modes
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }
    /**
     * Runs a context-menu action for one row. onCreateTrackContextMenu gives each entry the row
     * position as item id and the action as group id, so the position comes from getItemId and the
     * switch uses getGroupId. Groups 1 to 3 set sounds, 4 shares, 6 shows details, 11 to 13
     * download or cancel, 14 to 19 control playback and the cache; other groups or an
     * INVALID_POSITION id go to the superclass. Handled groups return true even when a
     * precondition fails and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the item position from the group ID for the item
        int position = item.getItemId();
        if (position != ListView.INVALID_POSITION) {
            switch (item.getGroupId()) {
                // Ringtone
                case 1:
                    if (ringtoneEnabled) {
                        // The write-settings check comes before storage permission: without it the
                        // user is sent to the system screen first, and onActivityResult resumes
                        // with the storage step.
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(
                                    WRITE_PERMISSION_REQUEST_FOR_RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsPermission(
                                    WRITE_PERMISSION_REQUEST_FOR_RINGTONE, position);
                        }
                    }
                    break;
                // Notification sound
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(
                                    WRITE_PERMISSION_REQUEST_FOR_NOTIFICATION, position);
                        }
                        else {
                            requestWriteSettingsPermission(
                                    WRITE_PERMISSION_REQUEST_FOR_NOTIFICATION, position);
                        }
                    }
                    break;
                // Alarm sound
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(
                                    WRITE_PERMISSION_REQUEST_FOR_ALARM, position);
                        }
                        else {
                            requestWriteSettingsPermission(
                                    WRITE_PERMISSION_REQUEST_FOR_ALARM, position);
                        }
                    }
                    break;
                case 4:
                    // share
                    if (shareEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String itemText = describeItem(selectedItem);
                                if (itemText.length() == 0) {
                                    itemText = getString(R.string.listening_to,
                                            AppName.getName(this, appNameId));
                                }

                                // Shares as plain text through whichever app handles ACTION_SEND.
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, itemText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                case 6:
                    //details
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            // The lookup itself starts in onPrepareDialog for
                            // DIALOG_WAIT_TRACK_INFO, which reads pendingItem.
                            pendingItem = selected;
                            showDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    // download and play
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isDownloadable()) {
                            if (!selected.mediaType.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from
                                // UniqueIds.next(); extras are not part of PendingIntent matching,
                                // so a reused code with flags 0 could hand back an earlier one
                                // with stale extras.
                                int id = UniqueIds.next();

                                final Playlist playlist;
                                playlist = this.playlist;

                                String title = selected.title;
                                // The play intent is not sent here; it is wrapped in a
                                // PendingIntent and handed to the download, carrying the row,
                                // player type, playlist id, the manager's action prefix and, when
                                // non-empty, the title.
                                final Intent playIntent = new Intent("com.mivorio.dev842139.app961336.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev842139.app961336.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio521728_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev842139.app961336.extra.TITLE", title);
                                }
                                final Intent loadIntent = Audio521728_PlaylistManager.createLoadIntent(this,
                                        "Audio521728_playlist.json");
                                // The intent from createLoadIntent for this screen's JSON file
                                // travels inside the play intent as a PendingIntent extra.
                                playIntent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                                final PendingIntent pi = PendingIntent.getService(this, id,
                                        playIntent, 0);
                                if (pi == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                                else {
                                    // With the cache service bound the download is queued on it
                                    // directly with the PendingIntent; otherwise a DOWNLOAD intent
                                    // starts the service with the uri, the autoplay flag and the
                                    // same PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(
                                                selected.uri,
                                                false,
                                                true,
                                                pi);
                                    }
                                    else {
                                        Intent playPartialIntent = new Intent("com.mivorio.dev842139.app961336.AudioCache.action.DOWNLOAD", null,
                                                this.getApplicationContext(), AudioCacheService.class);
                                        playPartialIntent.putExtra("com.mivorio.dev842139.app961336.extra.FROM_URI",
                                                selected.uri);
                                        playPartialIntent.putExtra("com.mivorio.dev842139.app961336.extra.AUTOPLAY", true);
                                        playPartialIntent.putExtra("com.mivorio.dev842139.app961336.extra.AUTOPLAY_INTENT", pi);
                                        startService(playPartialIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    // download
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isDownloadable()) {
                            if (!selected.mediaType.isLiveStream()) {
                                // Download only: the same two routes as download-and-play, with
                                // autoplay off and no PendingIntent.
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.mivorio.dev842139.app961336.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app961336.extra.FROM_URI",
                                            selected.uri);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app961336.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                else {
                                    audioCacheService.download(selected.uri);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // cancel / stop download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the row through playTrack.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // pause
                    if (audioService != null) {
                        // Pause is sent only when the row is the current item of a service list
                        // with our content; any other row sends nothing.
                        boolean isCurrent = false;
                        if (playlist != null) {
                            isCurrent = playlist.contentEquals(audioService.getPlaylist());
                            if (isCurrent) {
                                isCurrent = playlist.isCurrentItem(position);
                            }
                        }
                        if (isCurrent) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // stop
                    if (audioService != null) {
                        // Same current-row check as pause, sending the stop action instead.
                        boolean isCurrent = false;
                        if (playlist != null) {
                            isCurrent = playlist.contentEquals(audioService.getPlaylist());
                            if (isCurrent) {
                                isCurrent = playlist.isCurrentItem(position);
                            }
                        }
                        if (isCurrent) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // reset
                    if (audioService != null && playlist != null) {
                        // A playing row is rewound to 0 and, with the cache service bound, its
                        // cached size reset to 0; a non-current row only gets the size reset,
                        // which needs the cache service. The rows are redrawn only if something
                        // was reset.
                        boolean reset = false;
                        boolean current = playlist.contentEquals(audioService.getPlaylist());
                        if (current) {
                            current = playlist.isCurrentItem(position);
                        }
                        if (current) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                            }
                            reset = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                                reset = true;
                            }

                        }
                        if (reset) {
                            // tell the adapter to redraw
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // remove cached file.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            // Deletion goes through the bound cache service when there is one,
                            // otherwise through a DELETE intent that starts it.
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev842139.app961336.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev842139.app961336.extra.FROM_URI",
                                        selected.uri);
                                startService(deleteIntent);
                            }
                            else {
                                audioCacheService.deleteFile(selected.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * After the base class's delayed load, AdHelper fills contentAdLayout, the same container
     * onCreate fills.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // load content ad
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * Sets up the controls, the list and the playlist. Saved state restores the info dialog
     * fields, status text and refresh flags. The playlist then comes by one of three routes: wait
     * for a manager job already running, load the saved JSON when the resources have an expandable
     * entry, or build the list from the resource arrays on this thread. Services are bound later,
     * in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers through it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio521728_activity_title);

        // The controls are inflated from a stub, so each control lookup below has to follow the
        // inflation.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);

            // View.NO_ID lets the inflated controls keep the id from their own layout instead of
            // taking the stub's.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            // inflate() returns the new view, so the stub is hidden only if nothing came back.
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) this.findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler and its layout manager must exist before updatePlaylistView and
        // restoreListPosition run in the playlist routes below.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppName.getResourceId(this);
        }

        boolean showInfo = false;

        if (savedInstanceState != null) {
            showInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = showInfo;
            lastBadHtml = savedInstanceState.getString(BAD_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_KEY);
            // The dialog counts as wanted when it was showing or its lookup was still pending;
            // showInfo then lowers the load's maximum age to 0.
            showInfo = showInfo || (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // A null status text leaves the title to updateSeekBar.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(PLAYLIST_NEEDS_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack names a row to start once the list and service are ready; absent, it
            // is -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;

        // A manager job outlives this instance, so a new one waits for its broadcast instead of
        // starting another.
        if (Audio521728_PlaylistManager.isLoadingOrExpanding(this)) {
            // do nothing -- the load task is running, wait for it to complete.
            if (savedInstanceState == null) {
                // make sure the "expandable" flag is initialized
                playlistExpandable = Playlist.hasExpandableEntry(this,
                        R.array.Audio521728_track_types, R.array.Audio521728_track_files);
                needRefreshAction = playlistExpandable;
            }
            // During expansion the spinner is shown again for this instance; a plain load shows
            // none.
            if (Audio521728_PlaylistManager.isExpanding(this)) {
                // the expander is running, so we'll show the refresh action item
                this.showRefreshAction();
            }
        }
        else {
            playlistExpandable = Playlist.hasExpandableEntry(this,
                    R.array.Audio521728_track_types, R.array.Audio521728_track_files);
            if (playlistExpandable) {
                // this playlist can be expanded, so the refresh action is needed
                needRefreshAction = true;
                // The maximum age is 0 while the info dialog is being restored and 86400000 ms, 24
                // hours, otherwise.
                long maxAge = (showInfo) ? 0 : 86400000L;
                this.loadPlaylist(maxAge);
            }
            else {
                // Without an expandable entry the list comes straight from the four resource
                // arrays, is shown at once, and no JSON file is read.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio521728/playlist_10";
                expander = expander.expandResources(this,
                        R.array.Audio521728_track_files,
                        R.array.Audio521728_track_titles,
                        R.array.Audio521728_track_descriptions,
                        R.array.Audio521728_track_types);
                expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                this.updatePlaylistView();
            }
        }
        // Volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //content ad
        AdHelper.loadInto(this,(LinearLayout) findViewById(R.id.contentAdLayout));
        // calculate the rotation of the display
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            pendingRefreshRotation = rotation;
        }
        applyColors(-1); // -1 tells applyColors to get the text color from the toolbar theme
    }
    /**
     * Builds the two track-info dialogs. The info dialog keeps its inflated view in trackInfoView
     * so onPrepareDialog can fill it, and OK and cancel both clear showingTrackInfo so saved state
     * no longer asks for it. The wait dialog is an indeterminate spinner whose cancel stops a
     * running lookup and removes the dialog; with no task running, cancelling only closes it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // create the track info
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
            case DIALOG_WAIT_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
    /**
     * Inflates the options menu, puts share in the action bar with its icon when shareInActionBar
     * is set and removes it otherwise, and keeps the refresh item only when needRefreshAction is
     * set. A spinner requested before the menu existed starts here through startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            // show icon in action bar
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Cancels a running info lookup and clears the pending item and the service reference;
     * unbinding already happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Handles the options menu. Refresh saves the list position and re-expands; stop sends the
     * service's stop action when there is a service. Shuffle items, repeat items without a
     * playlist and unknown items leave handled false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                String label = getEventName();
                String activityTitle = this.getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                // share whatever is playing in the audio service, if there is
                // something playing.
                Intent share = null;
                // Example: a service playing "Station X" from a web link at uri u gives
                // listening_to("Station X") followed by a space and u; with no track in the
                // service our current row is described instead, and when both yield nothing the
                // app name is used.
                String shareText = "";
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != ListView.INVALID_POSITION) {
                        AudioItem currentItem = playlist.getItem();
                        shareText = describeItem(currentItem);
                    }
                }
                else {
                    String text = audioService.getTrackTitle();
                    if (text != null && text.length() > 0) {
                        if (!text.equals(this.getString(R.string.no_track))) {
                            shareText = this.getString(R.string.listening_to, text);
                        }
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += current.uri;
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppName.getName(this, appNameId));
                }

                share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }
    /**
     * Saves the list position whenever the screen leaves the foreground, so restoreListPosition
     * works after any restart.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        retainingInstance = false;
    }
    /**
     * Runs on every showDialog. For the info dialog it fills each section from the trackInfo
     * fields; for the wait dialog it starts the lookup for pendingItem, choosing a stream
     * download, an asset metadata read or an HTML lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // Artist, album, year, stream and description each show their heading, separator
                // line and text only when the text is non-empty; otherwise all three are GONE.
                if (this.showingTrackInfo && trackInfoView != null) {
                    TextView text;

                    // title
                    text = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (text != null) {
                        String title = trackInfoTitle;
                        // An empty or missing title is replaced by track_has_no_title.
                        if (title == null || title.length() == 0) {
                            title = this.getString(R.string.track_has_no_title);
                        }
                        text.setText(title);
                    }

                    // artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // post the scroll since the view isn't visible yet.
                            ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_WAIT_TRACK_INFO:
                // Without a pendingItem there is nothing to look up, and the error runnable closes
                // the wait dialog with a toast instead.
                if (pendingItem != null) {
                // if it's an internet-based item, assume it supports
                // shoutcast and try to get it.
                if (pendingItem.mediaType.isLiveStream()) {
                    // only try to download a web page if it's different
                    // from the last one
                    if (!isDifferentFromLast(pendingItem.uri)) {
                        showTrackInfo(pendingItem, TrackResult.empty());
                    } else {
                        // get the track info
                        final AudioItem item = pendingItem;
                        pendingItem = item;
                        // The Downloader reports through TrackDownloadCallback, which calls
                        // showTrackInfo or records the failure.
                        Downloader task = new Downloader(new TrackDownloadCallback(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                } else {
                    // get the track info
                    final AudioItem item = pendingItem;
                    TrackInfoCallback callback = new TrackInfoListener(this, item);
                    pendingItem = item;

                    // Bundled assets are read for their tags through an AssetFileDescriptor; any
                    // other non-stream item goes to HtmlInfoTask.
                    if (item.isAsset()) {
                        AssetMetadataTask metadataTask = new AssetMetadataTask(callback);
                        // this is a local item
                        pendingTask = metadataTask;
                        try {
                            String uri = item.uri;
                            // Before the playlist arrives, as after a turn, its folder is the screen's name.
                            String path = playlist != null ? playlist.folder : getClass().getSimpleName();
                            if (path != null && !"".equals(path)) {
                                // Example: folder "music" and uri "a.mp3" open the asset
                                // "music/a.mp3"; a null or empty folder opens "a.mp3".
                                uri = path + "/" + uri;
                            }
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            // ensure we remove the waiting dialog and display
                            // empty track info
                            if (handler != null) {
                                handler.post(new ResetTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        HtmlInfoTask task = new HtmlInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // show no info since we don't have an item to get info about
                if (handler != null) {
                    // remove the waiting dialog, don't show the track info
                    // dialog, and say so in a toast
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }

                break;
        }
    }
    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * is shown; any repeat mode other than ONE_TRACK or ALL_TRACKS checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int toCheck = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selected = submenu.findItem(toCheck);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int toCheck = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        toCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        toCheck = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selected = submenu.findItem(toCheck);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Finishes a storage-permission request: on a grant, setRingtone runs for the stored
     * pendingItemId with the type matching the code. A denial, or the empty arrays a cancelled
     * request gives, does nothing. The pending values are cleared in every case, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case WRITE_PERMISSION_REQUEST_FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case WRITE_PERMISSION_REQUEST_FOR_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case WRITE_PERMISSION_REQUEST_FOR_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }
    /**
     * Refreshes an expandable list when the screen returns from being stopped: status EXPANDED
     * re-expands from resources, status SAVED reloads the file with a 24-hour maximum age, and
     * other statuses leave the list alone. AdHelper is resumed only on this expandable path.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio521728_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // Marks the instance as retained for a configuration change; onPause clears the flag
        // again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves the dialog, title and refresh state for onCreate. The scroll offset is read from the
     * live ScrollView only while the info dialog is showing, so only then is it saved, and
     * onCreate otherwise falls back to 0. A pending lookup item is saved so the dialog is treated
     * as still wanted.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable(TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_KEY, this.startProgressWhenReady);
        outState.putBoolean(PLAYLIST_NEEDS_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }
    /**
     * Binds both services and registers the three local receivers; onStop undoes all of it. The
     * playback bind uses the START action with BIND_AUTO_CREATE, so the service is created if
     * needed. updateSeekBar runs with whatever audioService holds at this point, and
     * onServiceConnected refreshes again once the bind completes.
     */
    @Override
    public void onStart() {
        super.onStart();

        // get the player type
        this.playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service, if it's not currently bound
        if (!serviceBound && !serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev842139.app961336.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYER_TYPE", 0);
            // this will run the service and bind the activity to it
            this.bindService(intent, this.playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // add the local receivers
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev842139.app961336.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app961336.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app961336.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app961336.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app961336.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev842139.app961336.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app961336.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev842139.app961336.Audio521728.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app961336.Audio521728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app961336.Audio521728.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app961336.Audio521728.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app961336.Audio521728.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // update the seek bar
        this.updateSeekBar();
    }
    /**
     * Releases what onStart acquired. An expandable list is saved unless the manager is already
     * saving or expanding. The cache sync is cancelled and cleared so a later start can run a
     * fresh one, unbinding also happens when a bind was only requested, and cached views are
     * dropped so they are looked up again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio521728_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;

        this.hideRefreshAction();
    }
    /**
     * Runs the cache sync once both services are bound; onStop cancels it.
     */
    private void startCacheSync() {
        if (serviceBound && cacheBound && cacheTask == null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }
    /**
     * rgb -1 means no background colour and leaves the controls' background unchanged; the text
     * colour is applied in every case, and -1 there makes applyColors use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int swatchText) {
        if (rgb != -1) {
            this.toolbarColor = rgb;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        this.applyColors(swatchText);
    }
    @Override
    protected void onUserLeaveHint() {

    }
    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }
    /**
     * The layout named here must contain the music_controls stub and the recycler that onCreate
     * looks up.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    /**
     * Plays the tapped row; negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        String label = Audio521728.getEventName();
        String activityTitle = this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu with group ids that match the cases in onContextItemSelected and
     * the row position as item id; an invalid row gets no entries. Pause and stop appear only for
     * the row the service is playing from our list, restart also whenever both services are bound,
     * the two download entries only for downloadable non-live items, and cancel only with the
     * cache service bound.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, the same condition setRingtone checks
            // again.
            if (this.ringtoneEnabled && isCellularAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The playback and download entries, each under the conditions that
            // onContextItemSelected checks for its group.
            if (item != null) {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                boolean servicePlaysTrack = audioService != null
                        && playlist.contentEquals(audioService.getPlaylist()) && playlist.isCurrentItem(position);
                if (servicePlaysTrack) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                if (servicePlaysTrack || (audioService != null && audioCacheService != null)) {
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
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
     * Receives the stream lookup result for one item and forwards it to showTrackInfo, which posts
     * to the main thread.
     */
    final class TrackDownloadCallback implements Downloader.DownloadCallback {

        final Audio521728 activity;
        final AudioItem item;

        TrackDownloadCallback(Audio521728 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onDownloaded(TrackResult loadResult) {
            activity.showTrackInfo(item, loadResult);
        }

        /**
         * Records htmlContent in lastBadHtml for these two codes; isDifferentFromLast compares
         * that value with a stream uri, so a later lookup is skipped only when the recorded
         * content equals the uri.
         */
        @Override
        public final void onError(String htmlContent, int errorCode) {
            // Only error codes ERROR_NO_PAGE and ERROR_NOT_STATUS keep the stream's uri. Other codes are ignored.
            if (errorCode == Downloader.ERROR_NO_PAGE || errorCode == Downloader.ERROR_NOT_STATUS) {
                activity.lastBadHtml = htmlContent;
            }
        }
    }

    /**
     * Fills the dialog from an asset or HTML lookup: title and description from the item, artist,
     * album and year from the result or empty when there is none. The wait dialog is removed
     * before the info dialog is shown, and refreshTrackInfo clears the pending task so a late
     * cancel finds nothing.
     */
    final class TrackInfoListener implements TrackInfoCallback {

        final Audio521728 activity;
        final AudioItem item;

        TrackInfoListener(Audio521728 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            activity.removeDialog(DIALOG_WAIT_TRACK_INFO);
            activity.clearTrackInfo();
            activity.trackInfoTitle = item.title;
            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.prepareTrackInfo();
            activity.showingTrackInfo = true;
            activity.refreshTrackInfo();
            activity.showDialog(DIALOG_SHOW_TRACK_INFO);
        }
    }

    /**
     * Posted when an asset cannot be opened: replaces the wait dialog with an info dialog showing
     * only the item's title and description.
     */
    final class ResetTrackInfoRunnable implements Runnable {

        final Audio521728 activity;
        final AudioItem item;

        ResetTrackInfoRunnable(Audio521728 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(DIALOG_WAIT_TRACK_INFO);
            activity.clearTrackInfo();
            activity.refreshTrackInfo();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.prepareTrackInfo();
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_SHOW_TRACK_INFO);
        }
    }

    /**
     * Posted when the wait dialog has no item to look up: closes it and toasts
     * unable_to_get_track_info instead of opening the info dialog.
     */
    final class TrackInfoErrorRunnable implements Runnable {

        final Audio521728 activity;

        TrackInfoErrorRunnable(Audio521728 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(DIALOG_WAIT_TRACK_INFO);
            Toast.makeText(
                activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

}
