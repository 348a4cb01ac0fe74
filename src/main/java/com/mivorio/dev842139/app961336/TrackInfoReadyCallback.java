/*
 * Fills the owner's track info fields for one item, then removes dialog 3 and shows dialog 2. A
 * null info leaves artist, album and year empty; the title and description always come from the
 * item.
 */
package com.mivorio.dev842139.app961336;

final class TrackInfoReadyCallback implements TrackInfoCallback {

	final Audio521712 owner;
	final AudioItem item;

	TrackInfoReadyCallback(Audio521712 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
