/*
 * Repeats the given step on the main looper. start runs it at once and then every 500 ms, because
 * the loop reposts itself after each run until stop removes it.
 */
package com.mivorio.dev842139.app961336;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a step every half second on the main thread until stopped, e.g. to blink a paused time.
 */
public class Blinker {
	private static final long INTERVAL_MILLIS = 500L;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable step;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			step.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public Blinker(Runnable step) {
		this.step = step;
	}

	public void start() {
		// Removing the callback first means calling start twice doesn't run two loops in parallel.
		handler.removeCallbacks(loop);
		handler.post(loop);
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}
}
