/*
 * Static helpers for an ad area: loading only hides the given layout, and resuming has no effect.
 */
package com.mivorio.dev842139.app961336;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service: it shows no ad. The ad space stays hidden.
 */
public final class AdHelper {
	private AdHelper() {
	}

	public static void loadInto(Activity activity, ViewGroup adLayout) {
		// GONE rather than INVISIBLE, so the hidden layout also takes no space in its parent.
		if (adLayout != null) adLayout.setVisibility(View.GONE);
	}

	public static void resume() {
	}
}
