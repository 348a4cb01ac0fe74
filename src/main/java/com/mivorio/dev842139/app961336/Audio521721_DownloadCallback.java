package com.mivorio.dev842139.app961336;

/**
 * Download callback that shows track info for one item.
 */
final class Audio521721_DownloadCallback implements Downloader.DownloadCallback {

   Audio521721_DownloadCallback(Audio521721 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onDownloaded(TrackResult result) {
      this.activity.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String uri, int code) {
      // Only codes -3 and -1 keep the stream's uri. Other errors are ignored.
      if(code == -3 || code == -1) {
         this.activity.lastHtml = uri;
      }

   }

   final Audio521721 activity;
   final AudioItem item;
}
