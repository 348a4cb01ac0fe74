/*
 * Shows the details for one audio item once its track info arrives. It closes dialog 3, resets the
 * activity's track fields, fills them, refreshes the details view and opens dialog 2. A null info
 * leaves artist, album and year blank. The fields are filled and infoLoaded is true before
 * prepareTrackInfo runs.
 */
package com.mivorio.dev842139.app961336;

final class AudioTrackInfoCallback implements TrackInfoCallback {
    final Audio521718 activity;
    final AudioItem item;

    AudioTrackInfoCallback(Audio521718 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // Title and description always come from the item and never from the track info. Genre is
        // always blank.
        this.activity.trackTitle = this.item.title;
        if(info != null) {
            this.activity.trackArtist = info.artist;
            this.activity.trackAlbum = info.album;
            this.activity.trackYear = info.year;
        }
        else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackGenre = "";
        this.activity.trackDescription = this.item.description;
        this.activity.updateTrackDetailsView();
        this.activity.infoLoaded = true;
        this.activity.prepareTrackInfo();
        this.activity.showDialog(2);
    }
}
