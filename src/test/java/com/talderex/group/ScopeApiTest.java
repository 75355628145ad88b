package com.talderex.group;

import static org.junit.Assert.assertEquals;

import com.talderex.api.scope.lifestream.LifeStreamApi;
import com.talderex.model.lifestream.Status;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;

/** The API scopes that no screen calls, through GroupApplication's own Api against the local server. */
public class ScopeApiTest extends AppTestBase {
	private static void signIn(String name) throws Exception {
		GroupApplication.getApi().setSession(GroupApplication.getApi().login(name + "@example.com", name + "-pass"));
	}

	@Test
	public void postedStatusesAreInTheTimelines() throws Exception {
		signIn("ava");
		LifeStreamApi ls = GroupApplication.getLifeStreamApi();
		Status text = ls.postStatus("今天读完了一本书");
		Status picture = ls.postStatus("窗台", new ByteArrayInputStream(new byte[]{1, 2, 3}), "image/jpeg", "a.jpg");
		List<Status> home = ls.getHomeTimeLine(null, null, 20, 0);
		assertEquals(picture.id, home.get(0).id);
		assertEquals(1, home.get(0).medias.size());
		assertEquals(text.id, home.get(1).id);
		assertEquals("今天读完了一本书", ls.getUserTimeLine("1001", null, picture.id, 0, 0).get(0).text);
	}
}
