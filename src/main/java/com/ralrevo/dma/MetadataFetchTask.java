package com.ralrevo.dma;

/**
 * TODO
 */
final class MetadataFetchTask extends TrackLoadTask<String, StreamMetadata> {
	private final MediaInfoLoader.Callback callback;

	MetadataFetchTask(MediaInfoLoader.Callback callback) {
		this.callback = callback;
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		return null;
	}
}
