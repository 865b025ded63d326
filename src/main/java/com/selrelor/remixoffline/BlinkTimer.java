package com.selrelor.remixoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second between start() and stop(), such as
 * toggling the time label while playback is paused. start() on a running timer starts it over.
 */
public class BlinkTimer {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public BlinkTimer(final Runnable action) {
		tick = new Runnable() {
			@Override
			public void run() {
				action.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	public void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
