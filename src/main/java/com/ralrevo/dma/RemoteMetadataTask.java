/*
 * Each lookup uses its own retriever on the background thread: the first URL is opened with an
 * empty header map, readDetails builds the result, and the retriever is released whether or not
 * reading succeeded.
 */
package com.ralrevo.dma;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags and embedded picture of a remote track from its URL, handing them to the
 * listener on the main thread; the details are null when the track can't be read.
 */
final class RemoteMetadataTask extends TrackLoadTask<String, TrackDetails> {
	private final TrackDetailsListener listener;

	RemoteMetadataTask(TrackDetailsListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackDetails doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readDetails(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		listener.onTrackDetails(details);
	}
}
