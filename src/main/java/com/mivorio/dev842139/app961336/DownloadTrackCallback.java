package com.mivorio.dev842139.app961336;

final class DownloadTrackCallback implements Downloader.DownloadCallback
{
    final Audio521730 outer;

    final AudioItem item;

    DownloadTrackCallback(
            Audio521730 audio521730,
            AudioItem item)
    {
        outer = audio521730; this.item = item;
    }

    @Override
    public final void onDownloaded(
            TrackResult result)
    {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(
            String uri,
            int status)
    {
        // Only statuses -3 and -1 keep the stream's uri in lastBadHtml; every other status is
        // ignored.
        switch (status)
        {
            case -3:
            case -1:
                outer.lastBadHtml = uri;
            default:
        }
    }
}
