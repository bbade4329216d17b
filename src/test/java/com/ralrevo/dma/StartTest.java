package com.ralrevo.dma;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherShowsTracks() throws Exception {
		AndroidHost host = new AndroidHost();
		Audio621634 activity = Robolectric.buildActivity(Audio621634.class).setup().get();
		host.settle();
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
	}
}
