/*
 * Calls the API scope classes directly on the application's shared Api against the local server,
 * with no screen involved. Users are switched by logging in and replacing the session, so every
 * later call acts as that user. Each test checks the server's results and at least one refusal,
 * whose HTTP status and API code are compared by refused(). The ids compared are the server
 * fixture's, e.g. alias ava is user 1001, as the last test asserts.
 */
package com.talderex.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talderex.api.ApiError;
import com.talderex.api.scope.AlbumApi;
import com.talderex.api.scope.DiscussionApi;
import com.talderex.api.scope.NoteApi;
import com.talderex.api.scope.NotificationApi;
import com.talderex.api.scope.OnlineApi;
import com.talderex.api.scope.UserApi;
import com.talderex.api.scope.Utils;
import com.talderex.api.scope.group.GroupApi;
import com.talderex.api.scope.lifestream.LifeStreamApi;
import com.talderex.model.photo.Album;
import com.talderex.model.photo.Photo;
import com.talderex.model.photo.PhotoList;
import com.talderex.model.sns.Discussion;
import com.talderex.model.sns.Note;
import com.talderex.model.sns.Notifications;
import com.talderex.model.sns.Online;
import com.talderex.model.lifestream.Status;
import com.talderex.model.lifestream.StatusPacked;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The API scopes that no screen calls, through GroupApplication's own Api against the local server. */
public class ScopeApiTest extends AppTestBase {
	private static void signIn(String name) throws Exception {
		GroupApplication.getApi().setSession(GroupApplication.getApi().login(name + "@example.com", name + "-pass"));
	}

	private static ByteArrayInputStream picture() {
		// Returns a fresh stream on each call, since each upload reads its stream to the end.
		return new ByteArrayInputStream(new byte[]{1, 2, 3});
	}

	/** Runs the call and checks that the server refuses it with this status and code. */
	private static void refused(int status, int code, Call call) throws Exception {
		try {
			call.run();
			// fail() throws an AssertionError, which the ApiError catch does not take, so a call
			// that succeeds fails the test; an ApiError of another kind fails on the status or
			// code comparison.
			fail("the server took the call");
		} catch (ApiError e) {
			assertEquals(status, e.status);
			assertEquals(code, e.code);
		}
	}

	private interface Call {
		/**
		 * Unlike Runnable, run may throw checked exceptions, so API calls can be passed as
		 * lambdas.
		 */
		void run() throws Exception;
	}

	@Test
	public void statusesAreInTheTimelinesWithTheirCommentsLikesAndReshares() throws Exception {
		signIn("ava");
		LifeStreamApi ls = GroupApplication.getLifeStreamApi();
		Status text = ls.postStatus("今天读完了一本书");
		Status picture = ls.postStatus("窗台", picture(), "image/jpeg", "a.jpg");
		List<Status> home = ls.getHomeTimeLine(null, null, 20, 0);
		// The home timeline lists the newest status first: the picture status, posted second, is
		// at 0 with its one media, and the text status is at 1.
		assertEquals(picture.id, home.get(0).id);
		assertEquals(1, home.get(0).medias.size());
		assertEquals(text.id, home.get(1).id);
		assertEquals("今天读完了一本书", ls.getUserTimeLine("1001", null, picture.id, 0, 0).get(0).text);

		signIn("ben");
		ls.postComment(text.id, "哪本书？");
		ls.like(text.id);
		Status reshare = ls.reshare(text.id);
		assertEquals(text.id, reshare.resharedStatus.id);
		// After the reshare, it heads the resharing user's own home timeline.
		assertEquals(reshare.id, ls.getHomeTimeLine(null, null, 0, 0).get(0).id);
		StatusPacked packed = ls.getStatusPacked(text.id, false, 10);
		assertEquals(1, packed.status.likeCount);
		assertEquals("哪本书？", packed.comments.get(0).content);
		assertEquals("ben", packed.likers.get(0).uid);
		assertEquals("ben", packed.resharers.get(0).uid);
		assertFalse(ls.unfollow("chen").isFollowing);
		assertEquals(1, ls.getFollowings("1002", 0, 0).total);
		assertTrue(ls.follow("1003").isFollowing);
		assertTrue(ls.updateUser(picture(), "image/jpeg").avatar.endsWith(".jpg"));
		assertEquals("Ben Zhou", ls.getMe().name);
		// A user who did not post the status cannot delete it: 403 with code 1000, the same pair
		// the album, note and online refusals expect.
		refused(403, 1000, () -> ls.deleteStatus(text.id));
	}

	@Test
	public void groupNotificationsReadLaterAndGuesses() throws Exception {
		signIn("ava");
		GroupApi groups = GroupApplication.getGroupApi();
		assertEquals("2002", groups.getRelatedGroups("2001").groups.get(0).id);
		assertEquals(2, groups.guess().total);
		assertTrue(Arrays.asList(groups.getTags(0, 20).tags).contains("读书"));
		assertEquals("3001", groups.getHotTopics().topics.get(0).id);
		assertEquals(1, groups.getTopicNotificationsCount());
		groups.clearAllNotifications("6001");
		// Clearing notifications for 6001 drops the topic notification count from 1 to 0.
		assertEquals(0, groups.getTopicNotificationsCount());
		groups.addReadLater("3002");
		groups.deleteReadLater("3002");
		// Read-later for the unknown id 9999 gives 404 with code 4005.
		refused(404, 4005, () -> groups.addReadLater("9999"));
		signIn("ben");
		assertEquals("4002", groups.getRefCommentNotifications().notifications.get(0).comment.id);
	}

