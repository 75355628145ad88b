/*
 * Exercises the sign-in dialog opened from the signed-out home. A correct password reaches the
 * signed-in home with a saved session, one stored user and a login broadcast. A wrong one shows
 * the failure toast and saves no session. Empty or malformed input is refused with a toast for
 * each field while the dialog stays open. openSignIn finds the dialog through its fragment tag,
 * and type fills both fields and taps the dialog's button.
 */
package com.talderex.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.talderex.group.app.HomeActivity;
import com.talderex.model.Session;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestBase {

	/** From the launcher to the signed-out home, then taps "Sign in": the dialog that opens. */
	private static Dialog openSignIn(Activity[] home) {
		// The array hands the signed-out home back to the caller while the method returns the
		// dialog.
		home[0] = next(launch());
		home[0].findViewById(R.id.btn_login).performClick();
		final DialogFragment[] login = new DialogFragment[1];
		// The fragment with tag "login" can exist before its dialog is created, so both must be
		// non-null before the dialog is returned.
		waitUntil(() -> (login[0] = (DialogFragment) ((FragmentActivity) home[0]).getSupportFragmentManager()
				.findFragmentByTag("login")) != null && login[0].getDialog() != null);
		return login[0].getDialog();
	}

	private static void type(Dialog dialog, String name, String password) {
		((EditText) dialog.findViewById(R.id.name)).setText(name);
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.findViewById(R.id.btn_login).performClick();
	}

	@Test
	public void userSignsInFromTheSignedOutHomeAndReachesHome() {
		Activity[] home = new Activity[1];
		type(openSignIn(home), "ava@example.com", "ava-pass");

		Activity signedIn = next(home[0]);
		assertEquals(HomeActivity.class, signedIn.getClass());
		// The session saved on disk must be the one the shared Api now uses, compared by access
		// token.
		Session saved = Session.get(RuntimeEnvironment.getApplication());
		assertEquals(1001, saved.userId);
		assertEquals(saved.accessToken, GroupApplication.getApi().getSession().accessToken);
		// Exactly one user row is stored, with id 1001.
		assertEquals(1, GroupApplication.getGroupApplication().getDB().getUsers().size());
		assertEquals("1001", GroupApplication.getGroupApplication().getDB().getUsers().get(0).id);
		boolean told = false;
		// Any broadcast with the login action counts; |= keeps told true once one is seen.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			told |= "com.talderex.intent.login.in".equals(i.getAction());
		}
		assertTrue(told);
		// The signed-out home must have finished itself after the sign-in.
		assertTrue(home[0].isFinishing());
	}

	@Test
	public void wrongPasswordShowsTheFailureAndSignsNobodyIn() {
		Activity[] home = new Activity[1];
		type(openSignIn(home), "ava@example.com", "wrong-pass");

		String failed = home[0].getString(R.string.error_fail);
		// The failure comes after a server round trip, so the toast is waited for rather than read
		// at once.
		waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		// No session is saved and no screen is started.
		assertNull(Session.get(home[0]));
		assertNull(shadowOf(home[0]).getNextStartedActivity());
	}

	@Test
	public void emptyOrMalformedFieldsAreRefusedBeforeAnyCall() {
		Activity[] home = new Activity[1];
		Dialog dialog = openSignIn(home);

		// Each case is read right after the tap with no wait, so each refusal must happen inside
		// the click: an empty name, an address without a dotted domain, then an empty password.
		type(dialog, "", "ava-pass");
		assertEquals(home[0].getString(R.string.error_email), ShadowToast.getTextOfLatestToast());
		type(dialog, "ava@example", "ava-pass");
		assertEquals(home[0].getString(R.string.error_email_format), ShadowToast.getTextOfLatestToast());
		type(dialog, "ava@example.com", "");
		assertEquals(home[0].getString(R.string.error_password), ShadowToast.getTextOfLatestToast());
		// Exactly three toasts shows that no other toast, such as one from a network call,
		// appeared.
		assertEquals(3, ShadowToast.shownToastCount());
		assertTrue(dialog.isShowing());
	}
}
