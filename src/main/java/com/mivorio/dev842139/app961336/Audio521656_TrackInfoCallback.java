package com.mivorio.dev842139.app961336;

/**
 * Swaps dialog 3 for track-info dialog 2. The title and description always come from the item.
 */
final class Audio521656_TrackInfoCallback implements TrackInfoCallback {
    final Audio521656 outer;
    final AudioItem item;

    Audio521656_TrackInfoCallback(Audio521656 paramAudio521656, AudioItem paramAudioItem) {
        this.outer = paramAudio521656;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        this.outer.removeDialog(3);
        // Old values are cleared before the new ones are assigned, so nothing from a previous
        // track survives.
        Audio521656.clearTrackInfo(this.outer);
        this.outer.trackInfoTitle = this.item.title;

        // A null result still shows the dialog, with artist, album and year blank.
        if (paramTrackInfo != null) {
            this.outer.trackInfoArtist = paramTrackInfo.artist;
            this.outer.trackInfoAlbum = paramTrackInfo.album;
            this.outer.trackInfoYear = paramTrackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Fields are filled and showingTrackInfo is set before the dialog is prepared and shown.
        Audio521656.updateTrackInfoFields(this.outer);
        this.outer.showingTrackInfo = true;
        Audio521656.prepareTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
