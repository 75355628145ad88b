package com.talderex.api.scope;

import com.talderex.api.Api;
import com.talderex.api.ApiError;
import com.talderex.api.http.RequestParams;
import com.talderex.model.Comment;
import com.talderex.model.CommentList;
import com.talderex.model.photo.Album;
import com.talderex.model.photo.AlbumList;
import com.talderex.model.photo.Photo;
import com.talderex.model.photo.PhotoList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Operate with photo albums.
 * 
 */
public class AlbumApi {

    public final Api api;

    /**
     * Constructor
     * 
     * @param api
     */
    public AlbumApi(Api api) {
        this.api = api;
    }

    /**
     * Create a new album.
     * 
     * @param title
     *            The title of the photo album
     * @param desc
     *            The description of the photo album
     * @param order
     *            Photos display order when show the album.
     * @param privacy
     *            Privacy.
     * @param noReply
     *            Sent as the "reply_limit" parameter.
     * @param needWatermark
     *            Sent as the "need_watermark" parameter.
     * @return Album if request succeeded.
     */
    public Album create(String title, String desc, String order, String privacy,
            boolean noReply, boolean needWatermark) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("title", title);
        params.put("desc", desc);
        params.put("order", order);
        params.put("privacy", privacy);
        // The flag is sent as the literal text "true" or "false", as String.valueOf gives.
        params.put("reply_limit", String.valueOf(noReply));
        params.put("need_watermark", String.valueOf(needWatermark));
        String url = api.url("/v2/albums");
        String json = api.post(url, params);
        // Gson returns null for a null or empty body, so callers may get null instead of an Album.
        return api.getGson().fromJson(json, Album.class);
    }

    /**
     * Delete user's album with albumId.
     * 
     * @param albumId
     *            The id of the album.
     * @throws ApiError
     * @throws IOException
     */
    public void delete(String albumId) throws ApiError, IOException {
        // Ids are joined into the path as given, with no encoding, so a slash inside one changes
        // the path.
        String url = api.url("/v2/album/" + albumId);
        api.delete(url);
    }

    /**
     * Update the photo album.
     * 
     * @param albumId
     *            The id of the photo album
     * @param title
     *            The title of the photo album
     * @param desc
     *            The description of the photo album
     * @param privacy
     *            Privacy.
     * @return Album if request succeeded.
     */
    public Album update(String albumId, String title, String desc, String order, 
            String privacy, boolean noReply, boolean needWatermark) throws ApiError,
            IOException {
        RequestParams params = new RequestParams();
        params.put("title", title);
        params.put("desc", desc);
        params.put("order", order);
        params.put("privacy", privacy);
        params.put("reply_limit", String.valueOf(noReply));
        params.put("need_watermark", String.valueOf(needWatermark));
        // Every field is sent on update, so a null title or desc is passed through rather than
        // left unchanged.
        String url = api.url("/v2/album/" + albumId);
        String json = api.put(url, params);
        return api.getGson().fromJson(json, Album.class);
    }

    /**
     * Get Album info with id
     * 
     * @param albumId
     *            The id of the album.
     * @return Album if request succeeded.
     * @throws ApiError
     * @throws IOException
     */
    public Album get(String albumId) throws ApiError, IOException {
        String url = api.url("/v2/album/" + albumId);
        String json = api.get(url);
        return api.getGson().fromJson(json, Album.class);
    }

    /**
     * Like the album.
     * 
     * @param albumId
     *            The id of the album
     * @throws ApiError
     * @throws IOException
     */
    public void like(String albumId) throws ApiError, IOException {
        String url = api.url("/v2/album/" + albumId + "/like");
        // Null params means the POST carries no body parameters; the like path alone names the
        // action.
        api.post(url, null);
    }

    /**
     * Unlike the album.
     * 
     * @param albumId
     *            The id of the album
     * @throws ApiError
     * @throws IOException
     */
    public void unlike(String albumId) throws ApiError, IOException {
        String url = api.url("/v2/album/" + albumId + "/like");
        // Unliking is a DELETE on the same like path used to like.
        api.delete(url);
    }

    /**
     * Get list of user created albums.
     * 
     * @param userId
     *            The id of the user
     * @param start
     *            Paging start index, the first album would be #start
     * @param count
     *            Number of albums return
     * @return AlbumList if request succeeded.
     */
    public AlbumList getCreated(String userId, int start, int count)
            throws ApiError, IOException {
        RequestParams params = new RequestParams();
        // Start and count are sent as decimal text; for example start 20 with count 10 asks for
        // items 20 to 29.
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        String url = api.url("/v2/album/user_created/" + userId);
        String json = api.get(url, params);
        return api.getGson().fromJson(json, AlbumList.class);
    }

    /**
     * Get list of user liked albums.
     * 
     * @param userId
     *            The id of the user.
     * @param start
     *            Paging start index, the first album would be #start.
     * @param count
     *            Number of albums return.
     * @return AlbumList if request succeeded.
     */
    public AlbumList getLiked(String userId, int start, int count)
            throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        String url = api.url("/v2/album/user_liked/" + userId);
        String json = api.get(url, params);
        return api.getGson().fromJson(json, AlbumList.class);
    }

    /**
     * Get photos in specified album.
     * 
     * @param albumId
     *            The id of the album.
     * @param start
     *            Paging start index, the first photo would be #start.
     * @param count
     *            Number of photos return.
     * @return PhotoList if request succeeded.
     */
    public PhotoList getPhotos(String albumId, int start, int count)
            throws ApiError, IOException {
        // Passing null order means no sorting parameters are sent and the server's default order
        // applies.
        return getPhotos(albumId, start, count, null, null);
    }
    
    /**
     * Get photos in specified album.
     * 
     * @param albumId
     *            The id of the album.
     * @param start
     *            Paging start index, the first photo would be #start.
     * @param count
     *            Number of photos return.
     * @param order
     *            Sort order. Sorting is only sent when this is not null.
     * @param sortBy
     *            Sort by.
     * @return PhotoList if request succeeded.
     */
    public PhotoList getPhotos(String albumId, int start, int count,
            String order, String sortBy) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        // Order and sortby are sent together or not at all; a non-null order with a null sortBy
        // still puts a null sortby parameter.
        if(order != null) {
            params.put("order", order);
            params.put("sortby", sortBy);
        }
        String url = api.url("/v2/album/" + albumId + "/photos");
        String json = api.get(url, params);
        return api.getGson().fromJson(json, PhotoList.class);
    }

    /**
     * Get recent photos of an user.
     * 
     * @param userId
     *            The id of the user.
     * @param count
     *            Number of photos return.
     * @return PhotoList if request succeeded.
     */
    public PhotoList getRecentPhotos(String userId, int count)
            throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("count", Integer.toString(count));
        // Only count is sent; with no start parameter the server picks the first page.
        String url = api.url("/v2/photo/user_created/" + userId);
        String json = api.get(url, params);
        return api.getGson().fromJson(json, PhotoList.class);
    }

    /**
     * Upload a new photo to specified Album.
     * 
     * @param albumId
     *            The id of the album
     * @param desc
     *            The description of the photo
     * @param image
     *            The image file to upload
     * @return Photo if request succeeded
     */
    public Photo upload(String albumId, String desc, File image)
            throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("desc", desc);
        // Same endpoint as the album itself; a POST with an image parameter adds a photo rather
        // than changing the album.
        params.put("image", image);
        String url = api.url("/v2/album/" + albumId);
        String json = api.post(url, params);
        return api.getGson().fromJson(json, Photo.class);
    }

    /**
     * Upload a new photo to specified Album.
     * 
     * @param albumId
     *            The id of the album
     * @param desc
     *            The description of the photo
     * @param image
     *            The inputstream to upload
     * @return Photo if request succeeded
     */
    public Photo upload(String albumId, String desc, InputStream image)
            throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("desc", desc);
        params.put("image", image);
        String url = api.url("/v2/album/" + albumId);
        String json = api.post(url, params);
        return api.getGson().fromJson(json, Photo.class);
    }

    /**
     * Update the desc of the photo.
     * 
     * @param photoId
     *            The id of the photo
     * @param desc
     *            The description of the photo
     * @return Photo if request succeeded
     */
    public Photo updatePhoto(String photoId, String desc) throws ApiError,
            IOException {
        RequestParams params = new RequestParams();
        params.put("desc", desc);
        String url = api.url("/v2/photo/" + photoId);
        String json = api.put(url, params);
        return api.getGson().fromJson(json, Photo.class);
    }

    /**
     * Delete specified photo.
     * 
     * @param photoId
     *            The id of the photo
     */
    public void deletePhoto(String photoId) throws ApiError, IOException {
        String url = api.url("/v2/photo/" + photoId);
        api.delete(url);
    }

    /**
     * Get photo info.
     * 
     * @param photoId
     *            The id of the photo
     * @return Photo if request succeeded
     */
    public Photo getPhoto(String photoId) throws ApiError, IOException {
        String url = api.url("/v2/photo/" + photoId);
        String json = api.get(url);
        return api.getGson().fromJson(json, Photo.class);
    }

    /**
     * Get photo info.
     * 
     * @param photoId
     *            The id of the photo
     * @param pack
     *            Return pack info of the photos or not
     * @param count
     *            The first count pack photos
     * @return Photo if request succeeded
     */
    public Photo getPhoto(String photoId, boolean pack, int count)
            throws ApiError, IOException {
        RequestParams params = new RequestParams();
        // Count is only sent together with pack, so with pack false the count argument is ignored.
        if (pack) {
            params.put("pack", "true");
            params.put("count", Integer.toString(count));
        }
        String url = api.url("/v2/photo/" + photoId);
        String json = api.get(url, params);
        return api.getGson().fromJson(json, Photo.class);
    }

    /**
     * Like a photo.
     * 
     * @param photoId
     *            The id of the photo
     */
    public void likePhoto(String photoId) throws ApiError, IOException {
        String url = api.url("/v2/photo/" + photoId + "/like");
        api.post(url, null);
    }

    /**
     * Unlike a photo.
     * 
     * @param photoId
     *            The id of the photo
     */
    public void unlikePhoto(String photoId) throws ApiError, IOException {
        String url = api.url("/v2/photo/" + photoId + "/like");
        api.delete(url);
    }

    /**
     * Get list of comments under specified photo.
     * 
     * @param photoId
     *            The id of the photo
     * @param start
     *            Paging start index, the first comment would be #start.
     * @param count
     *            Number of comments return.
     * @return CommentList if request succeeded
     */
    public CommentList getComments(String photoId, int start, int count)
            throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        String url = api.url("/v2/photo/" + photoId + "/comments");
        String json = api.get(url, params);
        return api.getGson().fromJson(json, CommentList.class);
    }

    /**
     * Get specified comment under specified photo.
     * 
     * @param photoId
     *            The id of the photo
     * @param commentId
     *            The id of the comment
     * @return Comment if request succeeded
     */
    public Comment getComment(String photoId, String commentId)
            throws ApiError, IOException {
        // Singular "comment" with an id addresses one comment; the plural "comments" path lists or
        // adds them.
        String url = api.url("/v2/photo/" + photoId + "/comment/"
                + commentId);
        String json = api.get(url);
        return api.getGson().fromJson(json, Comment.class);
    }

    /**
     * Add comment for specified photo.
     * 
     * @param photoId
     *            The id of the photo
     * @param content
     *            The content of the comment
     * @return Comment if request succeeded
     */
    public Comment addComment(String photoId, String content)
            throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("content", content);
        String url = api.url("/v2/photo/" + photoId + "/comments");
        String json = api.post(url, params);
        return api.getGson().fromJson(json, Comment.class);
    }

    /**
     * Delete comment from specified photo.
     * 
     * @param photoId
     *            The id of the photo
     * @param commentId
     *            The id of the comment
     * @throws ApiError
     * @throws IOException
     */
    public void deleteComment(String photoId, String commentId)
            throws ApiError, IOException {
        String url = api.url("/v2/photo/" + photoId + "/comment/"
                + commentId);
        api.delete(url);
    }
    
    /**
     * Posts since_id to the album's miniblog path, using the extra true flag on both url and post,
     * and returns the raw response text instead of a parsed model.
     */
    public String markUploadSessionEnd(String albumId, String sessionId) throws IOException, ApiError {
        String path = String.format("/v2/album/%1$s/miniblog", albumId);
        RequestParams params = new RequestParams();
        params.put("since_id", sessionId);
        String url = api.url(path, true);
        return api.post(url, params, true);
    }
}
