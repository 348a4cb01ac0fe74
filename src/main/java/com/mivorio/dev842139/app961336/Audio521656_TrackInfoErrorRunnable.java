/*
 * Posted when an item's info cannot be read: it ends the wait on the Audio521656 screen and tells
 * the user.
 */
package com.mivorio.dev842139.app961336;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast.
 */
final class Audio521656_TrackInfoErrorRunnable implements Runnable {
    final Audio521656 activity;

    Audio521656_TrackInfoErrorRunnable(Audio521656 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // LENGTH_LONG keeps the message up longer than a short toast would.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
