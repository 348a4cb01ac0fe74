/*
 * Keeps a map from audio track URIs to downloaded files, hands the real work to separate services
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) and reacts to the local
 * broadcasts they send back. Commands arrive through onStartCommand or the AudioCache methods. A
 * download counts an active job and raises a foreground notification, and the downloader's
 * DOWNLOADED, CANCELLED or ERROR reply ends that job, saving the map once the count reaches zero.
 * The map in use is picked by currentKey, while a static registry holds maps by key so they can be
 * switched, merged or passed to the saver. Saves and loads are matched to their replies through
 * saveFilename and loadFilename, and each status change the map reports stamps lastChangeTime,
 * which decides whether a save is needed.
 */
package com.mivorio.dev842139.app961336;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Concrete AudioCache service that handles all file downloading and caching.
 */
public class AudioCacheService extends Service implements AudioCache
{
	/**
	 * Name of the SharedPreferences file that holds the per-key "not found" flags written by
	 * markNotFound and read by isMarkedNotFound.
	 */
	private static final String PREFS_NAME = "AudioCacheService";
	/**
	 * Static, so it is shared by every instance of the service in the process and outlives
	 * onDestroy. It is created lazily by registerCache, and getCache and findCachedFile treat null
	 * as an empty registry. ConcurrentHashMap rejects null keys and values, which is why
	 * registerCache filters empty keys and turns a null map into a removal.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;
	
	/**
	 * Key of the map held in cache. An empty value means no key has been chosen yet, and
	 * setCurrentKey then merges the unkeyed entries into the first keyed map instead of saving
	 * them. It is also sent with each download as AUDIO_CACHE_FILENAME so replies can be matched
	 * back to this map.
	 */
	private String currentKey = "";
	/**
	 * Epoch milliseconds of the last SAVED reply for the save in flight. isChangedSinceSave
	 * compares it with lastChangeTime; both start at 0, so a fresh service counts as unchanged
	 * until the first status change or load.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	
	/**
	 * URIs whose downloads this service is waiting on. It is kept null rather than empty: each
	 * handler that removes the last entry sets it back to null, and addPendingDownload recreates
	 * it on demand.
	 */
	private Set<String> pendingDownloads;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Number of downloads holding the foreground notification. Each decrement clamps it at 0, so
	 * an extra completion reply cannot drive it negative and leave the next job's stopForeground
	 * unreachable.
	 */
	private int activeJobs;
	
	/**
	 * Optional second listener; statusListener forwards each status change to it only when it is
	 * non-null.
	 */
	private StatusListener listener;

	/**
	 * Set in onCreate. Every broadcast this class sends or receives goes through it, so the
	 * messages stay inside the app process.
	 */
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Key of the save in flight, or empty when none. startSaving skips a second request for the
	 * same key until one of the saver receiver's SAVED, CANCELLED or ERROR replies clears it.
	 */
	private String saveFilename;
	/**
	 * Key of the load in flight, or empty when none. It gates loadFile the same way, and the
	 * loader receiver only reports CANCELLED, FILE_NOT_FOUND or ERROR replies for this key.
	 */
	private String loadFilename;
	/**
	 * A load to run once the current save has finished. Each of the saver receiver's three
	 * outcomes starts it through loadFile and then clears it.
	 */
	private String pendingLoadKey = "";

	/**
	 * Turns the map's delete results into DELETED broadcasts, or into ERROR broadcasts that carry
	 * the unable_to_delete_file message with the path. It is attached to every map that this
	 * service creates or switches to.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override public void onDeleted(String key, String path, boolean success) {
			if(success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Created with the instance so the AudioCache methods have a map even before a key is chosen.
	 * onCreate replaces it if it is missing or is the shared EMPTY_CACHE.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);

	/**
	 * Attached to the current map so that every status change it reports stamps lastChangeTime
	 * (which makes saveIfChanged act), is broadcast as STATUS_CHANGE with the enum name as text,
	 * and reaches the optional listener.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override public void onStatusChanged(String key, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastChange(key, status.name());
			if(listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Capacity passed to every AudioCacheMap this class creates.
	 */
	static int getDefaultCapacity() {
		return 1024;
	}

