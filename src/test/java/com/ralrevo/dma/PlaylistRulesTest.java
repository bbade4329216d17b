/*
 * Checks Playlist's step rules on a three-track list built from file names alone, and matches() on
 * an equal list, a different list and null.
 */
package com.ralrevo.dma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of Playlist the player tests do not reach: the first track's previous, a manual next
 * under ONE_TRACK, a next with no current track, and matches.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
	@Test
	public void previousNextAndMatchesRules() {
		Playlist list = build("list");
		// A fresh list has no current track, so a manual next goes to the first track, index 0.
		assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		assertFalse(list.previous());
		assertEquals(0, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Under ALL_TRACKS, a previous from the first track wraps to the last, index 2.
		assertTrue(list.previous());
		assertEquals(2, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		list.setCurrentIndex(0);
		// ONE_TRACK does not hold back a manual next: it still moves from 0 to 1.
		assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, list.getCurrentIndex());

		assertTrue(list.matches(build("list")));
		assertFalse(list.matches(build("other")));
		assertFalse(list.matches(null));
	}

	private static Playlist build(String id) {
		return new Playlist.PlaylistBuilder(id, id)
				.addTracks(new String[] {"a.ogg", "b.ogg", "c.ogg"}, null, null, null).build();
	}
}
