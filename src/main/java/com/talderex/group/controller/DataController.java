/*
 * Gives the app one place for its blocking network reads and writes. Each public method hands its
 * arguments to an API scope from GroupApplication, except the liked and recommended topic lists,
 * which build a GET request here and parse the JSON into Topics. The lifestream, group and base
 * Api objects are looked up on every call, while the album scope is created once, in the
 * constructor. Nothing here catches ApiError or IOException, so callers must run these methods off
 * the main thread and handle both.
 */
package com.talderex.group.controller;

import com.talderex.api.Api;
import com.talderex.api.ApiError;
import com.talderex.api.http.RequestParams;
import com.talderex.api.scope.AlbumApi;
import com.talderex.api.scope.Utils;
import com.talderex.api.scope.group.GroupApi;
import com.talderex.api.scope.lifestream.LifeStreamApi;
import com.talderex.group.GroupApplication;
import com.talderex.model.Comment;
import com.talderex.model.CommentList;
import com.talderex.model.Version;
import com.talderex.model.group.Groups;
import com.talderex.model.group.Topics;
import com.talderex.model.group.UserProfile;
import com.talderex.model.lifestream.Status;
import com.talderex.model.lifestream.User;
import com.talderex.model.photo.Album;
import com.talderex.model.photo.AlbumList;
import com.talderex.model.photo.Photo;
import com.talderex.model.photo.PhotoList;

import java.io.IOException;

/**
 * Blocking data access for TaskController and the list fragments: each call maps to one request
 * of the API scopes. Runs on the caller's (worker) thread and throws the API errors as they are.
 */
public class DataController {

    /**
     * Album list type: albums the user liked.
     */
    private static final int TYPE_ALBUM_LIKED = 1022;

    /**
     * Fixed size of the recent photo list; getRecentPhotos has no paging arguments.
     */
    private static final int RECENT_PHOTOS_COUNT = 20;
    /**
     * Number of groups asked for with a user profile, always from offset 0.
     */
    private static final int PROFILE_GROUPS_COUNT = 20;

    private final GroupApplication mApp;
    /**
     * Holds the Api object returned when this controller was built; album calls keep using that
     * object even if GroupApplication.getApi() later returns another.
     */
    private final AlbumApi mAlbumApi;

    public DataController(GroupApplication app) {
        mApp = app;
        mAlbumApi = new AlbumApi(GroupApplication.getApi());
    }

    private Api getApi() {
        return GroupApplication.getApi();
    }

    private GroupApi getGroupApi() {
        return GroupApplication.getGroupApi();
    }

    private LifeStreamApi getLifeStreamApi() {
        return GroupApplication.getLifeStreamApi();
    }

    public User getMe() throws ApiError, IOException {
        return getLifeStreamApi().getMe();
    }

    public User getUser(String id) throws ApiError, IOException {
        return getLifeStreamApi().getUser(id);
    }

    public Status getStatus(String id) throws ApiError, IOException {
        return getLifeStreamApi().getStatus(id);
    }

    public UserProfile getUserProfile(String userId) throws ApiError, IOException {
        // Asks for the first PROFILE_GROUPS_COUNT (20) groups from offset 0, with null as the
        // third argument.
        return getGroupApi().getUserProfile(userId, null, 0, PROFILE_GROUPS_COUNT);
    }

    /**
     * Every group the user is in, a page at a time.
     */
    public Groups getAllJoinedList(String userId, int start, int count) throws ApiError, IOException {
        return getGroupApi().getUserAllGroups(userId, start, count);
    }

    /**
     * Topics another user liked.
     */
    public Topics getUserFavoriteTopics(String userId, int start, int count)
            throws ApiError, IOException {
        // With userId 42 the request path becomes /v2/group/user/42/liked_topics.
        return getUserTopics("/v2/group/user/" + userId + "/liked_topics", start, count);
    }

    /**
     * Topics a user recommended.
     */
    public Topics getUserRecommendTopics(String userId, int start, int count)
            throws ApiError, IOException {
        return getUserTopics("/v2/group/user/" + userId + "/rec_topics", start, count);
    }

    /**
     * Shared by both topic lists. It sends start and count as string request parameters (for
     * example, start 0 and count 20 give start=0 and count=20) and maps the reply with the Api's
     * own Gson instance.
     */
    private Topics getUserTopics(String path, int start, int count) throws ApiError, IOException {
        Api api = getApi();
        RequestParams params = new RequestParams();
        params.put("start", String.valueOf(start));
        params.put("count", String.valueOf(count));
        String response = api.get(api.url(path), params);
        // A reply that does not parse as Topics fails with a Gson runtime exception rather than
        // ApiError.
        return api.getGson().fromJson(response, Topics.class);
    }

    public Album getAlbum(String id) throws ApiError, IOException {
        return mAlbumApi.get(id);
    }

    /**
     * type TYPE_ALBUM_LIKED lists liked albums; any other type the created ones.
     */
    public AlbumList getAlbumList(String userId, int start, int count, int type)
            throws ApiError, IOException {
        // Only the exact value 1022 selects liked albums; every other number, including 0 and
        // unknown types, falls through to created albums.
        if (type == TYPE_ALBUM_LIKED) {
            return mAlbumApi.getLiked(userId, start, count);
        }
        return mAlbumApi.getCreated(userId, start, count);
    }

    /**
     * A null order leaves the server's default order.
     */
    public PhotoList getAlbumPhotos(String id, int start, int count, String order)
            throws ApiError, IOException {
        return mAlbumApi.getPhotos(id, start, count, order, null);
    }

    public Album createAlbum(String title, String description, String order, String privacy,
                             boolean canBeRepliedBy, boolean watermark) throws ApiError, IOException {
        // canBeRepliedBy is negated before it reaches the album API, so true here is passed on as
        // false; updateAlbum does the same.
        return mAlbumApi.create(title, description, order, privacy, !canBeRepliedBy, watermark);
    }

    public Album updateAlbum(String id, String title, String description, String order,
                             String privacy, boolean canBeRepliedBy, boolean watermark)
            throws ApiError, IOException {
        return mAlbumApi.update(id, title, description, order, privacy, !canBeRepliedBy, watermark);
    }

    public void deleteAlbum(String id) throws ApiError, IOException {
        mAlbumApi.delete(id);
    }

    public PhotoList getRecentPhotos(String userId) throws ApiError, IOException {
        // Always asks for RECENT_PHOTOS_COUNT (20) photos.
        return mAlbumApi.getRecentPhotos(userId, RECENT_PHOTOS_COUNT);
    }

    public Photo getPhoto(String id) throws ApiError, IOException {
        return mAlbumApi.getPhoto(id);
    }

    public void deletePhoto(String id) throws ApiError, IOException {
        mAlbumApi.deletePhoto(id);
    }

    public CommentList getPhotoComments(String photoId, int start, int count)
            throws ApiError, IOException {
        return mAlbumApi.getComments(photoId, start, count);
    }

    public Comment postPhotoComment(String photoId, String content) throws ApiError, IOException {
        return mAlbumApi.addComment(photoId, content);
    }

    public void deletePhotoComment(String photoId, String commentId) throws ApiError, IOException {
        mAlbumApi.deleteComment(photoId, commentId);
    }

    public Version checkUpdate() throws ApiError, IOException {
        // Checks for a newer release by this app's package name, using the base Api current at
        // call time.
        return Utils.checkVersionUpdate(getApi(), mApp.getPackageName());
    }
}
