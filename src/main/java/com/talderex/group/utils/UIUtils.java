/*
 * Static helpers that build Intents and start app screens, external viewers, the camera, the
 * gallery crop flow and store pages, or send the app's broadcasts. Most methods build one Intent,
 * put extras under shared key strings such as EXTRA_ID or EXTRA_DATA, and start it at once. The
 * extra names and value types here must therefore match what each target activity reads. The
 * ...ForResult variants start through a Fragment or Activity with a fixed request code that the
 * caller must match in onActivityResult. The list overload of showPhotoPager gives its photos to
 * the pager through CacheController under a generated key rather than through the Intent.
 */
package com.talderex.group.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.app.AppRecommendActivity;
import com.talderex.group.app.BrowserActivity;
import com.talderex.group.app.FeedbackActivity;
import com.talderex.group.app.FollowerListActivity;
import com.talderex.group.app.GroupDescActivity;
import com.talderex.group.app.GroupTopicsActivity;
import com.talderex.group.app.HomeActivity;
import com.talderex.group.app.ImageChooserActivity;
import com.talderex.group.app.JoinedGroupListActivity;
import com.talderex.group.app.MailActivity;
import com.talderex.group.app.MailsListActivity;
import com.talderex.group.app.MemberActivity;
import com.talderex.group.app.NativeRegisterActivity;
import com.talderex.group.app.NotificationListActivity;
import com.talderex.group.app.ProfileActivity;
import com.talderex.group.app.RecommendGroupListActivity;
import com.talderex.group.app.RegisterActivity;
import com.talderex.group.app.SearchActivity;
import com.talderex.group.app.SettingActivity;
import com.talderex.group.app.SplashActivity;
import com.talderex.group.app.TopicListActivity;
import com.talderex.group.app.photo.AlbumListActivity;
import com.talderex.group.app.photo.AlbumPhotosActivity;
import com.talderex.group.app.photo.ImageViewerActivity;
import com.talderex.group.app.photo.PhotoPagerActivity;
import com.talderex.group.controller.CacheController;
import com.talderex.model.group.Group;
import com.talderex.model.group.Topic;
import com.talderex.model.group.User;
import com.talderex.model.lifestream.Media;
import com.talderex.model.photo.Album;
import com.talderex.model.photo.Photo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state; every member is static and the private constructor stops instances.
 */
public final class UIUtils {

    /**
     * Used as the action by showCropForResult; if no installed app answers it,
     * startActivityForResult throws ActivityNotFoundException, which that method does not catch.
     */
    public static final String ACTION_CROP = "com.android.camera.action.CROP";

    public static final String TAG = UIUtils.class.getSimpleName();

    /**
     * Read once when the class loads, so debug logging follows the application's setting at that
     * moment, not later changes.
     */
    public static final boolean DEBUG = GroupApplication.isDebug();

    private UIUtils() {

    }

    /**
     * Sends only the id under EXTRA_ID, while the User overload sends the whole object under
     * EXTRA_DATA, so ProfileActivity can tell the two cases apart by which key is present.
     */
    public static void showProfile(Activity activity, String userId) {
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra("com.talderex.group.EXTRA_ID", userId);
        activity.startActivity(intent);
    }

    public static void showProfile(Activity activity, User user) {
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra("com.talderex.group.EXTRA_DATA", user);
        activity.startActivity(intent);
    }

    /**
     * album must be non-null because album.id is read. The album object and its id both travel in
     * the Intent, and type 1201 marks this path. The result comes back to the fragment with
     * request code 120.
     */
    public static void showPhotoPagerForResult(Fragment fragment, Album album, String key,
            int index) {
        Intent intent = new Intent(fragment.getActivity(), PhotoPagerActivity.class);

        intent.putExtra("com.talderex.group.EXTRA_DATA", album);
        intent.putExtra("com.talderex.group.EXTRA_KEY", key);
        intent.putExtra("com.talderex.group.EXTRA_TYPE", 1201);
        intent.putExtra("com.talderex.group.EXTRA_INDEX", index);
        intent.putExtra("com.talderex.group.EXTRA_ID", album.id);

        fragment.startActivityForResult(intent, 120);
    }

