/*
 * Gives every screen the same life cycle. onCreate lays out the subclass's content, tints the
 * status bar and installs the toolbar as the action bar with an up arrow; onPostCreate then passes
 * the toolbar colour to the subclass. Each onResume schedules onDelayedAdLoad one second later and
 * onPause cancels it, so only a screen left showing that long loads an ad. Subclasses supply the
 * layout and answer the abstract questions, and ParentChecker reads their parent class names to
 * judge up navigation.
 */
package com.ralrevo.dma;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the content, sets up the toolbar and hands its colours to
 * the screen, and loads the ad a while after the screen shows.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Milliseconds between the screen showing and its ad loading. */
	private static final long AD_LOAD_DELAY = 1000L;

	/**
	 * Built on the thread that creates the activity, normally the main one, so the ad load runs
	 * there.
	 */
	private final Handler adHandler = new Handler();

	/**
	 * Kept as one instance in a field so that onPause can remove exactly what onResume posted.
	 */
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Decides whether a screen's parent can be reached by the up button.
	 */
	public static class ParentChecker {
		/**
		 * True when the activity names a parent class, other than itself, that is part of the app.
		 *
		 * @param style the navigation style the caller uses
		 */
		public boolean isReachable(Activity activity, String style) {
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			String prefix = activity.getPackageName() + ".";
			for (String parent : parents) {
				String className = prefix + parent;
				// A screen that lists itself among its parents is skipped, so it never counts as
				// its own up target.
				if (className.equals(activity.getClass().getName())) {
					continue;
				}
				try {
					// Loading the class only tests that it exists, and the first parent found ends
					// the search.
					Class.forName(className);
					return true;
				} catch (ClassNotFoundException e) {
					// not part of the app
				}
			}
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before findViewById, which finds the toolbar only once the layout is set.
		setContentView();
		if (getHandleCustomWindowColor()) {
			getWindow().setStatusBarColor(ThemeUtils.getColor(this, R.attr.colorPrimaryDark));
		}
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
				}
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toolbar's colour is the swatch; -1 asks for the theme's text colour.
		onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
	}

	@Override
	protected void onPause() {
		// Without this, a screen left within the second would still load its ad after it stops
		// showing.
		adHandler.removeCallbacks(delayedAdLoad);
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The up arrow just finishes the screen, returning to whatever lies below it on the
			// back stack rather than starting the parent.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Ends the screen's options menu set-up once the screen has inflated its own items; the base
	 * adds none, whatever inflated says.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
		return super.onCreateOptionsMenu(menu);
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/** Called once the screen shows for a while; the place to load its ad. */
	public void onDelayedAdLoad() {
	}

	/** Lays out the screen's content view. */
	protected abstract void setContentView();

	/**
	 * @param swatchColor the toolbar's colour, or -1 for none
	 * @param textColor the colour for text on it, or -1 for the theme's
	 */
	protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();
}
