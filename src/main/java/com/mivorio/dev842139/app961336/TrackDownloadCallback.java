package com.mivorio.dev842139.app961336;

/**
 * Forwards download results to the owner. Status codes ERROR_NO_PAGE and ERROR_NOT_STATUS record
 * the URL in lastBadHtml; all other codes are ignored.
 */
final class TrackDownloadCallback implements Downloader.DownloadCallback {

	final Audio521712 owner;
	final AudioItem item;

	TrackDownloadCallback(Audio521712 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(TrackResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		if (code == Downloader.ERROR_NO_PAGE || code == Downloader.ERROR_NOT_STATUS)
			owner.lastBadHtml = url;
	}

}
