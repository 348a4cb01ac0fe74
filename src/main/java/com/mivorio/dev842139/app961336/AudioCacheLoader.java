/*
 * Runs on the IntentService worker thread one request at a time, so the cache file is parsed away
 * from the main thread. The result action tells a missing file apart from an unreadable one, and
 * the copied request extras let a receiver match the result to its request.
 */
package com.mivorio.dev842139.app961336;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the app file named by the FILENAME extra into an AudioCacheMap, registers it under that
 * name with AudioCacheService, then broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise. The
 * broadcast carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
	static final String BROADCAST_LOADED = "com.mivorio.dev842139.app961336.AudioCacheLoader.broadcast.LOADED";
	static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev842139.app961336.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	static final String BROADCAST_ERROR = "com.mivorio.dev842139.app961336.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		// ERROR stays the result for a null or empty name and for any read or parse failure.
		String action = BROADCAST_ERROR;
		if(filename != null && filename.length() > 0) {
			File file = getFileStreamPath(filename);
			if(!file.exists()) {
				action = BROADCAST_FILE_NOT_FOUND;
			} else {
				try {
					AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(file));
					action = BROADCAST_LOADED;
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		Intent result = new Intent(action);
		// A receiver's filter must list the default category to match this broadcast.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
