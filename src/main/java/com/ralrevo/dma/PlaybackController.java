/*
 * Lets callers check whether seeking is supported before they seek.
 */
package com.ralrevo.dma;

/**
 * Controls the track a player has loaded.
 */
interface PlaybackController {
	enum Action {
		SEEK_TO
	}

	boolean supports(Action action);

	void seekTo(int positionMillis);
}
