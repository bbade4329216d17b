/*
 * Drives SoundboardService with its action intents and a noisy-audio broadcast, checking play
 * state and position after each step. Every send and every clock step settles the host, so each
 * check sees the service after the intent has been handled.
 */
package com.ralrevo.dma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;

/**
 * The soundboard driven by its intents and by unplugged headphones.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardTest {
	private static final String SOUND = "http://localhost:8765/bell.ogg";
	private final Application app = RuntimeEnvironment.getApplication();
	private AndroidHost host;

	@Test
	public void intentsAndUnpluggingDriveTheSoundboard() {
		// Each data source gets a 10 s duration and no preparation delay, so a sound ends 10000 ms
		// after it starts.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		host = new AndroidHost();
		// Records track and position broadcasts; the soundboard is expected to send none of them.
		List<Intent> reports = host.record("com.ralrevo.dma.broadcast.POSITION_CHANGED", "com.ralrevo.dma.broadcast.TRACK_CHANGED");

		send("URL", Uri.parse(SOUND));
		SoundboardService board = host.service(SoundboardService.class);
		assertTrue(board.isPlaying());
		assertEquals(SOUND + " (playing)",
				shadowOf(board).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
		advance(2000);
		send("PAUSE", null);
		assertTrue(board.isPaused());
		send("PLAY_IF_PAUSED", null);
		assertTrue(board.isPlaying());
		assertNear(2000, board.getCurrentPosition());
		advance(1000);
		send("PAUSE_IF_PLAYING", null);
		assertTrue(board.isPaused());
		// PLAY on a paused sound resumes it at 3000 ms, while PLAY on a playing sound starts it
		// again from 0.
		send("PLAY", null);
		assertTrue(board.isPlaying());
		assertNear(3000, board.getCurrentPosition());
		send("PLAY", null);
		assertNear(0, board.getCurrentPosition());
		advance(1000);
		send("REWIND", null);
		assertNear(0, board.getCurrentPosition());

		// Headphones unplugged: the system's noisy broadcast pauses the sound.
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		host.settle();
		assertTrue(board.isPaused());

		// The sound ends and nothing follows it; a skip has nothing to go on to.
		send("PLAY", null);
		advance(10000);
		assertTrue(board.isPlaying());
		send("SKIP", null);
		// SKIP after the sound's end stops it, and the service no longer runs.
		assertTrue(board.isStopped());
		assertFalse(host.isRunning(SoundboardService.class));
		assertTrue(reports.isEmpty());

		// A new URL starts the service again, so its instance is fetched anew.
		send("URL", Uri.parse(SOUND));
		board = host.service(SoundboardService.class);
		send("STOP", null);
		assertTrue(board.isStopped());
		assertTrue(shadowOf(board).isForegroundStopped());
	}

	/** Robolectric's clock may move on a little while the host pumps. */
	private static void assertNear(int expected, int actual) {
		// Accepts values from expected up to 149 ms past it; for example, an expected 2000 passes
		// anything from 2000 to 2149.
		assertTrue(actual + " is not near " + expected, actual >= expected && actual < expected + 150);
	}

	private void send(String action, Uri data) {
		app.startService(new Intent("com.ralrevo.dma.soundboard.action." + action, data, app, SoundboardService.class));
		host.settle();
	}

	private void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.settle();
	}
}
