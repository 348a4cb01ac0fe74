package com.mivorio.dev842139.app961336;

final class TrackDownloadCallback implements Downloader.DownloadCallback {

    final Audio521728 activity;
    final AudioItem item;

    TrackDownloadCallback(Audio521728 activity_, AudioItem item_) {
        activity = activity_;
        item = item_;
    }

    @Override
    public final void onDownloaded(TrackResult loadResult) {
        activity.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String htmlContent, int errorCode) {
        // Only error codes -3 and -1 keep the stream's uri. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = htmlContent;
        }
    }
}