    /**
     * Sends only the album id and the cache key, with type 1202 instead of the 1201 used by the
     * for-result variant, so the pager gets no Album object on this path.
     */
    public static void showPhotoPager(Context context, String albumId, String key,
            int index) {
        Intent intent = new Intent(context, PhotoPagerActivity.class);

        intent.putExtra("com.talderex.group.EXTRA_KEY", key);
        intent.putExtra("com.talderex.group.EXTRA_TYPE", 1202);
        intent.putExtra("com.talderex.group.EXTRA_INDEX", index);
        intent.putExtra("com.talderex.group.EXTRA_ID", albumId);

        context.startActivity(intent);
    }

    /**
     * A null or empty list does nothing. Each Topic.Photo's alt value is copied into thumb, image
     * and cover of a new Photo. The converted list is stored in CacheController under a key made
     * from the current time in milliseconds as a decimal string. Only that key goes into the
     * Intent.
     */
    public static void showPhotoPager(Context context, List<Topic.Photo> photos, int index) {
        if (photos != null && !photos.isEmpty()) {
            List<Photo> tempPhotos = new ArrayList<Photo>();
            Photo tempPhoto;
            for (Topic.Photo p : photos) {
                tempPhoto = new Photo();
                tempPhoto.thumb = p.alt;
                tempPhoto.image = p.alt;
                tempPhoto.cover = p.alt;
                tempPhotos.add(tempPhoto);
            }
            if (tempPhotos.size() > 0) {
                Photo p = tempPhotos.get(0);
                String albumId = p.albumId;
                String key = String.valueOf(System.currentTimeMillis());
                // The list must be in the cache before the pager starts, because the pager
                // receives only the key.
                CacheController.getInstance().put(key, tempPhotos);
                showPhotoPager(context, albumId, key, index);
            }
        }
    }

    /**
     * The three overloads use different keys (EXTRA_MEDIA, EXTRA_ID, EXTRA_DATA), so
     * ImageViewerActivity learns which kind of input it got from the key that is set.
     */
    public static void showImageViewer(Context context, Media media) {
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra("com.talderex.group.EXTRA_MEDIA", media);
        context.startActivity(intent);
    }

    public static void showImageViewer(Context context, String photoId) {
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra("com.talderex.group.EXTRA_ID", photoId);
        context.startActivity(intent);
    }

    public static void showImageViewer(Context context, Photo photo) {
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra("com.talderex.group.EXTRA_DATA", photo);
        context.startActivity(intent);
    }

    public static void showAlbumList(Context context, String userId) {
        Intent intent = new Intent(context, AlbumListActivity.class);
        intent.putExtra("com.talderex.group.EXTRA_ID", userId);
        context.startActivity(intent);
    }

    public static void showAlbumPhotos(Context context, String albumId) {
        Intent intent = new Intent(context, AlbumPhotosActivity.class);
        intent.putExtra("com.talderex.group.EXTRA_ID", albumId);
        context.startActivity(intent);
    }

    /**
     * The result returns to the fragment with request code 112.
     */
    public static void showAlbumPhotosForResult(Fragment fragment, String albumId) {
        Intent intent = new Intent(fragment.getActivity(), AlbumPhotosActivity.class);
        intent.putExtra("com.talderex.group.EXTRA_ID", albumId);
        fragment.startActivityForResult(intent, 112);
    }

    /**
     * Builds the amzn-scheme details URI for this app's package name and asks
     * Utils.isIntentAvailable whether any app would handle it. Nothing is started.
     */
    public static boolean hasAmazonAppStore(Context context) {
        final String format = "amzn://apps/android?p=%1$s";
        String uri = String.format(format, context.getPackageName());

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

        return Utils.isIntentAvailable(context, intent);
    }

