package com.ralrevo.dma;

final class Audio621634$18 implements Runnable {
	final Audio621634 activity;
	final AudioItem item;


	Audio621634$18(final Audio621634 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	/**
	 * @see Runnable#run()
	 */
	@Override
	public final void run() {
		// This fallback shows the same dialog as the details listener does, but fills in only the
		// title and description.
		activity.removeDialog(3);
		activity.hideTrackInfoDialog();
		activity.startAlbumArtLoader();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.setTrackInfoPlaylistDownloadID();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
