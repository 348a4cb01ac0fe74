package com.mivorio.dev842139.app961336;

import android.widget.Toast;

final class ClearTrackInfoRunnable implements Runnable
{
    final Audio521730 outer;

    ClearTrackInfoRunnable(
            Audio521730 audio521730)
    {
        outer = audio521730;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows only a toast; dialog 2 is never opened here.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
