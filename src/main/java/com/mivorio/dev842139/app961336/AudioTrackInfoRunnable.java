/*
 * Removes dialog 3, resets and refills owner's track fields using only the item's title and uri
 * with the other fields blank, refreshes the display, marks the info as loaded and shows dialog 2.
 */
package com.mivorio.dev842139.app961336;

final class AudioTrackInfoRunnable implements Runnable {
	final Audio521726 owner;
	final AudioItem item;
	AudioTrackInfoRunnable(Audio521726 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
	}

	@Override
    public void run() {
		owner.removeDialog(3);
		Audio521726.resetTrackFields(owner);
		Audio521726.prepareTrackDialog(owner);
		owner.itemName = item.title;
		owner.artist = "";
		owner.album = "";
		owner.year = "";
		owner.shoutcast = "";
		owner.itemUrl = item.uri;
		Audio521726.refreshTrackDisplay(owner);
		owner.infoLoaded = true;
		owner.showDialog(2);
	}
}
