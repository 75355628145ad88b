/*
 * Runs the app's data-layer and file operations on the shared TaskExecutor instead of the calling
 * thread. Each do* method checks its arguments with checkArguments, wraps one DataController,
 * IOUtils or application call in a Callable, and passes it with the caller's TaskCallback to
 * execute(), which returns the executor's task string. The caller object goes along with every
 * task, so cancelByCaller can later cancel all of that caller's tasks. There is one process-wide
 * instance, reached through getInstance(), and initialize() must run before any task body calls
 * getDataController() or getApp().
 */
package com.talderex.group.controller;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.utils.AssertUtils;
import com.talderex.group.utils.IOUtils;
import com.talderex.group.utils.LogUtils;
import com.talderex.group.utils.MiscUtils;
import com.talderex.group.utils.StringUtils;
import com.talderex.model.Author;
import com.talderex.model.Comment;
import com.talderex.model.CommentList;
import com.talderex.model.Version;
import com.talderex.model.group.UserProfile;
import com.talderex.model.lifestream.AuthorExtend;
import com.talderex.model.lifestream.Status;
import com.talderex.model.lifestream.User;
import com.talderex.model.photo.Album;
import com.talderex.model.photo.AlbumList;
import com.talderex.model.photo.Photo;
import com.talderex.model.photo.PhotoList;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import natalya.os.TaskExecutor;
import natalya.os.TaskExecutor.SimpleTaskCallback;
import natalya.os.TaskExecutor.TaskCallback;

public final class TaskController {

    /**
     * Read once when the class is initialized, so later changes to GroupApplication.isDebug() do
     * not affect it.
     */
    public static final boolean DEBUG = GroupApplication.isDebug();

    public static final String TAG = TaskController.class.getSimpleName();

    /**
     * The JVM initializes this holder class on the first access to INSTANCE, so getInstance()
     * creates the controller lazily and only once, even when several threads call it at the same
     * time.
     */
    private static final class SingletonHolder {
        static final TaskController INSTANCE = new TaskController();
    }

    public static TaskController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private final Object mLock = new Object();

    /**
     * The Application context.
     */
    private GroupApplication mAppContext;

    private TaskController() {
        // Should not be instantiated directly use singleton.
        if (DEBUG) {
            LogUtils.v(TAG, "TaskController()");
        }
    }

    /**
     * Also copies the debug flag into the shared TaskExecutor. Calling it again replaces the
     * stored application for every task body that runs after that.
     */
    public void initialize(GroupApplication app) {
        mAppContext = app;
        TaskExecutor.getInstance().setDebug(GroupApplication.isDebug());
    }

    public GroupApplication getApp() {
        return mAppContext;
    }

