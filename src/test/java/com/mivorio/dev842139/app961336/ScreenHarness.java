package com.mivorio.dev842139.app961336;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StreamServer;

/**
 * Runs a player screen as a device would: the streaming stand-in serves its tracks, AudioService
 * and AudioCacheService really run and are bound, and every service the screen or a service starts
 * is delivered to a running instance of that service.
 */
class ScreenHarness<A extends Activity> {
	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<AudioService> audio;
	final ServiceController<AudioCacheService> cache;
	final ActivityController<A> controller;
	final A activity;
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	private final Map<Service, Integer> lastStartId = new HashMap<>();
	private int startId;

	ScreenHarness(Class<A> screen) throws Exception {
		StreamServer.shared();
		// Every track is ten seconds long and prepares at once, as a device would play it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		cache = Robolectric.buildService(AudioCacheService.class).create();
		// The cache is bound with its plain intent; any other binding is to AudioService.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
		audio = Robolectric.buildService(AudioService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
		running.put(AudioService.class, audio);
		running.put(AudioCacheService.class, cache);
		controller = Robolectric.buildActivity(screen).setup();
		activity = controller.get();
		settle();
	}

	/** Delivers started services and runs the main looper until nothing is left to do. */
	void settle() throws InterruptedException {
		int quiet = 0;
		for (int round = 0; round < 1000 && quiet < 10; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedService();
			if (started != null) {
				deliver(started);
				quiet = 0;
			} else if (busy()) {
				quiet = 0;
				Thread.sleep(10);
			} else {
				quiet++;
				Thread.sleep(5);
			}
		}
	}

	/**
	 * Stops the screen and its services, so their receivers leave the process-wide
	 * LocalBroadcastManager before the next test.
	 */
	void close() {
		controller.pause().stop().destroy();
		for (ServiceController<? extends Service> service : running.values()) service.destroy();
	}

	/** Settles until the condition holds; false if it never does. */
	boolean await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			settle();
			Thread.sleep(10);
		}
		return condition.getAsBoolean();
	}

	@SuppressWarnings("unchecked")
	void deliver(Intent intent) throws InterruptedException {
		// Robolectric lists bindService's intents with the started ones; the cache is bound with
		// a bare intent, which nothing starts.
		if (intent.getAction() == null && intent.getExtras() == null) return;
		Class<? extends Service> type;
		try {
			type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		ServiceController<? extends Service> service = running.get(type);
		if (service == null || finished(service.get())) {
			service = Robolectric.buildService(type, intent).create();
			running.put(type, service);
		}
		lastStartId.put(service.get(), ++startId);
		service.withIntent(intent).startCommand(0, startId);
	}

	/** An IntentService is busy until its worker thread has stopped it. */
	private boolean busy() {
		for (ServiceController<? extends Service> service : running.values()) {
			if (service.get() instanceof IntentService && !finished(service.get())) return true;
		}
		return false;
	}

	/** An IntentService has stopped itself after its last intent. */
	private boolean finished(Service service) {
		return service instanceof IntentService && lastStartId.containsKey(service)
				&& shadowOf(service).getStopSelfId() == lastStartId.get(service);
	}
}
