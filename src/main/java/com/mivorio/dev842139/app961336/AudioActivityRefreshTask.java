/*
 * Fills the activity's track-info fields from the AudioItem's title and description alone,
 * blanking artist, album, year and shoutcast, then replaces dialog 3 with dialog 2 and marks track
 * info as showing.
 */
package com.mivorio.dev842139.app961336;

final class AudioActivityRefreshTask implements Runnable {
    final Audio521723 activity;
    final AudioItem item;

    AudioActivityRefreshTask(Audio521723 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio521723.clearTrackInfo(this.activity);
        Audio521723.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Runs after every field is assigned so the update sees the new values.
        Audio521723.updateTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
