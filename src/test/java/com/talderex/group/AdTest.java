/*
 * Checks the splash screen's ads against ads placed on the local server. A first start fetches and
 * caches the placed ads and their pictures. The process then ends, and the next start shows one ad
 * in the fragment tagged "ad". The tests check that a tap opens the ad's link, that its button
 * queues a download, and that ad stats are uploaded with a later request for ads.
 */
package com.talderex.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.talderex.ad.image.ImageLoader;
import com.talderex.group.app.UnLoginHomeActivity;


import org.junit.Test;

public class AdTest extends AppTestBase {

	/** A full-screen picture ad of the service's ad API, shown from 2000 to the given end. */
	private static String ad(int id, String end, String more) {
		// Every ad links to topic 3001, and its picture path ends with its id, so a cached picture
		// can be checked by id; more is appended inside the object, so it must begin with a comma.
		return "{\"ad_id\":" + id + ",\"ad_type\":\"commercial\",\"ad_content_url\":\"" + server.baseUrl() + "/pics/ad/" + id
				+ ".png\",\"ad_redirect_url\":\"" + server.baseUrl() + "/group/topic/3001/\",\"ad_duration\":3000,\"is_clickable\":1,"
				+ "\"conn_type\":\"all_condition\",\"max_per_day\":1,\"time_span\":{\"start\":\"2000-01-01 00:00:00\",\"end\":\""
				+ end + "\"}" + more + "}";
	}

	/** The first start caches the placed ads and their pictures; the next start shows one: its picture. */
	private Activity adOnTheNextStart(int sleepHours, String... ads) {
		return adOnTheNextStart(com.talderex.ad.R.id.frag_com_splash_screen, sleepHours, ads);
	}

	/** As above, until the shown ad's view of the given id takes taps. */
	private Activity adOnTheNextStart(int viewId, int sleepHours, String... ads) {
		// sleepHours goes into sleep_time, and the ads are listed in the order given.
		server.placeAds("{\"sleep_time\":" + sleepHours + ",\"show\":1,\"ads\":[" + String.join(",", ads) + "]}");
		assertEquals(UnLoginHomeActivity.class, next(launch()).getClass());
		// The wait covers only ad 7's picture, and every caller places ad 7.
		waitUntil(() -> ImageLoader.getInstance().getImageFile(server.baseUrl() + "/pics/ad/7.png").exists());
		endProcess();
		Activity splash = launch();
		// The ad counts as shown once its view has a click listener.
		waitUntil(() -> shownAd(splash, viewId) != null && shownAd(splash, viewId).hasOnClickListeners());
		return splash;
	}

	private static ImageView shownAd(Activity splash) {
		return (ImageView) shownAd(splash, com.talderex.ad.R.id.frag_com_splash_screen);
	}

	private static View shownAd(Activity splash, int viewId) {
		android.support.v4.app.Fragment ad = ((FragmentActivity) splash).getSupportFragmentManager().findFragmentByTag("ad");
		// Null until the ad fragment exists and has made its view.
		return ad == null || ad.getView() == null ? null : ad.getView().findViewById(viewId);
	}

	@Test
	public void anAdCachedOnOneStartShowsOnTheNextUpToItsDailyCapInItsTimeSpanAndATapOpensItsLink() {
		// Ad 8's time span ended in 2001, so only ad 7 can show.
		Activity splash = adOnTheNextStart(24, ad(7, "2099-12-31 23:59:59", ""), ad(8, "2001-01-01 00:00:00", ""));
		assertTrue(shownAd(splash).getDrawable() != null);

		shownAd(splash).performClick();
		// The tap starts two screens: the link first, then the signed-out home.
		Intent link = shadowOf(splash).getNextStartedActivity();
		assertEquals(UnLoginHomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(server.baseUrl() + "/group/topic/3001/", link.getDataString());

		// Ad 7 has now shown once, its max_per_day of 1, and ad 8 is out of its span, so the third
		// start shows no ad even with ad 8's picture cached.
		waitUntil(() -> ImageLoader.getInstance().getImageFile(server.baseUrl() + "/pics/ad/8.png").exists());
		endProcess();
		Activity third = launch();
		assertEquals(UnLoginHomeActivity.class, next(third).getClass());
		assertNull(((FragmentActivity) third).getSupportFragmentManager().findFragmentByTag("ad"));
	}

	@Test
	public void theAdsButtonQueuesTheDownloadOfItsApk() {
		String apk = server.baseUrl() + "/j/app/apk?app_name=group_android";
		Activity splash = adOnTheNextStart(24, ad(7, "2099-12-31 23:59:59",
				",\"app_redirect_url\":\"" + apk + "\",\"redirect_button_text\":\"下载\""));
		// The redirect button sits beside the picture, under the same parent.
		View button = ((View) shownAd(splash).getParent()).findViewById(com.talderex.ad.R.id.frag_com_redirect_layout);
		assertEquals(View.VISIBLE, button.getVisibility());

		button.performClick();
		DownloadManager downloads = (DownloadManager) splash.getSystemService(Context.DOWNLOAD_SERVICE);
		// The download is queued asynchronously.
		waitUntil(() -> shadowOf(downloads).getRequestCount() == 1);
		android.database.Cursor c = downloads.query(new DownloadManager.Query());
		c.moveToFirst();
		assertEquals(apk, c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)));
	}

	@Test
	public void theNextRequestOfAdsUploadsTheAdStatsWhereSkippingAnOpeningAdIsAClose() {
		// This start waits until the close view, the skip control, takes taps rather than the
		// picture.
		Activity splash = adOnTheNextStart(com.talderex.ad.R.id.close, 0, ad(7, "2099-12-31 23:59:59",
				",\"ad_type\":\"open_screen\",\"promote_app_info\":{},\"open_screen_info\":{\"skip_button_text\":\"跳过\"}"));
		shownAd(splash, com.talderex.ad.R.id.close).performClick();
		assertEquals(UnLoginHomeActivity.class, next(splash).getClass());
		endProcess();
		assertEquals(UnLoginHomeActivity.class, next(launch()).getClass());
		// The earlier start's stats are uploaded with the next start's request for ads, in the r
		// field.
		waitUntil(() -> !server.records("ad_stat").isEmpty());
		String stat = server.records("ad_stat").get(0).get("r");
		assertTrue(stat, stat.contains("\"id\":\"7\"") && stat.contains("\"action\":\"impression\""));
		assertTrue(stat, stat.contains("\"action\":\"closed\"") && !stat.contains("\"action\":\"clicked\""));
	}
}
