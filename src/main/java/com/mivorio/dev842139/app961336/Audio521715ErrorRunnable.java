/*
 * A Runnable that removes one of the activity's managed dialogs and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev842139.app961336;

import android.widget.Toast;

final class Audio521715ErrorRunnable implements Runnable
{
	final Audio521715 activity;
	Audio521715ErrorRunnable(Audio521715 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
