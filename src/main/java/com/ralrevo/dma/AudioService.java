/*
 * Keeps one MediaPlayer per track. playTrack builds it and prepares it asynchronously, onPrepared
 * starts it, and completion or a skip moves the Playlist on and builds the next player. Commands
 * arrive through onStartCommand. A PLAY for a playlist the service doesn't hold fires the intent's
 * PendingIntent and waits, and handOver later delivers the loaded playlist to the static running
 * instance. setState pushes each state change to the playlist and to local broadcasts. Focus is
 * requested when a track loads or resumes, and released on pause or stop.
 */
package com.ralrevo.dma;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer, started with the actions its getters name and
 * bound by the screen. It tells the screen what it does through local broadcasts, holds audio focus
 * while it plays and shows a foreground notification. Subclasses (the soundboard) have their own
 * actions and override the playback hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

	public enum PlayerState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	/**
	 * Whether this service holds focus now, so requests and releases aren't repeated.
	 */
	enum FocusState {
		NONE,
		FOCUSED
	}

	/** Asks for and gives back audio focus, and hears its changes. */
	class FocusListener implements AudioManager.OnAudioFocusChangeListener {
		boolean requestFocus(AudioFocusRequest request) {
			return audioManager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@SuppressWarnings("deprecation")
		boolean requestFocus(int streamType) {
			// Before API 26 focus is requested per stream, with this listener hearing the changes.
			return audioManager().requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
					== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus(AudioFocusRequest request) {
			return audioManager().abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@SuppressWarnings("deprecation")
		boolean abandonFocus() {
			return audioManager().abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		/**
		 * Any loss (for good, for a while, or asking to duck) pauses playback and gives focus back.
		 */
		@Override
		public void onAudioFocusChange(int focusChange) {
			// Loss codes are negative and gain codes positive, so gaining focus again never
			// resumes playback by itself.
			if (focusChange < 0) {
				pause(true);
			}
		}

		private AudioManager audioManager() {
			return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}
	}

	static final String EXTRA_TRACK_INDEX = "com.ralrevo.dma.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.ralrevo.dma.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.ralrevo.dma.extra.PLAYLIST_ID";
	static final String EXTRA_TITLE = "com.ralrevo.dma.extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ralrevo.dma.extra.PLAYLIST_LOAD_INTENT";
	private static final String CHANNEL_ID = "audio_player";

	/** The app's player while it runs (not a subclass such as the soundboard). */
	private static AudioService running;

	/** Where the next track starts, in milliseconds. */
	public int startPosition;
	PlayerState playerState = PlayerState.Stopped;
	FocusState focusState = FocusState.NONE;
	FocusListener focusListener = new FocusListener();
	/** Controls the track the player has loaded. */
	PlaybackController playbackController = new PlaybackController() {
		@Override
		public boolean supports(Action action) {
			// Only seeking is offered, and only while a prepared track that is not a live stream
			// is in the player.
			return action == Action.SEEK_TO && isTrackLoaded() && !currentItem.trackType.isLiveStream();
		}

		@Override
		public void seekTo(int positionMillis) {
			AudioService.this.seekTo(positionMillis);
		}
	};

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int notificationId = NotificationIds.nextId();
	private LocalBroadcastManager broadcasts;
	private AudioFocusRequest focusRequest;
	private MediaPlayer mediaPlayer;
	private Playlist playlist;
	/** The track loaded in the player. */
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private boolean resumePlayback = true;
	private int playerType;
	/** A PLAY waiting for the playlist manager to load this playlist, and its track. */
	private String pendingPlaylistId;
	/**
	 * -1 when the PLAY named no track.
	 */
	private int pendingTrackIndex = -1;

	static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	/**
	 * Hands a playlist the manager made (on its worker thread) to the running player on the main
	 * thread: the one a PLAY waits for is played, one that matches the player's replaces it and
	 * keeps the current track.
	 */
	private static void handOver(final Playlist loaded) {
		// The manager calls from a worker thread; posting to the main looper keeps all player
		// state on one thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				if (service == null || loaded == null) {
					return;
				}
				if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					service.playTrack(service.pendingTrackIndex);
				} else if (loaded.matches(service.playlist)) {
					// The first item with the same address as the playing track becomes the new
					// playlist's current one; when none matches, the playlist's own current index
					// stays.
					int index = -1;
					for (int i = 0; i < loaded.getCount() && index == -1; i++) {
						if (AudioItem.sameTrack(loaded.getItem(i), service.currentItem)) {
							index = i;
						}
					}
					if (index != -1) {
						loaded.setCurrentIndex(index);
					}
					service.setPlaylist(loaded);
				}
			}
		});
	}

	public String getPlayAction() {
		return "com.ralrevo.dma.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.ralrevo.dma.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.ralrevo.dma.audio.action.STOP";
	}

	public String getNextAction() {
		return "com.ralrevo.dma.audio.action.NEXT";
	}

	public String getPreviousAction() {
		return "com.ralrevo.dma.audio.action.PREVIOUS";
	}

	public String getSkipAction() {
		return "com.ralrevo.dma.audio.action.SKIP";
	}

	public String getRewindAction() {
		return "com.ralrevo.dma.audio.action.REWIND";
	}

	int getPlayerMode() {
		// START_STICKY applies while playing or preparing, so the system recreates a killed
		// service, passing a null intent.
		return START_STICKY;
	}

	int getPausedMode() {
		return START_NOT_STICKY;
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}

	/** Built once, so releaseFocus abandons the request that gained focus. */
	AudioFocusRequest buildFocusRequest() {
		if (focusRequest == null) {
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setOnAudioFocusChangeListener(focusListener).build();
		}
		return focusRequest;
	}

	void requestFocus() {
		// Focus is requested only when not already held, and the state changes only on a grant;
		// playback goes on either way.
		if (focusState != FocusState.FOCUSED && (Build.VERSION.SDK_INT >= 26
				? focusListener.requestFocus(buildFocusRequest())
				: focusListener.requestFocus(AudioManager.STREAM_MUSIC))) {
			focusState = FocusState.FOCUSED;
		}
	}

	void releaseFocus() {
		if (focusState == FocusState.FOCUSED && (Build.VERSION.SDK_INT >= 26
				? focusListener.abandonFocus(buildFocusRequest())
				: focusListener.abandonFocus())) {
			focusState = FocusState.NONE;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcasts = LocalBroadcastManager.getInstance(this);
		// Set only for an instance of exactly this class, so a subclass such as the soundboard
		// never receives playlists from handOver; onDestroy clears it only if it still points
		// here.
		if (getClass() == AudioService.class) {
			running = this;
		}
		// Notification channels exist from API 26 on; setNotification posts on this one.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		// The player and focus are released whatever state the service is in.
		releasePlayer();
		releaseFocus();
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}

	/**
	 * Runs the player's actions. The service stays when killed only while it plays.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				play(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
				skip();
			} else if (getPreviousAction().equals(action)) {
				previous();
			} else if (getRewindAction().equals(action)) {
				rewind();
			}
		}
		// Computed after the action has run, so a PLAY that started preparing returns the sticky
		// mode and a STOP returns the non-sticky one.
		return playerState == PlayerState.Playing || playerState == PlayerState.Preparing
				? getPlayerMode() : getPausedMode();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// The notification goes up before the player starts, keeping the service in the foreground
		// while it plays.
		setState(PlayerState.Playing);
		setNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

		onPlaybackPrepared();
	}

	/**
	 * Sets the state, which the playlist follows, and broadcasts it.
	 */
	void setState(PlayerState state) {
		playerState = state;
		// The playlist mirrors the state, so screens reading it see the same value as the
		// broadcast.
		if (playlist != null) {
			playlist.playerState = state;
		}
		Intent intent = broadcast("com.ralrevo.dma.broadcast.STATE_CHANGED");
		intent.putExtra("com.ralrevo.dma.extra.STATE", state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcasts.sendBroadcast(intent);
	}

	/**
	 * Shows text in the player's foreground notification.
	 */
	void setNotification(String text) {
		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
		// Every call reposts under the same id, replacing the previous text rather than adding
		// another notification.
		startForeground(notificationId, notification);
	}

	String getTitle() {
		return getNowPlayingText();
	}

	/**
	 * The track is ready: it starts, at startPosition.
	 */
	void onPlaybackPrepared() {
		// Zero or negative starts at the beginning. This class never resets startPosition, so a
		// value set once applies to every later track until changed.
		if (startPosition > 0) {
			mediaPlayer.seekTo(startPosition);
		}
		mediaPlayer.start();
		onPlaybackStart();
	}

	/** Hooks for subclasses: playback started, paused, stopped. */
	protected void onPlaybackStart() {
	}

	protected void onPlaybackPause() {
	}

	protected void onPlaybackStop() {
	}

	/**
	 * The track ended: the playlist moves on per its repeat and shuffle modes, or playback stops.
	 */
	protected void onPlaybackComplete() {
		// The track ended by itself, so next gets COMPLETED, where skip passes MANUAL; false ends
		// playback.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	/**
	 * The position of the track (its url) moved to progress milliseconds.
	 */
	protected void onTrackProgress(String url, long progress) {
		Intent intent = broadcast("com.ralrevo.dma.broadcast.POSITION_CHANGED");
		intent.putExtra("com.ralrevo.dma.extra.SEEK_POSITION", (int) progress);
		broadcasts.sendBroadcast(intent);
	}

	/**
	 * The player loaded another track (its url).
	 */
	protected void onTrackChanged(String url) {
		broadcasts.sendBroadcast(broadcast("com.ralrevo.dma.broadcast.TRACK_CHANGED"));
	}

	/**
	 * Plays the TRACK_INDEX of the playlist, or, without one, resumes the paused track or plays
	 * the current one. A PLAY for a playlist the player does not hold (PLAYLIST_ID) waits until the
	 * playlist manager, sent PLAYLIST_LOAD_INTENT, hands it over.
	 */
	void play(Intent intent) {
		// Without the extra, the last player type stays.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		// Read and reset to true at once, so setResumePlayback(false) affects only the next PLAY.
		boolean resume = resumePlayback;
		resumePlayback = true;
		// Example: holding playlist a, a PLAY for b with TRACK_INDEX 3 stores b and 3, fires the
		// load intent and returns; handOver later plays track 3 of b.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			pendingPlaylistId = playlistId;
			pendingTrackIndex = index;
			PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			try {
				if (load != null) {
					load.send();
				}
			} catch (PendingIntent.CanceledException e) {
				sendError(e.getMessage());
			}
			// The title from the intent shows while the playlist loads.
			setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
			return;
		}
		if (playlist == null) {
			return;
		}
		if (index == -1) {
			// No index in the intent means the current track, or 0 when the current index is
			// negative.
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		AudioItem item = playlist.getItem(index);
		// The same track, already prepared, continues in place when it is playing or resuming is
		// allowed. Otherwise, for example after setResumePlayback(false), it is reloaded and
		// starts at startPosition.
		if (isTrackLoaded() && item != null && item.equals(currentItem) && (isPlaying() || resume)) {
			requestFocus();
			mediaPlayer.start();
			setState(PlayerState.Playing);
			setNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
			onPlaybackStart();
		} else {
			playTrack(index);
		}
	}

	/**
	 * Pauses a playing track; abandonFocus gives audio focus back.
	 */
	void pause(boolean abandonFocus) {
		// Only a playing track pauses; a preparing one carries on and starts when ready.
		if (playerState == PlayerState.Playing) {
			mediaPlayer.pause();
			setState(PlayerState.Paused);
			setNotification(getTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
			onPlaybackPause();
		}
		// Focus goes back even when nothing was playing; pauseIfPlaying passes false to keep it.
		if (abandonFocus) {
			releaseFocus();
		}
	}

	/**
	 * Plays the next track, or stops when there is none.
	 */
	void skip() {
		// MANUAL marks an advance the user asked for; false, meaning no next track, ends playback.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	/**
	 * Plays the track before, or goes back to the start of this one when there is none.
	 */
	private void previous() {
		if (playlist != null && playlist.previous()) {
			playTrack(playlist.getCurrentIndex());
		} else {
			rewind();
		}
	}

	/**
	 * Ends playback: the player is released, focus given back, the notification removed.
	 */
	void stop() {
		// The player is gone before Stopped is broadcast, so listeners then get false from
		// isTrackLoaded and -1 for positions.
		releasePlayer();
		setState(PlayerState.Stopped);
		onPlaybackStop();
		releaseFocus();
		stopForeground(true);
		// stopSelf ends the started service; while a screen is bound, the service lives on until
		// it unbinds.
		stopSelf();
	}

	void rewind() {
		// Does nothing unless a prepared track is loaded.
		seekTo(0);
	}

	/**
	 * Plays the address in the intent's data as a playlist of its own.
	 */
	void url(Intent intent) {
		Uri uri = intent.getData();
		if (uri != null) {
			String url = uri.toString();
			// Builds a one-track playlist from the address, which playTrack(0) then plays.
			setPlaylist(new Playlist.PlaylistBuilder(url, url).addTracks(new String[] {url}, null, null, null).build());
			playTrack(0);
		}
	}

	void pauseIfPlaying() {
		if (isPlaying()) {
			pause(false);
		}
	}

	void playIfPaused(Intent intent) {
		if (isPaused()) {
			play(intent);
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playerState = playerState;
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	public boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	public boolean isStopped() {
		return playerState == PlayerState.Stopped;
	}

	/** Whether the loaded track comes over the network. */
	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote();
	}

	/** Whether a prepared track is in the player. */
	public boolean isTrackLoaded() {
		// Preparing counts as not loaded, so positions and duration read -1 until onPrepared.
		return mediaPlayer != null && (playerState == PlayerState.Playing || playerState == PlayerState.Paused);
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	/**
	 * Whether the next PLAY of the paused track continues where it paused (true again after it).
	 */
	public void setResumePlayback(boolean resume) {
		resumePlayback = resume;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public int getCurrentPosition() {
		return isTrackLoaded() ? mediaPlayer.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isTrackLoaded() ? mediaPlayer.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (isTrackLoaded()) {
			mediaPlayer.seekTo(position);
			// The new position is broadcast so the screen's progress follows the seek.
			onTrackProgress(currentItem.url, position);
		}
	}

	/**
	 * Loads the track at index into a new player and prepares it; onPrepared starts it.
	 */
	private void playTrack(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		// The playlist's current index moves before loading, so completion and skips advance from
		// this track.
		playlist.setCurrentIndex(index);
		// The old player is released before a new one is made, so only one exists at a time.
		releasePlayer();
		currentItem = item;
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.url);
		onTrackChanged(item.url);
		requestFocus();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				onPlaybackComplete();
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error as handled, so MediaPlayer doesn't also call the
				// completion listener and advance.
				fail();
				return true;
			}
		});
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Assets lie in the playlist's folder. Example: folder music and url a.mp3 open
				// music/a.mp3.
				String path = folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url;
				AssetFileDescriptor fd = getAssets().openFd(path);
				mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer needs the descriptor only during setDataSource, so it is closed
				// right after.
				fd.close();
			} else {
				mediaPlayer.setDataSource(item.url);
			}
			// Preparing is set before prepareAsync, which returns at once; onPrepared or the error
			// listener follows later.
			setState(PlayerState.Preparing);
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			fail();
		}
	}

	/** The track can't be played: playback stops and the screen is told why. */
	private void fail() {
		// The error message names the track that failed.
		String title = getNowPlayingText();
		stop();
		sendError(getString(R.string.audio_error_playing, title));
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void setNowPlayingText(String text) {
		// Null becomes empty, so the text and its broadcast are never null.
		nowPlayingText = text != null ? text : "";
		Intent intent = broadcast("com.ralrevo.dma.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.ralrevo.dma.extra.NOW_PLAYING_TEXT", nowPlayingText);
		broadcasts.sendBroadcast(intent);
	}

	private void sendError(String message) {
		Intent intent = broadcast("com.ralrevo.dma.broadcast.ERROR");
		intent.putExtra("com.ralrevo.dma.extra.ERROR_MESSAGE", message);
		broadcasts.sendBroadcast(intent);
	}

	private static Intent broadcast(String action) {
		Intent intent = new Intent(action);
		// Receivers' intent filters must list CATEGORY_DEFAULT to match these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
