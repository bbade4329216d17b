package com.ralrevo.dma;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist. TODO: skeleton, signatures only.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

	public enum PlayerState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	enum FocusState {
		NONE,
		FOCUSED
	}

	/** Asks for and gives back audio focus, and hears its changes. */
	class FocusListener implements AudioManager.OnAudioFocusChangeListener {
		boolean requestFocus(AudioFocusRequest request) {
			return false;
		}

		boolean requestFocus(int streamType) {
			return false;
		}

		boolean abandonFocus(AudioFocusRequest request) {
			return false;
		}

		boolean abandonFocus() {
			return false;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
		}
	}

	public int startPosition;
	PlayerState playerState = PlayerState.Stopped;
	FocusState focusState = FocusState.NONE;
	FocusListener focusListener = new FocusListener();
	PlaybackController adManager;

	static void onPlaylistLoaded(Playlist playlist) {
	}

	static void onPlaylistExpanded(Playlist playlist) {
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
		return START_STICKY;
	}

	int getPausedMode() {
		return START_NOT_STICKY;
	}

	AudioAttributes getAudioAttributes() {
		return null;
	}

	AudioFocusRequest buildFocusRequest() {
		return null;
	}

	void requestFocus() {
	}

	void releaseFocus() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
	}

	void setState(PlayerState state) {
	}

	void setNotification(String text) {
	}

	String getTitle() {
		return "";
	}

	void onPlaybackPrepared() {
	}

	protected void onPlaybackStart() {
	}

	protected void onPlaybackPause() {
	}

	protected void onPlaybackStop() {
	}

	protected void onPlaybackComplete() {
	}

	protected void onTrackProgress(String task, long progress) {
	}

	protected void onTrackChanged(String arg) {
	}

	void play(Intent intent) {
	}

	void pause(boolean abandonFocus) {
	}

	void skip() {
	}

	void stop() {
	}

	void rewind() {
	}

	void url(Intent intent) {
	}

	void pauseIfPlaying() {
	}

	void playIfPaused(Intent intent) {
	}

	public Playlist getPlaylist() {
		return null;
	}

	public void setPlaylist(Playlist playlist) {
	}

	public AudioItem getCurrentItem() {
		return null;
	}

	public boolean isPlaying() {
		return false;
	}

	public boolean isPaused() {
		return false;
	}

	public boolean isStopped() {
		return true;
	}

	public boolean isStreaming() {
		return false;
	}

	public boolean isTrackLoaded() {
		return false;
	}

	public String getNowPlayingText() {
		return "";
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public void setResumePlayback(boolean resume) {
	}

	public Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
	}

	public int getCurrentPosition() {
		return -1;
	}

	public int getDuration() {
		return -1;
	}

	public void seekTo(int position) {
	}
}
