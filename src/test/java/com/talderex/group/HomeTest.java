/*
 * Covers the home screen reached after sign-in: its three tabs (topic feed, my groups, channels),
 * paging of the feed, the profile pop-up and its entries, and the empty state for a user with no
 * groups. It also covers the file caches used on a signed-out start or when the service is out of
 * reach, and signing in a second account while a home is open. Its static helpers find a fragment
 * by class, flatten a view tree to text and tap list rows by shown text. GroupTest imports these
 * helpers, so a change to their output format affects both files. Asynchronous loads are awaited
 * by polling text or fields.
 */
package com.talderex.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talderex.group.app.HomeActivity;
import com.talderex.group.app.RecommendGroupListActivity;
import com.talderex.group.fragment.ChannelFragment;
import com.talderex.group.fragment.ChannelPageFragment;
import com.talderex.group.fragment.HomeGroupFragment;
import com.talderex.group.fragment.HomeTopicFragment;
import com.talderex.group.model.Channel;
import com.talderex.group.model.WrappedTopic;
import com.talderex.group.utils.CacheUtils;
import com.talderex.model.Session;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import natalya.io.FileCache;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

public class HomeTest extends AppTestBase {

	/** A user who signed in on an earlier run starts the app: the home it reaches. */
	static Activity signedInHome(String email, String password) throws Exception {
		// The launched activity is not the home itself: next() follows the activity it starts, and
		// the class assertion fails fast if the sign-in did not take.
		AccountsTest.signIn(email, password);
		Activity home = next(launch());
		assertEquals(HomeActivity.class, home.getClass());
		return home;
	}

