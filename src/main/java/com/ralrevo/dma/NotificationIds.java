/*
 * Process-wide atomic counter starting at 1000; getAndIncrement gives concurrent callers distinct
 * ids.
 */
package com.ralrevo.dma;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique within the process, for notifications and PendingIntent request
 * codes.
 */
final class NotificationIds {
	private static final AtomicInteger next = new AtomicInteger(1000);

	private NotificationIds() {
	}

	static int nextId() {
		return next.getAndIncrement();
	}
}
