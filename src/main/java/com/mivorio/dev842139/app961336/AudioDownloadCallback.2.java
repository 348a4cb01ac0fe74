package com.mivorio.dev842139.app961336;

final class AudioDownloadCallback implements Downloader.DownloadCallback {
	final Audio521726 owner;
	final AudioItem item;
	AudioDownloadCallback(Audio521726 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
    
	@Override
	public void onDownloaded(final TrackResult result) {
		Audio521726.onTrackResult(owner, item, result);
	}

	@Override
	public void onError(String error, int responseCode) {
		// Only codes -3 and -1 record the error, the stream's uri, on the owner. Any other code is ignored.
		if (responseCode == -3 || responseCode == -1) {
	    	owner.loadError = error;
		}
	}
}
