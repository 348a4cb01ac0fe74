/*
 * Receives a live stream's status download for one Audio521721 item and passes the result to that
 * screen's showTrackInfo. On a no-page or not-a-status error, it stores the uri in the screen's
 * lastBadHtml.
 */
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
      // Only codes ERROR_NO_PAGE and ERROR_NOT_STATUS keep the stream's uri. Other errors are ignored.
      if(code == Downloader.ERROR_NO_PAGE || code == Downloader.ERROR_NOT_STATUS) {
         this.activity.lastBadHtml = uri;
      }

   }

   final Audio521721 activity;
   final AudioItem item;
}
