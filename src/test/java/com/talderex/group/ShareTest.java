/*
 * Checks the topic share sub-menu along two paths. In the first, a fake text/plain receiver
 * registered with the package manager gets the same text that the app posts to the user's
 * timeline. In the second, with a package named com.tencent.mm installed, the request recorded in
 * WXAPIFactory.RECEIVED and the callback activity the app starts are checked. shareMenu signs in,
 * opens the first topic of the home feed and builds its options menu by hand; tap then picks a
 * sub-menu entry by its title.
 */
package com.talderex.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.SubMenu;
import android.view.Window;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.talderex.group.app.ShareActivity;
import com.talderex.group.utils.WeixinHelper;
import com.talderex.model.lifestream.Status;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ShareTest extends AppTestBase {
	/**
	 * Title that the opened topic screen must show before its menu is built; the shares are
	 * expected to carry it.
	 */
	private static final String TITLE = "这个月你在读什么？";
	private static final int MENU_POST = 1;

	/**
	 * Web address expected for the opened topic, built from the test server's base URL rather than
	 * fixed.
	 */
	private static String link() {
		return server.baseUrl() + "/group/topic/3001/";
	}

	/** Signed in, opens the first topic of the home feed and its share menu. */
	private static SubMenu shareMenu(Activity[] topic) {
		Activity home = signInFromStart("ava@example.com", "ava-pass");
		ListView feed = (ListView) home.findViewById(android.R.id.list);
		// Waits for at least one row beyond headers and footers, so position getHeaderViewsCount()
		// below is the first real feed item.
		waitUntil(() -> feed.getCount() > feed.getHeaderViewsCount() + feed.getFooterViewsCount());
		feed.performItemClick(null, feed.getHeaderViewsCount(), 0);
		topic[0] = next(home);
		waitUntil(() -> screenText(topic[0]).contains(TITLE));
		// onCreatePanelMenu then onPreparePanel on a fresh MenuBuilder follows the framework's
		// order, so items shown or hidden in prepare are in their final state.
		MenuBuilder menu = new MenuBuilder(topic[0]);
		topic[0].onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		topic[0].onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		// The share item is performed before its sub-menu is read, as a user tap would.
		menu.performIdentifierAction(R.id.menu_item_share, 0);
		return menu.findItem(R.id.menu_item_share).getSubMenu();
	}

	private static void tap(SubMenu menu, CharSequence title) {
		for (int i = 0; i < menu.size(); i++) {
			// contentEquals compares by characters, so a title from resources matches whatever
			// CharSequence type it has; the first match is performed, and no match fails the test
			// with the title in the message.
			if (title.toString().contentEquals(menu.getItem(i).getTitle())) {
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
				return;
			}
		}
		throw new AssertionError(title + " not offered");
	}

	@Test
	public void aTopicSharedToTheTimelineShowsThereAndOtherAppsGetTheSameText() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		// A labelled ACTION_SEND text/plain handler is registered before shareMenu builds the
		// menu, so the sub-menu can offer it under that label.
		ResolveInfo notes = new ResolveInfo();
		notes.activityInfo = new ActivityInfo();
		notes.activityInfo.packageName = "com.example.notes";
		notes.activityInfo.name = "com.example.notes.Share";
		notes.nonLocalizedLabel = "便签";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, notes);
		Activity[] topic = new Activity[1];
		SubMenu menu = shareMenu(topic);

		tap(menu, "便签");
		// Picking the outside app starts an activity from the topic screen; its intent is kept to
		// compare its text at the end.
		Intent other = shadowOf(topic[0]).getNextStartedActivity();
		assertEquals("com.example.notes.Share", other.getComponent().getClassName());

		// The timeline entry opens the app's own ShareActivity, whose post item is then clicked.
		tap(menu, topic[0].getString(R.string.share_target_douban_timeline));
		Activity share = next(topic[0]);
		assertEquals(ShareActivity.class, share.getClass());
		shadowOf(share).clickMenuItem(MENU_POST);
		waitUntil(share::isFinishing);
		assertEquals(share.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
		// Reads the newest status of user 1001's timeline straight from the API; index 0 must be
		// the share just made.
		Status shared = GroupApplication.getLifeStreamApi().getUserTimeLine("1001", null, null, 0, 0).get(0);
		assertEquals(TITLE, shared.title);
		assertTrue(shared.text, shared.text.contains(TITLE) && shared.text.contains(link()));
		// The outside app's EXTRA_TEXT must equal the posted status text, so both paths carry the
		// same text.
		assertEquals(shared.text, other.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aWeChatShareComesBackToTheCallbackScreen() throws Exception {
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		// Installing a package with this name lets the app treat the target app as present, so its
		// share entry can be tapped.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
		ReflectionHelpers.setStaticField(WeixinHelper.class, "api", null); // a new process: no handle from an earlier test
		// RECEIVED is a static list on the factory and is shared across tests, so it is emptied
		// here to make index 0 this test's request.
		WXAPIFactory.RECEIVED.clear();
		Activity[] topic = new Activity[1];

		tap(shareMenu(topic), topic[0].getString(R.string.share_target_weixin_timeline));

		// The recorded request must carry the topic title, the topic link as a webpage object, and
		// the timeline scene that matches the tapped entry.
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.RECEIVED.get(0);
		assertEquals(TITLE, req.message.title);
		assertEquals(link(), ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		// The callback screen is started through the application, so it is read from the
		// application's shadow rather than the topic screen's.
		Intent answer = shadowOf(topic[0].getApplication()).getNextStartedActivity();
		assertEquals(new ComponentName(topic[0], "com.talderex.group.wxapi.WXEntryActivity"), answer.getComponent());
		// Started from a copy of that intent, the callback activity must finish itself.
		assertTrue(startIntent(new Intent(answer)).isFinishing());
	}
}
