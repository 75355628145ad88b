/*
 * Checks search and tag browsing under Robolectric with ShadowSearchables installed. The search
 * test opens SearchActivity from the home groups page and submits a query on the GroupSearchView
 * found by walking the view tree. It then checks the results screen's text, opens a group, and
 * reopens search to rerun the query from its history list. The tag test starts RefreshListActivity
 * on the tag fragment directly and follows one tag to its groups.
 */
package com.talderex.group;

import static com.talderex.group.HomeTest.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talderex.group.app.GroupTopicsActivity;
import com.talderex.group.app.RefreshListActivity;
import com.talderex.group.app.SearchActivity;
import com.talderex.group.app.SearchResultActivity;
import com.talderex.group.fragment.HomeGroupFragment;
import com.talderex.group.utils.Consts;
import com.talderex.group.view.GroupSearchView;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(shadows = ShadowSearchables.class)
public class SearchTest extends AppTestBase {

	private static GroupSearchView searchView(View view) {
		// Depth-first walk of the view tree that returns the first GroupSearchView met, or null
		// when the subtree holds none.
		if (view instanceof GroupSearchView) return (GroupSearchView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				GroupSearchView found = searchView(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void searchShowsTheMatchingGroupsAndTopicsAndTheQueryJoinsTheHistory() throws Exception {
		Activity home = HomeTest.signedInHome("ben@example.com", "ben-pass");
		HomeTest.page(home, HomeGroupFragment.class).findViewById(R.id.tv_search).performClick();
		Activity search = next(home);
		assertEquals(SearchActivity.class, search.getClass());

		// setQuery with submit true takes the submit path, which starts the results screen.
		searchView(search.getWindow().getDecorView()).setQuery("电影", true);
		Activity results = next(search);
		assertEquals(SearchResultActivity.class, results.getClass());
		waitUntil(() -> screenText(results).contains("电影之夜\n") && screenText(results).contains("本周电影：一部默片"));
		waitUntil(() -> tapText(HomeTest.page(results, com.talderex.group.fragment.GroupFragment.class), "电影之夜")); // once the groups tab has it
		String shown = screenText(results);
		// The screen text begins with the group and topic tab titles, and groups and topics that
		// do not match are absent.
		assertTrue(shown, shown.startsWith(home.getString(R.string.group) + "\n" + home.getString(R.string.topic) + "\n"));
		assertFalse(shown, shown.contains("读书会") || shown.contains("晒着太阳睡觉"));
		// The tap on the matching group started GroupTopicsActivity.
		assertEquals(GroupTopicsActivity.class, next(results).getClass());

		HomeTest.page(home, HomeGroupFragment.class).findViewById(R.id.tv_search).performClick();
		Activity again = next(home);
		// On the second visit the search screen lists past queries; tapping the earlier one reruns
		// it.
		ListView history = ((PullToRefreshListView) again.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
		HomeTest.tapRow(history, "电影");
		Activity repeated = next(again);
		waitUntil(() -> screenText(repeated).contains("本周电影：一部默片"));
	}

	/** No screen in the code opens the tags: RefreshListActivity hosts them as a caller would start it. */
	@Test
	public void tagsListTheirCategoriesAndATagShowsItsGroups() throws Exception {
		Intent intent = new Intent(next(launch()), RefreshListActivity.class);
		// The fragment to host is chosen by the name passed in the FRAGMENT_NAME extra.
		intent.putExtra(Consts.FRAGMENT_NAME, Consts.TAG_FRAGMENT);
		Activity tags = startIntent(intent);
		// The categories appear in this order, one per line.
		waitUntil(() -> screenText(tags).contains("文化\n读书\n电影\n生活\n猫"));

		tapText(tags.getWindow().getDecorView(), "电影");
		Activity groups = next(tags);
		waitUntil(() -> screenText(groups).contains("电影之夜"));
		// The groups screen shows the tag_result string formatted with the chosen tag.
		assertTrue(screenText(groups).contains(groups.getString(R.string.tag_result, "电影")));
		assertFalse(screenText(groups).contains("读书会"));
	}
}
