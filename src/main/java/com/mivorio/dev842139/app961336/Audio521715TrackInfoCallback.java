/*
 * A TrackInfoCallback that fills the activity's track fields from the item and, when present, from
 * the fetched TrackInfo. It then refreshes the views, prepares the track info and shows a dialog.
 */
package com.mivorio.dev842139.app961336;

final class Audio521715TrackInfoCallback implements TrackInfoCallback
{
	final AudioItem item;
	final Audio521715 activity;
	Audio521715TrackInfoCallback(Audio521715 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio521715.clearTrackInfo(activity);
		activity.trackTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings instead of null.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		}
		else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio521715.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		// Unlike the reset runnable, this calls prepareTrackInfo only after the fields are set and
		// the views refreshed.
		Audio521715.prepareTrackInfo(activity);
		activity.showDialog(2);
	}
}
