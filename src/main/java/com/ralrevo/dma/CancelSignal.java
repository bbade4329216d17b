/*
 * A cancel flag that one thread sets and a running job polls.
 */
package com.ralrevo.dma;

/**
 * Lets one thread ask a running job on another to stop.
 */
interface CancelSignal {
	void cancel();

	boolean isCancelled();
}
