/*
 * Base class of the track lookups. A subclass reads in doInBackground and calls readDetails, which
 * fills both a TrackDetails and the albumArt field. It then calls release to free the retriever.
 */
package com.ralrevo.dma;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background lookup of a track's details for the track info dialog; the screen keeps the
 * running one as its pending task and cancels it when the progress dialog is cancelled. A
 * cancelled task calls back no one.
 */
abstract class TrackLoadTask<P, R> extends AsyncTask<P, Void, R> {
	/** The picture embedded in the track, once the lookup found one. */
	volatile byte[] albumArt;

	/**
	 * Reads the artist, album, year and embedded picture of the retriever's data source.
	 */
	final TrackDetails readDetails(MediaMetadataRetriever retriever) {
		// Written on the background thread into the volatile field, so another thread holding the
		// task sees the picture; the same array also goes into the details.
		albumArt = retriever.getEmbeddedPicture();
		return new TrackDetails(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR), albumArt);
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException | RuntimeException e) {
			// Released or not, the retriever is no longer used.
		}
	}
}