    /**
     * The amzn scheme is chosen only when the build channel equals the matching literal, ignoring
     * case, and a handler for that scheme exists. Otherwise the Play Store web URL is used. For
     * example, a matching channel on a device with no handler still gets the web URL.
     */
    public static void showAppStore(Context context) {
        String channel = GroupApplication.getDoubanChannel();
        boolean amazon = "amazon_market".equalsIgnoreCase(channel)
                && hasAmazonAppStore(context);

        final String format = (amazon
                ? "amzn://apps/android?p=%1$s"
                : "https://play.google.com/store/apps/details?id=%1$s");
        String uri = String.format(format, context.getPackageName());

        showAppStore(context, uri);
    }

    /**
     * Unlike showAppStore(Context, String), no FLAG_ACTIVITY_NEW_TASK is set, so the context
     * should be an Activity. ActivityNotFoundException is not caught.
     */
    public static void showPlayStoreInc(Context context) {
        String uri = "https://play.google.com/store/apps/developer?id=Douban";

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        context.startActivity(intent);
    }

    /**
     * setFlags replaces any flags with NEW_TASK, so any Context can start it. A URI no app handles
     * throws ActivityNotFoundException to the caller.
     */
    public static void showAppStore(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(uri));
        context.startActivity(intent);
    }

    /**
     * The camera app writes the picture to uri and not into the result Intent. The result arrives
     * with request code 101. If no app answers ACTION_IMAGE_CAPTURE, a toast is shown instead of
     * the exception propagating.
     */
    public static void showCameraForResult(Fragment fragment, Uri uri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        try {
            fragment.startActivityForResult(intent, 101);
        } catch (ActivityNotFoundException e) {
            MiscUtils.showToast(fragment.getActivity(), R.string.msg_camera_intent_not_found);
        }
    }

    /**
     * Same as the Fragment overload, but the result goes to the Activity, still with request code
     * 101.
     */
    public static void showCameraForResult(Activity context, Uri uri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        try {
            context.startActivityForResult(intent, 101);
        } catch (ActivityNotFoundException e) {
            MiscUtils.showToast(context, R.string.msg_camera_intent_not_found);
        }
    }

    public static void showGalleryWithCropForResult(Fragment fragment, Uri destUri) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        formatCropIntent(intent, destUri);

        fragment.startActivityForResult(intent, 102);
    }

    /**
     * Crops an existing image at srcUri into destUri, with request code 103.
     */
    public static void showCropForResult(Fragment fragment, Uri srcUri, Uri destUri) {
        if (DEBUG) LogUtils.v(TAG, "showCropForResult() srcUri=" + srcUri + " destUri=" + destUri);
        Intent intent = new Intent(ACTION_CROP);
        intent.setDataAndType(srcUri, "image/*");

        formatCropIntent(intent, destUri);

        fragment.startActivityForResult(intent, 103);
    }

    /**
     * Requests a square 1:1 crop scaled to 360 by 360 pixels. Face detection and wallpaper setting
     * are turned off. The cropped image is written to destUri, so destUri must be writable by the
     * app that does the crop.
     */
    private static void formatCropIntent(Intent intent, Uri destUri) {
        // Crop
        intent.putExtra("crop", "true");
        // Aspect ratio
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("outputX", 360);
        intent.putExtra("outputY", 360);
        // Do not set data, we use MediaStore.EXTRA_OUTPUT instead.
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("setWallpaper", false);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, destUri);
    }

    /**
     * Both ban-word broadcasts use the same action and differ only in error_code, 4021 here and
     * 4020 in startSendBanWordGroupBroadcast, so receivers must branch on that extra.
     */
    public static void startSendBanWord1Broadcast(Context context) {
        Intent intent = new Intent("com.talderex.intent.post_topic_trash");
        intent.putExtra("error_code", 4021);
        context.sendBroadcast(intent);
    }

    public static void startSendBanWordGroupBroadcast(Context context) {
        Intent intent = new Intent("com.talderex.intent.post_topic_trash");
        intent.putExtra("error_code", 4020);
        context.sendBroadcast(intent);
    }

    /**
     * CLEAR_TOP finishes any activities above an existing SplashActivity in the task. NEW_TASK
     * lets a non-Activity Context start it.
     */
    public static void startSplashActivity(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                );
        context.startActivity(intent);
    }

    /**
     * The login broadcast is sent before HomeActivity starts, on every call. If HomeActivity is
     * already in the task, CLEAR_TOP finishes the activities above it.
     */
    public static void startHomeActivity(Context context) {
        context.sendBroadcast(new Intent("com.talderex.intent.login.in"));

        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
        );
        context.startActivity(intent);
    }

    /**
     * The user id goes under EXTRA_DATA, not EXTRA_ID as in showProfile, and the list type goes
     * under the plain key "type".
     */
    public static void startTopicListActivity(Context context, int type, String userId) {
        Intent i = new Intent(context, TopicListActivity.class);
        i.putExtra("com.talderex.group.EXTRA_DATA", userId);
        i.putExtra("type", type);
        context.startActivity(i);
    }

    /**
     * The user id goes under EXTRA_DATA, as in startTopicListActivity.
     */
    public static void startJoinedGroupListActivity(Context context, String userId) {
        Intent i = new Intent(context, JoinedGroupListActivity.class);
        i.putExtra("com.talderex.group.EXTRA_DATA", userId);
        context.startActivity(i);
    }

    /**
     * 跳转到我的豆邮列表。
     * 
     * @param context Context
     */
    public static void startMyMailListActivity(Context context) {
        Intent i = new Intent(context, MailsListActivity.class);
        context.startActivity(i);
    }

    /**
     * 跳转到我的通知列表。
     * 
     * @param context Context
     */
    public static void startMyNotificationListActivity(Context context) {
        Intent i = new Intent(context, NotificationListActivity.class);
        context.startActivity(i);
    }

    /**
     * 跳转到客户端设置Activity。
     * 
     * @param context Context
     */
    public static void startSettingActivity(Context context) {
        Intent i = new Intent(context, SettingActivity.class);
        context.startActivity(i);
    }

    /**
     * 跳转到推荐App的列表。
     * 
     * @param context Context
     */
    public static void startAppRecommendActivity(Context context) {
        Intent i = new Intent(context, AppRecommendActivity.class);
        context.startActivity(i);
    }

    /**
     * 跳转到产品反馈的Activity
     * 
     * @param context
     */
    public static void startFeedbackActivity(Context context) {
        Intent i = new Intent(context, FeedbackActivity.class);
        context.startActivity(i);
    }

    /**
     * 跳转到搜索。
     * 
     * @param context Context
     */
    public static void startSearchActivity(Context context) {
        Intent i = new Intent(context, SearchActivity.class);
        context.startActivity(i);
    }

    /**
     * 跳转到小组介绍Activity。
     * 
     * @param activity Activity
     * @param group Group
     */
    public static void startGroupDescActivity(Activity activity, Group group) {
        // Uses the plain key "group", not the EXTRA_ constants, and starts through
        // Utils.startActivityAnmiFromLeft instead of startActivity directly.
        Intent intent = new Intent(activity, GroupDescActivity.class);
        intent.putExtra("group", group);
        Utils.startActivityAnmiFromLeft(activity, intent);
    }

    /**
     * 跳转到小组成员列表
     * 
     * @param activity
     * @param group
     */
    public static void startGroupMemberActivity(Activity activity, Group group) {
        // Same key and start helper as startGroupDescActivity, so both screens read the group from
        // "group".
        Intent intent = new Intent(activity, MemberActivity.class);
        intent.putExtra("group", group);
        Utils.startActivityAnmiFromLeft(activity, intent);
    }

    /**
     * 跳转到关注者列表。
     * 
     * @param context Context
     */
    public static void startFollowerListActivity(Context context) {
        Intent i = new Intent(context, FollowerListActivity.class);
        context.startActivity(i);
    }

    /**
     * 启动一个intent使用WebView打开指定的uri。
     * 
     * @param context Context
     * @param uri Uri
     * @param title 标题
     */
    public static void openWebView(Context context, String uri, String title) {
        // BrowserActivity reads the plain keys "url" and "title"; a null title is passed through
        // as is.
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("url", uri);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * Does nothing for an empty name. Otherwise the name is formatted into the custom-scheme URI
     * and opened through openUri. Any exception, including no app for the scheme, is caught and
     * ignored, so the caller cannot tell whether anything opened.
     */
    public static void openDoubanShuoProfile(Context context, String name) {
        if (!StringUtils.isEmpty(name)) {
            final String format = "natalya://shuo/people/%1$s";
            String uri = String.format(format, name);
            try {
                openUri(context, uri);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 启动一个intent使用系统内置的某个App打开指定的uri。
     * 
     * @param context Context
     * @param uri Uri
     */
    public static void openUri(Context context, String uri) {
        // Uri.parse does not validate the string. If no app handles it, ActivityNotFoundException
        // reaches the caller.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
    /**
     * 跳转到豆邮页面。
     * 
     * @param context Context
     */
    public static void startDoumailActivity(Context context, User tUser, boolean isCreateMail) {
        // MailActivity reads the plain keys "target_user" and "create_mail".
        Intent intent = new Intent(context, MailActivity.class);
        intent.putExtra("target_user", tUser);
        intent.putExtra("create_mail", isCreateMail);
        context.startActivity(intent);
    }
    
    /**
     * 跳转到指定小组。
     * 
     * @param group Group
     */
    public static void startGroupActivity(Context context, Group group) {
        Intent intent = new Intent(context, GroupTopicsActivity.class);
        intent.putExtra("group", group);
        // This overload takes a Context, not an Activity, and passes it to the same left-slide
        // start helper used above.
        Utils.startActivityAnmiFromLeft(context, intent);
    }

    public static void startRegisterActivity(Context context) {
        // The StatUtils call runs before the screen starts, on each call. The email variant below
        // skips it.
        StatUtils.tryToRegister(context);
        Intent intent = new Intent(context, NativeRegisterActivity.class);
        context.startActivity(intent);
    }

    public static void startRegisterUseEmailActivity(Context context) {
        Intent intent = new Intent(context, RegisterActivity.class);
        context.startActivity(intent);
    }
    
    public static void startMoreRecommendGroupActivity(Context context, ArrayList<Group> groups) {
        // A null or empty list starts nothing. The list must be an ArrayList because
        // putParcelableArrayListExtra only accepts that type.
        if(groups != null && groups.size() != 0){
            Intent intent = new Intent(context, RecommendGroupListActivity.class);
            intent.putParcelableArrayListExtra("com.talderex.group.EXTRA_DATA", groups);
            context.startActivity(intent);
        }
        
    }

    public static void startImageChooserActivity(Activity activity) {
        Intent intent = new Intent(activity, ImageChooserActivity.class);
        // The result returns to the activity with request code 122.
        activity.startActivityForResult(intent, 122);
    }
    
    public static void restartApp(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        // Same Intent as in startHomeActivity, but without the login broadcast.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
    public static void openFile(Context context, File file) {
        // The MIME type comes from the file name only. When MimeUtils returns null, the method
        // returns silently. The file is passed as a file-scheme URI built by Uri.fromFile.
        String mimeType = MimeUtils.getMimeTypeFromPath(file.getName());
        if (mimeType != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), mimeType);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
    
    /**
     * A null uri only logs in debug builds. Any Throwable from startActivity is caught and logged
     * only when DEBUG is set, so callers never see a failure.
     */
    public static void open(Context context, Uri uri, String mimeType) {
        if (uri != null) {
            if (DEBUG) LogUtils.v(TAG, "open() uri=" + uri + " mimeType=" + mimeType);

            Intent apkIntent = new Intent(Intent.ACTION_VIEW);
            apkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            apkIntent.setDataAndType(uri, mimeType);
            try {
                context.startActivity(apkIntent);
            } catch (Throwable ex) {
                if (DEBUG) {
                    LogUtils.e(TAG, "open() ex=" + ex);
                    ex.printStackTrace();
                }
            }
        } else {
            if (DEBUG) LogUtils.e(TAG, "open() uri is null.");
        }
    }

    /**
     * Returns false for a null or empty url or when no app handles it. Returns true only when
     * startActivity returns without ActivityNotFoundException; other exceptions propagate.
     */
    public static boolean openUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException ex) {
                if (DEBUG) LogUtils.e(TAG, "handleUrl() url=" + url + " ex=" + ex);
            }
        }
        return false;
    }
}
