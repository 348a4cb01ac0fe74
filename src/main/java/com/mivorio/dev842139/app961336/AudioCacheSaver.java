/*
 * Writes a registered cache map to app-private storage on the IntentService worker thread, staying
 * in the foreground while requests are handled. Receivers registered with LocalBroadcastManager
 * get SAVED or ERROR and can tell which cache it was by the FILENAME extra, which AudioCacheLoader
 * also reads.
 */
package com.mivorio.dev842139.app961336;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the AudioCacheMap registered under the FILENAME extra to the app file of that name, and
 * broadcasts SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	static final String EXTRA_FILENAME = "com.mivorio.dev842139.app961336.extra.FILENAME";
	static final String BROADCAST_SAVED = "com.mivorio.dev842139.app961336.AudioCacheSaver.broadcast.SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev842139.app961336.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The notification of the cache services started in the foreground (this and AudioCacheUpdater). */
	static Notification buildNotification(Context context) {
		// Posted on the "audio_cache" channel and marked ongoing, so it stays up while the service
		// is in the foreground.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOngoing(true)
				.build();
	}

	@Override public void onCreate() {
		super.onCreate();
		// Called once per service instance, before the first intent, so the whole queue of writes
		// runs in the foreground.
		startForeground(R.id.audio_cache_save_notification, buildNotification(this));
	}

	@Override protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		// ERROR is sent when no map is registered under the name or when writing fails; the
		// filename goes back with either result.
		String action = BROADCAST_ERROR;
		if(cache != null) {
			try {
				cache.writeTo(getFileStreamPath(filename));
				action = BROADCAST_SAVED;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		Intent result = new Intent(action);
		// A receiver's filter must list the default category to match this broadcast.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
