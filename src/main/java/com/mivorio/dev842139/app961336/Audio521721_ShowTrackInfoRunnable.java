/*
 * Runnable for an Audio521721 item with nothing to fetch. It removes wait dialog 3, resets the
 * screen's track info and fetch state, and fills the title and description from the item. It then
 * marks the info as shown and opens dialog 2.
 */
package com.mivorio.dev842139.app961336;

final class Audio521721_ShowTrackInfoRunnable implements Runnable {

   Audio521721_ShowTrackInfoRunnable(Audio521721 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Shows dialog 2 with only the item's title and description. Every other track field is blanked
    * first, so nothing stale from an earlier track remains.
    */
   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.clearTrackInfoDialog();
      this.activity.prepareTrackInfo();
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.updateTrackInfoLayout();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }

   final Audio521721 activity;
   final AudioItem item;
}
