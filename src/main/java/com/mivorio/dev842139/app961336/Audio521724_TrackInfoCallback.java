/*
 * Closes the progress dialog and fills the activity's description fields before showing the
 * description dialog. Artist, album and genre come from the returned info, or are blanked when it
 * is null.
 */
package com.mivorio.dev842139.app961336;

final class Audio521724_TrackInfoCallback implements TrackInfoCallback {
    final Audio521724 activity;
    final AudioItem item;

    Audio521724_TrackInfoCallback(final Audio521724 host, AudioItem item) {
        activity = host;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // dialog 3 is the progress dialog
        activity.removeDialog(3);
        activity.onTrackInfoFinished();

        activity.descriptionTitle = item.title;
        // A null result still opens the dialog, just with empty artist, album and genre.
        if (trackInfo != null) {
            activity.descriptionArtist = trackInfo.artist;
            activity.descriptionAlbum = trackInfo.album;
            activity.descriptionGenre = trackInfo.genre;
        }
        else {
            activity.descriptionArtist = "";
            activity.descriptionAlbum = "";
            activity.descriptionGenre = "";
        }
        activity.descriptionComment = "";

        activity.descriptionText = item.description;

        activity.showItemDescription();

        activity.itemDescriptionShown = true;
        // Here scrolling follows showItemDescription, after the new text is in place.
        activity.scrollTrackInfoToTop();
        // dialog 2 is the item description dialog
        activity.showDialog(2);
    }
}
