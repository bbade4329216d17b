/*
 * Launches the app's launcher activity under Robolectric with native graphics, waits for the
 * AndroidHost to settle, draws the window at a fixed 480 by 800 pixels into a PNG, and prints the
 * toolbar title, each laid-out row title and the player's track title. The AndroidHost is created
 * before the activity is built, so whatever it tracks is already in place when the activity starts
 * its services.
 */
package com.ralrevo.dma;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start, not a test: opens the app in Robolectric as the launcher does, lets its services and
 * broadcasts settle, writes a screenshot to target/start.png and prints the screen's texts. Run by
 * {@code mvn -q test -Dtest=AppStart}; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AndroidHost host = new AndroidHost();
		// The launch intent comes from the package manager, so the activity receives the main
		// action and launcher category a launcher would give it.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Audio621634 activity = Robolectric.buildActivity(Audio621634.class, launch).setup().get();
		host.settle();

		View root = activity.getWindow().getDecorView();
		// Measure and layout both have to run before draw. Without them the decor view keeps zero
		// size and the bitmap stays empty.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Only rows the RecyclerView has laid out as children are printed, so rows below the
		// 800-pixel height are not listed.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView row = list.getChildAt(i).findViewById(R.id.row_title);
			System.out.println("Row " + (i + 1) + ": " + row.getText());
		}
		System.out.println("Player: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
