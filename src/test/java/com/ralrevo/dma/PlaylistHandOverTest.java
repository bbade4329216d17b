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
 * waits for the playlist manager to load it; a later load of the same playlist keeps the track.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistHandOverTest {
	private static final String FILE = "Audio621634_playlist.json";

	@Test
	public void playWaitsForItsPlaylistAndReloadsKeepTheTrack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Resources res = app.getResources();
		Playlist saved = new Playlist.PlaylistBuilder(null, "Audio621634/playlist_1069233_872899_621634")
				.addTracks(res.getStringArray(R.array.Audio621634_track_files),
						res.getStringArray(R.array.Audio621634_track_titles), null, null).build();
		new Playlist.FileStore(saved).save(app, FILE);
		AndroidHost host = new AndroidHost();
		AudioService player = host.service(AudioService.class);

		Intent play = new Intent("com.ralrevo.dma.audio.action.PLAY", null, app, AudioService.class);
		play.putExtra("com.ralrevo.dma.extra.TRACK_INDEX", 1);
		play.putExtra("com.ralrevo.dma.extra.PLAYLIST_ID", saved.id);
		play.putExtra("com.ralrevo.dma.extra.TITLE", "Evening Tide");
		play.putExtra("com.ralrevo.dma.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
				Audio621634_PlaylistManager.createLoadIntent(app, FILE), PendingIntent.FLAG_IMMUTABLE));
		app.startService(play);
		host.pump();
		assertEquals("Evening Tide", player.getNowPlayingText());
		assertTrue(player.isStopped());
		assertTrue(host.settleUntil(player::isPlaying, 5000));
		assertEquals(1, player.getPlaylist().getCurrentIndex());
		assertTrue(saved.matches(player.getPlaylist()));

		Playlist before = player.getPlaylist();
		app.startService(Audio621634_PlaylistManager.createLoadIntent(app, FILE));
		assertTrue(host.settleUntil(() -> player.getPlaylist() != before, 5000));
		assertEquals(1, player.getPlaylist().getCurrentIndex());
		assertTrue(player.isPlaying());
	}
}
