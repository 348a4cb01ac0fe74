package com.mivorio.dev842139.app961336;

final class TrackInfoFallbackRunnable implements Runnable
{
    final Audio521730 outer;

    final AudioItem item;

    TrackInfoFallbackRunnable(
            Audio521730 audio521730,
            AudioItem item)
    {
        outer = audio521730; this.item = item;
    }

    /**
     * Gives the same result as TrackInfoLoadedCallback with no track info, except that prepareTrackInfoDialog
     * runs before the fields are set.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio521730.clearTrackInfo(outer);
        Audio521730.prepareTrackInfoDialog(outer);
        outer.trackTitle = item.title;
        // Cleared so values from a previously shown track do not remain.
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio521730.updateTrackInfoFields(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
