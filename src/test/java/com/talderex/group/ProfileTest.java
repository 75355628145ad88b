/*
 * Covers the profile-related screens against the test server: the home's channel card, a group
 * owner's profile, following and blocking through the profile's more menu, renaming, choosing an
 * avatar from the gallery or the camera, the follower list and the joined-groups list. signIn,
 * openOwnProfile, find and shown are package-visible and are also used by PhotoTest. signIn only
 * stores the account id in the AccountController, and openOwnProfile then walks from launch
 * through the home menu's pop-up. Effects are checked on screen and then read back through the
 * app's API objects.
 */
package com.talderex.group;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talderex.group.app.BrowserActivity;
import com.talderex.group.app.FollowerListActivity;
import com.talderex.group.app.GroupTopicsActivity;
import com.talderex.group.app.HomeActivity;
import com.talderex.group.app.JoinedGroupListActivity;
import com.talderex.group.app.ProfileActivity;
import com.talderex.group.app.RecommendGroupListActivity;
import com.talderex.group.app.TopicListActivity;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTestBase {

	/** Signs in through the app's Api and stores the account as LoginDialogFragment does. */
	static void signIn(String email, String password) throws Exception {
		// AccountsTest.signIn returns a session whose userId is handed to the AccountController,
		// so no login screen is involved.
		GroupApplication.getGroupApplication().getAccountController().updateCurrentUserId(AccountsTest.signIn(email, password).userId);
	}

	/** From the start, the signed-in home's profile pop-up, its avatar: one's own profile. */
	static Activity openOwnProfile() {
		// The screen that follows launch must be the home, which is only reached when signed in.
		Activity home = next(launch());
		assertEquals(HomeActivity.class, home.getClass());
		shadowOf(home).clickMenuItem(BaseActivity.MENU_ID_PROFILE);
		// The profile menu item opens a pop-up window rather than an activity, so its content is
		// reached through the application's latest popup and the avatar inside it is clicked.
		shadowOf(GroupApplication.getGroupApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.iv_user_avatar).performClick();
		return loaded(next(home));
	}

	private static Activity loaded(Activity profile) {
		assertEquals(ProfileActivity.class, profile.getClass());
		// The header title view may be missing or empty until the profile data arrives, so the
		// wait needs both a view and non-empty text.
		waitUntil(() -> profile.findViewById(R.id.profile_header_title) != null
				&& ((TextView) profile.findViewById(R.id.profile_header_title)).length() > 0);
		return profile;
	}

	/** The first shown view with this id under the view (list rows included). */
	static View find(View v, int id) {
		// A view that is not VISIBLE hides its whole subtree, so the search stops there. Otherwise
		// the view itself is checked before its children, depth first, and the first match in
		// child order wins.
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v.getId() == id) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), id);
				if (found != null) return found;
			}
		}
		return null;
	}

	static View shown(Activity a, int id) {
		View[] v = new View[1];
		// The one-slot array keeps the view found by the polling lambda so it can be returned.
		waitUntil(() -> (v[0] = find(a.getWindow().getDecorView(), id)) != null);
		return v[0];
	}

	/** Ava, signed in, taps a group of the channel card, then its owner: the owner's profile. */
	private static Activity ownerProfileAsAva(int slot, String owner) throws Exception {
		signIn("ava@example.com", "ava-pass");
		Activity home = next(launch());
		// slot is one of the channel card's group views, for example R.id.shown_group_3, and
		// tapping it opens that group's topics.
		shown(home, slot).performClick();
		Activity group = next(home);
		assertEquals(GroupTopicsActivity.class, group.getClass());
		// The owner row is tapped only once the owner's name has loaded into the group screen.
		waitUntil(() -> screenText(group).contains(owner));
		group.findViewById(R.id.rl_group_owner).performClick();
		return loaded(next(group));
	}

	private static Activity openChensProfileAsAva() throws Exception {
		return ownerProfileAsAva(R.id.shown_group_3, "Chen Yu");
	}

	/** Taps the profile header's "more" and the item with this text in the menu that opens. */
	private static void more(Activity profile, int item) {
		profile.findViewById(R.id.iv_profile_more).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		String text = profile.getString(item);
		// Menu items are compared by their string value with the resource text. The first match is
		// clicked and the method returns; if none matches, the test fails and names the missing
		// item.
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			if (text.equals(String.valueOf(menu.getListView().getAdapter().getItem(i)))) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError(text + " not in the menu");
	}

	/** The footer's follow button, scrolled into view. */
	private static TextView followButton(Activity profile) {
		ListView list = (ListView) profile.findViewById(R.id.list);
		// Selecting the last item scrolls the list so that the view holding the follow button is
		// attached and can be found.
		list.setSelection(list.getCount() - 1);
		return (TextView) shown(profile, R.id.btn_follow);
	}

	/** The follow button of the follower row that shows this name (the innermost view holding both). */
	private static TextView followOf(View v, String name) {
		// Children are searched before the view itself, so the deepest view whose R.id.text shows
		// the name wins. findViewById on that view then returns its own tv_follow, the button of
		// that row and not of another.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView found = followOf(((ViewGroup) v).getChildAt(i), name);
			if (found != null) return found;
		}
		TextView text = (TextView) v.findViewById(R.id.text);
		return text != null && name.contentEquals(text.getText()) ? (TextView) v.findViewById(R.id.tv_follow) : null;
	}

	private static void toasted(Activity a, int text) {
		// Passes only when the latest toast is exactly the resource text.
		waitUntil(() -> a.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static com.talderex.model.lifestream.User asSeenBySignedIn(String id) throws Exception {
		// Fetches the user through the current session's LifeStream API. The tests read
		// isFollowing and isBlocking from the result.
		return GroupApplication.getLifeStreamApi().getUser(id);
	}

	@Test
	public void channelCardShowsTheGroupsTheBannerAndAMoreLinkListingThem() throws Exception {
		signIn("ava@example.com", "ava-pass");
		Activity home = next(launch());
		TextView members = (TextView) shown(home, R.id.group_member_1);
		assertEquals("读书会", ((TextView) find(home.getWindow().getDecorView(), R.id.group_name_1)).getText());
		assertEquals("2", members.getText());
		// The member-count view's background alpha is expected to be 60 on the drawable scale of 0
		// to 255.
		assertEquals(60, members.getBackground().getAlpha());
		assertEquals("猫咪照片", ((TextView) find(home.getWindow().getDecorView(), R.id.group_name_3)).getText());
		ImageView banner = (ImageView) shown(home, R.id.group_ad);
		// The banner is clicked only after its image has loaded.
		waitUntil(() -> banner.getDrawable() != null);
		banner.performClick();
		Intent web = shadowOf(home).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), web.getComponent().getClassName());
		// The banner opens the in-app browser on topic 3001 of the test server.
		assertEquals(server.baseUrl() + "/group/topic/3001/", web.getStringExtra("url"));

		shown(home, R.id.channel_group_more).performClick();
		Activity more = next(home);
		assertEquals(RecommendGroupListActivity.class, more.getClass());
		waitUntil(() -> screenText(more).contains("电影之夜") && screenText(more).contains("猫咪照片"));
	}

	@Test
	public void aGroupOwnersProfileShowsTheirPlaceAlbumsGroupsAndColumns() throws Exception {
		Activity profile = openChensProfileAsAva();
		String shown = screenText(profile);
		assertTrue(shown, shown.contains("Chen Yu") && shown.contains(profile.getString(R.string.profile_loc_format, "成都")));
		assertTrue(shown, shown.contains(profile.getString(R.string.profile_photos_albums_format, 1)));
		assertTrue(shown, shown.contains(profile.getString(R.string.profile_groups_joined_format, 2)));
		assertTrue(shown, shown.contains("电影之夜") && shown.contains("猫咪照片"));
		assertTrue(shown, shown.contains(profile.getString(R.string.profile_topics_recommanded_format, 0)));
		// A created-topics count of 1 must not appear on this profile.
		assertFalse(shown, shown.contains(profile.getString(R.string.profile_topics_created_format, 1)));
		ListView columns = (ListView) profile.findViewById(R.id.list);
		// Position getHeaderViewsCount() is the first row after the headers, clicked here with no
		// view passed.
		columns.performItemClick(null, columns.getHeaderViewsCount(), 0);
		Intent topics = shadowOf(profile).getNextStartedActivity();
		assertEquals(TopicListActivity.class.getName(), topics.getComponent().getClassName());
		assertEquals(27, topics.getIntExtra("type", 0));
		// The topic list is opened for user 1003, passed as extra data.
		assertEquals("1003", topics.getStringExtra("com.talderex.group.EXTRA_DATA"));
	}

	@Test
	public void aFollowFromTheProfileShowsInTheOtherUsersFollowers() throws Exception {
		Activity profile = openChensProfileAsAva();
		TextView follow = followButton(profile);
		assertEquals(profile.getString(R.string.follow), follow.getText());
		follow.performClick();
		// The success toast is awaited first, and after it the button must read as followed.
		toasted(profile, R.string.follow_success);
		assertEquals(profile.getString(R.string.followed), follow.getText());

		// The account switches to the followed user, whose follower list must then include the one
		// who followed.
		signIn("chen@example.com", "chen-pass");
		Activity own = openOwnProfile();
		more(own, R.string.contacts_list);
		Activity followers = next(own);
		assertEquals(FollowerListActivity.class, followers.getClass());
		waitUntil(() -> screenText(followers).contains("Ava Lin"));
	}

	@Test
	public void moreMenuUnfollowsBlocksUnblocksFollowsAndOpensTheWebProfile() throws Exception {
		Activity profile = ownerProfileAsAva(R.id.shown_group_2, "Ben Zhou"); // Ava follows Ben
		TextView follow = followButton(profile);
		// Waits until the existing follow shows on the button before using the menu.
		waitUntil(() -> profile.getString(R.string.followed).contentEquals(follow.getText()));
		// Each menu action is checked by its toast and then by reading user 1002 again through the
		// API. The steps run in order, each from the state the previous one left, and the sequence
		// ends back at following, the state it started from.
		more(profile, R.string.unfollow);
		toasted(profile, R.string.unfollow);
		assertFalse(asSeenBySignedIn("1002").isFollowing);
		more(profile, R.string.block);
		toasted(profile, R.string.block);
		assertTrue(asSeenBySignedIn("1002").isBlocking);
		more(profile, R.string.unblock);
		toasted(profile, R.string.unblock);
		assertFalse(asSeenBySignedIn("1002").isBlocking);
		more(profile, R.string.follow);
		toasted(profile, R.string.follow_success);
		assertTrue(asSeenBySignedIn("1002").isFollowing);

		// The web profile item opens the in-app browser with the user's people URL and name as its
		// title.
		more(profile, R.string.douban_site);
		Intent web = shadowOf(profile).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(server.baseUrl() + "/people/1002/", web.getStringExtra("url"));
		assertEquals("Ben Zhou", web.getStringExtra("title"));
		// The page served at that URL is fetched and must hold the name heading and the location
		// line.
		String page = new String(new URL(web.getStringExtra("url")).openStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("<h1>Ben Zhou</h1>") && page.contains("常居：上海"));
	}

	@Test
	public void ownNameChangesAndAnEmptyNameIsRefused() throws Exception {
		signIn("chen@example.com", "chen-pass");
		Activity profile = openOwnProfile();
		more(profile, R.string.change_user_name);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The first confirm is done without typing anything and must be refused with the
		// empty-name toast.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toasted(profile, R.string.username_not_be_empty);

		more(profile, R.string.change_user_name);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("Chen Yu 陈雨"); // the old name stays in it for this class's other tests
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toasted(profile, R.string.change_user_info_success);
		// The header shows the new name once the change has been applied.
		waitUntil(() -> "Chen Yu 陈雨".contentEquals(((TextView) profile.findViewById(R.id.profile_header_title)).getText()));
		ListView columns = (ListView) profile.findViewById(R.id.list);
		assertEquals(4, columns.getCount() - columns.getHeaderViewsCount()); // created, replied, recommended, liked
		// The server's user record and the locally held current user must both carry the new name.
		assertEquals("Chen Yu 陈雨", GroupApplication.getGroupApi().get("1003").name);
		assertEquals("Chen Yu 陈雨", GroupApplication.getGroupApplication().getAccountController().getCurrentUser().name);
	}

	/** Own profile, "more", change avatar: the chooser that the profile starts for a result. */
	private static Activity[] openChooser() throws Exception {
		signIn("chen@example.com", "chen-pass");
		Activity profile = openOwnProfile();
		more(profile, R.string.change_user_avatar);
		// The chooser is started for a result. The test starts that same intent itself and returns
		// both the profile and the chooser so the result can be delivered back by hand.
		Intent ask = shadowOf(profile).getNextStartedActivityForResult().intent;
		return new Activity[] {profile, startIntent(ask)};
	}

	@Test
	public void aPictureOfTheGalleryGridBecomesTheAvatarAsUploaded() throws Exception {
		ContentResolver media = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues(); // a picture in the device's media store
		values.put(Media.DISPLAY_NAME, "cat.jpg");
		values.put(Media.MIME_TYPE, "image/jpeg");
		// Inserting gives the new row's URI. Querying its DATA column yields the file path the
		// media store assigned, and that file is then created with known bytes.
		Cursor stored = media.query(media.insert(Media.EXTERNAL_CONTENT_URI, values), new String[] {Media.DATA}, null, null, null);
		stored.moveToFirst();
		String picture = stored.getString(0);
		byte[] bytes = "a picture of a cat".getBytes(StandardCharsets.UTF_8);
		// The parent folder is created first so the write does not fail on a missing directory.
		new File(picture).getParentFile().mkdirs();
		Files.write(new File(picture).toPath(), bytes);

		Activity[] screens = openChooser();
		Activity chooser = screens[1];
		GridView grid = (GridView) chooser.findViewById(R.id.gridview);
		// The grid must show exactly the one stored picture.
		waitUntil(() -> grid.getChildCount() == 1);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// R.id.text serves as the confirm control and finishes the chooser with the picked path.
		chooser.findViewById(R.id.text).performClick();
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		Intent chosen = shadowOf(chooser).getResultIntent();
		assertEquals(picture, chosen.getStringExtra("com.talderex.group.EXTRA_DATA"));

		// receiveResult delivers the chooser's result to the profile as the answer to the intent
		// it started, and the profile then sends the upload.
		shadowOf(screens[0]).receiveResult(chooser.getIntent(), Activity.RESULT_OK, chosen);
		toasted(screens[0], R.string.change_user_info_success);
		String avatar = GroupApplication.getGroupApi().get("1003").avatar;
		assertEquals(avatar, GroupApplication.getGroupApplication().getAccountController().getCurrentUser().avatar);
		// The avatar URL now on the server must serve exactly the bytes of the picked file.
		assertArrayEquals(bytes, new URL(avatar).openStream().readAllBytes());
	}

	@Test
	public void aCameraPictureIsWhatTheChooserReturns() throws Exception {
		Activity chooser = openChooser()[1];
		chooser.findViewById(R.id.camera).performClick();
		// The camera is also started for a result. Its EXTRA_OUTPUT URI names the file the chooser
		// expects the photo in.
		Intent camera = shadowOf(chooser).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test writes the file at that path, as a camera would, and reports RESULT_OK with no
		// data, so the chooser must rely on the output path it chose itself.
		Files.write(new File(output.getPath()).toPath(), "a photo".getBytes(StandardCharsets.UTF_8));
		shadowOf(chooser).receiveResult(camera, Activity.RESULT_OK, null);

		chooser.findViewById(R.id.text).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		// Confirming returns that same output path in EXTRA_DATA.
		assertEquals(output.getPath(), shadowOf(chooser).getResultIntent().getStringExtra("com.talderex.group.EXTRA_DATA"));
	}

	@Test
	public void followerListFollowsBack() throws Exception {
		signIn("chen@example.com", "chen-pass");
		Activity profile = openOwnProfile();
		more(profile, R.string.contacts_list);
		Activity followers = next(profile);
		TextView[] follow = new TextView[1];
		// Waits for the follower row that shows the name and keeps its follow button.
		waitUntil(() -> (follow[0] = followOf(followers.getWindow().getDecorView(), "Ben Zhou")) != null);
		assertEquals(followers.getString(R.string.follow), follow[0].getText());
		follow[0].performClick();
		toasted(followers, R.string.follow_success);
		assertEquals(followers.getString(R.string.followed), follow[0].getText());
		// The API confirms that the follow-back took effect on the server.
		assertTrue(asSeenBySignedIn("1002").isFollowing);
	}

	@Test
	public void joinedGroupsListsTheUsersGroupsAndOpensOne() throws Exception {
		signIn("chen@example.com", "chen-pass");
		Activity profile = openOwnProfile();
		profile.findViewById(R.id.profile_groups_bar).performClick();
		Activity joined = next(profile);
		assertEquals(JoinedGroupListActivity.class, joined.getClass());
		waitUntil(() -> screenText(joined).contains("电影之夜") && screenText(joined).contains("猫咪照片"));
		// A group the user has not joined must not be listed.
		assertFalse(screenText(joined).contains("读书会"));
		// R.id.rl0 is the first row found on screen, and tapping it opens that group's topics.
		shown(joined, R.id.rl0).performClick();
		Intent group = shadowOf(joined).getNextStartedActivity();
		assertEquals(GroupTopicsActivity.class.getName(), group.getComponent().getClassName());
		// The started intent carries the tapped group as a parcelable under "group".
		assertEquals("电影之夜", ((com.talderex.model.group.Group) group.getParcelableExtra("group")).name);
	}
}
