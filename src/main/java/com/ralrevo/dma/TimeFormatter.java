/*
 * Negative times print as 0:00, and Locale.US keeps the digits ASCII. For example 3723000 ms is
 * 3723 s, giving 1:02:03, while 59999 ms truncates to 0:59.
 */
package com.ralrevo.dma;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from an hour on.
 */
final class TimeFormatter {
	private TimeFormatter() {
	}

	static String format(int millis) {
		int totalSeconds = Math.max(millis, 0) / 1000;
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
