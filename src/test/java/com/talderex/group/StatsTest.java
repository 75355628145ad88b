/*
 * Checks that queued usage events are uploaded once a screen goes to the background. A location is
 * bound first, the splash and settings screens record their visits, and pausing the settings
 * screen leads to a stats request kept by the test server. Its logs must name both screens, the
 * push client's device id and the bound coordinates.
 */
package com.talderex.group;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.talderex.amonsul.constant.AppInfo;
import com.talderex.group.app.SettingActivity;
import com.talderex.push.PushClient;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StatsTest extends AppTestBase {
	@Test
	public void queuedEventsGoUpWithTheDeviceIdAndTheBoundLocationWhenAPageGoesToTheBackground() {
		AppInfo.bindLocation(39.9, 116.4);
		Activity home = next(launch());
		shadowOf(home).clickMenuItem(R.id.menu_setting);
		Intent settings = shadowOf(home).getNextStartedActivity();
		Robolectric.buildActivity(SettingActivity.class, settings).setup().pause();

		waitUntil(() -> !server.records("stats").isEmpty());
		String logs = server.records("stats").get(0).get("logs");
		assertTrue(logs, logs.contains("\"n\":\"show_splash\""));
		assertTrue(logs, logs.contains("\"n\":\"" + SettingActivity.class.getName() + "\""));
		assertTrue(logs, logs.contains("\"did\":\"" + PushClient.getInstance(home).getDeviceId() + "\""));
		assertTrue(logs, logs.contains("\"lat\":39.9") && logs.contains("\"lng\":116.4"));
		// bindLocation is a static call, so without this reset the coordinates would remain for
		// later tests.
		AppInfo.bindLocation(0, 0);
	}
}
