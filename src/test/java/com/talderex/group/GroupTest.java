/*
 * Exercises the group screen end to end. It is opened from the home's groups tab, from a
 * doubangroup link or from a launcher shortcut, then its topics are paged, the user joins,
 * requests to join and quits, and the description and member screens are checked. Helpers follow
 * one pattern: tap, then wait for a toast, a view state or screen text, because each result
 * arrives after an asynchronous service call. Changes made through the group API or the UI are
 * then checked on the home's groups tab after a refresh, so the tests depend on the seeded users
 * and groups of the local service.
 */
package com.talderex.group;

import static com.talderex.group.HomeTest.list;
import static com.talderex.group.HomeTest.page;
import static com.talderex.group.HomeTest.signedInHome;
import static com.talderex.group.HomeTest.tapRow;
import static com.talderex.group.HomeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talderex.group.app.GroupDescActivity;
import com.talderex.group.app.GroupTopicsActivity;
import com.talderex.group.app.MemberActivity;
import com.talderex.group.fragment.HomeGroupFragment;
import com.talderex.group.support.PullToRefresh.ListBaseFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class GroupTest extends AppTestBase {

	/** From the home's groups tab: the group's screen, once its topics are shown. */
	private static Activity openFromHome(Activity home, int list, String group, String topic) {
		// The groups tab's R.id.list is a pull-to-refresh wrapper whose inner ListView holds the
		// rows, while other ids such as lv_manage_group are plain ListViews found directly; tapRow
		// waits for the group's name before it taps.
		tapRow(list == R.id.list ? list(page(home, HomeGroupFragment.class), list)
				: (ListView) page(home, HomeGroupFragment.class).findViewById(list), group);
		Activity screen = next(home);
		waitUntil(() -> screenText(screen).contains(topic));
		return screen;
	}

	/** A link to the group, as tapped in another app: the group's screen once its header shows. */
	private static Activity openLink(String uri) {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		GroupApplication app = GroupApplication.getGroupApplication();
		// The VIEW intent is resolved through the package manager to the activity that declares
		// the link, and made explicit so startIntent launches that class as a tap in another app
		// would.
		link.setComponent(new ComponentName(app, app.getPackageManager().resolveActivity(link, 0).activityInfo.name));
		Activity screen = startIntent(link);
		waitUntil(() -> screen.findViewById(R.id.group_name) != null);
		return screen;
	}

	private static void tapPositive() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted, so the dialog's callback has
		// started before the caller waits for its toast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitForToast(int text) {
		String shown = GroupApplication.getGroupApplication().getString(text);
		waitUntil(() -> shown.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void chooseMore(Activity group, int item) {
		group.findViewById(R.id.iv_group_more).performClick();
		// Opens the group's overflow dialog and picks an entry by position; the tests below use 0
		// as quit and 1 as add-shortcut.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** The user pulls the home's groups tab down: the tab's view. */
	private static View refreshGroups(Activity home) {
		((ListBaseFragment<?>) HomeTest.fragment(home, HomeGroupFragment.class)).startRefreshTask(false);
		// startRefreshTask(false) is the same refresh a pull down starts; callers then poll the
		// returned view, because the reload finishes later.
		return page(home, HomeGroupFragment.class);
	}

	@Test
	public void groupShowsItsTopicsTwentyAtATimeAndMoreWhenPulledUp() throws Exception {
		Activity home = signedInHome("ben@example.com", "ben-pass");
		// 24 topics are created in group 2002 before it opens, so the first page must stop at 20
		// and the load-more call must bring the rest.
		for (int i = 1; i <= 24; i++) GroupApplication.getGroupApi().create("2002", "Week " + i, "A film.");
		Activity group = openFromHome(home, R.id.lv_manage_group, "电影之夜", "电影之夜\nWeek ");
		ListView topics = ((PullToRefreshListView) group.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
		// The adapter also counts header and footer views, so they are subtracted to count topic
		// rows only.
		int rows = topics.getAdapter().getCount() - topics.getHeaderViewsCount() - topics.getFooterViewsCount();
		assertEquals(20, rows);

		((GroupTopicsActivity) group).onMore();
		// 25 rows, one more than the 24 created here, are expected once the second page has
		// arrived.
		waitUntil(() -> topics.getAdapter().getCount() - topics.getHeaderViewsCount() - topics.getFooterViewsCount() == 25);
	}

	@Test
	public void joiningAndQuittingAGroupShowOnTheHomesGroupsTab() throws Exception {
		Activity home = signedInHome("chen@example.com", "chen-pass");
		waitUntil(() -> text(page(home, HomeGroupFragment.class)).contains("电影之夜"));
		Activity group = openLink("doubangroup://group/2001");
		waitUntil(() -> group.findViewById(R.id.btn_join_group).getVisibility() == View.VISIBLE);

		group.findViewById(R.id.btn_join_group).performClick();
		waitForToast(R.string.join_group_success);
		// Joining hides the join button; the home tab shows the change only after refreshGroups
		// reloads it.
		assertEquals(View.GONE, group.findViewById(R.id.btn_join_group).getVisibility());
		View groups = refreshGroups(home);
		waitUntil(() -> text(groups).contains("读书会"));

		chooseMore(group, 0);
		// Quitting asks for confirmation, so the positive button must be tapped before the success
		// toast appears; afterwards the join button is visible again.
		tapPositive();
		waitForToast(R.string.quit_group_success);
		assertEquals(View.VISIBLE, group.findViewById(R.id.btn_join_group).getVisibility());
		refreshGroups(home);
		waitUntil(() -> !text(groups).contains("读书会"));
	}

	@Test
	public void aFirstJoinedGroupShowsUnderTheJoinedGroupsTitle() throws Exception {
		Activity home = signedInHome("dan@example.com", "dan-pass");
		View groups = refreshGroups(home);
		// A GONE joined-groups title means this user has no joined group yet; after the join and a
		// refresh, the title's text is among the tab's shown texts.
		waitUntil(() -> groups.findViewById(R.id.tv_joined_group).getVisibility() == View.GONE);
		Activity group = openLink("doubangroup://group/2001");
		waitUntil(() -> group.findViewById(R.id.btn_join_group).getVisibility() == View.VISIBLE);
		group.findViewById(R.id.btn_join_group).performClick();
		waitForToast(R.string.join_group_success);

		refreshGroups(home);
		waitUntil(() -> text(groups).contains("读书会"));
		assertTrue(text(groups).contains(home.getString(R.string.joined_groups)));
	}

	@Test
	public void aRequestToJoinNeedsAReasonAndAnAdminCannotQuit() throws Exception {
		Activity home = signedInHome("ben@example.com", "ben-pass");
		Activity cats = openLink("doubangroup://group/2003");
		// text() ends each TextView with a newline, so the button label compared here is
		// join_review followed by "\n".
		waitUntil(() -> text(cats.findViewById(R.id.btn_join_group)).equals(cats.getString(R.string.join_review) + "\n"));
		cats.findViewById(R.id.btn_join_group).performClick();
		// Confirming with the reason field empty only shows the toast; the second attempt types
		// into the dialog's R.id.reason before it confirms.
		tapPositive();
		assertEquals(cats.getString(R.string.request_reason_can_not_be_empty), ShadowToast.getTextOfLatestToast());

		cats.findViewById(R.id.btn_join_group).performClick();
		AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) reason.findViewById(R.id.reason)).setText("I have two cats.");
		tapPositive();
		waitForToast(R.string.request_join_group_success);
		// After a request the join button stays visible, unlike after a direct join, where it goes
		// GONE.
		assertEquals(View.VISIBLE, cats.findViewById(R.id.btn_join_group).getVisibility());

		Activity film = openFromHome(home, R.id.lv_manage_group, "电影之夜", "电影之夜\n");
		chooseMore(film, 0);
		// For a group this user manages, entry 0 shows quit_group_failed at once, with no
		// confirmation tapped.
		assertEquals(film.getString(R.string.quit_group_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theShortcutReopensTheGroup() throws Exception {
		Activity home = signedInHome("ben@example.com", "ben-pass");
		Activity group = openFromHome(home, R.id.list, "读书会", "这个月你在读什么？");
		chooseMore(group, 1);

		Intent shortcut = null;
		// The last INSTALL_SHORTCUT broadcast is kept; if none was sent, shortcut stays null and
		// the next line throws a NullPointerException.
		for (Intent i : shadowOf(GroupApplication.getGroupApplication()).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) shortcut = i;
		}
		assertEquals("读书会", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// The shortcut's EXTRA_SHORTCUT_INTENT is started as the launcher would start it, and must
		// lead back to the same group's header and topic.
		Activity reopened = startIntent((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
		waitUntil(() -> screenText(reopened).contains("读书会\n这个月你在读什么？"));
	}

	@Test
	public void descriptionAndMembersShowTheGroupsDetails() throws Exception {
		Activity home = signedInHome("ben@example.com", "ben-pass");
		Activity group = openFromHome(home, R.id.list, "读书会", "这个月你在读什么？");
		group.findViewById(R.id.rl_group_desc).performClick();
		Activity desc = next(group);
		assertEquals(GroupDescActivity.class, desc.getClass());
		String shown = screenText(desc);
		assertTrue(shown, shown.contains("读书会") && shown.contains("2012-03-01") && shown.contains("Ava Lin")
				&& shown.contains("一起读书，一起聊书。"));

		group.findViewById(R.id.rl_group_member).performClick();
		Activity members = next(group);
		assertEquals(MemberActivity.class, members.getClass());
		waitUntil(() -> screenText(members).contains("Ben Zhou"));
		// startsWith pins the order of the list: each seeded heading followed by its names, with
		// Ava Lin in every section and Ben Zhou last.
		assertTrue(screenText(members), screenText(members).startsWith(members.getString(R.string.member_owner)
				+ "\nAva Lin\n管理员\nAva Lin\n成员\nAva Lin\nBen Zhou\n"));
	}
}
