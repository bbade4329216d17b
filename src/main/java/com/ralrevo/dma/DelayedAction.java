/*
 * Repeats an action on the main looper: the wrapper runnable posts itself again after each run.
 */
package com.ralrevo.dma;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every delayMillis while running. The caller starts it by
 * posting runnable and setting running; stop() ends it.
 */
final class DelayedAction {
	final Handler handler = new Handler(Looper.getMainLooper());
	final long delayMillis;
	volatile boolean running;
	final Runnable runnable;

	DelayedAction(Runnable action) {
		this(action, 500L);
	}

	DelayedAction(final Runnable action, long delayMillis) {
		this.delayMillis = delayMillis;
		// The gap between runs is delayMillis plus the time the action itself takes.
		this.runnable = new Runnable() {
			@Override
			public void run() {
				if (running) {
					action.run();
					handler.postDelayed(this, DelayedAction.this.delayMillis);
				}
			}
		};
	}

	void stop() {
		// running is volatile, so a stop from another thread is seen by the next run.
		running = false;
		handler.removeCallbacks(runnable);
	}
}
