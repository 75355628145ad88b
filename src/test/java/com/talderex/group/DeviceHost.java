package com.talderex.group;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;

import com.talderex.ad.core.AdOpRecordManager;
import com.talderex.ad.core.AdStatManager;
import com.talderex.ad.core.DoubanAdManager;
import com.talderex.amonsul.MobileStat;
import com.talderex.group.app.SplashActivity;
import com.talderex.push.DebugConfig;
import com.talderex.push.PushClient;
import com.talderex.push.service.MqttClient;
import com.talderex.push.service.PushService;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * A device's part that Robolectric leaves undone, for the tests and the start command (through
 * AppTestBase): the push broker the app connects to, the services that the app starts, its alarms,
 * and the end of its process.
 */
final class DeviceHost {
	private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private static final Map<ShadowAlarmManager.ScheduledAlarm, Long> alarmsDue = new HashMap<>();
	private static final Map<String, Integer> lastStartIds = new HashMap<>();
	private static int startId;

	private DeviceHost() {
	}

	/** Moquette on a free port of 127.0.0.1, in memory, named to the app by talderex.mqtt_url. */
	static Server startBroker() throws IOException {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Properties p = new Properties();
		p.setProperty("host", "127.0.0.1");
		p.setProperty("port", String.valueOf(port));
		p.setProperty("websocket_port", "disabled");
		p.setProperty("persistence_enabled", "false");
		p.setProperty("telemetry_enabled", "false");
		p.setProperty("allow_anonymous", "true");
		Server broker = new Server();
		broker.startServer(new MemoryConfig(p));
		System.setProperty("talderex.mqtt_url", "tcp://127.0.0.1:" + port);
		return broker;
	}

	/** Fires the alarms that are due, then runs the services started meanwhile. */
	static void run() {
		fireAlarms();
		runServices();
	}

	/**
	 * Robolectric only records the services that the app starts and stops: each started one is
	 * created once and handed every start intent; one stopped, or that stopped itself, is
	 * destroyed; the running ones are listed by the activity manager and bound on request.
	 */
	@SuppressWarnings("unchecked")
	private static void runServices() {
		ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent i; (i = host.getNextStoppedService()) != null; ) {
			if (i.getComponent() != null) stopService(i.getComponent().getClassName());
		}
		for (Intent i; (i = host.getNextStartedService()) != null; ) {
			if (i.getComponent() == null) continue;
			String name = i.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				try {
					service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), i).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				services.put(name, service);
				IBinder binder = service.get().onBind(i);
				if (binder != null) host.setComponentNameAndServiceForBindService(i.getComponent(), binder);
			}
			lastStartIds.put(name, ++startId);
			service.withIntent(i).startCommand(0, startId);
		}
		for (String name : new ArrayList<>(services.keySet())) {
			if (stoppedBySelf(name)) stopService(name);
		}
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
		for (ServiceController<? extends Service> s : services.values()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(s.get(), s.get().getClass());
			info.process = s.get().getPackageName();
			info.pid = Process.myPid();
			running.add(info);
		}
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(running);
	}

	/**
	 * The push singletons go, as the process ends and again as a new one starts: none keeps the
	 * context of an earlier process, which a thread of that process may have made again after it ended.
	 */
	static void clearPushSingletons() {
		ReflectionHelpers.setStaticField(PushClient.class, "sInstance", null);
		ReflectionHelpers.setStaticField(com.talderex.push.internal.Settings.class, "sInstance", null);
	}

	/** The work that a service's own executors still run ends with the process, before the next start. */
	private static void awaitThreads(Service service) {
		for (java.lang.reflect.Field f : service.getClass().getDeclaredFields()) {
			if (!ExecutorService.class.isAssignableFrom(f.getType())) continue;
			ExecutorService executor = ReflectionHelpers.getField(service, f.getName());
			if (executor == null) continue;
			executor.shutdown();
			try {
				executor.awaitTermination(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The process's socket to the broker closes with it, so no connection of an ended service lingers. */
	private static void closeConnection(PushService service) {
		MqttClient mqtt = ReflectionHelpers.getField(service, "mMqtt");
		if (mqtt == null) return;
		try {
			mqtt.disconnect();
		} catch (Exception alreadyClosed) {
		}
	}

	/** As on a device, stopSelf(id) ends the service only when id is the last start it was given. */
	private static boolean stoppedBySelf(String name) {
		ShadowService shadow = shadowOf(services.get(name).get());
		int id = shadow.getStopSelfId();
		return shadow.isStoppedBySelf() && (id == 0 || id == lastStartIds.get(name));
	}

	private static void stopService(String name) {
		ServiceController<? extends Service> service = services.remove(name);
		if (service != null) service.destroy();
	}

	/**
	 * Fires the alarms whose time has come. Time is the looper's clock, which the tests advance:
	 * an alarm falls due that long after it was set, wall-clock ones included.
	 */
	private static void fireAlarms() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		long now = SystemClock.elapsedRealtime();
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			boolean wall = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
			long due = alarmsDue.computeIfAbsent(a, x -> now + x.triggerAtTime - (wall ? System.currentTimeMillis() : now));
			if (now >= due) shadowOf(am).fireAlarm(a);
		}
	}

	/**
	 * The app's process ends: its services stop, and the statics that it held go (the push and ad
	 * singletons with the context of their start, the splash and debug flags, the queued stats), so
	 * that the next start finds them as a new process does.
	 */
	static void endProcess() {
		List<Service> ended = new ArrayList<>();
		for (ServiceController<? extends Service> s : services.values()) ended.add(s.get());
		for (String name : new ArrayList<>(services.keySet())) stopService(name);
		for (Service s : ended) {
			awaitThreads(s);
			if (s instanceof PushService) closeConnection((PushService) s);
		}
		alarmsDue.clear();
		clearPushSingletons();
		DebugConfig.DEBUG = false;
		ReflectionHelpers.setStaticField(SplashActivity.class, "needSplash", true);
		ReflectionHelpers.setStaticField(DoubanAdManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AdOpRecordManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AdStatManager.class, "mInstance", null);
		((List<?>) ReflectionHelpers.getStaticField(MobileStat.class, "sEvents")).clear();
	}
}
