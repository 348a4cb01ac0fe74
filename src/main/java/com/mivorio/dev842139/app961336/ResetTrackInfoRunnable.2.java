package com.mivorio.dev842139.app961336;

final class ResetTrackInfoRunnable implements Runnable {

    final Audio521728 activity;
    final AudioItem item;

    ResetTrackInfoRunnable(Audio521728 activity_, AudioItem item_) {
        activity = activity_;
        item = item_;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // Unlike TrackInfoListener, refreshTrackInfo runs right after clearing, before the new
        // fields and the showing flag are set.
        activity.refreshTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.prepareTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
