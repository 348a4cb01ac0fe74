/*
 * Holds one track's cache state: its status, whether its file is present, the file's name and its
 * size. copy gives an independent snapshot, so edits to the copy leave the map's entry unchanged.
 */
package com.mivorio.dev842139.app961336;

/**
 * One entry of an AudioCacheMap: the state of a track (by URI) in the download cache.
 */
public class CacheItem {
	public enum CacheState {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public CacheState status = CacheState.NONE;
	/** True while the track's file is in the cache. */
	public boolean cached;
	/** Name of the track's file inside the cache directory; empty until a download is queued. */
	public String filePath = "";
	public int size;

	/**
	 * Each call builds a new item with status NONE, not cached and an empty file name, so callers
	 * may change it freely.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.status = status;
		item.cached = cached;
		item.filePath = filePath;
		item.size = size;
		return item;
	}
}
