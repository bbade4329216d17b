package com.ralrevo.dma;

import android.content.res.AssetFileDescriptor;

/**
 * TODO
 */
final class AssetMetadataTask extends TrackLoadTask<AssetFileDescriptor, TrackDetails> {
	private final TrackDetailsListener listener;

	AssetMetadataTask(TrackDetailsListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackDetails doInBackground(AssetFileDescriptor... files) {
		return null;
	}
}
