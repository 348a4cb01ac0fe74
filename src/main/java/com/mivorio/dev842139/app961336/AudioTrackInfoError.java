package com.mivorio.dev842139.app961336;

import android.widget.Toast;

final class AudioTrackInfoError implements Runnable
{
  final Audio521718 activity;

  AudioTrackInfoError(Audio521718 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is closed first, so the error does not appear over it.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
