package com.talderex.group;

/** The app's application as a new process starts it: no push singleton is left from an earlier one (DeviceHost). */
public class TestGroupApplication extends GroupApplication {
	@Override
	public void onCreate() {
		DeviceHost.startProcess();
		super.onCreate();
	}
}