	private void showForegroundNotification(Notification notification) {
		// Every call counts one active job. The count comes back down through the DOWNLOADED,
		// CANCELLED and ERROR handlers, or at once when enqueueDownload ends early on a cache hit
		// or returns false.
		++activeJobs;
		// Uses the same notification id as the PROGRESS handler's notify call, so progress updates
		// replace this notification rather than adding a second one.
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Stores a map under a key, or removes the key's entry when the map is null. A null or empty
	 * key is ignored and leaves the registry untouched.
	 */
	public static void registerCache(String key, AudioCacheMap cache) {
		if(key != null && key.length() > 0) {
			if(cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if(cacheRegistry != null) {
				if(cache != null) {
					cacheRegistry.put(key, cache);
				} else {
					cacheRegistry.remove(key);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty key, when no map has been registered yet, or when the key
	 * is unknown.
	 */
	public static AudioCacheMap getCache(String key) {
		AudioCacheMap cache = null;
		if(key != null && key.length() > 0 && cacheRegistry != null) {
			cache = cacheRegistry.get(key);
		}
		return cache;
	}

	/**
	 * The downloaded file of a track in any registered map, or null when none holds it.
	 */
	static File findCachedFile(String fromUri) {
		// Maps are checked in the registry's iteration order, and the first one whose entry is
		// flagged cached and whose file still exists wins. A map whose flag is set but whose file
		// is gone is skipped rather than returned.
		if(cacheRegistry != null) {
			for(AudioCacheMap cache : cacheRegistry.values()) {
				if(cache.isCached(fromUri)) {
					File file = new File(cache.getFilePath(fromUri));
					if(file.exists()) return file;
				}
			}
		}
		return null;
	}

	/**
	 * Records that loading the key's saved file found nothing, or that the file was merged and
	 * deleted, so loadAndMerge will not start a loader for it again. A null or empty key is
	 * ignored.
	 */
	private static void markNotFound(Context context, String key) {
		if(key != null && key.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor prefsEdit = prefs.edit();
				if(prefsEdit != null) {
					// Flags are stored per key with a "notfound_" prefix. apply() writes them in
					// the background, and this class only ever sets them to true.
					prefsEdit.putBoolean("notfound_" + key, true);
					prefsEdit.apply();
				}
			}
		}
	}

	/**
	 * Returns false for a null or empty key, and for any key that markNotFound has not flagged.
	 */
	private static boolean isMarkedNotFound(Context context, String key) {
		boolean notFound = false;
		if(key != null && key.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			if(prefs != null) {
				notFound = prefs.getBoolean("notfound_" + key, false);
			}
		}
		return notFound;
	}

	/**
	 * Registers the map under the key before starting the saver, so the map is reachable through
	 * getCache by the FILENAME extra. A request for the key already being saved does nothing, and
	 * a null or empty key or a null map is ignored. The saver is started as a foreground service,
	 * which also allows it to start while the app is in the background.
	 */
	private void startSaving(String key, AudioCacheMap cache) {
		if(key != null && key.length() > 0 && cache != null) {
			if(!key.equals(saveFilename)) {
				Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
				registerCache(key, cache);
				serviceIntent.putExtra("com.mivorio.dev842139.app961336.extra.FILENAME", key);
				saveFilename = key;
				ContextCompat.startForegroundService(this, serviceIntent);
			}
		}
	}

	/**
	 * Built once and reused, so the text and progress set by the PROGRESS handler persist;
	 * enqueueDownload clears the text before each new job. The "audio_cache" channel id must match
	 * the channel that onCreate creates on API 26 and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Called before switching away: the outgoing map is registered under its own key and saved, so
	 * it can be picked up again later with getCache.
	 */
	private void registerCurrent() {
		registerCache(currentKey, cache);
		saveCache(currentKey);
	}

	/**
	 * Strict comparison: a change stamped in the same millisecond as the last save counts as
	 * already saved.
	 */
	private boolean isChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	private void saveIfChanged() {
		if(isChangedSinceSave()) {
			startSaving(currentKey, cache);
		}
	}

	private void saveCache(String key) {
		startSaving(key, cache);
	}

	/**
	 * The set is created lazily because every removal path sets it back to null once it is empty.
	 */
	private void addPendingDownload(String fromUri) {
		if(pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	/**
	 * False for a null URI or while nothing is pending.
	 */
	final boolean isPendingDownload(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	/**
	 * Starts the loader for the key unless that same key is already loading. If the key was
	 * waiting in pendingLoadKey it is cleared here, so the saver receiver does not start it a
	 * second time. Unlike a save, this is a plain startService call.
	 */
	final void loadFile(String key) {
		if(key != null && key.length() > 0) {
			if(!key.equals(loadFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev842139.app961336.extra.FILENAME", key);
				loadFilename = key;
				startService(intent);
				if(key.equals(pendingLoadKey)) pendingLoadKey = "";
			}
		}
	}

	/**
	 * Creates the notification channel that getNotificationBuilder refers to; on API 26 and later
	 * a notification on an unknown channel is not shown. Low importance, hidden on the lock
	 * screen, with no badge, lights or vibration, suits a progress notice.
	 */
	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces a missing or shared EMPTY_CACHE map with a private one, then attaches
		// statusListener so its changes are stamped and broadcast.
		if(cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
			cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
		}
		cache.statusListener = statusListener;
		// Each receiver is registered only once per instance, and onDestroy nulls it again.
		// Registering the saver and loader receivers also clears saveFilename and loadFilename, so
		// neither starts out blocked by a stale key.
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app961336.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev842139.app961336.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev842139.app961336.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev842139.app961336.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev842139.app961336.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app961336.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev842139.app961336.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev842139.app961336.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				saveFilename = "";
			}
		}
		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app961336.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev842139.app961336.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev842139.app961336.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev842139.app961336.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadFilename = "";
			}
		}
		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app961336.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev842139.app961336.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev842139.app961336.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers are unregistered first so no reply arrives once cache has been cleared.
	 * saveIfChanged still runs, because saveFilename was cleared above and startSaving is not
	 * skipped. The listener and callback are then detached, because the map may live on in the
	 * static registry and would otherwise call into a destroyed service.
	 */
	@Override public void onDestroy() {
		if(downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saveFilename = "";
		}
		if(loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadFilename = "";
		}
		if(updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if(cache != null) {
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM do nothing beyond starting the service. The return value
		// START_NOT_STICKY means Android does not recreate the service after killing it.
		String action = intent.getAction();
		if(action.equals("com.mivorio.dev842139.app961336.AudioCache.action.START")) {
		} else if(action.equals("com.mivorio.dev842139.app961336.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.FILENAME");
			// An empty filename falls back to currentKey; if both are empty, startSaving ignores
			// the request.
			if(filename == null || filename.length() == 0) {
				if(currentKey != null && currentKey.length() > 0) {
					filename = currentKey;
				}
			}
			// ONLY_IF_CHANGED skips the save when nothing has changed since the last SAVED reply.
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev842139.app961336.extra.ONLY_IF_CHANGED", false);
			if(onlyIfChanged) {
				if(isChangedSinceSave()) {
					saveCache(filename);
				}
			} else {
				saveCache(filename);
			}
		} else if(action.equals("com.mivorio.dev842139.app961336.AudioCache.action.LOAD_CACHE")) {
			String key = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.FILENAME");
			// An empty key falls back to currentKey; if both are empty, loadFile ignores it.
			if(key == null || key.length() == 0) {
				if(currentKey != null && currentKey.length() > 0) {
					key = currentKey;
				}
			}
			loadFile(key);
		} else if(action.equals("com.mivorio.dev842139.app961336.AudioCache.action.SET_ITEM")) {

		} else if(action.equals("com.mivorio.dev842139.app961336.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev842139.app961336.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app961336.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app961336.extra.AUTOPLAY_INTENT");
			enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if(action.equals("com.mivorio.dev842139.app961336.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.FROM_URI");
			deleteFile(fromUri);
		}
		return START_NOT_STICKY;
	}

	@Override public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this instance.
		return new ServiceBinder<>(this);
	}

	@Override public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind, not onBind, when a client binds again
		// later.
		return true;
	}

	@Override public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A URI that is already pending returns true without counting a second job.
		if(isPendingDownload(fromUri)) {
			return true;
		}
		// Every job from here on counts in activeJobs. Example: two downloads raise it to 2; the
		// first DOWNLOADED reply lowers it to 1 and the notification stays, and the second lowers
		// it to 0, which saves the map if it changed and removes the notification.
		Notification notification = getNotificationBuilder().setContentText("").build();
		showForegroundNotification(notification);
		if(cache != null && fromUri != null && fromUri.length() > 0) {
			// overwrite only decides whether this cache-hit shortcut is tried. The hit counts only
			// when the entry is flagged cached and its file still exists on disk; it then becomes
			// READY, ALREADY_IN_CACHE is broadcast, and the job ends at once.
			if(!overwrite && cache.isCached(fromUri)) {
				String toPath = cache.getFilePath(fromUri);
				if(new File(toPath).exists()) {
					cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(fromUri, toPath);
					if(--activeJobs <= 0) {
						activeJobs = 0;
						saveIfChanged();
						stopForeground(true);
					}
					return true;
				}
			}
			// The item is marked QUEUED and given a fresh path before the downloader starts, so
			// the downloader's TO_PATH and the map agree. The cache directory is created first in
			// case it does not exist yet.
			if(CacheSettings.isStorageAvailable()) {
				cache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
				new File(cache.getCacheDirectory()).mkdirs();
				String newPath = cache.createFilePath(fromUri);
				cache.setItemPath(fromUri, newPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev842139.app961336.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev842139.app961336.extra.TO_PATH", cache.getFilePath(fromUri));
				intent.putExtra("com.mivorio.dev842139.app961336.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev842139.app961336.extra.AUTOPLAY", autoplay);
				// currentKey goes with the request and comes back in every reply. If the key has
				// changed by then, the reply is not current and DOWNLOADED is forwarded to the
				// updater for the map saved under this key.
				intent.putExtra("com.mivorio.dev842139.app961336.extra.AUDIO_CACHE_FILENAME", currentKey);
				intent.putExtra("com.mivorio.dev842139.app961336.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null) intent.putExtra("com.mivorio.dev842139.app961336.extra.AUTOPLAY_INTENT", autoplayIntent);

				intent.putExtra("com.mivorio.dev842139.app961336.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev842139.app961336.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				// Added after the downloader is started; a later request for the same URI then
				// returns early at the top.
				addPendingDownload(fromUri);
				return true;
			}
		}
		// Returns false when there is no map, the URI is empty or storage is unavailable. The job
		// counted above ends here.
		if(--activeJobs <= 0) {
			activeJobs = 0;
			saveIfChanged();
			stopForeground(true);
		}
		return false;
	}

	public final boolean download(String fromUri) {
		// Plain download: cache hits are used, there is no autoplay, and no autoplay intent is
		// sent.
		return enqueueDownload(fromUri, false, false, null);
	}

	@Override public final void cancelDownload(String fromUri) {
		// Only QUEUED or DOWNLOADING items are cancelled. The job count falls later, when the
		// downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
		if(cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState status = cache.getItemStatus(fromUri);
			if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev842139.app961336.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev842139.app961336.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev842139.app961336.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev842139.app961336.extra.AUDIO_CACHE_FILENAME", currentKey);
				startService(intent);
			}
		}
	}

	@Override public final void loadAndMerge(String key) {
		// Skips keys flagged by markNotFound and the current key. MERGE_AND_DELETE makes the
		// loader receiver merge the current map into the loaded one and then delete the saved
		// file.
		if(key.length() > 0 && !isMarkedNotFound(this, key) && !key.equals(currentKey)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev842139.app961336.extra.FILENAME", key);
			intent.putExtra("com.mivorio.dev842139.app961336.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	@Override public final void setCurrentKey(String key) {
		// Three cases. The same key does nothing. A previous key is registered and saved first,
		// then the switch happens without merging. With no previous key, the entries gathered
		// before any key was chosen are merged into the new map. Example: three unkeyed entries,
		// then setCurrentKey("a") with nothing registered under "a": a new map receives the three
		// entries, is registered under "a", and its saved file is loaded.
		if(key.length() > 0) {
			if(cache != null) {
				if(key.equals(currentKey)) return;
				if(currentKey != null && currentKey.length() > 0) {
					registerCurrent();
				} else {
					switchToKey(key, true);
					return;
				}
			}
			switchToKey(key, false);
		}
	}

	/**
	 * A registered map is reused, and the listener and callback are attached again because
	 * onDestroy detaches them. Without a registered map, a new one is created and registered, and
	 * the key's saved file is requested. When that LOADED reply arrives, the loader receiver calls
	 * this method again with merge set, which merges the current map into whatever map is then
	 * registered under the key.
	 */
	private void switchToKey(String key, boolean merge) {
		AudioCacheMap merged;
		merged = getCache(key);
		if(merged != null) {
			merged.deleteCallback = deleteCallback;
			merged.statusListener = statusListener;
			if (merge && cache != null && merged != cache) {
				merged.mergeFrom(cache);
			}
			cache = merged;
		} else {
			merged = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
			if(merge && cache != null) merged.mergeFrom(cache);
			cache = merged;
			cache.statusListener = statusListener;
			registerCache(key, cache);
			loadFile(key);
		}
		// Set only after cache has been swapped, so replies tagged with the new key meet the new
		// map.
		currentKey = key;
	}

	/**
	 *
	 * @param key The key to lookup in the cache.
	 * @return the cache item
	 */
	@Override public final CacheItem getCacheItem(String key) {
		// Returns CacheItem.empty() rather than null once onDestroy has cleared cache.
		return (cache != null) ? cache.getCacheItem(key) : CacheItem.empty();
	}

	/**
	 *
	 * @param key The key to lookup in the cache.
	 * @return true if the key is tracked by the cache.
	 */
	@Override public final boolean isTracked(String key) {
		return (cache != null) ? cache.isTracked(key) : false;
	}

	/**
	 * Checks if the actual file represented by the key is in the cache.
	 */
	@Override public final boolean isCached(String key) {
		return (cache != null) ? cache.isCached(key) : false;
	}

	/**
	 * Set Size in cache.
	 */
	@Override public final void setItemSize(String key, int size) {
		if(cache != null) cache.setItemSize(key, size);
	}

	@Override public final void setItemSizeAndStatus(String key, int size, CacheItem.CacheState status) {
		if(cache != null) cache.setItemSizeAndStatus(key, size, status);
	}

	/**
	 * Set status in cache.
	 *
	 * @see #setItemSizeAndStatus(String, int, CacheItem.CacheState)
	 */
	@Override public final void setItemStatus(String key, CacheItem.CacheState status) {
		if(cache != null) cache.setItemStatus(key, status);
	}

	/**
	 * Set the flag of an item to the specified value.
	 *
	 * @param key The URL or key representing the entry in cache.
	 * @param flag The flag (true/false) to set.
	 */
	@Override public final void setItemFlag(String key, boolean flag) {
		if(cache != null)
			cache.setItemFlag(key, flag);
	}

	/**
	 * Each path getter returns an empty string, never null, when there is no map.
	 */
	@Override public final String getFilePath(String key) {
		return (cache != null) ? cache.getFilePath(key) : "";
	}

	@Override public final String getTempPath(String key) {
		return (cache != null) ? cache.getTempPath(key) : "";
	}

	@Override public final String getCacheDirectory() {
		return (cache != null) ? cache.getCacheDirectory() : "";
	}

	/**
	 * Attempts to delete the file at the specified key from cache and disk.
	 *
	 * @return true if delete started successfully.
	 */
	@Override public final boolean deleteFile(final String key) {
		// The result tells only whether the delete started: it requires a map, a non-empty key,
		// available storage and an entry flagged as cached. It is also true when the stored path
		// is empty, in which case nothing happens.
		boolean delete = (cache != null) && (key != null&& key.length() > 0)
				&& CacheSettings.isStorageAvailable() && (cache.isCached(key));
		if(delete) {
			// The map is captured so that the async result updates the map that held the entry,
			// even if cache has been switched while the task ran.
			final AudioCacheMap map = cache;
			final String filePath = cache.getFilePath(key);
			if(filePath != null && filePath.length() > 0) {
				File file = new File(filePath);
				if(file.exists()) {
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
						@Override public void onDeleteFinished(boolean success) {
							if(success) {
								map.setItemFlag(key, false);
								map.setItemStatus(key, CacheItem.CacheState.READY);
								broadcastDeleted(key, filePath);
							} else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
							}
						}
					});
					task.execute(filePath);
				} else {
					// With the file already gone, the flag and status are reset at once and no
					// DELETED broadcast is sent.
					cache.setItemFlag(key, false);
					cache.setItemStatus(key, CacheItem.CacheState.READY);
				}
			}
		}
		return delete;
	}

	private void broadcastChange(String fromUri, String status) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app961336.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app961336.extra.STATUS", status);
		intent.putExtra("com.mivorio.dev842139.app961336.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app961336.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app961336.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev842139.app961336.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app961336.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app961336.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev842139.app961336.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app961336.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app961336.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev842139.app961336.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app961336.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app961336.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev842139.app961336.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an ERROR broadcast with an empty FILE and no message, used when no detail is
	 * available.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app961336.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app961336.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app961336.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app961336.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev842139.app961336.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String key) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app961336.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app961336.extra.FILENAME", key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String key) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app961336.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app961336.extra.FILENAME", key);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String key) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app961336.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app961336.extra.FILENAME", key);
		broadcastManager.sendBroadcast(intent);
	}

	/** Returns the part of the path after the last '/' (or '\' if there is no '/'). */
	private static String getFileName(String path) {
		if(path == null) {
			return "";
		}
		// Examples: "/music/a.mp3" gives "a.mp3", "C:\x\b.mp3" gives "b.mp3", and "track" has no
		// separator and comes back whole.
		int separatorIndex = path.lastIndexOf('/');
		if(separatorIndex < 0) {
			separatorIndex = path.lastIndexOf('\\');
		}
		if(separatorIndex >= 0) {
			path = path.substring(separatorIndex + 1);
		}
		return path;
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isCurrent;
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.AUDIO_CACHE_FILENAME");
			// isCurrent means the download was started while the current map was in use. Other
			// replies are handled only if the current map tracks the URI. cache is used without a
			// null check, because onDestroy unregisters this receiver before clearing it.
			isCurrent = (audioCacheFilename != null && audioCacheFilename.equals(currentKey));
			if("com.mivorio.dev842139.app961336.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(isCurrent || cache.isTracked(fromUri)) {
						String toPath = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.TO_PATH");
						cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
						// Adding here also tracks downloads this instance did not enqueue, so
						// their completion ends a job and removes the notification.
						addPendingDownload(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}
			if("com.mivorio.dev842139.app961336.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.FROM_URI");
				if(fromUri == null || fromUri.length() == 0) return;
				if(isCurrent || cache.isTracked(fromUri)) {
					String toPath = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.TO_PATH");
					// The cached flag is set before the status, so a STATUS_CHANGE listener that
					// checks isCached already sees true.
					cache.setItemFlag(fromUri, true);
					cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app961336.extra.AUTOPLAY", false);
					if(autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app961336.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null) {
							// A cancelled autoplay intent is ignored, and the download still
							// counts as complete.
							try {
								autoplayIntent.send();
							} catch(PendingIntent.CanceledException ex) {
							}
						}
					}
					// Read before the URI is removed below; afterwards it would always be false.
					boolean isPendingDownload = isCurrent || isPendingDownload(fromUri);
					if(pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if(pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					broadcastDownloaded(fromUri, toPath);
					if(isPendingDownload) {
						if(--activeJobs <= 0) {
							activeJobs = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// A reply tagged with another key, even one the current map also tracks, is passed
				// to AudioCacheUpdater with all of its extras plus KEY and PATH, so the map saved
				// under that key records the file. The updater's SAVED reply then arrives in
				// AudioCacheUpdaterReceiver.
				if(!isCurrent) {
					// Store the downloaded file in the other cache.
					String filename = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.AUDIO_CACHE_FILENAME");
					String from = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.FROM_URI");
					String to = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.TO_PATH");
					if(filename != null && filename.length() > 0
							&& from != null && from.length() > 0
							&& to != null && to.length() > 0) {
						Intent serviceIntent = new Intent("com.mivorio.dev842139.app961336.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if(intent != null) {
							serviceIntent.putExtras(intent.getExtras());
						}
						serviceIntent.putExtra("com.mivorio.dev842139.app961336.extra.AUDIO_CACHE_FILENAME", filename);
						serviceIntent.putExtra("com.mivorio.dev842139.app961336.extra.KEY", from);
						serviceIntent.putExtra("com.mivorio.dev842139.app961336.extra.PATH", to);
						ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
					}
				}
			}
			if("com.mivorio.dev842139.app961336.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(isCurrent || cache.isTracked(fromUri)) {
						// Both values are cast to int, so sizes over Integer.MAX_VALUE wrap.
						// Example: 1,048,576 of 4,194,304 bytes shows a bar at 25 percent, with
						// the file name taken from TO_PATH.
						long progressBytes = intent.getLongExtra("com.mivorio.dev842139.app961336.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev842139.app961336.extra.TOTAL_BYTES", 0);
						String filename = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.TO_PATH");
						if(filename != null) {
							filename = getFileName(filename);
						} else {
							filename = "";
						}
						Notification notification = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int)totalBytes, (int)progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if("com.mivorio.dev842139.app961336.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(isCurrent || cache.isTracked(fromUri)) {
						// The job ends only if the URI was pending or the reply is current, the
						// same as for DOWNLOADED.
						cache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
						boolean isPendingDownload = isCurrent || isPendingDownload(fromUri);
						if(isPendingDownload) {
							if(pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if(pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							if(--activeJobs <= 0) {
								activeJobs = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			if("com.mivorio.dev842139.app961336.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(isCurrent || cache.isTracked(fromUri)) {
						cache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.ERROR_MESSAGE");
						// The downloader's message is forwarded when present; otherwise the
						// generic ERROR from broadcastError is sent, with an empty FILE.
						if(errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.mivorio.dev842139.app961336.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.mivorio.dev842139.app961336.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.mivorio.dev842139.app961336.extra.FILE", fromUri);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						boolean isPendingDownload = isCurrent || isPendingDownload(fromUri);
						if(isPendingDownload) {
							if(pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if(pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							if(--activeJobs <= 0) {
								activeJobs = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Handles replies from AudioCacheLoader for both plain loads and merge loads;
			// MERGE_AND_DELETE tells them apart.
			if("com.mivorio.dev842139.app961336.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.FILENAME");
				if(key != null && key.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev842139.app961336.extra.MERGE_AND_DELETE", false);
					if(mergeAndDelete) {
						// A merge load for the current key is ignored. Otherwise the map
						// registered under the loaded key absorbs the current map, becomes current
						// and is registered under currentKey, so currentKey now holds the combined
						// entries.
						boolean merge = (key != null && key.length() > 0
								&& !key.equals(currentKey));
						if(merge) {
							AudioCacheMap merged;
							merged = getCache(key);
							if(merged != null) {
								merged.deleteCallback = deleteCallback;
								merged.statusListener = statusListener;
								if (merged != cache && cache != null) {
									merged.mergeFrom(cache);
								}
								cache = merged;
								registerCache(currentKey, cache);
								// Delete file
								final File cacheFile = getFileStreamPath(key);
								final String filePath = cacheFile.getAbsolutePath();
								if(cacheFile.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
										@Override
										public void onDeleteFinished(boolean success) {

										}
									});
									task.execute(filePath);
								}
								markNotFound(AudioCacheService.this, key);
								if (key != null && key.length() > 0) if (cacheRegistry != null) cacheRegistry.remove(key);
							} else {
								// With no map registered under the key, nothing changes and no
								// LOADED broadcast is sent.
								merge = false;
							}
						}
						if(merge) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(key);
						}

					} else {
						// A plain load is applied only if its key is still current. A reply for a
						// key the service has since moved away from is ignored.
						if(key.equals(currentKey)) {
							switchToKey(key, true);
							if(key.equals(pendingLoadKey)) pendingLoadKey = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(key);
							loadFilename = "";
						}
					}
				}
			}
			if("com.mivorio.dev842139.app961336.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.FILENAME");
				if(filename != null && filename.equals(loadFilename)) {
					broadcastCancelled(filename);
					loadFilename = "";
				}
			}
			if("com.mivorio.dev842139.app961336.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev842139.app961336.extra.MERGE_AND_DELETE", false);
				// A missing file for a merge load is flagged so it is not retried. For a plain
				// load, the error is reported only when the reply matches the load in flight.
				if(mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if(filename != null && filename.equals(loadFilename)) {
						broadcastError();
						loadFilename = "";
					}
				}
			}
			if("com.mivorio.dev842139.app961336.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev842139.app961336.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped without flagging the key, so a later
				// loadAndMerge tries again.
				if(!mergeAndDelete) {
					if(filename != null && filename.equals(loadFilename)) {
						broadcastError();
						loadFilename = "";
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * Replies are matched to saveFilename; a reply for any other key is ignored. Each outcome
		 * frees the save slot and then starts any load waiting in pendingLoadKey.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev842139.app961336.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.FILENAME");
				if(filename != null && filename.equals(saveFilename)) {
					// Stamping the save time makes isChangedSinceSave false until the next status
					// change.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					saveFilename = "";
					if(pendingLoadKey != null && pendingLoadKey.length() > 0) {
						loadFile(pendingLoadKey);
						pendingLoadKey = "";
					}
				}
			}
			if("com.mivorio.dev842139.app961336.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.FILENAME");
				if(filename != null && filename.equals(saveFilename)) {
					broadcastCancelled(filename);
					saveFilename = "";
					if(pendingLoadKey != null && pendingLoadKey.length() > 0) {
						loadFile(pendingLoadKey);
						pendingLoadKey = "";
					}
				}
			}
			if("com.mivorio.dev842139.app961336.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.FILENAME");
				if(filename != null && filename.equals(saveFilename)) {
					broadcastError();
					saveFilename = "";
					if(pendingLoadKey != null && pendingLoadKey.length() > 0) {
						loadFile(pendingLoadKey);
						pendingLoadKey = "";
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The map saved under another key has recorded a download forwarded by
			// FileDownloaderReceiver. DOWNLOADED is broadcast either way, but a job ends only if
			// the URI was still pending here.
			if("com.mivorio.dev842139.app961336.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.KEY");
				if(fromUri != null && fromUri.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app961336.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app961336.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
							}
						}
					}
					boolean isPendingDownload = isPendingDownload(fromUri);
					if(isPendingDownload) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, path);
						if(--activeJobs <= 0) {
							activeJobs = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, path);
					}
				}
			}
			// CANCELLED and ERROR from the updater broadcast nothing; they only release a pending
			// URI and its job, with the same clamp-and-save step as the other handlers.
			if("com.mivorio.dev842139.app961336.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.KEY");
				if(fromUri != null && fromUri.length() > 0) {

					boolean isPendingDownload = isPendingDownload(fromUri);
					if(isPendingDownload) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						if(--activeJobs <= 0) {
							activeJobs = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if("com.mivorio.dev842139.app961336.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev842139.app961336.extra.KEY");
				if(fromUri != null && fromUri.length() > 0) {

					boolean isPendingDownload = isPendingDownload(fromUri);
					if(isPendingDownload) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						if(--activeJobs <= 0) {
							activeJobs = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

		}
	}
}
