/*
 * Inflates the app's own layouts and checks the attributes of the custom views. It checks the
 * album art's width ratio and aspect, and the now-playing mark's tint by activated state. It also
 * reads the sliding panel's duration by reflection, and checks the screen root's texture limits
 * and the playlist dropping its adapter. A bare Activity serves for inflation; only the last case
 * builds the real screen.
 */
package com.ralrevo.dma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/**
 * The custom views, each inflated from the app's own layouts with their attributes.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private View inflate(int layout, FrameLayout parent) {
		return LayoutInflater.from(activity).inflate(layout, parent, true);
	}

	@Test
	public void albumArtKeepsItsRatioWithinHalfTheDialogWidth() {
		FrameLayout parent = new FrameLayout(activity);
		inflate(R.layout.audio_track_info, parent);
		// The width is set before measuring, so the art's half-width ratio works from 400 and not
		// from the 480 parent.
		parent.findViewById(R.id.scrollview).getLayoutParams().width = 400;
		ImageView art = parent.findViewById(R.id.album_art);
		art.setVisibility(View.VISIBLE);
		art.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
		parent.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		// widthRatio 0.5 of the 400 wide scroll view, height from the image's 2:1 ratio
		assertEquals(200, art.getMeasuredWidth());
		assertEquals(100, art.getMeasuredHeight());
	}

	@Test
	public void nowPlayingMarkTintFollowsTheRowState() {
		View row = inflate(R.layout.audio_playlist_row, new FrameLayout(activity));
		ImageView mark = row.findViewById(R.id.now_playing);
		assertEquals(0xFF9E9E9E, ((PorterDuffColorFilter) mark.getColorFilter()).getColor());
		row.setActivated(true);
		// Activating the row switches the mark's filter from the fixed grey to the app's accent
		// color.
		assertEquals(activity.getResources().getColor(R.color.accent), ((PorterDuffColorFilter) mark.getColorFilter()).getColor());
	}

	@Test
	public void musicControlsPanelReadsItsDuration() throws Exception {
		View panel = inflate(R.layout.music_controls, new FrameLayout(activity)).findViewById(R.id.music_controls);
		// The field is private, so reflection reads the value the panel took from its layout
		// attribute.
		Field duration = SlidingPanel.class.getDeclaredField("duration");
		duration.setAccessible(true);
		assertEquals(250, duration.getInt(panel));
	}

	@Test
	public void screenRootRecordsTextureLimitsOnceAndPlaylistDropsItsAdapterWhenDetached() {
		AndroidHost host = new AndroidHost();
		ActivityController<Audio621634> controller = Robolectric.buildActivity(Audio621634.class).setup();
		host.settle();
		MaxTextureSizeLinearLayout root = (MaxTextureSizeLinearLayout) controller.get().findViewById(R.id.recycler).getParent();
		// This canvas claims hardware acceleration with a 4096 by 2048 limit. One onDraw copies
		// those limits into TextureLimits and turns off the root's own drawing, so later frames do
		// not record again.
		root.onDraw(new Canvas() {
			@Override
			public boolean isHardwareAccelerated() {
				return true;
			}

			@Override
			public int getMaximumBitmapWidth() {
				return 4096;
			}

			@Override
			public int getMaximumBitmapHeight() {
				return 2048;
			}
		});
		assertEquals(4096, TextureLimits.maxWidth);
		assertEquals(2048, TextureLimits.maxHeight);
		assertTrue(root.willNotDraw());

		RecyclerView list = controller.get().findViewById(R.id.recycler);
		assertNotNull(list.getAdapter());
		// Destroying the activity detaches the list, after which its adapter is null.
		controller.pause().stop().destroy();
		assertNull(list.getAdapter());
	}
}
