/*
 * Background task that reads an asset's metadata tags and gives them, or null, to a callback.
 * doInBackground points a MediaMetadataRetriever at the descriptor's byte range, builds a
 * TrackInfo from it, and then releases the retriever and closes the descriptor. onPostExecute
 * passes the result on to the callback.
 */
package com.mivorio.dev842139.app961336;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags from its AssetFileDescriptor, which the task closes when done.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoCallback callback;

	public AssetMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length are passed because an asset descriptor can cover just one
			// slice of a larger packed file. Only the first descriptor is read.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// A source the retriever rejects gives null. The track-info callbacks show a null
			// result as blank artist, album and year.
			return null;
		} finally {
			// This runs after both the return and the null. A close error is only printed, and the
			// value already chosen is still returned.
			try {
				retriever.release();
				files[0].close();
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
