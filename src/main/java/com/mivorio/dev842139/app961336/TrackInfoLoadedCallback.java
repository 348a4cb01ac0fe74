package com.mivorio.dev842139.app961336;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio521730 outer;

    final AudioItem item;

    TrackInfoLoadedCallback(
            Audio521730 audio521730,
            AudioItem item)
    {
        outer = audio521730; this.item = item;
    }

    @Override
    public final void onTrackInfo(
            TrackInfo trackInfo)
    {
        // Dialog 3 is dismissed and every field is filled before showDialog(2), so the dialog
        // shows this item.
        outer.removeDialog(3);
        Audio521730.clearTrackInfo(outer);
        outer.trackTitle = item.title;
        // Without track info, artist, album and year are blanked so values from a previous track
        // do not linger.
        if (trackInfo != null)
        {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio521730.updateTrackInfoFields(outer);
        outer.showingTrackInfo = true;
        Audio521730.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
