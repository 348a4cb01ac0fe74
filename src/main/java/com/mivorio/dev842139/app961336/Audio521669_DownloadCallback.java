/*
 * Returns the outcome of a live stream's status download to the Audio521669 screen, paired with
 * the requested item. On success it calls the screen's showTrackInfo.
 */
package com.mivorio.dev842139.app961336;

/**
 * Callback that hands a finished download to the activity, or keeps the failed stream's uri.
 */
final class Audio521669_DownloadCallback implements Downloader.DownloadCallback {
    Audio521669_DownloadCallback(final Audio521669 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio521669 activity;

    final AudioItem item;

    @Override
    public final void onDownloaded(final TrackResult trackResult) {
        activity.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(final String lastBadHtml, final int errorCode) {
        // Only error codes ERROR_NO_PAGE and ERROR_NOT_STATUS store the uri on the activity; any other code leaves
        // lastBadHtml unchanged.
        if (errorCode == Downloader.ERROR_NO_PAGE || errorCode == Downloader.ERROR_NOT_STATUS) {
            // The parameter is the failed stream's uri. It stays stored until another failure with
            // one of these codes replaces it.
            activity.lastBadHtml = lastBadHtml;
        }
    }
}
