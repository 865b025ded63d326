/*
 * Unlike the failure runnable, it leaves metadataTask, gettingTrackItem and the info fields
 * untouched and opens no info dialog; it only closes the loading dialog and toasts.
 */
package com.selrelor.remixoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure to the user.
 */
final class Audio559984_TrackInfoDismissRunnable
  implements Runnable
{
  final Audio559984 outer;

  Audio559984_TrackInfoDismissRunnable(Audio559984 audio)
  {
    this.outer = audio;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(Audio559984.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
