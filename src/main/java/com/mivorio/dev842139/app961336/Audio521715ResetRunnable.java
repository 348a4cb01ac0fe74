/*
 * A Runnable that resets the activity's track fields to the item's title and description, with
 * artist, album, year and shoutcast left empty. It refreshes the views and shows a dialog after
 * removing another one.
 */
package com.mivorio.dev842139.app961336;

final class Audio521715ResetRunnable implements Runnable
{
	final AudioItem item;
	final Audio521715 activity;
	Audio521715ResetRunnable(Audio521715 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio521715.clearTrackInfo(activity);
		Audio521715.prepareTrackInfo(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio521715.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
