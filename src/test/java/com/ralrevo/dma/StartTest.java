/*
 * Launches Audio621634 and checks its first screen: the toolbar title, the sliding panel of music
 * controls, the empty track title, one row per title resource entry in order, and the options menu
 * items.
 */
package com.ralrevo.dma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher opens the screen with its toolbar, controls, playlist and menu.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherShowsToolbarControlsTracksAndMenu() {
		AndroidHost host = new AndroidHost();
		Audio621634 activity = Robolectric.buildActivity(Audio621634.class).setup().get();
		host.settle();
		assertEquals("Audio", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		assertTrue(activity.findViewById(R.id.music_controls) instanceof SlidingPanel);
		// Nothing plays at launch, so the controls show the no-track text.
		assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		RecyclerView list = activity.findViewById(R.id.recycler);
		String[] titles = activity.getResources().getStringArray(R.array.Audio621634_track_titles);
		// Every title has a laid-out row, in the same order as the resource array.
		assertEquals(titles.length, list.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertNotNull(menu.findItem(R.id.share));
		assertNotNull(menu.findItem(R.id.refresh));
		// The repeat options sit in the repeat_mode item's submenu, not in the top menu.
		assertNotNull(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all));
	}
}
