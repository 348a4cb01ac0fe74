/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev842139.app961336;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio521712 owner;

	TrackInfoErrorRunnable(Audio521712 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
