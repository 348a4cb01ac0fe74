/*
 * Posted when the Audio521669 screen cannot read an item's info: it removes wait dialog 3 and
 * shows a long toast.
 */
package com.mivorio.dev842139.app961336;

import android.widget.Toast;

final class Audio521669_TrackInfoErrorRunnable implements Runnable {
    Audio521669_TrackInfoErrorRunnable(final Audio521669 activity) {
        this.activity = activity;
    }

    final Audio521669 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
