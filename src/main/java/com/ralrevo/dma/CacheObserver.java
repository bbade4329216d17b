package com.ralrevo.dma;

/**
 * Observes the status changes of an audio cache while a screen is bound to it.
 */
interface CacheObserver extends BindingTask.StatusListener {
}
