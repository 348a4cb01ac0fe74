/*
 * Copies four tags out of a MediaMetadataRetriever at construction, turning each missing tag into
 * an empty string so callers never see null.
 */
package com.mivorio.dev842139.app961336;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags as its media source has them; a missing tag is an empty string.
 */
public class TrackInfo {

	public final String artist;
	public final String album;
	public final String year;
	public final String genre;

	/**
	 * The retriever needs its data source set before this runs.
	 */
	TrackInfo(MediaMetadataRetriever retriever) {
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
