package com.ralrevo.dma;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service is responsible for the potentially time-consuming tasks of
 * loading, building and saving playlists (in the background), and notifying
 * other components of progress and completion.
 */
public class Audio621634_PlaylistManager extends IntentService {
	/** Base string for actions handled by this and related classes. */
	private static final String ACTION_PREFIX =
			"com.ralrevo.dma.Audio621634.PlaylistManager.";

	/**
	 * onHandleIntent handles these actions. CANCEL is handled in onStartCommand instead.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from ACTION_PREFIX, so senders and receivers must use
	 * these constants.
	 */
	public static final String EXTRA_FILENAME = "com.ralrevo.dma.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.ralrevo.dma.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.ralrevo.dma.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralrevo.dma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ralrevo.dma.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralrevo.dma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralrevo.dma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.ralrevo.dma.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralrevo.dma.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** The default maximum age of a cached offline playlist. */
	public static final int DEFAULT_PLAYLIST_MAX_AGE_DAYS = 1;

	/**
	 * Set to true when the service should stop all running threads and jobs.
	 */
	private volatile boolean cancelled;

	/** The object which loads or saves a playlist file. */
	private volatile Playlist.FileStore playlistLoader;

	/** The object which expands a playlist file's placeholder values. */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/** Used to send broadcasts that are only for this application. */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The playlist currently being expanded or saved, or the most recent result
	 * of loading, expanding or saving.
	 */
	private static Playlist currentPlaylist;

	/** Indicates current status of playlist manager. */
	private volatile ExpansionStatus status = ExpansionStatus.UNKNOWN;