	@Test
	public void albumsTakePhotosLikesAndComments() throws Exception {
		signIn("ava");
		AlbumApi albums = new AlbumApi(GroupApplication.getApi());
		Album album = albums.create("春天", "花", "desc", "public", false, true);
		Photo photo = albums.upload(album.id, "樱花", picture());
		albums.updatePhoto(photo.id, "晚樱");
		albums.likePhoto(photo.id);
		albums.addComment(photo.id, "真好看");
		PhotoList list = albums.getPhotos(album.id, 0, 20);
		assertTrue(list.album.watermark);
		// updatePhoto replaced the description, and likePhoto set liked for the current user.
		assertEquals("晚樱", list.photos.get(0).desc);
		assertTrue(list.photos.get(0).liked);
		assertEquals("真好看", albums.getComments(photo.id, 0, 20).comments.get(0).content);
		assertEquals(album.id, albums.getCreated("1001", 0, 20).albums.get(0).id);
		// Deleting album 7001, not created in this test, is refused with 403 and code 1000.
		refused(403, 1000, () -> albums.delete("7001"));
	}

	@Test
	public void notesTakeCommentsAndLikes() throws Exception {
		File image = File.createTempFile("note", ".jpg");
		Files.write(image.toPath(), new byte[]{1, 2, 3});
		signIn("ava");
		NoteApi notes = new NoteApi(GroupApplication.getApi());
		// The image is passed as a file path, and the created note reports one image.
		Note note = notes.createNote("读书笔记", "public", true, "第一章", Arrays.asList(image.getPath()), null, null);
		assertEquals(1, note.images.size());
		signIn("ben");
		notes.addNoteComment(note.id, "写得好");
		notes.likeNote(note.id);
		assertEquals(note.id, notes.getUserLikedNotes("1002", 0, 20).notes.get(0).id);
		// The second user, who only commented and liked, is refused the delete.
		refused(403, 1000, () -> notes.deleteNote(note.id));
		signIn("ava");
		// The update passes an empty image list; the test then checks the title and counts, not
		// the images.
		notes.updateNote(note.id, "读书笔记（一）", "public", true, "第一章", Arrays.<String>asList(), null, null);
		Note read = notes.getNote(note.id, null);
		assertEquals("读书笔记（一）", read.title);
		// The counts survive the update: one comment and one like, both from the second user.
		assertEquals(1, read.commentCount);
		assertEquals(1, read.likedCount);
		assertEquals("写得好", notes.getNoteComments(note.id, 0, 20).comments.get(0).content);
	}

	@Test
	public void onlinesTakeParticipantsPhotosDiscussionsAndLikesAndNotifyTheOwner() throws Exception {
		signIn("chen");
		OnlineApi onlines = new OnlineApi(GroupApplication.getApi());
		Online online = onlines.add("读书周", "每天一章", "2014-06-01 00:00:00", "2099-06-07 00:00:00", null, false, "读书");
		signIn("ava");
		// A user who has not joined the online is refused an upload with 403 and code 1000.
		refused(403, 1000, () -> onlines.upload(online.id, "不在活动里", picture()));
		signIn("ben");
		onlines.join(online.id);
		Photo photo = onlines.upload(online.id, "我的书桌", picture());
		Discussion discussion = onlines.discusss(online.id, "第一章", "谁读完了？");
		DiscussionApi discussions = new DiscussionApi(GroupApplication.getApi());
		discussions.update(discussion.id, "第一章讨论", "谁读完了？");
		assertEquals(photo.id, onlines.minePhotos(online.id, 0, 20, null, null, false).photos.get(0).id);
		assertEquals(online.id, onlines.joinList("1002", 0, 20, true, true).onlines.get(0).id);
		signIn("chen");
		discussions.comment(discussion.id, "我读完了");
		// The online's creator is refused an edit of the discussion the second user wrote.
		refused(403, 1000, () -> discussions.update(discussion.id, "改", "改"));
		assertEquals("第一章讨论", onlines.discussions(online.id, 0, 20).discussions.get(0).title);
		assertEquals(1, discussions.comments(discussion.id, 0, 20).total);
		Online read = onlines.get(online.id);
		// Two participants: the creator and the one user who joined; the refused user does not
		// count.
		assertEquals(2, read.participant_count);
		assertEquals(1, read.photo_count);
		onlines.like(online.id);
		assertEquals(1, onlines.get(online.id).liked_count);
		onlines.unlike(online.id);
		assertEquals(0, onlines.get(online.id).liked_count);

		NotificationApi notifications = new NotificationApi(GroupApplication.getApi());
		Notifications unread = notifications.getNotifications("online");
		// The creator has two unread online notifications, the first about this online; reading
		// both ids empties the unfiltered list as well.
		assertEquals(2, unread.num);
		assertEquals(online.id, unread.notifications.get(0).target_id);
		notifications.readNotifications(new String[]{unread.notifications.get(0).id, unread.notifications.get(1).id}, null);
		assertEquals(0, notifications.getNotifications().num);
	}

	@Test
	public void usersByAliasAndTheVersionOfTheServersData() throws Exception {
		UserApi users = new UserApi(GroupApplication.getApi());
		// get accepts either the alias or the numeric id; an unknown alias gives 404 with code
		// 4023.
		assertEquals("1001", users.get("ava").id);
		assertEquals("ava", users.get("1001").uid);
		refused(404, 4023, () -> users.get("nobody"));
		String pkg = GroupApplication.getGroupApplication().getPackageName();
		// Both version checks send the app's own package name, and the server reports version 2
		// for each.
		assertEquals(2, Utils.checkVersionUpdate(GroupApplication.getApi(), pkg).versionCode);
		assertEquals(2, Utils.checkAppVersion(GroupApplication.getApi(), pkg, "1").versionMax);
	}
}
