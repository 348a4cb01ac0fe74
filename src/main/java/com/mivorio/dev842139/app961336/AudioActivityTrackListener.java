package com.mivorio.dev842139.app961336;

final class AudioActivityTrackListener implements TrackDownloader.DownloadCallback {
    final Audio521723 activity;
    final AudioItem item;

    AudioActivityTrackListener(Audio521723 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackResult result) {
        Audio521723.access$3300(this.activity, this.item, result);
    }

    @Override
    public final void onTrackError(String reason, int code) {
        // Only codes -3 and -1 keep the reason, stored in lastHtml; other error codes are ignored.
        if (code == -3 || code == -1)
            this.activity.lastHtml = reason;
    }
}
