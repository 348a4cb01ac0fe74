/*
 * Finds the app's display name: it reads the label resource id from the application info, then
 * gives that resource's text or, when there is no id, the label the package manager loads.
 */
package com.mivorio.dev842139.app961336;

import android.content.Context;

/**
 * The app's name, as its label resource gives it.
 */
public final class AppName {
	private AppName() {
	}

	public static int getResourceId(Context context) {
		// This is 0 when the manifest label is a plain string rather than a resource.
		return context.getApplicationInfo().labelRes;
	}

	/** The name for the given resource id; without one, the label the package manager shows. */
	public static String getName(Context context, int resId) {
		// An id of 0, which is what labelRes holds when unset, falls through to the package
		// manager.
		if (resId > 0) return context.getString(resId);
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
