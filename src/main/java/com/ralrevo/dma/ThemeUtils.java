/*
 * Static helpers that resolve attributes of a context's theme. Resource ids come through the
 * theme, and colours and the disabled alpha come through styled attributes. Each has a fallback
 * for when the theme gives nothing.
 */
package com.ralrevo.dma;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads values of the current theme.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The resource id the theme gives the attribute, or 0 when it gives none.
	 */
	static int getResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// The true flag follows references, so an attribute that points to another attribute
		// yields the final resource id.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The colour of the theme's primary text.
	 */
	static int getTextColor(Context context) {
		return getColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The colour with the alpha of the theme's disabled state.
	 */
	static int getDimmedColor(Context context, int color) {
		TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
		// 0.5 applies when the theme has no disabledAlpha.
		float alpha = array.getFloat(0, 0.5f);
		// TypedArrays are pooled, so each is recycled as soon as its value has been read.
		array.recycle();
		// Only alpha changes: for example an opaque colour (alpha 255) with disabledAlpha 0.5 gets
		// alpha round(127.5) = 128.
		return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
	}

	static int getColor(Context context, int attr) {
		TypedArray array = context.obtainStyledAttributes(new int[]{attr});
		// Black when the theme does not define the attribute.
		int color = array.getColor(0, Color.BLACK);
		array.recycle();
		return color;
	}
}
