package com.mivorio.dev842139.app961336;

final class Audio521715TrackInfoCallback implements TrackInfoCallback
{
	final AudioItem item;
	final Audio521715 outer;
	Audio521715TrackInfoCallback(Audio521715 audio521715, AudioItem i) {
		outer = audio521715;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio521715.clearTrackInfo(outer);
		outer.trackTitle = item.title;
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		}
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Audio521715.refreshTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		Audio521715.prepareTrackInfo(outer);
		outer.showDialog(2);
	}
}
