/*
 * Checks a cold start without a session. The launcher opens SplashActivity, which moves on to
 * UnLoginHomeActivity. Once that home shows a seeded topic title, its text must also hold the
 * sign-in and register labels.
 */
package com.talderex.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talderex.group.app.SplashActivity;
import com.talderex.group.app.UnLoginHomeActivity;

import org.junit.Test;

public class StartTest extends AppTestBase {
	@Test
	public void signedOutStartReachesTheSignedOutHomeWithItsChannels() {
		Activity splash = launch();
		assertEquals(SplashActivity.class, splash.getClass());
		Activity home = next(splash);
		assertEquals(UnLoginHomeActivity.class, home.getClass());
		waitUntil(() -> screenText(home).contains("这个月你在读什么？"));
		String shown = screenText(home);
		assertTrue(shown, shown.contains(home.getString(R.string.login)));
		assertTrue(shown, shown.contains(home.getString(R.string.register)));
	}
}
