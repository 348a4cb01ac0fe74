/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev842139.app961336;

import android.widget.Toast;

final class AudioActivityToastTask implements Runnable {
    final Audio521723 activity;

    AudioActivityToastTask(Audio521723 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
