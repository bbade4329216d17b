/*
 * Immutable value built by TrackLoadTask.readDetails; null tags from the retriever become empty
 * strings, but the picture is kept as given.
 */
package com.ralrevo.dma;

/**
 * Tags of one track; each is "" when the track has none.
 */
final class TrackDetails {
	final String artist;
	final String album;
	final String year;
	/** The embedded picture's bytes, or null. */
	final byte[] albumArt;

	TrackDetails(String artist, String album, String year, byte[] albumArt) {
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.year = year != null ? year : "";
		this.albumArt = albumArt;
	}
}
