package com.selrelor.remixoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the info could not be fetched.
 */
final class TrackInfoDismissRunnable
  implements Runnable
{
  final Audio559985 outer;

  TrackInfoDismissRunnable(Audio559985 audio)
  {
    this.outer = audio;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
