package com.mivorio.dev842139.app961336;

final class TrackInfoFallbackRunnable implements Runnable
{
    final Audio521730 activity;

    final AudioItem item;

    TrackInfoFallbackRunnable(
            Audio521730 activity,
            AudioItem item)
    {
        this.activity = activity; this.item = item;
    }

    /**
     * Gives the same result as TrackInfoLoadedCallback with no track info, except that prepareTrackInfoDialog
     * runs before the fields are set.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio521730.clearTrackInfo(activity);
        Audio521730.prepareTrackInfoDialog(activity);
        activity.trackTitle = item.title;
        // Cleared so values from a previously shown track do not remain.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio521730.updateTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
