/*
 * Shows one playlist: a list with no expandable entry is built at once from resource arrays, and
 * an expandable one comes from the playlist manager service, whose LOADED, NOT_LOADED and EXPANDED
 * broadcasts the inner receiver turns into a shown list or an expand request. A tapped row hands
 * the playlist to the bound AudioService and starts playback at that index. A row's context menu
 * stores its item in pendingTrackInfoItem and shows wait dialog 3, whose preparation starts a
 * fetch chosen by the item's type. For live streams, showTrackInfo fills the track fields, removes
 * dialog 3 and shows dialog 2. The service binding and the receiver exist only between onStart and
 * onStop, and a running fetch is cancelled on destroy.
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
 * The screen of playlist 521718: lists its tracks, plays a tapped one through AudioService and
 * shows a track's info from its context menu (dialog 3 while fetching, then dialog 2).
 */
public class Audio521718 extends MivorioActivity implements
		PlaylistAdapter.OnTrackSelectedListener,
		PlaylistAdapter.OnTrackContextMenuListener {
	/**
	 * Both the LOAD and the EXPAND request carry this name, so both refer to one saved copy.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio521718_playlist.json";

	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Playlist playlist;
	/**
	 * Set once in onCreate; when true, playlist stays null until PlaylistManagerReceiver receives
	 * a list.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;

	private View trackInfoView;
	/**
	 * Track info for dialog 2, set by clearTrackInfo and showTrackInfo and read by
	 * updateTrackDetailsView; a null or empty value hides its section.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	/** Always blank: no fetch here reads a genre, and dialog 2 has no genre section. */
	String trackGenre;
	String trackDescription;
	/**
	 * Item picked in the context menu; preparing dialog 3 reads it to choose the fetch, and
	 * prepareTrackInfo, onDestroy and cancelling dialog 3 clear it.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch, kept so onDestroy and cancelling the wait dialog can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The live stream whose last status fetch failed; its status is not fetched again.
	 */
	volatile String lastBadHtml;
	/**
	 * True once showTrackInfo has filled the fields; onPrepareDialog refills dialog 2 only then,
	 * and OK or cancel on dialog 2 resets it.
	 */
	boolean infoLoaded;

	/**
	 * Non-null only while bound, so onTrackSelected ignores taps until the connection arrives.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;

	/**
	 * The binder is cast to ServiceBinder and the service is read from its serviceReference;
	 * onServiceDisconnected clears both fields, as onStop does after unbinding.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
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
	 * Created with the activity on the main thread, so posted runnables run there in a later
	 * message, after the current dialog call has returned.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio521718_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// A list with an expandable entry comes from the manager, which expands it when no saved
		// copy is found; other lists are built straight from the arrays.
		playlistExpandable = Playlist.hasExpandableEntry(this, R.array.Audio521718_track_types, R.array.Audio521718_track_files);
		if (playlistExpandable) {
			// No second request is sent while the manager is already loading or expanding; that
			// run's broadcast fills the list.
			if (!Audio521718_PlaylistManager.isLoadingOrExpanding(this)) {
				Intent loadIntent = new Intent(Audio521718_PlaylistManager.getActionPrefix() + "action.LOAD", null, this, Audio521718_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
				// Max age of the saved copy: 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
				loadIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
				startService(loadIntent);
			}
		} else {
			// Built synchronously, so the adapter is set before onCreate returns.
			playlist = newExpander()
					.expandResources(this,
							R.array.Audio521718_track_files,
							R.array.Audio521718_track_titles,
							R.array.Audio521718_track_descriptions,
							R.array.Audio521718_track_types)
					.build();
			refreshPlaylistAdapter();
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
		return getString(R.string.Audio521718_activity_title);
	}

	/**
	 * Every call gives a fresh expander with the same playlist id, create mode and owner, so the
	 * in-place build and the manager's expand describe one playlist.
	 */
	private Playlist.PlaylistExpander newExpander() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio521718/playlist_0";
		expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
		expander.ownerClassName = getClass().getName();
		return expander;
	}

	/**
	 * The manager expands the arrays into a fresh playlist and saves it for the next load.
	 */
	private void startPlaylistExpand() {
		Intent expandIntent = new Intent(Audio521718_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
				getApplicationContext(), Audio521718_PlaylistManager.class);
		// Set before startService, whose request is handled later, so the manager holds this
		// playlist when the EXPAND runs.
		Audio521718_PlaylistManager.setCurrentPlaylist(newExpander().build());
		expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521718_track_files);
		expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521718_track_titles);
		expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521718_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521718_track_types);
		expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		expandIntent.putExtra("com.mivorio.dev842139.app961336.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
	}

	/**
	 * LOADED and EXPANDED take the manager's current playlist, keeping the shown one when it is
	 * null; NOT_LOADED starts an expand, and when the manager reports EXPANDED the first branch
	 * takes the result.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String prefix = Audio521718_PlaylistManager.getActionPrefix();
			if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action) || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				Playlist loadedPlaylist = Audio521718_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					refreshPlaylistAdapter();
				}
			} else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				startPlaylistExpand();
			}
		}
	}

	/**
	 * The first call creates the adapter with this activity for its context and listeners; later
	 * calls only swap the playlist into the same adapter.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio521718));
		} else {
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The serviceBound check keeps onStart from binding twice; BIND_AUTO_CREATE creates the
		// service if it is not running.
		if (!serviceBound) {
			Intent startIntent = new Intent("com.mivorio.dev842139.app961336.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The null check keeps the receiver from being registered twice; onStop nulls it, so the
		// next onStart registers it again.
		if (playlistManagerReceiver == null) {
			String prefix = Audio521718_PlaylistManager.getActionPrefix();
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
			filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unbinding does not call onServiceDisconnected, so the fields are cleared here.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			audioService = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
	}

	@Override
	public void onDestroy() {
		// A running info fetch is cancelled so its callback does not reach a destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		super.onDestroy();
	}

	@Override
	public void onTrackSelected(int trackIndex) {
		// Taps before the service is bound or before the list has loaded are ignored.
		if (trackIndex < 0 || playlist == null || audioService == null) return;
		playlist.setCurrentIndex(trackIndex);
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoStart(false);
		// The play intent targets the bound service's own class and play action and carries the
		// tapped index.
		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playIntent.putExtra("com.mivorio.dev842139.app961336.extra.TRACK_INDEX", trackIndex);
		startService(playIntent);
		// Every row is redrawn, so the rows reflect the new current index.
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			// Group 6 marks this entry and the item id is the track index; for example, row 4
			// gives item id 4, which onContextItemSelected reads back.
			contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem selectedItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
		// Showing dialog 3 creates and prepares it, and that preparation starts the fetch for the
		// stored item.
		if (item.getGroupId() == 6 && selectedItem != null) {
			pendingTrackInfoItem = selectedItem;
			showDialog(3);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Dialog 2 shows the track info and dialog 3 is the wait dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				// Kept in trackInfoView so updateTrackDetailsView can fill this dialog once it
				// exists.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Resetting infoLoaded keeps onPrepareDialog from refilling dialog
								// 2 until showTrackInfo loads new info.
								infoLoaded = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								infoLoaded = false;
							}
						})
						.create();
			}
			case 3: {
				// This dialog is removed after each use, not dismissed, so every showDialog(3)
				// creates it again and onPrepareDialog starts a new fetch.
				ProgressDialog wait = new ProgressDialog(this);
				wait.setMessage(getString(R.string.getting_track_info));
				wait.setIndeterminate(true);
				wait.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						// With no task running, cancelling only removes the dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
						}
						removeDialog(3);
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
			if (infoLoaded) updateTrackDetailsView();
		} else if (id == 3) {
			// Preparing the wait dialog starts the fetch: a live stream's status page, an asset's
			// embedded tags, or a remote track's tags by its uri.
			final AudioItem item = pendingTrackInfoItem;
			// The removal is posted because the dialog is still being shown during this call.
			if (item == null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			} else if (item.mediaType.isLiveStream()) {
				// A stream whose status fetch failed before is not fetched again and shows only
				// its title and description.
				if (item.uri.equals(lastBadHtml)) {
					showTrackInfo(item, TrackResult.empty());
				} else {
					// Stored so the download can be cancelled; its callback gets this activity and
					// the item.
					trackInfoTask = new Downloader(new AudioDownloadCallback(this, item));
					((Downloader) trackInfoTask).execute(item.uri);
				}
			} else if (item.isAsset()) {
				try {
					// With folder "music" and uri "a.ogg" the asset is "music/a.ogg".
					String fileName = item.uri;
					if (playlist.folder != null && playlist.folder.length() > 0) fileName = playlist.folder + "/" + fileName;
					AssetFileDescriptor file = getAssets().openFd(fileName);
					trackInfoTask = new AssetMetadataTask(new AudioTrackInfoCallback(this, item));
					((AssetMetadataTask) trackInfoTask).execute(file);
				} catch (IOException e) {
					// An asset that cannot be opened ends the fetch, and the error runnable is
					// posted instead of the info.
					prepareTrackInfo();
					handler.post(new AudioTrackInfoError(this));
				}
			} else if (item.isWebLink()) {
				trackInfoTask = new HtmlInfoTask(new AudioTrackInfoCallback(this, item));
				((HtmlInfoTask) trackInfoTask).execute(item.uri);
			} else {
				// Nothing to fetch: the title and description are shown alone.
				handler.post(new AudioTrackInfoRefresh(this, item));
			}
		}
	}

	/**
	 * A live stream's status: online or offline, listeners and bitrate, and the title it plays
	 * after the item's. TrackResult.empty(), compared by identity, is no status.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result) {
		// Ends the fetch at once, so a later cancel or onDestroy finds no task.
		prepareTrackInfo();
		// Posted, so the wait dialog is removed after it has been shown.
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				clearTrackInfo();
				trackTitle = item.title;
				// A null result, like the empty marker, leaves the status blank.
				if (result != null && result != TrackResult.empty()) {
					String hr = System.getProperty("line.separator");
					// A stream title follows the item's after a blank line; for example, "Radio"
					// and "Song" give "Radio", a blank line, then "Song".
					if (result.getTitle().length() > 0) trackTitle += hr + hr + result.getTitle();
					// A nonzero status reads online and zero reads offline; the five lines are
					// joined with the platform line separator.
					trackShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + hr
							+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + hr
							+ getString(R.string.metadata_peak_listeners, result.peakListeners) + hr
							+ getString(R.string.metadata_max_listeners, result.maxListeners) + hr
							+ getString(R.string.metadata_bitrate, result.bitrate);
				}
				trackDescription = item.description;
				// If dialog 2 does not exist yet, this does nothing, and onPrepareDialog fills the
				// dialog because infoLoaded is set before showDialog.
				updateTrackDetailsView();
				infoLoaded = true;
				showDialog(2);
			}
		});
	}

	/** Empties the track info fields before a new track's info is filled in. */
	void clearTrackInfo() {
		trackTitle = "";
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackShoutcast = "";
		trackGenre = "";
		trackDescription = "";
	}

	/** The fetch is over. */
	void prepareTrackInfo() {
		// With the task cleared, onDestroy and the wait dialog's cancel have nothing left to
		// cancel.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Fills dialog 2 from the fields: an empty title reads "no title", and each other section,
	 * with its heading and line, shows only with a value. Before the dialog exists,
	 * onPrepareDialog does this.
	 */
	void updateTrackDetailsView() {
		if (trackInfoView == null) return;
		// A null title counts as empty.
		boolean hasTitle = trackTitle != null && trackTitle.length() > 0;
		((TextView) trackInfoView.findViewById(R.id.title_text)).setText(hasTitle ? trackTitle : getString(R.string.track_has_no_title));
		showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
		showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
		showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
		showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
		showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackDescription);
	}

	private void showTrackInfoSection(int headingId, int lineId, int textId, String value) {
		// Null and empty both hide the section; for example, an empty trackYear hides the year
		// heading, line and text. The text is set in either case.
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(value);
		textView.setVisibility(visibility);
	}
}
