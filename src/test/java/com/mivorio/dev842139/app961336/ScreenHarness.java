/*
 * Drives a player screen and the services it uses inside one Robolectric process. The constructor
 * starts StreamServer, sets every track's media info, builds AudioCacheService and AudioService,
 * registers their binders and records them in running, then sets up the screen and settles.
 * settle() hands each started-service intent to deliver(), which routes it to the running instance
 * of its class, and keeps idling the main looper while an IntentService has not yet stopped
 * itself. Every user step ends with settle(). close() must run at the end of a test, so that no
 * receiver outlives it.
 */
package com.mivorio.dev842139.app961336;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StreamServer;

/**
 * Runs a player screen as a device would: the streaming stand-in serves its tracks, AudioService
 * and AudioCacheService really run and are bound, and every service the screen or a service starts
 * is delivered to a running instance of that service. Its steps act on the screen as a user would.
 */
class ScreenHarness<A extends Activity> {
	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<AudioService> audio;
	final ServiceController<AudioCacheService> cache;
	final ActivityController<A> controller;
	final A activity;
	/**
	 * One controller per service class; deliver() reuses it, or replaces it once an IntentService
	 * has finished.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * The start id last given to each service instance, which finished() compares with the id the
	 * service stopped itself with.
	 */
	private final Map<Service, Integer> lastStartId = new HashMap<>();
	/**
	 * One counter for all services, so every delivery gets a new id: 1, 2, 3, and so on.
	 */
	private int startId;

	ScreenHarness(Class<A> screen) throws Exception {
		StreamServer.shared();
		// Every track is ten seconds long and prepares at once, as a device would play it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// The cache is built before the screen, so a binding made during setup already finds its
		// binder.
		cache = Robolectric.buildService(AudioCacheService.class).create();
		// The cache is bound with its plain intent; any other binding is to AudioService.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
		audio = Robolectric.buildService(AudioService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
		running.put(AudioService.class, audio);
		running.put(AudioCacheService.class, cache);
		// setup() runs the screen through create, start and resume; settle() then delivers
		// whatever services it started.
		controller = Robolectric.buildActivity(screen).setup();
		activity = controller.get();
		settle();
	}

	/** Delivers started services and runs the main looper until nothing is left to do. */
	void settle() throws InterruptedException {
		// Stops after 10 quiet rounds in a row (about 50 ms) or 1000 rounds in all. A delivered
		// intent or a busy IntentService resets the count to zero.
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

	/** The screen's track list once it holds the given number of tracks, laid out. */
	RecyclerView list(int tracks) throws InterruptedException {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// await() keeps settling, so the tracks can arrive from a service or a download before the
		// count is checked.
		assertTrue(await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == tracks));
		// Measuring and laying out at 1000×2000 creates the row view holders that contextMenu()
		// looks up by position.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		return list;
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	void click(int id) throws InterruptedException {
		activity.findViewById(id).performClick();
		settle();
	}

	/** The track's context menu as a long press builds it. */
	ContextMenu contextMenu(int index) throws Exception {
		// The platform's internal ContextMenuBuilder is created by reflection. The row at the
		// index must already be laid out, e.g. by list(), or its view holder is null.
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(activity);
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
		return menu;
	}

	/** The track's context-menu entry of the group, or null. */
	MenuItem entry(int index, int group) throws Exception {
		ContextMenu menu = contextMenu(index);
		for (int i = 0; i < menu.size(); i++) {
			// Returns the first entry of the group; later entries of the same group are not
			// reached.
			if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
		}
		return null;
	}

	void choose(int index, int group) throws Exception {
		MenuItem item = entry(index, group);
		assertNotNull("group " + group, item);
		// The screen must report the selection as handled.
		assertTrue(activity.onContextItemSelected(item));
		settle();
	}

	/** The options menu as the screen makes and prepares it. */
	Menu optionsMenu() {
		// A MenuBuilder stands for the real menu, and the screen fills and prepares it just as the
		// framework would.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	void option(int id) throws InterruptedException {
		activity.onOptionsItemSelected(optionsMenu().findItem(id));
		settle();
	}

	String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	boolean trackInfoShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The title_text view tells the track-info dialog apart from any other latest dialog.
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
	}

	/** Closes dialog 2; Robolectric prepares a managed dialog only when it creates it, so it goes. */
	void closeTrackInfo() {
		activity.removeDialog(2);
	}

	/** Turns the screen while the wait dialog for the track's info shows. */
	void turnWhileFetchingTrackInfo(int index) throws Exception {
		// The entry of group 6 is selected without settling, so the fetch is still running when
		// the screen is recreated.
		activity.onContextItemSelected(entry(index, 6));
		controller.recreate();
		// Robolectric restores no managed dialog: the wait dialog is shown again as the system would.
		controller.get().showDialog(3);
	}

	/** Gives the screen a playlist whose one asset track cannot be opened. */
	void giveUnopenableAsset() throws Exception {
		// getDeclaredField looks only at the screen's own class, so the field must be declared
		// there and not in a superclass.
		Field playlist = activity.getClass().getDeclaredField("playlist");
		playlist.setAccessible(true);
		playlist.set(activity, new Playlist.PlaylistExpander("missing/playlist_0", "missing")
				.expand(new String[]{"asset1.ogg"}, new String[]{"Missing track"}, new String[]{""}, new String[]{"asset"}).build());
	}

	/** Settles until the condition holds; false if it never does. */
	boolean await(BooleanSupplier condition) throws InterruptedException {
		// Up to 300 rounds, each a full settle plus 10 ms.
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
			// The component class names the service type; an unknown class fails the test.
			type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		ServiceController<? extends Service> service = running.get(type);
		// A new instance is built only when none is running or an IntentService has stopped
		// itself, as the system would start it again.
		if (service == null || finished(service.get())) {
			service = Robolectric.buildService(type, intent).create();
			running.put(type, service);
		}
		// The id is recorded before the start command, so finished() can compare it even when the
		// service stops itself during the call.
		lastStartId.put(service.get(), ++startId);
		service.withIntent(intent).startCommand(0, startId);
	}

	/** An IntentService is busy until its worker thread has stopped it. */
	private boolean busy() {
		for (ServiceController<? extends Service> service : running.values()) {
			// Only IntentServices count as busy; other services never finish in finished()'s
			// sense, so they never hold settle() back.
			if (service.get() instanceof IntentService && !finished(service.get())) return true;
		}
		return false;
	}

	/** An IntentService has stopped itself after its last intent. */
	private boolean finished(Service service) {
		// For example, after a delivery with id 4, the service is finished once it has called
		// stopSelf(4); an earlier stopSelf(3) does not count.
		return service instanceof IntentService && lastStartId.containsKey(service)
				&& shadowOf(service).getStopSelfId() == lastStartId.get(service);
	}
}
