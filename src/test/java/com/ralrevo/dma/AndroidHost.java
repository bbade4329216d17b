/*
 * Stands in for the system's service management under Robolectric. The constructor clears static
 * state and creates the two bindable services up front, registering their binders with
 * ShadowApplication. service() keeps one ServiceController per class name. pump() drains the main
 * looper, delivers queued starts with rising start ids, then queued stops, then destroys
 * self-stopped services. settle() and settleUntil() repeat pump() with short sleeps. The nested
 * shadows give Activity's managed dialogs to the real methods and add embedded pictures to
 * MediaMetadataRetriever.
 */
package com.ralrevo.dma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's services in Robolectric as the system does: the services the screen binds are
 * created up front and their binders handed to bindService; a started service gets its start
 * command on the main thread, in a running instance or a new one; a service that stopped itself
 * after its last start, or that was stopped, is destroyed. settle() pumps the main looper and the
 * services until the app is quiet.
 */
final class AndroidHost {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	/**
	 * Keyed by class name; a class is present exactly while its service is created and not yet
	 * destroyed.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * The start id most recently given to each service class, compared with its stopSelf ids in
	 * pump().
	 */
	private final Map<String, Integer> lastStartIds = new HashMap<>();
	/**
	 * Services clients bind to; pump() never destroys these for stopping themselves, only for a
	 * stop request.
	 */
	private final Map<String, Boolean> bound = new HashMap<>();
	/**
	 * Shared by all service classes, so ids only rise during one host's life.
	 */
	private int nextStartId = 1;

	AndroidHost() {
		// A new process: no local receivers or cache maps left by an earlier test's services.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
		bindable(AudioService.class, "com.ralrevo.dma.audio.action.START", true);
		bindable(AudioCacheService.class, "com.ralrevo.dma.AudioCache.action.START", false);
	}

	private void bindable(Class<? extends Service> type, String action, boolean isDefault) {
		// The intent's action and component must match the screen's bind intent, since
		// ShadowApplication looks binders up by intent.
		Intent intent = new Intent(action, null, app, type);
		Service service = service(type);
		bound.put(type.getName(), true);
		ComponentName name = new ComponentName(app, type);
		// onBind runs once, here, and the same binder is handed to every later bindService.
		IBinder binder = service.onBind(intent);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
		if (isDefault) {
			// The default binder answers bind intents that have no binder registered for them.
			shadowApp.setComponentNameAndServiceForBindService(name, binder);
		}
	}

	/**
	 * The running instance of the service, created when there is none.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = running.get(type.getName());
		if (controller == null) {
			// create() runs onCreate but no start command; pump() delivers starts.
			controller = Robolectric.buildService(type, new Intent(app, type)).create();
			running.put(type.getName(), controller);
		}
		// The unchecked cast holds because each key maps only to a controller built for that
		// class.
		return (T) controller.get();
	}

	/**
	 * The app's local broadcasts of these actions, in the order they arrive from now on.
	 */
	List<Intent> record(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// The service broadcasts carry the default category, and a filter must hold every category
		// of an intent to match it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Copy-on-write, so the test can read the list while the receiver adds to it.
		final List<Intent> heard = new CopyOnWriteArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
		return heard;
	}

