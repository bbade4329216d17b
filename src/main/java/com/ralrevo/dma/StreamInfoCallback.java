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
	public final void onError(final String errorHtml, final int errorCode) {
		// Only codes -3 and -1 keep the error text. Every other code is ignored and no dialog is
		// shown.
		switch (errorCode) {
			case -3:
			case -1:
				activity.lastErrorHtml = errorHtml;
				break;
		}
	}
}
