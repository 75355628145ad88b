/*
 * Tests private mail end to end against a local stub server that is restarted before each test.
 * Covered are the inbox's unread counts and thread deletion; a conversation's sending, refusal of
 * empty text, deletion and paging; delivery between two accounts; choosing a recipient from the
 * contacts or a search; and the captcha asked on a first mail. Helpers find views by the start of
 * their text, climb to the list row and wait for asynchronous results. send, pull and answer each
 * block until the app settles, so a test reads as a series of user actions. The stub server gives
 * captcha answers by token, so answer can type a right or a wrong reply.
 */
package com.talderex.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.talderex.group.app.ContactsActivity;
import com.talderex.group.app.MailActivity;
import com.talderex.group.app.MailsListActivity;
import com.talderex.group.app.SearchContactActivity;
import com.talderex.group.fragment.CaptchaDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.LocalServer;

public class MailTest extends AppTestBase {
	private static final int MENU_NEW_CHAT = 4;

	/** Each test starts from the seeded mail: a new server on the port that the app points at. */
	@Before
	public void freshServer() {
		int port = server.port();
		server.stop();
		// server is shared state from AppTestBase and is replaced here, so later helpers such as
		// answer use the new instance.
		server = LocalServer.start(port);
	}

	/** From the start, signs in through the sign-in dialog; returns the home that opens. */
	private static Activity signIn(String email, String password) {
		// The launched start screen is signed out; the overload below opens its login dialog and
		// returns the activity started after the login.
		return signIn(next(launch()), email, password);
	}

