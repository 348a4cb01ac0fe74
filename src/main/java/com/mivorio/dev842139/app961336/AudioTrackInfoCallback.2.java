package com.mivorio.dev842139.app961336;

final class AudioTrackInfoCallback implements TrackInfoCallback {
	final Audio521726 owner;
	final AudioItem item;
	AudioTrackInfoCallback(Audio521726 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo clears artist, album and
		// year so values from the previous track do not show.
		owner.removeDialog(3);
		Audio521726.resetTrackFields(owner);
		owner.itemName = item.title;
		if (trackInfo != null) {
			owner.artist = trackInfo.artist;
			owner.album = trackInfo.album;
			owner.year = trackInfo.year;
		} else {
			owner.artist="";
			owner.album="";
			owner.year="";
		}
		owner.genre = "";
		owner.itemUrl = item.url;
		Audio521726.refreshTrackDisplay(owner);
		// This is set before prepareTrackDialog, which runs with the fields already filled.
		owner.infoLoaded = true;
		Audio521726.prepareTrackDialog(owner);
		owner.showDialog(2);
	}
}
