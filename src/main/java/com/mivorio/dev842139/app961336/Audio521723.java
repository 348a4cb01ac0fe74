/*
 * Shows one playlist's tracks, hands a tapped track to a bound AudioService, and shows a track's
 * details on request. The playlist is either built from the resource arrays at once or comes from
 * Audio521723_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver while the screen is
 * started. Picking the info entry stores the item in pendingTrackInfoItem and shows dialog 3, and
 * preparing dialog 3 starts the fetch held in trackInfoTask. The results land in the trackInfo
 * fields, and updateTrackInfoFields writes them into dialog 2. Those fields, the pending item and
 * showingTrackInfo are saved across rotation.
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
 * The player screen of playlist 521723: lists its tracks, plays a tapped track through AudioService,
 * and shows a track's info from its context menu (dialog 3 while the info is fetched, then dialog 2)
 * through AudioActivityTrackListener, AudioActivityTrackInfoCallback, AudioActivityRefreshTask and
 * AudioActivityToastTask.
 */
public class Audio521723 extends MivorioActivity implements
		PlaylistAdapter.OnTrackSelectedListener,
		PlaylistAdapter.OnTrackContextMenuListener {
	/**
	 * The same file name goes with both the LOAD and the EXPAND intents sent to the manager.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio521723_playlist.json";
	/**
	 * Prefix of every extra key sent to the manager; the last word, such as FILENAME, is appended
	 * at each putExtra.
	 */
	private static final String MANAGER_EXTRA = "com.mivorio.dev842139.app961336.PlaylistManager.extra.";

	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Playlist playlist;
	private RecyclerView recyclerView;

	private View trackInfoView;
	/**
	 * The six info fields are what dialog 2 shows; they are saved as one string array in the order
	 * title, artist, album, year, shoutcast, description.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info dialog 3 is fetching; null when nothing waits, which makes
	 * onPrepareDialog(3) just remove the dialog.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch, kept so that cancelling dialog 3 and onDestroy can stop it; null when no
	 * fetch runs.
	 */
	TrackInfoTask trackInfoTask;
	/** The live stream whose last status fetch failed; it is not fetched again until another fails. */
	String lastBadHtml;
	/**
	 * True while dialog 2 should be on screen; onPrepareDialog refills dialog 2 only when this is
	 * set.
	 */
	boolean showingTrackInfo;

	private AudioService audioService;
	/**
	 * Set only in onServiceConnected, so audioService stays null, and taps are ignored, until the
	 * bind completes.
	 */
	private boolean serviceBound = false;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is cast to ServiceBinder, so a binder of any other type would throw
			// ClassCastException here.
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
	 * Created while the activity is built, so runnables posted to it run on the thread that
	 * created the activity.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio521723_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio521723));

		// Dialogs 2 and 3 come back after a rotation, with what they show or fetch.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Each key read here must match the key written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			String[] info = savedInstanceState.getStringArray("TrackInfo");
			// These indices follow the order of the array written in onSaveInstanceState; changing
			// one order without the other swaps fields.
			trackInfoTitle = info[0];
			trackInfoArtist = info[1];
			trackInfoAlbum = info[2];
			trackInfoYear = info[3];
			trackInfoShoutcast = info[4];
			trackInfoDescription = info[5];
		}

		// An expandable playlist comes through the manager; any other is built from the arrays. While
		// the manager is still loading or expanding, as after a rotation, its result arrives through
		// PlaylistManagerReceiver.
		if (!Audio521723_PlaylistManager.isLoadingOrExpanding(this)) {
			// Either branch fills playlist; until it is set, taps and context menus do nothing.
			if (Playlist.hasExpandableEntry(this, R.array.Audio521723_track_types, R.array.Audio521723_track_files)) {
				// Without a max age the manager takes a file up to one day old.
				Intent loadIntent = new Intent(Audio521723_PlaylistManager.getActionPrefix() + "action.LOAD", null, this, Audio521723_PlaylistManager.class);
				loadIntent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE_NAME);
				// The reply arrives later as a broadcast, handled by the receiver registered in
				// onStart.
				startService(loadIntent);
			} else {
				// Built here on the spot, so the list has its rows before the screen first starts.
				showPlaylist(newExpander().expandResources(this,
						R.array.Audio521723_track_files,
						R.array.Audio521723_track_titles,
						R.array.Audio521723_track_descriptions,
						R.array.Audio521723_track_types).build());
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
		return getString(R.string.Audio521723_activity_title);
	}

	/** The playlist's id and owner; its folder is the screen's name, where its assets are. */
	private Playlist.PlaylistExpander newExpander() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio521723/playlist_0";
		expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
		expander.ownerClassName = getClass().getName();
		return expander;
	}

	private void showPlaylist(Playlist newPlaylist) {
		// The field and the adapter get the same playlist, so a tapped row index points at the
		// item shown in that row.
		playlist = newPlaylist;
		((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
	}

	/** With no saved playlist, the manager expands the arrays and saves the result. */
	private void startPlaylistExpand() {
		Intent expandIntent = new Intent(Audio521723_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
				getApplicationContext(), Audio521723_PlaylistManager.class);
		// The unexpanded playlist becomes the manager's current one before the EXPAND intent is
		// sent.
		Audio521723_PlaylistManager.setCurrentPlaylist(newExpander().build());
		expandIntent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio521723_track_files);
		expandIntent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio521723_track_titles);
		expandIntent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio521723_track_descriptions);
		expandIntent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio521723_track_types);
		expandIntent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE_NAME);
		expandIntent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the not-loaded broadcast starts an expansion; loaded and expanded broadcasts
			// both go to the next branch.
			if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
				startPlaylistExpand();
			} else if (Audio521723_PlaylistManager.getCurrentPlaylist() != null) {
				// Loaded or expanded.
				showPlaylist(Audio521723_PlaylistManager.getCurrentPlaylist());
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Binding in onStart and unbinding in onStop holds the service only while the screen is
		// started; BIND_AUTO_CREATE creates it if it is not running.
		if (!serviceBound) {
			Intent startIntent = new Intent("com.mivorio.dev842139.app961336.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev842139.app961336.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Registered only while started, so manager broadcasts sent while the screen is stopped
		// are not received.
		if (playlistManagerReceiver == null) {
			String broadcast = Audio521723_PlaylistManager.getActionPrefix() + "broadcast.";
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
		if (serviceBound) {
			// Clearing audioService along with the flag makes onTrackSelected ignore taps until
			// the next bind.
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
		// Saved even when no dialog is up; a null pending item and null fields are stored as null.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		// This order fixes the indices onCreate reads back: 0 title, 1 artist, 2 album, 3 year, 4
		// shoutcast, 5 description.
		outState.putStringArray("TrackInfo", new String[]{trackInfoTitle, trackInfoArtist, trackInfoAlbum,
				trackInfoYear, trackInfoShoutcast, trackInfoDescription});
	}

	/** A tap plays the track: the service gets this playlist, then PLAY with the track's index. */
	@Override
	public void onTrackSelected(int trackIndex) {
		// A negative index such as -1, a playlist not yet delivered or a service not yet bound
		// drops the tap without a message.
		if (trackIndex < 0 || playlist == null || audioService == null) return;
		audioService.setPlaylist(playlist);
		// The chosen track travels in the PLAY intent's extra; startIndex is reset to 0 and auto
		// start turned off before that intent is sent.
		audioService.startIndex = 0;
		audioService.setAutoStart(false);
		// The intent targets the bound service's own class with the action it reports for play.
		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playIntent.putExtra("com.mivorio.dev842139.app961336.extra.TRACK_INDEX", trackIndex);
		startService(playIntent);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
		// Before the playlist arrives item is null, so the menu gets no header and no entry.
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			// Group 6 marks the info action and the item id is the row index; for row 4 this is
			// add(6, 4, 0, ...), and onContextItemSelected reads both back.
			contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id carries the action and the item id the track index.
		AudioItem selectedItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
		// Items of any other group, or an index with no item, go to the default handling.
		if (item.getGroupId() != 6 || selectedItem == null) {
			return super.onContextItemSelected(item);
		}
		// Stored before showDialog(3), because onPrepareDialog(3) reads it to choose and start the
		// fetch.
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
				// Kept in a field so updateTrackInfoFields and prepareTrackInfoDialog can reach
				// the view; it stays null until dialog 2 is first created.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag on OK or on cancel stops onPrepareDialog from
						// refilling dialog 2, and a rotation then saves it as false.
						showingTrackInfo = false;
					}
				};
				return new AlertDialog.Builder(this)
						.setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, closeListener)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case 3: {
				// A dialog can be cancelled by default, so the back key reaches the cancel
				// listener below.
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
							// removeDialog drops the managed dialog, so the next showDialog(3)
							// builds a new one through onCreateDialog.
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
			// When the flag is false, dialog 2 shows whatever its view last held.
			if (showingTrackInfo) updateTrackInfoFields(this);
		} else if (id == 3) {
			// Preparing the wait dialog starts the fetch. Live streams read their status page,
			// assets read embedded metadata, and remote tracks are read by uri.
			final AudioItem item = pendingTrackInfoItem;
			if (item == null) {
				// Posted so that the removal runs after showDialog(3) has finished, not inside the
				// prepare call.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			} else if (item.mediaType.isLiveStream()) {
				// A stream whose last status fetch failed is shown without status until another fails.
				if (!item.uri.equals(lastBadHtml)) {
					// While lastBadHtml is null the comparison above is false, so every stream is
					// fetched; the task is stored before execute so it can be cancelled.
					trackInfoTask = new Downloader(new AudioActivityTrackListener(this, item));
					((Downloader) trackInfoTask).execute(new String[]{item.uri});
				} else {
					// The status fields stay empty here, so dialog 2 shows the stream's title and
					// description with the status section hidden.
					showTrackInfo(item, TrackResult.empty());
				}
			} else {
				TrackInfoCallback callback = new AudioActivityTrackInfoCallback(this, item);
				if (item.isAsset()) {
					// Assigned before openFd; if opening throws, the catch clears it again, so
					// cancelling dialog 3 then does nothing.
					trackInfoTask = new AssetMetadataTask(callback);
					try {
						// The asset is in the playlist's folder, e.g. "Audio521723/asset1.ogg".
						String fileName = item.uri;
						// Before the playlist arrives, as after a turn, its folder is the screen's name.
						String folder = playlist != null ? playlist.folder : getClass().getSimpleName();
						// A null or empty folder leaves the uri as it is, so the asset is opened
						// from the top of the assets.
						if (folder != null && !"".equals(folder)) fileName = folder + "/" + fileName;
						((AssetMetadataTask) trackInfoTask).execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
					} catch (IOException e) {
						// An asset that cannot be opened gives no info: a toast says so.
						e.printStackTrace();
						// Both are cleared so that neither a task nor an item looks pending after
						// the failed open.
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						handler.post(new AudioActivityToastTask(this));
					}
				} else if (item.isWebLink()) {
					// A web link goes to HtmlInfoTask with its uri, and the callback built above
					// receives the result, as it does for assets.
					trackInfoTask = new HtmlInfoTask(callback);
					((HtmlInfoTask) trackInfoTask).execute(new String[]{item.uri});
				} else {
					// Nothing to fetch: the title and description are shown alone.
					handler.post(new AudioActivityRefreshTask(this, item));
				}
			}
		}
	}

	/** A live stream's status (TrackResult.empty() when there is none) is shown in dialog 2. */
	void showTrackInfo(final AudioItem item, final TrackResult result) {
		// All dialog work is posted, so the caller's thread does not matter; it runs on the
		// handler's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The wait dialog goes first; prepareTrackInfoDialog then clears the task and the
				// pending item, so no later cancel acts on the finished fetch.
				removeDialog(3);
				prepareTrackInfoDialog(Audio521723.this);
				// Example: an item title "Radio" and a stream title "Song" give "Radio", two line
				// separators, then "Song".
				String hr = System.getProperty("line.separator");
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				// This compares references: only the very object TrackResult.empty() returns skips
				// the status block.
				if (result != TrackResult.empty()) {
					// The stream's current title follows the item title after a blank line; its
					// status reads online or offline, then listeners, peak, maximum and bitrate.
					if (result.getTitle().length() > 0) trackInfoTitle += hr + hr + result.getTitle();
					// A nonzero status reads online and zero reads offline; the listeners line
					// takes both the current and the unique count.
					trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + hr
							+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + hr
							+ getString(R.string.metadata_peak_listeners, result.peakListeners) + hr
							+ getString(R.string.metadata_max_listeners, result.maxListeners) + hr
							+ getString(R.string.metadata_bitrate, result.bitrate);
				}
				// Stream info has no artist, album or year.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				// If dialog 2 has never been created the view is null and this does nothing;
				// showDialog(2) then creates it and onPrepareDialog fills it.
				updateTrackInfoFields(Audio521723.this);
				// Set before showDialog(2) so that the onPrepareDialog call it triggers refills
				// the view.
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	/** Empties the track info fields before a new track's info is filled in. */
	static void clearTrackInfo(Audio521723 activity) {
		// Empty strings rather than null: showSection hides every section, and the title falls
		// back to the no-title text.
		activity.trackInfoTitle = "";
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = "";
	}

	/**
	 * Writes the fields into dialog 2, once it exists. An empty title shows the "no title" text;
	 * any other empty field hides its section.
	 */
	static void updateTrackInfoFields(Audio521723 activity) {
		View view = activity.trackInfoView;
		// Before dialog 2 is first created there is no view to write into; the fields keep their
		// values for the next fill.
		if (view == null) return;
		String title = activity.trackInfoTitle;
		((TextView) view.findViewById(R.id.title_text)).setText(title != null && title.length() > 0 ? title : activity.getString(R.string.track_has_no_title));
		showSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.trackInfoArtist);
		showSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, activity.trackInfoAlbum);
		showSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, activity.trackInfoYear);
		showSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, activity.trackInfoShoutcast);
		showSection(view, R.id.description_heading, R.id.description_line, R.id.description_text, activity.trackInfoDescription);
	}

	private static void showSection(View view, int headingId, int lineId, int textId, String value) {
		// Null and empty are treated alike: both hide the heading, its line and the text together.
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		view.findViewById(headingId).setVisibility(visibility);
		view.findViewById(lineId).setVisibility(visibility);
		TextView text = (TextView) view.findViewById(textId);
		text.setText(value);
		text.setVisibility(visibility);
	}

	/** The fetch is over: dialog 2 opens at its top. */
	static void prepareTrackInfoDialog(Audio521723 activity) {
		// With trackInfoTask null a later cancel of dialog 3 does nothing, and with
		// pendingTrackInfoItem null the item is no longer saved as still fetching.
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		// Resets any scrolling left over from the previous track's info.
		if (activity.trackInfoView != null) activity.trackInfoView.scrollTo(0, 0);
	}
}
