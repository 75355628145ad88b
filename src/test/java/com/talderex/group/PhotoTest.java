/*
 * Exercises the photo screens as a fixture account that owns one album of two photos: the album
 * list, an album's photos, the swipeable pager reached from the album or from the profile's
 * recent-photos strip, the single viewer opened by a view link, and saving a shown picture.
 * Helpers build on ProfileTest's sign-in and profile opening, and each step waits on screen text
 * or views instead of sleeping. A saved file is compared byte for byte with what the test server
 * serves. A last test reads the server's request records to see which user a picture fetch was
 * made as.
 */
package com.talderex.group;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talderex.group.app.photo.AlbumListActivity;
import com.talderex.group.app.photo.AlbumPhotosActivity;
import com.talderex.group.app.photo.ImageViewerActivity;
import com.talderex.group.app.photo.PhotoPagerActivity;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PhotoTest extends AppTestBase {

	/** Chen, who has one album of two photos, signed in and on his own profile. */
	private static Activity chensProfile() throws Exception {
		ProfileTest.signIn("chen@example.com", "chen-pass");
		return ProfileTest.openOwnProfile();
	}

	private static Activity albums() throws Exception {
		Activity profile = chensProfile();
		profile.findViewById(R.id.profile_photos_bar).performClick();
		Activity albums = next(profile);
		assertEquals(AlbumListActivity.class, albums.getClass());
		// The list counts as loaded once the footer, formatted with an album count of 1, is on
		// screen.
		waitUntil(() -> screenText(albums).contains(albums.getString(R.string.album_list_footer_text_format, "1")));
		return albums;
	}

	/** The pager's shown page: its photo loaded, no failure text. */
	private static void photoShown(Activity a, int imageId) {
		// ProfileTest.find skips hidden views, so this waits for a visible image view with the id
		// anywhere under the decor view.
		waitUntil(() -> ProfileTest.find(a.getWindow().getDecorView(), imageId) != null);
		assertFalse(screenText(a).contains(a.getString(R.string.msg_photo_load_failed)));
	}

	private static String title(Activity a) {
		// The support action bar title holds the pager's place as shown/total, for example 2/2 for
		// the second of two photos.
		return String.valueOf(((com.actionbarsherlock.app.SherlockFragmentActivity) a).getSupportActionBar().getTitle());
	}

	/** Taps "save" on a shown photo: the picture of that photo lands in a file, as served. */
	private static void saves(Activity a, String photoId) throws Exception {
		String url = server.baseUrl() + "/pics/photo/" + photoId + ".jpg";
		// Waits until the image loader's disc cache holds a file for this URL before the save menu
		// item is clicked.
		waitUntil(() -> ImageLoader.getInstance().getDiscCache().get(url).exists()); // saved from the loader's cache
		shadowOf(a).clickMenuItem(R.id.menu_save);
		// A one-slot array lets the lambda keep the toast text it saw.
		String[] saved = new String[1];
		waitUntil(() -> (saved[0] = ShadowToast.getTextOfLatestToast()) != null);
		// Formatting the success message with an empty argument gives its fixed prefix. Whatever
		// follows that prefix in the toast is taken as the saved file's path.
		String prefix = a.getString(R.string.msg_image_file_save_success_format, "");
		assertTrue(saved[0], saved[0].startsWith(prefix));
		byte[] served = new URL(url).openStream().readAllBytes();
		// The bytes served at the URL are fetched again and must equal the saved file exactly.
		assertArrayEquals(served, Files.readAllBytes(new File(saved[0].substring(prefix.length())).toPath()));
	}

	@Test
	public void albumListShowsEachAlbumOfTheUserOnce() throws Exception {
		Activity albums = albums();
		String shown = screenText(albums);
		// Equal first and last indexes mean the album name does not appear twice.
		assertEquals(shown, shown.indexOf("窗边的猫"), shown.lastIndexOf("窗边的猫"));
		// The album's item line is formatted with a photo count of 2 and its date.
		assertTrue(shown, shown.contains(String.format(albums.getString(R.string.album_list_item_text), 2, "2014-05-10")));
	}

	@Test
	public void albumPhotosShowTheAlbumAndATappedPhotoOpensInThePager() throws Exception {
		Activity albums = albums();
		ListView list = (ListView) albums.findViewById(R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity photos = next(albums);
		assertEquals(AlbumPhotosActivity.class, photos.getClass());
		waitUntil(() -> screenText(photos).contains("晨光。"));

		// Tapping the second thumbnail opens the pager on the second photo, hence the 2/2 title.
		ProfileTest.shown(photos, R.id.image_02).performClick();
		Activity pager = next(photos);
		assertEquals(PhotoPagerActivity.class, pager.getClass());
		photoShown(pager, R.id.item_image);
		assertEquals("2/2", title(pager));
	}

	@Test
	public void pagerOfRecentPhotosSwipesSavesAndGoesToTheAlbum() throws Exception {
		Activity profile = chensProfile();
		android.view.ViewGroup strip = (android.view.ViewGroup) profile.findViewById(R.id.profile_photos_container);
		// The recent strip is an adapter view inside the container, filled later. The wait
		// requires both photos to be attached before the first one is tapped.
		waitUntil(() -> strip.getChildCount() > 0 && ((AdapterView<?>) strip.getChildAt(0)).getChildCount() == 2);
		AdapterView<?> recent = (AdapterView<?>) strip.getChildAt(0);
		recent.performItemClick(recent.getChildAt(0), 0, 0);
		Activity pager = next(profile);
		assertEquals(PhotoPagerActivity.class, pager.getClass());
		assertEquals("1/2", title(pager));
		((ViewPager) pager.findViewById(R.id.viewpager)).setCurrentItem(1);
		assertEquals("2/2", title(pager));
		photoShown(pager, R.id.item_image);

		saves(pager, "8001");

		shadowOf(pager).clickMenuItem(R.id.menu_album);
		Intent album = shadowOf(pager).getNextStartedActivity();
		assertEquals(AlbumPhotosActivity.class.getName(), album.getComponent().getClassName());
		// The album menu item starts AlbumPhotosActivity for the photo's album id 7001 and
		// finishes the pager.
		assertEquals("7001", album.getStringExtra("com.talderex.group.EXTRA_ID"));
		assertTrue(pager.isFinishing());
	}

	@Test
	public void aPhotosViewLinkOpensTheSingleViewer() throws Exception {
		ProfileTest.signIn("chen@example.com", "chen-pass");
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("natalya://shuo/photo/8001"));
		// The view intent is resolved through the package manager to the activity that handles the
		// link, as the system would do, and then made explicit so startIntent can start it.
		view.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0)
				.activityInfo.getComponentName());
		Activity viewer = startIntent(view);
		assertEquals(ImageViewerActivity.class, viewer.getClass());
		photoShown(viewer, R.id.photo_image);
		saves(viewer, "8001");
	}

	@Test
	public void picturesOfTheApiHostAreFetchedWithTheSessionToken() throws Exception {
		chensProfile();
		waitUntil(() -> {
			for (Map<String, String> got : server.records("picture")) {
				// The server records each picture request with its path and user. A request for
				// the avatar path attributed to user 1003 is the one sought.
				if ("/pics/avatar/1003.jpg".equals(got.get("path")) && "1003".equals(got.get("user"))) return true;
			}
			return false;
		});
	}
}
