package com.mivorio.dev842139.app961336;

final class Audio521715LoadCallback implements Downloader.DownloadCallback
{
	final AudioItem item;
	final Audio521715 activity;
	Audio521715LoadCallback(Audio521715 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloaded(TrackResult loadResult) {
		Audio521715.showTrackInfo(activity, item, loadResult);
	}
	
	@Override
	public final void onError(String uri, int errorCode) {
		// Only error codes ERROR_NO_PAGE and ERROR_NOT_STATUS record the stream's uri; other codes are ignored.
		if (errorCode == Downloader.ERROR_NO_PAGE ||
			errorCode == Downloader.ERROR_NOT_STATUS) {
			activity.lastBadHtml = uri;
		}
	}
}
