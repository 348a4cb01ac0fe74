/*
 * Resolves theme attributes to resource ids or colours, and reads a style's primary and secondary
 * text colours by their position in TEXT_COLORS.
 */
package com.mivorio.dev842139.app961336;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {
	/**
	 * The order matters: index 0 is primary and 1 is secondary, as the getters below read them.
	 */
	private static final int[] TEXT_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

	private ThemeUtils() {
	}

	/** The resource id that a theme attribute points at, or 0. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The text colours of the given theme or style; the caller recycles nothing, they are read once. */
	public static TypedArray obtainThemeAttributes(Context context, int themeResId) {
		return context.obtainStyledAttributes(themeResId, TEXT_COLORS);
	}

	public static int getPrimaryTextColor(TypedArray attributes) {
		// Opaque black when the style has no primary colour.
		return attributes.getColor(0, 0xFF000000);
	}

	public static int getSecondaryTextColor(TypedArray attributes, int fallback) {
		return attributes.getColor(1, fallback);
	}

	/** The colour a theme attribute resolves to, or 0. */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
		// An attribute that names a resource is looked up; an inline colour is read from data.
		return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
	}
}
