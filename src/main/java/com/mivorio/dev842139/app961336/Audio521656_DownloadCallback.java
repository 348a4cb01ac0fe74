package com.mivorio.dev842139.app961336;

/**
 * Download callback for track info. Completion shows the info. Only error codes -3 and -1 keep the
 * stream's uri in lastBadHtml; other codes are ignored.
 */
final class Audio521656_DownloadCallback implements Downloader.DownloadCallback {
    final Audio521656 outer;
    final AudioItem item;

    Audio521656_DownloadCallback(Audio521656 paramAudio521656, AudioItem paramAudioItem) {
        this.outer = paramAudio521656;
        this.item = paramAudioItem;
    }

    @Override
    public final void onDownloaded(TrackResult paramTrackResult) {
        this.outer.showTrackInfo(this.item, paramTrackResult);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        switch (paramInt) {
            case -3:
            case -1:
                this.outer.lastBadHtml = paramString;
                break;
        }
    }
}
