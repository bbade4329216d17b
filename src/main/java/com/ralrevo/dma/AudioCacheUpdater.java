/*
 * On its worker thread, each SET_DOWNLOADED intent goes through setDownloaded, which picks the
 * map, writes the record and saves it. The action it returns becomes a local broadcast carrying
 * the request's own extras.
 */
package com.ralrevo.dma;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one: the
 * file's map (the registered one, else loaded from the file; a missing file is an empty map)
 * marks the key downloaded and saved at the path and is saved. The outcome is broadcast locally
 * as SAVED, CANCELLED or ERROR with the request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String ACTION_PREFIX = "com.ralrevo.dma.AudioCacheUpdater.";

	public static final String ACTION_SET_DOWNLOADED = ACTION_PREFIX + "action.SET_DOWNLOADED";

	public static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = ACTION_PREFIX + "broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ralrevo.dma.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_KEY = "com.ralrevo.dma.extra.KEY";
	public static final String EXTRA_PATH = "com.ralrevo.dma.extra.PATH";

	private final int notificationId = NotificationIds.nextId();

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioCacheSaver.enterForeground(this, notificationId);
		try {
			// Other actions, and a null intent, do nothing but enter and leave the foreground.
			if (intent != null && ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
				Intent broadcast = new Intent(setDownloaded(intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME),
						intent.getStringExtra(EXTRA_KEY), intent.getStringExtra(EXTRA_PATH)));
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// All the request's extras go back, so receivers learn the file name, key and path
				// the outcome is about.
				broadcast.putExtras(intent.getExtras());
				LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
			}
		} finally {
			stopForeground(true);
		}
	}

	/**
	 * @return the broadcast action that reports the outcome
	 */
	private String setDownloaded(String filename, String key, String path) {
		// A missing file name or key gives ERROR before any file is touched; a null path is kept,
		// and setPath stores it as an empty name.
		if (filename == null || filename.length() == 0 || key == null || key.length() == 0) {
			return BROADCAST_ERROR;
		}
		CancelSignal cancelSignal = new SimpleCancelSignal();
		try {
			// A registered map is the live one, so writing to it keeps its records and listeners;
			// otherwise a private map is read from the file.
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
				try {
					// A broken file throws IOException and ends as ERROR; only a missing file
					// starts an empty map.
					cache.load(this, filename, cancelSignal);
				} catch (FileNotFoundException e) {
					// No file yet: the download is the first record of a new one.
				}
			}
			cache.setPath(key, path);
			cache.setSaved(key, true);
			// Status is set last, so a listener told of DOWNLOADED already finds the path and
			// saved flag set.
			cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			return cache.save(this, filename, cancelSignal) ? BROADCAST_SAVED : BROADCAST_CANCELLED;
		} catch (IOException e) {
			e.printStackTrace();
			return BROADCAST_ERROR;
		}
	}
}
