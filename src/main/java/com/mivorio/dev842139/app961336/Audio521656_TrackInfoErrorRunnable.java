package com.mivorio.dev842139.app961336;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast, because 1 is Toast.LENGTH_LONG.
 */
final class Audio521656_TrackInfoErrorRunnable implements Runnable {
    final Audio521656 outer;

    Audio521656_TrackInfoErrorRunnable(Audio521656 paramAudio521656) {
        this.outer = paramAudio521656;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
