/*
 * Mutable record of one cached track: its saved flag, file name, state and resume position. Its
 * fields are public and changed in place, so copy exists to hand out an independent snapshot.
 */
package com.ralrevo.dma;

/**
 * The audio cache's record of one track, keyed by its address.
 */
public class CacheItem {
	public enum CacheState {
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	/** Whether the track's file is on storage. */
	public boolean saved;
	/** The track's file, relative to the cache's directory unless absolute; "" when none. */
	public String filename = "";
	public CacheState state = CacheState.NONE;
	/** Where playback of the track last stopped, in milliseconds. */
	public int position;

	/**
	 * A new record of no track.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * Copies field by field; every field is a primitive, an enum or a String, so the copy shares
	 * nothing mutable.
	 */
	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.saved = saved;
		item.filename = filename;
		item.state = state;
		item.position = position;
		return item;
	}
}
