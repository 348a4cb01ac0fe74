/*
 * Fills the activity's track-info fields when track info arrives, taking title and description
 * from the AudioItem and artist, album and year from the TrackInfo, then replaces dialog 3 with
 * dialog 2 and marks track info as showing.
 */
package com.mivorio.dev842139.app961336;

final class AudioActivityTrackInfoCallback implements TrackInfoCallback {
    final Audio521723 activity;
    final AudioItem item;

    AudioActivityTrackInfoCallback(Audio521723 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        Audio521723.clearTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left empty.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio521723.updateTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        Audio521723.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
