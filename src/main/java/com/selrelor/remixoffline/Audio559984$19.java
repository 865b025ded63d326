package com.selrelor.remixoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure to the user.
 */
final class Audio559984$19
  implements Runnable
{
  final Audio559984 outer;

  Audio559984$19(Audio559984 audio)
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
