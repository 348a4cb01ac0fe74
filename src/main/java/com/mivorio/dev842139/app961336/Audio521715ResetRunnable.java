package com.mivorio.dev842139.app961336;

final class Audio521715ResetRunnable implements Runnable
{
	final AudioItem item;
	final Audio521715 outer;
	Audio521715ResetRunnable(Audio521715 audio521715, AudioItem i) {
		outer = audio521715;
		item = i;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio521715.clearTrackInfo(outer);
		Audio521715.prepareTrackInfo(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Audio521715.refreshTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
