/*
 * Drives the player screen the way a user would, on top of Robolectric's shadow media player.
 * setUp maps each bundled asset's file descriptor offset, and the stream URL, to a known length,
 * so the shadow player knows how long each source plays. Then the activity starts and the
 * AudioService is taken from the host. The helpers tap rows, click views and advance the main
 * looper's clock, each followed by a settle, so broadcasts and service work land before the
 * asserts read the views.
 */
package com.ralrevo.dma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The player as a user drives it from the screen: rows, transport buttons, seek bar, the shuffle
 * and repeat indicators and menus, and audio focus.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * The three bundled tracks live in this asset folder; with the stream URL they make the
	 * playlist's four entries.
	 */
	private static final String FOLDER = "Audio621634/playlist_1069233_872899_621634/";
	private static final String[] FILES = {"morning_bell.ogg", "evening_tide.ogg", "short_chime.ogg"};
	/** The tracks' lengths in ms; the live stream ends after 5 s here. */
	private static final int[] LENGTHS = {3387, 4011, 2821, 5000};

	private AndroidHost host;
	private Audio621634 activity;
	private AudioService player;

	@Before
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Map<DataSource, Integer> lengths = new HashMap<>();
		// A file descriptor's data source becomes "asset@" plus its offset, so the keys built
		// below match the source the player sets when it opens the same asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (int i = 0; i < FILES.length; i++) {
			// openFd gives each asset's start offset. Only that offset is kept, so the descriptor
			// can be closed at once.
			try (AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + FILES[i])) {
				lengths.put(DataSource.toDataSource("asset@" + fd.getStartOffset()), LENGTHS[i]);
			}
		}
		lengths.put(DataSource.toDataSource("http://localhost:8765/stream"), LENGTHS[3]);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(lengths.get(ds), 0));
		host = new AndroidHost();
		activity = Robolectric.buildActivity(Audio621634.class).setup().get();
		host.settle();
		player = host.service(AudioService.class);
	}

	@Test
	public void tappingRowPlaysItsTrack() {
		tap(1);
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		assertEquals("Evening Tide", text(R.id.track_title));
		// 4011 ms shows as 0:04, and 2500 ms played below shows as 0:02: times are whole seconds,
		// truncated.
		assertEquals("0:04", text(R.id.time_total));
		advance(2500);
		assertEquals("0:02", text(R.id.time_current));
		assertTrue(player.isPlaying());
		assertEquals(1, player.getPlaylist().getCurrentIndex());
		assertTrue(row(1).findViewById(R.id.now_playing).isShown());
		assertFalse(row(0).findViewById(R.id.now_playing).isShown());
	}

	@Test
	public void transportControlsDoWhatTheySay() {
		tap(0);
		advance(1000);
		click(R.id.pause);
		assertTrue(shown(R.id.play));
		assertTrue(player.isPaused());
		// The position read while paused must stay the same across another second of clock.
		int pausedAt = player.getCurrentPosition();
		advance(1000);
		assertEquals(pausedAt, player.getCurrentPosition());
		click(R.id.play);
		assertTrue(shown(R.id.pause));
		assertTrue(player.isPlaying());
		assertNear(pausedAt, player.getCurrentPosition());

		click(R.id.next);
		assertEquals("Evening Tide", text(R.id.track_title));
		assertEquals(1, player.getPlaylist().getCurrentIndex());
		click(R.id.prev);
		assertEquals("Morning Bell", text(R.id.track_title));
		assertEquals(0, player.getPlaylist().getCurrentIndex());

		SeekBar bar = activity.findViewById(R.id.seekbar);
		// Calls the listener as if the user dragged to 2500 ms; fromUser is true.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
		host.settle();
		assertNear(2500, player.getCurrentPosition());
		assertEquals("0:02", text(R.id.time_current));
		assertEquals(2500, bar.getProgress());

		shadowOf(activity).clickMenuItem(R.id.stop);
		host.settle();
		assertTrue(player.isStopped());
		assertTrue(shown(R.id.play));
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void completionMovesOnPerRepeatAndShuffle() {
		// OFF: the last file goes on to the stream, and the stream's end stops playback
		tap(2);
		// The extra 100 ms lets the completion fire and the next track start.
		advance(LENGTHS[2] + 100);
		assertEquals(3, player.getPlaylist().getCurrentIndex());
		assertTrue(player.isPlaying());
		assertEquals("Ralrevo Radio", text(R.id.track_title));
		advance(LENGTHS[3] + 100);
		assertTrue(player.isStopped());
		assertTrue(shown(R.id.play));

		// One click from OFF sets ONE_TRACK, so track 0 restarts near position 0 when it ends.
		click(R.id.indicator_repeat);
		tap(0);
		advance(LENGTHS[0] + 50);
		assertEquals(0, player.getPlaylist().getCurrentIndex());
		assertTrue(player.isPlaying());
		assertNear(0, player.getCurrentPosition());

		// A second click sets ALL_TRACKS, so the stream at index 3 wraps round to index 0.
		click(R.id.indicator_repeat);
		tap(3);
		advance(LENGTHS[3] + 100);
		assertEquals(0, player.getPlaylist().getCurrentIndex());
		assertTrue(player.isPlaying());

		// Turning on shuffle while track 0 plays puts 0 first in shuffleOrder, and the next
		// completion plays order.get(1).
		click(R.id.indicator_shuffle);
		List<Integer> order = new ArrayList<>(player.getPlaylist().shuffleOrder);
		assertEquals(0, (int) order.get(0));
		advance(LENGTHS[0]);
		assertEquals((int) order.get(1), player.getPlaylist().getCurrentIndex());
		assertTrue(player.isPlaying());
	}

	@Test
	public void indicatorsAndMenusSetAndKeepTheModes() {
		// The modes are stored by name in this preferences file, e.g. "SHUFFLE" under
		// PLAYLIST_MODE.
		SharedPreferences prefs = activity.getSharedPreferences("com.ralrevo.dma.AudioActivity", Context.MODE_PRIVATE);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());

		// Each click moves repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with the
		// toast and the stored name in step.
		String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
			assertEquals(modes[i], player.getRepeatMode());
		}

		// The menu items set the modes directly, and the repeat indicator's drawable follows the
		// ONE_TRACK mode.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		ImageView repeat = activity.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void lostFocusPausesAndGivesItBack() {
		tap(0);
		ShadowAudioManager audio = shadowOf(activity.getSystemService(AudioManager.class));
		ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
		// A permanent loss of focus pauses playback, and the player abandons the same request it
		// made.
		request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		host.settle();
		assertTrue(player.isPaused());
		assertTrue(shown(R.id.play));
		assertSame(request.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
	}

	/** Drawing frames move Robolectric's clock on a little. */
	private static void assertNear(int expected, int actual) {
		// Accepts from the expected value up to 149 ms past it, never earlier.
		assertTrue(actual + " is not near " + expected, actual >= expected && actual < expected + 150);
	}

	private void tap(int position) {
		row(position).performClick();
		host.settle();
	}

	private View row(int position) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Only rows that are laid out have a view holder; for any other position the call returns
		// null.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		host.settle();
	}

	private void advance(long millis) {
		// idleFor moves the main looper's clock forward and runs the tasks due in that span, which
		// is how playback time passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.settle();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
