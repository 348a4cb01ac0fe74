package com.mivorio.dev842139.app961336;

/**
 * Forwards download results to the owner. Status codes -3 and -1 record the URL in lastBadHtml;
 * all other codes are ignored.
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
	public final void onError(String url, int json) {
		if (json == -3 || json == -1)
			owner.lastBadHtml = url;
	}

}
