/*
 * Deletes each path on a background thread and hands one success flag to the optional listener on
 * the main thread.
 */
package com.ralrevo.dma;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports whether all of them went.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteResultListener {
		void onResult(boolean wasSuccessful);
	}

	private final DeleteResultListener listener;

	FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// A path that does not exist counts as deleted; one failure makes the result false,
			// but the remaining paths are still tried.
			if (file.exists() && !file.delete()) {
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (listener != null) {
			listener.onResult(success);
		}
	}
}
