/*
 * Opens the track's URL with MediaMetadataRetriever off the main thread. It hands the callback a
 * TrackInfo built from the retriever, or null if the source can't be read.
 */
package com.mivorio.dev842139.app961336;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote track's tags by its URL.
 */
public class HtmlInfoTask extends TrackInfoTask<String, TrackInfo> {

	private final TrackInfoCallback callback;

	public HtmlInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The overload with a header map takes the string as a URL; the empty map sends no
			// extra headers.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// release runs whether reading succeeded or not. Its IOException is only logged,
				// so it can't replace the result.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
