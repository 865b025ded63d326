package com.selrelor.remixoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast.
 */
final class  Audio559983$19 implements Runnable {
    final   Audio559983 audio;

     Audio559983$19(final Audio559983 this$0) {
        audio = this$0;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(
                audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
