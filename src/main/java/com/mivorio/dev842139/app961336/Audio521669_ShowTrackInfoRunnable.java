/*
 * Posted by the Audio521669 screen for an item with nothing to fetch. It closes wait dialog 3 and
 * opens dialog 2 with the item's title and description only. The fields are blanked and the fetch
 * state is cleared, then showingTrackInfo is set before the dialog is shown, so the views get
 * filled.
 */
package com.mivorio.dev842139.app961336;

final class Audio521669_ShowTrackInfoRunnable implements Runnable {
    Audio521669_ShowTrackInfoRunnable(final Audio521669 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio521669 activity;

    final AudioItem item;

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfoViews();
        // Unlike the TrackInfoCallback path, the dialog refresh here runs before the fields are
        // assigned.
        activity.refreshTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        // If the flag is false when the dialog is prepared, its views are not refilled.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
