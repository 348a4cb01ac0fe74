/*
 * Closes the progress dialog and shows the item description dialog built only from the item's
 * title and description, blanking artist, album, genre and comment.
 */
package com.mivorio.dev842139.app961336;

final class Audio521724_ShowTrackInfoRunnable implements Runnable {
    final Audio521724 activity;
    final AudioItem item;

    Audio521724_ShowTrackInfoRunnable(final Audio521724 host, AudioItem item) {
        activity = host;
        this.item = item;
    }

    @Override
    public final void run() {

        // dialog 3 is the progress dialog
        activity.removeDialog(3);
        activity.onTrackInfoFinished();
        activity.scrollTrackInfoToTop();

        activity.descriptionTitle = item.title;
        // Clearing these shared activity fields keeps values from an earlier track's info out of
        // this dialog.
        activity.descriptionArtist = "";
        activity.descriptionAlbum = "";
        activity.descriptionGenre = "";
        activity.descriptionComment = "";

        activity.descriptionText = item.description;

        activity.showItemDescription();

        activity.itemDescriptionShown = true;
        // dialog 2 is the item description dialog
        activity.showDialog(2);
    }
}
