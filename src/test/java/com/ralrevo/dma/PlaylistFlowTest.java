/*
 * Follows the playlist manager through the screen's starts. A first start finds no file, expands
 * the playlist and saves Audio621634_playlist.json, and the next start loads that file instead. A
 * timestamp two days old, a truncated file or the refresh menu item all lead back to expanding.
 * Broadcasts are recorded from setUp on, and open() clears them, so each check sees one start's
 * sequence only. Sharing checks the text sent from the menu and from a row's long-press menu.
 */
package com.ralrevo.dma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist's LOAD, EXPAND and SAVE through the playlist manager, and sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFlowTest {
	/**
	 * broadcasts() strips this prefix, leaving names such as PLAYLIST_SAVED.
	 */
	private static final String PREFIX = "com.ralrevo.dma.Audio621634.PlaylistManager.broadcast.";

	private final Application app = RuntimeEnvironment.getApplication();
	private List<Intent> heard;
	private AndroidHost host;

	@Before
	public void setUp() {
		host = new AndroidHost();
		heard = host.record(PREFIX + "PLAYLIST_LOADED", PREFIX + "PLAYLIST_NOT_LOADED", PREFIX + "PLAYLIST_EXPANDED",
				PREFIX + "PLAYLIST_SAVED", PREFIX + "ERROR");
	}

	/** The names of the manager's broadcasts heard since the last clear. */
	private List<String> broadcasts() {
		List<String> names = new ArrayList<>();
		for (Intent intent : heard) {
			names.add(intent.getAction().substring(PREFIX.length()));
		}
		return names;
	}

	private ActivityController<Audio621634> open() {
		heard.clear();
		ActivityController<Audio621634> controller = Robolectric.buildActivity(Audio621634.class).setup();
		host.settle();
		return controller;
	}

	private static int rows(Audio621634 activity) {
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
	}

	private File playlistFile() {
		return app.getFileStreamPath("Audio621634_playlist.json");
	}

	private ExpansionStatus status() {
		return Audio621634_PlaylistManager.getStatus(app);
	}

	@Test
	public void firstStartExpandsAndSavesThenTheNextStartLoadsTheFile() throws Exception {
		ActivityController<Audio621634> first = open();
		// On a first start the names come exactly in this order: not loaded, expanded, then saved.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		assertEquals(4, rows(first.get()));
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), "UTF-8"));
		// The saved JSON keeps the items in playlist order, so the first url is the first bundled
		// track.
		assertEquals("morning_bell.ogg", saved.getJSONArray("items").getJSONObject(0).getString("url"));
		// The first screen is destroyed and settled before the reopen, so the second start reads
		// the saved file.
		first.pause().stop().destroy();
		host.settle();

		ActivityController<Audio621634> second = open();
		assertEquals("PLAYLIST_LOADED", broadcasts().get(0));
		assertTrue(!broadcasts().contains("PLAYLIST_EXPANDED"));
		assertEquals(4, rows(second.get()));
		assertEquals(ExpansionStatus.SAVED, status());
	}

	@Test
	public void staleOrBrokenFileAndRefreshExpandAgain() throws Exception {
		open().pause().stop().destroy();
		host.settle();
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), "UTF-8"));
		// Moving the timestamp back two days (2 × 86400000 ms) makes the next start expand and
		// save again instead of loading.
		saved.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		try (FileWriter out = new FileWriter(playlistFile())) {
			out.write(saved.toString());
		}
		ActivityController<Audio621634> stale = open();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		stale.pause().stop().destroy();
		host.settle();

		try (FileWriter out = new FileWriter(playlistFile())) {
			// A truncated JSON file; loading it through the manager's intent leaves the status at
			// ERROR_LOADING.
			out.write("{\"items\": [");
		}
		heard.clear();
		app.startService(Audio621634_PlaylistManager.createLoadIntent(app, "Audio621634_playlist.json"));
		host.settle();
		assertEquals(ExpansionStatus.ERROR_LOADING, status());
		ActivityController<Audio621634> broken = open();
		assertTrue(broadcasts().containsAll(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED")));
		assertEquals(4, rows(broken.get()));

		heard.clear();
		// Refresh expands and saves again with no load step before it.
		assertTrue(shadowOf(broken.get()).clickMenuItem(R.id.refresh));
		host.settle();
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
	}

	@Test
	public void shareSendsListeningToText() {
		Audio621634 activity = open().get();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// With nothing playing, the menu's share text names no track.
		assertEquals("Listening to Audio", send.getStringExtra(Intent.EXTRA_TEXT));

		RecyclerView list = activity.findViewById(R.id.recycler);
		// The stream row shares its title followed by its URL; a file row shares only its title.
		assertEquals("Listening to Ralrevo Radio http://localhost:8765/stream", shareRow(activity, 3));
		assertEquals("Listening to Morning Bell", shareRow(activity, 0));

		// From here every source reports 3000 ms, so the tapped row can play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		list.getChildAt(0).performClick();
		host.settle();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
		assertEquals("Listening to Morning Bell", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Long-press menu of a row, its "share" choice, and the text it sends. */
	private static String shareRow(Audio621634 activity, int track) {
		AndroidHost.chooseInRowMenu(activity, track, 4);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}
}
