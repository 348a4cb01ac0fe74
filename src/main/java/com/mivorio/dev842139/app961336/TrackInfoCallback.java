package com.mivorio.dev842139.app961336;

/**
 * Receives a track's tags from AssetMetadataTask or HtmlInfoTask on the main thread.
 */
public interface TrackInfoCallback {

	/** The tags read, or null when the media source could not be read. */
	void onTrackInfo(TrackInfo info);
}