    /**
     * The data controller is looked up through the application on every call and not cached.
     * Because task bodies call this only when the executor runs them, a null mAppContext causes a
     * NullPointerException inside the task rather than at submission.
     */
    private DataController getDataController() {
        return mAppContext.getDataController();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Generic execute call
    ///////////////////////////////////////////////////////////////////////////

    public <T> String execute(final Callable<T> callable,
                              final TaskCallback<T> callback, Object caller) {
        // In debug builds the callable and callback are wrapped in pass-through proxies. The
        // callable proxy only delegates. The callback proxy prints and logs every failure before
        // forwarding it, and skips forwarding when callback is null. Outside debug builds both
        // arguments go to the executor unchanged, including a null callback.
        if (DEBUG) {
            LogUtils.v(TAG, "execute() caller=" + caller);
            final Callable<T> proxyCallable = new Callable<T>() {

                @Override
                public T call() throws Exception {
                    return callable.call();
                }
            };
            final TaskCallback<T> proxyCallback = new TaskCallback<T>() {

                @Override
                public void onTaskSuccess(T result, Bundle extras, Object caller) {
                    if (callback != null) {
                        callback.onTaskSuccess(result, extras, caller);
                    }
                }

                // The failure is printed and logged even when no callback was supplied, so debug
                // builds still show errors from fire-and-forget tasks.
                @Override
                public void onTaskFailure(Throwable ex, Bundle extras) {
                    ex.printStackTrace();
                    LogUtils.e(TAG, "execute.onTaskFailure() ex=" + ex);
                    if (callback != null) {
                        callback.onTaskFailure(ex, extras);
                    }
                }
            };
            return TaskExecutor.getInstance().execute(proxyCallable,
                    proxyCallback, caller);
        }
        return TaskExecutor.getInstance().execute(callable, callback, caller);
    }

    /**
     * Adapts a Runnable into a Callable that returns true once run() completes. It calls
     * TaskExecutor directly with a null callback, so it bypasses the debug proxies in
     * execute(Callable, ...) and gives the caller only the task string.
     */
    public String execute(final Runnable runnable, Object caller) {
        checkArguments(runnable, caller);
        final Callable<Boolean> callable = new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                runnable.run();
                return true;
            }
        };
        return TaskExecutor.getInstance()
                .execute(callable, null, caller);
    }

    public void destroy() {
        TaskExecutor.getInstance().destroy();
    }

    public void cancelByCaller(Object caller) {
        TaskExecutor.getInstance().cancelByCaller(caller);
    }

    public void cancelByTag(String tag) {
        TaskExecutor.getInstance().cancelByTag(tag);
    }

    public void cancelAll() {
        TaskExecutor.getInstance().cancelAll();
    }

    /**
     * Logging out cancels every pending task, including tasks submitted by other callers.
     */
    public void onLogout() {
        cancelAll();
    }

    /**
     * Applies AssertUtils.notNull to each argument in order. The set of arguments a method passes
     * here decides which of its inputs may be null. For example, doGetUser checks only callback
     * and caller, so a null id reaches DataController.getUser unchanged.
     */
    private static void checkArguments(Object... objects) {
        for (Object object : objects) {
            AssertUtils.notNull(object, "argument can not be null");
        }
    }

    public String doGetMe(final TaskCallback<User> callback, Object caller) {
        checkArguments(callback, caller);
        // The DataController call happens inside call(), so it runs when the executor runs the
        // task, not before doGetMe returns.
        final Callable<User> callable = new Callable<User>() {

            @Override
            public User call() throws Exception {
                return getDataController().getMe();
            }
        };
        return execute(callable, callback, caller);
    }

    public String doGetUser(final String id,
                            final TaskCallback<User> callback,
                            Object caller) {
        // Unlike doGetPhoto, the id is not among the checked arguments.
        checkArguments(callback, caller);
        final Callable<User> callable = new Callable<User>() {

            @Override
            public User call() throws Exception {
                return getDataController().getUser(id);
            }
        };
        return execute(callable, callback, caller);
    }

    public String doGetStatus(final String id,
                              final TaskCallback<Status> callback,
                              Object caller) {
        checkArguments(callback, caller);
        final Callable<Status> callable = new Callable<Status>() {

            @Override
            public Status call() throws Exception {
                return getDataController().getStatus(id);
            }
        };
        return execute(callable, callback, caller);
    }

    /**
     * deletePhoto yields no value, so the task result is true whenever the call returns without
     * throwing.
     */
    public String doDeletePhoto(final String id,
                                final TaskCallback<Boolean> callback,
                                Object caller) {
        checkArguments(id, callback, caller);
        final Callable<Boolean> callable = new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                getDataController().deletePhoto(id);
                return true;
            }
        };
        return execute(callable, callback, caller);
    }

    public String doDeleteAlbum(final String id,
                                final TaskCallback<Boolean> callback,
                                Object caller) {
        checkArguments(id, callback, caller);
        final Callable<Boolean> callable = new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                getDataController().deleteAlbum(id);
                return true;
            }
        };
        return execute(callable, callback, caller);
    }

    /**
     * Get recent photos.
     */
    public String doGetRecentPhotos(final String id,
                                    final TaskCallback<PhotoList> callback,
                                    Object caller) {
        checkArguments(id, callback, caller);
        if (DEBUG) {
            LogUtils.v(TAG, "doGetRecentPhotos() id=" + id);
        }
        final Callable<PhotoList> callable = new Callable<PhotoList>() {

            @Override
            public PhotoList call() throws Exception {
                return getDataController().getRecentPhotos(id);
            }
        };
        return execute(callable, callback, caller);
    }

    /**
     * The Bundle is read inside call(), so the values present when the task runs are the ones
     * used. A missing int key reads as 0 through Bundle.getInt, and a missing id or order reads as
     * null.
     */
    public String doGetAlbumPhotos(final Bundle params,
                                   final TaskCallback<PhotoList> callback,
                                   Object caller) {
        checkArguments(params, callback, caller);
        final Callable<PhotoList> callable = new Callable<PhotoList>() {

            @Override
            public PhotoList call() throws Exception {
                String id = params.getString("com.talderex.group.EXTRA_ID");
                String order = params.getString("com.talderex.group.EXTRA_ORDER");
                int start = params.getInt("com.talderex.group.EXTRA_START");
                int count = params.getInt("com.talderex.group.EXTRA_COUNT");
                return getDataController().getAlbumPhotos(id,
                        start, count, order);
            }
        };
        return execute(callable, callback, caller);
    }

    public String doGetPhoto(final String id,
                             final TaskCallback<Photo> callback,
                             Object caller) {
        checkArguments(id, callback, caller);
        final Callable<Photo> callable = new Callable<Photo>() {

            @Override
            public Photo call() throws Exception {
                return getDataController().getPhoto(id);
            }
        };
        return execute(callable, callback, caller);
    }


    /**
     * Besides fetching one page of comments, the task removes from filteredComments every entry
     * that also appears in the fetched page. The caller's list is therefore modified in place when
     * the task runs and must support Iterator.remove. For example, with filteredComments [A, B, C]
     * and a fetched page holding B and D, filteredComments becomes [A, C], and the page is
     * returned unchanged.
     */
    public String doGetPhotoComments(final Bundle param,
                                     final List<Comment> filteredComments,
                                     final TaskCallback<CommentList> callback,
                                     Object caller) {
        checkArguments(param, callback, caller);
        final Callable<CommentList> callable = new Callable<CommentList>() {

            public CommentList call() throws Exception {
                String id = param.getString("com.talderex.group.EXTRA_ID");
                int count = param.getInt("com.talderex.group.EXTRA_COUNT");
                int start = param.getInt("com.talderex.group.EXTRA_START");
                CommentList commentList = getDataController().getPhotoComments(id, start, count);
                // Filtering happens only when both lists are non-null and non-empty. A null page,
                // a page with null or empty comments, or an empty filter list leaves
                // filteredComments untouched.
                if (filteredComments != null && !filteredComments.isEmpty() &&
                        commentList != null && commentList.comments != null &&
                        !commentList.comments.isEmpty()) {
                    if (DEBUG) {
                        for (Comment comment : filteredComments) {
                            LogUtils.v(TAG, "filtered comment.id =" + comment.id + " text=" +
                                    comment.content + " author=" + comment.author.name);
                        }
                    }
                    List<Comment> current = commentList.comments;
                    Iterator<Comment> itr = filteredComments.iterator();

                    Comment comment;
                    // Entries are removed through the iterator rather than through the list, which
                    // avoids a ConcurrentModificationException while walking filteredComments.
                    // Matching uses List.contains, and so depends on Comment.equals.
                    while (itr.hasNext()) {
                        comment = itr.next();
                        if (current.contains(comment)) {
                            if (DEBUG) {
                                LogUtils.v(TAG, "doGetPhotoComments() remove id =" + comment.id + " text=" +
                                        comment.content + " author=" + comment.author.name);
                            }
                            itr.remove();
                        }
                    }
                }
                return commentList;
            }
        };
        return execute(callable, callback, caller);
    }

    public String doPostPhotoComment(String id,
                              String text,
                              TaskCallback<Comment> callback,
                              Object caller) {
        // The parameters are copied into final locals so that the anonymous Callable can capture
        // them.
        final String photoId = id;
        final String content = text;
        checkArguments(id, text, callback, caller);
        final Callable<Comment> callable = new Callable<Comment>() {

            @Override
            public Comment call() throws Exception {
                Comment comment = getDataController().postPhotoComment(photoId, content);
                if (DEBUG) LogUtils.e("Post Photo Comment, photoId=" + photoId);
                return comment;
            }
        };
        return execute(callable, callback, caller);
    }

    public String doDeletePhotoComment(final String photoId,
                                final String commentId,
                                final TaskCallback<Boolean> callback,
                                Object caller) {
        checkArguments(photoId, commentId, callback, caller);
        final Callable<Boolean> callable = new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                getDataController().deletePhotoComment(photoId, commentId);
                return true;
            }
        };
        return execute(callable, callback, caller);
    }

    /**
     * The same rule as in doGetAlbumPhotos applies: keys are read when the task runs, and an
     * absent EXTRA_TYPE, EXTRA_COUNT or EXTRA_START reads as 0.
     */
    public String doGetAlbumList(final Bundle param, final TaskCallback<AlbumList> callback, Object caller) {
        checkArguments(param, callback, caller);
        final Callable<AlbumList> callable = new Callable<AlbumList>() {

            @Override
            public AlbumList call() throws Exception {
                String id = param.getString("com.talderex.group.EXTRA_ID");
                int type = param.getInt("com.talderex.group.EXTRA_TYPE");
                int count = param.getInt("com.talderex.group.EXTRA_COUNT");
                int start = param.getInt("com.talderex.group.EXTRA_START");
                return getDataController().getAlbumList(id, start, count, type);
            }
        };
        return execute(callable, callback, caller);
    }

    public String doGetAlbum(final String id, final TaskCallback<Album> callback, Object caller) {
        checkArguments(id, callback, caller);
        final Callable<Album> callable = new Callable<Album>() {

            @Override
            public Album call() throws Exception {
                return getDataController().getAlbum(id);
            }
        };
        return execute(callable, callback, caller);
    }

    /**
     * An update happens only when id is non-empty. A null or empty id here creates a new album,
     * because doCreateOrUpdateAlbum chooses the branch with TextUtils.isEmpty.
     */
    public String doUpdateAlbum(final String id,
                                final String title,
                                final String description,
                                final String order,
                                final String privacy,
                                final boolean canBeRepliedBy,
                                final boolean watermark,
                                final TaskCallback<Album> callback,
                                Object caller) {
        return doCreateOrUpdateAlbum(id, title, description, order, privacy,
                canBeRepliedBy, watermark, callback, caller);
    }

    public String doCreateAlbum(final String title,
                                final String description,
                                final String order,
                                final String privacy,
                                final boolean canBeRepliedBy,
                                final boolean watermark,
                                final TaskCallback<Album> callback,
                                Object caller) {
        // Passing null for the id makes doCreateOrUpdateAlbum take the create branch.
        return doCreateOrUpdateAlbum(null, title, description, order, privacy,
                canBeRepliedBy, watermark, callback, caller);
    }

    private String doCreateOrUpdateAlbum(final String id,
                                         final String title,
                                         final String description,
                                         final String order,
                                         final String privacy,
                                         final boolean canBeRepliedBy,
                                         final boolean watermark,
                                         final TaskCallback<Album> callback,
                                         Object caller) {
        // Only title, callback and caller are checked. The id, description, order and privacy may
        // be null and reach DataController as they are.
        checkArguments(title, callback, caller);
        final Callable<Album> callable = new Callable<Album>() {

            @Override
            public Album call() throws Exception {
                // The check runs when the task executes. Both null and "" select createAlbum, and
                // any other id selects updateAlbum with the same remaining fields.
                if (TextUtils.isEmpty(id)) {
                    return getDataController().createAlbum(title, description,
                            order, privacy, canBeRepliedBy, watermark);
                } else {
                    return getDataController().updateAlbum(id, title, description,
                            order, privacy, canBeRepliedBy, watermark);
                }

            }
        };
        return execute(callable, callback, caller);
    }

    public String doCheckUpdate(final TaskCallback<Boolean> callback, Object caller) {
        checkArguments(callback, caller);
        final Callable<Boolean> callable = new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                // The installed version code is read before the server is queried, so both values
                // come from the same task run.
                final int currentVersion = GroupApplication.getVersionCode();
                final Version version = getDataController().checkUpdate();
                boolean result;
                // Debug builds report that an update is available without comparing versions.
                // Otherwise the result compares version codes: with installed code 12, a server
                // code of 13 gives true, 12 gives false, and a null Version gives false.
                if (DEBUG) {
                    LogUtils.v(TAG, "doCheckUpdate() version=" + version);
                    result = true;
                } else {
                    result = version == null ? false : version.versionCode > currentVersion;
                }
                return result;
            }
        };
        return execute(callable, callback, caller);
    }

    public String doGetUserProfile(final String userId,
                                   final TaskCallback<UserProfile> callback, Object caller) {
        if (DEBUG) {
            LogUtils.v(TAG, "doGetUserProfile() userId=" + userId);
        }
        checkArguments(userId, callback, caller);

        final Callable<UserProfile> callable = new Callable<UserProfile>() {

            @Override
            public UserProfile call() throws Exception {
                return getDataController().getUserProfile(userId);
            }
        };
        return execute(callable, callback, caller);
    }

    public String doTrimImageCache(final TaskCallback<Long> callback, Object caller) {
        checkArguments(callback, caller);
        final Callable<Long> callable = new Callable<Long>() {

            @Override
            public Long call() throws Exception {
                // The Long returned by IOUtils.trimImageCache becomes the task result without
                // change, using the application as the context.
                return IOUtils.trimImageCache(getApp());
            }
        };
        return execute(callable, callback, caller);
    }

    public String doCopyFile(final File src, final File dest,
                             final TaskCallback<String> callback, Object caller) {
        // Here the checked arguments are src, dest and caller.
        checkArguments(src, dest, caller);

        final Callable<String> callable = new Callable<String>() {

            @Override
            public String call() throws Exception {
                IOUtils.copyFile(src, dest);
                // The result is dest's path only if dest exists after the copy; otherwise it is
                // null.
                return dest.exists() ? dest.getPath() : null;
            }
        };
        return execute(callable, callback, caller);
    }

    /**
     * Copies the image loader's disk-cached file for uri into a newly created picture file, and
     * does nothing for a null or empty uri. The source and destination files are resolved on the
     * calling thread, and only the copy runs as a task.
     */
    public void doSaveImage(String uri, Object caller) {
        if (!StringUtils.isEmpty(uri)) {
            final File src = ImageLoader.getInstance().getDiscCache().get(uri);
            final File dest = IOUtils.createPictureFile();
            if (DEBUG) LogUtils.v(TAG, "doSaveImage() src=" + src + " dest=" +
                    dest);
            TaskCallback<String> callback = new SimpleTaskCallback<String>() {

                @Override
                public void onTaskSuccess(String result, Bundle extras,
                                          Object caller) {
                    // The superclass handler runs first, and then the new file is media-scanned so
                    // it becomes visible to media apps. A toast then shows the saved path that
                    // doCopyFile returned.
                    super.onTaskSuccess(result, extras, caller);
                    if (DEBUG) LogUtils.v(TAG, "doSaveImage.onTaskSuccess() result="
                            + result);
                    MiscUtils.mediaScan(mAppContext, Uri.fromFile(dest));   //媒体扫描
                    MiscUtils.showToast(
                            mAppContext,
                            mAppContext.getString(
                                    R.string.msg_image_file_save_success_format,
                                    result));
                }

                public void onTaskFailure(Throwable ex, Bundle extras) {
                    // On failure the superclass handler runs first, and then a fixed failure
                    // message is shown without the exception details.
                    super.onTaskFailure(ex, extras);
                    if (DEBUG) LogUtils.e(TAG, "doSaveImage.onTaskFailure() e=" + ex);
                    MiscUtils.showToast(mAppContext,
                            R.string.msg_image_file_save_failed);
                }
            };
            doCopyFile(src, dest, callback, caller);
        }
    }

    public void doDeleteFile(final String name,
                             final TaskCallback<Boolean> callback, Object caller) {
        // Context.deleteFile removes a file by name from the app's private files directory, and
        // its boolean result becomes the task result. This method returns no task string, so the
        // task can be cancelled only by caller or through cancelAll.
        checkArguments(name, caller);
        final Callable<Boolean> callable = new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                return getApp().deleteFile(name);
            }
        };
        execute(callable, callback, caller);
    }

    public String doExtractAutoCompleteData(final List<AuthorExtend> data,
                                            final List<? extends Comment> comments,
                                            final TaskCallback<List<AuthorExtend>> callback,
                                            Object caller) {
        checkArguments(data, comments, callback, caller);
        final Callable<List<AuthorExtend>> callable = new Callable<List<AuthorExtend>>() {

            @Override
            public List<AuthorExtend> call() throws Exception {
                // A HashSet collects the comment authors, so duplicates are merged according to
                // Author's equals and hashCode. When comments is empty, no author is collected and
                // the task result is null.
                Set<Author> authors = new HashSet<Author>();
                for (Comment comment : comments) {
                    Author author = comment.author;
                    authors.add(author);
                }
                List<AuthorExtend> extendList = null;
                if (!authors.isEmpty()) {
                    extendList = new ArrayList<AuthorExtend>();
                    for (Author author : authors) {
                    }
                }
                return extendList;
            }
        };
        return execute(callable, callback, caller);
    }
}
