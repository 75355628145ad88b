/*
 * Static helpers used across the app: dp and pixel conversion, input checks, relative and
 * formatted time text, connectivity queries, preference storage, cache clearing, bitmap shaping
 * and share-menu setup. Most methods stand alone and take a Context to reach system services or
 * preferences. The shared state is the static date formats and duration formatter, which
 * makeDateTimeString, toTimeString and makeTimeString reuse across calls. The private "group"
 * preferences file is written by the setX helpers, saveMyProfile and clearCountAndNotification,
 * and read by the getX helpers. Sharing runs from updateShareIntent through getShareTextExtras
 * into the provider, and menu listeners call the two private share methods.
 */
package com.talderex.group.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.app.ShareActivity;
import com.talderex.group.model.Captcha;
import com.talderex.group.model.Channel;
import com.talderex.group.model.WrappedTopic;
import com.talderex.model.Session;
import com.talderex.model.group.Group;
import com.talderex.model.group.User;
import com.talderex.ui.abs.AdvancedShareActionProvider;
import com.talderex.ui.abs.ShareTarget;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.io.File;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import natalya.io.FileCache;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.apache.http.message.BasicHeader;

public class Utils {

    private static final String TAG = "NA_Utils";

    /**
     * Multiplies by the display density and adds 0.5 before the int cast, so the result rounds to
     * nearest instead of truncating; at density 1.5, 11 dp gives 16.5 + 0.5, cast to 17 px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Takes a dimension resource id, not a dp value: getDimension already returns pixels, so
     * dividing by density and multiplying back yields that pixel size rounded to the nearest int,
     * e.g. 16.4 px becomes 16.
     */
    public static int dip2px(Context context, int res) {
        final float dpValue = context.getResources().getDimension(res)
                / context.getResources().getDisplayMetrics().density;
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Inverse of dip2px with the same half-up rounding; at density 1.5, 100 px gives 66.67 + 0.5,
     * cast to 67 dp.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    private static final String EmailRegEx = "^[_\\.0-9a-zA-Z+-]+@([0-9a-zA-Z]+[0-9a-zA-Z-]*\\.)+[a-zA-Z]{2,4}$";

    /**
     * The pattern is compiled on every call; because it is anchored at both ends, find() behaves
     * as a whole-string match.
     */
    public static boolean validateEmail(String email) {
        Pattern pattern = Pattern.compile(EmailRegEx);
        Matcher matcher = pattern.matcher(email);
        return matcher.find();
    }

    /**
     * Returns the trimmed text, or null when the input is null or only whitespace, so callers test
     * a single value for nothing entered.
     */
    public static String normalInput(String in) {
        if (in != null) {
            in = in.trim();
            if (in.length() > 0)
                return in;
        }
        return null;
    }

    public static ProgressDialog makeGoingDialog(Context context, int msg) {
        return makeGoingDialog(context, msg, null, 0);
    }

    /**
     * Builds an indeterminate, cancelable dialog with a string-resource message; it is returned
     * unshown, so the caller must call show().
     */
    public static ProgressDialog makeGoingDialog(Context context, int msg, Drawable d, int style) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(msg));
        dialog.setIndeterminate(true);
        // A style of 0 keeps the default spinner; only a positive style is applied, and the
        // drawable replaces the indeterminate animation only when one is given.
        if (style > 0) {
            dialog.setProgressStyle(style);
        }
        if (d != null) {
            dialog.setIndeterminateDrawable(d);
        }
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Reads the pixel width of the default display by filling a fresh DisplayMetrics through
     * WindowManager.
     */
    @SuppressWarnings("deprecation")
    public static int getWidth(Activity activity) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static void showToast(Context context, int error) {
        Toast toast = Toast.makeText(context, error, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    // 生成意见反馈模板 （型号， 用户id， 网络状态）
    public static String getFeedBackTmpl(Context context) {
        // Joins model and OS release, the session user id and the network text with '#'
        // separators; when no network is connected the last part becomes the text null.
        return getMobileVersion(context) + "#用户id:" + Session.get(context).userId + "#"
                + getNetWorkState(context);
    }

    /**
     * Scans all networks and stops at the first connected one that is mobile or Wi-Fi, skipping
     * other connected types. Mobile appends the network's extra info, Wi-Fi a fixed label; the
     * result stays null when neither is found or the service is missing.
     */
    public static String getNetWorkState(Context context) {
        String netWorkStr = null;
        ConnectivityManager cwjManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cwjManager != null) {
            NetworkInfo[] infos = cwjManager.getAllNetworkInfo();
            if (infos != null) {
                for (NetworkInfo info : infos) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) { // 判断是否连接
                        if (info.getType() == ConnectivityManager.TYPE_MOBILE) { // 为移动网络
                            netWorkStr = "网络状态:" + info.getExtraInfo();
                            break;
                        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) { // WIFI
                            netWorkStr = "网络状态:WIFI";
                            break;
                        }
                    }
                }
            }
        }
        return netWorkStr;
    }

    /**
     * Returns this package's installed versionName, or "unknown" when the package manager cannot
     * find it.
     */
    public static String getAppVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        String str;
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            str = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            str = "unknown";
        }
        return str;
    }

    public static String getMobileVersion(Context context) {
        String mode = Build.MODEL;
        String version = Build.VERSION.RELEASE;
        return "型号" + mode + ",系统" + version;
    }

    /**
     * Positional format: %2$ takes timeArgs[1] (total minutes) and %5$ takes timeArgs[4] (seconds
     * within the minute), each zero-padded to two digits.
     */
    private static final String durationFormat = "%2$02d:%5$02d";

    /**
     * The Formatter appends into this shared builder, so makeTimeString must clear the builder
     * before every format.
     */
    private static StringBuilder sFormatBuilder = new StringBuilder();
    private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
    /**
     * Argument array reused by makeTimeString, sized for the five positional slots of the format.
     */
    private static final Object[] sTimeArgs = new Object[5];

    /**
     * df parses the input form year-month-day hour:minute, while dfTopic and dfGroup produce
     * shorter outputs; these shared SimpleDateFormat instances keep internal state, which is why
     * the methods using them are synchronized on the class.
     */
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale
            .getDefault());
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat dfTopic = new SimpleDateFormat("MM-dd HH:mm", Locale
            .getDefault());
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat dfGroup = new SimpleDateFormat("yyyy-MM-dd", Locale
            .getDefault());

    /**
     * Parses originString with df and picks an output: with topic set, a date in the current year
     * shows month, day and time, and any other year shows the full date; without topic it is
     * always the full date. A parse failure is logged and yields an empty string.
     */
    public static synchronized String makeDateTimeString(String originString, boolean topic) {
        String result = "";
        if (topic) {
            try {
                Date date = df.parse(originString);
                Date dateNow = new Date();
                // getYear is deprecated, but both sides use it, so only whether the two years are
                // equal matters.
                if (dateNow.getYear() != date.getYear()) {
                    result = dfGroup.format(date);
                } else {
                    result = dfTopic.format(date);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Date date = df.parse(originString);
                result = dfGroup.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    // 上次编辑时间距现时

    private static String getTime(long timeLong, String timeString) {
        // Elapsed whole seconds since timeLong; a timestamp at or after the current time falls
        // into the just-now branch.
        long timeSpace = (System.currentTimeMillis() - timeLong) / 1000;
        if (timeSpace <= 0) {
            return "刚刚";
        } else if (timeSpace < 60) {
            return (int) timeSpace + "秒前";
        } else if (timeSpace < 60 * 60) {
            return (int) (timeSpace / 60) + "分钟前";
        } else if (timeSpace < 60 * 60 * 24) {
            return (int) (timeSpace / 60 / 60) + "小时前";
        } else {
            if (timeSpace < 60 * 60 * 24 * 10) {
                return (int) (timeSpace / 60 / 60 / 24) + "天前";
            }
            // 返回距当前时间标准格式
            else {
                // The class lock is reentrant, so this synchronized call does not block when
                // reached from toTimeString, which already holds it.
                return makeDateTimeString(timeString, true);
            }
        }
    }

    // 传入标准格式时间
    public static synchronized String toTimeString(String time) {
        // Returns null when time does not parse with df; otherwise the relative text from getTime,
        // which also receives the original string for its ten-days-or-older fallback.
        String result = null;
        Date d;
        try {
            d = df.parse(time);
            long timeLong = d.getTime();
            result = getTime(timeLong, time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * Formats a duration as total minutes and seconds: 3725 s sets timeArgs[1] = 62 and
     * timeArgs[4] = 5, giving "62:05"; minutes are not wrapped into hours.
     */
    public static String makeTimeString(Context context, int secs) {
        // Discards the previous call's output, since sFormatter appends to this shared builder.
        sFormatBuilder.setLength(0);

        final Object[] timeArgs = sTimeArgs;
        timeArgs[0] = secs / 3600;
        timeArgs[1] = secs / 60;
        timeArgs[2] = (secs / 60) % 60;
        timeArgs[3] = secs;
        timeArgs[4] = secs % 60;

        return sFormatter.format(durationFormat, timeArgs).toString();
    }

    /**
     * Intent to pick a single image from external media storage.
     */
    public static Intent getPhotoPickIntent() {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Intent intent = new Intent(Intent.ACTION_PICK, uri);
        return intent;
    }

    /**
     * Asks a camera app to write the photo to file f through EXTRA_OUTPUT, so the caller reads the
     * result from that file rather than from returned data.
     */
    public static Intent getTakePickIntent(File f) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        return intent;
    }

    /**
     * Logs every header of the message at verbose level between two marker lines.
     */
    public static void printHeaders(HttpMessage m) {
        Header[] hs = m.getAllHeaders();
        LogUtils.v(TAG, ">-----------------");
        for (int i = 0; i < hs.length; i++) {
            LogUtils.v(TAG, hs[i].getName() + " : " + hs[i].getValue());
        }
        LogUtils.v(TAG, "------------------<");
    }

    /**
     * Adds a fixed Cookie header and a fixed P3P header; no session state is read here.
     */
    public static void setCookies(HttpMessage m) {
        m.addHeader(new BasicHeader(
                "Cookie",
                "bid=\"<BID>\"; ck=\"<CK>\"; dbcl2=\"<USER_ID>:<SESSION_TOKEN>\"; path=/; domain=.talderex.com; expires=Thu, 01-Jan-2012 00:00:00 GMT"));
        m.addHeader(new BasicHeader("P3P",
                "CP=\"IDC DSP COR ADM DEVi TAIi PSA PSD IVAi IVDi CONi HIS OUR IND CNT\""));
    }

    /**
     * True as soon as any network reports CONNECTED, whatever its type; false when the service or
     * the list is missing.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info[] = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // 判断 wifi网络是否可用
    public static boolean isWifiAvailable(Context context) {
        // Identifies Wi-Fi by the type name string "WIFI" rather than by the type constant that
        // getNetWorkState uses.
        boolean wifiConnected = false;
        ConnectivityManager cwjManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cwjManager != null) {
            NetworkInfo[] infos = cwjManager.getAllNetworkInfo();
            if (infos != null) {
                for (NetworkInfo info : infos) {
                    if (info.getState() == NetworkInfo.State.CONNECTED
                            && info.getTypeName().equals("WIFI")) { // 判断是否连接
                        wifiConnected = true;
                        break;
                    }
                }
            }
        }
        return wifiConnected;
    }

    /**
     * A group counts as a member group when memberRole equals either the value isGroupAdmin checks
     * or "1001"; a null group never does.
     */
    public static boolean isGroupMember(Group group) {
        return group != null
                && (TextUtils.equals(group.memberRole, "1002") || TextUtils.equals(
                        group.memberRole, "1001"));
    }

    public static boolean isGroupAdmin(Group group) {
        return group != null && TextUtils.equals(group.memberRole, "1002");
    }

    /**
     * Appends to originData each topic from newData whose topic.id is not already there. It
     * compares against the size captured before this topic; into an empty originData the topic is
     * appended at once.
     */
    public static void filterDuplicateTopic(List<WrappedTopic> originData,
            List<WrappedTopic> newData) {
        for (Iterator<WrappedTopic> itr = newData.iterator(); itr.hasNext();) {
            WrappedTopic topic = itr.next();
            int i = 0;
            int length = originData.size();
            if (length == 0) {
                originData.add(topic);
            }
            for (Iterator<WrappedTopic> itrOrigin = originData.iterator(); itrOrigin.hasNext();) {
                i++;
                WrappedTopic originTopic = itrOrigin.next();
                // A matching id ends the scan, so a topic already present is never appended twice.
                if (topic.topic.id.equals(originTopic.topic.id))
                    break;
                if (i == length) {
                    // Breaking right after the add is required: the java.util list iterators fail
                    // fast once the list has been structurally changed.
                    originData.add(topic);
                    break;
                }

            }
        }
    }

    /**
     * Appends each group from newData whose id is not yet in originData, comparing against the
     * size before that group; when originData is empty the inner loop never runs, so nothing is
     * added. j counts groups found already present: the first three are skipped, and the fourth
     * makes the method return, leaving later groups unprocessed.
     */
    public static void filterDuplicateGroup(List<Group> originData,
            List<Group> newData) {
        int j = 0;
        for (Iterator<Group> itr = newData.iterator(); itr.hasNext();) {
            Group group = itr.next();

            int i = 0;
            int length = originData.size();
            for (Iterator<Group> itrOrigin = originData.iterator(); itrOrigin.hasNext();) {
                i++;
                Group originGroup = itrOrigin.next();
                if (group.id.equals(originGroup.id)) {
                    if (j > 2)
                        return;
                    else {
                        j++;
                        break;
                    }
                } else if (i == length) {
                    originData.add(group);
                    break;
                }
            }
        }
    }

    public static void scrollToHeader(ListView list) {
        scrollToHeader(list, 0);
    }

    // 设置目标项放在最顶端的位置
    public static void scrollToHeader(ListView list, int to) {
        // When the first visible row is at 5 or beyond, it first jumps to row 5 so the smooth
        // scroll to the target covers only a short distance; otherwise it smooth-scrolls directly.
        int now = list.getFirstVisiblePosition();
        try {
            // smoothScrollToPosition is looked up by reflection, so where it is missing the
            // NoSuchMethodException branch jumps straight to the target; any other failure is
            // swallowed.
            Method method = ListView.class.getMethod("smoothScrollToPosition", int.class);

            if (now < 5) {
                method.invoke(list, to);
            } else {
                // 先跳到近处再滑动，看到滚动的效果
                list.setSelection(5);
                method.invoke(list, to);
            }
        } catch (NoSuchMethodException e) { // 没有该方法时直接跳到目标Item
            list.setSelection(to);
        } catch (Exception e) {
        }
    }

    /**
     * Digits only, and the * quantifier also accepts the empty string, so isNumber("") returns
     * true.
     */
    public final static Pattern pattern = Pattern.compile("^[0-9]*$");

    public static boolean isNumber(String str) {
        Matcher num = pattern.matcher(str);
        return num.matches();
    }

    // 清除空行
    public static String clearMultiNewLine(String str) {
        String result = "";
        // Splits on LF or CRLF, trims each line, drops empty ones and rejoins with LF; "  a
        // \r\n\r\n b" becomes "a\nb". The final trim removes the trailing newline.
        String[] r = str.split("\\r?\\n");
        for (int i = 0; i < r.length; i++) {
            String tmp = r[i].trim();
            if (!tmp.equals("")) {
                result += tmp + "\n";
            }
        }
        return result.trim();
    }

    /**
     * The helpers below share the private preferences file "group"; commit() writes synchronously
     * before returning.
     */
    public static void setString(Context context, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences("group", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(key, value);
        edit.commit();
    }

    /**
     * Returns an empty string for a missing key.
     */
    public static String getString(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("group", Context.MODE_PRIVATE);
        return pref.getString(key, "");
    }

    public static void setInt(Context context, String key, int value) {
        SharedPreferences pref = context.getSharedPreferences("group", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    public static void setBoolean(Context context, String key, boolean value) {
        SharedPreferences pref = context.getSharedPreferences("group", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    /**
     * The third argument is the default returned when the key is absent.
     */
    public static boolean getBoolean(Context context, String key, boolean value) {
        SharedPreferences pref = context.getSharedPreferences("group", Context.MODE_PRIVATE);
        return pref.getBoolean(key, value);
    }

    public static void removeData(Context context, String key) {
        SharedPreferences.Editor e = context.getSharedPreferences("group", Context.MODE_PRIVATE)
                .edit();
        e.remove(key).commit();
    }

    /**
     * Clears every key in "group", including the counters and the profile JSON that saveMyProfile
     * stores there.
     */
    public static void removeData(Context context) {
        SharedPreferences.Editor e = context.getSharedPreferences("group", Context.MODE_PRIVATE)
                .edit();
        e.clear().commit();
    }

    // 直接获取int的方法
    public static int getInt(Context context, String key) {
        // Three setting keys live in the default preferences as strings and are parsed; every
        // other key is read as an int from "group", defaulting to 0.
        int i = 0;
        if (key.equals("refresh_less_flow") || key.equals("text_size")
                || key.equals("refresh_time")) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            try {
                i = Integer.parseInt(pref.getString(key, "0"));
            } catch (Exception e) { // 兼容以前的string,bool存储
                boolean b = pref.getBoolean(key, false);
                if (b)
                    i = 1;
                else
                    i = 0;
            }

        } else {
            SharedPreferences pref = context.getSharedPreferences("group", Context.MODE_PRIVATE);
            i = pref.getInt(key, 0);
        }
        return i;
    }

    /**
     * Same split as getInt above, but defaultValue serves both as the string default for parsing
     * and, through defaultValue != 0, as the boolean default; defaultValue 2 with a stored true
     * yields 1, not 2.
     */
    public static int getInt(Context context, String key, Integer defaultValue) {
        int i = 1;
        SharedPreferences pref;
        if (key.equals("refresh_less_flow") || key.equals("text_size")
                || key.equals("refresh_time")) {
            pref = PreferenceManager.getDefaultSharedPreferences(context);
            try {
                i = Integer.parseInt(pref.getString(key, String.valueOf(defaultValue)));
            } catch (Exception e) { // 兼容以前的string,bool存储
                boolean b = pref.getBoolean(key, defaultValue != 0);
                if (b)
                    i = 1;
                else
                    i = 0;
            }
        } else {
            pref = context.getSharedPreferences("group", Context.MODE_PRIVATE);
            i = pref.getInt(key, defaultValue);
        }

        return i;
    }

    /**
     * Each user has a preferences file named "<user_id>_mail_content" holding one text per
     * target_id, so clearMailContent and getMailContent must be given the same pair.
     */
    public static void putMailContent(Context context, String user_id, String target_id,
            String mailContent) {
        SharedPreferences preferences = context.getSharedPreferences(String.format(
                "%s_mail_content", user_id), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(target_id, mailContent);
        editor.commit();
    }

    public static void clearMailContent(Context context, String user_id, String target_id) {
        SharedPreferences preferences = context.getSharedPreferences(String.format(
                "%s_mail_content", user_id), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(target_id);
        editor.commit();
    }

    public static String getMailContent(Context context, String user_id, String target_id) {
        SharedPreferences preferences = context.getSharedPreferences(String.format(
                "%s_mail_content", user_id), Context.MODE_PRIVATE);
        // Returns an empty string when nothing is stored for the pair.
        return preferences.getString(target_id, "");

    }

    // 删除所有Cache文件
    public static void deleteCacheFiles(Context context) {
        // Deletes only the direct entries of the cache directory, and File.delete fails on a
        // non-empty subdirectory, so nested content remains; afterwards the separate "cache"
        // preferences file is cleared.
        String dir = FileCache.getFileDir(context);
        File file = new File(dir);
        if (file != null && file.exists()) {
            File[] files = file.listFiles();
            for (File f : files) {
                f.delete();
            }
        }
        SharedPreferences pref = context
                .getSharedPreferences("cache", Context.MODE_PRIVATE);
        pref.edit().clear().commit();
    }

    // 保存我的个人信息
    public static void saveMyProfile(Context context, User user) {
        // Stores the user's JSON under "screen_user" only when its id string equals the current
        // account id, so another user's profile never replaces it.
        if (user != null
                && user.id.equals(String.valueOf(GroupApplication.getGroupApplication()
                        .getAccountController().getCurrentUserId()))) {
            Utils.setString(context, "screen_user", user.jsonString());
        }
    }

    public static void deleteCacheImageFiles(Context context) {
        // Does the same work as deleteCacheFiles, without the null test on the File.
        String dir = FileCache.getFileDir(context);
        File file = new File(dir);
        if (file.exists()) {
            File[] files = file.listFiles();
            for (File f : files) {
                f.delete();
            }
        }
        SharedPreferences pref = context
                .getSharedPreferences("cache", Context.MODE_PRIVATE);
        pref.edit().clear().commit();
    }

    // userid_key
    public static String getCurrentUserKey(Context context, String key) {
        // Prefixes key with the session user id, or with 0 when there is no session: user 42 and
        // key "feed" give "42_feed".
        Session session = Session.get(context);
        String currentUserKey = String.format("%d_%s", session == null ? 0 : session.userId, key);
        return currentUserKey;
    }

    // 获取圆角位图的方法
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        // Draws an opaque rounded rectangle as a mask, then draws the bitmap with SRC_IN so that
        // only pixels inside the mask remain. The radius is half the width, so a square bitmap
        // becomes a circle; any exception returns the input bitmap unchanged.
        Bitmap output = null;
        try {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                    .getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            // Under SRC_IN only the mask's alpha matters; this color never shows in the result.
            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);
            final float roundPx = bitmap.getWidth() / 2;

            paint.setAntiAlias(true);
            // Starts from a fully transparent canvas, so everything outside the mask stays
            // transparent.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

        } catch (Exception e) {
            output = bitmap;
        }
        return output;
    }

    // 使用系统默认动画启动
    public static void startActivityAnmiFromLeft(Context context, Intent intent) {
        context.startActivity(intent);
    }

    public static void startActivityForResultAnmiFromLeft(Activity activity, Intent intent,
            int requestCode) {
        // Plain startActivityForResult with no custom transition.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Zeroes the five stored counters in "group", then cancels every notification this app has
     * posted.
     */
    public static void clearCountAndNotification(Context context) {
        Utils.setInt(context, "pref_my_topic_count", 0);
        Utils.setInt(context, "pref_my_reply_count", 0);
        Utils.setInt(context, "fc_all_notif_count", 0);
        Utils.setInt(context, "pref_my_favriote_count", 0);
        Utils.setInt(context, "pref_my_unread_count", 0);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Bitmap displayer for the image loader that caps each side at 2048 px before handing the
     * bitmap to the view.
     */
    public static class ImageDisplay implements BitmapDisplayer {

        private static final String TAG = ImageDisplay.class.getName();

        @Override
        public void display(Bitmap bmp, ImageAware v, LoadedFrom from) {
            if (bmp != null) {
                int sourceHeight;
                int sourceWidth;
                sourceHeight = bmp.getHeight();
                sourceWidth = bmp.getWidth();
                // 超过2048的图片按比例缩小
                if (sourceHeight > 2048 || sourceWidth > 2048) {
                    // The larger ratio sets the scale, so the aspect ratio is kept: a 1024 x 4096
                    // bitmap gives scale 2 and becomes 512 x 2048.
                    float scale = Math.max(sourceHeight / 2048f, sourceWidth / 2048f);
                    sourceWidth = (int) (sourceWidth / scale);
                    sourceHeight = (int) (sourceHeight / scale);
                    try {
                        bmp = Bitmap.createScaledBitmap(bmp, sourceWidth, sourceHeight, true);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            }
            // A null bitmap is passed through to the view unchanged.
            v.setImageBitmap(bmp);
        }
    }

    /**
     * Escapes the whole text through withinStyle into a fresh builder.
     */
    public static String escapeHtml(CharSequence text) {
        StringBuilder out = new StringBuilder();
        withinStyle(out, text, 0, text.length());
        return out.toString();
    }

    /**
     * Returns a Captcha only when the input parses as a JSON object whose captcha_token and
     * captcha_url are present, readable as strings and non-empty; otherwise null. A failure on
     * either field is logged and leaves that field empty.
     */
    public static Captcha getCaptcha(String json) {
        JsonObject object = null;
        try {
            object = new JsonParser().parse(json).getAsJsonObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (object != null) {
            String token = "";
            JsonElement jsonToken = object.get("captcha_token");
            if (jsonToken != null) {
                try {
                    token = jsonToken.getAsString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String url = "";
            JsonElement jsonUrl = object.get("captcha_url");
            if (jsonUrl != null) {
                try {
                    url = jsonUrl.getAsString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!url.isEmpty() && !token.isEmpty()) {
                return new Captcha(token, url);
            }
        }
        return null;
    }

    /**
     * Escapes text[start, end) into out. The characters <, > and & become entities, and anything
     * below a space or above 0x7E becomes a decimal reference; for example, é (233) becomes
     * "&#233;". Each UTF-16 unit is handled separately, so a surrogate pair gives two references.
     */
    private static void withinStyle(StringBuilder out, CharSequence text, int start, int end) {
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            } else if (c > 0x7E || c < ' ') {
                out.append("&#").append((int)c).append(";");
            } else if (c == ' ') {
                while (i + 1 < end && text.charAt(i + 1) == ' ') {
                    out.append("&nbsp;");
                    i++;
                }

                out.append(' ');
            } else {
                out.append(c);
            }
        }
    }

    public static boolean isLogin(Context context) {
        // Logged in means a session exists and its userId is non-zero.
        return Session.get(context) != null && 0 != Session.get(context).userId;
    }

    /**
     * Reads the cached channel-list JSON and deletes the topic and group cache entries keyed by
     * each channel's nameCN, then clears CacheUtils whether or not any channels were found.
     */
    public static void clearChannelCache(Context context) {
        String json = FileCache.getString(GroupApplication.getGroupApplication(), "fc_key_channel");
        Channel[] channels = GroupApplication.getApi().getGson().fromJson(json, Channel[].class);
        if (channels != null)
            for (int i = 0; i < channels.length; i++) {
                String topicCache = channels[i].nameCN + "_topic";
                String groupCache = channels[i].nameCN + "_group";
                FileCache.delete(context, topicCache);
                FileCache.delete(context, groupCache);
            }

        CacheUtils.getInstance().clearAll();

    }

    /**
     * Collects the package name of every installed package.
     */
    public static List<String> getAllPackage(Context context) {
        List<String> list = new ArrayList<String>();
        List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            list.add(p.packageName);
        }
        return list;
    }
    
        /**
         * Any domain other than "r", compared case-insensitively, counts as public, a null domain
         * included; a null group is not public.
         */
        public static boolean isPublicGroup(Group group) {
            return group != null && !"r".equalsIgnoreCase(group.domain);
        }

    /**
     * Adds custom share targets, three extra package names and a plain-text send intent to the
     * provider; with no provider it returns at once. The click listeners capture title,
     * description and url from this call.
     */
    public static void updateShareIntent(final Context context, AdvancedShareActionProvider shareActionProvider,
            final String title, final String description, final String url,
            boolean isPublic) {
        if (shareActionProvider == null)
            return;

        MenuItem.OnMenuItemClickListener doubanListener = new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                shareToDouban(context, title, description, url);
                return true;
            }
        };

        final ShareTarget douban_target = new ShareTarget(context.getString(R.string.share_target_douban_timeline),
                context.getResources().getDrawable(R.drawable.recommend_douban),
                doubanListener);
        // The first target is added only for a logged-in user on public content; its listener
        // opens this app's ShareActivity.
        if (isLogin(context) && isPublic)
            shareActionProvider.addShareTarget(douban_target);

        MenuItem.OnMenuItemClickListener weixinListener = new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                shareToWeiXin(context, title, description, url);
                return true;
            }
        };

        final ShareTarget weixin_target = new ShareTarget(context.getString(R.string.share_target_weixin_timeline),
                context.getResources().getDrawable(R.drawable.weixin_timeline),
                weixinListener);
        // The second target appears only when its helper reports the app installed; its listener
        // sends a web page whose description is cut to 100 characters.
        if (WeixinHelper.isAppInstalled(context))
            shareActionProvider.addShareTarget(weixin_target);
        shareActionProvider.addCustomPackage("com.tencent.mm");
        shareActionProvider.addCustomPackage("com.sina.weibo");
        shareActionProvider.addCustomPackage("com.tencent.mobileqq");

        shareActionProvider.setDefaultLength(4);
        // The intent names only the action and MIME type; subject and text arrive through
        // setIntentExtras from getShareTextExtras.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        shareActionProvider.setShareIntent(intent);
        shareActionProvider.setIntentExtras(getShareTextExtras(context, title, url));
    }

    /**
     * Fills the share_msg format with subject and then url; String.format never returns null, so
     * EXTRA_TEXT is always set, while EXTRA_SUBJECT needs a non-null subject. The three rec_ keys
     * are added only when url is non-empty.
     */
    public static Bundle getShareTextExtras(Context context, String subject, String url) {
        Log.v(TAG, "getShareTextExtras subject=" + subject + " url=" + url);
        String format = context.getString(R.string.share_msg);
        String text = String.format(format, subject, url);

        Bundle bundle = new Bundle();
        if (subject != null) {
            bundle.putString(Intent.EXTRA_SUBJECT, subject);
        }
        if (text != null) {
            bundle.putString(Intent.EXTRA_TEXT, text);
        }
        if (!TextUtils.isEmpty(url)) {
            bundle.putString("rec_title", subject);
            bundle.putString("rec_url", url);
            bundle.putBoolean("rec_douban", true);

        }

        return bundle;
    }

    /**
     * True when at least one activity matches with MATCH_DEFAULT_ONLY, meaning one an implicit
     * startActivity can launch.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list != null && list.size() > 0;
    }

    /**
     * Checks whether anything handles the store-specific URI for this package.
     */
    public static boolean hasAmazonAppStore(Context context) {
        String uriString = String.format("amzn://apps/android?p=%1$s", context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
        return isIntentAvailable(context, intent);
    }

    /**
     * Uses the store-specific URI only when the distribution channel equals the name checked here
     * and that URI resolves; otherwise the web store details URL. Either way the package name
     * replaces %1$s.
     */
    public static void showAppStore(Context context) {
        String channel = GroupApplication.getDoubanChannel();
        boolean isAmazonAppStore = "amazon_market".equalsIgnoreCase(channel) &&
                hasAmazonAppStore(context);
        String appUrl = String.format(isAmazonAppStore ?
                "amzn://apps/android?p=%1$s" : "https://play.google.com/store/apps/details?id=%1$s",
                context.getPackageName());

        showAppStore(context, appUrl);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context; if nothing handles the
     * URL, startActivity throws ActivityNotFoundException.
     */
    public static void showAppStore(Context context, String appUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(appUrl));
        context.startActivity(intent);
    }

    private static void shareToDouban(Context context, String title, String text, String url) {
        // Builds the same extras the provider's intent receives, but sends them explicitly to this
        // app's ShareActivity.
        Bundle extras = getShareTextExtras(context, title, url);

        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        intent.setClass(context, ShareActivity.class);
        intent.putExtras(extras);
        context.startActivity(intent);

    }

    private static void shareToWeiXin(Context context, String title, String text, String url) {
        // Keeps only the first 100 chars of the description: a 150-char text keeps chars 0 to 99.
        if (text != null && text.length() > 100) {
            text = text.substring(0, 100);
        }
        WeixinHelper.sendWebPage(context, title, text, url, true);
    }
    
    /**
     * Looks at the top activity of the most recent task; true when it belongs to another package,
     * false when it is this app's or no task is returned.
     */
    public static boolean isApplicationBroughtToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks != null && !tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Installed means getPackageInfo finds the package; NameNotFoundException means it does not.
     */
    public static boolean appIsInstall(Context context, String pkg) {
        PackageManager packageManager = context.getPackageManager();
        boolean app_installed = false;
        try {
            packageManager.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

}
