/*
 * Two tests hand AudioService a PLAY for a playlist it does not hold, with a PendingIntent to
 * Audio621634_PlaylistManager attached. In one, that intent loads a saved playlist file. In the
 * other, it expands an empty current playlist from resource arrays. The player must show the
 * track's title at once and stay stopped until the manager delivers the playlist, then play the
 * requested track. The first test also reloads the same file and checks that the track survives.
 */
package com.ralrevo.dma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A PLAY for a playlist the player does not hold (the audio cache's play-after-download intent)
 * waits for the playlist manager to load or expand it; a later load of the same playlist keeps the
 * track.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistHandOverTest {
	/**
	 * The name the playlist is saved under, which the manager's load intent reads back.
	 */
	private static final String FILE = "Audio621634_playlist.json";
	private static final String NAME = "Audio621634/playlist_1069233_872899_621634";
	private final Application app = RuntimeEnvironment.getApplication();

	/** A PLAY of the second track of the playlist, which the manager's intent is to bring. */
	private Intent play(String playlistId, Intent managerIntent) {
		Intent play = new Intent("com.ralrevo.dma.audio.action.PLAY", null, app, AudioService.class);
		play.putExtra("com.ralrevo.dma.extra.TRACK_INDEX", 1);
		play.putExtra("com.ralrevo.dma.extra.PLAYLIST_ID", playlistId);
		play.putExtra("com.ralrevo.dma.extra.TITLE", "Evening Tide");
		// The manager's intent, load or expand, travels wrapped in an immutable PendingIntent
		// under PLAYLIST_LOAD_INTENT.
		return play.putExtra("com.ralrevo.dma.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(app, 1, managerIntent, PendingIntent.FLAG_IMMUTABLE));
	}

	@Test
	public void playWaitsForItsPlaylistAndReloadsKeepTheTrack() throws Exception {
		// Every data source gets a 60 s duration and no preparation delay, so playback can start
		// without real audio.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Resources res = app.getResources();
		Playlist saved = new Playlist.PlaylistBuilder(null, NAME)
				.addTracks(res.getStringArray(R.array.Audio621634_track_files),
						res.getStringArray(R.array.Audio621634_track_titles), null, null).build();
		new Playlist.FileStore(saved).save(app, FILE);
		AndroidHost host = new AndroidHost();
		AudioService player = host.service(AudioService.class);

		app.startService(play(saved.id, Audio621634_PlaylistManager.createLoadIntent(app, FILE)));
		host.pump();
		// Right after the PLAY, the title comes from the intent's TITLE extra while the player is
		// still stopped, waiting for the playlist.
		assertEquals("Evening Tide", player.getNowPlayingText());
		assertTrue(player.isStopped());
		assertTrue(host.settleUntil(player::isPlaying, 5000));
		assertEquals(1, player.getPlaylist().getCurrentIndex());
		assertTrue(saved.matches(player.getPlaylist()));

		// A second load of the same file must give the player a new Playlist object that keeps
		// index 1 and keeps playing.
		Playlist before = player.getPlaylist();
		app.startService(Audio621634_PlaylistManager.createLoadIntent(app, FILE));
		assertTrue(host.settleUntil(() -> player.getPlaylist() != before, 5000));
		assertEquals(1, player.getPlaylist().getCurrentIndex());
		assertTrue(player.isPlaying());
	}

	@Test
	public void anExpandHandsThePlayerTheBuiltPlaylist() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		AndroidHost host = new AndroidHost();
		AudioService player = host.service(AudioService.class);
		// The manager's current playlist has NAME but no tracks, and NAME is also what the PLAY
		// passes as its playlist id.
		Audio621634_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(null, NAME).build());
		Intent expand = new Intent(Audio621634_PlaylistManager.ACTION_EXPAND, null, app, Audio621634_PlaylistManager.class)
				.putExtra(Audio621634_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio621634_track_files)
				.putExtra(Audio621634_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio621634_track_titles)
				.putExtra(Audio621634_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio621634_track_descriptions)
				.putExtra(Audio621634_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio621634_track_types);
		app.startService(play(NAME, expand));
		assertTrue(host.settleUntil(player::isPlaying, 5000));
		// The expand filled in the four tracks from the resource arrays, and the PLAY's index 1
		// still applies.
		assertEquals(4, player.getPlaylist().getCount());
		assertEquals(1, player.getPlaylist().getCurrentIndex());
	}
}
