/*
 * Posted to the Audio521656 screen when an item has nothing to fetch. It swaps wait dialog 3 for
 * track-info dialog 2, working only through the screen's static helpers and its package-private
 * fields.
 */
package com.mivorio.dev842139.app961336;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Artist, album, year and
 * shoutcast are blank.
 */
final class Audio521656_ShowTrackInfoRunnable implements Runnable {
    final Audio521656 activity;
    final AudioItem item;

    Audio521656_ShowTrackInfoRunnable(Audio521656 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Removing dialog 3 dismisses the wait and drops it, so the next request builds it again.
        this.activity.removeDialog(3);
        Audio521656.clearTrackInfo(this.activity);
        // Here the dialog is prepared before the fields are assigned. updateTrackInfoFields runs
        // after them.
        Audio521656.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio521656.updateTrackInfoFields(this.activity);
        // Set before showDialog(2), so the flag is already true when the dialog is prepared.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
