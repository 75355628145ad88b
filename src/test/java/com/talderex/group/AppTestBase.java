package com.talderex.group;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.function.BooleanSupplier;


import io.moquette.broker.Server;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.LocalServer;

/** Starts the local stand-in server for a test class and points the app's base-URL setting at it. */
@Config(application = TestGroupApplication.class, shadows = ShadowReceiverResults.class)
@RunWith(RobolectricTestRunner.class)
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

	/** Runs the steps with the local server stopped, then starts it again, fresh, on its port. */
	protected static void whileServerDown(Runnable steps) {
		int port = server.port();
		server.stop();
		try {
			steps.run();
		} finally {
			server = LocalServer.start(port);
		}
	}

	/** The push broker beside the local server, on a free port of 127.0.0.1 (DeviceHost). */
	protected static Server broker;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = DeviceHost.startBroker();
	}

	@AfterClass
	public static void stopBroker() {
		broker.stopServer();
	}

	/** What a device gives and Robolectric leaves unset: each network's type name, mounted external storage. */
	@Before
	public void setUpAsADevice() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** After each test, and where a test starts the app anew: the app's process ends (DeviceHost). */
	@After
	public void endProcess() {
		DeviceHost.endProcess();
	}

	/** Runs the main looper (and the time it waits for) until the condition holds, at most 10 s. */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		DeviceHost.run();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
			DeviceHost.run();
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

	/** From the start, signs in with the signed-out home's dialog; returns the home that opens. */
	protected static Activity signInFromStart(String email, String password) {
		Activity out = next(launch());
		out.findViewById(R.id.btn_login).performClick();
		android.support.v4.app.DialogFragment[] login = new android.support.v4.app.DialogFragment[1];
		waitUntil(() -> (login[0] = (android.support.v4.app.DialogFragment) ((android.support.v4.app.FragmentActivity) out)
				.getSupportFragmentManager().findFragmentByTag("login")) != null && login[0].getDialog() != null);
		android.app.Dialog dialog = login[0].getDialog();
		((TextView) dialog.findViewById(R.id.name)).setText(email);
		((TextView) dialog.findViewById(R.id.password)).setText(password);
		dialog.findViewById(R.id.btn_login).performClick();
		return next(out);
	}

	/**
	 * Makes the screen anew from the state that it saves while the dialog under the tag shows, as
	 * the system does after a rotation or in a restored process, and waits until the new screen
	 * has closed the dialog. The old screen goes on.
	 */
	protected static void dialogClosesWhenRecreated(Activity activity, String tag) {
		FragmentManager fragments = ((FragmentActivity) activity).getSupportFragmentManager();
		fragments.executePendingTransactions();
		assertNotNull(fragments.findFragmentByTag(tag));
		Bundle state = new Bundle();
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performSaveInstanceState",
				ReflectionHelpers.ClassParameter.from(Bundle.class, state));
		ReflectionHelpers.callInstanceMethod(fragments, "noteStateNotSaved");
		FragmentActivity again = (FragmentActivity) Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(state).get();
		waitUntil(() -> again.getSupportFragmentManager().findFragmentByTag(tag) == null);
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
