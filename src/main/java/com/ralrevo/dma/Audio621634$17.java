package com.ralrevo.dma;

final class Audio621634$17 implements TrackDetailsListener {
	final Audio621634 activity;
	final AudioItem item;

	Audio621634$17(final Audio621634 audio621634, final AudioItem item) {
		this.activity = audio621634;
		this.item = item;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void onTrackDetails(final TrackDetails trackInfo) {
		// Dialog 3 is removed and any previous info dialog hidden before dialog 2 is shown with
		// the new fields.
		activity.removeDialog(3);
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
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.setTrackInfoPlaylistDownloadID();
		activity.showingTrackInfo = true;
		activity.startAlbumArtLoader();
		// Every field, including the playlist download id, must be set before this call because
		// the dialog reads them.
		activity.showDialog(2);
	}
}
