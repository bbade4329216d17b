/*
 * Declares the callback through which a cache item's key and its new state are reported.
 */
package com.ralrevo.dma;

/**
 * A component that reports the status changes of cache items to a listener.
 */
public interface BindingTask {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState newStatus);
	}
}
