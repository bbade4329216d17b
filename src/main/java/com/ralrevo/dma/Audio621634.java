/*
 * Shows a playlist of audio tracks and keeps it in step with a bound playback service and a bound
 * cache service, reflecting their state in the seek bar, time labels, play/pause buttons and list
 * rows. onStart binds both services and registers local receivers for player, ringtone and
 * playlist-manager broadcasts; onStop saves, unbinds, unregisters and cancels the background cache
 * pass. The playlist is either built directly from four resource arrays or loaded, expanded and
 * saved through a manager service that reports back by broadcast, after which the receiver
 * installs it and passes it to the player. Shuffle and repeat modes live in shared preferences and
 * are pushed into both the local and the service's playlist. A per-track context menu opens an
 * info dialog fed by background lookups, sets a track as a system tone after permission checks, or
 * shares it.
 */
package com.ralrevo.dma;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for the transport buttons and as the adapter's listener for row
 * clicks and row context menus, so all track interaction is routed back into this activity.
 */
public class Audio621634 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * Background pass over every playlist row that reconciles cache records with files on disk
	 * and, when the player is bound, with the player's state; it returns a Boolean that
	 * onPostExecute uses to decide whether to redraw. The activity field must be set before
	 * execute, as startCacheSync does.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		Audio621634 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Tracks whether any cache record was altered, so the list is redrawn only when
			// something actually moved; it is boxed as the task result.
			boolean changed = false;
			// Without a playlist or a bound cache service there is nothing to reconcile, so the
			// pass reports no change.
			if (activity.playlist == null || activity.cacheService == null) {
				return changed;
			}
			// Storage counts as available when mounted read-write or read-only; when it is not,
			// every file check below treats the file as missing and saved records get unmarked.
			boolean storageAvailable;
			String storageState = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(storageState) ||
					Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
				storageAvailable = true;
			} else {
				storageAvailable = false;
			}
			// Connectivity only gates starting queued downloads; file reconciliation runs offline
			// too.
			boolean canConnect = ConnectivityChecker.isConnected();
			// With the player bound, the pass also starts queued downloads and mirrors playing,
			// streaming and paused state. Without it, the loop further down only reconciles file
			// existence.
			if (activity.audioService != null) {
				AudioItem currentItem;
				// When the player holds a different playlist, the empty item stands in as current
				// so no row of this list is treated as the one playing.
				boolean isCurrentList = activity.playlist.matches(activity.audioService.getPlaylist());
				if (isCurrentList) {
					currentItem = activity.audioService.getCurrentItem();
				} else {
					currentItem = AudioItem.emptyItem();
				}
				int count = activity.playlist.getCount();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) break;
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) continue;
					String filename = item.url;
					boolean isCurrentItem = false;
					// Both URLs pass through AudioItem.normalizeUri and are then compared ignoring
					// case, so two spellings that normalize alike and differ only in letter case
					// count as the same track.
					if (currentItem != null && item.url != null && currentItem.url != null) {
						String itemKey = AudioItem.normalizeUri(item.url);
						String currentKey = AudioItem.normalizeUri(currentItem.url);
						isCurrentItem = itemKey.equalsIgnoreCase(currentKey);
					}

					if (activity.cacheService.containsItem(filename)) {
						CacheItem cacheItem = activity.cacheService.getItem(filename);
						// A record marked saved whose file is gone is flipped back to unsaved so
						// the row stops offering offline playback.
						if (cacheItem.saved) {
							boolean exists = false;
							if (storageAvailable && activity.cacheService != null) {
								String cacheFile = cacheItem.filename;
								if (cacheFile != null && cacheFile.length() > 0) {
									String cachePath = activity.cacheService.getFilePath(cacheFile);
									File f = new File(cachePath);
									exists = f.exists();
								}
							}
							if (!exists) {
								activity.cacheService.setItemSaved(filename, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean exists = false;
							if (storageAvailable && activity.cacheService != null) {
								String cacheFile = cacheItem.filename;
								if (cacheFile != null && cacheFile.length() > 0) {
									String cachePath = activity.cacheService.getFilePath(cacheFile);
									File f = new File(cachePath);
									exists = f.exists();
								}
							}
							if (exists) {
								activity.cacheService.setItemSaved(filename, true);
							} else {
								activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
						CacheItem.CacheState state = cacheItem.state;
						// Queued downloads start only while connected and only for downloadable,
						// non-live items; a row still showing PLAYING or STREAMING that is no
						// longer the player's current track is put back to STOPPED.
						if (canConnect && state == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.trackType.isLiveStream()) {
								activity.cacheService.startDownload(item.url);
							}
						} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& (!isCurrentList || !isCurrentItem)) {
							activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
							changed = true;
						}
					}

					// The player's current row gets STREAMING or PLAYING while playing and PAUSED
					// while paused; a stopped player leaves whatever status the row already has.
					if (isCurrentList && isCurrentItem) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
								changed = true;
							} else {
								activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
								changed = true;
							}
						} else if (activity.audioService.isPaused()) {
							activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
				return changed;
			}
			// Player not bound: this loop only reconciles file existence, and its continue paths
			// skip the changed flag when a record is left untouched.
			int count = activity.playlist.getCount();
			for (int i = 0; i < count; i++) {
				if (isCancelled()) break;
				AudioItem item = activity.playlist.getItem(i);
				if (item == null) continue;
				String filename = item.url;
				if (activity.cacheService.containsItem(filename)) {
					CacheItem cacheItem = activity.cacheService.getItem(filename);
					if (cacheItem.saved) {
						boolean exists = false;
						if (storageAvailable && activity.cacheService != null) {
							String cacheFile = cacheItem.filename;
							if (cacheFile != null && cacheFile.length() > 0) {
								String cachePath = activity.cacheService.getFilePath(cacheFile);
								File f = new File(cachePath);
								exists = f.exists();
							}
						}
						if (!exists) {
							activity.cacheService.setItemSaved(filename, false);
						} else {
							// Saved record with its file still present: nothing changed, so the
							// row is not counted.
							continue;
						}
					} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
						boolean exists = false;
						if (storageAvailable && activity.cacheService != null) {
							String cacheFile = cacheItem.filename;
							if (cacheFile != null && cacheFile.length() > 0) {
								String cachePath = activity.cacheService.getFilePath(cacheFile);
								File f = new File(cachePath);
								exists = f.exists();
							}
						}
						if (exists) {
							activity.cacheService.setItemSaved(filename, true);
						} else {
							activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
						}
					} else {
						// Records in any other state are left as they are without marking a
						// change.
						continue;
					}
					changed = true;
				}
			}
			return changed;
		}

		/**
		 * A cancelled pass does nothing further; rows keep whatever the records already held.
		 */
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object data) {
			// Redraws only when the pass was not cancelled, reported a change and the list view
			// still exists.
			boolean changed = ((Boolean) data).booleanValue();
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles player broadcasts; every one is ignored while this activity's playlist is not the
	 * one loaded in the player, so another screen's playback never touches these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playlistActive = isPlaylistInPlayer();
			if (!playlistActive) {
				return;
			}
			if ("com.ralrevo.dma.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ralrevo.dma.extra.STATE");
				// The state extra must be the name of a PlayerState constant; valueOf throws for
				// any other name or a missing extra.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					// Preparing shows the now-playing text and the pause button, stops the paused
					// blink and rewinds progress and time to zero.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop drops the cached seek bar, so it is looked up again before being
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetTimeBlink();
						// The title is blanked on stop unless it already shows the no-track text,
						// so a finished track's name does not linger.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Playing:
						// refreshPlayerUi reloads duration, position and title and starts the
						// once-a-second progress polling.
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
					case Paused:
						// Paused shows the play button and starts blinking the current time.
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so the per-row play markers follow the
				// player.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ralrevo.dma.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra uses the same units as the seek bar's progress and
					// defaults to 0 when absent.
					int position = intent.getIntExtra("com.ralrevo.dma.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.ralrevo.dma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.ralrevo.dma.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text falls back to the no-track string; a non-empty one is
				// replaced by blank while the player is stopped and the title is not already the
				// no-track text.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlayerState ps = audioService.getPlayerState();
					if (ps == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTitleText(nowPlaying);
			} else if ("com.ralrevo.dma.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ralrevo.dma.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.ralrevo.dma.extra.ERROR_MESSAGE");
				// A null error message leaves the title unchanged.
				if (message != null) {
					setTitleText(message);
				}
			}
		}
	}

	/**
	 * Reacts to the playlist manager's broadcasts: loaded and expanded both install the manager's
	 * current playlist, not-loaded starts an expansion, and an expansion error hides the progress
	 * action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralrevo.dma.Audio621634.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced: the new list is pushed into the
				// player only when the player had no playlist or was playing the old local one;
				// without a bound player this is false.
				boolean playlistActive;
				if (audioService == null) {
					playlistActive = false;
				} else if (audioService.getPlaylist() == null) {
					playlistActive = true;
				} else {
					playlistActive = audioService.getPlaylist().matches(playlist);
				}
				// Modes are read before the swap so the installed playlist takes the user's
				// effective modes rather than any stored in the loaded file.
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist loaded = Audio621634_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the player's current track index into the new
					// list before the list view is rebuilt around it.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());
					// The loaded playlist, now carrying the effective modes, is written back
					// through the manager.
					savePlaylist();
					if (playlistActive) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlaylistInPlayer()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.ralrevo.dma.Audio621634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be loaded, so it is rebuilt from the resource arrays;
				// the result arrives as PLAYLIST_EXPANDED.
				startPlaylistExpand();
			} else if ("com.ralrevo.dma.Audio621634.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistActive;
				if (audioService == null) {
					playlistActive = false;
				} else if (audioService.getPlaylist() == null) {
					playlistActive = true;
				} else {
					playlistActive = audioService.getPlaylist().matches(playlist);
				}
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist loaded = Audio621634_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());
					// An expanded list is not saved here; the expand request already asked the
					// manager to save after expanding.
					if (playlistActive) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The progress action is hidden even when the manager returned no playlist, so it
				// never stays spinning.
				hideRefreshAction();
			} else if ("com.ralrevo.dma.Audio621634.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ralrevo.dma.Audio621634.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.ralrevo.dma.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must name an ExpansionStatus constant; only ERROR_EXPANDING
					// has an effect, ending the progress action.
					switch (ExpansionStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralrevo.dma.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ralrevo.dma.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Dialog ids used by showDialog, onCreateDialog and onPrepareDialog; GETTING_INFO is the
	 * progress dialog that starts a lookup and INFO shows its result.
	 */
	static final int DIALOG_GETTING_INFO = 3;
	static final int DIALOG_INFO = 2;
	/**
	 * Context-menu group id for track info; groups 1 to 4 are ringtone, notification sound, alarm
	 * sound and share, and every menu item's id carries the track index.
	 */
	private static final int MENU_TRACK_INFO = 6;

	/**
	 * Request codes 1 to 3 double as the permission request code and as pendingRequestCode, so
	 * onRequestPermissionsResult can tell which tone type to set.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;
	/**
	 * Result code for the system write-settings screen, handled in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Group ids handled in the default branch of onContextItemSelected; the item id again carries
	 * the track index.
	 */
	private static final int ACTION_PLAY = 11;
	private static final int ACTION_CACHE = 12;
	private static final int ACTION_CANCELDL = 13;
	private static final int ACTION_STOP_AT_QUEUE = 14;
	private static final int ACTION_PAUSE = 16;
	private static final int ACTION_HALTTRACK = 17;
	private static final int ACTION_RESTART = 18;
	private static final int ACTION_DELETE = 19;
	private static boolean initialFlag = true;
	private int toolbarColor;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int tintColor = -536870913;
	private int dimColor = -536870913;
	private boolean shareMenuEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareActionShown = true;
	/**
	 * Last text put in the title view; compared against the no-track string to decide whether a
	 * new now-playing text may overwrite it, and kept across recreation under "StatusText".
	 */
	private String statusText;
	/**
	 * True when the playlist comes through the manager service; decides whether onStop saves it
	 * and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	private boolean autoStartPending;
	private boolean retainingInstance;
	/**
	 * Current phase of the paused-time blink, flipped by each blinkTask run.
	 */
	private boolean blinkVisible = false;
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none; it is played
	 * once, as soon as both the player and the playlist are ready, then reset to -1.
	 */
	private int pendingAutoPlayTrack = -1;
	private AudioService audioService;
	/**
	 * serviceBound follows the connection callbacks, while bindRequested stops onStart from
	 * binding a second time before the first connection arrives; onStop resets both.
	 */
	private boolean serviceBound = false;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private CacheObserver cacheObserver;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of the info dialog, filled by showTrackInfoDialog and restored in onCreate so the
	 * dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Track whose info lookup is about to start or is running; it is saved under
	 * "GettingTrackInfo" so a recreated activity resumes the lookup.
	 */
	AudioItem pendingItem;
	private AudioServiceReceiver audioReceiver;
	private boolean bindRequested = false;
	/**
	 * The last live-stream URL whose statistics could not be fetched. Compared by
	 * isNotLastFailedUrl and kept across recreation under the "LastBad7Html" key.
	 */
	volatile String lastFailedUrl;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh item whose expanded action view serves as the progress indicator; null before the
	 * menu exists or when the item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress was requested before the menu existed; onCreateOptionsMenu applies it once
	 * the item is there.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh item stays in the options menu; true for playlists that go through the
	 * manager.
	 */
	private boolean needRefreshAction;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private TextView titleView;
	private Playlist playlist;

	/**
	 * Builds the share text for one track: the title plus a bracketed list of whichever of album,
	 * artist and year are non-empty, e.g. title T, album A, artist R, year Y gives "T (A, R, Y)",
	 * and only artist R with year Y gives "T (R, Y)".
	 */
	private String describeTrack(AudioItem item) {
		String title = "";

		if (item != null) {

			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				title = itemTitle;
				boolean hasAlbum = false;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				boolean hasArtist = false;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				boolean hasYear = false;
				if (year != null && year.length() > 0) {
					hasYear = true;
				}

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasArtist) {
							title += artist;
							if (hasYear) {
								title += ", " + year;
							}
						} else if (hasYear) {
							title += year;
						}
					}
					title += ")";
				}

				// Remote tracks get their URL appended after a space so the recipient can open the
				// stream.
				if (item.isRemote()) {
					String url = item.url;
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + url;
				}
			} else {
				// Without a title the URL alone is used; a null item or an item with no URL leaves
				// the text empty.
				String filename = item.url;
				if (filename != null && filename.length() > 0) {
					title = item.url;
				}
			}
		}

		// The result is always wrapped in the listening_to format string, so even an empty
		// description yields that string's fixed part.
		return getString(R.string.listening_to, title);
	}

	/**
	 * Looks the view up lazily because onStop drops cached views; a layout without the view makes
	 * this a no-op.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * statusText is updated even when the title view is missing, so later comparisons still see
	 * the latest text.
	 */
	private void setTitleText(String titleText) {
		statusText = titleText;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(titleText);
		}
	}

	// Tone types: RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM
	private String getToneLabel(int toneType) {
		// Any other value throws, so callers must pass one of these three.
		int labelId;
		switch (toneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + toneType);
		}
		return getString(labelId);
	}

	/**
	 * Ends a lookup by clearing the pending task and item, then on the main thread removes the
	 * progress dialog, fills the info fields and shows the info dialog; artist, album and year are
	 * always blanked on this path and only title, server block and description are filled.
	 */
	void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_INFO);

					String metadataText = "";
					if (metadata != null && metadata != StreamMetadata.empty()) {
						// With stream metadata, the song title goes after two line breaks below
						// the track title, and the server block lists status, current and unique
						// listeners, peak, maximum and bitrate one per line.
						String NEWLINE = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + NEWLINE + NEWLINE + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero serverStatus reads as online, zero as offline.
						metadataText = getString(
								metadata.serverStatus != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline
						) + NEWLINE +
								getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners),
										Integer.valueOf(metadata.uniqueListeners)) + NEWLINE +
								getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + NEWLINE +
								getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + NEWLINE +
								getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = metadataText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_INFO);
				}
			});
		}
	}

	/**
	 * Background lookup feeding the info dialog; cancelled when the progress dialog is cancelled
	 * or the activity is destroyed.
	 */
	TrackLoadTask pendingTask;

	/**
	 * The cache key of the track whose info the dialog shows.
	 */
	String trackInfoDownloadId;

	/**
	 * Reconciles the playlist's cache records once both the cache service and the playlist are
	 * there; a pass still running is not started again.
	 */
	private void startCacheSync() {
		if (cacheService != null && playlist != null
				&& (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
			// A new task is created for each pass because an AsyncTask instance can be executed
			// only once.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Removes an info dialog still there from an earlier lookup, so the next one is built anew.
	 */
	void hideTrackInfoDialog() {
		removeDialog(DIALOG_INFO);
	}

	void setTrackInfoPlaylistDownloadID() {
		// The key is the pending item's URL, or null when no lookup is pending.
		trackInfoDownloadId = pendingItem != null ? pendingItem.url : null;
	}

	/**
	 * Ends the lookup: the picture the lookup found goes into the info dialog's album art once the
	 * dialog shows, or the album art is hidden when there is none.
	 */
	void startAlbumArtLoader() {
		// The picture is taken from the task before the task reference is cleared below.
		final byte[] albumArt = pendingTask != null ? pendingTask.albumArt : null;
		pendingTask = null;
		pendingItem = null;
		handler.post(new Runnable() {
			@Override
			public final void run() {
				ImageView albumArtView = trackInfoView != null ? (ImageView) trackInfoView.findViewById(R.id.album_art) : null;
				// The view is missing until the info dialog has been created; a finishing activity
				// also skips loading.
				if (albumArtView == null || isFinishing()) {
					return;
				}
				if (albumArt == null) {
					albumArtView.setVisibility(View.GONE);
					return;
				}
				albumArtView.setVisibility(View.VISIBLE);
				// Glide decodes the raw bytes and sets the image asynchronously, tied to this
				// activity's lifecycle.
				Glide.with(Audio621634.this).load(albumArt).into(albumArtView);
			}
		});
	}

	/**
	 * A null URL also returns false, so no fetch is attempted for it.
	 */
	private boolean isNotLastFailedUrl(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * Recolors the transport controls: a color of -1 means take the text color from the toolbar
	 * theme, and the dim color used for the shuffle and repeat indicators is derived from the tint
	 * by ThemeUtils when the theme attribute is set.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			tintColor = color;
		}
		// Without a toolbar theme the dim color stays equal to the tint, so the indicators look
		// the same whether on or off.
		dimColor = tintColor;

		int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			dimColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(tintColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(tintColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(tintColor);
		}
	}

	private boolean isPlaylistInPlayer() {
		// Most UI updates and seek commands are gated on this so the controls reflect only
		// playback of this activity's own list.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private SharedPreferences getPrefs() {
		// A named preferences file, separate from the activity-private one used for the scroll
		// position.
		return getSharedPreferences("com.ralrevo.dma.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			// A missing key defaults to OFF; a stored name that is not a RepeatMode constant makes
			// valueOf throw.
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		return mode;
	}

	private Playlist.RepeatMode getEffectiveRepeatMode() {
		// The stored preference wins; the playlist, service and fixed defaults are used only when
		// no preferences object was available.
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private static boolean isStorageMounted() {
		// Read-only media counts as unavailable here, unlike in the cache pass, because setting a
		// tone needs to write.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused so a new message replaces the one on screen instead of queueing
			// behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Picks the repeat icon and tint: ONE_TRACK shows the repeat-one icon and ALL_TRACKS the
	 * repeat icon, both in the full tint, while any other mode shows the repeat icon dimmed and
	 * returns early.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view == null) {
			return;
		}

		int foreground = dimColor;
		switch (mode) {
			case ONE_TRACK:
				foreground = tintColor;
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				break;
			case ALL_TRACKS:
				foreground = tintColor;
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				return;
		}

		view.setColorFilter(foreground, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The pause button is shown only while playing and while this list is in the player; otherwise
	 * the play button is, so another screen's playback shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = false;
		if (isPlaying && isPlaylistInPlayer()) {
			playing = true;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * On connecting, the activity either adopts the service's playlist when it matches the local
	 * one, so both share index and state, or gives the service the local list when the service has
	 * none; then any pending auto-play is run.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			Audio621634.this.refreshPlayerUi();

			// A playback already paused before this screen bound starts blinking right away.
			if (audioService != null && isPlaylistInPlayer()
					&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startTimeBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist svc = audioService.getPlaylist();
				// A service holding a different, non-empty playlist keeps it; this screen then
				// just shows its own list as not playing.
				if (svc != null && svc.getCount() != 0) {
					if (playlist.matches(svc)) {
						playlist = svc;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svc);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}

				// The launch-intent track is played once and then cleared so a later reconnect
				// does not restart it.
				if (pendingAutoPlayTrack >= 0) {
					playTrackAt(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoStartPending = false;
				} else if (autoStartPending) {
					playTrackAt(0);
					autoStartPending = false;
				}
			}

			updateShuffleIcon(getEffectiveShuffleMode());
			updateRepeatIcon(getEffectiveRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connecting, the cache service is switched to the shared cache file, this activity's own
	 * cache file is merged into it, and then the reconciliation pass starts.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			// Switch the cache service over to the shared cache file
			AudioCacheService sharedCache = cacheService;
			String cacheFile = "audio_cache.dat";
			if (cacheFile.length() > 0) {
				if (sharedCache.cache != null) {
					if (!cacheFile.equals(sharedCache.currentFile)) {
						// With no file selected yet the shared file is simply selected; otherwise
						// the current file is saved and closed first so its records are not lost
						// in the switch.
						if (sharedCache.currentFile == null || sharedCache.currentFile.length() <= 0) {
							sharedCache.selectCache(cacheFile, true);
						} else {
							sharedCache.saveCache(sharedCache.currentFile);
							sharedCache.closeCache(sharedCache.currentFile);
							sharedCache.selectCache(cacheFile, false);
						}
					}
				} else {
					sharedCache.selectCache(cacheFile, false);
				}
			}

			// Merge this activity's own cache file into the shared one
			AudioCacheService mergeTarget = cacheService;
			String mergeFile = "Audio621634_cache.dat";
			// The merge is skipped when the file was marked not found or is already the current
			// file; the loader service is asked to merge it and then delete it.
			if (mergeFile.length() > 0 && !AudioCacheService.isMarkedNotFound(mergeTarget, mergeFile)
					&& !mergeFile.equals(mergeTarget.currentFile)) {
				Intent intent = new Intent(mergeTarget, AudioCacheLoader.class);
				intent.putExtra("com.ralrevo.dma.extra.FILENAME", mergeFile);
				intent.putExtra("com.ralrevo.dma.extra.MERGE_AND_DELETE", true);
				mergeTarget.startService(intent);
			}
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Each run flips the current-time label between visible and invisible while paused;
	 * resetTimeBlink stops it and restores visibility.
	 */
	private DelayedAction blinkTask = new DelayedAction(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressTask = new Runnable() {
		@Override
		public final void run() {
			// Stops silently once the service is gone or onStop dropped the seek bar.
			if (audioService == null || seekBar == null) {
				return;
			}
			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				String positionText = TimeFormatter.format(position);
				setCurrentTimeText(positionText);
			} else {
				seekBar.setProgress(position);
				String placeholder = "0:00";
				setCurrentTimeText(placeholder);
			}
			// The task reposts itself only while playing, so a pause or stop ends the polling
			// without an explicit cancel.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressTask, 1000L);
			}
		}
	};

	private void startTimeBlink() {
		if (blinkTask != null) {
			DelayedAction task = blinkTask;
			// The running flag keeps repeated Paused broadcasts from stacking several blink loops.
			if (!task.running) {
				task.handler.postDelayed(task.runnable, task.delayMillis);
				task.running = true;
			}
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon dimmed, SHUFFLE keeps the current icon in the full tint,
	 * and any other mode shows the icon dimmed and returns early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int tint;
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = dimColor;
					break;
				case SHUFFLE:
					tint = tintColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Switching to SHUFFLE builds a fresh order on the local list; switching back leaves
			// the order as it is.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist svc;
		if (audioService != null) {
			svc = audioService.getPlaylist();
		} else {
			svc = null;
		}
		if (svc != null) {
			svc.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean reused = false;
				// The service list copies the local shuffle order when it has no items or the
				// sizes agree, so both play in the same order; e.g. a local order of 5 entries and
				// a service list of 5 items are shared, while 6 service items make the service
				// shuffle on its own.
				if (playlist != null
						&& playlist.shuffleOrder != null &&
						(svc.items == null ||
								svc.items.size() == 0 ||
								playlist.shuffleOrder.size() == svc.items.size())
						) {
					svc.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					reused = true;
				}
				if (!reused) {
					svc.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getEffectiveShuffleMode reads the new mode right
				// after this call.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon and stores it under
	 * "REPEAT_MODE", which getEffectiveRepeatMode reads first.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Hands the freshly loaded playlist to the service, keeping its current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// Callers assign the new list to playlist before calling, so this compares the
				// service's list with the incoming one field by field; identical lists skip the
				// track search.
				Playlist current = playlist;
				boolean same = true;
				if (current != servicePlaylist) {
					if (current != null) {
						if (!ObjectUtils.equal(servicePlaylist.source, current.source)
								|| !ObjectUtils.equal(servicePlaylist.id, current.id)
								|| !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
								|| !ObjectUtils.equal(servicePlaylist.folder, current.folder)
								|| !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
								|| !ObjectUtils.equal(servicePlaylist.fileSource, current.fileSource)
								|| !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
								|| !ObjectUtils.equal(servicePlaylist.title, current.title)
								|| !ObjectUtils.equal(servicePlaylist.items, current.items)
								|| !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
							same = false;
						}
					} else {
						same = false;
					}
				}
				if (!same) {
					// A service playlist that does not match the incoming one is left untouched
					// and the new list is not handed over.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the item the service
					// is actually playing; otherwise the new list is searched first by equality
					// and then by URL ignoring case, e.g. a current URL x.mp3 finds a row with
					// X.MP3.
					if (trackIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						trackIndex = -1;
						if (currentItem != null) {
							if (newPlaylist.items != null) {
								int count = newPlaylist.items.size();
								for (int j = 0; j < count; j++) {
									if (currentItem.equals(newPlaylist.items.get(j))) {
										trackIndex = j;
										break;
									}
								}
							}
							if (trackIndex == -1) {
								String fileName = currentItem.url;
								if (newPlaylist.items != null && fileName != null) {
									int count = newPlaylist.items.size();
									for (int j = 0; j < count; j++) {
										if (fileName.equalsIgnoreCase(newPlaylist.items.get(j).url)) {
											trackIndex = j;
											break;
										}
									}
								}
							}
						}
					}
					// An index of -1, meaning the track was not found, leaves the new list's
					// current index unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player's state is copied into the new list so saved state and row markers
				// stay in step.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// Reached also when the service had no playlist; the new list replaces it with
			// playback position reset to zero.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Checks storage, the playlist, the index, live streams and telephony for ringtones, then
	 * hands the item, its folder and the tone type to SetRingtoneService, which reports back
	 * through SetRingtoneReceiver.
	 */
	private void setAsTone(int itemIndex, int toneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getToneLabel(toneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && toneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneService = new Intent(this, SetRingtoneService.class);
						ringtoneService.putExtra("com.ralrevo.dma.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneService.putExtra("com.ralrevo.dma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneService.putExtra("com.ralrevo.dma.SetRingtoneService.RINGTONE_TYPE", toneType);
						startService(ringtoneService);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getToneLabel(toneType)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
		// false.
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}

		return false;
	}

	private void requestStorageForTone(int requestCode, int itemIndex) {
		// The request is stored in fields because the permission result arrives later in a
		// separate callback that has only the request code.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		// When the permission is already held, the tone is set right away and the pending fields
		// are cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, a confirm dialog explains first
			// and only its OK asks for the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// Any other button or a cancel clears the pending request.
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio621634.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										return;
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										return;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		switch (requestCode) {
			case REQUEST_RINGTONE:
				setAsTone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_SOUND:
				setAsTone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_SOUND:
				setAsTone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Sends the user to the system write-settings screen for this package; onActivityResult then
	 * continues with the storage permission step using the stored request.
	 */
	private void requestWriteSettingsForTone(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ralrevo.dma"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						return;
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * The same listener serves OK and Cancel, so the listener must tell them apart by the button
	 * passed to it.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener l,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, l)
				.setNegativeButton(android.R.string.cancel, l)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Asks the manager to build the playlist from the resource arrays: a playlist carrying only
	 * name, source, modes and owner is placed in the manager's shared slot, the array ids go in
	 * the intent, and the manager is told to save the JSON file after expanding.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent("com.ralrevo.dma.Audio621634.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Audio621634_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio621634/playlist_1069233_872899_621634";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();

		builder.ownerClassName = getClass().getName();

		Audio621634_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ralrevo.dma.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio621634_track_files);
		intent.putExtra("com.ralrevo.dma.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio621634_track_titles);
		intent.putExtra("com.ralrevo.dma.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio621634_track_descriptions);
		intent.putExtra("com.ralrevo.dma.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio621634_track_types);
		intent.putExtra("com.ralrevo.dma.PlaylistManager.extra.FILENAME", "Audio621634_playlist.json");
		intent.putExtra("com.ralrevo.dma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The refresh action shows progress until PLAYLIST_EXPANDED or an expansion error arrives.
		showRefreshAction();
	}

	private void restoreListScroll() {
		// Restores the first visible row saved by saveListScroll, defaulting to the top.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		int listIndex = 0;
		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListScroll() {
		if (layoutManager != null) {
			// NO_POSITION, as with an empty list, is stored as 0; the player state and current
			// index are stored alongside.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						int currentIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentIndex);
					}
					editor.commit();
				}
			}
		}
	}

	private boolean canWriteSettings() {
		// Before API level 23 no runtime grant exists for writing system settings, so it is
		// treated as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void showRefreshAction() {
		// With no menu item yet the request is remembered in progressPending and applied by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Publishes the current playlist through the manager's shared slot and asks the manager to
	 * write it to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ralrevo.dma.Audio621634.PlaylistManager.action.SAVE",
				null,
				this,
				Audio621634_PlaylistManager.class);

		intent.putExtra("com.ralrevo.dma.PlaylistManager.extra.FILENAME", "Audio621634_playlist.json");
		Audio621634_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private void resetTimeBlink() {
		// Forces the label visible because stopping the blink during its hidden phase would
		// otherwise leave the time invisible.
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The age limit is passed to the manager, whose answer comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast; onCreate passes 0 when the info dialog must be restored.
	 */
	private void loadPlaylistIfStale(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.ralrevo.dma.Audio621634.PlaylistManager.action.LOAD",
				null,
				this,
				Audio621634_PlaylistManager.class);
		intent.putExtra("com.ralrevo.dma.PlaylistManager.extra.FILENAME", "Audio621634_playlist.json");
		intent.putExtra("com.ralrevo.dma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Selects the row, hands the playlist to the service from position zero and sends the play
	 * action with the track index; nothing is sent when the adapter has no item there or the
	 * player is not bound.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = adapter.getItem(position);
		}

		if (item != null
				&& audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ralrevo.dma.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropping the cached title view makes refreshPlayerUi treat the title as unset and
			// write the new now-playing text.
			titleView = null;

			// With the service not yet bound, the play intent is also used to bind, and the
			// connection callback refreshes the controls.
			if (!serviceBound) {
				bindRequested = true;
				int flags = Context.BIND_AUTO_CREATE;
				bindService(intent, playerConnection, flags);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, restores the scroll, starts
	 * a cache pass and runs any pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
			playlistView.setAdapter(adapter);

		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if (playlist == null) {
			return;
		}
		startCacheSync();

		if (audioService == null) {
			return;
		}

		// Auto-play fires only when the player is stopped, or paused on a different list; a player
		// already busy with something else is left alone, and the request is dropped either way.
		if (pendingAutoPlayTrack >= 0) {
			boolean needPlay = false;

			if (audioService.isStopped()) {
				needPlay = true;
			} else if (audioService.isPaused()) {
				boolean sameList = playlist.matches(audioService.getPlaylist());
				if (!sameList) {
					needPlay = true;
				}
			}

			if (needPlay) {
				playTrackAt(pendingAutoPlayTrack);
			}

			pendingAutoPlayTrack = -1;
			autoStartPending = false;
		} else if (autoStartPending) {
			boolean needPlay = false;

			if (audioService.isStopped()) {
				needPlay = true;
			} else if (audioService.isPaused()) {
				boolean sameList = playlist.matches(audioService.getPlaylist());
				if (!sameList) {
					needPlay = true;
				}
			}

			if (needPlay) {
				playTrackAt(0);
			}

			autoStartPending = false;
		}
	}

	/**
	 * Re-reads the seek bar each call and, for this list in the player, loads duration, position,
	 * total time and title and starts polling; otherwise every control is reset to the no-track
	 * state.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService != null && isPlaylistInPlayer()) {
			seekBar.setEnabled(true);
			// Before a track is loaded only the progress is zeroed; max, times and title keep
			// their previous values.
			if (!audioService.isTrackLoaded()) {
				seekBar.setProgress(0);
			} else {
				int max = audioService.getDuration();
				seekBar.setMax(max);

				// The title is overwritten only when unset or showing the no-track text, so an
				// error message set by the receiver stays visible.
				if (titleView == null
						|| statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					String title = audioService.getNowPlayingText();
					setTitleText(title);
				}

				int pos = audioService.getCurrentPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					String timeText = "0:00";
					seekBar.setProgress(0);
					setCurrentTimeText(timeText);
				}

				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				} else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressTask, 1000);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar bar,
						int progress,
						boolean fromUser) {
					// Only user drags seek the player; the programmatic setProgress calls from
					// polling and broadcasts also reach this listener and are ignored here.
					if (fromUser) {
						if (audioService != null) {
							if (Audio621634.this.isPlaylistInPlayer()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {
				}
			});

			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			String timeText = "0:00";
			setCurrentTimeText(timeText);
			setTotalTimeText(timeText);
			String noTrack = getString(R.string.no_track);
			setTitleText(noTrack);
			resetTimeBlink();
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions from the adapter are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index) {
		// Menu items carry the track index as their id and the action as their group id; the info
		// entry appears only when the row has an item.
		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(index)) {
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is offered only on devices with a phone radio, matching the check in
		// setAsTone.
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio621634_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Parent reachability is delegated to the shared ParentChecker with the "material" key.
		boolean reachable = parentResolver.isReachable(this, "material");
		return reachable;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen the stored tone request continues to the
		// storage permission step when writing is now allowed, and is dropped otherwise.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestStorageForTone(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport buttons: play hands the list to the service and plays the current index, or index
	 * 0 without a playlist; pause and stop forward to the service; prev and next command the
	 * service when this list is in the player and otherwise only move the local selection.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		int currentIndex;
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				if (playlist != null) {
					currentIndex = playlist.getCurrentIndex();
				} else {
					currentIndex = 0;
				}
				intent.putExtra("com.ralrevo.dma.extra.TRACK_INDEX", currentIndex);
				intent.putExtra("com.ralrevo.dma.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
			return;
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return;
		} else if (id == R.id.prev) {
			if (isPlaylistInPlayer()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		} else if (id == R.id.next) {
			if (isPlaylistInPlayer()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
				playlist.next(reason);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
			// state.
			Playlist.ShuffleMode current = getEffectiveShuffleMode();
			if (current == Playlist.ShuffleMode.SEQUENTIAL) {
				String msg = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
			} else {
				String msg = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
			}
			return;
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode mode = getEffectiveRepeatMode();
			switch (mode) {
				case OFF:
					String msgSingle = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msgSingle);
					break;
				case ONE_TRACK:
					String msgAll = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msgAll);
					break;
				case ALL_TRACKS:
					String msgOff = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, msgOff);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index; -1 marks items that did not come from the track menu and
		// are passed to the superclass.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId == MENU_TRACK_INFO) {
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null) {
					pendingItem = trackItem;
					// The progress dialog is only shown here; onPrepareDialog starts the actual
					// lookup for pendingItem.
					showDialog(DIALOG_GETTING_INFO);
				}
			}
			return true;
		}

		switch (groupId) {
			case 1:
				if (ringtoneMenuEnabled) {
					// Setting a tone needs the write-settings grant first, then the storage
					// permission, and only then setAsTone.
					if (canWriteSettings()) {
						requestStorageForTone(REQUEST_RINGTONE, index);
					} else {
						requestWriteSettingsForTone(REQUEST_RINGTONE, index);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageForTone(REQUEST_NOTIFICATION_SOUND, index);
					} else {
						requestWriteSettingsForTone(REQUEST_NOTIFICATION_SOUND, index);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageForTone(REQUEST_ALARM_SOUND, index);
					} else {
						requestWriteSettingsForTone(REQUEST_ALARM_SOUND, index);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					String shareText = "";
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(index);
						if (shareItem != null) {
							shareText = describeTrack(shareItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			default:
				boolean playlistsMatch = false;
				switch (groupId) {
					case ACTION_DELETE:
						if (playlist != null) {
							AudioItem delItem = playlist.getItem(index);
							if (delItem != null) {
								if (cacheService != null) {
									cacheService.deleteFile(delItem.url);
								} else {
									Intent msg = new Intent("com.ralrevo.dma.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									msg.putExtra("com.ralrevo.dma.extra.FROM_URI", delItem.url);
									startService(msg);
								}
							}
						}
						break;
					case ACTION_RESTART:
						if (audioService != null && playlist != null) {
							// Restart on the track playing in this list seeks the player to zero
							// and stores zero as the cached position; for any other row only the
							// cached position is reset, which needs the cache service.
							playlistsMatch = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
							if (playlistsMatch) {
								audioService.startPosition = 0;
								audioService.setResumePlayback(false);
								int startPosition = 0;
								audioService.seekTo(startPosition);
								if (cacheService != null) {
									cacheService.setItemPosition(playlist.getItemKey(index), startPosition);
								}
							} else if (cacheService != null) {
								int startPosition = 0;
								playlistsMatch = true;
								cacheService.setItemPosition(playlist.getItemKey(index), startPosition);
							}
							if (playlistsMatch) {
								RecyclerView.Adapter adapter = playlistView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case ACTION_HALTTRACK:
						if (audioService != null && playlist != null) {
							playlistsMatch = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
							if (playlistsMatch) {
								audioService.startPosition = 0;
								audioService.setResumePlayback(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
						break;
					case ACTION_PAUSE:
						if (audioService != null && playlist != null) {
							playlistsMatch = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
							if (playlistsMatch) {
								audioService.startPosition = 0;
								audioService.setResumePlayback(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
							}
						}
						break;
					case ACTION_STOP_AT_QUEUE:
					case 15:
						playTrackAt(index);
						break;
					case ACTION_CANCELDL:
						if (playlist != null && cacheService != null) {
							AudioItem cancelItem = playlist.getItem(index);
							if (cancelItem != null) {
								AudioCacheService service = cacheService;
								String url = cancelItem.url;
								if (service.cache != null && url != null && url.length() > 0) {
									CacheItem.CacheState state = service.cache.getState(url);
									// Only queued or downloading items can be cancelled; the
									// request goes to FileDownloader with a timestamp and the
									// current cache file name.
									if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
										Intent cancelIntent = new Intent("com.ralrevo.dma.FileDownloader.action.CANCEL",
												null, service.getApplicationContext(), FileDownloader.class);
										cancelIntent.putExtra("com.ralrevo.dma.extra.FROM_URI", url);
										cancelIntent.putExtra("com.ralrevo.dma.extra.TIMESTAMP", System.currentTimeMillis());
										cancelIntent.putExtra("com.ralrevo.dma.extra.AUDIO_CACHE_FILENAME", service.currentFile);
										service.startService(cancelIntent);
									}
								}
							}
						}
						break;
					case ACTION_CACHE:
						if (playlist != null) {
							AudioItem dlItem = playlist.getItem(index);
							if (dlItem != null && dlItem.isDownloadable() && !dlItem.trackType.isLiveStream()) {
								if (cacheService != null) {
									cacheService.startDownload(dlItem.url);
								} else {
									Intent msg = new Intent("com.ralrevo.dma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									msg.putExtra("com.ralrevo.dma.extra.FROM_URI", dlItem.url);
									msg.putExtra("com.ralrevo.dma.extra.AUTOPLAY", false);
									startService(msg);
								}
							}
						}
						break;
					case ACTION_PLAY:
						if (playlist != null) {
							AudioItem playItem = playlist.getItem(index);
							if (playItem != null && playItem.isDownloadable() && !playItem.trackType.isLiveStream()) {
								// Play-after-download wraps a play intent in a PendingIntent that
								// the cache fires when the download completes, together with a
								// PendingIntent that reloads this playlist; each gets its own
								// request code so they stay distinct PendingIntents.
								int rc = NotificationIds.nextId();
								Playlist plist = playlist;
								String title = playItem.title;
								Intent actionIntent = new Intent("com.ralrevo.dma.audio.action.PLAY", null, this, AudioService.class);
								actionIntent.putExtra("com.ralrevo.dma.extra.TRACK_INDEX", index);
								actionIntent.putExtra("com.ralrevo.dma.extra.PLAYER_TYPE", 0);

								if (plist != null) {
									String playlistId = plist.id;
									actionIntent.putExtra("com.ralrevo.dma.extra.PLAYLIST_ID", playlistId);
								}
								actionIntent.putExtra("com.ralrevo.dma.extra.PLAYLIST_MANAGER_PREFIX", Audio621634_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									actionIntent.putExtra("com.ralrevo.dma.extra.TITLE", title);
								}
								Intent loadIntent = Audio621634_PlaylistManager.createLoadIntent(this, "Audio621634_playlist.json");
								int requestCode = NotificationIds.nextId();
								PendingIntent pending = PendingIntent.getService(this, requestCode, loadIntent, 0);
								actionIntent.putExtra("com.ralrevo.dma.extra.PLAYLIST_LOAD_INTENT", pending);
								int flags = 0;
								PendingIntent playIntent = PendingIntent.getService(this, rc, actionIntent, flags);
								if (playIntent != null) {
									String url = playItem.url;

									// With the cache service bound the download starts directly;
									// otherwise a DOWNLOAD intent with autoplay carries the same
									// PendingIntent.
									if (cacheService != null) {
										cacheService.downloadFile(url, false, true, playIntent);
									} else {
										Intent downloadIntent = new Intent("com.ralrevo.dma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.ralrevo.dma.extra.FROM_URI", url);
										downloadIntent.putExtra("com.ralrevo.dma.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.ralrevo.dma.extra.AUTOPLAY_INTENT", playIntent);
										startService(downloadIntent);
									}
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
				break;
		}
		return true;
	}

	/**
	 * Inflates the player controls, wires the buttons and list, finds this activity's index,
	 * restores dialog and title state, then either asks the manager for the playlist or builds it
	 * directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio621634_activity_title);

		View musicControlsView;
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);

			// The inflated layout keeps its own root id.
			stub.setInflatedId(View.NO_ID);

			musicControlsView = stub.inflate();
			if (musicControlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		int classIndex = 0;
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Example: with class names ["Main", "Audio621634"] and package "com.ralrevo.dma", the index
		// is 1. When no name matches, the index stays -1.
		if (activityIndex == -1) {
			String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
			String currentClassName = getClass().getName();
			String packageName = getPackageName() + ".";
			boolean foundMatch = false;

			for (String className : activityClassNames) {
				String fullClassName = packageName + className;
				if (currentClassName.equals(fullClassName)) {
					foundMatch = true;
					break;
				}
				classIndex++;
			}

			activityIndex = foundMatch ? classIndex : -1;
		}

		// True when the info dialog was showing or a lookup was pending, which forces a fresh
		// playlist load below.
		boolean wantedTrackInfo = false;
		if (savedInstanceState != null) {
			wantedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wantedTrackInfo;

			lastFailedUrl = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved pending item means the progress dialog is restored and onPrepareDialog
			// restarts the lookup.
			if (pendingItem != null) {
				wantedTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");

			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTitleText(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoStartPending = false;

		// With the manager idle, an expandable playlist is requested through the manager;
		// otherwise the list is built at once from the four resource arrays and shown.
		if (!Audio621634_PlaylistManager.isLoading(this)) {
			boolean expandable = Playlist.isExpandable(this);
			playlistExpandable = expandable;
			if (expandable) {
				needRefreshAction = true;
				// The playlist is reloaded only when older than a day, or always when the info
				// dialog must come back.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || wantedTrackInfo) {
					maxAge = 0L;
				}
				loadPlaylistIfStale(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio621634/playlist_1069233_872899_621634";
				builder.fileSource = Playlist.PlaylistBuilder.FileSourceType.RESOURCES;
				Resources resources = getResources();
				String[] filenames = resources.getStringArray(R.array.Audio621634_track_files);
				String[] titles = resources.getStringArray(R.array.Audio621634_track_titles);
				String[] descs = resources.getStringArray(R.array.Audio621634_track_descriptions);
				String[] types = resources.getStringArray(R.array.Audio621634_track_types);
				builder.setTracks(filenames, titles, descs, types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;

				builder.shuffleMode = getEffectiveShuffleMode();
				builder.repeatMode = getEffectiveRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy its result arrives by broadcast; a first launch still sets
			// the flags, and an ongoing expansion shows the progress action.
			if (savedInstanceState == null) {
				boolean expandable = Playlist.isExpandable(this);
				playlistExpandable = expandable;
				needRefreshAction = expandable;
			}
			if (Audio621634_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// The volume keys adjust media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take the text color from the toolbar theme.
		int defaultColor = -1;
		applyToolbarColors(defaultColor);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The info dialog's inflated view is kept in trackInfoView for onPrepareDialog, the album
		// art and the saved scroll; OK or cancel ends showingTrackInfo so it is not restored
		// later.
		Dialog dialog;
		AlertDialog.Builder builder;
		DialogInterface.OnClickListener okListener;
		DialogInterface.OnCancelListener cancelListener;
		switch (id) {
			case DIALOG_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView);
				okListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog,
							int whichButton) {
						showingTrackInfo = false;
					}
				};
				builder.setPositiveButton(android.R.string.ok, okListener);
				cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};
				builder.setOnCancelListener(cancelListener);
				dialog = builder.create();
				break;
			case DIALOG_GETTING_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the lookup and removes the dialog
						// so the next request builds it anew; with no task running nothing is
						// cleared.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				};
				progress.setOnCancelListener(cancelListener);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is shown as an action when there is room; otherwise the item is removed from the
		// menu.
		if (shareActionShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Keeping the refresh item lets a progress request remembered before the menu existed take
		// effect now.
		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// A running lookup is cancelled so its callbacks do not reach a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = true;
		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				saveListScroll();
				startPlaylistExpand();
				break;
			case R.id.share:
				// Share text prefers the player's now-playing text plus the URL of a remote track,
				// then the description of the list's current row, and finally the activity title.
				String shareText = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						String noTrack = getString(R.string.no_track);
						if (!title.equals(noTrack)) {
							shareText = getString(R.string.listening_to, title);
						}
					}
					AudioItem currentAudioItem = audioService.getCurrentItem();
					if (currentAudioItem != null && currentAudioItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						String url = currentAudioItem.url;
						shareText += url;
					}
				} else if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						AudioItem playlistAudio = playlist.getCurrentItem();
						shareText = describeTrack(playlistAudio);
					}
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// These mode items return false after applying, so the superclass also receives
				// them.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position, player state and current index are saved whenever the screen leaves
		// the foreground.
		saveListScroll();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_INFO:
				// Each section is shown only when its field is non-empty, with heading, divider
				// line and text toggled together.
				if (showingTrackInfo && trackInfoView != null) {
					View rootView = trackInfoView;
					TextView titleView = (TextView) rootView.findViewById(R.id.title_text);
					if (titleView != null) {
						String title = "";
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}
						titleView.setText(title);
					}

					View artistHeading = rootView.findViewById(R.id.artist_heading);
					View artistLine = rootView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) rootView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeading = rootView.findViewById(R.id.album_heading);
					View albumLine = rootView.findViewById(R.id.album_line);
					TextView albumView = (TextView) rootView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeading = rootView.findViewById(R.id.year_heading);
					View yearLine = rootView.findViewById(R.id.year_line);
					TextView yearView = (TextView) rootView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = rootView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = rootView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) rootView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = rootView.findViewById(R.id.description_heading);
					View descriptionLine = rootView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) rootView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The saved scroll is applied after layout, since scrolling before
								// the text is measured would have no effect.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_INFO:
				// Starts the lookup for the pending item: live streams fetch server metadata,
				// assets are read through a file descriptor, and any other item is read from its
				// URL.
				final AudioItem dialogItem = pendingItem;
				if (dialogItem != null) {
					if (dialogItem.trackType.isLiveStream()) {
						String metadataUrl = dialogItem.url;
						// Metadata for a live stream is fetched only when its URL differs from
						// lastFailedUrl. Otherwise the dialog shows without server data.
						if (isNotLastFailedUrl(metadataUrl)) {
							MediaInfoLoader.Callback callback = new StreamInfoCallback(this, dialogItem);
							MetadataFetchTask task = new MetadataFetchTask(callback);
							pendingTask = task;
							task.execute(new String[]{metadataUrl});
							break;
						}
						showTrackInfoDialog(dialogItem, StreamMetadata.empty());
						break;
					}
					TrackDetailsListener callback = new TrackDetailsCallback(this, dialogItem);
					boolean isAsset = dialogItem.isAsset();
					if (isAsset) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						pendingTask = assetTask;
						try {
							String assetFile = dialogItem.url;
							String folder = playlist.folder;

							// Asset paths are prefixed with the playlist folder, e.g. folder music
							// and file a.mp3 open music/a.mp3.
							if (folder != null && !"".equals(folder)) {
								String prefix = folder + "/";
								String assetPath = prefix + assetFile;
								assetFile = assetPath;
							}

							AssetFileDescriptor afd = getAssets().openFd(assetFile);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException ex) {
							ex.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFallback(this, dialogItem));
							}
						}
						break;
					}

					RemoteMetadataTask task = new RemoteMetadataTask(callback);
					pendingTask = task;
					task.execute(new String[]{dialogItem.url});
					break;
				}
				// With no pending item the unavailable notice is posted instead.
				if (handler != null) {
					handler.post(new TrackInfoUnavailable(this));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Checks the radio items in the shuffle and repeat submenus so they match the effective modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem optionsItem = menu.findItem(R.id.shuffle_mode);
		if (optionsItem != null) {
			SubMenu sub = optionsItem.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				int selectedItemId = R.id.shuffle_mode_on;
				boolean off = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
				if (off) {
					selectedItemId = R.id.shuffle_mode_off;
				}
				MenuItem selectedItem = sub.findItem(selectedItemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		optionsItem = menu.findItem(R.id.repeat_mode);
		if (optionsItem != null) {
			SubMenu sub = optionsItem.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode mode = getEffectiveRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;

				switch (mode) {
					case OFF:
						repeatItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
				}

				MenuItem item = sub.findItem(repeatItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The tone is set for the stored index only when the first result is a grant; the stored
		// request is cleared whatever the outcome.
		switch (requestCode) {
			case REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsTone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsTone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsTone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * -1 means no tone request is pending; these are not saved in the instance state.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	@Override
	protected void onRestart() {
		super.onRestart();

		// For a manager-backed list, an EXPANDED status triggers a new expansion and a SAVED
		// status reloads the file when older than a day.
		if (playlistExpandable) {
			AdManager.resetAdTimer();
			ExpansionStatus status = Audio621634_PlaylistManager.getStatus(this);
			if (status == ExpansionStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == ExpansionStatus.SAVED) {
				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause resets the
		// mark.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keys here mirror those read in onCreate; the dialog's scroll is read from the live view
		// only while it is showing.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastFailedUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);

		outState.putString("TrackInfoAlbum", trackInfoAlbum);

		outState.putString("TrackInfoArtist", trackInfoArtist);

		outState.putString("TrackInfoYear", trackInfoYear);

		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);

		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Binds the player once per start, binds the cache service, registers the three local
		// receivers and refreshes the controls.
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested prevents a second bind while the first connection is still pending.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.ralrevo.dma.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ralrevo.dma.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			Intent cacheIntent = new Intent("com.ralrevo.dma.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter actionFilter = new IntentFilter("com.ralrevo.dma.broadcast.STATE_CHANGED");
			actionFilter.addAction("com.ralrevo.dma.broadcast.NOW_PLAYING_TEXT_CHANGED");
			actionFilter.addAction("com.ralrevo.dma.broadcast.POSITION_CHANGED");
			actionFilter.addAction("com.ralrevo.dma.broadcast.TRACK_CHANGED");
			actionFilter.addAction("com.ralrevo.dma.broadcast.ERROR");
			String category = Intent.CATEGORY_DEFAULT;
			actionFilter.addCategory(category);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, actionFilter);
			}
		}

		if (ringtoneReceiver == null) {
			String ringtoneAction = "com.ralrevo.dma.SetRingtoneService.RINGTONE_SET";
			IntentFilter ringtoneFilter = new IntentFilter(ringtoneAction);
			ringtoneAction = "com.ralrevo.dma.SetRingtoneService.ERROR";
			ringtoneFilter.addAction(ringtoneAction);
			String category = Intent.CATEGORY_DEFAULT;
			ringtoneFilter.addCategory(category);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			String filterAction = "com.ralrevo.dma.Audio621634.PlaylistManager.broadcast.PLAYLIST_LOADED";
			IntentFilter playlistFilter = new IntentFilter(filterAction);
			filterAction = "com.ralrevo.dma.Audio621634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			playlistFilter.addAction(filterAction);
			filterAction = "com.ralrevo.dma.Audio621634.PlaylistManager.broadcast.PLAYLIST_SAVED";
			playlistFilter.addAction(filterAction);
			filterAction = "com.ralrevo.dma.Audio621634.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			playlistFilter.addAction(filterAction);
			filterAction = "com.ralrevo.dma.Audio621634.PlaylistManager.broadcast.ERROR";
			playlistFilter.addAction(filterAction);
			String category = Intent.CATEGORY_DEFAULT;
			playlistFilter.addCategory(category);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		refreshPlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// The playlist is saved unless the manager is already saving it.
			if (!Audio621634_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// The cache pass is cancelled because the services it uses are about to be unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);

			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			// Clearing the reference stops later cache calls from reaching an unbound service.
			cacheService = null;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again in the current layout.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 leaves the controls' background as it is; the text color is applied in
		// either case, with -1 meaning the theme color.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		int layoutId = R.layout.audio_main;
		setContentView(layoutId);
	}

	/**
	 * Position of this class in the activity class list, -1 until found; used for the fallback
	 * share title.
	 */
	private int activityIndex = -1;
}
