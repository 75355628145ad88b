/*
 * Drives phone sign-up under Robolectric from the signed-out home. The phone screen asks the local
 * server for a code, which the tests read back with server.confirmCode, and then submits a name
 * and password. Outcomes are read from Robolectric's latest toast, the stored Session, the app
 * database and the next started activity. The phone, code, name and password format errors show a
 * toast with no wait. A taken number or a wrong code is reported only after the server answers.
 * The web route is tested by calling the WebView's client directly with the URLs the page would
 * load.
 */
package com.talderex.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.talderex.group.app.HomeActivity;
import com.talderex.group.app.NativeRegisterActivity;
import com.talderex.group.app.RegisterActivity;
import com.talderex.group.app.SplashActivity;
import com.talderex.group.app.UnLoginHomeActivity;
import com.talderex.model.Session;
import com.talderex.model.group.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppTestBase {

	/** From the launcher to the signed-out home, then taps "Register": the phone sign-up screen. */
	private static Activity openRegister() {
		Activity home = next(launch());
		home.findViewById(R.id.btn_register).performClick();
		Activity register = next(home);
		// Asserting the class here makes a wrong screen fail at once rather than on a missing view
		// later.
		assertEquals(NativeRegisterActivity.class, register.getClass());
		return register;
	}

	private static void set(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Types the phone number and taps "get code"; waits for the toast it leads to. */
	private static void requestCode(Activity a, String phone, int toast) {
		set(a, R.id.et_phone_num, phone);
		a.findViewById(R.id.btn_get_verify_code).performClick();
		String shown = a.getString(toast);
		// Polled because the toast for a valid number follows the server's reply; the format error
		// in codeIsSentOnlyToAWellFormedNewNumber is checked without waiting.
		waitUntil(() -> shown.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void fillForm(Activity a, String code, String name, String password) {
		set(a, R.id.et_verify_code, code);
		set(a, R.id.et_name, name);
		set(a, R.id.et_password, password);
		a.findViewById(R.id.btn_register).performClick();
	}

	@Test
	public void userRegistersWithAPhoneCodeAndReachesHomeSignedIn() {
		Activity register = openRegister();
		requestCode(register, "13800000009", R.string.send_verify_code);
		// confirmCode returns the code the local server issued to this number, which is typed into
		// the form.
		fillForm(register, server.confirmCode("13800000009"), "Dan", "dan-password");

		Activity home = next(register);
		assertEquals(HomeActivity.class, home.getClass());
		Session saved = Session.get(home);
		// The token saved in the Session is the one the app's Api now uses, and the first stored
		// user's id is the session's numeric userId as a string.
		assertEquals(saved.accessToken, GroupApplication.getApi().getSession().accessToken);
		User user = GroupApplication.getGroupApplication().getDB().getUsers().get(0);
		assertEquals(String.valueOf(saved.userId), user.id);
		assertEquals("Dan", user.name);
		// Registration finishes the sign-up screen behind the new home.
		assertTrue(register.isFinishing());
	}

	@Test
	public void codeIsSentOnlyToAWellFormedNewNumber() {
		Activity register = openRegister();
		set(register, R.id.et_phone_num, "1380000");
		register.findViewById(R.id.btn_get_verify_code).performClick();
		// Seven digits fail the client-side format check, and its toast is already shown when the
		// click returns.
		assertEquals(register.getString(R.string.phone_num_format_error), ShadowToast.getTextOfLatestToast());

		// A +86-prefixed number passes the format check; the server answers that the number
		// exists, and no code is issued for the bare number.
		requestCode(register, "+8613800000001", R.string.err_mobile_exists);
		assertNull(server.confirmCode("13800000001"));
	}

	@Test
	public void formNeedsACodeAValidNameAndAPasswordOfEightCharacters() {
		Activity register = openRegister();
		// Each invalid form shows a toast: an empty code, a name with an underscore and a digit,
		// then a five-character password; a count of three means no other toast appeared.
		fillForm(register, "", "Dan", "dan-password");
		assertEquals(register.getString(R.string.verify_code_cannot_be_empty), ShadowToast.getTextOfLatestToast());
		fillForm(register, "123456", "Dan_1", "dan-password");
		assertEquals(register.getString(R.string.username_format_error), ShadowToast.getTextOfLatestToast());
		fillForm(register, "123456", "Dan", "short");
		assertEquals(register.getString(R.string.password_format_error), ShadowToast.getTextOfLatestToast());
		assertEquals(3, ShadowToast.shownToastCount());
	}

	@Test
	public void wrongCodeIsRefusedAndNobodyIsSignedIn() {
		Activity register = openRegister();
		requestCode(register, "13800000008", R.string.send_verify_code);
		// A code the server never issued: the refusal comes from the server, no session is saved,
		// the screen stays open and nothing else is started.
		fillForm(register, "1234567", "Eve", "eve-password");

		String refused = register.getString(R.string.err_verify_code_incorrect);
		waitUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(Session.get(register));
		assertFalse(register.isFinishing());
		assertNull(shadowOf(register).getNextStartedActivity());
	}

	@Test
	public void webRegistrationOpensUnderTheBaseUrlAndHandsItsRedirectToTheApp() {
		Activity register = openRegister();
		register.findViewById(R.id.tv_register_use_email).performClick();
		Activity web = next(register);
		assertEquals(RegisterActivity.class, web.getClass());
		WebView page = (WebView) web.findViewById(R.id.webview);
		String loaded = shadowOf(page).getLastLoadedUrl();
		// The load URL starts with the server base, the register path and fixed query keys, with
		// further parameters after the trailing &.
		assertTrue(loaded, loaded.startsWith(server.baseUrl() + "/accounts/register?app_name=Group_Android&schema=doubangroup&"));

		WebViewClient client = shadowOf(page).getWebViewClient();
		// A URL under the base stays in the WebView: no activity starts and the screen stays open.
		client.shouldOverrideUrlLoading(page, server.baseUrl() + "/accounts/register/step2");
		assertNull(shadowOf(web).getNextStartedActivity());
		assertFalse(web.isFinishing());

		Uri activated = Uri.parse("doubangroup://activated?login_code=abc");
		// A URL in the app's own scheme is handed on as ACTION_VIEW and finishes the web screen;
		// the package manager resolves it to SplashActivity.
		client.shouldOverrideUrlLoading(page, activated.toString());
		Intent handed = shadowOf(web).getNextStartedActivity();
		assertTrue(web.isFinishing());
		assertEquals(Intent.ACTION_VIEW, handed.getAction());
		ResolveInfo target = web.getPackageManager().resolveActivity(handed, 0);
		assertEquals(SplashActivity.class.getName(), target.activityInfo.name);

		// The handed intent is started explicitly at the resolved class, and the splash passes its
		// data on to the signed-out home.
		Activity splash = startIntent(new Intent(handed).setClassName(web, target.activityInfo.name));
		Activity home = next(splash);
		assertEquals(UnLoginHomeActivity.class, home.getClass());
		assertEquals(activated, home.getIntent().getData());
	}
}
