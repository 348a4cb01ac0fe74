/*
 * Shows one fixed playlist of audio tracks in a RecyclerView, with play, pause, previous, next,
 * shuffle and repeat controls. Playback goes to a bound AudioService and downloads go to a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or loaded and
 * expanded by the Audio521730_PlaylistManager service; its results come back as local broadcasts
 * to PlaylistManagerReceiver and are handed over through the manager's static current playlist.
 * onStart binds both services and registers three receivers, and onStop saves, cancels the cache
 * sweep, unbinds and unregisters; the callbacks in between share the playlist, audioService and
 * audioCacheService fields. Each track's context menu offers info, ringtone, notification and
 * alarm sounds, sharing, playback and cache actions. The sound actions pass through a
 * WRITE_SETTINGS step and a storage permission step, and pendingRequestType and
 * pendingRequestTrack carry the choice across those asynchronous prompts.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener for the control buttons, plus both PlaylistAdapter listener
 * interfaces. refreshPlaylistAdapter passes this activity to the adapter as both listeners, so row
 * taps arrive in onTrackSelected and long presses arrive in onCreateTrackContextMenu.
 */
@SuppressWarnings("deprecation")
public class Audio521730 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it
     * whether the current theme is "material".
     */
    private static MivorioActivity.ThemeHelper navigationHelper
            = new MivorioActivity.ThemeHelper();
    private static boolean logEnabled = true;

    /**
     * Set only in onToolbarSwatchReady, and only when the swatch gives a real color (not -1); it
     * then becomes the background of the music_controls container.
     */
    private int toolbarColor;
    /**
     * Lower-cases "Audio" and appends the suffix, so it always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase()+"_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev842139.app961336.R.string.Audio521730_activity_title);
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
     * -1 means not resolved yet. onCreate replaces it once with AppName.getResourceId, and both
     * share paths pass it to AppName.getName for the fallback text.
     */
    int defaultColor = -1;

    /**
     * Returns a list with the names of the activity's parent classes.
     * @return The list with the names of the activity's parent classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev842139.app961336.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        // The up navigation to a parent screen is offered only while the "material" theme is
        // active.
        return navigationHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Created and registered in onStart only while null, then unregistered and set back to null in
     * onStop. This keeps exactly one registration between each start and stop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * These three codes do three jobs: they are request codes for
     * ActivityCompat.requestPermissions, they are the values held in pendingRequestType, and
     * onRequestPermissionsResult maps them back to RingtoneManager types. They must stay distinct
     * from each other and from any code the superclass handles in that method's default branch.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_PERMISSION_REQUEST = 3;

    /**
     * The request code to use when requesting WRITE_SETTINGS permission.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Returns the label to use when setting audio as ringtone, notification sound, or alarm.
     * @param ringtoneType The type of sound to set.
     * @return The label to use in messages.
     */
    private String getSetRingtoneLabel(int ringtoneType) {
        // Maps a RingtoneManager type to its label string; any other value throws
        // IllegalArgumentException. setAsRingtone calls it only while building error messages, so
        // a bad type fails there and not earlier.
        int stringRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringRes = com.mivorio.dev842139.app961336.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringRes = com.mivorio.dev842139.app961336.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringRes = com.mivorio.dev842139.app961336.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+String.valueOf(ringtoneType));
        }
        return getString(stringRes);
    }


    /**
     * BroadcastReceiver for the SetRingtoneService service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onStart admits two actions here: RINGTONE_SET and ERROR.
            String action = intent.getAction();
            if (!"com.mivorio.dev842139.app961336.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app961336.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Holds Environment.MEDIA_MOUNTED. isExternalStorageMounted compares the current state to it
     * exactly, so a read-only mount (MEDIA_MOUNTED_READ_ONLY) counts as not mounted.
     */
    private static final String EXTERNAL_STORAGE_MOUNTED
            = Environment.MEDIA_MOUNTED;

    /**
     * Returns true if external storage is mounted.
     * @return True if external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return EXTERNAL_STORAGE_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Invokes the service to set the selected track as the ringtone, notification sound, or alarm.
     * @param trackIndex The index of the track in the playlist.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // The checks run in a fixed order: storage, playlist, item, live stream, telephony. The
        // first one to fail shows a long toast and nothing more happens. SetRingtoneService starts
        // only when every check passes. For example, on a device without telephony,
        // TYPE_NOTIFICATION passes all checks, while TYPE_RINGTONE stops at the "unable to set
        // ringtone on wifi" toast.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(com.mivorio.dev842139.app961336.R.string.unable_to_set_no_external_storage, getSetRingtoneLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
        else if (playlist == null) {
            Toast.makeText(this, com.mivorio.dev842139.app961336.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            // An out-of-range index yields null here rather than reaching getItem, and then takes
            // the "could not get item" toast.
            AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
            if (item == null) {
                Toast.makeText(this, com.mivorio.dev842139.app961336.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else if (item.mediaType.isLiveStream()) {
                Toast.makeText(this,
                        getString(com.mivorio.dev842139.app961336.R.string.unable_to_set_live_stream, getSetRingtoneLabel(ringtoneType)),
                        Toast.LENGTH_LONG).show();
            }
            else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, com.mivorio.dev842139.app961336.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
                // The service gets the AudioItem itself (onCreate reads this type back with
                // getParcelable, so it is a Parcelable), the playlist folder and the
                // RingtoneManager type. The result returns as a RINGTONE_SET or ERROR broadcast.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev842139.app961336.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev842139.app961336.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev842139.app961336.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        }
    }

    /**
     * Returns true if this device has a telephony system.
     * @return True if this device has a telephony system.
     */
    private boolean hasPhone() {
        // A null TelephonyManager counts as having a phone. Only a device that reports
        // PHONE_TYPE_NONE is treated as phoneless, so the ringtone entry is hidden only when the
        // device states it has no phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The adapter position is used unchanged as the playlist index and as every entry's item
        // id. onContextItemSelected reads the track back from getItemId and the action from
        // getGroupId. A null playlist or an out-of-range position leaves the menu empty.
        int index = position;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, index, 0,
                        com.mivorio.dev842139.app961336.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev842139.app961336.R.string.audio_context_menu_title);
            }
            // Only the ringtone entry also needs telephony; the notification and alarm entries
            // depend on their flags alone.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(CONTEXT_GROUP_RINGTONE, index, 0,
                        com.mivorio.dev842139.app961336.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, index, 0,
                        com.mivorio.dev842139.app961336.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_GROUP_ALARM, index, 0,
                        com.mivorio.dev842139.app961336.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, index, 0,
                        com.mivorio.dev842139.app961336.R.string.audio_context_menu_share);
            }
            // The playback and download entries, each under the conditions that
            // onContextItemSelected checks for its group.
            if (audioItem != null) {
                menu.add(CONTEXT_GROUP_PLAY, index, 0, com.mivorio.dev842139.app961336.R.string.audio_context_menu_play);
                // True when the service holds a playlist with the same contents and this index is
                // that playlist's current item. Pause and stop are offered only then, and their
                // handlers check the same three conditions again when an entry is picked.
                boolean servicePlaysTrack = audioService != null
                        && playlist.contentEquals(audioService.getPlaylist()) && playlist.isCurrentItem(index);
                if (servicePlaysTrack) {
                    menu.add(CONTEXT_GROUP_PAUSE, index, 0, com.mivorio.dev842139.app961336.R.string.audio_context_menu_pause);
                    menu.add(CONTEXT_GROUP_STOP, index, 0, com.mivorio.dev842139.app961336.R.string.audio_context_menu_stop);
                }
                // Restart appears when the service is bound and either it is on this track or the
                // cache service is bound. These match the two branches of the rewind handler,
                // which seeks only in the first case and otherwise just resets the cached size.
                if (audioService != null && (servicePlaysTrack || audioCacheService != null)) {
                    menu.add(CONTEXT_GROUP_REWIND_TO_BEGINNING, index, 0, com.mivorio.dev842139.app961336.R.string.audio_context_menu_restart);
                }
                // Both cache entries need a downloadable item that is not a live stream; the CACHE
                // and DOWNLOAD_AND_PLAY handlers check the same two conditions before acting.
                if (audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream()) {
                    menu.add(CONTEXT_GROUP_CACHE, index, 0, com.mivorio.dev842139.app961336.R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_GROUP_DOWNLOAD_AND_PLAY, index, 0, com.mivorio.dev842139.app961336.R.string.audio_context_menu_download);
                }
                if (audioCacheService != null) {
                    menu.add(CONTEXT_GROUP_DELETE_AND_STREAM, index, 0, com.mivorio.dev842139.app961336.R.string.audio_context_menu_cancel_download);
                }
                // The delete entry is added for every non-null item whatever its cache state. Its
                // handler works with or without a bound cache service, because it falls back to a
                // DELETE intent.
                menu.add(CONTEXT_GROUP_REMOVE_FROM_CACHE, index, 0, com.mivorio.dev842139.app961336.R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Id to use for context menu items in the CONTEXT_GROUP_CACHE group.
     */
    private static final int CONTEXT_GROUP_CACHE = 11;

    /**
     * Id to use for context menu items in the CONTEXT_GROUP_DOWNLOAD_AND_PLAY group.
     */
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 12;

    /**
     * Id to use for context menu items in the CONTEXT_GROUP_DELETE_AND_STREAM group.
     */
    private static final int CONTEXT_GROUP_DELETE_AND_STREAM = 13;

    /**
     * Id to use for context menu items in the CONTEXT_GROUP_PLAY group.
     */
    private static final int CONTEXT_GROUP_PLAY = 14;

    /**
     * Id to use for context menu items in the CONTEXT_GROUP_PLAY_AFTER_DOWNLOADING group.
     */
    private static final int CONTEXT_GROUP_PLAY_AFTER_DOWNLOADING = 15;

    /**
     * Id to use for context menu items in the CONTEXT_GROUP_PAUSE group.
     */
    private static final int CONTEXT_GROUP_PAUSE = 16;

    /**
     * Id to use for context menu items in the CONTEXT_GROUP_STOP group.
     */
    private static final int CONTEXT_GROUP_STOP = 17;

    /**
     * Id to use for context menu items in the CONTEXT_GROUP_REWIND_TO_BEGINNING group.
     */
    private static final int CONTEXT_GROUP_REWIND_TO_BEGINNING = 18;

    /**
     * Id to use for context menu items in the CONTEXT_GROUP_REMOVE_FROM_CACHE group.
     */
    private static final int CONTEXT_GROUP_REMOVE_FROM_CACHE = 19;

    /**
     * Id to use for context menu items in the CONTEXT_GROUP_RINGTONE group.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;

    /**
     * Id to use for context menu items in the CONTEXT_GROUP_NOTIFICATION_SOUND group.
     */
    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;

    /**
     * Id to use for context menu items in the CONTEXT_GROUP_ALARM group.
     */
    private static final int CONTEXT_GROUP_ALARM = 3;
    /**
     * The share group is handled only while shareEnabled is true, both when the menu is built and
     * when an entry is picked.
     */
    private static final int CONTEXT_GROUP_SHARE = 4;

    /**
     * Id to use for context menu items in the CONTEXT_GROUP_TRACK_INFO group.
     */
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;

    /**
     * Builds "title (artist, album, year)", leaving out missing parts and their separators, adds
     * the uri for web links, and wraps the result in the listening_to format. For example, title
     * "Song", no artist, album "LP", year "1999" gives "Song (LP, 1999)". A null item formats an
     * empty argument.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses appear only when at least one of artist, album and year is
                // present. Each ", " goes only between parts that are present, so a year alone
                // gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The title branch guarantees text is non-empty here, so web links always get a
                // single space before the uri.
                if (item.isWebLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // With no title, the uri alone is used. Artist, album, year and the web-link check
                // are all skipped in this branch.
                if (item.uri != null && item.uri.length() > 0) {
                    text += item.uri;
                }
            }
        }
        return getString(com.mivorio.dev842139.app961336.R.string.listening_to, text);
    }

    /**
     * These carry the chosen action (1 to 3) and the track index across the rationale dialog, the
     * system settings screen and the permission callback, with -1 meaning nothing pending. Every
     * way out resets both: grant, deny, cancel, the settings result and the permission result.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * with back or a touch outside goes to the cancel listener instead, so both listeners must
     * clear any pending state.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The pending fields are stored first, because the rationale dialog and the system prompt both
     * finish later in callbacks that read them. If the permission is already granted, the code
     * maps straight to a type and clears the fields; for example, code 2 leads to setAsRingtone
     * with TYPE_NOTIFICATION.
     */
    private void requestStoragePermissionAndSet(int ringtoneType, int trackIndex) {
        pendingRequestType = ringtoneType;
        pendingRequestTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system asks for one. Its positive button
            // then makes the same request, using the stored pendingRequestType as the request
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(com.mivorio.dev842139.app961336.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio521730.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });
            }
            else {
                // The request code is ringtoneType, which is one of 1 to 3, and
                // onRequestPermissionsResult switches on it to choose the RingtoneManager type.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        }
        else {
            // An unknown code falls through without acting, but the pending fields are still
            // cleared below.
            switch (ringtoneType) {
                case SET_RINGTONE_PERMISSION_REQUEST:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_PERMISSION_REQUEST:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_PERMISSION_REQUEST:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Returns true is the app is allowed to write settings.
     * @return True is the app is allowed to write settings.
     */
    private boolean canWriteSettings() {
        // Before API 23 (M), WRITE_SETTINGS has no runtime check, so true is returned. From M on,
        // Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * Stores the pending choice, then explains the need in a dialog. The positive button opens the
     * system write-settings screen with request code 50; onActivityResult picks up from there and
     * passes the still-pending choice on to requestStoragePermissionAndSet.
     */
    private void requestSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRequestType = ringtoneType;
        pendingRequestTrack = trackIndex;
        showPermissionDialog(getString(com.mivorio.dev842139.app961336.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri names this app, so the settings screen opens on
                                // its entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app961336"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is judged by calling canWriteSettings again, not by resultCode. Only when both
        // pending fields are set does the flow go on to the storage step; a refusal clears them.
        // super runs for every request code.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    requestStoragePermissionAndSet(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index set in onCreateTrackContextMenu, and -1 marks an item
        // this code did not create. Unknown groups also go to super. Every handled group returns
        // true, even when its checks stop it from doing anything.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // pendingTrackInfoItem must be set before showDialog, because onPrepareDialog for
            // DOWNLOAD_TRACK_DIALOG reads that field to decide which fetch to start.
            case CONTEXT_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DOWNLOAD_TRACK_DIALOG);
                    }
                }
                break;

            // The three sound actions share one order: WRITE_SETTINGS first, through the settings
            // screen and onActivityResult if needed, then the storage permission, through
            // onRequestPermissionsResult if needed, and finally setAsRingtone.
            case CONTEXT_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(SET_RINGTONE_PERMISSION_REQUEST, trackIndex);
                    }
                    else {
                        requestSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, trackIndex);
                    }

                }
                break;

            case CONTEXT_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(SET_NOTIFICATION_PERMISSION_REQUEST, trackIndex);
                    }
                    else {
                        requestSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST, trackIndex);
                    }
                }
                break;

            case CONTEXT_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(SET_ALARM_PERMISSION_REQUEST, trackIndex);
                    }
                    else {
                        requestSettingsPermission(SET_ALARM_PERMISSION_REQUEST, trackIndex);
                    }
                }
                break;

            // Builds a text/plain ACTION_SEND from describeTrack. A missing playlist or item gives
            // an error toast and no intent, and empty text falls back to the app name in the
            // listening_to format.
            case CONTEXT_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    int errMsgId = 0;
                    if (playlist == null) {
                        errMsgId = com.mivorio.dev842139.app961336.R.string.error_no_playlist;
                    } else {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem == null) {
                            errMsgId = com.mivorio.dev842139.app961336.R.string.error_could_not_get_selected_item;
                        } else {
                            String text = describeTrack(selectedItem);
                            if (text.length() == 0) {
                                text = getString(com.mivorio.dev842139.app961336.R.string.listening_to,
                                        AppName.getName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                    }
                    if (errMsgId != 0) {
                        Toast.makeText(this, errMsgId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Builds a PLAY intent for AudioService carrying the track index, player type 0,
            // playlist id, manager prefix, title and a PendingIntent that reloads the playlist
            // file. That PLAY intent is wrapped in a PendingIntent and handed to the cache service
            // to fire once the download ends, since autoplay is true.
            case CONTEXT_GROUP_CACHE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null
                            && trackItem.isDownloadable()
                            && !trackItem.mediaType.isLiveStream()) {
                        // Each PendingIntent gets its own request code from UniqueIds.next(). With
                        // flags 0, a PendingIntent matching an earlier one would be reused with
                        // the earlier extras. Separate codes keep this playback intent and the
                        // playlist load intent below from replacing one another.
                        int cacheIntentId = UniqueIds.next();
                        Playlist currentPlaylist = playlist;
                        String audioItemName = trackItem.title;
                        Intent cacheIntent = new Intent("com.mivorio.dev842139.app961336.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        cacheIntent.putExtra("com.mivorio.dev842139.app961336.extra.TRACK_INDEX",
                                trackIndex);
                        cacheIntent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            cacheIntent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        cacheIntent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio521730_PlaylistManager.getActionPrefix());
                        if (audioItemName != null && !audioItemName.isEmpty()) {
                            cacheIntent.putExtra("com.mivorio.dev842139.app961336.extra.TITLE", audioItemName);
                        }
                        // The load intent names the same file that savePlaylist writes and
                        // loadPlaylist reads.
                        Intent intentToLoadPlaylist = Audio521730_PlaylistManager.createLoadIntent(this, "Audio521730_playlist.json");
                        PendingIntent pi = PendingIntent.getService(this, UniqueIds.next(), intentToLoadPlaylist, 0);
                        cacheIntent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYLIST_LOAD_INTENT", pi);
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, cacheIntentId, cacheIntent, 0);
                        // A null autoPlayIntent leads to the error toast instead of starting a
                        // download.
                        if (autoPlayIntent != null) {
                            // When the cache service is bound it gets a direct call. Otherwise a
                            // DOWNLOAD intent with the uri, AUTOPLAY true and the PendingIntent
                            // starts AudioCacheService, so the request still works before binding
                            // completes.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(trackItem.uri,
                                        false,
                                        true,
                                        autoPlayIntent);
                            } else {
                                Intent cacheServiceIntent;
                                cacheServiceIntent = new Intent("com.mivorio.dev842139.app961336.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mivorio.dev842139.app961336.extra.FROM_URI", trackItem.uri);
                                cacheServiceIntent.putExtra("com.mivorio.dev842139.app961336.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.mivorio.dev842139.app961336.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                startService(cacheServiceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    com.mivorio.dev842139.app961336.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // A plain download. The unbound path sends AUTOPLAY false and no PendingIntent.
            case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null
                            && trackItem.isDownloadable()
                            && !trackItem.mediaType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri);
                        } else {
                            Intent cacheIntent;
                            cacheIntent = new Intent("com.mivorio.dev842139.app961336.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev842139.app961336.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev842139.app961336.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Acts only while the cache service is bound and has no intent fallback. This matches
            // the menu, which shows this entry only when audioCacheService is non-null.
            case CONTEXT_GROUP_DELETE_AND_STREAM:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            // Removes the downloaded file by a direct call when bound, or else by starting
            // AudioCacheService with the DELETE action and the item's uri.
            case CONTEXT_GROUP_REMOVE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(trackItem.uri);
                        } else {
                            Intent cacheIntent;
                            cacheIntent = new Intent("com.mivorio.dev842139.app961336.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev842139.app961336.extra.FROM_URI", trackItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Both play groups go through playTrack, which sets the current index and asks the
            // service to play.
            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_PLAY_AFTER_DOWNLOADING:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // The menu's conditions are checked again when the entry is picked. startIndex and
            // autoStart are reset before the pause action is sent to the service's own class.
            case CONTEXT_GROUP_PAUSE:
                if (audioService != null
                        && playlist != null
                        && playlist.contentEquals(audioService.getPlaylist())
                        && playlist.isCurrentItem(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case CONTEXT_GROUP_STOP:
                if (audioService != null
                        && playlist != null
                        && playlist.contentEquals(audioService.getPlaylist())
                        && playlist.isCurrentItem(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // If the service is on this track, it seeks to 0 and the cached size is reset.
            // Otherwise only the cached size is reset, and only when the cache service is bound.
            // The list is redrawn only after one of these happened.
            case CONTEXT_GROUP_REWIND_TO_BEGINNING:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.contentEquals(audioService.getPlaylist())
                            && playlist.isCurrentItem(trackIndex)) {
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
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Reads "listIndex", written by saveListState, from this activity's private preferences
     * (getPreferences is per activity). The default 0 scrolls to the top.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * Set when progress was asked for before the menu existed. onCreateOptionsMenu replays it, and
     * it survives rotation through the saved instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for an expandable playlist; onCreateOptionsMenu keeps the refresh item only when
     * this is true.
     */
    private boolean needRefreshAction;

    /**
     * Expands the refresh item's action view. If the menu has not been created yet, which is the
     * case during onCreate, it sets startProgressWhenReady so that onCreateOptionsMenu does it
     * later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu item is not available yet; show progress once it is.
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even when there is no menu item, so a later onCreateOptionsMenu will not
     * expand it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * Sets the builder's playlist as the manager's current playlist, then starts the manager with
     * EXPAND, the four resource array ids, the file name and save-after-expanding. The result
     * returns as PLAYLIST_EXPANDED, and the progress action stays up until then or until an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app961336.Audio521730.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio521730_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id string is used in onCreate's direct build, so both paths give the playlist
        // one id.
        expander.playlistId = "Audio521730/playlist_11";
        expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio521730_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev842139.app961336.R.array.Audio521730_track_files);
        intent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev842139.app961336.R.array.Audio521730_track_titles);
        intent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivorio.dev842139.app961336.R.array.Audio521730_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev842139.app961336.R.array.Audio521730_track_types);
        intent.putExtra(FILE_NAME_EXTRA, "Audio521730_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Does nothing until onCreate has found recyclerView. The first call creates the adapter with
     * this activity as context and both listeners; later calls only swap the playlist. It then
     * restores the scroll position and handles any pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    com.mivorio.dev842139.app961336.R.layout.audio_list_row_audio521730));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            // autoPlayTrack from the launching intent wins over playOnStart. Each flag is cleared
            // after one attempt, whether or not it played. For example, if the service is paused
            // on this same playlist, mustStart is true and serviceActive is false, so nothing
            // plays but both flags are still cleared.
            if (autoPlayTrack >= 0) {
                boolean mustStart = playlist.contentEquals(audioService.getPlaylist());
                boolean serviceActive = (audioService.isBuffering()
                        || audioService.isPaused() && !mustStart);
                if (serviceActive) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playOnStart = false;
            }
            else if (playOnStart) {
                boolean mustStart = playlist.contentEquals(audioService.getPlaylist());
                boolean serviceActive = (audioService.isBuffering()
                        || audioService.isPaused() && !mustStart);
                if (serviceActive) {
                    playTrack(0);
                }
                playOnStart = false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev842139.app961336.R.string.Audio521730_activity_title);

        // With NO_ID the inflated root keeps the id from its own layout. If inflation gives no
        // view, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(com.mivorio.dev842139.app961336.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(com.mivorio.dev842139.app961336.R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields; updatePlayPauseButtons repeats the same
        // lookup if they are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev842139.app961336.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev842139.app961336.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton) findViewById(com.mivorio.dev842139.app961336.R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(com.mivorio.dev842139.app961336.R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(com.mivorio.dev842139.app961336.R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(com.mivorio.dev842139.app961336.R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        // This gets the Recycler view from the XML file.
        recyclerView = (RecyclerView)findViewById(com.mivorio.dev842139.app961336.R.id.recycler);
        // Tells the RecyclerView that changes to the adapter's contents do not change its own
        // size.
        recyclerView.setHasFixedSize(true);

        // Now we create the Layout Manager for the Recycler view.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while the field is still -1.
        if (defaultColor == -1) {
            defaultColor = AppName.getResourceId(this);
        }

        boolean showingInfo;
        // Restores the track-info state, status text, refresh flags and the expandable flag under
        // the same keys onSaveInstanceState writes. showingInfo also becomes true when a fetch was
        // pending, which changes the maxAge chosen below.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track requested. refreshPlaylistAdapter or onServiceConnected uses it,
            // whichever first sees both the playlist and the service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playOnStart = false;
        // When the manager is idle: an expandable playlist is loaded from the saved file, and a
        // fixed one is built right away from the resource arrays and put in the list.
        if (!Audio521730_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableEntry(this,
                    com.mivorio.dev842139.app961336.R.array.Audio521730_track_types,
                    com.mivorio.dev842139.app961336.R.array.Audio521730_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is 1000*60*60*24 = 86,400,000 ms. If the info dialog was open or
                // pending, 0 is passed instead.
                long maxAge = showingTrackInfo || showingInfo ? 0 : (1000L * 60 * 60 * 24);
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio521730/playlist_11";
                Playlist.PlaylistExpander builder = expander.expandResources(
                        this,
                        com.mivorio.dev842139.app961336.R.array.Audio521730_track_files,
                        com.mivorio.dev842139.app961336.R.array.Audio521730_track_titles,
                        com.mivorio.dev842139.app961336.R.array.Audio521730_track_descriptions,
                        com.mivorio.dev842139.app961336.R.array.Audio521730_track_types);
                builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // The manager is already busy, so no new request is sent. A fresh start recomputes the
            // expandable flag, while a restored one keeps the saved flags. If an expansion is
            // running, progress is shown again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableEntry(this,
                        com.mivorio.dev842139.app961336.R.array.Audio521730_track_types,
                        com.mivorio.dev842139.app961336.R.array.Audio521730_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio521730_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Make sure we can change volume of the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Enable ads.
        AdHelper.loadInto(this,
                (LinearLayout)findViewById(com.mivorio.dev842139.app961336.R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the display's current rotation in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take its colors from the toolbar_theme attribute;
        // onToolbarSwatchReady may apply them again later.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Enable ads.
        AdHelper.loadInto(this,
                (LinearLayout) findViewById(com.mivorio.dev842139.app961336.R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev842139.app961336.R.menu.audio_list_options_menu, menu);
        // If share is enabled it is shown as an action when there is room and gets the share icon;
        // otherwise the item is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(com.mivorio.dev842139.app961336.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareMenuItem.setIcon(com.mivorio.dev842139.app961336.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.mivorio.dev842139.app961336.R.id.share);
        }
        // The refresh item is kept only for an expandable playlist. Its reference is cached for
        // showRefreshAction and hideRefreshAction, and any progress that was asked for earlier is
        // replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev842139.app961336.R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev842139.app961336.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Sets the manager's current playlist before starting SAVE, the same order used in
     * expandPlaylist. PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app961336.Audio521730.PlaylistManager.action.SAVE", null, this, Audio521730_PlaylistManager.class);
        intent.putExtra(FILE_NAME_EXTRA, "Audio521730_playlist.json");
        Audio521730_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configRetained;
    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position, player state and current index each time the activity pauses.
        saveListState();
        configRetained = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item that matches the stored shuffle and repeat modes each time the
        // menu is about to be shown.
        MenuItem shuffleMenuItem = menu.findItem(com.mivorio.dev842139.app961336.R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleItem;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItem = shuffleMenu.findItem(com.mivorio.dev842139.app961336.R.id.shuffle_mode_off);
                }
                else {
                    shuffleItem = shuffleMenu.findItem(com.mivorio.dev842139.app961336.R.id.shuffle_mode_on);
                }
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        shuffleMenuItem = menu.findItem(com.mivorio.dev842139.app961336.R.id.repeat_mode);
        if (shuffleMenuItem != null) {
            SubMenu repeatMenu = shuffleMenuItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem repeatItem;
                // Any repeat mode outside the three known ones checks the "off" item.
                switch (getRepeatMode()) {
                    case OFF:
                        repeatItem = repeatMenu.findItem(com.mivorio.dev842139.app961336.R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        repeatItem = repeatMenu.findItem(com.mivorio.dev842139.app961336.R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatItem = repeatMenu.findItem(com.mivorio.dev842139.app961336.R.id.repeat_mode_all);
                        break;
                    default:
                        repeatItem = repeatMenu.findItem(com.mivorio.dev842139.app961336.R.id.repeat_mode_off);
                        break;
                }
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Repeat items count as handled only when there is a playlist. The shuffle items never set
        // handled, so super.onOptionsItemSelected also sees them.
        switch (item.getItemId()) {
            case com.mivorio.dev842139.app961336.R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistAdapter can
                // restore it once PLAYLIST_EXPANDED arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case com.mivorio.dev842139.app961336.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev842139.app961336.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case com.mivorio.dev842139.app961336.R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case com.mivorio.dev842139.app961336.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case com.mivorio.dev842139.app961336.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case com.mivorio.dev842139.app961336.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case com.mivorio.dev842139.app961336.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case com.mivorio.dev842139.app961336.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case com.mivorio.dev842139.app961336.R.id.share:
                Intent intent = null;
                String text = "";
                // Prefers the service's track title (unless it is the no_track placeholder) plus
                // the uri for web links. Without a service track it uses the playlist's current
                // item through describeTrack, and with neither it falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getTrackTitle();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(com.mivorio.dev842139.app961336.R.string.no_track))) {
                        text = getString(com.mivorio.dev842139.app961336.R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getItem());
                }
                if (text.length() == 0) {
                    text = getString(com.mivorio.dev842139.app961336.R.string.listening_to,
                            AppName.getName(this, defaultColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * onColor comes from the primary text color of toolbar_theme, or is the color passed in.
     * offColor is the theme's secondary text color worked out with onColor. The transport
     * controls, title and times use onColor, while the shuffle and repeat indicators start with
     * offColor. If -1 is passed and there is no theme attribute, onColor keeps its earlier value.
     */
    private void applyToolbarColors(int toolbarThemeColor) {
        if (toolbarThemeColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, com.mivorio.dev842139.app961336.R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarThemeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainThemeAttributes(this, themeResId));
                onColor = toolbarThemeColor;
            }
        }
        else {
            onColor = toolbarThemeColor;
        }
        offColor = onColor;
        int themeResId = ThemeUtils.resolveResourceId(this, com.mivorio.dev842139.app961336.R.attr.toolbar_theme);
        if (themeResId != 0) {
            offColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainThemeAttributes(this, themeResId), onColor);
        }
        ImageView imageView = (ImageView) findViewById(com.mivorio.dev842139.app961336.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.mivorio.dev842139.app961336.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(com.mivorio.dev842139.app961336.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(onColor);
        }
        textView = (TextView) findViewById(com.mivorio.dev842139.app961336.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(onColor);
        }
        imageView = (ImageView) findViewById(com.mivorio.dev842139.app961336.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.mivorio.dev842139.app961336.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.mivorio.dev842139.app961336.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.mivorio.dev842139.app961336.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(com.mivorio.dev842139.app961336.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(onColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarThemeColor, int titleTextColor) {
        // -1 means the swatch has no color, so the background is left alone; text colors are
        // reapplied either way, and a -1 titleTextColor makes applyToolbarColors fall back to the
        // theme.
        if (toolbarThemeColor != -1) {
            toolbarColor = toolbarThemeColor;
            LinearLayout containerLayout = (LinearLayout) findViewById(com.mivorio.dev842139.app961336.R.id.music_controls);
            if (containerLayout != null) {
                containerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    private int lastRotation = -1;

    /**
     * The info dialog is rebuilt from these fields after rotation, and onSaveInstanceState saves
     * them all under the keys onCreate reads.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * volatile makes each read see the latest write from any thread. isNewHtml compares a stream
     * uri against it.
     */
    volatile String lastBadHtml;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * Ids for the managed dialogs (showDialog and removeDialog). TRACK_INFO_DIALOG shows the
     * result, and DOWNLOAD_TRACK_DIALOG is the progress dialog shown while the info is fetched.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    protected static final int DOWNLOAD_TRACK_DIALOG = 3;
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(com.mivorio.dev842139.app961336.R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a later save
                                // records the dialog as closed.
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

            case DOWNLOAD_TRACK_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.mivorio.dev842139.app961336.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // When a fetch is running, cancelling stops it, drops the pending item and
                        // removes the dialog, so the next showDialog builds a new one. With no
                        // task set, only the dialog's own dismissal happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DOWNLOAD_TRACK_DIALOG);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        final ScrollView sv;
        TextView tv;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Fills the title, or a placeholder when there is none. Each of artist, album,
                // year, shoutcast and description then shows its heading, line and text when
                // non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    tv = (TextView) trackInfoView.findViewById(com.mivorio.dev842139.app961336.R.id.title_text);
                    if (tv != null) {
                        tv.setText(
                                (trackTitle != null && trackTitle.length() > 0)
                                        ? trackTitle
                                        : getString(com.mivorio.dev842139.app961336.R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(com.mivorio.dev842139.app961336.R.id.artist_heading);
                    View line = trackInfoView.findViewById(com.mivorio.dev842139.app961336.R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(com.mivorio.dev842139.app961336.R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackArtist);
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

                    heading = trackInfoView.findViewById(com.mivorio.dev842139.app961336.R.id.album_heading);
                    line = trackInfoView.findViewById(com.mivorio.dev842139.app961336.R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(com.mivorio.dev842139.app961336.R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackAlbum);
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

                    heading = trackInfoView.findViewById(com.mivorio.dev842139.app961336.R.id.year_heading);
                    line = trackInfoView.findViewById(com.mivorio.dev842139.app961336.R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(com.mivorio.dev842139.app961336.R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackYear);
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

                    heading = trackInfoView.findViewById(com.mivorio.dev842139.app961336.R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(com.mivorio.dev842139.app961336.R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(com.mivorio.dev842139.app961336.R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackShoutcast);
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

                    heading = trackInfoView.findViewById(com.mivorio.dev842139.app961336.R.id.description_heading);
                    line = trackInfoView.findViewById(com.mivorio.dev842139.app961336.R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(com.mivorio.dev842139.app961336.R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackDescription);
                            text.setVisibility(View.VISIBLE);
                            sv = (ScrollView) trackInfoView.findViewById(com.mivorio.dev842139.app961336.R.id.scrollview);
                            if (sv != null) {
                                // The scroll is posted so it runs after the ScrollView has laid
                                // out the new text; scrolling before layout would be limited by
                                // the old content height.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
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

            // Chooses a fetcher by item kind: a live stream uses Downloader, unless its uri equals
            // lastBadHtml, in which case empty info is shown at once; an asset uses
            // AssetMetadataTask on an asset file descriptor; anything else uses HtmlInfoTask. Each
            // task is kept in trackInfoTask so that cancel and onDestroy can stop it.
            case DOWNLOAD_TRACK_DIALOG:
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.mediaType.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            DownloadTrackCallback callback = new DownloadTrackCallback(this, item);
                            Downloader downloader = new Downloader(callback);
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask metadataTask = new AssetMetadataTask(callback);
                            trackInfoTask = metadataTask;
                            try {
                                String file = item.uri;
                                // Before the playlist arrives, as after a turn, its folder is the screen's name.
                                String folder = playlist != null ? playlist.folder : getClass().getSimpleName();
                                // For example, folder "Audio521730" and file "a.mp3" give
                                // "Audio521730/a.mp3"; a null or empty folder leaves "a.mp3".
                                String uri = (folder != null && !"".equals(folder))
                                        ? folder + "/" + file
                                        : file;
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                metadataTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            HtmlInfoTask htmlTask = new HtmlInfoTask(callback);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, a runnable that clears the track info is posted
                    // instead of starting a fetch.
                    if (handler != null) {
                        handler.post(new ClearTrackInfoRunnable(this));
                    }
                }
                break;
        }

    }

    /**
     * The request code, 1 to 3, selects the type, and the track comes from pendingRequestTrack
     * stored earlier. A cancelled prompt gives an empty grantResults and sets nothing. The pending
     * fields are cleared for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other requests.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist syncs with the manager again: EXPANDED status runs a new
        // expansion, and SAVED reloads the file with a one-day max age.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status
                    = Audio521730_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called during a configuration change, after onPause has already reset the flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The last text given to setTrackTitle. It is saved across rotation and compared with the
     * no_track string to decide whether the title may be overwritten.
     */
    private String statusText;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved as a Parcelable, so onCreate can restart the fetch. The scroll
        // offset is read from the live view only while the info dialog is shown; otherwise the
        // last stored value is kept.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(com.mivorio.dev842139.app961336.R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Key for the file name extra, shared by the load, save and expand intents.
     */
    private static final String FILE_NAME_EXTRA
            = "com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME";
    /**
     * All five flags start true and are assigned nowhere else; they gate the context menu entries
     * and the share menu item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    private LocalBroadcastManager localBroadcastManager;
    private ImageButton playButton, pauseButton;
    private Playlist playlist;
    private AudioCache cacheHelper;
    private boolean playOnStart;

    /**
     * Looks the view up once and caches it in a field; it stays silent while the view does not
     * exist.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev842139.app961336.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.mivorio.dev842139.app961336.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so the saved state still holds the
        // text.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(com.mivorio.dev842139.app961336.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Play shows as playing only when the service holds this playlist. Exactly one of the play
        // and pause buttons is visible afterwards.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev842139.app961336.R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev842139.app961336.R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStart() {
        // Reads the player type from preferences, binds the audio and cache services, and
        // registers the three receivers each only once. refreshPlaybackState runs at the end,
        // while the service may still be unbound, which leaves the controls disabled.
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while a first one is still waiting for
        // onServiceConnected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev842139.app961336.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app961336.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app961336.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app961336.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app961336.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app961336.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver!=null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Create and register the BroadcastReceiver listener.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app961336.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev842139.app961336.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver!=null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Create and register the BroadcastReceiver listener.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app961336.Audio521730.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app961336.Audio521730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app961336.Audio521730.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev842139.app961336.Audio521730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev842139.app961336.Audio521730.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver!=null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackState();
    }

    private int autoPlayTrack = -1;

    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Gets the service through the binder's reference, refreshes the UI, and starts the
            // blinker if this playlist is paused. It then adopts or hands over the playlist, runs
            // any pending autoplay, updates the indicators and tries to start the cache sweep.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackState();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState()== AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist with the same tracks, the activity
                // adopts that instance, so both work on one object. An empty or missing service
                // playlist is replaced by the activity's own.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.contentEquals(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // Autoplay is used up here when the playlist already exists. The precedence is the
                // same as in refreshPlaylistAdapter, but there is no check of the service state
                // here.
                int requestedIndex;
                if (autoPlayTrack >= 0) {
                    requestedIndex = autoPlayTrack;
                    playTrack(requestedIndex);
                    autoPlayTrack = -1;
                    playOnStart = false;
                } else if (playOnStart) {
                    requestedIndex = 0;
                    playTrack(requestedIndex);
                    playOnStart = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // The sweep needs both services bound. Both connection callbacks call it, so whichever
            // connects second starts it.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The cache service is set to the "audio_cache.dat" key before this screen's own cache
            // file is merged in.
            audioCacheService.setCurrentKey("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio521730_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };
    /**
     * Each tick flips currentTimeView between visible and invisible. It is started when playback
     * pauses and stopped by startTimeBlink.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible
                        ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Applies the mode to the service, the playlist and the indicator, then stores its enum name
     * under "REPEAT_MODE". loadRepeatMode parses that name with valueOf, so renaming a RepeatMode
     * constant makes old stored values throw. commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffles the activity's playlist. The service's playlist gets the mode too, but it is
     * shuffled separately only when there is no activity playlist or sameContent reports different
     * content.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null)
                ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.sameContent(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returns SEQUENTIAL when nothing is stored, and null only when getPrefs gives null. A stored
     * name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null)
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null)
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * OFF uses the repeat icon tinted offColor, ONE_TRACK the repeat-one icon tinted onColor, and
     * ALL_TRACKS the repeat icon with a final SRC_IN tint of onColor. Any other value is drawn as
     * off and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(com.mivorio.dev842139.app961336.R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            com.mivorio.dev842139.app961336.R.drawable.ic_repeat_black_24dp));
                    color = offColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            com.mivorio.dev842139.app961336.R.drawable.ic_repeat_one_black_24dp));
                    color = onColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            com.mivorio.dev842139.app961336.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            ThemeUtils.resolveColor(this, com.mivorio.dev842139.app961336.R.attr.colorPrimary));
                    color = onColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            com.mivorio.dev842139.app961336.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and tints it onColor; SEQUENTIAL resets the
     * icon and tints it offColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(com.mivorio.dev842139.app961336.R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            com.mivorio.dev842139.app961336.R.drawable.ic_shuffle_black_24dp));
                    color = offColor;
                    break;
                case SHUFFLE:
                    color = onColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            com.mivorio.dev842139.app961336.R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void startTimeBlink() {
        // Stops the blinker and leaves the time visible, so a paused-state blink never stays
        // hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void playTrack(int trackIndex) {
        // Sets the current index, then looks the item up through the adapter; with no adapter or
        // no item, nothing more happens. With no service, only the index changes. Clearing
        // titleView makes the next title update look the view up again.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)
                ? adapter.getItem(trackIndex)
                : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev842139.app961336.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            titleView = null;
            // If the service is not bound, it is bound with the play intent; otherwise the UI is
            // refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved file if it is younger than maxAge ms. The reply is
        // PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev842139.app961336.Audio521730.PlaylistManager.action.LOAD", null, this, Audio521730_PlaylistManager.class);
        intent.putExtra(FILE_NAME_EXTRA, "Audio521730_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * One Toast is reused, so quick shuffle or repeat taps replace the shown text instead of
     * queuing new toasts.
     */
    private Toast toast = null;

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

    private int onColor = -536870913;
    private int offColor = -536870913;

    /**
     * Fills the track info fields from the given item and the stream information.
     */
    private void setTrackInfo(AudioItem item, TrackResult info) {
        String shoutcastText;
        // With real stream info, the title becomes the item title, a blank line and the stream
        // title. The shoutcast text has five lines: online if status is non-zero, current and
        // unique listeners, peak, maximum, and bitrate. TrackResult.empty() is compared by
        // identity.
        if (info != null && info != TrackResult.empty()) {
            String newline = System.getProperty("line.separator");
            trackTitle = info.getTitle().length() > 0
                    ? item.title + newline + newline + info.getTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? com.mivorio.dev842139.app961336.R.string.metadata_status_online
                            : com.mivorio.dev842139.app961336.R.string.metadata_status_offline)).append(newline)
                    .append(getString(com.mivorio.dev842139.app961336.R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(newline)
                    .append(getString(com.mivorio.dev842139.app961336.R.string.metadata_peak_listeners,
                            info.peakListeners)).append(newline)
                    .append(getString(com.mivorio.dev842139.app961336.R.string.metadata_max_listeners,
                            info.maxListeners)).append(newline)
                    .append(getString(com.mivorio.dev842139.app961336.R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        // Artist, album and year are always empty on this path, so onPrepareDialog hides those
        // three sections.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackResult info) {
        // The task and pending item are cleared at once. The dialog work is posted to handler,
        // where it removes the progress dialog, fills the fields and opens the info dialog
        // scrolled to the top.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DOWNLOAD_TRACK_DIALOG);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Empties the track info fields before a new track's info is filled in. */
    static void clearTrackInfo(Audio521730 activity) {
        // Empty strings, not null, so onPrepareDialog hides every section until new values arrive.
        activity.trackTitle = "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = "";
    }

    /** Tags a fetch could not read arrive as null; they show as empty. */
    static void updateTrackInfoFields(Audio521730 activity) {
        // Only artist, album and year are normalised here; the title, shoutcast and description
        // are left as they are.
        if (activity.trackArtist == null) activity.trackArtist = "";
        if (activity.trackAlbum == null) activity.trackAlbum = "";
        if (activity.trackYear == null) activity.trackYear = "";
    }

    /** The fetch is over: dialog 2 opens at its top. */
    static void prepareTrackInfoDialog(Audio521730 activity) {
        // Clears the running task and pending item, and starts the info dialog at the top.
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoScrollY = 0;
    }

    private boolean isNewHtml(String uri) {
        // A null uri gives false. Otherwise the result is true unless the uri equals lastBadHtml;
        // for example, with lastBadHtml "a" the uri "b" gives true and "a" gives false.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Hands the given playlist to the audio service, keeping the position of the track being played.
     */
    private void attachServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist is not the activity's playlist and its content differs, the
        // method returns and the service keeps its own. With equal content, the new playlist takes
        // the service's index when that index points at the service's current item; otherwise the
        // index is found by item, then by uri. For example, with a service index of -1 and the
        // current uri at position 5, newPlaylist.setCurrentIndex(5) is called.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.contentEquals(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state before it is handed over.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean isCachedFileAvailable(String key) {
        // Needs a bound cache service and a non-empty key, then checks the disk for the file at
        // getFilePath(key). CacheSyncTask calls it from its background thread.
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getFilePath(key)).exists();
    }

    /**
     * BroadcastReceiver for events from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * BroadcastReceiver for the AudioService service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this playlist.
            // STATE_CHANGED parses the state name with valueOf and ends by redrawing the list.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app961336.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app961336.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the service title and the pause button, and resets the bar
                    // and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the bar and time and shows the play button. The title is
                    // blanked unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.mivorio.dev842139.app961336.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        if (statusText != null
                                && !statusText.equals(getString(com.mivorio.dev842139.app961336.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused swaps back to the play button and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Playing calls refreshPlaybackState, which also sets the bar's max and
                    // schedules progressUpdater.
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev842139.app961336.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied only once seekBar has been found; the time label follows
                // it in m:ss form.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev842139.app961336.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev842139.app961336.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title is not already no_track.
                String text = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(com.mivorio.dev842139.app961336.R.string.no_track);
                }
                else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.mivorio.dev842139.app961336.R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if (!"com.mivorio.dev842139.app961336.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev842139.app961336.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch. Its message, when present, replaces
                // the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * BroadcastReceiver for the PlaylistManager service, used for responding to playlist
     * loading and saving events.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app961336.Audio521730.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is swapped. With no service it is false; with a
                // service holding no playlist, or one whose content equals the old activity
                // playlist, it is true; with a service on different content it is false, so that
                // playlist is left alone.
                boolean needToConfigure = !(audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().contentEquals(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio521730_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Adopts the manager's playlist and applies the stored modes. It then attaches
                    // it to the service, refreshes the list and indicators, and saves it back to
                    // the file.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (needToConfigure) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackState();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState()== AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev842139.app961336.Audio521730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev842139.app961336.Audio521730.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, but without savePlaylist, because the expand
                // request set SAVE_AFTER_EXPANDING. The progress action is hidden whether or not a
                // playlist arrived.
                boolean needToConfigure = !(audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().contentEquals(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio521730_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needToConfigure) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if (!"com.mivorio.dev842139.app961336.Audio521730.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev842139.app961336.Audio521730.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR broadcast whose status is ERROR_EXPANDING hides the progress
                // action; other statuses are ignored. valueOf throws on a status name that
                // PlaylistStatus lacks.
                String s = intent.getStringExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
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

    /**
     * Created on the thread that builds the activity, so posted runnables run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Shows the service position on the bar and the time label, using 0:00 when the position is
     * -1, and posts itself again one second later while the service is playing. The chain ends on
     * the first tick after playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String displayTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        displayTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        displayTime = "0:00";
                    }
                    setCurrentTime(displayTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private void refreshPlaybackState() {
        // seekBar is looked up again on every call, because onStop clears it.
        seekBar = (SeekBar) findViewById(com.mivorio.dev842139.app961336.R.id.seekbar);
        if (seekBar != null) {
            // While the service holds this playlist the bar is enabled and filled from the
            // service; otherwise everything resets to zero with the no_track title, and the list
            // is redrawn.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached or the status is null
                    // or no_track, so a message from NOW_PLAYING_TEXT_CHANGED or ERROR is kept.
                    if (titleView == null
                            || (statusText == null
                                || statusText.equals(getString(com.mivorio.dev842139.app961336.R.string.no_track)))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String displayTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        displayTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        displayTime = "0:00";
                    }
                    setCurrentTime(displayTime);
                    displayTime = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        displayTime = TimeFormatter.format(duration);
                    }
                    setTotalTime(displayTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh. A drag by the user seeks only while
                // this playlist is playing, but the time label follows the thumb whenever a
                // service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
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
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.mivorio.dev842139.app961336.R.string.no_track));
                startTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Compares content, not identity, so an equal copy of the playlist counts as this
        // playlist.
        return (audioService != null && playlist != null && playlist.contentEquals(audioService.getPlaylist()));
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved only while the manager is neither saving nor expanding.
        if (playlistExpandable && !Audio521730_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sweep is cancelled before unbinding; its loop checks isCancelled on each track.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting to connect is also undone. Cache unbinding drops audioCacheService,
        // so later context actions fall back to intents.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // Cached views are dropped and looked up again after the next onStart.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    private CacheSyncTask cacheSyncTask;
    private boolean playlistExpandable;

    /**
     * Runs the cache sweep once both services are bound; onStop cancels it.
     */
    private void startCacheSync() {
        // Starts only when both services are bound and no sweep exists. Since the field is cleared
        // only in onStop, one sweep runs at most once per start.
        if (serviceBound && cacheBound && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    @Override
    public void onTrackSelected(int trackIndex) {
        int index = trackIndex;
        // A negative index from the adapter is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onDestroy() {
        // Stops any running info fetch and drops the pending item and the service reference before
        // super tears the activity down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when no row is fully visible, in this
            // activity's private preferences. The player state and current index are stored only
            // when there is a playlist.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                // No items are completely visible.
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {
        // Play hands the playlist to the service and plays its current index, or 0 when there is
        // none. Prev and next go through the service when it holds this playlist; otherwise they
        // move the selection locally and redraw, and with no playlist they show a toast.
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case com.mivorio.dev842139.app961336.R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev842139.app961336.extra.TRACK_INDEX",
                            (playlist!=null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case com.mivorio.dev842139.app961336.R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case com.mivorio.dev842139.app961336.R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case com.mivorio.dev842139.app961336.R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev842139.app961336.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case com.mivorio.dev842139.app961336.R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev842139.app961336.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case com.mivorio.dev842139.app961336.R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(com.mivorio.dev842139.app961336.R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(com.mivorio.dev842139.app961336.R.string.audio_shuffle_is_off));
                }
                break;

            case com.mivorio.dev842139.app961336.R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, two taps
                // from OFF end on ALL_TRACKS with the "repeating all songs" toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(com.mivorio.dev842139.app961336.R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(com.mivorio.dev842139.app961336.R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(com.mivorio.dev842139.app961336.R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev842139.app961336.R.layout.audio_main);
    }

    private SharedPreferences getPrefs() {
        // A named file, unlike the per-activity getPreferences used for scroll state, so any code
        // that opens the same name shares these mode settings.
        return getSharedPreferences("com.mivorio.dev842139.app961336.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored mode wins. Because loadShuffleMode defaults to SEQUENTIAL when nothing is
        // stored, the fallback to playlist, service and SEQUENTIAL runs only when getPrefs returns
        // null.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same rule as getShuffleMode: the stored repeat mode wins, and the fallback chain runs
        // only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reconciles the cache entries of the playlist's tracks with their files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist and both
         * service fields from a background thread.
         */
        Audio521730 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // With the audio service bound, the sweep fixes cache flags, drives queued downloads
            // and updates play states. Without it, only the cache flags are fixed.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.contentEquals(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service holds another playlist, so
                    // matches always gets an argument.
                    AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached entry is unflagged when storage is unavailable or its
                                // file is missing. A DOWNLOADED entry that is not flagged becomes
                                // flagged if its file exists, and otherwise returns to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                // QUEUED items are downloaded only when automatic downloading is
                                // allowed and the item is downloadable and not live. PLAYING or
                                // STREAMING entries that are not the current track here become
                                // STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.mediaType.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets its play state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change otherwise.
                            // This applies even when its uri is not tracked.
                            if (isThisPlaylist && isCurrent) {
                                CacheItem.CacheState playStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, playStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only cache flags are fixed. The continue
                    // statements skip entries that are already consistent, so changed stays false
                    // for them.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The boolean is boxed into a Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and at least one entry
            // changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
