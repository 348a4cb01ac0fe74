/*
 * Handles one cache-update request at a time on the IntentService worker thread, and runs as a
 * foreground service with the notification AudioCacheSaver builds. For SET_DOWNLOADED it takes the
 * map AudioCacheService has registered under the given file name. Failing that, it reads the map
 * from that app-private file, or else creates an empty one with the default capacity. It registers
 * whichever map it got, so later requests share it. It then marks the track downloaded, writes the
 * whole map back and broadcasts the outcome locally.
 */
package com.mivorio.dev842139.app961336;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED: records a finished download (KEY = track URI, PATH = its file) in the cache
 * named by AUDIO_CACHE_FILENAME, which need not be the current one: the registered map, else the
 * one saved in that app file, else a new one. Saves that cache to its file and broadcasts SAVED or
 * ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev842139.app961336.AudioCacheUpdater.action.SET_DOWNLOADED";
	static final String BROADCAST_SAVED = "com.mivorio.dev842139.app961336.AudioCacheUpdater.broadcast.SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev842139.app961336.AudioCacheUpdater.broadcast.ERROR";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.buildNotification(this));
	}

	/**
	 * The action starts as ERROR, so an unknown action or any exception in the update sends ERROR.
	 * Only reaching the end of the try turns it into SAVED.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		String action = BROADCAST_ERROR;
		if(ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			String filename = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.KEY");
			String path = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.PATH");
			try {
				// getFileStreamPath resolves the name inside the app's private files directory,
				// and this one File serves both the read and the final write.
				File file = getFileStreamPath(filename);
				AudioCacheMap cache = AudioCacheService.getCache(filename);
				if(cache == null) {
					cache = file.exists() ? AudioCacheMap.readFrom(file)
							: new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
					// Registering the map before the update lets later requests for the same name
					// reuse this in-memory map instead of reading the file again.
					AudioCacheService.registerCache(filename, cache);
				}
				// Only the file's name is stored, not its directory: a PATH of /x/cache/abc.mp3
				// records abc.mp3.
				cache.setItemPath(key, new File(path).getName());
				cache.setItemFlag(key, true);
				cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
				cache.writeTo(file);
				action = BROADCAST_SAVED;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		Intent result = new Intent(action);
		// An intent filter matches only if it lists every category of the intent, so receivers of
		// these replies must include CATEGORY_DEFAULT.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The reply carries every extra of the request, so receivers can tell which KEY and file
		// the outcome belongs to.
		result.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
