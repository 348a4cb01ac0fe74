package com.mivorio.dev842139.app961336;

import android.widget.Toast;

final class Audio521715ErrorRunnable implements Runnable
{
	final Audio521715 outer;
	Audio521715ErrorRunnable(Audio521715 audio521715) {
		outer = audio521715;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
