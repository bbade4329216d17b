/*
 * A flag that any thread may set and read; volatile makes a cancel visible to other threads
 * without locking.
 */
package com.ralrevo.dma;

final class SimpleCancelSignal implements CancelSignal {
	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
