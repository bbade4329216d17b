/*
 * Connects a MediaInfoLoader request to the screen. Loaded metadata opens the track info dialog
 * for the item the request was made for. A failed request only records the URL, and only for
 * certain error codes.
 */
package com.ralrevo.dma;

/**
 * Callback for the media info request of a track.
 */
final class StreamInfoCallback implements MediaInfoLoader.Callback {
	final Audio621634 activity;
	final AudioItem item;


	StreamInfoCallback(final Audio621634 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(final StreamMetadata info) {
		activity.showTrackInfoDialog(item, info);
	}


	@Override
	public final void onError(final String failedUrl, final int errorCode) {
		// Only format and connection errors keep the failed URL. Every other code is ignored and
		// no dialog is shown.
		switch (errorCode) {
			case MetadataFetchTask.ERROR_FORMAT:
			case MetadataFetchTask.ERROR_CONNECTION:
				activity.lastFailedUrl = failedUrl;
				break;
		}
	}
}