	private static Activity signIn(Activity home, String email, String password) {
		home.findViewById(R.id.btn_login).performClick();
		// The login dialog is a DialogFragment tagged login; dialog() waits until it is attached
		// and showing before its fields are filled.
		Dialog login = dialog(home, "login").getDialog();
		((EditText) login.findViewById(R.id.name)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		return next(home);
	}

	private static DialogFragment dialog(Activity activity, String tag) {
		// A one-element array lets the lambda keep what it found, since a lambda cannot assign a
		// local; the wait needs the fragment, its Dialog and isShowing all to be true.
		DialogFragment[] shown = new DialogFragment[1];
		waitUntil(() -> (shown[0] = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
				.findFragmentByTag(tag)) != null && shown[0].getDialog() != null && shown[0].getDialog().isShowing());
		return shown[0];
	}

	/** The inbox, opened from the home's action bar. */
	private static Activity inbox(Activity home) {
		shadowOf(home).clickMenuItem(BaseActivity.MENU_ID_MAIL);
		Activity inbox = next(home);
		assertEquals(MailsListActivity.class, inbox.getClass());
		return inbox;
	}

	/** Opens the conversation from its row in the inbox. */
	private static Activity conversation(Activity inbox, String with) {
		row(shown(inbox, with)).performClick();
		Activity chat = next(inbox);
		assertEquals(MailActivity.class, chat.getClass());
		return chat;
	}

	/** Waits for a text on the screen that starts with the given one, and returns it. */
	private static TextView shown(Activity activity, String start) {
		TextView[] found = new TextView[1];
		waitUntil(() -> (found[0] = find(activity, start)) != null);
		return found[0];
	}

	private static TextView find(View view, String start) {
		// Non-VISIBLE subtrees are skipped whole, and matching is by prefix, so "Note " finds the
		// first of many notes; the search is depth-first and returns the first hit.
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) return (TextView) view;
		if (!(view instanceof ViewGroup)) return null;
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), start);
			if (found != null) return found;
		}
		return null;
	}

	private static TextView find(Activity activity, String start) {
		return find(activity.getWindow().getDecorView(), start);
	}

	/** The list row that holds the view. */
	private static View row(View view) {
		while (!(view.getParent() instanceof ListView)) view = (View) view.getParent();
		// The returned view is the direct child of a ListView, the one that takes clicks and holds
		// the row's other views.
		return view;
	}

	/** Taps the list row that shows the text. */
	private static void tapRow(Activity activity, String text) {
		View row = row(shown(activity, text));
		ListView list = (ListView) row.getParent();
		// getPositionForView gives the adapter position with headers included, and the item id
		// passed is 0.
		list.performItemClick(row, list.getPositionForView(row), 0);
	}

	/** Types the mail and taps send; returns its row once it is no longer sending. */
	private static View send(Activity chat, String content) {
		((EditText) chat.findViewById(R.id.edittext_send_mail)).setText(content);
		chat.findViewById(R.id.btn_send_mail).performClick();
		View[] mail = new View[1];
		// Waits until the typed text is on screen and its row's spinner is no longer VISIBLE; the
		// row may then show success or the failed mark, which callers check with sent or
		// tv_mail_send_status.
		waitUntil(() -> (mail[0] = find(chat, content)) != null
				&& row(mail[0]).findViewById(R.id.sending).getVisibility() != View.VISIBLE);
		return row(mail[0]);
	}

	/** Whether the mail's row shows neither the sending spinner nor the mark of a failed send. */
	private static boolean sent(View mail) {
		// Both indicators must be GONE; send's wait only needs the spinner not VISIBLE, so send
		// can return a row for which sent is false.
		return mail.findViewById(R.id.sending).getVisibility() == View.GONE
				&& mail.findViewById(R.id.tv_mail_send_status).getVisibility() == View.GONE;
	}

	/** Drags the list down from its top (or up from its end) and lets go, as a finger would. */
	private static void pull(Activity activity, boolean down) {
		PullToRefreshBase<?> list = (PullToRefreshBase<?>) activity.findViewById(R.id.pull_to_refresh_listview);
		long t = SystemClock.uptimeMillis();
		// Four y positions 50 ms apart: down drags 300 px, from y 60 to 360, starting at the
		// list's top; up drags 280 px, from 300 to 20, starting at its end.
		int[] ys = down ? new int[] {60, 110, 120, 360} : new int[] {300, 250, 240, 20};
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, 50, ys[i], 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, 50, ys[3], 0));
		// The lift comes at t + 250 at the last y; isRefreshing must already be true after it, or
		// the gesture did not start a load, and the wait then lasts until the load ends.
		assertTrue(list.isRefreshing());
		waitUntil(() -> !list.isRefreshing());
	}

	/** Types the answer into the captcha dialog that is showing and taps send; returns its token. */
	private static String answer(Activity chat, boolean right) {
		CaptchaDialogFragment captcha = (CaptchaDialogFragment) dialog(chat, "indetify");
		ImageView picture = (ImageView) captcha.getDialog().findViewById(R.id.img_captcha);
		waitUntil(() -> picture.getDrawable() instanceof BitmapDrawable // the digits, wider than the square placeholder
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() > 2 * ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight());
		// The stub server gives the answer for the dialog's current token; a wrong reply appends a
		// digit, so it never equals the answer.
		String answer = server.captchaAnswer(captcha.getCaptchaToken());
		((EditText) captcha.getDialog().findViewById(R.id.tv_captcha)).setText(right ? answer : answer + "0");
		captcha.getDialog().findViewById(R.id.btn_send).performClick();
		// The token is read after send is tapped; the test at the end compares the tokens of two
		// rounds.
		return captcha.getCaptchaToken();
	}

	@Test
	public void inboxShowsUnreadCountsAndDeletesAThread() {
		Activity home = signIn("ava@example.com", "ava-pass");
		Activity inbox = inbox(home);
		View ben = row(shown(inbox, "Ben Zhou"));
		assertEquals("好，我给你留个座。", ((TextView) ben.findViewById(R.id.chat_thread_content)).getText().toString());
		// In the seeded thread, the last mail is the row's preview and the unread count is 1.
		assertEquals("1", ((TextView) ben.findViewById(R.id.chat_thread_unread)).getText().toString());

		ben.performLongClick();
		dialogClosesWhenRecreated(inbox, "chat_menu");
		dialog(inbox, "chat_menu").getDialog().findViewById(R.id.delete).performClick();
		waitUntil(() -> inbox.getString(R.string.delete_chat_successful).equals(ShadowToast.getTextOfLatestToast()));
		// find rather than shown, because absence must be checked at once and shown waits for the
		// text to appear.
		assertNull(find(inbox, "Ben Zhou"));
		Activity again = inbox(home);
		// A fresh inbox screen shows empty_chat, so the deletion holds beyond the first screen's
		// list.
		shown(again, again.getString(R.string.empty_chat));
		assertNull(find(again, "Ben Zhou"));
	}

	@Test
	public void conversationRefusesAnEmptyMailSendsAndDeletesMails() {
		Activity chat = conversation(inbox(signIn("ava@example.com", "ava-pass")), "Ben Zhou");
		shown(chat, "好，我给你留个座。");

		((EditText) chat.findViewById(R.id.edittext_send_mail)).setText("  ");
		chat.findViewById(R.id.btn_send_mail).performClick();
		// The refusal toast is checked right after the click, with no wait.
		assertEquals(chat.getString(R.string.mail_content_cannot_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(sent(send(chat, "See you at seven.")));

		shown(chat, "来，到时见。").performLongClick();
		dialogClosesWhenRecreated(chat, "operate_menu");
		dialog(chat, "operate_menu").getDialog().findViewById(R.id.delete).performClick();
		dialogClosesWhenRecreated(chat, "deleting_mail");
		waitUntil(() -> chat.getString(R.string.delete_mail_successful).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(find(chat, "来，到时见。"));

		// Pulling from the end reloads the conversation; the deleted mail stays gone while the
		// sent one remains.
		pull(chat, false);
		shown(chat, "See you at seven.");
		assertNull(find(chat, "来，到时见。"));

		// With the service out of reach the mail stays, and no success is shown.
		whileServerDown(() -> {
			shown(chat, "See you at seven.").performLongClick();
			dialog(chat, "operate_menu").getDialog().findViewById(R.id.delete).performClick();
			waitUntil(() -> chat.getString(R.string.error_no_net).equals(ShadowToast.getTextOfLatestToast())
					&& ((FragmentActivity) chat).getSupportFragmentManager().findFragmentByTag("deleting_mail") == null);
			assertEquals(chat.getString(R.string.error_no_net), ShadowToast.getTextOfLatestToast());
			shown(chat, "See you at seven.");
		});
	}

	@Test
	public void mailsSentByOneUserAreUnreadInTheOthersInboxAndOlderOnesLoadOnPull() {
		Activity home = signIn("ava@example.com", "ava-pass");
		Activity chat = conversation(inbox(home), "Ben Zhou");
		shown(chat, "好，我给你留个座。");
		for (int i = 1; i <= 20; i++) send(chat, "Note " + i + ".");
		// Twenty mails from Ava are followed by a sign-out, and the old home finishing marks the
		// logout as complete.
		GroupApplication.getGroupApplication().getAccountController().logoutCurrentUser();
		waitUntil(home::isFinishing);

		Activity inbox = inbox(signIn(next(next(home)), "ben@example.com", "ben-pass")); // the restart at the start screen
		View ava = row(shown(inbox, "Ava Lin"));
		// Ben's inbox shows all 20 mails as unread and the last one as the preview.
		assertEquals("20", ((TextView) ava.findViewById(R.id.chat_thread_unread)).getText().toString());
		assertEquals("Note 20.", ((TextView) ava.findViewById(R.id.chat_thread_content)).getText().toString());
		Activity benChat = conversation(inbox, "Ava Lin");
		shown(benChat, "Note ");
		ListView mails = benChat.findViewById(android.R.id.list);
		mails.setSelection(0);
		waitUntil(() -> mails.getFirstVisiblePosition() <= 1); // row 0 is the pull header, hidden
		// Even scrolled to the top, the older seeded mail is not on screen yet; only the pull
		// below brings it in.
		assertNull(find(benChat, "好，我给你留个座。"));

		pull(benChat, true);
		shown(benChat, "你周五来吗？");
		shown(benChat, "好，我给你留个座。");
	}

	@Test
	public void recipientPickedFromTheContactsOpensTheirConversation() {
		Activity inbox = inbox(signIn("ben@example.com", "ben-pass"));
		shadowOf(inbox).clickMenuItem(MENU_NEW_CHAT);
		Activity contacts = next(inbox);
		assertEquals(ContactsActivity.class, contacts.getClass());
		shown(contacts, "Chen Yu");
		String letters = screenText(contacts);
		// The contacts list puts a letter heading before each initial, so the flattened text
		// interleaves A and C with the names.
		assertTrue(letters, letters.contains("A\nAva Lin\nC\nChen Yu\n"));

		tapRow(contacts, "Ava Lin");
		Activity chat = next(contacts);
		assertEquals(MailActivity.class, chat.getClass());
		// The title uses the mail_title format with the contact's name, showing that the
		// conversation opened for that user.
		shown(chat, chat.getString(R.string.mail_title, "Ava Lin"));
		shown(chat, "来，到时见。");
	}

	@Test
	public void userFoundBySearchGetsAFirstMailOnceTheCaptchaIsAnswered() {
		Activity inbox = inbox(signIn("ava@example.com", "ava-pass"));
		shadowOf(inbox).clickMenuItem(MENU_NEW_CHAT);
		Activity contacts = next(inbox);
		((EditText) contacts.findViewById(R.id.contacts_search)).setText("chen");
		// Typing a query shows a search_network_contacts row, and tapping it opens
		// SearchContactActivity.
		row(shown(contacts, contacts.getString(R.string.search_network_contacts))).performClick();
		Activity search = next(contacts);
		assertEquals(SearchContactActivity.class, search.getClass());
		tapRow(search, "Chen Yu");
		Activity chat = next(search);
		shown(chat, chat.getString(R.string.mail_title, "Chen Yu"));

		// A first mail to this user comes back with the status mark shown and raises the captcha
		// dialog tagged indetify.
		assertEquals(View.VISIBLE, send(chat, "Hello Chen.").findViewById(R.id.tv_mail_send_status).getVisibility());
		dialog(chat, "indetify");
		dialogClosesWhenRecreated(chat, "indetify");
		String wrong = answer(chat, false);
		// The wrong round's token must differ from the one answered right, so a new captcha
		// follows a wrong reply.
		assertNotEquals(wrong, answer(chat, true));
		// After the right answer, the mail's row must end with sent() true, both indicators GONE.
		waitUntil(() -> find(chat, "Hello Chen.") != null && sent(row(find(chat, "Hello Chen."))));
	}
}
