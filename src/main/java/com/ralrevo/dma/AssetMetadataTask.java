/*
 * Runs on TrackLoadTask's background thread to open an asset descriptor with
 * MediaMetadataRetriever, and hands the result over from onPostExecute.
 */
package com.ralrevo.dma;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags and embedded picture of an asset track, handing them to the listener on the
 * main thread; the details are null when the asset can't be read.
 */
final class AssetMetadataTask extends TrackLoadTask<AssetFileDescriptor, TrackDetails> {
	private final TrackDetailsListener listener;

	AssetMetadataTask(TrackDetailsListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackDetails doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length pick the track out of the packed file the descriptor points
			// into.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readDetails(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Runs on success and on failure alike, so the retriever and the descriptor are
			// released even when reading throws.
			release(retriever);
			try {
				file.close();
			} catch (IOException e) {
				// Nothing more is read from it.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		listener.onTrackDetails(details);
	}
}
