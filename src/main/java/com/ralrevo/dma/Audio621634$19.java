package com.ralrevo.dma;

import android.widget.Toast;

final class Audio621634$19 implements Runnable {
	final Audio621634 activity;

	Audio621634$19(final Audio621634 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and the failure is shown as a toast. No info dialog opens.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
