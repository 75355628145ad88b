/*
 * Wraps the service's note endpoints on top of a shared Api. Each method checks its required ids
 * and text, fills a RequestParams, and sends a GET, POST, PUT or DELETE to a path under /v2/note
 * or /v2/notes. The JSON string that comes back is turned into a Note, NoteList, Comment or
 * CommentList by the Api's Gson; the void methods drop the response. The create, update and
 * photo-upload methods encode images in the same way: a pids list plus numbered layout, desc and
 * image fields. The class holds no state besides the Api reference.
 */
package com.talderex.api.scope;

import com.talderex.api.Api;
import com.talderex.api.ApiError;
import com.talderex.api.http.RequestParams;
import com.talderex.model.Comment;
import com.talderex.model.CommentList;
import com.talderex.model.sns.Note;
import com.talderex.model.sns.NoteList;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class NoteApi {

    /**
     * Every request in this class goes through this Api. The constructor sets it once and it is
     * never reassigned.
     */
    public final Api api;

    public NoteApi(Api api) {
        this.api = api;
    }

    /**
     * 创建新日记
     *
     * @param title 标题
     * @param privacy 公开程度（public：豆瓣用户公开，private：仅自己可见）
     * @param can_reply 是否允许别人发表回复
     * @param content 日记正文（文本采用回车换行的方式排版，而不是传统的html格式）
     * @param images 要上传的图片路径（每张图都有一个前缀为image_的上传框位置，如image_2, image_3）
     * @param layouts 图片布局（需要为与image相对应的一个初始化layout）
     * @param descs 图片描述（须指定与image相对应的img_src）
     * @return 新创建的日记
     * @throws ApiError
     * @throws IOException
     */
    public Note createNote(String title, String privacy, boolean can_reply,
                           String content, List<String> images, List<String> layouts, List<String> descs) throws ApiError, IOException {
        // The params object is built before validation, but a failed check throws before any
        // request is sent. So an IllegalArgumentException means nothing reached the server.
        RequestParams params = new RequestParams();
        // Only title and content are required here. privacy is put as given, and the image lists
        // are read without a null check, so images must be non-null (an empty list is fine).
        if (title == null) {
            throw new IllegalArgumentException("title can not be null.");
        }
        if (content == null) {
            throw new IllegalArgumentException("content can not be null.");
        }
        params.put("title", title);
        params.put("privacy", privacy);
        // Sent as the literal text "true" or "false".
        params.put("can_reply", Boolean.toString(can_reply));
        params.put("content", content);
        // Builds one comma-separated pid per image, numbered from 1. For 3 images this gives
        // "p_1,p_2,p_3"; an empty list leaves pids as "". The loop index i is also the suffix on
        // the per-image fields below.
        String pids = "";
        for(int i=1;i<=images.size();i++){
            if(i == 1)
                pids += "p_"+i;
            else
                pids += ",p_"+i;
        }
        params.put("pids", pids);
        // For image i the fields are suffixed with i, and list element i-1 supplies the value.
        // When layouts or descs are non-null they must have at least images.size() entries, or get
        // throws IndexOutOfBoundsException. A null list just leaves those fields out.
        for(int i=1;i<=images.size();i++){
            if (layouts != null) {
                params.put("layout_" + i, layouts.get(i - 1));
            }
            if (descs != null) {
                params.put("desc_" + i, descs.get(i - 1));
            }
            // Each path is wrapped in a File with no existence check here, so a bad path only
            // fails when the Api writes the request.
            params.put("image_ " + i, new File(images.get(i - 1)));
        }

        // Creation posts to the plural /v2/notes. Every other note call in this class addresses a
        // single note under /v2/note/{id}.
        String result = api.post(api.url("/v2/notes", true), params);
        return api.getGson().fromJson(result, Note.class);
    }

    /**
     * 删除日记（只能删除自己的）
     *
     * @param note_id
     * @throws ApiError
     * @throws IOException
     */
    public void deleteNote(String note_id) throws ApiError, IOException {
        if (note_id == null) {
            throw new IllegalArgumentException("noteId can not be null.");
        }
        api.delete(api.url("/v2/note/" + note_id, true));
    }

    /**
     * 编辑已有日记
     *
     * @param note_id 日记ID（提交日记的标识id，而不是日记url地址中的signature）
     * @param title 标题
     * @param privacy 公开程度（public：豆瓣用户公开，private：仅自己可见）
     * @param can_reply 是否允许别人发表回复
     * @param content 日记正文（文本采用回车换行的方式排版，而不是传统的html格式）
     * @param images 要上传的图片路径（每张图都有一个前缀为image_的上传框位置，如image_2, image_3）
     * @param layouts 图片布局（需要为与image相对应的一个初始化layout）
     * @param descs 图片描述（须指定与image相对应的img_src）
     * @throws ApiError
     * @throws IOException
     */
    public Note updateNote(String note_id, String title, String privacy, boolean can_reply,
                              String content, List<String> images, List<String> layouts, List<String> descs) throws ApiError, IOException {
        // Uses the same field and image encoding as createNote, but note_id must also be non-null.
        // It goes only into the URL path, not into the params.
        RequestParams params = new RequestParams();
        if (note_id == null) {
            throw new IllegalArgumentException("noteId can not be null.");
        }
        if (title == null) {
            throw new IllegalArgumentException("title can not be null.");
        }
        if (content == null) {
            throw new IllegalArgumentException("content can not be null.");
        }
        params.put("title", title);
        params.put("privacy", privacy);
        params.put("can_reply", Boolean.toString(can_reply));
        params.put("content", content);
        String pids = "";
        for(int i=1;i<=images.size();i++){
            if(i == 1)
                pids += "p_"+i;
            else
                pids += ",p_"+i;
        }
        params.put("pids", pids);
        for(int i=1;i<=images.size();i++){
            if (layouts != null) {
                params.put("layout_" + i, layouts.get(i - 1));
            }
            if (descs != null) {
                params.put("desc_" + i, descs.get(i - 1));
            }
            params.put("image_ " + i, new File(images.get(i - 1)));
        }

        // Sent as a PUT to the note's own path. uploadPhotoToNote POSTs to the same path instead.
        String result = api.put(api.url("/v2/note/"+note_id, true), params);
        return api.getGson().fromJson(result, Note.class);
    }

    /**
     * 增加日记的图片
     *
     * @param note_id 日记ID（提交日记的标识id，而不是日记url地址中的signature）
     * @param content 日记正文（文本采用回车换行的方式排版，而不是传统的html格式）
     * @param images 要上传的图片路径（每张图都有一个前缀为image_的上传框位置，如image_2, image_3）
     * @param layouts 图片布局（需要为与image相对应的一个初始化layout）
     * @param descs 图片描述（须指定与image相对应的img_src）
     * @throws ApiError
     * @throws IOException
     */
    public Note uploadPhotoToNote(String note_id, String content, List<String> images, List<String> layouts,
                           List<String> descs) throws ApiError, IOException {
        // Sends only content and the image fields, with no title, privacy or can_reply. The pids
        // and numbering rules match createNote.
        RequestParams params = new RequestParams();
        if (note_id == null) {
            throw new IllegalArgumentException("noteId can not be null.");
        }
        if (content == null) {
            throw new IllegalArgumentException("content can not be null.");
        }
        params.put("content", content);
        String pids = "";
        for(int i=1;i<=images.size();i++){
            if(i == 1)
                pids += "p_"+i;
            else
                pids += ",p_"+i;
        }
        params.put("pids", pids);
        for(int i=1;i<=images.size();i++){
            if (layouts != null) {
                params.put("layout_" + i, layouts.get(i - 1));
            }
            if (descs != null) {
                params.put("desc_" + i, descs.get(i - 1));
            }
            params.put("image_ " + i, new File(images.get(i - 1)));
        }

        // A POST to the note's path, while updateNote uses a PUT to the same path.
        String result = api.post(api.url("/v2/note/"+note_id, true), params);
        return api.getGson().fromJson(result, Note.class);
    }

    /**
     * 日记的详细信息
     * @param note_id 日记ID（提交日记的标识id，而不是日记url地址中的signature）
     * @param format 格式（html 去掉了html标签，content_html 返回带html标签的content属性）
     * @return 日记的详细信息
     * @throws ApiError
     * @throws IOException
     */
    public Note getNote(String note_id, String format) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        if (note_id == null) {
            throw new IllegalArgumentException("noteId can not be null.");
        }
        // format is put even when null, unlike getUserCreatedNotes and getUserLikedNotes, which
        // add it only when it is non-null.
        params.put("format", format);
        String result = api.get(api.url("/v2/note/"+note_id, true), params);
        return api.getGson().fromJson(result, Note.class);
    }

    /**
     * 根据日记ID获取该日记下的回复列表
     *
     * @param note_id    日记ID
     * @param start 取结果的偏移位置，start取值从0开始
     * @param count 返回结果的数量
     * @return 该日记下的回复列表
     * @throws ApiError
     * @throws IOException
     */
    public CommentList getNoteComments(String note_id, int start, int count) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        if (note_id == null) {
            throw new IllegalArgumentException("noteId can not be null.");
        }
        // start and count are sent as decimal strings with no range check. For example, start=20
        // and count=10 asks for the 21st to 30th replies.
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        String result = api.get(api.url("/v2/note/"+note_id+"/comments", true), params);
        return api.getGson().fromJson(result, CommentList.class);
    }

    /**
     * 获取日记的回复
     * @param note_id 日记ID（提交日记的标识id，而不是日记url地址中的signature）
     * @param comment_id 回复ID
     * @return 日记的回复
     * @throws ApiError
     * @throws IOException
     */
    public Comment getNoteComment(String note_id, String comment_id) throws ApiError, IOException {
        if (note_id == null) {
            throw new IllegalArgumentException("noteId can not be null.");
        }
        if (comment_id == null) {
            throw new IllegalArgumentException("commentId can not be null.");
        }
        // No params are needed, so the single-argument get is used. Both ids go straight into the
        // path.
        String result = api.get(api.url("/v2/note/"+note_id +"/comment/"+comment_id, true));
        return api.getGson().fromJson(result, Comment.class);
    }

    /**
     * 发布新的回复
     * @param note_id 日记ID
     * @param content 内容
     * @return 新建的回复
     * @throws ApiError
     * @throws IOException
     */
    public Comment addNoteComment(String note_id, String content) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        if (note_id == null) {
            throw new IllegalArgumentException("noteId can not be null.");
        }
        if (content == null) {
            throw new IllegalArgumentException("content can not be null.");
        }
        params.put("content", content);
        // POSTs to the note's comments collection, the same path getNoteComments reads from. It
        // returns the created reply.
        String result = api.post(api.url("/v2/note/"+note_id +"/comments", true), params);
        return api.getGson().fromJson(result, Comment.class);
    }

    /**
     * 删除回复（只能删除自己的）
     * @param note_id 日记ID（提交日记的标识id，而不是日记url地址中的signature）
     * @param comment_id 回复ID
     * @throws ApiError
     * @throws IOException
     */
    public void deleteNoteComment(String note_id, String comment_id) throws ApiError, IOException {
        if (note_id == null) {
            throw new IllegalArgumentException("noteId can not be null.");
        }
        if (comment_id == null) {
            throw new IllegalArgumentException("commentId can not be null.");
        }
        // Uses the same path as getNoteComment, with DELETE. The response is not read.
        api.delete(api.url("/v2/note/"+note_id +"/comment/"+comment_id, true));
    }

    /**
     * 赞同特定日记
     * @param note_id
     * @throws ApiError
     * @throws IOException
     */
    public void likeNote(String note_id) throws ApiError, IOException {
        if (note_id == null) {
            throw new IllegalArgumentException("noteId can not be null.");
        }
        // The like carries no body (null params) and its response is discarded. unlikeNote removes
        // it with a DELETE on the same path.
        api.post(api.url("/v2/note/"+note_id +"/like", true), null);
    }

    /**
     * 取消已赞同该日记
     * @param note_id
     * @throws ApiError
     * @throws IOException
     */
    public void unlikeNote(String note_id) throws ApiError, IOException {
        if (note_id == null) {
            throw new IllegalArgumentException("noteId can not be null.");
        }
        api.delete(api.url("/v2/note/"+note_id +"/like", true));
    }

    /**
     * Passes a null format, so the four-argument version sends no format param at all.
     */
    public NoteList getUserCreatedNotes(String user_id, int start, int count) throws ApiError, IOException {
        return getUserCreatedNotes(user_id, start, count, null);
    }
    /**
     * 获取用户创建的日记
     * @param user_id 用户id
     * @param start 取结果的偏移位置，start取值从0开始
     * @param count 返回结果的数量
     * @param format 格式（html 去掉了html标签，content_html 返回带html标签的content属性）
     * @return 用户创建的日记列表
     * @throws ApiError
     * @throws IOException
     */
    public NoteList getUserCreatedNotes(String user_id, int start, int count, String format) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        if (user_id == null) {
            throw new IllegalArgumentException("userId can not be null.");
        }
        // format is optional here: leaving it null simply omits the field. start and count are
        // always sent.
        if (format != null) {
            params.put("format", format);
        }
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        String result = api.get(api.url("/v2/note/user_created/"+user_id, true), params);
        return api.getGson().fromJson(result, NoteList.class);
    }

    /**
     * Same shortcut as getUserCreatedNotes: a null format means the format field is left out.
     */
    public NoteList getUserLikedNotes(String user_id, int start, int count) throws ApiError, IOException {
        return getUserLikedNotes(user_id, start, count, null);
    }
    /**
     * 获取用户赞同的日记
     * @param user_id 用户id
     * @param start 取结果的偏移位置，start取值从0开始
     * @param count 返回结果的数量
     * @param format 格式（html 去掉了html标签，content_html 返回带html标签的content属性）
     * @return 用户赞同的日记列表
     * @throws ApiError
     * @throws IOException
     */
    public NoteList getUserLikedNotes(String user_id, int start, int count, String format) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        if (user_id == null) {
            throw new IllegalArgumentException("userId can not be null.");
        }
        if (format != null) {
            params.put("format", format);
        }
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        // Differs from getUserCreatedNotes only in the user_liked path segment.
        String result = api.get(api.url("/v2/note/user_liked/"+user_id, true), params);
        return api.getGson().fromJson(result, NoteList.class);
    }

}
