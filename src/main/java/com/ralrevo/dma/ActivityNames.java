/*
 * Turns a screen index into a title. The name at that index of the activity_000_classes array is
 * joined to the package name, looked up as a manifest activity, and its label is loaded; any miss
 * falls back to the app's label.
 */
package com.ralrevo.dma;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, by their index in the activity_000_classes array.
 */
final class ActivityNames {
	private ActivityNames() {
	}

	/**
	 * The label of the activity at index, or the app's label when the index names none.
	 */
	static String getTitle(Context context, int index) {
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		PackageManager pm = context.getPackageManager();
		if (index >= 0 && index < classNames.length) {
			try {
				// Example: the entry Foo in package com.ralrevo.dma names the activity
				// com.ralrevo.dma.Foo.
				ComponentName name = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
				return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// falls back to the app's label
			}
		}
		return context.getApplicationInfo().loadLabel(pm).toString();
	}
}
