/*
 * Removes dialog 3 from owner and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev842139.app961336;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
	final Audio521726 owner;
	AudioTrackInfoErrorRunnable(Audio521726 owner) {
        this.owner = owner;
	}

	@Override
    public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
