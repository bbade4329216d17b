/*
 * Runnable that shows the track info dialog for one item without tags: artist, album, year and
 * Shoutcast text are cleared, and only title and description come from the item.
 */
package com.ralrevo.dma;

final class TrackInfoFallback implements Runnable {
	final Audio621634 activity;
	final AudioItem item;


	TrackInfoFallback(final Audio621634 activity, final AudioItem item) {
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
		activity.removeDialog(Audio621634.DIALOG_GETTING_INFO);
		activity.hideTrackInfoDialog();
		// Unlike in TrackDetailsCallback, the album art loader starts before the fields are set;
		// in both, every field is set before showDialog.
		activity.startAlbumArtLoader();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.setTrackInfoPlaylistDownloadID();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio621634.DIALOG_INFO);
	}
}
