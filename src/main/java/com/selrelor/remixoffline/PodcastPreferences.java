package com.selrelor.remixoffline;

import android.content.Context;

/**
 * Playback settings of the audio screens. Streaming is the only player type the app has.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