	/**
	 * A long press on the row of the track, then the choice of that group in its menu.
	 */
	static void chooseInRowMenu(Audio621634 activity, int track, int group) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// createContextMenu makes the row's holder call the TrackMenuListener, which fills the
		// menu as a long press would.
		list.findViewHolderForAdapterPosition(track).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				// Only the first item of the group is chosen.
				activity.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("No choice of group " + group + " for track " + track);
	}

	boolean isRunning(Class<? extends Service> type) {
		return running.containsKey(type.getName());
	}

	/**
	 * One round: runs what the main looper has due, delivers started and stopped services.
	 *
	 * @return whether anything happened
	 */
	@SuppressWarnings("unchecked")
	boolean pump() {
		// Measured before idling, so only work that was already queued counts as activity.
		boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowApp.getNextStartedService()) != null) {
			busy = true;
			try {
				// Each start intent must name its component, from which the service class is
				// loaded.
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				Service service = service(type);
				// A fresh id per start, passed as onStartCommand's startId and later compared with
				// the service's stopSelf id.
				int startId = nextStartId++;
				lastStartIds.put(type.getName(), startId);
				service.onStartCommand(intent, 0, startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			// Idled after each start, so work the command posts runs before the next start; that
			// work may queue more starts, which this loop then picks up.
			shadowOf(Looper.getMainLooper()).idle();
		}
		while ((intent = shadowApp.getNextStoppedService()) != null) {
			// Only a service still running counts as activity when stopped.
			busy |= destroy(intent.getComponent().getClassName());
		}
		// Iterator removal keeps the loop valid while entries are destroyed.
		for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = running.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
			ShadowService shadow = shadowOf(entry.getValue().get());
			Integer last = lastStartIds.get(entry.getKey());
			// A self-stopped, unbound service is destroyed when its stop covers its last start: no
			// start recorded, a stopSelf id of 0, or a stop id at least the last start id. For
			// example, after starts 3 and 4, stopSelf(3) keeps the service and stopSelf(4)
			// destroys it.
			if (shadow.isStoppedBySelf() && !bound.containsKey(entry.getKey())
					&& (last == null || shadow.getStopSelfId() == 0 || shadow.getStopSelfId() >= last
					|| shadow.getStopSelfResultId() >= last)) {
				entry.getValue().destroy();
				it.remove();
				busy = true;
			}
		}
		return busy;
	}

	private boolean destroy(String className) {
		ServiceController<? extends Service> controller = running.remove(className);
		if (controller != null) {
			controller.destroy();
		}
		// True only when a running service was destroyed, so a repeated stop counts as no
		// activity.
		return controller != null;
	}

	/**
	 * Pumps until the app has been quiet for a while, at most a few seconds.
	 */
	void settle() {
		// Quiet rounds in a row; any busy round resets it to 0.
		int quiet = 0;
		long end = System.currentTimeMillis() + 5000;
		// Ends after 15 quiet rounds of about 10 ms each, or after 5 seconds, whichever comes
		// first; the sleeps give other threads time to post work to the main looper.
		while (quiet < 15 && System.currentTimeMillis() < end) {
			quiet = pump() ? 0 : quiet + 1;
			sleep();
		}
	}

	/**
	 * Pumps until the condition holds.
	 *
	 * @return whether it held before the timeout
	 */
	boolean settleUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			// The condition is checked right after each pump, so one already true returns after a
			// single round.
			pump();
			if (condition.getAsBoolean()) {
				return true;
			}
			sleep();
		}
		return false;
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it; the loops run on until
			// their own limits.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Leaves showDialog, dismissDialog and removeDialog to the activity's own code, which keeps its
	 * managed dialogs across a recreation as the system does (Robolectric's ShadowActivity keeps
	 * them apart and saves none); robolectric.properties names it.
	 */
	@Implements(android.app.Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@Implementation
		protected void showDialog(int id) {
			// Each override forwards to Activity's real method through the reflector's @Direct
			// call, which bypasses this shadow.
			activity().showDialog(id);
		}

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return activity().showDialog(id, args);
		}

		@Implementation
		protected void dismissDialog(int id) {
			activity().dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id) {
			activity().removeDialog(id);
		}

		private DirectDialogs activity() {
			// realActivity is the activity this shadow is attached to.
			return Reflector.reflector(DirectDialogs.class, realActivity);
		}

		@ForType(android.app.Activity.class)
		interface DirectDialogs {
			@Direct
			void showDialog(int id);

			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}
	}

	/**
	 * The retriever shadow with embedded pictures, which Robolectric's shadow does not give; a
	 * test puts a data source's picture in pictures. robolectric.properties names it.
	 */
	@Implements(MediaMetadataRetriever.class)
	public static class PictureRetriever extends ShadowMediaMetadataRetriever {
		/**
		 * Static and shared by every retriever; reset() empties it between tests.
		 */
		static final Map<DataSource, byte[]> pictures = new HashMap<>();
		private DataSource source;

		@Override
		public void setDataSource(DataSource dataSource) {
			// Kept so getEmbeddedPicture can find the picture of the last source set; super still
			// records the source for the metadata lookups.
			source = dataSource;
			super.setDataSource(dataSource);
		}

		@Implementation
		protected byte[] getEmbeddedPicture(int pictureType) {
			// The picture type is ignored; null when no picture was put for this source.
			return pictures.get(source);
		}

		@Resetter
		public static void reset() {
			pictures.clear();
			// Clears the base shadow's own static metadata as well.
			ShadowMediaMetadataRetriever.reset();
		}
	}
}
