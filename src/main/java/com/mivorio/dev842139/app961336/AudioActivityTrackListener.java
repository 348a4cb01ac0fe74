package com.mivorio.dev842139.app961336;

final class AudioActivityTrackListener implements Downloader.DownloadCallback {
    final Audio521723 activity;
    final AudioItem item;

    AudioActivityTrackListener(Audio521723 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes ERROR_NO_PAGE and ERROR_NOT_STATUS keep the stream's uri in lastBadHtml; other error codes are ignored.
        if (code == Downloader.ERROR_NO_PAGE || code == Downloader.ERROR_NOT_STATUS)
            this.activity.lastBadHtml = uri;
    }
}
