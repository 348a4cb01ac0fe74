package com.mivorio.dev842139.app961336;

final class AudioDownloadCallback implements Downloader.DownloadCallback {
    final Audio521718 activity;
    final AudioItem item;

    AudioDownloadCallback(Audio521718 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message, the stream's uri, for the activity. All other codes are ignored.
        if ((code == -3) || (code == -1))
            this.activity.lastBadHtml = message;
    }

    @Override
    public final void onDownloaded(TrackResult result) {
        this.activity.showTrackInfo(this.item, result);
    }
}
