/*
 * Callback for a cached item's state change, keyed by its cache key.
 */
package com.mivorio.dev842139.app961336;

/**
 * Told by an AudioCacheMap when the status of one of its items changes.
 */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheState status);
}
