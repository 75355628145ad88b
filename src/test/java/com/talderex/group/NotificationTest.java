/*
 * Drives the notifications screen against the test server. A helper signs in through PushTest and
 * opens the list from the home menu. Rows are located by their topic_title text among the list's
 * attached children, then offset by the first visible position, so row, position and tap only
 * reach rows that are currently on screen. The unread total is read straight from the API, so each
 * test checks that opening a notice clears it on the server.
 */
package com.talderex.group;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talderex.group.app.NotificationListActivity;
import com.talderex.group.app.TopicCommentActivity;
import com.talderex.group.utils.ApiUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class NotificationTest extends AppTestBase {

	/** Signs in and opens the notifications list from the home's menu. */
	private static Activity notifications(String email, String password) {
		Activity home = PushTest.signedIn(email, password);
		shadowOf(home).clickMenuItem(BaseActivity.MENU_ID_NOTIFICATION);
		// The class check fails the test right here if the menu item started some other screen.
		Activity list = next(home);
		assertEquals(NotificationListActivity.class, list.getClass());
		return list;
	}

	/** The row of the list that shows this text, once loaded. */
	private static int row(ListView list, String text) {
		// Rows arrive asynchronously, so this polls until a matching title is attached. It then
		// searches once more because the lambda's result is not kept.
		waitUntil(() -> position(list, text) >= 0);
		return position(list, text);
	}

	private static int position(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.topic_title);
			// Child index i counts from the top of the visible window, so adding
			// getFirstVisiblePosition turns it into an adapter position: child 2 with first
			// visible 5 is position 7. Rows with no topic_title view are skipped.
			if (title != null && text.contentEquals(title.getText())) return list.getFirstVisiblePosition() + i;
		}
		// -1 means no attached row shows the text yet, which is what row() keeps waiting on.
		return -1;
	}

	private static void tap(ListView list, int position) {
		// This is the inverse of position(): adapter position minus first visible gives the
		// attached child to pass as the clicked view. A row scrolled off screen yields a null
		// child.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
	}

	private static int unread() {
		try {
			return ApiUtils.getUnreadNotifications().total;
		} catch (Exception e) {
			// Checked API failures are wrapped so callers, waitUntil lambdas included, can use
			// this as a plain int and a failure still fails the test.
			throw new AssertionError(e);
		}
	}

	@Test
	public void aReplyNoticeOpensItsTopicAndIsClearedAndItsTopicsNoticesCanBeStopped() {
		Activity list = notifications("ava@example.com", "ava-pass");
		ListView rows = list.findViewById(android.R.id.list);
		int reply = row(rows, "你发表的话题：「这个月你在读什么？」有了新回应");
		int follow = row(rows, "有1个人关注了你");
		// Only one notice is expected to be unread before anything is opened. The follow row is
		// located now so its position can be reused at the end.
		assertEquals(1, unread());

		// The mute control is clicked inside the reply row's own view, reached with the same
		// position-to-child offset that tap uses.
		rows.getChildAt(reply - rows.getFirstVisiblePosition()).findViewById(R.id.topic_mute).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.dont_alert_dialog), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));

		tap(rows, reply);
		Intent topic = shadowOf(list).getNextStartedActivity();
		assertEquals(TopicCommentActivity.class.getName(), topic.getComponent().getClassName());
		// The server total is polled because marking the notice read happens after the topic
		// screen starts.
		waitUntil(() -> unread() == 0);

		// The reply's row, reused for the follow notice, which has no topic, hides the mute.
		View reused = rows.getAdapter().getView(follow, rows.getChildAt(reply - rows.getFirstVisiblePosition()), rows);
		assertEquals(View.GONE, reused.findViewById(R.id.topic_mute).getVisibility());
	}

	@Test
	public void aQuoteNoticeOpensTheQuotedReplyAndIsCleared() {
		Activity list = notifications("ben@example.com", "ben-pass");
		ListView rows = list.findViewById(android.R.id.list);
		int quote = row(rows, "Ava Lin在「这个月你在读什么？」中回复了你");
		assertEquals(1, unread());

		tap(rows, quote);
		Intent topic = shadowOf(list).getNextStartedActivity();
		// The started topic intent must carry the quoted comment's id under ref_comment_id.
		assertEquals("4002", topic.getStringExtra("ref_comment_id"));
		// Both the server total and the app's NotificationController count must reach zero, so the
		// local count is checked as well as the API.
		waitUntil(() -> unread() == 0
				&& GroupApplication.getGroupApplication().getNotificationController().getUnReadNotificationsCount() == 0);
	}
}
