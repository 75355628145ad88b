/*
 * Calls the app's Api and GroupApi directly against the local server, with no screen: a sign-in
 * followed by posting and listing a topic, and a refused sign-in.
 */
package com.talderex.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.talderex.api.Api;
import com.talderex.api.ApiError;
import com.talderex.api.scope.group.GroupApi;
import com.talderex.model.Session;
import com.talderex.model.group.SingleTopic;
import com.talderex.model.group.Topics;

import org.junit.Test;

public class ApiTest extends AppTestBase {
	@Test
	public void signedInUserPostsATopicThatItsGroupThenLists() throws Exception {
		Api api = GroupApplication.getApi();
		Session session = api.login("ava@example.com", "ava-pass");
		assertEquals(1001, session.userId);
		assertNotNull(session.accessToken);
		// The session must be set on the Api before create, so the topic is posted as the
		// signed-in user.
		api.setSession(session);

		GroupApi groups = GroupApplication.getGroupApi();
		SingleTopic posted = groups.create("2001", "Round trip", "Posted through the app's own Api");
		Topics listed = groups.getGroupTopics("2001", 0, 20);
		// The new topic comes first in the group's list.
		assertEquals(posted.topic.id, listed.topics.get(0).id);
		assertEquals("Round trip", listed.topics.get(0).title);
		assertEquals("ava", listed.topics.get(0).author.uid);
	}

	@Test
	public void wrongPasswordIsRefusedWithTheServiceErrorCode() throws Exception {
		try {
			GroupApplication.getApi().login("ava@example.com", "wrong");
			fail("signed in with a wrong password");
		} catch (ApiError e) {
			// A wrong password raises ApiError carrying the HTTP status and the service's own
			// error code.
			assertEquals(400, e.status);
			assertEquals(120, e.code);
		}
	}
}
