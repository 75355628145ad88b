/*
 * Checks the app's handling of several stored accounts against the local server. Each test signs
 * users in through the app's Api and stores them as the login dialog does. It then drives one of
 * three things: the accounts screen reached from home through settings, the account chooser, or
 * the account controller directly. Afterwards it checks the stored session, the database rows, the
 * controller's list and the restart that follows. Helpers find list rows by their shown name and
 * views by their content description, and follow each started screen with next.
 */
package com.talderex.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.talderex.group.app.HomeActivity;
import com.talderex.group.controller.AccountController;
import com.talderex.group.app.RefreshListActivity;
import com.talderex.group.app.SettingActivity;
import com.talderex.group.app.SplashActivity;
import com.talderex.group.app.UnLoginHomeActivity;
import com.talderex.group.fragment.AccountChooserFragment;
import com.talderex.group.utils.Consts;
import com.talderex.group.utils.Utils;
import com.talderex.model.Session;
import com.talderex.model.group.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountsTest extends AppTestBase {
	/**
	 * Item ids clicked on the accounts screen's options menu: the first enters edit mode, the
	 * second signs out of the current account, the third opens the add-account login dialog.
	 */
	private static final int MENU_EDIT = 1, MENU_LOGOUT = 2, MENU_ADD = 3;

	private static GroupApplication app() {
		return GroupApplication.getGroupApplication();
	}

	private final boolean[] loaded = new boolean[1];
	/**
	 * Set as the controller's list-data callback; it does nothing but raise the flag.
	 */
	private final AccountController.AccountListOperatorInterface onLoaded = () -> loaded[0] = true;

	/** The controller loads the stored accounts once at start; accounts are stored after that. */
	@Before
	public void waitForTheAccountListLoad() {
		app().getAccountController().setListDataOperatorInterface(onLoaded);
		waitUntil(() -> loaded[0]);
	}

	/** Signs in through the app's Api and stores the account as LoginDialogFragment does. */
	static Session signIn(String email, String password) throws Exception {
		Session session = GroupApplication.getApi().login(email, password);
		// The profile is fetched by the session's numeric user id as a string, so the stored
		// account carries the name that the lists show, such as Ava Lin for 1001.
		User user = GroupApplication.getGroupApi().get(String.valueOf(session.userId));
		// The account goes into the controller's list, the screen_user preference and the
		// database, and only then is the session made current and saved, so the last signIn of a
		// test is the current account.
		app().getAccountController().addUserToUserList(user);
		Utils.setString(app(), "screen_user", user.jsonString());
		app().getDB().saveUser(user.id, user.jsonString());
		GroupApplication.getApi().setSession(session);
		session.save(app());
		return session;
	}

	/** From the start: home, profile pop-up, settings, accounts entry. */
	private static Activity openAccounts() {
		// launch opens the splash screen, and next follows it to the home it starts, which must be
		// the signed-in home.
		Activity home = next(launch());
		assertEquals(HomeActivity.class, home.getClass());
		// The profile item opens a pop-up window, whose settings entry is then clicked.
		shadowOf(home).clickMenuItem(BaseActivity.MENU_ID_PROFILE);
		shadowOf(app()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.tv_setting).performClick();
		Activity settings = next(home);
		assertEquals(SettingActivity.class, settings.getClass());
		settings.findViewById(R.id.setting_account).performClick();
		Activity accounts = next(settings);
		assertEquals(RefreshListActivity.class, accounts.getClass());
		return accounts;
	}

	/** The list position of the row showing the given name. */
	private static int row(ListView list, String name) {
		// Only the laid-out children are searched, so a row's position is the first visible
		// position plus the child index: child 1 with first visible 0 gives position 1.
		waitUntil(() -> list.getChildCount() > 0);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.tvAccount);
			if (tv != null && name.contentEquals(tv.getText())) return list.getFirstVisiblePosition() + i;
		}
		// A name missing from the visible rows fails the test rather than giving a position.
		throw new AssertionError(name + " not listed");
	}

	private static void tap(ListView list, String name) {
		// With a null view, the click reaches the list's item listener with the row's position and
		// an id of 0.
		list.performItemClick(null, row(list, name), 0);
	}

	/** Waits for the restart at SplashActivity and follows it to the home it opens. */
	private static Activity restarted() {
		Intent[] next = new Intent[1];
		// The restart is read from the application's shadow rather than from a screen, because the
		// screen that caused it is finishing.
		waitUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		assertEquals(SplashActivity.class.getName(), next[0].getComponent().getClassName());
		// The splash screen is started from that intent and followed to the screen it opens.
		return next(startIntent(next[0]));
	}

	private static boolean broadcastSent(String action) {
		// Any broadcast sent earlier in the test counts as well.
		for (Intent i : shadowOf(app()).getBroadcastIntents()) if (action.equals(i.getAction())) return true;
		return false;
	}

	@Test
	public void tappingAStoredAccountSwitchesToItAndRestartsTheApp() throws Exception {
		// Ben signs in last and so is current; tapping Ava must switch away from him.
		Session ava = signIn("ava@example.com", "ava-pass");
		signIn("ben@example.com", "ben-pass");
		Activity accounts = openAccounts();
		String shown = screenText(accounts);
		assertTrue(shown, shown.contains("Ava Lin") && shown.contains("Ben Zhou"));

		tap((ListView) accounts.findViewById(R.id.pull_to_refresh_listview0), "Ava Lin");

		assertTrue(accounts.isFinishing());
		// 1001 is Ava's id, as ApiTest's login shows; the stored session, the Api's session and
		// the controller must all agree on it.
		assertEquals(1001, Session.get(app()).userId);
		assertEquals(ava.accessToken, GroupApplication.getApi().getSession().accessToken);
		assertEquals(1001, app().getAccountController().getCurrentUserId());
		// The switch sends the logout broadcast before the app restarts.
		assertTrue(broadcastSent("com.talderex.intent.logout"));
		assertEquals(HomeActivity.class, restarted().getClass());
	}

	@Test
	public void signOutFromTheMenuMovesToTheRemainingAccountAndDropsTheSignedOutOne() throws Exception {
		signIn("ava@example.com", "ava-pass");
		signIn("ben@example.com", "ben-pass");
		Activity accounts = openAccounts();

		// This signs out Ben (1002), the current account.
		shadowOf(accounts).clickMenuItem(MENU_LOGOUT);

		assertTrue(accounts.isFinishing());
		// The move to Ava happens later, so the test waits until the stored session belongs to
		// 1001.
		waitUntil(() -> Session.get(app()) != null && Session.get(app()).userId == 1001);
		// Ben's own stored session is cleared as well as his database row.
		assertNull(Session.get(app(), 1002L));
		assertEquals(1, app().getDB().getUsers().size());
		assertEquals("1001", app().getAccountController().getUserList().get(0).id);
		assertEquals(HomeActivity.class, restarted().getClass());
	}

	@Test
	public void deletingACheckedAccountInEditModeKeepsTheCurrentOneAndTheLastLeavesTheAppSignedOut() throws Exception {
		signIn("ava@example.com", "ava-pass");
		signIn("ben@example.com", "ben-pass");
		Activity first = openAccounts();
		// In edit mode a tap checks a row instead of switching to it.
		shadowOf(first).clickMenuItem(MENU_EDIT);
		tap((ListView) first.findViewById(R.id.pull_to_refresh_listview0), "Ava Lin");
		// The delete action is found by its content description, the delete string.
		assertTrue(clickDescribed(first.getWindow().getDecorView(), first.getString(R.string.delete)));
		assertTrue(first.isFinishing());
		// Deleting Ava leaves Ben current, yet the screen still closes.
		assertEquals(1002, Session.get(app()).userId);
		assertNull(Session.get(app(), 1001L));
		assertEquals(1, app().getDB().getUsers().size());
		assertEquals("1002", app().getAccountController().getUserList().get(0).id);
		// A new process starts, so the second half reads the accounts back from storage.
		endProcess();

		Activity accounts = openAccounts();
		ListView list = (ListView) accounts.findViewById(R.id.pull_to_refresh_listview0);

		shadowOf(accounts).clickMenuItem(MENU_EDIT);
		tap(list, "Ben Zhou");
		// Before deleting, the screen must show the count of checked rows, choose_some with 1.
		waitUntil(() -> screenText(accounts).contains(accounts.getString(R.string.choose_some, 1)));
		assertTrue(clickDescribed(accounts.getWindow().getDecorView(), accounts.getString(R.string.delete)));

		assertTrue(accounts.isFinishing());
		// Deleting the last account signs the app out; the Api session and the stored session both
		// become null, but not at once, hence the wait.
		waitUntil(() -> GroupApplication.getApi().getSession() == null && Session.get(app()) == null);
		assertFalse(app().getAccountController().isLogin());
		assertEquals(0, app().getDB().getUsers().size());
		// With no account left, the restart ends at the signed-out home.
		assertEquals(UnLoginHomeActivity.class, restarted().getClass());
	}

	/**
	 * Searches depth first from the view for a view whose content description equals the text,
	 * clicks it and returns performClick's result; a null description is compared as the string
	 * "null".
	 */
	private static boolean clickDescribed(android.view.View view, String description) {
		if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view.performClick();
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			// The search stops at the first child subtree that reports a click.
			for (int i = 0; i < group.getChildCount(); i++) if (clickDescribed(group.getChildAt(i), description)) return true;
		}
		return false;
	}

	@Test
	public void addAccountOpensTheLoginDialogUntilTenAccountsAreStored() throws Exception {
		signIn("ava@example.com", "ava-pass");
		Activity accounts = openAccounts();
		android.support.v4.app.FragmentManager fm = ((RefreshListActivity) accounts).getSupportFragmentManager();

		shadowOf(accounts).clickMenuItem(MENU_ADD);
		// The menu shows the dialog through a pending fragment transaction, which must run before
		// the tag can be found.
		fm.executePendingTransactions();
		assertNotNull(fm.findFragmentByTag("login"));
		((android.support.v4.app.DialogFragment) fm.findFragmentByTag("login")).getView()
				.findViewById(R.id.btn_cancel).performClick();
		fm.executePendingTransactions();
		assertNull(fm.findFragmentByTag("login"));

		// Nine more users make ten stored accounts together with Ava, the count at which adding is
		// refused.
		for (int i = 0; i < 9; i++) {
			User u = new User();
			u.id = String.valueOf(5000 + i);
			app().getAccountController().addUserToUserList(u);
		}
		shadowOf(accounts).clickMenuItem(MENU_ADD);
		fm.executePendingTransactions();
		assertNull(fm.findFragmentByTag("login"));
		// The account_much toast shows instead of the dialog.
		assertEquals(accounts.getString(R.string.account_much), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signOutOfAnAccountWithoutAStoredRowWipesEveryStoredAccount() throws Exception {
		signIn("ava@example.com", "ava-pass");
		Session ben = signIn("ben@example.com", "ben-pass");
		// Ben stays current while his database row is removed, so the account being signed out has
		// no stored row.
		app().getDB().deleteUser("1002");

		// With no row for the current account, signing out clears every account: the stored
		// session, all rows, the controller's list and Ben's own session.
		app().getAccountController().currentAccountLogout();

		waitUntil(() -> GroupApplication.getApi().getSession() == null);
		assertNull(Session.get(app()));
		assertEquals(0, app().getDB().getUsers().size());
		assertTrue(app().getAccountController().getUserList().isEmpty());
		assertNull(Session.get(app(), ben.userId));
	}

	@Test
	public void chooserReturnsTheTappedAccountsToken() throws Exception {
		Session ava = signIn("ava@example.com", "ava-pass");
		signIn("ben@example.com", "ben-pass");
		// The app is started once so that the home is up before the chooser is opened on its own.
		assertEquals(HomeActivity.class, next(launch()).getClass());

		Activity chooser = chooser();
		tap(list(chooser), "Ava Lin");

		assertTrue(chooser.isFinishing());
		// The result carries the tapped account's access token under the token extra.
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals(ava.accessToken, shadowOf(chooser).getResultIntent().getStringExtra("token"));
	}

	@Test
	public void chooserGivesNoResultForAnAccountWithoutAStoredSession() throws Exception {
		signIn("ava@example.com", "ava-pass");
		Session ben = signIn("ben@example.com", "ben-pass");
		// Ben's stored session is cleared while his account stays listed.
		Session.clear(app(), ben.userId);

		Activity chooser = chooser();
		tap(list(chooser), "Ben Zhou");

		assertTrue(chooser.isFinishing());
		// Such a tap still closes the chooser, but cancelled and with no result intent.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
		assertNull(shadowOf(chooser).getResultIntent());
	}

	/** RefreshListActivity hosting the chooser, as a caller would start it for a result. */
	private static Activity chooser() {
		// The list screen hosts whichever fragment the extra names, here the chooser; the wait for
		// Ben's row assumes that he was signed in.
		Intent intent = new Intent(app(), RefreshListActivity.class);
		intent.putExtra(Consts.FRAGMENT_NAME, AccountChooserFragment.class.getName());
		Activity chooser = startIntent(intent);
		waitUntil(() -> screenText(chooser).contains("Ben Zhou"));
		return chooser;
	}

	private static ListView list(Activity chooser) {
		// The chooser's list uses the framework list id, unlike the accounts screen's
		// pull-to-refresh list.
		return (ListView) chooser.findViewById(android.R.id.list);
	}

	@Test
	public void startMovesAnOldSingleSessionIntoTheAccountStore() throws Exception {
		Session old = GroupApplication.getApi().login("ava@example.com", "ava-pass");
		User ava = GroupApplication.getGroupApi().get("1001");
		// Writes the session the way an older single-account store kept it, under fixed keys, with
		// create set to a known time that the moved session must keep.
		app().getSharedPreferences("douban_session", Context.MODE_PRIVATE).edit()
				.putLong("douban_user_id", 1001).putString("access_token", old.accessToken)
				.putString("refresh_token", old.refreshToken).putLong("expires_in", old.expiresIn)
				.putLong("create", 1400000000L).commit();
		Utils.setString(app(), "screen_user", ava.jsonString());

		app().onCreate(); // the process starts with the old store in place
		launch();
		// The KEY_VERSION_UPDATE_150 flag marks that the move has run.
		waitUntil(() -> Utils.getBoolean(app(), Consts.KEY_VERSION_UPDATE_150, false));

		Session moved = Session.get(app());
		assertEquals(1001, moved.userId);
		assertEquals(old.accessToken, moved.accessToken);
		assertEquals(1400000000L, moved.create);
		assertEquals("Ava Lin", app().getDB().getUser("1001").name);
		// After the move, the old store no longer holds the token key.
		assertFalse(app().getSharedPreferences("douban_session", Context.MODE_PRIVATE).contains("access_token"));
	}

	@Test
	public void upgradeAlsoListsTheTokensOfUsersAlreadyInTheDatabase() throws Exception {
		User ben = GroupApplication.getGroupApi().get("1002");
		app().getDB().saveUser("1002", ben.jsonString());
		// Only a per-user token key, prefixed by the user id, is written, and there is no current
		// session.
		app().getSharedPreferences("douban_session", Context.MODE_PRIVATE).edit()
				.putString("1002_access_token", "ben-old-token").commit();

		app().onCreate();
		launch();
		waitUntil(() -> Utils.getBoolean(app(), Consts.KEY_VERSION_UPDATE_150, false));
		assertEquals("ben-old-token", Session.get(app(), 1002L).accessToken);
		// Listed tokens are not made current.
		assertNull(Session.get(app()));
	}
}
