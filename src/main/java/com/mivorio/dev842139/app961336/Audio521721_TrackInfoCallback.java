/*
 * Receives tag info fetched for one Audio521721 item and shows it in dialog 2. The title and
 * description always come from the item, and artist, album and year come from the info. The
 * shoutcast field stays blank.
 */
package com.mivorio.dev842139.app961336;

final class Audio521721_TrackInfoCallback implements TrackInfoCallback {

   Audio521721_TrackInfoCallback(Audio521721 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before the fields are filled in, and dialog 2 is shown only after they
      // are set.
      this.activity.removeDialog(3);
      this.activity.clearTrackInfoDialog();
      this.activity.trackInfoTitle = this.item.title;
      // With null info, artist, album and year are blank, but the title and description still come
      // from the item.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // Tag info carries no stream status, so the shoutcast section stays hidden.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.updateTrackInfoLayout();
      this.activity.showingTrackInfo = true;
      // The fetch state is cleared before dialog 2 opens, so cancelling or destroying the screen
      // finds no running task.
      this.activity.prepareTrackInfo();
      this.activity.showDialog(2);
   }

   final Audio521721 activity;
   final AudioItem item;
}
