package com.mivorio.dev842139.app961336;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio521728 activity;

    TrackInfoErrorRunnable(Audio521728 activity_) {
        activity = activity_;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Toast needs a thread with a Looper, so this runnable must run on the UI thread.
        Toast.makeText(
            activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
