/*
 * Drives topic screens end to end against the test server. The tests cover paging, author-only
 * replies, deletes, reports, locks, posting with a picture, replies with quotes and the profile's
 * topic lists. Setup goes straight through the shared Api: as switches the session to a seeded
 * user so that others' topics and comments can be made, and signIn also stores the account so the
 * app starts signed in. The remaining helpers find rows by their visible text, answer choice
 * dialogs and hand a finished screen's result back to the screen that started it.
 */
package com.talderex.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talderex.api.scope.group.GroupApi;
import com.talderex.group.app.HomeActivity;
import com.talderex.group.app.TopicCommentActivity;
import com.talderex.group.app.TopicListActivity;
import com.talderex.group.app.photo.PhotoPagerActivity;
import com.talderex.group.fragment.HomeGroupFragment;
import com.talderex.group.model.Comment;
import com.talderex.group.utils.Utils;
import com.talderex.model.Session;
import com.talderex.model.group.Topic;
import com.talderex.model.group.User;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The topic jobs: reading, liking, deleting, reporting, locking, posting, replying, the user's lists. */
public class TopicTest extends AppTestBase {
	/**
	 * READING is the topic whose like flag is read back as topic 3001, and FILM the one whose
	 * comment count is read as topic 3002.
	 */
	private static final String READING = "这个月你在读什么？", FILM = "本周电影：一部默片";

	private static GroupApplication app() {
		return GroupApplication.getGroupApplication();
	}

	private static GroupApi api() {
		return GroupApplication.getGroupApi();
	}

	/** Makes the app's Api act for this seeded user (to set up what others posted). */
	private static void as(String name) throws Exception {
		// Logs in with the address and password derived from the name and sets that session on the
		// shared Api, so every later api() call acts as that user.
		GroupApplication.getApi().setSession(GroupApplication.getApi().login(name + "@example.com", name + "-pass"));
	}

	/** Signs in through the app's Api and stores the account as the sign-in dialog does. */
	private static void signIn(String name) throws Exception {
		// After as, the user is fetched by id, written under the screen_user preference and into
		// the database, and the session is saved, so home() finds a signed-in app.
		as(name);
		Session session = GroupApplication.getApi().getSession();
		User user = api().get(String.valueOf(session.userId));
		Utils.setString(app(), "screen_user", user.jsonString());
		app().getDB().saveUser(user.id, user.jsonString());
		session.save(app());
	}

