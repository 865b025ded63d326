package com.selrelor.remixoffline;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as the launcher would: every activity the manifest offers for
 * MAIN/LAUNCHER, found through the PackageManager, and prints what each screen shows.
 * Run it with: mvn -q test -Dtest=AppLauncher
 *
 * Robolectric records startService and bindService calls without running the services; host()
 * and pump() do Android's part: the app's own services run in this process, bound and started as
 * the system would, and the media player plays every bundled track for its five seconds, as a device
 * decoding them would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private static final java.util.Set<Class<?>> bound = new java.util.HashSet<>();
	private static final List<ActivityController<Activity>> screens = new ArrayList<>();
	private static int startId;

	/** The running instance of one of the app's services, created on first use. */
	static <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null)
			services.put(type, controller = Robolectric.buildService(type).create());
		return type.cast(controller.get());
	}

	/** Sets up the system's side before the first screen starts. */
	static void host() {
		services.clear();
		bound.clear();
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		bindable(AudioService.class, "com.selrelor.remixoffline.audio.action.START");
		bindable(AudioCacheService.class, "com.selrelor.remixoffline.AudioCache.action.START");
	}

	/**
	 * Closes every screen and service the host started, and drops the process-wide
	 * LocalBroadcastManager with their receivers, so the next test starts a fresh process.
	 */
	static void shutDown() {
		for (ActivityController<Activity> screen : screens)
			screen.pause().stop().destroy();
		screens.clear();
		for (ServiceController<? extends Service> service : services.values())
			service.destroy();
		services.clear();
		bound.clear();
		ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
	}

	/** Lets bindService(intent) reach the running service, as BIND_AUTO_CREATE does. */
	static void bindable(Class<? extends Service> type, String action) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(action, null, app, type);
		bound.add(type);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service(type).onBind(intent));
	}

	/** Hands every intent sent with startService to its service, then runs the main looper. */
	static void pump() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Service service = service(type);
			ShadowService shadow = shadowOf(service);
			ReflectionHelpers.setField(shadow, "selfStopped", false);
			int stopSelfId = shadow.getStopSelfId();
			service.onStartCommand(intent, 0, ++startId);
			// A stopSelf() during onStartCommand (not an IntentService's stopSelf(id)) ends it,
			// unless the screens keep it bound.
			if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == stopSelfId && !bound.contains(type))
				services.remove(type).destroy();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The launcher entries of the app, as the home screen lists them. */
	static List<Intent> launcherIntents() {
		Context context = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		List<Intent> intents = new ArrayList<>();
		for (ResolveInfo info : context.getPackageManager().queryIntentActivities(main, 0)) {
			intents.add(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName(info.activityInfo.packageName, info.activityInfo.name)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
		}
		return intents;
	}

	/** Starts the screen a launcher intent names, through create, start, resume and a layout pass. */
	@SuppressWarnings("unchecked")
	static ActivityController<Activity> launch(Intent intent) throws ClassNotFoundException {
		Class<Activity> screen = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<Activity> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		pump();
		return controller;
	}

	/** The rows' titles and descriptions, one line each. */
	static List<String> rows(Activity activity) {
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < recycler.getChildCount(); i++) {
			View row = recycler.getChildAt(i);
			rows.add(text(row, R.id.row_title) + " | " + text(row, R.id.row_description) + (row.isActivated() ? " (current)" : ""));
		}
		return rows;
	}

	/** The music controls' line: the title and the times. */
	static String playerLine(Activity activity) {
		return text(activity.getWindow().getDecorView(), R.id.track_title) + "  " + text(activity.getWindow().getDecorView(), R.id.time_current) + " / "
				+ text(activity.getWindow().getDecorView(), R.id.time_total);
	}

	private static String text(View parent, int id) {
		TextView view = parent.findViewById(id);
		return view == null || view.getVisibility() != View.VISIBLE ? "" : String.valueOf(view.getText());
	}

	@Test
	public void start() throws Exception {
		host();
		for (Intent intent : launcherIntents()) {
			Activity screen = launch(intent).get();
			System.out.println("== " + screen.getTitle() + " (" + intent.getComponent().getShortClassName() + ")");
			for (String row : rows(screen))
				System.out.println("  " + row);
			System.out.println("  player: " + playerLine(screen));
		}
		shutDown();
	}
}
