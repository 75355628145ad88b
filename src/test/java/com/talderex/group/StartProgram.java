package com.talderex.group;

import android.app.Activity;

import org.junit.Test;

/**
 * The README's start command: starts the local server, launches the launcher activity as a device
 * would, lets SplashActivity run its start path and prints what the next screen shows.
 */
public class StartProgram extends AppTestBase {
	@Test
	public void run() {
		Activity splash = launch();
		System.out.println("== started " + splash.getClass().getSimpleName() + " against " + server.baseUrl());
		Activity home = next(splash);
		waitUntil(() -> { try { Thread.sleep(200); } catch (InterruptedException e) { } return true; });
		System.out.println("== " + home.getClass().getSimpleName() + " shows:");
		System.out.print(screenText(home));
	}
}
