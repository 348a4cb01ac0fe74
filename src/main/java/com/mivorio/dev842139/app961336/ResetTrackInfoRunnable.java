package com.mivorio.dev842139.app961336;

/**
 * Fills the same fields as a null TrackInfo, but prepares the dialog before setting them.
 */
final class ResetTrackInfoRunnable implements Runnable {

	final Audio521712 owner;
	final AudioItem item;

	ResetTrackInfoRunnable(Audio521712 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
