/*
 * Obtains a playlist either directly from the resource arrays or through the
 * Audio521726_PlaylistManager service, driven by onCreate, startPlaylistExpand and
 * PlaylistManagerReceiver. An AudioService bound in onStart and released in onStop receives that
 * playlist and a PLAY intent when a row is tapped. Track info uses a pair of managed dialogs.
 * Choosing the context item stores the item and shows dialog 3, whose onPrepareDialog starts a
 * fetch chosen by the item's kind. Each result path fills the shared string fields, removes dialog
 * 3 and shows dialog 2. The fields, the pending item and the flags are saved with the instance
 * state, so both dialogs can come back after a rotation.
 */
package com.mivorio.dev842139.app961336;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The player screen of playlist 521726: lists its tracks, plays a tapped track through AudioService,
 * and shows a track's info from its context menu (dialog 3 while the info is fetched, then dialog 2)
 * through its nested AudioDownloadCallback and AudioTrackInfoCallback, and AudioTrackInfoRunnable
 * and AudioTrackInfoErrorRunnable.
 */
public class Audio521726 extends MivorioActivity implements
		PlaylistAdapter.OnTrackSelectedListener,
		PlaylistAdapter.OnTrackContextMenuListener {
	/**
	 * The file the manager loads from and saves an expansion to; the same name goes in both the
	 * LOAD and the EXPAND intents, so a saved expansion is found by the next LOAD.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio521726_playlist.json";
	/**
	 * Prefix of every extra key the manager reads; the full key is this plus a suffix such as
	 * FILENAME or FILES_RES_ID.
	 */
	private static final String MANAGER_EXTRA = "com.mivorio.dev842139.app961336.PlaylistManager.extra.";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Non-null exactly while registered: onStart registers only when it is null and onStop clears
	 * it, so the receiver is never registered twice.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Null until showPlaylist runs; taps and the context menu ignore input until then.
	 */
	private Playlist playlist;
	private RecyclerView recyclerView;

	/**
	 * Set when dialog 2 is first created; refreshTrackDisplay does nothing while it is null.
	 */
	private View trackInfoView;
	/**
	 * The fields through itemUrl are what dialog 2 shows; they are saved as one array in this
	 * order and restored by index.
	 */
	String itemName;
	String artist;
	String album;
	String year;
	/** A live stream's status; tracks leave it empty. */
	String shoutcast;
	String itemUrl;
	/**
	 * The item dialog 3 fetches for; when it is null, onPrepareDialog only removes dialog 3.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Non-null while a fetch runs; prepareTrackDialog, the cancel listener, the IOException branch
	 * and onDestroy set it back to null.
	 */
	TrackInfoTask trackInfoTask;
	/** The live stream whose last status fetch failed; it is not fetched again until another fails. */
	String lastBadHtml;
	/**
	 * True once dialog 2's fields are filled; OK or cancel clears it, and onPrepareDialog rewrites
	 * the view only while it is true.
	 */
	boolean infoLoaded;

	private AudioService audioService;
	/**
	 * True from onServiceConnected until unbinding or disconnection.
	 */
	private boolean serviceBound = false;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service object is read from the binder's serviceReference; the cast requires the
			// binder to be a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Created during construction on the main thread, so the runnables posted to it run on the UI
	 * thread, where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio521726_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// The adapter starts without a playlist; showPlaylist hands it one later.
		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio521726));

		// Dialogs 2 and 3 come back after a rotation, with what they show or fetch.
		if (savedInstanceState != null) {
			infoLoaded = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			String[] info = savedInstanceState.getStringArray("TrackInfo");
			// Indices 0 to 5 match the array order written in onSaveInstanceState.
			itemName = info[0];
			artist = info[1];
			album = info[2];
			year = info[3];
			shoutcast = info[4];
			itemUrl = info[5];
		}

		// An expandable playlist comes through the manager; any other is built from the arrays. While
		// the manager is still loading or expanding, as after a rotation, its result arrives through
		// PlaylistManagerReceiver.
		if (!Audio521726_PlaylistManager.isLoadingOrExpanding(this)) {
			if (Playlist.hasExpandableEntry(this, R.array.Audio521726_track_types, R.array.Audio521726_track_files)) {
				// Without a max age the manager takes a file up to one day old.
				Intent loadIntent = new Intent(Audio521726_PlaylistManager.getActionPrefix() + "action.LOAD", null, this, Audio521726_PlaylistManager.class);
				loadIntent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE_NAME);
				// The manager answers with a LOADED or NOT_LOADED broadcast; NOT_LOADED leads
				// PlaylistManagerReceiver to startPlaylistExpand.
				startService(loadIntent);
			} else {
				// Built synchronously on the UI thread from the four arrays, with no manager
				// involved.
				showPlaylist(newExpander().expandResources(this,
						R.array.Audio521726_track_files,
						R.array.Audio521726_track_titles,
						R.array.Audio521726_track_descriptions,
						R.array.Audio521726_track_types).build());
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio521726_activity_title);
	}

	/** The playlist's id and owner; its folder is the screen's name, where its assets are. */
	private Playlist.PlaylistExpander newExpander() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio521726/playlist_0";
		expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
		expander.ownerClassName = getClass().getName();
		return expander;
	}

	private void showPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
		((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
	}

	/** With no saved playlist, the manager expands the arrays and saves the result. */
	private void startPlaylistExpand() {
		Intent expandIntent = new Intent(Audio521726_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
				getApplicationContext(), Audio521726_PlaylistManager.class);
		// The unexpanded playlist is stored as the manager's current playlist before the service
		// starts; the receiver later shows whatever getCurrentPlaylist returns.
		Audio521726_PlaylistManager.setCurrentPlaylist(newExpander().build());
		expandIntent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio521726_track_files);
		expandIntent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio521726_track_titles);
		expandIntent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio521726_track_descriptions);
		expandIntent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio521726_track_types);
		expandIntent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE_NAME);
		// Together with FILENAME, this saves the expanded playlist, so the next LOAD finds it.
		expandIntent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Matched by suffix; LOADED and EXPANDED both take the else branch, and a null current
			// playlist leaves the screen as it is.
			if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
				startPlaylistExpand();
			} else if (Audio521726_PlaylistManager.getCurrentPlaylist() != null) {
				// Loaded or expanded.
				showPlaylist(Audio521726_PlaylistManager.getCurrentPlaylist());
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// audioService stays null until onServiceConnected, so taps made before then are ignored.
		if (!serviceBound) {
			Intent startIntent = new Intent("com.mivorio.dev842139.app961336.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Listens for the three manager results; the filter carries the default category so that
		// it matches the manager's broadcasts.
		if (playlistManagerReceiver == null) {
			String broadcast = Audio521726_PlaylistManager.getActionPrefix() + "broadcast.";
			IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
			filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
			filter.addAction(broadcast + "PLAYLIST_EXPANDED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// onServiceDisconnected is not called for a normal unbind, so the fields are cleared here.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			audioService = null;
		}
		// While the screen is stopped, manager broadcasts are not received.
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
	}

	@Override
	public void onDestroy() {
		// A running info fetch is cancelled so its callback does not post dialog work to a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys and the array order must match those read in onCreate; the pending item is
		// stored so that dialog 3, when restored, has an item to fetch for again.
		outState.putBoolean("ShowingTrackInfo", infoLoaded);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putStringArray("TrackInfo", new String[]{itemName, artist, album, year, shoutcast, itemUrl});
	}

	/** A tap plays the track: the service gets this playlist, then PLAY with the track's index. */
	@Override
	public void onTrackSelected(int trackIndex) {
		// A negative index, a playlist not yet shown or a service not yet connected makes the tap
		// do nothing.
		if (trackIndex < 0 || playlist == null || audioService == null) return;
		// The service gets the playlist first, because the PLAY intent carries only a track index
		// into it.
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoStart(false);
		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playIntent.putExtra("com.mivorio.dev842139.app961336.extra.TRACK_INDEX", trackIndex);
		startService(playIntent);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			// Group 6 marks the info action and the item id carries the track index;
			// onContextItemSelected reads both back.
			contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id carries the action and the item id the track index.
		AudioItem selectedItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
		// Any other group, or an index no longer in the playlist, goes to the default handling.
		if (item.getGroupId() != 6 || selectedItem == null) {
			return super.onContextItemSelected(item);
		}
		// Set before showDialog(3), because onPrepareDialog reads it to start the fetch.
		pendingTrackInfoItem = selectedItem;
		showDialog(3);
		return true;
	}

	/**
	 * Dialog 2 shows the track info and dialog 3 is the wait dialog. Each is created once and
	 * refilled in onPrepareDialog every time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				// Inflated once and kept in trackInfoView, so that later results can be written
				// into it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// This screen's info ends with the track's address where the layout has a description.
				((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(R.string.Audio521726_address);
				DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closing dialog 2 clears infoLoaded, which is saved with the instance
						// state.
						infoLoaded = false;
					}
				};
				return new AlertDialog.Builder(this)
						.setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, closeListener)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								infoLoaded = false;
							}
						})
						.create();
			}
			case 3: {
				ProgressDialog wait = new ProgressDialog(this);
				wait.setMessage(getString(R.string.getting_track_info));
				wait.setIndeterminate(true);
				wait.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						// Cancelling stops a running fetch; a finished one has removed the dialog itself.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// removeDialog drops the managed dialog, so it is not brought back
							// after a rotation.
							removeDialog(3);
						}
					}
				});
				return wait;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// When dialog 2 is first created from onTrackResult or onTrackInfo, the earlier
			// refresh found no view; because infoLoaded was already true, the view is filled here.
			if (infoLoaded) refreshTrackDisplay(this);
		} else if (id == 3) {
			// Preparing the wait dialog starts the fetch. Live streams read their status page,
			// assets read embedded metadata, and remote tracks are read by uri.
			final AudioItem item = pendingTrackInfoItem;
			if (item == null) {
				// The removal is posted, so it runs after showDialog has returned.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			} else if (item.mediaType.isLiveStream()) {
				// A stream whose last status fetch failed is shown without status until another fails.
				if (!item.uri.equals(lastBadHtml)) {
					// Downloader reports through AudioDownloadCallback: a result goes to
					// onTrackResult, and some errors record the uri in lastBadHtml.
					trackInfoTask = new Downloader(new AudioDownloadCallback(this, item));
					((Downloader) trackInfoTask).execute(new String[]{item.uri});
				} else {
					onTrackResult(this, item, TrackResult.empty());
				}
			} else {
				TrackInfoCallback callback = new AudioTrackInfoCallback(this, item);
				if (item.isAsset()) {
					// AssetMetadataTask is given the asset's file descriptor and reports through
					// the shared callback.
					trackInfoTask = new AssetMetadataTask(callback);
					// openFd can open only assets stored uncompressed; any other asset lands in
					// the IOException branch.
					try {
						// The asset is in the playlist's folder, e.g. "Audio521726/asset1.ogg".
						String fileName = item.uri;
						// Before the playlist arrives, as after a turn, its folder is the screen's name.
						String folder = playlist != null ? playlist.folder : getClass().getSimpleName();
						if (folder != null && !"".equals(folder)) fileName = folder + "/" + fileName;
						((AssetMetadataTask) trackInfoTask).execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
					} catch (IOException e) {
						// An asset that cannot be opened gives no info: a toast says so.
						e.printStackTrace();
						// The task never started, so both fields are cleared here.
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						handler.post(new AudioTrackInfoErrorRunnable(this));
					}
				} else if (item.isWebLink()) {
					// Web links are read as a page by HtmlInfoTask and report through the same
					// callback.
					trackInfoTask = new HtmlInfoTask(callback);
					((HtmlInfoTask) trackInfoTask).execute(new String[]{item.uri});
				} else {
					// Nothing to fetch: the title and description are shown alone.
					handler.post(new AudioTrackInfoRunnable(this, item));
				}
			}
		}
	}

	/** A live stream's status (TrackResult.empty() when there is none) is shown in dialog 2. */
	static void onTrackResult(final Audio521726 screen, final AudioItem item, final TrackResult result) {
		// All the work runs on the UI thread through the handler, since it removes and shows
		// dialogs and writes views.
		screen.handler.post(new Runnable() {
			@Override
			public void run() {
				// Order matters: dialog 3 goes, the fields are emptied, then the task is cleared
				// and the view scrolled, before anything new is filled in.
				screen.removeDialog(3);
				resetTrackFields(screen);
				prepareTrackDialog(screen);
				// Example: item title "Radio" and stream title "Song" give "Radio", a blank line,
				// then "Song".
				String hr = System.getProperty("line.separator");
				screen.itemName = item.title;
				if (result != TrackResult.empty()) {
					// The stream's current title follows the item title after a blank line; its
					// status reads online or offline, then listeners, peak, maximum and bitrate.
					if (result.getTitle().length() > 0) screen.itemName += hr + hr + result.getTitle();
					// A non-zero status reads online; the remaining lines take the listener counts
					// and the bitrate as format arguments.
					screen.shoutcast = screen.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + hr
							+ screen.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + hr
							+ screen.getString(R.string.metadata_peak_listeners, result.peakListeners) + hr
							+ screen.getString(R.string.metadata_max_listeners, result.maxListeners) + hr
							+ screen.getString(R.string.metadata_bitrate, result.bitrate);
				}
				screen.itemUrl = item.uri;
				refreshTrackDisplay(screen);
				// Set before showDialog(2), so that onPrepareDialog fills a dialog being created
				// for the first time.
				screen.infoLoaded = true;
				screen.showDialog(2);
			}
		});
	}

	/** Empties the track fields before a new track's info is filled in. */
	static void resetTrackFields(Audio521726 screen) {
		screen.itemName = "";
		screen.artist = "";
		screen.album = "";
		screen.year = "";
		screen.shoutcast = "";
		screen.itemUrl = "";
	}

	/**
	 * Writes the fields into dialog 2, once it exists. An empty title shows the "no title" text;
	 * any other empty field hides its section.
	 */
	static void refreshTrackDisplay(Audio521726 screen) {
		// Nothing to write until dialog 2 has been created; onPrepareDialog calls this again then.
		View view = screen.trackInfoView;
		if (view == null) return;
		((TextView) view.findViewById(R.id.title_text)).setText(screen.itemName != null && screen.itemName.length() > 0 ? screen.itemName : screen.getString(R.string.track_has_no_title));
		showSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, screen.artist);
		showSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, screen.album);
		showSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, screen.year);
		showSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, screen.shoutcast);
		// The item's uri fills the section whose heading was changed to the address in
		// onCreateDialog.
		showSection(view, R.id.description_heading, R.id.description_line, R.id.description_text, screen.itemUrl);
	}

	private static void showSection(View view, int headingId, int lineId, int textId, String value) {
		// Example: artist "" makes the heading, the line and the text GONE; "Band" makes all three
		// VISIBLE.
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		view.findViewById(headingId).setVisibility(visibility);
		view.findViewById(lineId).setVisibility(visibility);
		TextView text = (TextView) view.findViewById(textId);
		text.setText(value);
		text.setVisibility(visibility);
	}

	/** The fetch is over: dialog 2 opens at its top. */
	static void prepareTrackDialog(Audio521726 screen) {
		// With both cleared, cancelling dialog 3 afterwards does nothing, and a rotation does not
		// fetch again.
		screen.trackInfoTask = null;
		screen.pendingTrackInfoItem = null;
		// Dialog 2's view is reused, so without this it would keep the previous track's scroll
		// position.
		if (screen.trackInfoView != null) screen.trackInfoView.scrollTo(0, 0);
	}

	static final class AudioDownloadCallback implements Downloader.DownloadCallback {
		final Audio521726 owner;
		final AudioItem item;
		AudioDownloadCallback(Audio521726 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
    
		@Override
		public void onDownloaded(final TrackResult result) {
			// onTrackResult posts the display work to the screen's handler.
			Audio521726.onTrackResult(owner, item, result);
		}

		@Override
		public void onError(String uri, int errorCode) {
			// Only codes ERROR_NO_PAGE and ERROR_NOT_STATUS record the stream's uri on the owner. Any other code is ignored.
			if (errorCode == Downloader.ERROR_NO_PAGE || errorCode == Downloader.ERROR_NOT_STATUS) {
		    	owner.lastBadHtml = uri;
			}
		}
	}

	static final class AudioTrackInfoCallback implements TrackInfoCallback {
		final Audio521726 owner;
		final AudioItem item;
		AudioTrackInfoCallback(Audio521726 owner, AudioItem item) {
	        this.owner = owner;
	        this.item = item;
		}

		@Override
		public void onTrackInfo(final TrackInfo trackInfo) {
			// Dialog 3 is removed before dialog 2 is shown. A null trackInfo clears artist, album and
			// year so values from the previous track do not show.
			owner.removeDialog(3);
			Audio521726.resetTrackFields(owner);
			// The title always comes from the item; only artist, album and year come from the
			// fetched info.
			owner.itemName = item.title;
			if (trackInfo != null) {
				owner.artist = trackInfo.artist;
				owner.album = trackInfo.album;
				owner.year = trackInfo.year;
			} else {
				owner.artist="";
				owner.album="";
				owner.year="";
			}
			owner.shoutcast = "";
			owner.itemUrl = item.uri;
			Audio521726.refreshTrackDisplay(owner);
			// This is set before prepareTrackDialog, which runs with the fields already filled.
			owner.infoLoaded = true;
			Audio521726.prepareTrackDialog(owner);
			owner.showDialog(2);
		}
	}
}