	/** The screen's fragment of the given class. */
	static Fragment fragment(Activity activity, Class<?> fragment) {
		for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
			// Returns the first matching fragment in the support manager's list; with none, an
			// AssertionError names the class so the failure reads as a test failure.
			if (fragment.isInstance(f)) return f;
		}
		throw new AssertionError(fragment + " not shown");
	}

	/** The view of the screen's fragment of the given class. */
	static View page(Activity activity, Class<?> fragment) {
		return fragment(activity, fragment).getView();
	}

	/** The texts that a part of the screen shows, one a line. */
	static String text(View view) {
		// Anything not VISIBLE, INVISIBLE as well as GONE, adds nothing and its children are
		// skipped, so hidden placeholders never match. Example: a layout with TextViews "A" and
		// "B" gives "A\nB\n", and an empty TextView still adds a lone "\n".
		if (view.getVisibility() != View.VISIBLE) return "";
		StringBuilder out = new StringBuilder();
		if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
		}
		return out.toString();
	}

	/** Waits for the list row that shows the text, and taps it. */
	static void tapRow(ListView list, String shown) {
		waitUntil(() -> text(list).contains(shown));
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i)).contains(shown)) {
				// Child indexes count only the rows on screen, so the adapter position adds the
				// first visible position: child 2 with first visible 3 is position 5. Header rows
				// are counted the same way.
				int position = list.getFirstVisiblePosition() + i;
				// If the text was found in the list but no single child holds it, nothing is
				// tapped and the caller's next wait fails instead.
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				return;
			}
		}
	}

	/** Taps the text where it shows: the nearest clickable view that holds it. */
	static boolean tapText(View view, String shown) {
		if (view instanceof TextView && shown.contentEquals(((TextView) view).getText())) {
			View v = view;
			while (!v.isClickable()) v = (View) v.getParent();
			return v.performClick();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (tapText(((ViewGroup) view).getChildAt(i), shown)) return true;
			}
		}
		return false;
	}

	static ListView list(View page, int id) {
		// Pull-to-refresh lists wrap the real ListView; getRefreshableView returns the one that
		// holds the adapter rows.
		return ((PullToRefreshListView) page.findViewById(id)).getRefreshableView();
	}

	@Test
	public void signedInHomeShowsTheTopicsGroupsAndChannelsTabs() throws Exception {
		Activity home = signedInHome("ben@example.com", "ben-pass");
		String tabs = text(home.findViewById(R.id.viewpager_indicator));
		// Empty tab TextViews each add a bare newline; the multiline regex deletes every empty
		// line, so "A\n\nB\n" becomes "A\nB\n" and only the three tab titles remain.
		assertEquals(home.getString(R.string.topic) + "\n" + home.getString(R.string.group) + "\n"
				+ home.getString(R.string.tab_channel) + "\n", tabs.replaceAll("(?m)^\n", ""));
	}

	@Test
	public void topicFeedShowsTheJoinedGroupsTopicsAndOpensOne() throws Exception {
		Activity home = signedInHome("ben@example.com", "ben-pass");
		View feed = page(home, HomeTopicFragment.class);
		waitUntil(() -> text(feed).contains("本周电影：一部默片"));
		String shown = text(feed);
		assertTrue(shown, shown.contains("这个月你在读什么？"));
		// The feed must not show this title, so topics of groups outside this user's feed stay
		// out.
		assertFalse(shown, shown.contains("晒着太阳睡觉"));

		tapRow(list(feed, R.id.list), "本周电影：一部默片");
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals("com.talderex.group.app.TopicCommentActivity", open.getComponent().getClassName());
		// The started intent carries the Topic parcelable under topic_item; its id ties the tapped
		// row to seeded topic 3002.
		assertEquals("3002", ((com.talderex.model.group.Topic) open.getParcelableExtra("topic_item")).id);

		// 25 more: 27 in the feed, one page of 100 handed out 20 at a time, the last 7 on a short slice.
		for (int i = 1; i <= 25; i++) GroupApplication.getGroupApi().create("2001", "书单" + i, "");
		HomeTopicFragment fragment = (HomeTopicFragment) fragment(home, HomeTopicFragment.class);
		// One pull down reloads from the newest, then two pulls up page on; 27 titles afterwards
		// show that the pages were joined without gaps.
		pull(fragment, false);
		pull(fragment, true);
		pull(fragment, true);
		ListView list = list(feed, R.id.list);
		List<String> titles = new ArrayList<>();
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			titles.add(((WrappedTopic) list.getItemAtPosition(i)).topic.title);
		}
		assertEquals(titles.toString(), 27, titles.size());
		// A HashSet of the same size proves that no title appears twice across the pages.
		assertEquals(titles.toString(), 27, new HashSet<>(titles).size());
		assertTrue(titles.toString(), titles.contains("书单1") && titles.contains("这个月你在读什么？"));
	}

	/** A pull on the list, as the user's finger gives it (down: the newest; up: more), and the load it starts. */
	private static void pull(HomeTopicFragment feed, boolean up) {
		feed.startRefreshTask(up);
		// The fragment's private mSafeRefreshTask is read by reflection, and the load counts as
		// done once that field is null again.
		waitUntil(() -> ReflectionHelpers.getField(feed, "mSafeRefreshTask") == null);
	}

	@Test
	public void myGroupsListsTheManagedAndTheJoinedGroups() throws Exception {
		Activity home = signedInHome("ben@example.com", "ben-pass");
		View groups = page(home, HomeGroupFragment.class);
		waitUntil(() -> text(groups).contains("读书会") && text(groups).contains("电影之夜"));
		String shown = text(groups);
		// indexOf positions in the flattened text check the order: the managed group comes before
		// the joined_groups title, which comes before the joined group.
		assertTrue(shown, shown.indexOf("电影之夜") < shown.indexOf(home.getString(R.string.joined_groups)));
		assertTrue(shown, shown.indexOf(home.getString(R.string.joined_groups)) < shown.indexOf("读书会"));

		tapRow(list(groups, R.id.list), "读书会");
		Activity group = next(home);
		waitUntil(() -> screenText(group).contains("这个月你在读什么？"));
	}

	@Test
	public void channelsTabShowsEachChannelsTopicsAndOpensOne() throws Exception {
		Activity home = signedInHome("ben@example.com", "ben-pass");
		View channels = page(home, ChannelFragment.class);
		waitUntil(() -> text(channels.findViewById(R.id.channel_title_indicator)).contains("\u751f\u6d3b"));
		assertTrue(text(channels).contains("\u5168\u90e8\n\u6587\u5316\n\u751f\u6d3b"));
		// Channel pages are found by the name in their arg_channel argument, not by tab position,
		// so the check does not depend on tab order.
		View life = channelPage(home, "life");
		waitUntil(() -> text(life).contains("晒着太阳睡觉"));
		// The culture page must not show the life channel's topic, so each page holds only its own
		// channel's topics.
		assertFalse(text(channelPage(home, "culture")).contains("晒着太阳睡觉"));
		// One group in the channel: one slot of the group card shows, the other three stay hidden.
		waitUntil(() -> life.findViewById(R.id.shown_group_1) != null && life.findViewById(R.id.shown_group_1).isShown());
		for (int slot : new int[] {R.id.shown_group_2, R.id.shown_group_3, R.id.shown_group_4}) {
			// INVISIBLE rather than GONE is asserted, so the empty slots still take their space in
			// the card.
			assertEquals(View.INVISIBLE, life.findViewById(slot).getVisibility());
		}

		tapRow(list(life, R.id.list), "晒着太阳睡觉");
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals("com.talderex.group.app.TopicCommentActivity", open.getComponent().getClassName());
		assertEquals("3003", ((com.talderex.model.group.Topic) open.getParcelableExtra("topic_item")).id);
	}

	private static View channelPage(Activity home, String name) {
		for (Fragment f : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
			if (f instanceof ChannelPageFragment
					&& name.equals(((Channel) f.getArguments().getParcelable("arg_channel")).name)) return f.getView();
		}
		throw new AssertionError(name + " not shown");
	}

	/** Opens the profile pop-up from the home's action bar and taps the entry: the screen it starts. */
	private static Intent popupEntry(Activity home, int entry) {
		shadowOf(home).clickMenuItem(BaseActivity.MENU_ID_PROFILE);
		// The pop-up is a PopupWindow, not an activity, so it is reached through the application
		// shadow's latest popup window; each call opens it again before tapping the entry.
		shadowOf(GroupApplication.getGroupApplication()).getLatestPopupWindow().getContentView()
				.findViewById(entry).performClick();
		// Only the intent is returned; callers that need the screen start it themselves with
		// startIntent.
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void profilePopUpShowsTheUsersCountsAndItsEntriesOpenTheirScreens() throws Exception {
		Activity home = signedInHome("chen@example.com", "chen-pass");
		shadowOf(home).clickMenuItem(BaseActivity.MENU_ID_PROFILE);
		View popup = shadowOf(GroupApplication.getGroupApplication()).getLatestPopupWindow().getContentView();
		waitUntil(() -> "1".contentEquals(((TextView) popup.findViewById(R.id.tv_post_count)).getText())
				&& "1".contentEquals(((TextView) popup.findViewById(R.id.tv_reply_count)).getText()));
		assertEquals("0", ((TextView) popup.findViewById(R.id.tv_like_count)).getText().toString());
		assertTrue(text(popup).contains("Chen Yu\n" + home.getString(R.string.user_local) + "成都"));

		Activity posts = startIntent(popupEntry(home, R.id.layout_post));
		waitUntil(() -> screenText(posts).contains("晒着太阳睡觉"));
		Activity replies = startIntent(popupEntry(home, R.id.layout_reply));
		waitUntil(() -> screenText(replies).contains("本周电影：一部默片"));
		Activity likes = startIntent(popupEntry(home, R.id.layout_like));
		waitUntil(() -> screenText(likes).contains(home.getString(R.string.empty_fav_topics)));
		// The recent-open entry is checked only by its type extra, 28.
		assertEquals(28, popupEntry(home, R.id.tv_recent_open).getIntExtra("type", 0));
		assertEquals("com.talderex.group.app.SearchActivity", popupEntry(home, R.id.tv_search).getComponent().getClassName());
		assertEquals("com.talderex.group.app.SettingActivity", popupEntry(home, R.id.tv_setting).getComponent().getClassName());
		assertEquals("com.talderex.group.app.AppRecommendActivity",
				popupEntry(home, R.id.tv_app_recommend).getComponent().getClassName());
	}

	@Test
	public void userWithoutGroupsIsOfferedTheGroupsWorthJoining() throws Exception {
		Activity home = signedInHome("dan@example.com", "dan-pass");
		View feed = page(home, HomeTopicFragment.class);
		// With no joined group, the feed shows the empty_no_joined_group text and two buttons:
		// btn_empty1 starts SearchActivity and btn_empty2 opens the recommended list.
		waitUntil(() -> text(feed).contains(home.getString(R.string.empty_no_joined_group)));
		feed.findViewById(R.id.btn_empty1).performClick();
		assertEquals("com.talderex.group.app.SearchActivity", shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		feed.findViewById(R.id.btn_empty2).performClick();
		Activity recommended = next(home);
		assertEquals(RecommendGroupListActivity.class, recommended.getClass());
		waitUntil(() -> screenText(recommended).contains("猫咪照片"));
		assertTrue(screenText(recommended).contains("读书会") && screenText(recommended).contains("电影之夜"));
		// tapText climbs to the clickable ancestor of the group's name in the recommended list,
		// and that click opens the group screen.
		tapText(recommended.getWindow().getDecorView(), "猫咪照片");
		Activity group = next(recommended);
		waitUntil(() -> screenText(group).contains("猫的照片，加入前需要审核。"));
	}

	@Test
	public void signedOutStartPrefetchesTheGuessedGroupsAndTheNextStartKeepsThem() {
		GroupApplication app = GroupApplication.getGroupApplication();
		next(launch());
		// A signed-out start fills the guessed-groups cache by itself; its JSON text must name two
		// seeded groups and not the third.
		waitUntil(() -> FileCache.getString(app, "fc_guess_groups_unlogin") != null);
		String guessed = FileCache.getString(app, "fc_guess_groups_unlogin");
		assertTrue(guessed, guessed.contains("读书会") && guessed.contains("电影之夜") && !guessed.contains("猫咪照片"));

		String earlier = "{\"groups\":[]}";
		// The cache is overwritten with a recognisable value and the channel cache is deleted. The
		// channel cache reappearing shows that the second start has run its loads, and the
		// unchanged guess entry shows that an entry still cached is not fetched again.
		FileCache.set(app, "fc_guess_groups_unlogin", earlier, 3600);
		FileCache.delete(app, "fc_key_channel");
		next(launch());
		waitUntil(() -> FileCache.getString(app, "fc_key_channel") != null);
		assertEquals(earlier, FileCache.getString(app, "fc_guess_groups_unlogin"));
	}

	@Test
	public void channelsShowFromTheFileCacheWhenTheServiceIsOutOfReach() throws Exception {
		GroupApplication app = GroupApplication.getGroupApplication();
		signedInHome("ben@example.com", "ben-pass");
		// The channel list must be in the file cache before the service is cut off, or the offline
		// start would have nothing to show.
		waitUntil(() -> FileCache.getString(app, "fc_key_channel") != null);

		// Nothing listens on port 1 of the loopback address, so every request fails; the finally
		// block points the app back at the stub server so later tests still reach it.
		System.setProperty("talderex.base_url", "http://127.0.0.1:1");
		try {
			CacheUtils.getInstance().clearAll(); // the process starts again
			// Re-running onCreate rebuilds the application state after the memory cache was
			// cleared, so the channels can only come from the file cache.
			app.onCreate();
			Activity home = next(launch());
			View strip = page(home, ChannelFragment.class).findViewById(R.id.channel_title_indicator);
			waitUntil(() -> text(strip).contains("\u5168\u90e8\n\u6587\u5316\n\u751f\u6d3b"));
		} finally {
			System.setProperty("talderex.base_url", server.baseUrl());
		}
	}

	@Test
	public void signingInASecondAccountWithTheHomeOpenOpensOneHome() throws Exception {
		Activity home = signedInHome("ava@example.com", "ava-pass");
		Activity settings = startIntent(popupEntry(home, R.id.tv_setting));
		settings.findViewById(R.id.setting_account).performClick();
		Activity accounts = next(settings);
		shadowOf(accounts).clickMenuItem(3); // add an account
		FragmentManager fm = ((FragmentActivity) accounts).getSupportFragmentManager();
		// The login DialogFragment is committed as a pending transaction;
		// executePendingTransactions runs it so findFragmentByTag does not return null.
		fm.executePendingTransactions();
		Dialog login = ((DialogFragment) fm.findFragmentByTag("login")).getDialog();
		((EditText) login.findViewById(R.id.name)).setText("ben@example.com");
		((EditText) login.findViewById(R.id.password)).setText("ben-pass");
		login.findViewById(R.id.btn_login).performClick();

		// One task at a time, and a bounded number of them: the screens must settle by themselves.
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Runs main-looper tasks one at a time and sleeps 20 ms whenever the looper is idle,
		// stopping once the old home is finishing and nothing is queued; the cap of 500 rounds
		// bounds the sleeping at 500 × 20 ms = 10 s.
		for (int i = 0; i < 500 && !(home.isFinishing() && main.isIdle()); i++) {
			if (main.isIdle()) Thread.sleep(20);
			else main.runOneTask();
		}
		assertEquals(HomeActivity.class.getName(), shadowOf(accounts).getNextStartedActivity().getComponent().getClassName());
		int homes = 0;
		// getNextStartedActivity removes one intent per call, so the loop drains every intent the
		// old home started and counts those for HomeActivity; exactly one is allowed.
		for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; ) {
			if (HomeActivity.class.getName().equals(i.getComponent().getClassName())) homes++;
		}
		assertEquals(1, homes);
		// The session read through the old home must report user id 1002 after the switch.
		assertEquals(1002, Session.get(home).userId);
	}
}
