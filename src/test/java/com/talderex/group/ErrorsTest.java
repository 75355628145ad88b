/*
 * Drives the signed-in app against the seeded service to check how a refusal for a banned word is
 * shown. A mail and a new topic are each submitted with such text. The test then compares the
 * toast or dialog text with the string resources and reads the error_code of the last
 * com.talderex.intent.post_topic_trash broadcast. Rows are found by their shown text, because the
 * lists fill in asynchronously and must be awaited before a tap.
 */
package com.talderex.group;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ErrorsTest extends AppTestBase {

	private static View shown(View v, String text) {
		// Depth-first search for the first shown TextView whose text equals the given one exactly;
		// a tree with no such view gives null, so callers poll until the list has loaded.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View found = shown(((android.view.ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static int banWordBroadcast(Activity a) {
		int code = 0;
		for (Intent i : shadowOf(a.getApplication()).getBroadcastIntents()) {
			// Later matches overwrite earlier ones, so the last broadcast of that action wins;
			// with none the result stays 0, which fails the 4020 and 4021 assertions.
			if ("com.talderex.intent.post_topic_trash".equals(i.getAction())) code = i.getIntExtra("error_code", 0);
		}
		return code;
	}

	@Test
	public void aMailRefusedForABanWordShowsTheMappedMessageAndSendsTheBroadcast() {
		Activity home = signInFromStart("ava@example.com", "ava-pass");
		shadowOf(home).clickMenuItem(BaseActivity.MENU_ID_MAIL);
		Activity mails = next(home);
		waitUntil(() -> shown(mails.getWindow().getDecorView(), "Ben Zhou") != null);
		View row = shown(mails.getWindow().getDecorView(), "Ben Zhou");
		while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
		row.performClick();
		Activity mail = next(mails);

		((EditText) mail.findViewById(R.id.edittext_send_mail)).setText("看这个 spamlink");
		mail.findViewById(R.id.btn_send_mail).performClick();
		String mapped = mail.getString(R.string.error_ban_word);
		waitUntil(() -> mapped.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(4020, banWordBroadcast(mail));
	}

	@Test
	public void aTopicRefusedForABanWordTellsWhyOnTheNewTopicScreen() {
		Activity home = signInFromStart("ava@example.com", "ava-pass");
		ListView managed = (ListView) home.findViewById(R.id.lv_manage_group);
		waitUntil(() -> shown(managed, "读书会") != null);
		View row = shown(managed, "读书会");
		managed.performItemClick(row, managed.getPositionForView(row), 0);
		Activity group = next(home);
		waitUntil(() -> group.findViewById(R.id.iv_send_new_topic).isShown());
		group.findViewById(R.id.iv_send_new_topic).performClick();
		Activity post = next(group);

		((EditText) post.findViewById(R.id.newTopicTitle)).setText("违禁词");
		((EditText) post.findViewById(android.R.id.text2)).setText("一段正文");
		shadowOf(post).clickMenuItem(1);
		// The ProgressDialog shown while posting is replaced by the alert that carries the reason,
		// so waiting for a non-progress dialog makes the message asserted next the final one.
		waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(post.getString(R.string.error_ban_word_guid),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(4021, banWordBroadcast(post));
		assertEquals(post.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
	}
}
