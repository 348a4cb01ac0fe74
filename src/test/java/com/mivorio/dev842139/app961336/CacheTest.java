/*
 * Exercises AudioCacheService and FileDownloader against a local HttpServer on a system-chosen
 * port. The server serves a good file, a 404, an HTML page, and a slow file that is held open by a
 * latch. Robolectric only records the services the app starts, so runStartedServices builds one
 * controller per class and feeds it each recorded start. await repeats that, with main-looper
 * idling and short sleeps, until a condition holds or about five seconds pass. Results come from
 * local broadcasts collected in order by the receiver, from the service's getters and from files
 * on disk. tearDown releases the latch before stopping the server so the slow handler can return,
 * then destroys every controller and unregisters the receiver.
 */
package com.mivorio.dev842139.app961336;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	private static final String P = "com.mivorio.dev842139.app961336.";
	/**
	 * Body of every successful download, compared byte for byte with the written file; its length,
	 * 10, is also the expected progress count.
	 */
	private static final byte[] AUDIO = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64, 1, 2, 3, 4, 5, 6};

	private HttpServer server;
	private String base;
	/**
	 * Holds back the second half of /slow.mp3 until counted down; cancelsADownload counts it down
	 * after cancelling and tearDown always does, so a handler thread never waits the full 10 s.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private Application app;
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Starts with no component, such as the autoplay intent, cannot be built as services, so they
	 * are kept here for inspection.
	 */
	private final List<Intent> otherStarts = new ArrayList<>();
	/**
	 * One controller per service class name, so repeated starts reach the same instance.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Every AudioCacheService made by newCacheService; index 0 is setUp's instance until a test
	 * removes it.
	 */
	private final List<ServiceController<AudioCacheService>> cacheServices = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private AudioCacheService service;

	/**
	 * The header gives the exact body length, so the client sees a fixed-length response; closing
	 * the stream after writing ends the exchange.
	 */
	private static void respond(HttpExchange exchange, int code, String type, byte[] body) throws java.io.IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try(OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Before public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the bound address
		// afterwards.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.mp3", e -> respond(e, 200, "audio/mpeg", AUDIO));
		server.createContext("/missing.mp3", e -> respond(e, 404, "text/plain", "no".getBytes()));
		server.createContext("/page.mp3", e -> respond(e, 200, "text/html", "<html></html>".getBytes()));
		server.createContext("/slow.mp3", e -> {
			e.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Declares twice the body length but writes one copy and blocks, so the client has
			// read 10 of 20 bytes and stays mid-transfer until release is counted down or 10 s
			// pass.
			e.sendResponseHeaders(200, AUDIO.length * 2);
			try(OutputStream out = e.getResponseBody()) {
				out.write(AUDIO);
				out.flush();
				release.await(10, TimeUnit.SECONDS);
				out.write(AUDIO);
			} catch(InterruptedException ignored) {
			}
		});
		// A cached thread pool lets the blocked slow handler run alongside requests to the other
		// paths.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Set before any service is made; one test switches it to unmounted to make a request
		// fail.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// AudioCache and FileDownloader broadcasts land in one list and are told apart by their
		// action prefixes.
		for(String action : new String[]{"DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "CANCELLED", "SAVED", "STATUS_CHANGE"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		for(String action : new String[]{"DOWNLOADED", "DOWNLOADING", "PROGRESS", "CANCELLED", "ERROR"}) {
			filter.addAction(P + "FileDownloader.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		service = newCacheService();
	}

	/** LocalBroadcastManager is a process-wide singleton, so every receiver goes again after a test. */
	@After public void tearDown() {
		release.countDown();
		server.stop(0);
		for(ServiceController<AudioCacheService> sc : cacheServices) sc.destroy();
		for(ServiceController<? extends Service> sc : running.values()) sc.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private AudioCacheService newCacheService() {
		ServiceController<AudioCacheService> sc = Robolectric.buildService(AudioCacheService.class).create();
		cacheServices.add(sc);
		return sc.get();
	}

	/** Starts the services the app asked to start (the same instance per class, as Android does). */
	@SuppressWarnings("unchecked")
	private void runStartedServices() throws Exception {
		// Drains the recorded starts. The first intent for a class loads it by name and creates
		// it, then that intent and every later one go through startCommand with flags 0 and start
		// id 1.
		for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if(intent.getComponent() == null) {
				otherStarts.add(intent);
				continue;
			}
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> sc = running.get(name);
			if(sc == null) {
				sc = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				running.put(name, sc);
			}
			sc.withIntent(intent).startCommand(0, 1);
		}
	}

	/**
	 * Polls up to 500 rounds of running queued starts, idling the main looper and sleeping 10 ms,
	 * about 5 s in all, because downloads finish on other threads. One more round of starts
	 * follows, then the condition is asserted, so a timeout fails the test instead of passing
	 * silently.
	 */
	private void await(BooleanSupplier condition) throws Exception {
		for(int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		runStartedServices();
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Every collected broadcast whose action equals the prefix plus the given part, in arrival
	 * order.
	 */
	private List<Intent> all(String action) {
		List<Intent> list = new ArrayList<>();
		for(Intent intent : broadcasts) {
			if(intent.getAction().equals(P + action)) list.add(intent);
		}
		return list;
	}

	/**
	 * The first match, or null when none arrived; tests that expect repeats use all instead.
	 */
	private Intent broadcast(String action) {
		List<Intent> list = all(action);
		return list.isEmpty() ? null : list.get(0);
	}

	@Test public void downloadsIntoTheCacheAndAutoplays() throws Exception {
		String uri = base + "/a.mp3";
		// An implicit service intent with only a package set; it ends up in otherStarts, which
		// shows that autoplay sent it.
		PendingIntent autoplay = PendingIntent.getService(app, 1, new Intent("test.PLAY").setPackage(app.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
		// The request is accepted at once and the download finishes later, hence the await.
		assertTrue(service.enqueueDownload(uri, false, true, autoplay));
		await(() -> broadcast("AudioCache.broadcast.DOWNLOADED") != null);
		String path = broadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
		assertEquals(service.getFilePath(uri), path);
		assertTrue(path.startsWith(service.getCacheDirectory()));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		// After success the temporary file is gone and only the final path inside the cache
		// directory remains.
		assertFalse(new File(service.getTempPath(uri)).exists());
		assertTrue(service.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).status);
		List<String> statuses = new ArrayList<>();
		for(Intent intent : all("AudioCache.broadcast.STATUS_CHANGE")) statuses.add(intent.getStringExtra(P + "extra.STATUS"));
		// The exact sequence of STATUS_CHANGE broadcasts for one download.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
		assertNotNull(broadcast("AudioCache.broadcast.DOWNLOADING"));
		assertEquals("test.PLAY", otherStarts.get(0).getAction());
		// A second request finds the file in the cache.
		assertTrue(service.download(uri));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(broadcast("AudioCache.broadcast.ALREADY_IN_CACHE"));
		// Index 3 is the fourth STATUS_CHANGE, the one after the download's three, and reports
		// READY for the cache hit.
		assertEquals("READY", all("AudioCache.broadcast.STATUS_CHANGE").get(3).getStringExtra(P + "extra.STATUS"));
	}

	@Test public void downloadFinishedUnderAnotherKeyIsSavedThroughTheUpdater() throws Exception {
		String uri = base + "/a.mp3";
		// A key with no saved file makes its load fail; waiting for that ERROR first keeps it
		// apart from the download's broadcasts.
		service.setCurrentKey("first.dat");
		await(() -> broadcast("AudioCache.broadcast.ERROR") != null);
		assertTrue(service.download(uri));
		// The key changes while the download runs, yet the finished item must land in first.dat's
		// map, both in memory and in its saved file, and not be tracked under second.dat.
		service.setCurrentKey("second.dat");
		await(() -> broadcast("AudioCache.broadcast.DOWNLOADED") != null);
		AudioCacheMap first = AudioCacheService.getCache("first.dat");
		assertTrue(first.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, first.getItemStatus(uri));
		assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("first.dat")).isCached(uri));
		assertFalse(service.isTracked(uri));
	}

	@Test public void requestEndingAtOnceStopsTheForeground() throws Exception {
		String uri = base + "/a.mp3";
		assertTrue(service.download(uri));
		await(() -> broadcast("AudioCache.broadcast.DOWNLOADED") != null);
		assertTrue(service.download(uri));
		// A request for a file already cached ends at once and the service leaves the foreground;
		// with storage unmounted, a new request is refused and the foreground is left the same
		// way.
		assertTrue(shadowOf(service).isForegroundStopped());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertFalse(service.download(base + "/slow.mp3"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test public void itemsTrackedBeforeTheFirstKeyStay() {
		// Tracked before any key exists; switching to the first key must keep this item and its
		// size of 42.
		service.setItemSizeAndStatus(base + "/a.mp3", 42, CacheItem.CacheState.STOPPED);
		service.setCurrentKey("early.dat");
		assertEquals(42, service.getCacheItem(base + "/a.mp3").size);
	}

	@Test public void httpErrorAndRefusedMimeTypeEndInError() throws Exception {
		// A 404 and a 200 with a text/html type must both end in ERROR with no final or temporary
		// file left; broadcasts is cleared each round so the first match belongs to this path.
		for(String path : new String[]{"/missing.mp3", "/page.mp3"}) {
			String uri = base + path;
			broadcasts.clear();
			assertTrue(service.download(uri));
			await(() -> broadcast("AudioCache.broadcast.ERROR") != null);
			assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).status);
			assertTrue(broadcast("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").contains(path));
			assertFalse(service.isCached(uri));
			assertFalse(new File(service.getFilePath(uri)).exists());
			assertFalse(new File(service.getTempPath(uri)).exists());
		}
	}

	@Test public void deletesACachedFile() throws Exception {
		String uri = base + "/a.mp3";
		assertTrue(service.download(uri));
		await(() -> broadcast("AudioCache.broadcast.DOWNLOADED") != null);
		String path = service.getFilePath(uri);
		assertTrue(new File(path).exists());
		assertTrue(service.deleteFile(uri));
		await(() -> broadcast("AudioCache.broadcast.DELETED") != null);
		assertEquals(path, broadcast("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
		// Deleting returns the item to READY rather than dropping it, and a second delete has
		// nothing to remove and returns false.
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).status);
		assertFalse(service.deleteFile(uri));
	}

	@Test public void cancelsADownload() throws Exception {
		String uri = base + "/slow.mp3";
		assertTrue(service.download(uri));
		// Waiting for DOWNLOADING ensures the slow handler has sent its first half and is blocked,
		// so the cancel hits a running transfer.
		await(() -> service.getCacheItem(uri).status == CacheItem.CacheState.DOWNLOADING);
		String path = service.getFilePath(uri);
		service.cancelDownload(uri);
		await(() -> service.getCacheItem(uri).status == CacheItem.CacheState.CANCELLED);
		// Only now is the handler let go so its connection ends; two FileDownloader CANCELLED
		// broadcasts and no DOWNLOADED are then expected.
		release.countDown();
		await(() -> all("FileDownloader.broadcast.CANCELLED").size() == 2);
		assertFalse(new File(path).exists());
		// Neither the final file nor the one with the temp suffix may remain.
		assertFalse(new File(path + DownloadHelper.TEMP_SUFFIX).exists());
		assertFalse(service.isCached(uri));
		assertNull(broadcast("FileDownloader.broadcast.DOWNLOADED"));
	}

	@Test public void savesThenLoadsTheMap() throws Exception {
		String uri = base + "/a.mp3";
		service.setCurrentKey("saved.dat");
		// The key has no file yet: its load ends in ERROR.
		await(() -> broadcast("AudioCache.broadcast.ERROR") != null);
		service.setItemSizeAndStatus(uri, 42, CacheItem.CacheState.STOPPED);
		service.setItemFlag(uri, true);
		// SAVE_CACHE goes to setUp's instance, the one whose current key is saved.dat.
		cacheServices.get(0).withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
		await(() -> broadcast("AudioCache.broadcast.SAVED") != null);
		assertEquals("saved.dat", broadcast("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
		// Removing it from cacheServices keeps tearDown from destroying it a second time.
		cacheServices.remove(0).destroy();

		// A new process: no map in memory, it comes from the file.
		broadcasts.clear();
		// Clearing the static map makes the next service read saved.dat from disk instead of
		// reusing the one in memory.
		AudioCacheService.registerCache("saved.dat", null);
		service = newCacheService();
		service.setCurrentKey("saved.dat");
		await(() -> broadcast("AudioCache.broadcast.LOADED") != null);
		CacheItem item = service.getCacheItem(uri);
		assertEquals(CacheItem.CacheState.STOPPED, item.status);
		assertTrue(item.cached);
		assertEquals(42, item.size);

		// loadAndMerge takes a saved map into the current one of another service and deletes its file.
		broadcasts.clear();
		AudioCacheService.registerCache("saved.dat", null);
		service = newCacheService();
		service.setCurrentKey("main.dat");
		service.loadAndMerge("saved.dat");
		// Waits for both results of loadAndMerge: the LOADED broadcast and saved.dat being
		// deleted.
		await(() -> broadcast("AudioCache.broadcast.LOADED") != null && !app.getFileStreamPath("saved.dat").exists());
		assertEquals(42, service.getCacheItem(uri).size);
		assertTrue(AudioCacheService.getCache("main.dat").isCached(uri));
	}

	@Test public void fileDownloaderAloneOnAGoodAndABadUrl() throws Exception {
		File toFile = new File(app.getCacheDir(), "alone.mp3");
		Intent intent = new Intent(app, FileDownloader.class)
				.putExtra(FileDownloader.EXTRA_FROM_URI, base + "/a.mp3")
				.putExtra(FileDownloader.EXTRA_TO_PATH, toFile.getPath());
		// FileDownloader runs alone, without the cache service, and its own broadcasts give the
		// outcome.
		Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
		await(() -> broadcast("FileDownloader.broadcast.DOWNLOADED") != null);
		assertArrayEquals(AUDIO, Files.readAllBytes(toFile.toPath()));
		// The first PROGRESS broadcast already counts all 10 bytes.
		assertEquals(AUDIO.length, broadcast("FileDownloader.broadcast.PROGRESS").getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));

		// The same intent is reused with a source that is not a URL; it must fail with a message
		// and create no file.
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, "not a url").putExtra(FileDownloader.EXTRA_TO_PATH, new File(app.getCacheDir(), "bad.mp3").getPath());
		Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
		await(() -> broadcast("FileDownloader.broadcast.ERROR") != null);
		assertNotNull(broadcast("FileDownloader.broadcast.ERROR").getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
		assertFalse(new File(app.getCacheDir(), "bad.mp3").exists());
	}

	@Test public void cancelOfAnotherAddressStartsNoDownload() throws Exception {
		Intent cancel = new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, base + "/slow.mp3");
		Intent intent = new Intent().putExtra(FileDownloader.EXTRA_FROM_URI, base + "/a.mp3")
				.putExtra(FileDownloader.EXTRA_TO_PATH, new File(app.getCacheDir(), "after.mp3").getPath());
		// A cancel for an address not being downloaded comes first, then a real request to the
		// same instance with start id 2, which must still complete with no ERROR.
		Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 1).withIntent(intent).startCommand(0, 2);
		await(() -> broadcast("FileDownloader.broadcast.DOWNLOADED") != null);
		assertNull(broadcast("FileDownloader.broadcast.ERROR"));
	}
}
