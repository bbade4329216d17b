/*
 * Each intent is handled on IntentService's worker thread. The service goes foreground, looks up
 * the map registered for the file name, saves it and broadcasts the outcome, then leaves the
 * foreground whatever happened.
 */
package com.ralrevo.dma;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the audio cache map registered under a file name (AudioCacheService.getCache) to that
 * file in the background and reports SAVED, CANCELLED or ERROR by local broadcast with the file
 * name. It is started as a foreground service and shows a notification while it saves.
 */
public class AudioCacheSaver extends IntentService {

	private static final String ACTION_PREFIX = "com.ralrevo.dma.AudioCacheSaver.";

	public static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = ACTION_PREFIX + "broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/** Key of the extra holding the cache file name. */
	public static final String EXTRA_FILENAME = "com.ralrevo.dma.extra.FILENAME";

	/**
	 * A fresh id per service instance from NotificationIds, shared by every intent that instance
	 * handles.
	 */
	private final int notificationId = NotificationIds.nextId();

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Puts the service in the foreground with a notification on AudioCacheService's "audio_cache"
	 * channel, as a service started with startForegroundService must.
	 */
	static void enterForeground(Service service, int notificationId) {
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_cache_saving))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
		service.startForeground(notificationId, notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Called for every intent; repeated startForeground calls with the same id only update the
		// one notification.
		enterForeground(this, notificationId);
		try {
			String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			// ERROR stays when no map is registered for the name or when saving throws.
			String result = BROADCAST_ERROR;
			if (cache != null) {
				try {
					result = cache.save(this, filename, new SimpleCancelSignal()) ? BROADCAST_SAVED : BROADCAST_CANCELLED;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Intent broadcast = new Intent(result);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The file name is echoed so a receiver can tell which cache the outcome is about.
			broadcast.putExtra(EXTRA_FILENAME, filename);
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		} finally {
			// In finally so the notification goes away even when something throws.
			stopForeground(true);
		}
	}
}
