package com.mivorio.dev842139.app961336;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. For now it holds the playback states and hears from the playlist managers.
 */
public class AudioService extends Service {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	// Recorded for the playback service: it adopts a loaded playlist and lets go of one that was expanded.
	static volatile Playlist loadedPlaylist;
	static volatile Playlist expandedPlaylist;

	/** A playlist manager loaded this playlist from its file. */
	static void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/** A playlist manager replaced this playlist by its expanded form. */
	static void onPlaylistExpanded(Playlist playlist) {
		expandedPlaylist = playlist;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
