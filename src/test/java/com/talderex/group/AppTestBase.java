package com.talderex.group;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import com.talderex.ad.core.AdOpRecordManager;
import com.talderex.ad.core.AdStatManager;
import com.talderex.ad.core.DoubanAdManager;
import com.talderex.amonsul.MobileStat;
import com.talderex.group.app.SplashActivity;
import com.talderex.push.DebugConfig;
import com.talderex.push.PushClient;

import stubserver.LocalServer;

/** Starts the local stand-in server for a test class and points the app's base-URL setting at it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReceiverResults.class)
public abstract class AppTestBase {
	protected static LocalServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = LocalServer.start(0);
		System.setProperty("talderex.base_url", server.baseUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** The push broker (Moquette) on a free port of 127.0.0.1, named to the app by talderex.mqtt_url. */
	protected static Server broker;

	@BeforeClass
	public static void startBroker() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
		Properties p = new Properties();
		p.setProperty("host", "127.0.0.1");
		p.setProperty("port", String.valueOf(port));
		p.setProperty("websocket_port", "disabled");
		p.setProperty("persistence_enabled", "false");
		p.setProperty("telemetry_enabled", "false");
		p.setProperty("allow_anonymous", "true");
		broker = new Server();
		broker.startServer(new MemoryConfig(p));
		System.setProperty("talderex.mqtt_url", "tcp://127.0.0.1:" + port);
	}

	@AfterClass
	public static void stopBroker() {
		broker.stopServer();
	}

	private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private static int startId;

	/**
	 * The host's part for the services the app starts and stops, which Robolectric only records: each
	 * started service is created once and handed every start intent; one stopped, or that stopped
	 * itself, is destroyed; the running ones are listed by the activity manager and bound on request.
	 */
	@SuppressWarnings("unchecked")
	protected static void runServices() {
		ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent i; (i = host.getNextStoppedService()) != null; ) {
			if (i.getComponent() != null) stopService(i.getComponent().getClassName());
		}
		for (Intent i; (i = host.getNextStartedService()) != null; ) {
			if (i.getComponent() == null) continue;
			String name = i.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			try {
				if (service == null) {
					services.put(name, service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), i).create());
					IBinder binder = service.get().onBind(i);
					if (binder != null) host.setComponentNameAndServiceForBindService(i.getComponent(), binder);
				}
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			service.withIntent(i).startCommand(0, ++startId);
		}
		for (String name : new ArrayList<>(services.keySet())) {
			if (shadowOf(services.get(name).get()).isStoppedBySelf()) stopService(name);
		}
		List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
		for (ServiceController<? extends Service> s : services.values()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new android.content.ComponentName(s.get(), s.get().getClass());
			info.process = s.get().getPackageName();
			info.pid = android.os.Process.myPid();
			list.add(info);
		}
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ACTIVITY_SERVICE)).setServices(list);
	}

	private static final Map<ShadowAlarmManager.ScheduledAlarm, Long> alarmsDue = new HashMap<>();

	/**
	 * Fires the alarms whose time has come, as a device does. Time is the looper's clock, which the
	 * tests advance: an alarm falls due that long after it was set, wall-clock ones included.
	 */
	protected static void fireAlarms() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE);
		long now = SystemClock.elapsedRealtime();
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			boolean wall = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
			long due = alarmsDue.computeIfAbsent(a, x -> now + x.triggerAtTime - (wall ? System.currentTimeMillis() : now));
			if (now >= due) shadowOf(am).fireAlarm(a);
		}
	}

	private static void stopService(String name) {
		ServiceController<? extends Service> service = services.remove(name);
		if (service != null) service.destroy();
	}

	/**
	 * The app's process ends, as after each test: its services stop, and the statics that it held
	 * go (the push and ad singletons with the context of their start, the splash and debug flags,
	 * the queued stats), so that the next start finds them as a new process does.
	 */
	@After
	public void endProcess() {
		for (String name : new ArrayList<>(services.keySet())) stopService(name);
		alarmsDue.clear();
		ReflectionHelpers.setStaticField(PushClient.class, "sInstance", null);
		ReflectionHelpers.setStaticField(com.talderex.push.internal.Settings.class, "sInstance", null);
		DebugConfig.DEBUG = false;
		ReflectionHelpers.setStaticField(SplashActivity.class, "needSplash", true);
		ReflectionHelpers.setStaticField(DoubanAdManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AdOpRecordManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AdStatManager.class, "mInstance", null);
		((List<?>) ReflectionHelpers.getStaticField(MobileStat.class, "sEvents")).clear();
	}

	/** Runs the main looper (and the time it waits for) until the condition holds, at most 10 s. */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		fireAlarms();
		runServices();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
			fireAlarms();
			runServices();
		}
	}

	/** Starts the app as the launcher would. */
	protected static Activity launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return startIntent(intent);
	}

	@SuppressWarnings("unchecked")
	protected static Activity startIntent(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits for the screen that {@code from} opens next, and starts it. */
	protected static Activity next(Activity from) {
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return startIntent(next[0]);
	}

	/** The texts that the screen shows, one a line. */
	protected static String screenText(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
		}
	}
}
