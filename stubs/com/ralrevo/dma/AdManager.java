/*
 * Hides a non-null ad layout and loads no ad.
 */
package com.ralrevo.dma;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and keeps the ad layout
 * out of sight, so that the screens run as they do with ads off.
 */
final class AdManager {
	private AdManager() {
	}

	static void loadAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	static void resetAdTimer() {
	}
}
