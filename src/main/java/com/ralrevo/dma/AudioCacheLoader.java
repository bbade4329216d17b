/*
 * Loads an audio cache map from a named file on the IntentService worker thread and reports the
 * outcome through in-app local broadcasts. onHandleIntent creates a cancel signal and loads an
 * AudioCacheMap with the default capacity. A finished load is handed to AudioCacheService.putCache
 * and announced as LOADED. Other outcomes are announced as CANCELLED, FILE_NOT_FOUND or ERROR. The
 * cancelSignal field is shared: onStartCommand and onDestroy trip it while a load runs.
 */
package com.ralrevo.dma;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

	// Base string for the actions and broadcasts of this service.
	private static final String ACTION_PREFIX =
			"com.ralrevo.dma.AudioCacheLoader.";

	/**
	 * onStartCommand acts on this action as soon as it arrives, instead of waiting for the intent
	 * queue.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_CANCELLED = ACTION_PREFIX + "broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_FILE_NOT_FOUND = ACTION_PREFIX + "broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.LOADED";

	/** Key of the extra holding the cache file name. */
	public static final String EXTRA_FILENAME = "com.ralrevo.dma.extra.FILENAME";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Signal of the most recent load, set in onHandleIntent and tripped by onStartCommand or
	 * onDestroy.
	 */
	private CancelSignal cancelSignal;


	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts of this service stay within the application.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		if (cancelSignal != null) {
			cancelSignal.cancel();
			cancelSignal = null;
		}
		super.onDestroy();
	}


	/**
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// Load cache.
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// A null or empty filename skips loading and falls through to the ERROR broadcast below.
		if (filename != null && filename.length() > 0) {
			// Kept in a local too, because onDestroy clears the field while the load runs.
			final CancelSignal signal = cancelSignal = new SimpleCancelSignal();
			try {
				AudioCacheMap mapCache =
						new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
				mapCache.load(this, filename, signal);
				// A cancelled load is never put into AudioCacheService, so any cache already
				// stored there is unchanged.
				if (signal.isCancelled()) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_CANCELLED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						broadcastIntent.putExtras(intent.getExtras());
					}
					broadcastIntent.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					// Only a load that ran to completion without cancellation is published to
					// AudioCacheService.
					AudioCacheService.putCache(filename, mapCache);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						broadcastIntent.putExtras(intent.getExtras());
					}
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Returning here keeps the ERROR broadcast at the end from also being sent.
				return;
			} catch (FileNotFoundException e) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_FILE_NOT_FOUND);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					broadcastIntent.putExtras(intent.getExtras());
				}
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				// FileNotFoundException is caught first, so only other I/O failures reach here and
				// fall through to ERROR.
				e.printStackTrace();
			}
		}

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null && intent.getExtras() != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	/**
	 * @see IntentService#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int intentFlags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				if (cancelSignal != null) {
					cancelSignal.cancel();
				}
				// Stopping the service also runs onDestroy, which cancels the signal again and
				// clears the field.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, intentFlags, startId);
	}
}
