/*
 * Runnable that ends a failed Audio521721 track-info fetch: it closes wait dialog 3 and shows a
 * long toast saying the info could not be got.
 */
package com.mivorio.dev842139.app961336;

import android.widget.Toast;

final class Audio521721_TrackInfoErrorRunnable implements Runnable {

   Audio521721_TrackInfoErrorRunnable(Audio521721 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Dialog 3 is removed first.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   final Audio521721 activity;
}
