/*
 * Receives the tag result for one item and shows it on the Audio521656 screen. After the wait
 * dialog is removed, the screen's fields are reset and then filled: title and description come
 * from the item, and artist, album and year come from the result when there is one. The fields are
 * then pushed to the views, the showing flag is set, and the dialog is prepared and shown.
 */
package com.mivorio.dev842139.app961336;

/**
 * Swaps dialog 3 for track-info dialog 2. The title and description always come from the item.
 */
final class Audio521656_TrackInfoCallback implements TrackInfoCallback {
    final Audio521656 activity;
    final AudioItem item;

    Audio521656_TrackInfoCallback(Audio521656 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // Old values are cleared before the new ones are assigned, so nothing from a previous
        // track survives.
        Audio521656.clearTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;

        // A null result still shows the dialog, with artist, album and year blank.
        if (trackInfo != null) {
            // Only these three values come from trackInfo, and they are copied exactly as given.
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // This is cleared on every call, because no value from trackInfo fills it.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Fields are filled and showingTrackInfo is set before the dialog is prepared and shown.
        Audio521656.updateTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        Audio521656.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
