/*
 * Answers network questions through static helpers that all go through activeNetwork.
 * activeNetwork looks up the application context and its connectivity service on every call, so
 * nothing is cached.
 */
package com.ralrevo.dma;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the platform's connectivity state for the running application.
 */
final class ConnectivityChecker {
	private ConnectivityChecker() {
	}

	@SuppressWarnings("deprecation")
	private static NetworkInfo activeNetwork() {
		// No application yet, no service or no active network all give null, which both checks
		// treat as offline.
		Context context = ActivityThread.currentApplication();
		if (context == null) {
			return null;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	/**
	 * True when a network is connected or about to be.
	 */
	@SuppressWarnings("deprecation")
	static boolean isOnline() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnectedOrConnecting();
	}

	/**
	 * True when a network is connected and can carry data now.
	 */
	@SuppressWarnings("deprecation")
	static boolean isConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}
}
