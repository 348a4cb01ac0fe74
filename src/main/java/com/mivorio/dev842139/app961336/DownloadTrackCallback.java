/*
 * Connects a stream-status Downloader to the screen. Any result, including the empty one that
 * follows an error, goes to showTrackInfo for the item given at construction, while onError only
 * touches lastBadHtml.
 */
package com.mivorio.dev842139.app961336;

final class DownloadTrackCallback implements Downloader.DownloadCallback
{
    final Audio521730 activity;

    final AudioItem item;

    DownloadTrackCallback(
            Audio521730 activity,
            AudioItem item)
    {
        this.activity = activity; this.item = item;
    }

    @Override
    public final void onDownloaded(
            TrackResult result)
    {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(
            String uri,
            int status)
    {
        // Only statuses ERROR_NO_PAGE and ERROR_NOT_STATUS keep the stream's uri in lastBadHtml;
        // every other status is ignored.
        switch (status)
        {
            case Downloader.ERROR_NO_PAGE:
            case Downloader.ERROR_NOT_STATUS:
                activity.lastBadHtml = uri;
            default:
        }
    }
}
