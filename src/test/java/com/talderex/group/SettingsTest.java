/*
 * Drives the settings screen through Robolectric in three tests. A signed-in user's push switch is
 * changed, then read back from the server through ApiUtils and from a reopened screen. Feedback is
 * posted from the screen that settings open. A signed-out user sees only the about entry, and its
 * web page is fetched over HTTP to check that it answers. openSettings is the shared route to
 * settings for the two signed-in tests, and each of those signs in on its own.
 */
package com.talderex.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.talderex.group.app.DoubanAppActivity;
import com.talderex.group.app.FeedbackActivity;
import com.talderex.group.app.SettingActivity;
import com.talderex.group.utils.ApiUtils;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {
	/**
	 * Raw item id of the post action in the feedback screen's option menu, clicked through the
	 * activity shadow rather than through an R id.
	 */
	private static final int MENU_POST = 1;

	/** Signed in: home, profile pop-up, settings. */
	private static Activity openSettings(Activity home) {
		shadowOf(home).clickMenuItem(BaseActivity.MENU_ID_PROFILE);
		// The profile item opens a pop-up window, and its setting entry can only be found after
		// the click above, through the application shadow's latest pop-up.
		shadowOf(home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_setting).performClick();
		Activity settings = next(home);
		// Asserting the class of the started screen catches a tap that landed on a different
		// pop-up entry.
		assertEquals(SettingActivity.class, settings.getClass());
		return settings;
	}

	@Test
	public void aPushSwitchReachesTheServerAndShowsAgainWhenReopened() throws Exception {
		Activity home = signInFromStart("ben@example.com", "ben-pass");
		Activity settings = openSettings(home);
		CheckBox mail = (CheckBox) settings.findViewById(R.id.setting_push_doumail);
		// Waiting for the box to be both enabled and checked means the stored setting has been
		// shown, so the click below acts on loaded state rather than on a default.
		waitUntil(() -> mail.isEnabled() && mail.isChecked());

		mail.performClick();
		// The server is read directly until the mail flag is false; the checked exception from the
		// Api is rethrown as AssertionError so the condition can be a lambda.
		waitUntil(() -> {
			try {
				return !ApiUtils.getNotificationSetting().notificationDoumail;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// Turning off one switch must leave the topic-comment flag on the server as it was.
		assertTrue(ApiUtils.getNotificationSetting().notificationTopicComment);
		settings.finish();

		// A fresh settings screen is asserted at once to show the server's value: unchecked and
		// enabled.
		CheckBox again = (CheckBox) openSettings(home).findViewById(R.id.setting_push_doumail);
		assertFalse(again.isChecked());
		assertTrue(again.isEnabled());
	}

	@Test
	public void feedbackIsSentAndAnEmptyOneRefused() {
		Activity feedback;
		Activity settings = openSettings(signInFromStart("ava@example.com", "ava-pass"));
		settings.findViewById(R.id.setting_feedback).performClick();
		// The assignment inside assertEquals keeps the started feedback screen for the rest of the
		// test.
		assertEquals(FeedbackActivity.class, (feedback = next(settings)).getClass());

		// The text field is still empty here, so the expected toast is the empty-input prompt.
		shadowOf(feedback).clickMenuItem(MENU_POST);
		assertEquals("说点什么吧", ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(android.R.id.text1)).setText("希望能按时间排序");
		shadowOf(feedback).clickMenuItem(MENU_POST);
		// Once text is set, posting ends with the screen finishing itself and the success string
		// as the latest toast.
		waitUntil(feedback::isFinishing);
		assertEquals(feedback.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signedOutTheSettingsOfferAboutWithTheVersionAndTheOtherAppsPage() throws Exception {
		// Without a sign-in, the launcher's next screen is the signed-out home, whose menu has a
		// settings item.
		Activity out = next(launch());
		shadowOf(out).clickMenuItem(R.id.menu_setting);
		Activity settings = next(out);
		// GONE, not INVISIBLE, is required for both the feedback entry and the push block.
		assertEquals(View.GONE, settings.findViewById(R.id.setting_feedback).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.setting_push_layout).getVisibility());

		settings.findViewById(R.id.setting_about).performClick();
		Activity about = next(settings);
		assertEquals(DoubanAppActivity.class, about.getClass());
		// The version text "1.0" must appear somewhere in the about screen's views.
		assertTrue(screenText(about).contains("1.0"));
		String page = shadowOf((android.webkit.WebView) about.findViewById(R.id.about_webview)).getLastLoadedUrl();
		// The web view's last loaded address is opened with a real HttpURLConnection, so it must
		// answer with 200 and an HTML content type; a missing content type would make
		// getContentType return null and fail with an exception.
		HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getContentType().startsWith("text/html"));
	}
}
