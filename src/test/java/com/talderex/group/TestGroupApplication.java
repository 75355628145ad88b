package com.talderex.group;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The app's application as a new process starts it: no push singleton is left from an earlier one
 * (DeviceHost), and the image loader (a library singleton, which keeps the first configuration that
 * it is given) is configured by this application's own start.
 */
public class TestGroupApplication extends GroupApplication {
	@Override
	public void onCreate() {
		DeviceHost.clearPushSingletons();
		if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
		super.onCreate();
	}
}
