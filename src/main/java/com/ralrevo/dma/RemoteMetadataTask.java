package com.ralrevo.dma;

/**
 * TODO
 */
final class RemoteMetadataTask extends TrackLoadTask<String, TrackDetails> {
	private final TrackDetailsListener listener;

	RemoteMetadataTask(TrackDetailsListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackDetails doInBackground(String... urls) {
		return null;
	}
}
