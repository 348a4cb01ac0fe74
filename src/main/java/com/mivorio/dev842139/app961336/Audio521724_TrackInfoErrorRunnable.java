/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev842139.app961336;

import android.widget.Toast;

final class Audio521724_TrackInfoErrorRunnable implements Runnable {
    final Audio521724 activity;

    Audio521724_TrackInfoErrorRunnable(final Audio521724 host) {
        activity = host;
    }

    @Override
    public final void run() {

        // dialog 3 is the progress dialog
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
