/*
 * Turns a stream URL into a statistics request, reads the whole page into memory and parses it
 * into StreamMetadata. doInBackground records the URL and an error code in fields, which
 * onPostExecute uses to choose between the callback's two methods. Only the first URL passed in is
 * used.
 */
package com.ralrevo.dma;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's server statistics from the server's 7.html page, at the scheme, host
 * and port of the stream's URL the task is executed with. The page's body holds seven
 * comma-separated values: current listeners, status, peak, max, unique listeners, bitrate and
 * song title (the title may itself hold commas). The callback gets the statistics, or the URL
 * and one of the ERROR_ codes, on the main thread; a cancelled task calls neither.
 */
final class MetadataFetchTask extends TrackLoadTask<String, StreamMetadata> {
	/** The server could not be reached, or the page could not be read. */
	static final int ERROR_CONNECTION = -1;
	/** The server answered with an HTTP error instead of the page. */
	static final int ERROR_HTTP = -2;
	/** The page does not hold the seven values. */
	static final int ERROR_FORMAT = -3;

	private final MediaInfoLoader.Callback callback;
	private String url;
	/**
	 * Meaningful only when the result is null; it tells which step failed.
	 */
	private int errorCode;

	MetadataFetchTask(MediaInfoLoader.Callback callback) {
		this.callback = callback;
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(url);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			// Any status but 200, including other 2xx codes, is reported as ERROR_HTTP.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = ERROR_HTTP;
				return null;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}
			}
			// The body is decoded as UTF-8 whatever charset the server declares.
			StreamMetadata metadata = parse(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			if (metadata == null) {
				errorCode = ERROR_FORMAT;
			}
			return metadata;
		} catch (IOException e) {
			errorCode = ERROR_CONNECTION;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * The statistics in the page's text once its tags are dropped, or null when that text is not
	 * six numbers and a title.
	 */
	private static StreamMetadata parse(String html) {
		// Example: "<body>12,1,40,100,9,128,Live, Now</body>" loses its tags, and the split limit
		// of 7 keeps "Live, Now" whole as the title, which is not trimmed.
		String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (values.length < 7) {
			return null;
		}
		try {
			int[] numbers = new int[6];
			for (int i = 0; i < numbers.length; i++) {
				// Each of the first six values is trimmed before parsing, so " 12" is accepted; a
				// single non-integer rejects the whole page.
				numbers[i] = Integer.parseInt(values[i].trim());
			}
			return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
					values[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		if (metadata != null) {
			callback.onLoaded(metadata);
		} else {
			callback.onError(url, errorCode);
		}
	}
}
