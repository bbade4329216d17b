/*
 * Immutable holder of the numbers read from a stream server; the constructor turns a null title
 * into an empty string, so getSongTitle never returns null.
 */
package com.ralrevo.dma;

/**
 * Statistics of a live stream's server, as its 7.html page gives them.
 */
final class StreamMetadata {
	/**
	 * All zeros and an empty title; because empty() always hands out this one object, a separately
	 * built all-zero instance is not the empty one.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int serverStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	StreamMetadata(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.serverStatus = serverStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/**
	 * The one instance that stands for no metadata; callers compare by identity.
	 */
	static StreamMetadata empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
