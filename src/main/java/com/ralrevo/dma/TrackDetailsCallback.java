/*
 * Fills the screen's track info fields from one item and the tags read for it, then shows the info
 * dialog. It receives the result of a details lookup as its TrackDetailsListener.
 * TrackInfoFallback fills the same fields when there are no details.
 */
package com.ralrevo.dma;

final class TrackDetailsCallback implements TrackDetailsListener {
	final Audio621634 activity;
	final AudioItem item;

	TrackDetailsCallback(final Audio621634 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void onTrackDetails(final TrackDetails trackInfo) {
		// The progress dialog is removed and any previous info dialog hidden before the info
		// dialog is shown with the new fields.
		activity.removeDialog(Audio621634.DIALOG_GETTING_INFO);
		activity.hideTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		// Without details, artist, album and year become empty strings rather than null, so the
		// dialog can display them.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// A track lookup has no Shoutcast text; setting it empty clears a value left from an
		// earlier dialog.
		activity.trackInfoShoutcast = "";
		// The description comes from the item, not the tags, so it is set even when no details
		// were read.
		activity.trackInfoDescription = item.description;
		activity.setTrackInfoPlaylistDownloadID();
		activity.showingTrackInfo = true;
		activity.startAlbumArtLoader();
		// Every field, including the playlist download id, must be set before this call because
		// the dialog reads them.
		activity.showDialog(Audio621634.DIALOG_INFO);
	}
}
