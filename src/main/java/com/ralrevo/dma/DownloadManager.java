package com.ralrevo.dma;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP.
 */
final class DownloadManager {
	interface DownloadCallback {
		int getBufferSize();

		/** @return true when the download should stop */
		boolean onProgress(long progressBytes);

		void setTotalBytes(long totalBytes);
	}

	private DownloadManager() {
	}

	static void download(String uri, File destination, String acceptHeader,
			Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
		throw new IOException("TODO");
	}
}
