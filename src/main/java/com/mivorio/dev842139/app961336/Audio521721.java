/*
 * Shows one fixed playlist and drives the shared AudioService and AudioCacheService for it.
 * onStart binds both services and registers three local broadcast receivers. The two
 * ServiceConnection callbacks store the service references, align the service's playlist with this
 * screen's, and each calls startCacheSync, which starts CacheSyncTask once both are bound. The
 * playlist is built straight from resource arrays, or comes back from Audio521721_PlaylistManager
 * after LOAD or EXPAND intents as a broadcast that PlaylistManagerReceiver installs. onStop saves
 * an expandable playlist, cancels the sweep, unbinds both services and unregisters the receivers,
 * so every start repeats the whole cycle.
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
 * Screen for one fixed playlist. It lists the tracks in a RecyclerView, drives the bound
 * AudioService through start-service intents, loads or expands the playlist through
 * Audio521721_PlaylistManager, and reconciles per-track cache state with AudioCacheService. The
 * playback controls follow the service only while it holds a playlist that contentEquals this one.
 */
public class Audio521721 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Sweeps each track of activity.playlist once on a background thread, bringing its cache entry
     * in line with the files on storage and with what the audio service is playing. The Boolean
     * result says whether any entry was written, so onPostExecute redraws the list only after a
     * real change.
     */
    class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, as startCacheSync does, since doInBackground reads it
         * without a null check.
         */
        Audio521721 activity;

        /**
         * Nothing to undo. The loop stops at its next isCancelled check, and AsyncTask calls
         * onCancelled instead of onPostExecute for a cancelled task.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // This local is used only for the null test. The loops below read activity.playlist
            // afresh on every access.
            Playlist playlist = activity.playlist;
            // Set whenever a flag or status is written for some track; it becomes the task result.
            boolean anyChanges = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isDownloadAllowed();
                // With the audio service bound, the sweep also writes playback states for the
                // service's current track. Without it, the else branch below only checks file
                // presence.
                if (activity.audioService != null) {
                    // isPlaylistService compares contents, not identity, the same test
                    // isPlayingThisPlaylist uses.
                    boolean isPlaylistService = activity.playlist.contentEquals(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // against instead, and every later use of isCurrentTrack is also gated by
                    // isPlaylistService.
                    AudioItem currentTrack = (isPlaylistService) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is tested before each track, so onStop's cancel(true) ends the
                    // sweep between tracks rather than finishing the whole list.
                    for (int t = 0; t < trackCount && !isCancelled(); t++) {
                        AudioItem item = activity.playlist.getItem(t);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrack);
                            // An untracked url skips the cache checks, but it can still receive a
                            // playback status in the block after this one.
                            boolean isCached = activity.audioCacheService.isTracked(url);
                            if (isCached) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // An entry keeps two things: the cached flag, meaning a usable
                                // file exists, and a status for download or playback. The two
                                // branches below reconcile them.
                                if (cacheItem.cached) {
                                    // A file counts as present only with the cache storage
                                    // available, a non-empty file name and an existing file at
                                    // getFilePath. In any other case the cached flag is cleared.
                                    boolean fileExists = (storageAvailable && activity.audioCacheService != null && cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.filePath))).exists());
                                    // Only the flag is cleared here; a DOWNLOADED status stays. On
                                    // the next sweep the entry takes the else branch, and with the
                                    // file still absent its status drops to NONE.
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        anyChanges = true;
                                    }
                                } else {
                                    // A finished download whose flag is off gets the flag back if
                                    // its file exists. Otherwise its status becomes NONE, so it no
                                    // longer counts as downloaded. Both outcomes count as a
                                    // change.
                                    if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                        // Check that the cached file still exists
                                        boolean fileExists = (storageAvailable && activity.audioCacheService != null && cacheItem.filePath != null &&
                                                cacheItem.filePath.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.filePath))).exists());
                                        if (fileExists) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        anyChanges = true;
                                    }
                                }
                                CacheItem.CacheState currentState = cacheItem.status;
                                // Queued items are handed to the download queue only when
                                // downloads are allowed, and only when they are downloadable and
                                // not a live stream.
                                if (downloadAllowed && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.mediaType.isLiveStream()) {
                                        // Add to download queue
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                    boolean play = (isPlaylistService && isCurrentTrack);
                                    if (!play) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        anyChanges = true;
                                    }
                                }
                            }

                            // Runs for tracked and untracked urls alike. The service's current
                            // track gets STREAMING or PLAYING while playing and PAUSED while
                            // paused; in any other state its status is left as it was.
                            if (isPlaylistService && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    anyChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only file presence is reconciled. No playback
                    // status is written, and QUEUED entries are not handed to the download queue.
                    int trackCount = activity.playlist.size();
                    for (int t = 0; t < trackCount && !isCancelled(); t++) {
                        AudioItem item = activity.playlist.getItem(t);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCached = activity.audioCacheService.isTracked(url);
                        if (isCached) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                boolean fileExists = (storageAvailable && activity.audioCacheService != null && cacheItem.filePath != null &&
                                        cacheItem.filePath.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.filePath))).exists());
                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    anyChanges = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                // Check that the cached file still exists
                                boolean fileExists = (storageAvailable && activity.audioCacheService != null && cacheItem.filePath != null &&
                                        cacheItem.filePath.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.filePath))).exists());
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                anyChanges = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Autoboxed to Boolean for the raw AsyncTask type; onPostExecute casts it back.
            return anyChanges;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean on every path, so this unboxing never meets
            // null.
            boolean needsRefresh = (Boolean) result;
            if (isCancelled()) {
                return;
            }
            // One notifyDataSetChanged covers the whole sweep. The adapter may still be missing if
            // refreshAdapter has not run yet.
            if (needsRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Turns Audio521721_PlaylistManager's replies into screen changes. It exists only between
     * onStart and onStop; LocalBroadcastManager does not queue broadcasts for an unregistered
     * receiver, so onRestart asks the manager's status to catch up.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app961336.Audio521721.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced. It is true when the service has no
                // playlist or holds the old one's tracks (contentEquals), so below the service is
                // pointed at the new instance.
                boolean forceReload = false;
                if (Audio521721.this.audioService != null) {
                    Playlist servicePlaylist = Audio521721.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.contentEquals(Audio521721.this.playlist)) {
                        forceReload = true;
                    }
                }
                // Both modes are read before the playlist is replaced. The saved preferences come
                // first in getRepeatMode and getShuffleMode, so the installed playlist takes the
                // user's modes, not whatever the loaded instance carried.
                Playlist.RepeatMode existingRepeat = getRepeatMode();
                Playlist.ShuffleMode existingShuffle = getShuffleMode();

                // The playlist arrives through the manager's static current-playlist slot, not the
                // intent. A null result leaves this.playlist and the screen as they were.
                Playlist playlist = Audio521721_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio521721.this.playlist = playlist;
                    Audio521721.this.playlist.repeatMode = existingRepeat;
                    Audio521721.this.playlist.shuffleMode = existingShuffle;
                    // this.playlist is already the new instance here, so syncServicePlaylist's
                    // isSame test compares the service's playlist with the new one. A service
                    // holding different tracks is left untouched.
                    Audio521721.this.syncServicePlaylist(Audio521721.this.playlist);
                    Audio521721.this.refreshAdapter();
                    Audio521721.this.updateModeIndicators();
                    // A loaded playlist is written back through the manager. The EXPANDED branch
                    // below has no save, because the expand intent already asks the manager to
                    // save after expanding.
                    Audio521721.this.savePlaylist();
                    // forceReload can be true only if audioService was non-null when it was
                    // computed, so the service is not checked again here.
                    if (forceReload) {
                        Audio521721.this.audioService.setPlaylist(Audio521721.this.playlist);
                        Audio521721.this.audioService.startIndex = 0;
                    }
                    // updatePlaybackUi does not start the blink, so a service paused on this
                    // playlist needs startBlink afterwards.
                    Audio521721.this.updatePlaybackUi();
                    if (Audio521721.this.audioService != null && Audio521721.this.isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = Audio521721.this.audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            Audio521721.this.startBlink();
                        }
                    }
                }
                return;

            }
            // Nothing could be loaded, so the playlist is rebuilt from the resource arrays through
            // the manager.
            if ("com.mivorio.dev842139.app961336.Audio521721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding the playlist
                Audio521721.this.expandPlaylist();
                return;
            }
            // Same steps as PLAYLIST_LOADED, except that nothing is saved and the play controls
            // are not redrawn. The refresh spinner is stopped whether or not getCurrentPlaylist
            // returned a playlist.
            if ("com.mivorio.dev842139.app961336.Audio521721.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean forceReload = false;
                if (Audio521721.this.audioService != null) {
                    Playlist servicePlaylist = Audio521721.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.contentEquals(Audio521721.this.playlist)) {
                        forceReload = true;
                    }
                }
                Playlist.RepeatMode existingRepeat = getRepeatMode();
                Playlist.ShuffleMode existingShuffle = getShuffleMode();

                Playlist playlist = Audio521721_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio521721.this.playlist = playlist;
                    Audio521721.this.playlist.repeatMode = existingRepeat;
                    Audio521721.this.playlist.shuffleMode = existingShuffle;
                    Audio521721.this.syncServicePlaylist(Audio521721.this.playlist);
                    Audio521721.this.refreshAdapter();
                    Audio521721.this.updateModeIndicators();
                    if (forceReload) {
                        Audio521721.this.audioService.setPlaylist(Audio521721.this.playlist);
                        Audio521721.this.audioService.startIndex = 0;
                    }
                }
                Audio521721.this.stopRefreshProgress();

                return;
            }
            if ("com.mivorio.dev842139.app961336.Audio521721.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                return;
            }
            // Only ERROR_EXPANDING is acted on. valueOf throws IllegalArgumentException for a
            // status name PlaylistStatus does not define.
            if ("com.mivorio.dev842139.app961336.Audio521721.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playStatus = PlaylistStatus.valueOf(status);
                    switch (playStatus) {
                        case ERROR_EXPANDING: {
                            Audio521721.this.stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev842139.app961336.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app961336.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored unless
     * isPlayingThisPlaylist holds, so playback of another playlist never moves this screen's seek
     * bar, buttons or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio521721.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app961336.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app961336.extra.PLAYER_TYPE", 0);
                // A STATE extra that is null or not a PlaybackState name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // updatePlaybackUi rereads duration and position and schedules
                    // progressRunnable; clearing the blink keeps the time visible.
                    case Playing: {
                        Audio521721.this.updatePlaybackUi();

                        Audio521721.this.updatePlayPauseButtons(true);

                        Audio521721.this.resetBlink();
                        break;
                    }
                    // The time starts blinking. updatePlaybackUi is not called, and
                    // progressRunnable stops reposting itself once isPlaying turns false.
                    case Paused: {
                        Audio521721.this.updatePlayPauseButtons(false);

                        Audio521721.this.startBlink();
                        break;
                    }
                    // Rewinds the bar and the time to zero. The title is cleared only when it
                    // shows something other than the no-track text, so afterwards it is either
                    // that text or empty.
                    case Stopped: {
                        // onStop nulls seekBar, so a broadcast after a restart may need to look it
                        // up again.
                        if (Audio521721.this.seekBar == null) {
                            Audio521721.this.seekBar = (SeekBar) Audio521721.this.findViewById(R.id.seekbar);
                        }
                        if (Audio521721.this.seekBar != null) {
                            Audio521721.this.seekBar.setProgress(0);
                        }
                        Audio521721.this.setCurrentTimeText("0:00");
                        Audio521721.this.updatePlayPauseButtons(false);

                        Audio521721.this.resetBlink();
                        if (Audio521721.this.statusText != null) {
                            if (!Audio521721.this.statusText.equals(Audio521721.this.getString(R.string.no_track))) {
                                Audio521721.this.setTrackTitle("");
                            }
                        }
                        break;
                    }
                    // Shows the service's title and the pause button before the track starts, and
                    // rewinds the position shown.
                    case Preparing: {
                        if (Audio521721.this.audioService != null) {
                            Audio521721.this.setTrackTitle(Audio521721.this.audioService.getTrackTitle());
                        }
                        Audio521721.this.updatePlayPauseButtons(true);

                        Audio521721.this.resetBlink();
                        if (Audio521721.this.seekBar != null) {
                            Audio521721.this.seekBar.setProgress(0);
                        }
                        Audio521721.this.setCurrentTimeText("0:00");
                        break;
                    }
                    default:
                        break;
                }
                // The list is redrawn after every state change so each row can reflect the new
                // state.
                RecyclerView.Adapter adapter = Audio521721.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }
            // SEEK_POSITION goes to the bar and through TimeFormatter, just as getPosition does in
            // updatePlaybackUi. A missing extra gives 0.
            if ("com.mivorio.dev842139.app961336.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio521721.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev842139.app961336.extra.SEEK_POSITION", 0);
                    Audio521721.this.seekBar.setProgress(seekPosition);
                    Audio521721.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            // An empty text shows the no-track string. A non-empty text is blanked while the
            // service is Stopped and the title shows something other than no-track, matching the
            // Stopped case above: for example, stopped with "Song A" showing, the title becomes
            // empty.
            if ("com.mivorio.dev842139.app961336.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    boolean same = false;
                    if (Audio521721.this.audioService != null) {
                        AudioService.PlaybackState state = Audio521721.this.audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (Audio521721.this.statusText != null) {
                                if (!Audio521721.this.statusText.equals(Audio521721.this.getString(R.string.no_track))) {
                                    same = true;
                                }
                            }
                        }
                    }
                    if (same) {
                        nowPlayingText = "";
                    }
                }
                Audio521721.this.setTrackTitle(nowPlayingText);
                return;
            }
            if ("com.mivorio.dev842139.app961336.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // The message replaces the track title; a broadcast without a message changes nothing.
            if ("com.mivorio.dev842139.app961336.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.ERROR_MESSAGE");
                if (error != null) {
                    Audio521721.this.setTrackTitle(error);
                }
            }
        }

    }

    /**
     * Runs each time the audio service binds. It stores the service, reconciles playlists in one
     * direction or the other, carries out a pending auto-play, and tries to start the cache sweep.
     */
    class AudioServiceConnection implements ServiceConnection {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // If serviceReference.get() yields null, audioService stays null and the playlist
            // steps below are skipped, but serviceBound is still set.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            Audio521721.this.audioService = (AudioService) (serviceBinder.serviceReference.get());
            Audio521721.this.serviceBound = true;

            Audio521721.this.updatePlaybackUi();

            if (Audio521721.this.audioService != null && Audio521721.this.isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = Audio521721.this.audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    Audio521721.this.startBlink();
                }
            }

            // Needs both a playlist and the service. A playlist that arrives later is given to the
            // service by PlaylistManagerReceiver instead.
            if (Audio521721.this.playlist != null && Audio521721.this.audioService != null) {
                Playlist servicePlaylist = Audio521721.this.audioService.getPlaylist();
                // A service with no playlist or an empty one adopts this screen's playlist, with
                // auto-start turned off so nothing plays yet.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio521721.this.audioService.setPlaylist(Audio521721.this.playlist);
                    Audio521721.this.audioService.startIndex = 0;
                    Audio521721.this.audioService.setAutoStart(false);
                } else {
                    // True when both hold the same tracks. This screen then switches to the
                    // service's instance, so both share one object and one current index, and the
                    // adapter shows that instance.
                    boolean playlistChanged = Audio521721.this.playlist.contentEquals(servicePlaylist);
                    if (playlistChanged) {
                        Audio521721.this.playlist = servicePlaylist;
                        Audio521721.this.audioService.startIndex = 0;
                        Audio521721.this.audioService.setAutoStart(false);
                        PlaylistAdapter playAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playAdapter != null) {
                            playAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // autoPlayTrack comes from the launching intent's AutoPlayTrack extra, -1 when
                // absent; refreshAdapter may consume it first. Each request is cleared after one
                // use, so a later rebind does not restart playback.
                if (Audio521721.this.autoPlayTrack >= 0) {
                    Audio521721.this.playTrackAt(Audio521721.this.autoPlayTrack);
                    Audio521721.this.autoPlayTrack = -1;
                    Audio521721.this.autoPlayPending = false;
                } else if (Audio521721.this.autoPlayPending) {
                    Audio521721.this.playTrackAt(0);
                    Audio521721.this.autoPlayPending = false;
                }
            }
            // Runs even without a playlist; the indicators then come from the saved modes alone.
            Audio521721.this.updateModeIndicators();
            // Starts the sweep only if the cache service is bound too; otherwise
            // AudioCacheServiceConnection starts it once it binds.
            Audio521721.this.startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService keeps its reference here; onDestroy clears it.
            Audio521721.this.serviceBound = false;
        }
    }

    /**
     * Stores the bound cache service, sets its key and merges this screen's cache file, then tries
     * to start the sweep.
     */
    class AudioCacheServiceConnection implements ServiceConnection {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            Audio521721.this.audioCacheService = (AudioCacheService) (serviceBinder.serviceReference.get());
            Audio521721.this.cacheBound = true;

            // Both calls come before startCacheSync, so the sweep begins only after the merge call
            // has returned.
            Audio521721.this.audioCacheService.setCurrentKey("audio_cache.dat");
            Audio521721.this.audioCacheService.loadAndMerge("Audio521721_cache.dat");
            Audio521721.this.startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio521721.this.cacheBound = false;
            Audio521721.this.playlistLoader = null;
        }
    }

    private static boolean useDefaults = true;
    /**
     * Static, so one helper serves every instance; isParentReachable asks it whether the material
     * theme is in use.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in every onPause.
     */
    private boolean retainedOnConfigChange;
    /**
     * -1 means unset; onCreate fills it in from AppName.getResourceId: the app name's resource id.
     */
    int themeColor = -1;
    /**
     * Tint for play, pause, previous, next and the time and title texts. applyThemeColor replaces
     * this initial value with a color from the toolbar theme or the toolbar swatch.
     */
    private int controlColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyThemeColor derives
     * it from the toolbar theme and controlColor.
     */
    private int inactiveColor = -536870913;
    /**
     * Set by AudioCacheServiceConnection and cleared in onStop; together with serviceBound it
     * gates startCacheSync.
     */
    private boolean cacheBound;
    /**
     * The text last passed to setTrackTitle. Other methods compare it with the no-track string to
     * tell whether a real title is showing, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog: saved in onSaveInstanceState and applied by a posted
     * scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The texts shown in dialog 2. An empty or null text hides that section's heading, line and
     * text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched, from the context-menu choice until the result is
     * shown or the fetch is cancelled. It is saved across recreation so dialog 3 can carry on.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri that hasNewHtml compares against; a live stream with this uri is not fetched again.
     * volatile makes a write from another thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays hold an entry that needs expanding; the playlist then goes
     * through the manager, and onStop saves it.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is asked for before the options menu exists;
     * onCreateOptionsMenu starts it then.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needsRefresh;
    private AudioService audioService;
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent, or -1 when there is none or it has been used.
     */
    private int autoPlayTrack = -1;
    /**
     * True while dialog 2 is meant to be open; cleared by its OK button or by cancel.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCache playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Menu group of the ringtone request waiting for a permission answer, 1 to 3, also used as the
     * permission request code; -1 when nothing is waiting.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position for that request, -1 when nothing is waiting.
     */
    private int pendingPermissionItem = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the one showing instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * serviceBound follows the connection callbacks. serviceBinding is set when bindService is
     * called, so onStart does not bind twice and onStop unbinds a connection that is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * The visibility the next blinker tick applies.
     */
    private boolean blinkVisible = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created with the activity on the main thread; fetch results are posted through it so dialog
     * work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Stays set after the sweep ends, so startCacheSync runs at most one sweep per start; onStop
     * cancels and clears it.
     */
    private Audio521721.CacheSyncTask cacheTask;
    private int displayRotation = -1;
    /**
     * Last toolbar background from the swatch, copied onto the music controls.
     */
    private int toolbarColor;

    // Toggles the current time display while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick applies blinkVisible and then flips it, so successive ticks alternately hide
        // and show the current time; Blinker sets the pace.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds "title (artist, album, year)" from the non-empty parts only, adds the uri for web
     * links, and uses the bare uri when there is no title. Example: title "Song", artist "Band",
     * album "LP", no year gives "Song (Band, LP)". The text then goes into R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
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
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                nowPlayingText = title;
                // For a web link the uri follows the title after one space; a title "Song" gives
                // "Song " followed by the uri.
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    nowPlayingText = title + item.uri;
                }
            } else {
                // Without a title the uri alone is used; with neither, the listening_to string
                // gets an empty argument.
                String address = item.uri;
                if (address != null && address.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * ringtoneType here is the menu group (1 ringtone, 2 notification, 3 alarm), not a
     * RingtoneManager type, and it doubles as the permission request code. With storage permission
     * granted, setRingtone runs at once; otherwise permission is asked for, with a rationale
     * dialog first when Android suggests one.
     */
    private void setRingtoneWithPermission(int ringtoneType, int itemId) {
        // Stored first, so the dialog callbacks and onRequestPermissionsResult can find the
        // request once the user answers.
        this.pendingPermissionRequest = ringtoneType;
        this.pendingPermissionItem = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // default falls through into the negative case, so any button other than
                        // OK also drops the request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio521721.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio521721.this.pendingPermissionRequest);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio521721.this.pendingPermissionRequest = -1;
                                Audio521721.this.pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio521721.this.pendingPermissionRequest = -1;
                        Audio521721.this.pendingPermissionItem = -1;
                    }
                });
            } else {
                // The group number is the request code, matched by cases 1 to 3 in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
            return;
        }
        // Maps menu groups to RingtoneManager types: 1 stays 1, 2 stays 2, 3 becomes 4, the codes
        // getRingtoneTypeName accepts.
        switch (ringtoneType) {
            case 1: {
                setRingtone(itemId, 1);
                break;
            }
            case 2: {
                setRingtone(itemId, 2);
                break;
            }
            case 3: {
                setRingtone(itemId, 4);
                break;
            }
            default:
                break;
        }
        // Cleared once the request has been handed on, so a later permission result does not
        // repeat it.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Asks the manager to load the stored JSON playlist; the answer comes back as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver. maxAgeMillis travels in the
     * MAX_AGE_MILLISECS extra.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        // Start loading the playlist
        Intent loadIntent = new Intent("com.mivorio.dev842139.app961336.Audio521721.PlaylistManager.action.LOAD", null,
                this, Audio521721_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", "Audio521721_playlist.json");
        loadIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions are ignored; others start playback of that row.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry is added with the group id that onContextItemSelected switches on and the
     * playlist position as item id. An invalid position gives an empty menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only where hasPhoneService is true.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The playback and download entries, each under the conditions that
            // onContextItemSelected checks for its group.
            if (item != null) {
                // Entries that need an item exist only when the position holds one.
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                // Pause and stop are offered only for this playlist's current track while the
                // service holds this playlist's tracks, the same test cases 16 and 17 repeat.
                boolean servicePlaysTrack = isPlayingThisPlaylist() && playlist.isCurrentItem(position);
                if (servicePlaysTrack) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Restart is offered for that playing track, or for any track once both services
                // are bound, matching the two branches of case 18.
                if (servicePlaysTrack || (audioService != null && audioCacheService != null)) {
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
                // Downloads are offered only for downloadable items that are not live streams, the
                // checks cases 11 and 12 repeat.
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
     * OFF and any unknown mode use the plain icon with the inactive tint; ONE_TRACK swaps in the
     * repeat-one icon; ALL_TRACKS uses the plain icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeat) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps whatever icon is set; SEQUENTIAL and any other mode
     * reset the icon and dim it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffle) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Goes through getShuffleMode and getRepeatMode, so the saved preferences win over the
     * playlist's own fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Shows exactly one of play and pause. isPlaying counts only while the service holds this
     * playlist's tracks, so playback of another playlist shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With no service, or another playlist playing, every control resets to idle. Otherwise
     * duration, position and title come from the service, the progress loop starts while playing,
     * and a seek listener is installed.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop nulls seekBar.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(getString(R.string.no_track));
                this.resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            // Without a track the bar is just rewound and the texts keep their values.
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's title is copied only when nothing real is shown: no view yet, no
                // text, or the no-track string. A title set by NOW_PLAYING_TEXT_CHANGED is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getTrackTitle());
                }
                int currentTimeMillis = this.audioService.getPosition();
                // -1 means the service reports no position; bar and time then show zero.
                if (currentTimeMillis != -1) {
                    this.seekBar.setProgress(currentTimeMillis);
                    this.setCurrentTimeText(TimeFormatter.format(currentTimeMillis));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }
                int getTotalTime = this.audioService.getDuration();
                if (getTotalTime != -1) {
                    this.setTotalTimeText(TimeFormatter.format(getTotalTime));
                } else {
                    this.setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    // progressRunnable then reposts itself every 1000 ms while isPlaying stays
                    // true.
                    this.seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Each call installs a new listener in place of the old one. Only user drags seek, and
            // only while the service holds this playlist; the time text follows the drag while a
            // service is bound.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

            });

            // Final button state follows the service's isPlaying, filtered again by
            // isPlayingThisPlaylist.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Runs the cache sweep once both services are bound; onStop cancels it.
     */
    private void startCacheSync() {
        // Both connections call this; the sweep starts with the second one. Because cacheTask is
        // not cleared when the sweep ends, at most one sweep runs per start.
        if (serviceBound && cacheBound && cacheTask == null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Sends the SAVE intent naming the playlist file; the playlist itself goes to the manager
     * through setCurrentPlaylist just before the intent is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev842139.app961336.Audio521721.PlaylistManager.action.SAVE", null,
                this, Audio521721_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", "Audio521721_playlist.json");
        Audio521721_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void restoreListPosition() {
        // getPreferences is this activity's own file, separate from getPrefs.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // 0 when nothing was saved yet, so a first start shows the top of the list.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible; it is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The player state and current index are stored too, though this file
                        // reads back only listIndex.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());

                    }
                    // commit writes synchronously before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Always yields "audio_event"; callers here discard it.
     */
    private static String getEventName() {
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Content equality, not identity: a service holding another instance with the same tracks
     * counts as playing this playlist. A null service or playlist gives false.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.contentEquals(servicePlaylist)) {
                return true;
            }
        }
        return false;
    }

    private void setTrackTitle(String trackTitle) {
        // statusText mirrors the view, so other methods can test what is shown without reading the
        // view.
        statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * Receives a live stream's fetch result, or TrackResult.empty() when the stream is not fetched
     * again. The rest runs on the main thread: the progress dialog goes, the dialog 2 fields are
     * filled, and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackResult result) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // removeDialog drops dialog 3 completely, so its next showDialog builds a fresh
                // one.
                removeDialog(3);
                String status = "";
                // With a result, the stream's title goes under the track title after a blank line,
                // and the online state, listener counts and bitrate fill the status section, one
                // per line.
                if (result != null && result != TrackResult.empty()) {
                    String separator = System.getProperty("line.separator");
                    if (result.getTitle().length() > 0) {
                        trackInfoTitle = audioItem.title + separator + separator + result.getTitle();
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    // status 0 reads as offline, any other value as online.
                    status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    status = status + separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                    status = status + separator + getString(R.string.metadata_peak_listeners, result.peakListeners);
                    status = status + separator + getString(R.string.metadata_max_listeners, result.maxListeners);
                    status = status + separator + getString(R.string.metadata_bitrate, result.bitrate);
                } else {
                    trackInfoTitle = audioItem.title;
                }
                // Tags do not apply to a stream, so artist, album and year are emptied and their
                // sections hidden; the description comes from the item.
                trackInfoShoutcast = status;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                // The dialog opens at its top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);

                hasNewHtml(audioItem.uri);
            }
        });
    }

    /**
     * Empties the track info fields before a new track's info is filled in.
     */
    void clearTrackInfoDialog() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Tags a fetch could not read arrive as null; they show as empty.
     */
    void updateTrackInfoLayout() {
        if (trackInfoArtist == null) {
            trackInfoArtist = "";
        }
        if (trackInfoAlbum == null) {
            trackInfoAlbum = "";
        }
        if (trackInfoYear == null) {
            trackInfoYear = "";
        }
    }

    /**
     * The fetch is over: dialog 2 opens at its top.
     */
    void prepareTrackInfo() {
        metadataTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    private void resetBlink() {
        // Skipped until the time view has been looked up, as setCurrentTimeText does.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521721_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadSavedRepeatMode returns null only without a preferences object, and with no saved
        // value it yields OFF. The playlist and service fallbacks are therefore reached only in
        // that null case.
        Playlist.RepeatMode repeat = loadSavedRepeatMode();

        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the saved preference, then the playlist, then the service,
        // then SEQUENTIAL.
        Playlist.ShuffleMode shuffle = loadSavedShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private boolean hasNewHtml(String html) {
        // True for a non-null uri that differs from lastBadHtml; a null uri gives false.
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * The same listener serves both buttons and tells them apart by which, BUTTON_POSITIVE or
     * BUTTON_NEGATIVE. cancelCallback covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback,
                                   DialogInterface.OnCancelListener cancelCallback) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();
    }

    private SharedPreferences getPrefs() {
        // Holds REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.mivorio.dev842139.app961336.AudioActivity", 0);
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Applies the mode in four places: the service, this playlist, the indicator, and the
     * preference that getRepeatMode reads first. A null or empty message, as the options menu
     * passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text, then reused for every message.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Turning shuffle on reshuffles this playlist. The service's playlist is reshuffled only when
     * this playlist is null or sameContent reports a difference, so an instance shared with this
     * screen is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.sameContent(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private boolean hasPhoneService() {
        // Gives true when TelephonyManager is unavailable or reports any phone type other than
        // PHONE_TYPE_NONE; only a device reporting no phone radio gives false.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageMounted() {
        // setRingtone checks this first and stops with a toast when storage is not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Takes RingtoneManager types 1, 2 and 4, not the menu groups; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1: {
                return getString(R.string.ringtone);
            }
            case 2: {
                return getString(R.string.notification_sound);
            }
            case 4: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; before that the permission is granted at
        // install, so true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Asks the user to open the system write-settings screen for this app. The answer returns to
     * onActivityResult under request code 50, which resumes the stored request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemId) {
        this.pendingPermissionRequest = ringtoneType;
        this.pendingPermissionItem = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the settings page for this app rather than
                                // the general list.
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev842139.app961336"));
                                startActivityForResult(permissionIntent, 50);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio521721.this.pendingPermissionRequest = -1;
                                Audio521721.this.pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio521721.this.pendingPermissionRequest = -1;
                        Audio521721.this.pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Gives the service the given playlist while keeping its current track. If the service holds a
     * playlist that neither is this.playlist nor contentEquals the new one, the method returns
     * early and the service is left untouched.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the isSame and contentEquals tests below.
                Playlist.ensureInitialized();
                if (!servicePlaylist.isSame(this.playlist)) {
                    if (!servicePlaylist.contentEquals(playlist)) {
                        return;
                    }
                    // The current track may have changed while the playlist was stored
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise that item is searched in the new playlist, first as an item
                    // and then by uri. Example: the service is at index 3 and item 3 is still
                    // current, so the new playlist is set to 3.
                    if (currentIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = playlist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOf(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index isValidIndex rejects, such as a failed search, leaves the new
                    // playlist's index unchanged.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied into the playlist also when it is the same
                // instance.
                playlist.playerState = audioService.getPlaybackState();
            }
            // Reached too when the service had no playlist, so the new one is given either way.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    private void applyThemeColor(int color) {
        // -1 means no foreground color was supplied; the toolbar theme's primary text color is
        // used. If that theme does not resolve, controlColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainThemeAttributes(this, toolbarTheme));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        // Without a toolbar theme the inactive tint equals controlColor; with one it comes from
        // getSecondaryTextColor.
        inactiveColor = this.controlColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainThemeAttributes(this, toolbarTheme), this.controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.controlColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat are dimmed here whatever their mode; the next updateModeIndicators
        // call sets the active tint again.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.controlColor);
        }
    }

    /**
     * Expands the refresh item's action view. Before the menu exists only startProgressPending is
     * set, and onCreateOptionsMenu picks it up.
     */
    private void startRefreshProgress() {
        boolean set = false;
        if (refreshMenuItem != null) {
            set = true;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        this.startProgressPending = !set;
    }

    /**
     * Builds a playlist without expandResources and hands it to the manager through
     * setCurrentPlaylist. The EXPAND intent then carries the four resource array ids; the manager
     * is to fill, save and answer with PLAYLIST_EXPANDED or ERROR. The spinner runs until one of
     * them arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev842139.app961336.Audio521721.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio521721_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id as in onCreate, so both build paths name the playlist alike.
        expander.playlistId = "Audio521721/playlist_6";
        expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio521721_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521721_track_files);
        expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521721_track_titles);
        expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521721_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521721_track_types);
        expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", "Audio521721_playlist.json");
        expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshProgress();
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist instance. Then it
     * restores the scroll position and carries out a pending auto-play once the service is bound.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // This activity is passed as the context and as both listeners, for track selection
            // and for context menus.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio521721);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistService = playlist.contentEquals(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or paused on another playlist,
                // so playback already running is not interrupted; the request is cleared either
                // way.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !isPlaylistService)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isPlaylistService = playlist.contentEquals(audioService.getPlaylist());
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !isPlaylistService)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets the playlist's index and reads the item through the adapter; a null item stops here. It
     * then gives the service this playlist and sends the play action with TRACK_INDEX. Without a
     * bound service nothing is sent.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev842139.app961336.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Nulled so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // When not bound yet, the same intent is used to bind; AudioServiceConnection then
            // refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also drops a spinner request that was waiting for the menu.
        startProgressPending = false;

    }

    /**
     * Share is shown as an action with its icon when showShareAction is set. Refresh is kept only
     * when needsRefresh, that is, for expandable playlists. refreshMenuItem is captured again on
     * every inflate, so a spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
     * a phone for the ringtone type; each failure shows a toast. Otherwise SetRingtoneService does
     * the work with the item, the playlist folder and the RingtoneManager type as extras.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        boolean hasExternalStorage = isExternalStorageMounted();
        if (!hasExternalStorage) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item != null) {
            if (item.mediaType.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                return;
            }
            boolean hasPhoneService = hasPhoneService();
            if (!hasPhoneService && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.mivorio.dev842139.app961336.SetRingtoneService.AUDIO_ITEM", item);
            serviceIntent.putExtra("com.mivorio.dev842139.app961336.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.mivorio.dev842139.app961336.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(serviceIntent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 is not a playlist position, so such items go to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        // In every group below, the item id is treated as a playlist position.
        int groupId = item.getGroupId();

        AudioItem audioItem = null;
        switch (groupId) {
            case 11: {
                // Download and play
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream()) {
                        // UniqueIds.next() gives each PendingIntent its own request code. With
                        // flags 0, an existing PendingIntent for an equal intent and request code
                        // would otherwise be handed back with its old extras.
                        int requestCode = UniqueIds.next();

                        Playlist playlist = this.playlist;
                        String trackTitle = audioItem.title;
                        // The play intent fired once the download ends. It carries the index, the
                        // player type, the playlist id, the manager's action prefix, the title
                        // when present, and a PendingIntent that loads the playlist file.
                        Intent intent = new Intent("com.mivorio.dev842139.app961336.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev842139.app961336.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYLIST_MANAGER_PREFIX", Audio521721_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev842139.app961336.extra.TITLE", trackTitle);
                        }
                        Intent loadPlaylistIntent = Audio521721_PlaylistManager.createLoadIntent(this, "Audio521721_playlist.json");
                        PendingIntent loadPI = PendingIntent.getService(this, UniqueIds.next(), loadPlaylistIntent, 0);
                        intent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYLIST_LOAD_INTENT", loadPI);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download is queued directly.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY true starts the service
                            // and carries the play PendingIntent.
                            if (audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.mivorio.dev842139.app961336.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mivorio.dev842139.app961336.extra.FROM_URI", audioItem.uri);
                                cacheServiceIntent.putExtra("com.mivorio.dev842139.app961336.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.mivorio.dev842139.app961336.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheServiceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Same checks as download and play, but nothing plays afterwards.
            case 12: {
                // Download
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream()) {
                        if (audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev842139.app961336.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app961336.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev842139.app961336.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling is done only while the cache service is bound.
            case 13: {
                if (this.playlist != null && audioCacheService != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 1 to 3 first need permission to write settings. Without it the write-settings
            // screen is requested, and onActivityResult resumes from the pending fields.
            case 1: {
                // Set ringtone
                if (this.ringtoneMenuEnabled) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                // Set notification sound
                if (this.notificationMenuEnabled) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                // Set alarm sound
                if (this.alarmMenuEnabled) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            // Shares the selected item's text as text/plain. An empty text falls back to
            // listening_to with the app name from AppName.getName.
            case 4: {
                // Share
                if (this.shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String nowPlayingText = buildNowPlayingText(selectedItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppName.getName(this, themeColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            // Starts the chosen row through playTrackAt, like a tap on the row.
            case 14:
            case 15: {
                // Play now
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();

                break;
            }
            // Stores the item and shows progress dialog 3; onPrepareDialog starts the fetch for
            // pendingTrackItem.
            case 6: {
                // Track info
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        this.pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Stop and pause act only on this playlist's current item while the service holds this
            // playlist's tracks; other positions do nothing.
            case 17: {
                // Stop
                if (audioService != null && this.playlist != null) {
                    boolean isPlaylistService = this.playlist.contentEquals(audioService.getPlaylist());
                    if (isPlaylistService && this.playlist.isCurrentItem(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            }
            case 16: {
                // Pause
                if (audioService != null && this.playlist != null) {
                    boolean isPlaylistService = this.playlist.contentEquals(audioService.getPlaylist());
                    if (isPlaylistService && this.playlist.isCurrentItem(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            case 18: {
                // Reset the playback position
                boolean resuming = false;
                // For the track playing from this playlist, playback also seeks to 0. For any
                // other track only the stored size is zeroed, and only with the cache service
                // bound. The list is redrawn when either happened.
                if (audioService != null && this.playlist != null) {
                    boolean isPlaylistService = this.playlist.contentEquals(audioService.getPlaylist());
                    if (isPlaylistService && this.playlist.isCurrentItem(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            this.audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                        }
                        resuming = true;
                    } else if (audioCacheService != null) {
                        this.audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                        resuming = true;
                    }
                    if (resuming) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly, or by a DELETE intent to the cache service when it
            // is not bound.
            case 19: {
                // Delete from cache
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            this.audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev842139.app961336.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app961336.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings screen. If permission is now granted and a request is waiting,
        // the ringtone flow restarts at the storage-permission step; if not, the request is
        // dropped.
        if (requestCode == 50) {
            boolean canSet = canWriteSettings();
            if (canSet) {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu groups from setRingtoneWithPermission. A grant calls
        // setRingtone with the mapped RingtoneManager type, so 3 becomes 4. An empty grantResults,
        // as when the request is interrupted, does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionItem, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionItem, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after any of the codes, granted or not.
        pendingPermissionRequest = -1;
        this.pendingPermissionItem = -1;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Inflates the control stub, wires the buttons, sets up the list and restores saved dialog and
     * title state. Then it gets the playlist: wait for a manager that is busy, ask for a load when
     * the arrays need expanding, or build the playlist from the arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio521721_activity_title);

        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's.
            musicControlStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlStub.inflate();
            if (musicControls == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The RecyclerView's own size does not depend on its rows, so row changes do not resize
        // it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        autoPlayPending = false;

        if (themeColor == -1) {
            themeColor = AppName.getResourceId(this);
        }
        boolean trackInfoPending = false;
        // Keys here must match those written in onSaveInstanceState. A pending track item counts
        // as pending info too, which makes the playlist load below use age 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }
            this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();

        if (intent != null) {
            // -1 when absent; refreshAdapter or AudioServiceConnection consumes it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // While the manager is already loading or expanding, no new request is sent. On a fresh
        // start the expandable flag is worked out here; after recreation it comes from the saved
        // state.
        if (Audio521721_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableEntry(this, R.array.Audio521721_track_types,
                        R.array.Audio521721_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio521721_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.hasExpandableEntry(this, R.array.Audio521721_track_types,
                    R.array.Audio521721_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // 86400000 ms, a day, normally; 0 when track info was being fetched or shown
                // before recreation.
                long maxAge = trackInfoPending ? 0 : 86400000;
                if (showingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylistIfStale(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio521721/playlist_6";
                expander = expander.expandResources(this, R.array.Audio521721_track_files,
                        R.array.Audio521721_track_titles,
                        R.array.Audio521721_track_descriptions,
                        R.array.Audio521721_track_types);
                expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, contentAdLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists go through the manager, so only they need catching up. The
        // receivers were off while stopped, so the manager's status is read directly.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio521721_PlaylistManager.getStatus(this);
            // EXPANDED starts a new expansion; SAVED reloads with the same 86400000 ms age as
            // onCreate. Other statuses send nothing.
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Start loading the playlist
                long maxAge = 86400000;
                loadPlaylistIfStale(maxAge);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, contentAdLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list position and player state each time the screen leaves the foreground.
        saveListPosition();
        retainedOnConfigChange = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedOnConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the open dialog only while it is meant to be showing;
        // otherwise the last stored offset stays as it was.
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * One connection object each, so the unbindService calls in onStop match the binds in onStart.
     */
    private ServiceConnection serviceConnection = new AudioServiceConnection();
    private ServiceConnection cacheServiceConnection = new AudioCacheServiceConnection();

    /**
     * Binds the audio service unless bound or binding, binds the cache service, registers the
     * three receivers with the local broadcast manager, and draws the controls. onStop undoes each
     * step.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and PLAYER_TYPE reach the service only through onBind, since
            // bindService does not call onStartCommand.
            Intent service = new Intent("com.mivorio.dev842139.app961336.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev842139.app961336.extra.PLAYER_TYPE", 0);

            bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            String[] actions = new String[]{
                    "com.mivorio.dev842139.app961336.broadcast.STATE_CHANGED",
                    "com.mivorio.dev842139.app961336.broadcast.NOW_PLAYING_TEXT_CHANGED",
                    "com.mivorio.dev842139.app961336.broadcast.POSITION_CHANGED",
                    "com.mivorio.dev842139.app961336.broadcast.TRACK_CHANGED",
                    "com.mivorio.dev842139.app961336.broadcast.ERROR"
            };
            IntentFilter intentFilter = new IntentFilter(actions[0]);
            for (int i = 1; i < actions.length; i++) {
                intentFilter.addAction(actions[i]);
            }

            // A filter may list categories an intent lacks, so broadcasts sent without any
            // category still match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            String[] actions = new String[]{
                    "com.mivorio.dev842139.app961336.SetRingtoneService.RINGTONE_SET",
                    "com.mivorio.dev842139.app961336.SetRingtoneService.ERROR"
            };
            IntentFilter intentFilter = new IntentFilter(actions[0]);
            for (int i = 1; i < actions.length; i++) {
                intentFilter.addAction(actions[i]);
            }

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            String[] actions = new String[]{
                    "com.mivorio.dev842139.app961336.Audio521721.PlaylistManager.broadcast.PLAYLIST_LOADED",
                    "com.mivorio.dev842139.app961336.Audio521721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                    "com.mivorio.dev842139.app961336.Audio521721.PlaylistManager.broadcast.PLAYLIST_SAVED",
                    "com.mivorio.dev842139.app961336.Audio521721.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                    "com.mivorio.dev842139.app961336.Audio521721.PlaylistManager.broadcast.ERROR"
            };
            IntentFilter intentFilter = new IntentFilter(actions[0]);
            for (int i = 1; i < actions.length; i++) {
                intentFilter.addAction(actions[i]);
            }

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Drawn before the service connects, so it first shows the idle state.
        updatePlaybackUi();
    }

    /**
     * Called each time a managed dialog is shown. For 2 it copies the track info fields into the
     * view and hides each section whose text is empty; for 3 it starts the metadata fetch that
     * fits pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = "";
                        // An empty title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    View artistText = this.trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            ((TextView) artistText).setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    View albumText = this.trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null && trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            ((TextView) albumText).setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);

                        }
                    }
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    View yearText = this.trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null && trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            ((TextView) yearText).setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);

                        }
                    }
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    View shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            ((TextView) shoutcastText).setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);

                        }
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    View descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            ((TextView) descriptionText).setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);

                        }
                    }
                }
            }
            break;
            case 3: {
                final AudioItem audioItem = this.pendingTrackItem;
                if (audioItem != null) {
                    // A live stream is fetched with Downloader unless hasNewHtml is false for its
                    // uri; then dialog 2 opens straight away without stream data.
                    if (audioItem.mediaType.isLiveStream()) {
                        boolean startNewTask = hasNewHtml(audioItem.uri);
                        if (startNewTask) {
                            this.pendingTrackItem = audioItem;

                            Downloader task = new Downloader(new Audio521721_DownloadCallback(this, audioItem));

                            metadataTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackResult.empty());
                        }
                        return;
                    }
                    this.pendingTrackItem = audioItem;
                    TrackInfoCallback listener = new Audio521721_TrackInfoCallback(this, audioItem);
                    // Assets are opened by path; with a folder "Audio521721" and uri "a.mp3" the
                    // path is "Audio521721/a.mp3". If opening fails, the fetch state is cleared
                    // and a posted runnable shows what the item itself holds.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;
                        try {
                            String fileName = audioItem.uri;
                            // Before the playlist arrives, as after a turn, its folder is the screen's name.
                            String path = playlist != null ? playlist.folder : getClass().getSimpleName();
                            String assetPath = path != null && !"".equals(path) ? path + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio521721_ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                        return;
                    }
                    // Every other item goes through HtmlInfoTask with its uri.
                    HtmlInfoTask fileTask = new HtmlInfoTask(listener);
                    metadataTask = fileTask;
                    fileTask.execute(new String[]{audioItem.uri});
                } else {
                    // With no pending item, for example after recreation, the progress dialog is
                    // dropped in a posted step after this prepare pass, and a toast says that no
                    // info could be had.
                    if (handler != null) {
                        handler.post(new Audio521721_TrackInfoErrorRunnable(this));
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Built once per id by the managed-dialog system and reused until removeDialog. Dialog 2 keeps
     * its view in trackInfoView for onPrepareDialog. Dialog 3's cancel stops the fetch and removes
     * the dialog, so the next show builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio521721.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio521721.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }

                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }


    /**
     * Play gives the service this playlist and its current index. Pause and stop go straight to
     * the service. Previous and next go to the service only when it plays this playlist; otherwise
     * they move this playlist's index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        if (view.getId() == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(playlist);
                this.audioService.startIndex = 0;
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // With no playlist, index 0 is sent.
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev842139.app961336.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
                return;
            }

        } else if (view.getId() == R.id.pause) {
            if (this.audioService != null) {
                Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this,
                        this.audioService.getClass());
                startService(pauseIntent);
            }
            return;
        } else if (view.getId() == R.id.stop) {
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass());
                startService(stopIntent);
            }
            return;

        } else if (view.getId() == R.id.prev) {

            // isPlayingThisPlaylist implies audioService is non-null, so the intent below can use
            // it.
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (isPlayingThisPlaylist) {
                Intent playPrevIntent = new Intent(this.audioService.getPrevAction(), null, this,
                        this.audioService.getClass());
                startService(playPrevIntent);
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio521721.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;

        } else if (view.getId() == R.id.next) {
            boolean isPlayingThisPlaylist = this.isPlayingThisPlaylist();
            if (isPlayingThisPlaylist) {
                Intent playNextIntent = new Intent(this.audioService.getNextAction(), null, this,
                        this.audioService.getClass());
                startService(playNextIntent);
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio521721.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else if (view.getId() == R.id.indicator_shuffle) {
            // Toggle mode
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (view.getId() == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each with its own
            // toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }

            return;
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sweep, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio521721_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A connection still binding is unbound too, since the bindService call already registered
        // it.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;

        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            // With audioCacheService null, the context-menu downloads and deletions send intents
            // instead until the next bind.
            audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Nulled so the lazy lookups run again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels a running fetch and drops the service reference; unbinding has already happened
        // in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background color; the controls keep theirs. The foreground always goes to
        // applyThemeColor, where -1 again means the toolbar theme's colors.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Updates bar and time from getPosition, then reposts itself after 1000 ms while the service
     * plays. The loop ends when playback stops or pauses, or when onStop has nulled seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            SeekBar bar = seekBar;
            if (bar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    bar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    bar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    bar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Checks the submenu items that match the current modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks shuffle on; any repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Shuffle items apply even without a playlist and leave handled false, so the superclass
        // also sees them; repeat items need a playlist.
        switch (item.getItemId()) {

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                // Answers with the no-current-track toast every time.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String nowPlayingText = "";
                // A prepared service supplies the text and, for a shareable item, its uri.
                // Otherwise the playlist's current item is used, and an empty result falls back to
                // the app name from AppName.getName.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getTrackTitle();
                    // The no-track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isWebLink()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText = nowPlayingText + " ";
                            }
                            nowPlayingText = nowPlayingText + currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getItem();
                    nowPlayingText = buildNowPlayingText(currentItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppName.getName(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position first, then expands again from the resource arrays,
                // with the spinner running until EXPANDED or ERROR arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            default:
                break;

        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
