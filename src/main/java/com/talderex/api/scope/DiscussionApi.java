package com.talderex.api.scope;

import com.talderex.api.Api;
import com.talderex.api.ApiError;
import com.talderex.api.http.RequestParams;
import com.talderex.model.Comment;
import com.talderex.model.CommentList;
import com.talderex.model.sns.Discussion;

import java.io.IOException;

/**
 * Discussion related apis.
 * 
 */
public class DiscussionApi {

    public final Api api;

    /**
     * Constructor.
     * 
     * @param api
     */
    public DiscussionApi(Api api) {
        this.api = api;
    }

    /**
     * Get detailed info of a certain discussion
     * 
     * @param discussionId
     *            The id of the discussion
     * @return Discussion if request succeeded.
     * @throws ApiError
     * @throws IOException
     */
    public Discussion get(String discussionId) throws ApiError, IOException {
        String url = api.url("/v2/discussion/" + discussionId);
        String json = api.get(url);
        // Gson returns null for an empty body, so a Discussion result can be null.
        return api.getGson().fromJson(json, Discussion.class);
    }

    /**
     * Update information of a certain discussion
     * 
     * @param discussionId
     *            The id of the discussion
     * @param title
     *            New title of the discussion
     * @param content
     *            New content of the discussion
     * @return Discussion object if request succeeded.
     * @throws ApiError
     * @throws IOException
     */
    public Discussion update(String discussionId, String title, String content)
            throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("title", title);
        params.put("content", content);
        String url = api.url("/v2/discussion/" + discussionId);
        // Both title and content are always sent, so passing null for one does not leave it
        // unchanged.
        String json = api.put(url, params);
        return api.getGson().fromJson(json, Discussion.class);
    }

    /**
     * Delete the discussion.
     * 
     * @param discussionId
     *            The id of the discussion
     * @throws ApiError
     * @throws IOException
     */
    public void delete(String discussionId) throws ApiError, IOException {
        String url = api.url("/v2/discussion/" + discussionId);
        api.delete(url);
    }

    /**
     * Get list of comments under specified discussion.
     * 
     * @param discussionId
     *            The id of the discussion
     * @param start
     *            Paging start index, the first comment would be #start
     * @param count
     *            Number of comments return
     * @return CommentList if request succeeded
     * @throws ApiError
     * @throws IOException
     */
    public CommentList comments(String discussionId, int start, int count) 
            throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        // Listing and adding comments share this path; GET lists them and POST adds one.
        String url = api.url("/v2/discussion/" + discussionId
                + "/comments");
        String json = api.get(url, params);
        return api.getGson().fromJson(json, CommentList.class);
    }

    /**
     * Add comment for specified discussion.
     * 
     * @param discussionId
     *            The id of the discussion
     * @param content
     *            The content of the comment
     * @return Comment if request succeeded
     * @throws ApiError
     * @throws IOException
     */
    public Comment comment(String discussionId, String content)
            throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("content", content);
        String url = api.url("/v2/discussion/" + discussionId
                + "/comments");
        String json = api.post(url, params);
        return api.getGson().fromJson(json, Comment.class);
    }

    /**
     * Delete comment from discussion.
     * 
     * @param discussionId
     *            The id of the discussion
     * @param commentId
     *            The id of the comment
     * @throws ApiError
     * @throws IOException
     */
    public void uncomment(String discussionId, String commentId)
            throws ApiError, IOException {
        // Singular "comment" plus the id addresses one comment for deletion, unlike the plural
        // path used for listing.
        String url = api
                .url("/v2/discussion/" + discussionId + "/comment/"
                        + commentId);
        api.delete(url);
    }
}