	/**
	 * Creates an intent which will load a playlist from storage. If the playlist
	 * doesn't load, a broadcast will occur allowing the caller of this service
	 * to handle the error. After loading, the server which loads the playlist in
	 * the background will also broadcast a message indicating that the playlist
	 * has been loaded.
	 *
	 * @param context  the context to use while preparing the intent.
	 * @param filename the filename of the playlist to load.
	 * @return an intent loading the playlist, requiring a subsequent start.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audio621634_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero accepts a playlist of any age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}


	/**
	 * Returns null when loading is cancelled, fails, finds a stale or missing file, or hits an I/O
	 * error. The cancelled and failed paths leave the status unchanged.
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.FileStore();
		if (playlistLoader == null) {
			return null;
		}
		try {
			// The time is taken before loading, so the time spent reading does not count toward
			// the file's age.
			final long newestTimeAccepted = System.currentTimeMillis();
			playlistLoader.load(this, playlistFilename);
			if (playlistLoader.isCancelled() ||
					playlistLoader.state == Playlist.FileStore.State.FAILED) {
				// Loading was cancelled or did not finish, so there is no playlist.
				return null;
			}
			final long fileAge = newestTimeAccepted - playlistLoader.timestamp;
			// A timestamp in the future (negative age) also counts as stale. A max age of 0 turns
			// off the check. The default of one day is 86,400,000 ms.
			if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
				setStatus(ExpansionStatus.STALE);
				return null;
			}
			playlist = new Playlist(playlistLoader, this);
			setStatus(ExpansionStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (final FileNotFoundException e) {
			setStatus(ExpansionStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(ExpansionStatus.ERROR_LOADING);
		}
		return playlist;
	}


	/**
	 * Status lives in shared preferences so static callers can read it without a service instance.
	 * The preference file name is ACTION_PREFIX without its trailing dot.
	 */
	static ExpansionStatus getStatus(final ContextWrapper contextWrapper) {
		final SharedPreferences prefs =
				contextWrapper.getSharedPreferences(
						ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs == null || !prefs.contains("STATUS")) {
			return ExpansionStatus.UNKNOWN;
		}
		final String statusCode = prefs.getString("STATUS", ExpansionStatus.UNKNOWN.name());
		// valueOf throws IllegalArgumentException if the stored string is not an ExpansionStatus
		// name.
		return ExpansionStatus.valueOf(statusCode);
	}


	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio621634_PlaylistManager.currentPlaylist = currentPlaylist;
	}


	private void savePlaylist(final Playlist playlist, final String playlistFilename) {
		// A null or empty filename reports ERROR_SAVING and writes no file.
		if (playlist == null || playlistFilename == null ||
				"".equals(playlistFilename)) {
			setStatus(ExpansionStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}

		setStatus(ExpansionStatus.SAVING);

		playlistLoader = new Playlist.FileStore(playlist);
		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, playlistFilename);
			setStatus(ExpansionStatus.SAVED);
			broadcastSaved(playlistFilename);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(ExpansionStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}


	/**
	 * Sets both the field and the stored copy. broadcastError reads the field, so call this before
	 * broadcasting.
	 */
	private void setStatus(final ExpansionStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}


	private void broadcastSaved(final String playlistFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	private void saveStatus(final String key, final ExpansionStatus status) {
		final SharedPreferences prefs =
				getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				ed.commit();
			}
		}
	}


	private void broadcastError(final String playlistFilename,
								final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == ExpansionStatus.EXPANDING;
	}


	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final ExpansionStatus status = getStatus(contextWrapper);
		return status == ExpansionStatus.LOADING ||
				status == ExpansionStatus.EXPANDING;
	}


	static boolean isSaving(final ContextWrapper contextWrapper) {
		final ExpansionStatus status = getStatus(contextWrapper);
		return status == ExpansionStatus.SAVING || status == ExpansionStatus.EXPANDING;
	}


	public Audio621634_PlaylistManager() {
		super("Audio621634_PlaylistManager");
	}


	/**
	 * @see IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// broadcastManager is only set here, so broadcasts depend on onCreate having run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A running save is not marked cancelled when the service is destroyed.
		if (status != ExpansionStatus.SAVING &&
				playlistLoader != null &&
				(playlistLoader.state == Playlist.FileStore.State.PENDING ||
						playlistLoader.state == Playlist.FileStore.State.RUNNING)) {
			playlistLoader.state = Playlist.FileStore.State.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.sourceType == Playlist.PlaylistBuilder.FileSourceType.LOCAL ||
						playlistExpander.sourceType == Playlist.PlaylistBuilder.FileSourceType.REMOTE)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent == null) {
			// Can only handle non-null intents.
			return;
		}

		// Load a playlist from a file, notifying of success or failure.
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(ExpansionStatus.LOADING);
			final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is missing, the max age defaults to one day. createLoadIntent always
			// supplies 0.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_DAYS * DateUtils.DAY_IN_MILLIS);
			if (playlistFilename == null || "".equals(playlistFilename)) {
				setStatus(ExpansionStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
			} else {
				final Playlist loadedPlaylist =
						loadPlaylist(playlistFilename, maxAgeMillis);
				// Cancellation is checked after loading and takes priority over a loaded playlist.
				if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(ExpansionStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
				} else if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so receivers calling
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why loading failed, for example STALE, NOT_FOUND
					// or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(ExpansionStatus.EXPANDING);
			// Expand a playlist by combining a list of placeholder titles with a
			// list of files, and optionally save it afterwards.
			final Playlist playlist = currentPlaylist;
			if (playlist != null) {
				final String playlistId = playlist.id;
				// All four resource ids must be supplied. The default of 0 is never a valid
				// resource id.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename is null, not "", so saving can still be requested.
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(playlistFilename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				final Playlist expandedPlaylist;
				if (cancelled) {
					setStatus(ExpansionStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expandedPlaylist = null;
				} else {
					final Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistBuilder(playlist.id,
								playlist.name);
						if (playlistExpander != null) {
							final String[] placeholderFiles =
									res.getStringArray(filesResId);
							final String[] titles =
									res.getStringArray(titlesResId);
							final String[] descriptions =
									res.getStringArray(descriptionsResId);
							final String[] trackTypes =
									res.getStringArray(trackTypesResId);
							playlistExpander.description = playlist.description;
							playlistExpander.created = playlist.created;
							playlistExpander.author = playlist.author;
							playlistExpander.link = playlist.link;
							expandedPlaylist =
									playlistExpander.addTracks(placeholderFiles, titles,
											descriptions, trackTypes).build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				}
				// Cancellation of the expander takes priority over a built playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(ExpansionStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(ExpansionStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast and before saving, so
						// both use the expanded playlist.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, playlistFilename);
					}
				} else if (!cancelled) {
					// A cancel was already reported above.
					setStatus(ExpansionStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(ExpansionStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}

		} else if (ACTION_SAVE.equals(action)) {
			// Save a playlist to a file, notifying of success or failure.
			setStatus(ExpansionStatus.SAVING);
			// Saves whatever currentPlaylist holds. If it is null, the result is ERROR_SAVING.
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));

		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}


	/**
	 * @see IntentService#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int intentFlags, final int startId) {

		// Stop all background threads and jobs of this service without going through onHandleIntent().
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The flag is never cleared, so later load or expand intents handled by this instance
			// report cancellation.
			cancelled = true;
			if (playlistLoader != null) {
				// Interrupt loading.
				playlistLoader.state = Playlist.FileStore.State.CANCELLED;
			}
			if (playlistExpander != null) {
				// Interrupt expanding.
				playlistExpander.cancel();
			}
			stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, intentFlags, startId);
	}
}
