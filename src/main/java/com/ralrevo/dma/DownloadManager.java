/*
 * Streams an HTTP response body to a file and reports progress to a callback that can also stop
 * the transfer. download opens the connection and rejects error statuses and unwanted content
 * types before any byte is written. It then tells the callback the expected length and copies the
 * body in chunks of the callback's buffer size. The connection and any partial file are cleaned up
 * in every outcome.
 */
package com.ralrevo.dma;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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

	/**
	 * GETs uri with the Accept header and writes the body to destination. The body goes to a
	 * ".part" file beside it that replaces destination only once whole, so a download that fails
	 * or is stopped by the callback leaves no half file there.
	 *
	 * @throws IOException on a non-2xx answer, a Content-Type (without parameters) in
	 *                     unacceptableMimeTypes, or a failed transfer
	 */
	static void download(String uri, File destination, String acceptHeader,
			Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		File part = new File(destination.getPath() + ".part");
		boolean complete = false;
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Only the media type is compared, with case ignored, so "audio/mpeg; charset=x"
				// is checked as "audio/mpeg".
				String mimeType = contentType.split(";", 2)[0].trim();
				for (String unacceptable : unacceptableMimeTypes) {
					if (mimeType.equalsIgnoreCase(unacceptable)) {
						throw new IOException("Unacceptable content type " + contentType + ": " + uri);
					}
				}
			}
			// getContentLengthLong is -1 when the server sends no length, so the callback must
			// accept an unknown total.
			callback.setTotalBytes(connection.getContentLengthLong());
			boolean stopped = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[callback.getBufferSize()];
				long total = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					total += count;
					// progressBytes is the running total, not the chunk size: reads of 4096 bytes
					// each report 4096, 8192, 12288.
					if (callback.onProgress(total)) {
						stopped = true;
						break;
					}
				}
			}
			// A stopped download skips the rename and leaves complete false, so the finally block
			// deletes the partial file and no exception is raised.
			if (!stopped) {
				if (!part.renameTo(destination)) {
					throw new IOException("Unable to write " + destination);
				}
				complete = true;
			}
		} finally {
			connection.disconnect();
			if (!complete) {
				part.delete();
			}
		}
	}
}
