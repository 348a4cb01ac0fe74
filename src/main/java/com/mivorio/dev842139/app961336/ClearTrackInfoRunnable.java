/*
 * Reports a failed track-info lookup on the given screen: it removes dialog 3, dismissing it if
 * shown, and shows a long toast.
 */
package com.mivorio.dev842139.app961336;

import android.widget.Toast;

final class ClearTrackInfoRunnable implements Runnable
{
    final Audio521730 activity;

    ClearTrackInfoRunnable(
            Audio521730 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows only a toast; dialog 2 is never opened here.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
