/*
 * Declares only the callback through which a statistics fetch reports either parsed statistics or
 * the failing URL and error code.
 */
package com.ralrevo.dma;

/**
 * Loads the server statistics of a live stream.
 */
interface MediaInfoLoader {
	interface Callback {
		void onLoaded(StreamMetadata info);

		/**
		 * @param failedUrl the address whose statistics could not be had
		 * @param errorCode one of the MetadataFetchTask ERROR_ codes
		 */
		void onError(String failedUrl, int errorCode);
	}
}
