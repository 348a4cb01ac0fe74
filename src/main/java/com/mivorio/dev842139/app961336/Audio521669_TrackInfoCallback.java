/*
 * Shows one item's tag result on the Audio521669 screen. It removes wait dialog 3 and resets the
 * fields. The title and description come from the item, and the artist, album and year come from
 * the result, or are blank when there is none. After the views are refreshed and the fetch state
 * is cleared, dialog 2 opens.
 */
package com.mivorio.dev842139.app961336;

final class Audio521669_TrackInfoCallback implements TrackInfoCallback {
    Audio521669_TrackInfoCallback(final Audio521669 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio521669 activity;

    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfoViews();
        activity.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year blanked so values
        // from the previous track are not shown.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whatever trackInfo holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        // Set before showDialog(2), so a newly created dialog still gets filled during its prepare
        // step.
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoDialog();
        activity.showDialog(2);
    }
}
