package com.mivorio.dev842139.app961336;

final class Audio521715LoadCallback implements Downloader.DownloadCallback
{
	final AudioItem item;
	final Audio521715 outer;
	Audio521715LoadCallback(Audio521715 audio521715, AudioItem i) {
		outer = audio521715;
		item = i;
	}

	@Override
	public final void onDownloaded(TrackResult loadResult) {
		Audio521715.showTrackInfo(outer, item, loadResult);
	}
	
	@Override
	public final void onError(String errorText, int errorCode) {
		// Only error codes -3 and -1 record the text, the stream's uri; other codes are ignored.
		if (errorCode == -3 ||
			errorCode == -1) {
			outer.lastErrorText = errorText;
		}
	}
}
