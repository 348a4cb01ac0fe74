/*
 * Once track info arrives, fills the activity's track fields: title and description come from the
 * item, artist, album and year come from trackInfo or are blanked when it is null, and shoutcast
 * is cleared. It then refreshes the fields, prepares the dialog and shows dialog 2.
 */
package com.mivorio.dev842139.app961336;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio521730 activity;

    final AudioItem item;

    TrackInfoLoadedCallback(
            Audio521730 activity,
            AudioItem item)
    {
        this.activity = activity; this.item = item;
    }

    @Override
    public final void onTrackInfo(
            TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        Audio521730.clearTrackInfo(activity);
        activity.trackTitle = item.title;
        if (trackInfo != null)
        {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio521730.updateTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        Audio521730.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
