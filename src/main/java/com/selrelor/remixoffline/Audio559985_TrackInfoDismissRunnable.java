package com.selrelor.remixoffline;

import android.widget.Toast;

/**
 * Closes the loading dialog and tells the user the info could not be fetched.
 */
final class Audio559985_TrackInfoDismissRunnable
  implements Runnable
{
  final Audio559985 outer;

  Audio559985_TrackInfoDismissRunnable(Audio559985 audio)
  {
    this.outer = audio;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(Audio559985.DIALOG_TRACK_INFO_LOADING);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
