package com.mivorio.dev842139.app961336;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Artist, album, year and
 * shoutcast are blank.
 */
final class Audio521656_ShowTrackInfoRunnable implements Runnable {
    final Audio521656 outer;
    final AudioItem item;

    Audio521656_ShowTrackInfoRunnable(Audio521656 paramAudio521656, AudioItem paramAudioItem) {
        this.outer = paramAudio521656;
        this.item = paramAudioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio521656.clearTrackInfo(this.outer);
        // Here the dialog is prepared before the fields are assigned. updateTrackInfoFields runs
        // after them.
        Audio521656.prepareTrackInfoDialog(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio521656.updateTrackInfoFields(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
