/*
 * Routes the outcome of a live stream's status download back to its Audio521656 screen, paired
 * with the item that was requested.
 */
package com.mivorio.dev842139.app961336;

/**
 * Download callback for track info. Completion shows the info. Only error codes ERROR_NO_PAGE and
 * ERROR_NOT_STATUS keep the stream's uri in lastBadHtml; other codes are ignored.
 */
final class Audio521656_DownloadCallback implements Downloader.DownloadCallback {
    final Audio521656 activity;
    final AudioItem item;

    /**
     * The item is held so the asynchronous result is shown for the track that was asked about.
     */
    Audio521656_DownloadCallback(Audio521656 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        switch (errorCode) {
            case Downloader.ERROR_NO_PAGE:
            case Downloader.ERROR_NOT_STATUS:
                // The uri argument is the failed stream's own, so the screen can later compare it
                // with an item's uri.
                this.activity.lastBadHtml = uri;
                break;
        }
    }
}
