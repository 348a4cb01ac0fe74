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
      Audio521721 target = this.activity;
      AudioItem audioItem = this.item;
      target.trackInfoTitle = audioItem.title;
      // With null info, artist, album and year are blank, but the title and description still come
      // from the item.
      if(info != null) {
         target = this.activity;
         target.trackInfoArtist = info.artist;
         target.trackInfoAlbum = info.album;
         target.trackInfoYear = info.year;
      } else {
         target = this.activity;
         target.trackInfoArtist = "";
         target.trackInfoAlbum = "";
         target.trackInfoYear = "";
      }

      target = this.activity;
      target.trackInfoShoutcast = "";
      target.trackInfoDescription = audioItem.description;
      target.updateTrackInfoLayout();
      this.activity.showingTrackInfo = true;
      this.activity.prepareTrackInfo();
      this.activity.showDialog(2);
   }

   final Audio521721 activity;
   final AudioItem item;
}
