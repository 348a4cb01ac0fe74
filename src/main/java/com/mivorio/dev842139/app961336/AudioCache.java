/*
 * Gives callers the cache operations without naming AudioCacheService: queueing and cancelling
 * downloads, loading and merging a stored cache by key, and per-URI tracking, size, status and
 * flag, along with file and temp paths.
 */
package com.mivorio.dev842139.app961336;

import android.app.PendingIntent;

/**
 * The download cache of tracks, keyed by track URI. AudioCacheService implements it.
 */
public interface AudioCache {
	boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void cancelDownload(String fromUri);

	void loadAndMerge(String key);

	void setCurrentKey(String key);

	CacheItem getCacheItem(String key);

	boolean isTracked(String key);

	boolean isCached(String key);

	void setItemSize(String key, int size);

	void setItemSizeAndStatus(String key, int size, CacheItem.CacheState status);

	void setItemStatus(String key, CacheItem.CacheState status);

	void setItemFlag(String key, boolean flag);

	String getFilePath(String key);

	String getTempPath(String key);

	String getCacheDirectory();

	boolean deleteFile(String key);
}
