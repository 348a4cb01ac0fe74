/*
 * Answers both storage questions from the external storage state. Downloads are allowed exactly
 * when that state is MEDIA_MOUNTED, so storage mounted read-only counts as unavailable.
 */
package com.mivorio.dev842139.app961336;

import android.os.Environment;

/**
 * Whether the cache can be used now. The cache directory lies on external storage.
 */
public final class CacheSettings {
	private CacheSettings() {
	}

	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Whether queued downloads may start. The app has no setting that holds them back, so they may
	 * whenever the cache storage is available.
	 */
	public static boolean isDownloadAllowed() {
		return isStorageAvailable();
	}
}
