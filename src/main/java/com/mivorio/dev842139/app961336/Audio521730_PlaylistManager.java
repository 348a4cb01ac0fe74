package com.mivorio.dev842139.app961336;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521730_PlaylistManager extends IntentService
{
	/**
	 * The key that is used to retrieve a particular SharedPreferences file.
	 */
	static private final String SHARED_PREFERENCE_FILE =
			"com.mivorio.dev842139.app961336.Audio521730.PlaylistManager";


	/**
	 * The key that is used to retrieve the playlist status saved in the
	 * SharedPreferences.
	 */
	static private final String SHARED_PREFERENCE_STATUS = "STATUS";

	/**
	 * The action that causes the playlist file to be loaded.
	 */
	static private final String ACTION_LOAD_PLAYLIST =
			"com.mivorio.dev842139.app961336.Audio521730.PlaylistManager.action.LOAD";

	/**
	 * An action to expand the current playlist with the tracks given by resource arrays.
	 */
	static private final String ACTION_EXPAND_PLAYLIST =
			"com.mivorio.dev842139.app961336.Audio521730.PlaylistManager.action.EXPAND";

	/**
	 * A commandCode to save the playlist to the filename.
	 */
	static private final String ACTION_SAVE_PLAYLIST =
			"com.mivorio.dev842139.app961336.Audio521730.PlaylistManager.action.SAVE";

	/**
	 * A commandCode to cancel both loading and expanding the playlist.
	 */
	static private final String ACTION_CANCEL =
			"com.mivorio.dev842139.app961336.Audio521730.PlaylistManager.action.CANCEL";

	// Intent extras.
	/**
	 * The resource ID of the array of files to use to create the
	 * tracks in the playlist.
	 */
	static private final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev842139.app961336.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * The resource ID of the array of titles to use to associate with the
	 * tracks in the playlist.
	 */
	static private final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev842139.app961336.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * The resource ID of the array of descriptions to use to associate with the
	 * tracks in the playlist.
	 */
	static private final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev842139.app961336.PlaylistManager.extra.DESCRIPTIONS_RES_ID";


	/**
	 * The resource ID of the array of track types to use to associate with the
	 * tracks in the playlist.
	 */
	static private final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev842139.app961336.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Indicates if the playlist is to be saved immediately after being expanded.
	 * The default is false.
	 */
	static private final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev842139.app961336.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The playlist status sent with error and not-loaded broadcasts.
	 */
	static private final String EXTRA_STATUS =
			"com.mivorio.dev842139.app961336.PlaylistManager.extra.STATUS";

	/**
	 * The extra that indicates that the status is for a certain playlistFilename.
	 */
	static private final String EXTRA_FILENAME =
			"com.mivorio.dev842139.app961336.PlaylistManager.extra.FILENAME";

	/**
	 * The maximum age of the saved playlist file before it is considered stale.
	 */
	static private final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev842139.app961336.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * This extra carries the playlist ID in loaded, expanded and error broadcasts.
	 */
	static private final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev842139.app961336.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The prefix shared by the broadcast actions.
	 */
	static private final String BROADCAST_ACTION_PREFIX =
			"com.mivorio.dev842139.app961336.Audio521730.PlaylistManager.";


	/**
	 * These volatile fields are written on the worker thread and read on the main thread by
	 * onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * This is static, so it outlives a single service instance. An expand handled by a later
	 * instance still finds the playlist loaded by an earlier one.
	 */
	private static Playlist currentPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager
					broadcastManager;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Keeps a reference to the last loader so that at destroy time it can be told to stop loading
	 * the files.
	 */
	private volatile Playlist.PlaylistLoader loader;

  public Audio521730_PlaylistManager()
  {
		// IntentService uses this name for its worker thread.
		super("Audio521730_PlaylistManager");
  }

	/**
	 * A max age of 0 means a load from this intent never reports STALE.
	 */
	static Intent createLoadIntent(Context packageContext, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, packageContext,
				Audio521730_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

  /**
	 * Loads the playlist file, and returns the resulting playlist if all goes well
	 * or null if there's any error or the file is too old.
	 *
	 * @param playlistFilename The name of the playlist file.
	 * @param maxAgeMillis The maximum age of the playlist file before it is
	 *                     considered stale. Use 0 if no test is to be made.
	 * @return The loaded playlist or null if no playlistFilename was found or it was too old.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis)
	{
		Playlist playlist = null;

		// Access the playlistFilename here.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the time spent loading doesn't count toward
				// the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long timeOfLastSave = loader.timestamp;
					long ageOfPlaylistMillis = now - timeOfLastSave;
					// A negative age means the save time is later than now. That also counts as
					// stale. With maxAgeMillis 86,400,000, a file saved 90,000,000 ms ago is
					// stale, and the method returns null. If the loader was cancelled, status is
					// left unchanged and null is returned.
					if (maxAgeMillis > 0 && (ageOfPlaylistMillis < 0 ||
							ageOfPlaylistMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService hears of the loaded playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves the playlist to the file named by filename.
	 * On success a PLAYLIST_SAVED broadcast carrying the filename is sent,
	 * otherwise an ERROR broadcast.
	 *
	 * @param playlist The playlist to be saved.
	 * @param filename The name of the file to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips saving and sends an ERROR broadcast
		// with status ERROR_SAVING. The filename in that broadcast may be null.
		boolean ok = !(playlist == null || filename == null || "".equals(filename));

		if (ok)
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from reaching the error branch.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				ok = false;
			}
		}

		if (!ok)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus contextStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
				contextWrapper.getSharedPreferences(SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains(SHARED_PREFERENCE_STATUS))
			{
				String status = sharedPreferences.getString(SHARED_PREFERENCE_STATUS,
						PlaylistStatus.UNKNOWN.name());

				// valueOf throws IllegalArgumentException if the stored text isn't the name of a
				// PlaylistStatus constant.
				contextStatus = PlaylistStatus.valueOf(status);
			}
		}

		return contextStatus;
	}

	/**
	 * Receivers use this prefix to build the broadcast actions they filter on.
	 */
	static public String getActionPrefix()
	{
		return BROADCAST_ACTION_PREFIX;
	}

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * The status is kept both in memory and in SharedPreferences. The static is...() queries read
   * the stored copy.
   */
  private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(SHARED_PREFERENCE_STATUS, status);
	}

	private void broadcastPlaylistSaved(String savedPlaylistPath)
	{
		// Broadcast the path of the saved playlist.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra(EXTRA_FILENAME, savedPlaylistPath);

		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPreferences =
				getSharedPreferences(SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit() writes synchronously, so getStatus called right after setStatus sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The current status goes into the broadcast, so callers must call setStatus before
		// broadcastError.
		intent.putExtra(Audio521730_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(Audio521730_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(Audio521730_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
	public void onCreate()
	{
		super.onCreate();
    // LocalBroadcastManager needs a Context, which is only usable from onCreate on.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is cancelled only when status isn't SAVING.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				// createLoadIntent always puts 0, which turns the age test off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000);

				if (playlistFilename == null || "".equals(playlistFilename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);

					// Any of the three cancel signals wins over the load result, even a successful
					// one.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								// Broadcast the loaded playlist.
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
										BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The static playlist is set before broadcasting, so receivers
								// that call getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the current playlist.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					// The ID is kept so that error broadcasts can name the playlist even when no
					// expanded playlist is built.
					String oldPlaylistId = playlist.id;
					// A missing extra gives 0, which is not a valid resource ID, so getStringArray
					// throws Resources.NotFoundException.
					int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename does not, and
					// savePlaylist then rejects it with an ERROR broadcast.
					boolean saveAfterExpanding =
							!("".equals(filename)) && intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
					}
					else if (playlist != null)
					{
						// Access the playlist here.
						Resources resources = getResources();

						if (resources != null)
						{
							// The expander takes the current ID and folder, and copies the modes,
							// current track and owner screen below, so the expanded playlist keeps
							// the same identity.
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.folder);

							if (expander != null)
							{
								String[] files =
										resources.getStringArray(filesResId);
								String[] titles =
										resources.getStringArray(titlesResId);
								String[] descriptions =
										resources.getStringArray(descriptionsResId);
								String[] trackTypes =
										resources.getStringArray(trackTypesResId);
								expander.shuffleMode = playlist.shuffleMode;
								expander.currentIndex = playlist.getCurrentIndex();
								expander.repeatMode = playlist.repeatMode;
								expander.ownerClassName = playlist.ownerClassName;
								expandedPlaylist =
										expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								expandedPlaylist = null;
							}
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					else
					{
						expandedPlaylist = null;
					}

					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							// Broadcast the expanded playlist.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Cancel is handled here on the main thread, before the intent is queued. onHandleIntent runs
	 * on one worker thread, one intent at a time, so a cancel handled there would wait behind the
	 * load or expand it is meant to stop. The cancel intent is still passed to super, queued, and
	 * later reaches onHandleIntent, where it matches no action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Nothing in this class resets this flag. For the rest of this service instance,
				// any load reports CANCELLED_LOADING and any expand reports CANCELLED_EXPANDING.
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}


				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
