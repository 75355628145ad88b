package com.talderex.group;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xmlpull.v1.XmlPullParser;

/**
 * The device's search service, which Robolectric leaves out (its getSearchableInfo answers null):
 * an activity's searchable info is read from its own android.app.searchable meta-data, or from
 * that of the activity that its android.app.default_searchable meta-data names.
 */
@Implements(SearchManager.class)
public class ShadowSearchables {
	@Implementation
	protected SearchableInfo getSearchableInfo(ComponentName name) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PackageManager pm = context.getPackageManager();
		ActivityInfo info = pm.getActivityInfo(name, PackageManager.GET_META_DATA);
		String other = info.metaData == null ? null : info.metaData.getString("android.app.default_searchable");
		if (other != null) info = pm.getActivityInfo(new ComponentName(name.getPackageName(), other), PackageManager.GET_META_DATA);
		int xml = info.metaData == null ? 0 : info.metaData.getInt("android.app.searchable");
		if (xml == 0) return null;
		Method read = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, XmlPullParser.class,
				ComponentName.class);
		read.setAccessible(true);
		return (SearchableInfo) read.invoke(null, context, context.getResources().getXml(xml),
				new ComponentName(info.packageName, info.name));
	}
}
