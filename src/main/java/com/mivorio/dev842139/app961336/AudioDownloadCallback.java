package com.mivorio.dev842139.app961336;

final class AudioDownloadCallback implements Downloader.DownloadCallback {
    final Audio521718 activity;
    final AudioItem item;

    AudioDownloadCallback(Audio521718 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes ERROR_NO_PAGE and ERROR_NOT_STATUS record the stream's uri for the activity. All other codes are ignored.
        if ((code == Downloader.ERROR_NO_PAGE) || (code == Downloader.ERROR_NOT_STATUS))
            this.activity.lastBadHtml = uri;
    }

    @Override
    public final void onDownloaded(TrackResult result) {
        this.activity.showTrackInfo(this.item, result);
    }
}
