package com.ralrevo.dma;

import android.os.AsyncTask;

/**
 * A background lookup of a track's details for the track info dialog. TODO
 */
abstract class TrackLoadTask<P, R> extends AsyncTask<P, Void, R> {
	/** The picture embedded in the track, once the lookup found one. */
	volatile byte[] albumArt;
}
