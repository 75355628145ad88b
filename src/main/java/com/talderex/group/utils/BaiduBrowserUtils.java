/*
 * Opens a URL in one specific browser app by naming its package and activity on a VIEW intent, and
 * reports whether that launch worked.
 */
package com.talderex.group.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BaiduBrowserUtils {

	private static final String BAIDU_KEY_PACKAGE = "package";
	private static final String BAIDU_KEY_PACKAGE_VALUE = "com.talderex.group"; //当前的包名
	private static final String BAIDU_BROWSER_PACKAGE_STR = "com.baidu.browser.apps";
	private static final String BAIDU_BROWSER_ACTIVITY_STR = "com.baidu.browser.framework.BdBrowserActivity";
	
	public static boolean openBaiduBrower(String url, Context context) {
		Intent i = new Intent(Intent.ACTION_VIEW);
	    i.setData(Uri.parse(url));
	    // The extra carries this app's package name under the key "package".
	    i.putExtra(BAIDU_KEY_PACKAGE, BAIDU_KEY_PACKAGE_VALUE);
	    // An explicit component bypasses the chooser, so if that app is absent startActivity
	    // throws ActivityNotFoundException, which is caught and turns the result false.
	    i.setComponent(new ComponentName(BAIDU_BROWSER_PACKAGE_STR, BAIDU_BROWSER_ACTIVITY_STR));
	    
	    boolean isBaiduBrowserOn = Boolean.TRUE;
	    
		try {
			context.startActivity(i);
		} catch(ActivityNotFoundException e) {
			e.printStackTrace();
			isBaiduBrowserOn = Boolean.FALSE;
		}
		
		return isBaiduBrowserOn;
	}
}
