package com.mivorio.dev842139.app961336;

final class TrackInfoListener implements TrackInfoCallback {

    final Audio521728 activity;
    final AudioItem item;

    TrackInfoListener(Audio521728 activity_, AudioItem item_) {
        activity = activity_;
        item = item_;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // When trackInfo is null, artist, album and year become empty strings. Title and
        // description always come from the item.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // prepareTrackInfo runs after all fields are set, and refreshTrackInfo runs after
        // showingTrackInfo is true.
        activity.prepareTrackInfo();
        activity.showingTrackInfo = true;
        activity.refreshTrackInfo();
        activity.showDialog(2);
    }
}