	/** Taps the row, in the innermost shown list under {@code root}, whose texts contain {@code text}. */
	private static boolean tapRow(View root, String text) {
		// Children are searched first, so a list nested inside a shown list wins over its parent,
		// and the first hit ends the search.
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) if (tapRow(((ViewGroup) root).getChildAt(i), text)) return true;
		}
		// Only shown lists count, which skips lists on pages or tabs that are not visible.
		if (root instanceof AbsListView && root.isShown()) {
			AbsListView list = (AbsListView) root;
			for (int i = 0; i < list.getChildCount(); i++) {
				// Only laid-out child views are searched; the adapter position is the first
				// visible position plus the child index. performItemClick's result is returned,
				// and it is false when no click listener ran, so a waiting caller tries again.
				if (texts(list.getChildAt(i)).contains(text)) return list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
			}
		}
		return false;
	}

	private static String texts(View v) {
		// Collects every TextView's text below v, depth first, each followed by a newline.
		StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	private static Activity home() {
		// The launcher's next screen must be the signed-in home, so signIn has to run first.
		Activity home = next(launch());
		assertEquals(HomeActivity.class, home.getClass());
		return home;
	}

	/** Taps the topic with this title on a list screen and returns the topic screen once it shows the topic. */
	private static Activity open(Activity from, String title) {
		// The tap is retried until a shown list has loaded a row with this title.
		waitUntil(() -> tapRow(from.getWindow().getDecorView(), title));
		Activity topic = next(from);
		assertEquals(TopicCommentActivity.class, topic.getClass());
		// The topic screen counts as open once its comment list has an adapter.
		waitUntil(() -> list(topic).getAdapter() != null);
		return topic;
	}

	private static ListView list(Activity topic) {
		// The pull-to-refresh wrapper holds the real ListView that the adapter is set on.
		return ((PullToRefreshListView) topic.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
	}

	/** The comments that the topic's list holds, in order. */
	private static List<Comment> comments(Activity topic) {
		List<Comment> out = new ArrayList<>();
		ListAdapter a = list(topic).getAdapter();
		// Walks the adapter, not the visible children, and keeps only Comment items, so other rows
		// are skipped; with no adapter the list is empty.
		for (int i = 0; a != null && i < a.getCount(); i++) if (a.getItem(i) instanceof Comment) out.add((Comment) a.getItem(i));
		return out;
	}

	private static List<String> commentTexts(Activity topic) {
		List<String> out = new ArrayList<>();
		for (Comment c : comments(topic)) out.add(c.text);
		return out;
	}

	/** The row of the comment showing this text. */
	private static View row(Activity topic, String text) {
		ListView list = list(topic);
		// Only laid-out rows are searched, so the comment must be on screen; no match fails the
		// test.
		for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
		throw new AssertionError(text + " not shown");
	}

	/** Picks item {@code which} in the single-choice dialog that opens, and confirms it. */
	private static void choose(int which) {
		// Waits until the latest dialog is a showing AlertDialog with a list, since the dialog may
		// still be opening.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Position and id are both which, and the positive button then confirms the pick; with
		// choose(1), the second item is picked.
		d.getListView().performItemClick(null, which, which);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Long-presses the comment showing this text, picks delete and confirms it with the first reason. */
	private static void deleteWithTheFirstReason(Activity topic, String text) {
		// The long press opens a dialog whose text2 view is clicked; the next dialog's positive
		// button then leads to the reason list.
		row(topic, text).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(android.R.id.text2).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		choose(0);
	}

	/** Starts the screen {@code from} opened for a result, lets {@code act} finish it, and hands its result back. */
	private static void forResult(Activity from, Consumer<Activity> act) {
		// act must finish the screen; the result code and data it set are then delivered to from,
		// together with the intent that started it.
		Activity to = next(from);
		act.accept(to);
		waitUntil(to::isFinishing);
		shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
	}

	private static void send(Activity reply, String text) {
		((TextView) reply.findViewById(android.R.id.text2)).setText(text);
		// Menu item 1 of the reply screen sends the text.
		shadowOf(reply).clickMenuItem(1);
	}

	/** Taps an entry of the home's profile pop-up and returns the topic list it opens. */
	private static Activity profileEntry(Activity home, int entry) {
		shadowOf(home).clickMenuItem(BaseActivity.MENU_ID_PROFILE);
		// The pop-up is read as the application's latest window, so the menu click must come
		// first.
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
		Activity list = next(home);
		assertEquals(TopicListActivity.class, list.getClass());
		return list;
	}

	/** The topic as the server now gives it. */
	private static Topic stored(String id) {
		try {
			// Checked Api exceptions are wrapped so the method works inside lambdas and plain
			// asserts.
			return api().getTopic(id);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void toast(Activity on, int text) {
		// Waits for the latest toast to equal the resource string, since it may arrive after a
		// request.
		waitUntil(() -> on.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Calls a method of the object that a page reaches through the web view's JavaScript interface. */
	private static Object page(WebView view, String method, String... args) throws Exception {
		Object js = shadowOf(view).getJavascriptInterface("group");
		// The object registered as "group" is reached by reflection; with no args a no-argument
		// method is looked up, otherwise one taking a single String. getMethod finds only public
		// methods, and setAccessible allows calling one declared on a non-public class.
		Method m = js.getClass().getMethod(method, args.length == 0 ? new Class<?>[0] : new Class<?>[] {String.class});
		m.setAccessible(true);
		return m.invoke(js, (Object[]) args);
	}

	@Test
	public void readsALongTopicPageByPageAndTheAuthorsRepliesAlone() throws Exception {
		as("ben");
		// One author comment plus 21 replies make 22 comments: 20 on page 1 and 2 on page 2, so
		// the label reads 1 / 2.
		String id = api().create("2001", "A long thread", "Reply below.").topic.id;
		api().addComment(id, "From the author", null);
		signIn("ava");
		for (int i = 1; i <= 21; i++) api().addComment(id, "Reply " + i, null);

		Activity topic = open(home(), "A long thread");
		waitUntil(() -> commentTexts(topic).size() == 20);
		// The author's own reply comes first on page one.
		assertEquals("From the author", commentTexts(topic).get(0));
		String shown = screenText(topic);
		assertTrue(shown, shown.contains("读书会") && shown.contains("1 / 2"));

		topic.findViewById(R.id.nextPage).performClick();
		waitUntil(() -> commentTexts(topic).size() == 2);
		// Page two holds comments 21 and 22, which are Reply 20 and Reply 21 because the author's
		// comment took the first place.
		assertEquals(List.of("Reply 20", "Reply 21"), commentTexts(topic));
		assertTrue(screenText(topic).contains("2 / 2"));

		// Author-only mode leaves just the author's single comment.
		shadowOf(topic).clickMenuItem(R.id.menu_only);
		waitUntil(() -> commentTexts(topic).size() == 1);
		assertEquals("From the author", commentTexts(topic).get(0));
	}

	@Test
	public void aPageShortenedByADeleteStillMovesOnAWholePageAndAFailedMoveKeepsThePageOnScreen() throws Exception {
		as("ben");
		String id = api().create("2001", "A very long thread", "Reply below.").topic.id;
		as("ava");
		// 105 replies make six pages of 20: page p starts at Reply 20p−19, so page 5 shows Reply
		// 81 to 100 and page 6 Reply 101 to 105.
		for (int i = 1; i <= 105; i++) api().addComment(id, "Reply " + i, null);
		signIn("ben");
		Activity topic = open(home(), "A very long thread");
		for (int page = 2; page <= 5; page++) {
			String first = "Reply " + (page * 20 - 19);
			topic.findViewById(R.id.nextPage).performClick();
			waitUntil(() -> commentTexts(topic).size() == 20 && commentTexts(topic).get(0).equals(first));
		}

		// Deleting Reply 81 leaves 104 comments and 19 rows on page 5. The next page must still
		// start at offset 100, which is now Reply 102, giving Reply 102 to 105 and a count of 6 /
		// 6.
		deleteWithTheFirstReason(topic, "Reply 81");
		waitUntil(() -> commentTexts(topic).size() == 19);
		topic.findViewById(R.id.nextPage).performClick();
		waitUntil(() -> screenText(topic).contains("6 / 6"));
		waitUntil(() -> commentTexts(topic).equals(List.of("Reply 102", "Reply 103", "Reply 104", "Reply 105")));

		// With the server down, the lastPage request fails with the no-network toast and the label
		// stays at 6 / 6.
		whileServerDown(() -> {
			topic.findViewById(R.id.lastPage).performClick();
			toast(topic, R.string.error_no_net);
			waitUntil(() -> screenText(topic).contains("6 / 6"));
		});
	}

	@Test
	public void aTopicOpenedByItsIdWaitsForItBeforeARefreshAndOpensAtAReply() throws Exception {
		// The screen gets only a topic id, so it must load the topic before anything else.
		Intent byId = new Intent(app(), TopicCommentActivity.class).putExtra("topic_id", "3001");
		// With the server down, a refresh cannot load the topic, so the screen shows the failure
		// toast and finishes.
		whileServerDown(() -> {
			Activity unreachable = startIntent(byId);
			shadowOf(unreachable).clickMenuItem(R.id.menu_refresh);
			toast(unreachable, R.string.get_topic_failed);
			assertTrue(unreachable.isFinishing());
		});

		signIn("ben");
		// Opened with these extras, the screen must show the expected comment among those loaded
		// and stay open.
		Activity topic = startIntent(byId.putExtra("notif_start", 0).putExtra("ref_comment_id", "4002"));
		waitUntil(() -> commentTexts(topic).contains("一本茶的简史。"));
		assertFalse(topic.isFinishing());
	}

	@Test
	public void likeThenUnlikeATopic() throws Exception {
		signIn("ava");
		Activity topic = open(home(), READING);

		// Each menu action is confirmed by its toast and then checked against the topic as the
		// server stores it.
		shadowOf(topic).clickMenuItem(R.id.menu_liked);
		toast(topic, R.string.liked_success);
		assertTrue(stored("3001").liked);

		shadowOf(topic).clickMenuItem(R.id.menu_remove_liked);
		toast(topic, R.string.remove_liked_success);
		assertFalse(stored("3001").liked);
	}

	@Test
	public void topicAuthorDeletesACommentAndAdminDeletesATopicBanningItsAuthor() throws Exception {
		as("chen");
		// Another user posts in group 2002 for the signed-in user to delete from the list.
		api().create("2002", "Spoilers ahead", "The butler did it.");
		signIn("ben");
		Activity home = home();
		Activity own = open(home, FILM);
		waitUntil(() -> commentTexts(own).contains("我会去的。"));

		// Deleting the only comment of FILM must bring the server's count for 3002 to 0.
		deleteWithTheFirstReason(own, "我会去的。");
		waitUntil(() -> commentTexts(own).isEmpty());
		assertEquals(0, stored("3002").commentsCount);
		own.finish();

		Activity theirs = open(home, "Spoilers ahead");
		shadowOf(theirs).clickMenuItem(R.id.menu_delete);
		// Delete-and-forbid is used with the second reason. The server's delete_and_ban record
		// keeps the reason text, and afterwards neither the topic nor user 1003 remains in group
		// 2002.
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_and_forbid).performClick();
		choose(1);
		waitUntil(theirs::isFinishing);
		assertEquals("跑题", server.records("delete_and_ban").get(0).get("reason"));
		assertTrue(api().getGroupTopics("2002", 0, 20).topics.stream().noneMatch(t -> "Spoilers ahead".equals(t.title)));
		assertTrue(api().getGroupMembers("2002", 0, 20).users.stream().noneMatch(u -> "1003".equals(u.id)));
	}

	@Test
	public void reportATopicWithAChosenReason() throws Exception {
		signIn("ava");
		Activity topic = open(home(), READING);

		shadowOf(topic).clickMenuItem(R.id.menu_report);
		choose(1);

		toast(topic, R.string.report_success);
		// The report sends the picked position plus one: choose(1) gives "2".
		assertEquals("2", server.records("report_topic").get(0).get("reason"));
	}

	@Test
	public void adminLocksATopicRepliesAreRefusedThenUnlocks() throws Exception {
		as("ben");
		String id = api().create("2001", "Heated debate", "Keep it civil.").topic.id;
		signIn("ava");
		Activity topic = open(home(), "Heated debate");

		// Locking is checked on the server; while the topic is locked, the add-reply action is
		// refused with a toast and starts no screen.
		shadowOf(topic).clickMenuItem(R.id.menu_lock);
		toast(topic, R.string.operate_success);
		assertTrue(stored(id).locked);

		shadowOf(topic).clickMenuItem(R.id.menu_add);
		assertEquals(topic.getString(R.string.error_topic_locked), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(topic).getNextStartedActivity());

		shadowOf(topic).clickMenuItem(R.id.menu_unlock);
		// No toast is checked for unlocking, so the server is polled until the flag clears.
		waitUntil(() -> !stored(id).locked);
	}

	@Test
	public void newTopicWithAPictureShowsInItsGroupAndOpensWithIt() throws Exception {
		signIn("ava");
		Activity home = home();
		((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
		View groupTab = HomeTest.page(home, HomeGroupFragment.class);
		waitUntil(() -> tapRow(groupTab, "读书会"));
		Activity group = next(home);
		waitUntil(() -> group.findViewById(R.id.iv_send_new_topic).isShown());
		group.findViewById(R.id.iv_send_new_topic).performClick();

		// A 64 by 48 JPEG is written to the cache directory and later returned as the gallery
		// pick.
		File picture = new File(app().getCacheDir(), "desk.jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		forResult(group, post -> {
			((TextView) post.findViewById(R.id.newTopicTitle)).setText("My desk");
			((TextView) post.findViewById(android.R.id.text2)).setText("Books on it.");
			shadowOf(post).clickMenuItem(3); // the gallery
			Intent pick = shadowOf(post).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			// The picked file's Uri is handed back as the result of the ACTION_PICK request.
			shadowOf(post).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

			// In its browser the picture is turned, replaced from the gallery, and the new one turned once.
			post.findViewById(android.R.id.icon).performClick();
			Activity browser = next(post);
			browser.findViewById(R.id.btn_edit).performClick();
			browser.findViewById(R.id.btn_rotate_right).performClick();
			browser.findViewById(R.id.btn_replace_from_gallery).performClick();
			Intent replace = shadowOf(browser).getNextStartedActivityForResult().intent;
			shadowOf(browser).receiveResult(replace, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
			browser.findViewById(R.id.btn_rotate_right).performClick();
			// The file read is the working copy group_tmp0.jpg in the app's external data folder;
			// one right turn makes 64 by 48 into 48 by 64.
			Bitmap turned = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(),
					"Android/data/" + app().getPackageName() + "/group_tmp0.jpg").getPath());
			assertEquals(48, turned.getWidth());
			assertEquals(64, turned.getHeight());
			// Item 1 posts, and forResult then waits for the post screen to finish.
			shadowOf(post).clickMenuItem(1);
		});

		Activity topic = open(group, "My desk");
		// The first topic of group 2001 must be the one just posted.
		Topic posted = api().getGroupTopics("2001", 0, 1).topics.get(0);
		assertEquals("My desk", posted.title);
		String photo = posted.photos.get(0).alt;
		// The photo's alt holds an address that must serve a non-empty body.
		assertTrue(new URL(photo).openStream().readAllBytes().length > 0);
		WebView body = (WebView) topic.findViewById(R.id.container);
		// The body is a bundled HTML page whose script must call getContent and showImage on the
		// group interface, which page then calls directly.
		assertEquals("file:///android_asset/topic.html", shadowOf(body).getLastLoadedUrl());
		String html = new String(topic.getAssets().open("topic.js").readAllBytes(), "UTF-8");
		assertTrue(html.contains("group.getContent()") && html.contains("group.showImage(img.id)"));
		String content = (String) page(body, "getContent");
		// The content must mark the first picture as img0 with the photo address as its alt.
		assertTrue(content, content.contains("id=\"img0\"") && content.contains("alt=\"" + photo + "\""));
		page(body, "showImage", "img0"); // what the page calls on a tap on the picture
		assertEquals(PhotoPagerActivity.class.getName(), shadowOf(topic).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void replyToATopicAndQuoteAComment() throws Exception {
		signIn("ava");
		Activity topic = open(home(), READING);
		waitUntil(() -> commentTexts(topic).contains("一本茶的简史。"));

		shadowOf(topic).clickMenuItem(R.id.menu_add);
		forResult(topic, reply -> {
			send(reply, "");
			// An empty reply is refused with a toast, and the screen stays open for the second
			// send.
			assertEquals(reply.getString(R.string.post_null), ShadowToast.getTextOfLatestToast());
			assertFalse(reply.isFinishing());
			send(reply, "Count me in.");
		});
		// forResult has already delivered the result, so the new comment is checked without
		// waiting.
		assertTrue(commentTexts(topic).contains("Count me in."));

		row(topic, "一本茶的简史。").findViewById(R.id.iv_comment_reply).performClick();
		forResult(topic, reply -> {
			// The reply screen shows the quoted comment's author and text before the reply is
			// sent.
			assertTrue(screenText(reply).contains("Ben Zhou：一本茶的简史。"));
			send(reply, "Which one?");
			dialogClosesWhenRecreated(reply, "post");
		});
		// The last comment must quote the tapped one, and the server then holds 4 comments for
		// topic 3001.
		Comment quoting = comments(topic).get(comments(topic).size() - 1);
		assertEquals("Which one?", quoting.text);
		assertEquals("一本茶的简史。", quoting.quoteComment.text);
		assertEquals(4, api().getComments("3001", 0, 20).comments.size());
	}

	@Test
	public void theUsersRepliedLikedAndOwnTopicLists() throws Exception {
		signIn("ava");
		Activity home = home();

		// Each profile entry opens a TopicListActivity: the replied and posted lists show READING
		// but not FILM, and the liked list FILM but not READING.
		Activity replied = profileEntry(home, R.id.layout_reply);
		waitUntil(() -> screenText(replied).contains(READING));
		assertFalse(screenText(replied).contains(FILM));
		Activity liked = profileEntry(home, R.id.layout_like);
		waitUntil(() -> screenText(liked).contains(FILM));
		assertFalse(screenText(liked).contains(READING));
		Activity posted = profileEntry(home, R.id.layout_post);
		waitUntil(() -> screenText(posted).contains(READING));
		assertFalse(screenText(posted).contains(FILM));
		Activity topic = open(posted, READING);
		waitUntil(() -> commentTexts(topic).contains("一本茶的简史。"));
	}

	@Test
	public void recentlyOpenedTopicsListTheTopicJustRead() throws Exception {
		signIn("ava");
		Activity home = home();
		// The recent list is read without waiting, so FILM must be absent from it at once.
		assertFalse(screenText(profileEntry(home, R.id.tv_recent_open)).contains(FILM));
		// Opening the topic and finishing it must be enough to add it to the recent list.
		open(home, FILM).finish();

		Activity recent = profileEntry(home, R.id.tv_recent_open);
		waitUntil(() -> screenText(recent).contains(FILM));
	}
}
