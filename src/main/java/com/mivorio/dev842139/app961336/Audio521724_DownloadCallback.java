package com.mivorio.dev842139.app961336;

/**
 * Forwards the result for the captured item to the activity. Errors only record the stream's uri
 * and otherwise do nothing.
 */
final class Audio521724_DownloadCallback implements Downloader.DownloadCallback {
    final Audio521724 activity;
    final AudioItem item;

    Audio521724_DownloadCallback(final Audio521724 host, AudioItem item) {
        activity = host;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackResult result) {
        activity.handleLoadResult(item, result);
    }

    @Override
    public final void onError(String uri, int errorCode) {

        // only these error codes keep the stream's uri
        if (errorCode == Downloader.ERROR_NO_PAGE || errorCode == Downloader.ERROR_NOT_STATUS) {
            activity.lastBadHtml = uri;
        }
    }
}
