/*
 * Implemented by TrackDetailsCallback; RemoteMetadataTask calls it from onPostExecute on the main
 * thread.
 */
package com.ralrevo.dma;

/**
 * Receives the tags read from a track, or null when none could be read.
 */
interface TrackDetailsListener {
	void onTrackDetails(TrackDetails trackInfo);
}
