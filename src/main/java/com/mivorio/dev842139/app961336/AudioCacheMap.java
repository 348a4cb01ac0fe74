/*
 * Keeps an insertion-ordered map from track URI to CacheItem, with the accessors synchronized on
 * the map. Setters create an empty item for an unknown key through item(). An insertion beyond
 * capacity evicts the earliest-inserted key, deletes its cached file and reports through
 * deleteCallback. Paths are resolved against one directory on external storage. writeTo and
 * readFrom convert the items to and from a JSON object keyed by URI, holding status, cached,
 * filePath and size, which AudioCacheSaver and AudioCacheLoader use.
 */
package com.mivorio.dev842139.app961336;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache key, by track URI. Holds at most capacity items; the oldest item
 * beyond that is dropped and its file deleted. Saved to and loaded from a JSON file.
 */
public class AudioCacheMap {
	public interface DeleteCallback {
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * With capacity 0, every insert is evicted at once, so this map never holds an item and its
	 * setters only change objects it does not keep.
	 */
	static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

	StatusListener statusListener;
	DeleteCallback deleteCallback;
	private final int capacity;
	/**
	 * Insertion order: neither get nor a put on an existing key moves an entry, so the eldest
	 * entry is always the earliest-inserted key.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
		@Override protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			// Example: with capacity 2 holding A and B, putting C makes the size 3, so A is
			// removed, and its file is deleted if A was cached.
			if(size() <= capacity) return false;
			CacheItem item = eldest.getValue();
			if(item.cached) {
				String path = getFilePath(eldest.getKey());
				File file = new File(path);
				// A file that was already gone also counts as a successful deletion.
				boolean success = file.delete() || !file.exists();
				if(deleteCallback != null) deleteCallback.onDeleted(eldest.getKey(), path, success);
			}
			return true;
		}
	};

	public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		// Every setter goes through this, so setting any value on an unknown key starts tracking
		// it and can evict the eldest item.
		if(item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean isTracked(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	/** A copy of the item, or an empty item for a key not tracked. */
	public synchronized CacheItem getCacheItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getItemStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.status : CacheItem.CacheState.NONE;
	}

	public synchronized void setItemStatus(String key, CacheItem.CacheState status) {
		CacheItem item = item(key);
		// The listener is told only about a real change; setting the same status again is silent.
		if(item.status != status) {
			item.status = status;
			if(statusListener != null) statusListener.onStatusChanged(key, status);
		}
	}

	public synchronized void setItemFlag(String key, boolean flag) {
		item(key).cached = flag;
	}

	public synchronized void setItemSize(String key, int size) {
		item(key).size = size;
	}

	public synchronized void setItemSizeAndStatus(String key, int size, CacheItem.CacheState status) {
		setItemSize(key, size);
		setItemStatus(key, status);
	}

	/** Sets the name of the item's file inside the cache directory. */
	public synchronized void setItemPath(String key, String path) {
		item(key).filePath = path;
	}

	/**
	 * The path of the file of the item under key; a key that is not tracked is taken as the name of
	 * a file in the cache directory.
	 */
	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		String name = (item != null) ? item.filePath : key;
		// A tracked item with no file name, or an empty untracked key, gives "".
		if(name == null || name.length() == 0) return "";
		return new File(getCacheDirectory(), name).getPath();
	}

	/** The path the item's file is written to while it downloads. */
	public synchronized String getTempPath(String key) {
		String path = getFilePath(key);
		// "" stays "", so callers can check the length before using the path.
		return path.length() > 0 ? path + DownloadHelper.TEMP_SUFFIX : "";
	}

	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
	}

	/**
	 * A new name for the file of fromUri in the cache directory: the URI's file name after a hash
	 * of the URI, numbered when that file already exists.
	 */
	public String createFilePath(String fromUri) {
		// Example: a URI ending in song.mp3 gives the hex hash, an underscore and song.mp3; if
		// that file exists, "1_" is put in front, then "2_", and so on. toHexString never adds a
		// minus sign.
		String name = Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
		String fileName = name;
		for(int i = 1; new File(getCacheDirectory(), fileName).exists(); i++) {
			fileName = i + "_" + name;
		}
		return fileName;
	}

	/** Copies other's items into this map; they replace items under the same key. */
	public void mergeFrom(AudioCacheMap other) {
		LinkedHashMap<String, CacheItem> otherItems;
		// other is copied under its own lock, which is released before this map's lock is taken,
		// so the two locks are never held together; merged items count toward capacity and can
		// evict older ones.
		synchronized(other) {
			otherItems = new LinkedHashMap<>(other.items);
		}
		synchronized(this) {
			for(Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
				items.put(entry.getKey(), entry.getValue().copy());
			}
		}
	}

	synchronized void writeTo(File file) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			JSONObject itemJson = new JSONObject();
			itemJson.put("status", item.status.name());
			itemJson.put("cached", item.cached);
			itemJson.put("filePath", item.filePath);
			itemJson.put("size", item.size);
			json.put(entry.getKey(), itemJson);
		}
		// Written beside the file and renamed, so a loader never reads a half-written file.
		File tempFile = new File(file.getPath() + DownloadHelper.TEMP_SUFFIX);
		try(OutputStream out = new FileOutputStream(tempFile)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
		if(!tempFile.renameTo(file)) throw new IOException("Unable to write " + file);
	}

	static AudioCacheMap readFrom(File file) throws IOException, JSONException {
		// The whole file is read into memory; readFully throws if the file ends before its
		// reported length.
		byte[] bytes = new byte[(int) file.length()];
		try(DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(bytes);
		}
		JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
		// Default capacity and no callback: a file with more items than capacity drops its
		// earliest items while being read, and cached files of those items are still deleted.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		for(Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			JSONObject itemJson = json.getJSONObject(key);
			CacheItem item = cache.item(key);
			// An unknown status name or a missing field throws, and AudioCacheLoader reports that
			// as ERROR.
			item.status = CacheItem.CacheState.valueOf(itemJson.getString("status"));
			item.cached = itemJson.getBoolean("cached");
			item.filePath = itemJson.getString("filePath");
			item.size = itemJson.getInt("size");
		}
		return cache;
	}
}
