/*
 * Runnable for a failed track info lookup: it only closes the progress dialog and shows a long
 * toast, leaving the track info fields as they were.
 */
package com.ralrevo.dma;

import android.widget.Toast;

final class TrackInfoUnavailable implements Runnable {
	final Audio621634 activity;

	TrackInfoUnavailable(final Audio621634 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// The progress dialog is removed and the failure is shown as a toast. No info dialog opens.
		activity.removeDialog(Audio621634.DIALOG_GETTING_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
