/*
 * Plays soundboard audio as a subclass of AudioService, supplying the action strings, start modes
 * and audio focus handling that the base class calls. onStartCommand routes each known action
 * string to the matching base-class operation; a null intent or an unknown action does nothing.
 * Focus state lives in the shared focusState field and changes only when the focus listener
 * reports that a request or an abandon succeeded. On Android O and later this uses one cached
 * AudioFocusRequest; earlier versions use the stream-based call. While the service exists, a
 * receiver for audio-becoming-noisy broadcasts feeds a pause command back through onStartCommand.
 */
package com.ralrevo.dma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Audio service for the Soundboard
 */
public class SoundboardService extends AudioService {
    /**
     * Built lazily by buildFocusRequest and then reused, so releaseFocus abandons focus with the
     * same request object that requestFocus used to gain it.
     */
    protected AudioFocusRequest focusRequest = null;

    /**
     * Handle headset disconnects
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            // This broadcast is sent when audio output is about to be rerouted, such as when
            // headphones are unplugged. The pause runs by calling onStartCommand directly on this
            // instance, not by starting the service.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent("com.ralrevo.dma.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.ralrevo.dma.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    public final String getPlayAction() {
        return "com.ralrevo.dma.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.ralrevo.dma.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.ralrevo.dma.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.ralrevo.dma.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.ralrevo.dma.soundboard.action.REWIND";
    }

    /**
     * The mode the base class can use while playing: START_STICKY asks the system to recreate the
     * service if it is killed, while the paused mode uses START_NOT_STICKY.
     */
    @Override
    final int getPlayerMode() {
        return START_STICKY;
    }

    @Override
    final int getPausedMode() {
        return START_NOT_STICKY;
    }

    @Override
    final AudioFocusRequest buildFocusRequest() {
        if (focusRequest == null) {
            // Asks for transient focus that allows ducking. With setWillPauseWhenDucked(true), the
            // listener is told about a duck instead of the system lowering the volume, and delayed
            // gain lets focus arrive later through the listener.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener).build();
        }
        return focusRequest;
    }

    @Override
    @SuppressWarnings("deprecation")
    final void releaseFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Abandons focus only while FOCUSED and only if the listener reports success; if it
            // fails, focusState stays FOCUSED so a later call can try again.
            if (focusState == FocusState.FOCUSED && focusListener != null
                    && focusListener.abandonFocus(buildFocusRequest())) {
                focusState = FocusState.NONE;
            }
        } else {
            if (focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonFocus()) {
                focusState = FocusState.NONE;
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    final void requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Skips the request when focus is already held; before O, the older call asks for
            // focus on the music stream.
            if (focusState != FocusState.FOCUSED && focusListener != null
                    && focusListener.requestFocus(buildFocusRequest())) {
                focusState = FocusState.FOCUSED;
            }
        } else {
            if (focusState != FocusState.FOCUSED && focusListener != null
                    && focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Registered on the application context, which unregister in onDestroy also uses. Any
            // exception from either call is swallowed, such as unregistering a receiver that was
            // never registered.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(
                    AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {}
    }


    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Sets the state to Playing before showing the notification, whose text is the title
        // followed by the localized playing label in parentheses. The base hook runs after that.
        setState(PlayerState.Playing);
        setNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

        onPlaybackPrepared();
    }


    /**
     * These playback and track hooks are left empty, so these events trigger no extra soundboard
     * work.
     */
    @Override
    protected final void onPlaybackStart() {

    }

    @Override
    protected final void onPlaybackPause() {

    }

    @Override
    protected final void onPlaybackStop() {

    }

    @Override
    protected final void onPlaybackComplete() {

    }

    @Override
    protected final void onTrackProgress(String url, long progress) {
        // do nothing
    }

    @Override
    protected final void onTrackChanged(String url) {
        // do nothing
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Each comparison puts the literal first, so a null action falls through every branch
            // without throwing.
            if ("com.ralrevo.dma.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.ralrevo.dma.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.ralrevo.dma.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.ralrevo.dma.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.ralrevo.dma.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.ralrevo.dma.soundboard.action.URL".equals(action)) {
                url(intent);
            } else if ("com.ralrevo.dma.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.ralrevo.dma.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // Returned for every command, whatever the action, so the system does not redeliver these
        // intents after killing the service.
        return START_NOT_STICKY;
    }

    @Override
    final void play(Intent intent) {
        // seek to beginning
        if (playerState == PlayerState.Playing && playbackController != null
                && playbackController.supports(PlaybackController.Action.SEEK_TO)) {
            playbackController.seekTo(0);
        }
        super.play(intent);
    }
}
