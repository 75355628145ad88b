/*
 * Keeps the push SDK's persistent state in three private SharedPreferences files. One holds
 * SDK-wide settings: per-app quiet hours, the highest SDK version seen and its package, device and
 * client ids, topics, service status, receiver classes and pending delivery feedback. A second
 * maps client app packages to versions, and a third holds message counters and ids. A single
 * process-wide instance comes from getInstance, and every accessor reads or writes the preferences
 * directly, so callers share state without caching. Feedback items live in the SDK file while
 * their count lives in the messages file: saveFeedbackItem bumps both, and needMessageFeedback
 * checks that count and the last report time against the two public thresholds.
 */
package com.talderex.push.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.talderex.push.UDID;
import com.talderex.push.internal.util.PackageUtils;
import com.talderex.push.model.PushMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Settings {

    private static String TAG = "DPush-v201:" + Settings.class.getSimpleName();

    /**
     * Expected length of a stored device id; getDeviceId and checkOldDeviceId accept only ids of
     * exactly 40 characters.
     */
    private static int LENGTH_SHA1 = 40;

    private static Settings sInstance = null;

    /**
     * Lazily creates the shared instance; synchronized so concurrent first calls build only one,
     * and later calls ignore ctx.
     */
    public synchronized static Settings getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new Settings(ctx);
        }
        return sInstance;
    }

    /**
     * 达到该数目后，上报反馈
     */
    public int MESSAGE_FEEDBACK_COUNT = 50;

    /**
     * 反馈上报的间隔时间是 1 小时
     */
    public long MESSAGE_FEEDBACK_INTERVAL = 60 * 60 * 1000;

    private SharedPreferences mSdkPrefs;

    private SharedPreferences mAppPrefs;

    private SharedPreferences mMsgPrefs;

    private Context mContext;

    private Settings(Context ctx) {
        Log.v(TAG, "Settings() new instance=" + this.hashCode());
        // Holding the application context rather than the caller's keeps the singleton from
        // retaining an Activity or Service beyond its life.
        mContext = ctx.getApplicationContext();
        mSdkPrefs = mContext.getSharedPreferences("douban_push_sdk",
                Context.MODE_PRIVATE);
        mAppPrefs = mContext.getSharedPreferences("douban_push_apps",
                Context.MODE_PRIVATE);
        mMsgPrefs = mContext.getSharedPreferences("douban_push_messages",
                Context.MODE_PRIVATE);
    }

    /**
     * File from which checkOldDeviceId migrates an earlier stored device id; it is opened on each
     * call rather than cached.
     */
    private SharedPreferences getOldPrefs() {
        return mContext.getSharedPreferences("artery", Context.MODE_PRIVATE);
    }

    private SharedPreferences getSdkPref() {
        return mSdkPrefs;
    }

    private SharedPreferences getAppPrefs() {
        return mAppPrefs;
    }

    private SharedPreferences getMessagesPref() {
        return mMsgPrefs;
    }

    /**
     * No Disturbing 免打扰
     */
    public boolean saveNoDisturbing(String appPackage, int start, int end) {
        boolean setEnabled = false;
        SharedPreferences.Editor ed = getSdkPref().edit();
        // Both bounds must be non-negative and differ. For example, start 22 and end 7 is stored
        // and returns true, while start 8 and end 8, or any negative bound, clears the period for
        // that package as removeNoDisturbing does and returns false.
        if (start >= 0 && end >= 0 && start != end) {
            ed.putBoolean("no_disturbing_enabled_" + appPackage, true);
            ed.putInt("no_disturbing_start_" + appPackage, start);
            ed.putInt("no_disturbing_end_" + appPackage, end);
            ed.apply();
            setEnabled = true;
        } else {
            ed.remove("no_disturbing_enabled_" + appPackage);
            ed.remove("no_disturbing_start_" + appPackage);
            ed.remove("no_disturbing_end_" + appPackage);
            ed.apply();
        }
        return setEnabled;
    }

    public void removeNoDisturbing(String appPackage) {
        SharedPreferences.Editor ed = getSdkPref().edit();
        ed.remove("no_disturbing_enabled_" + appPackage);
        ed.remove("no_disturbing_start_" + appPackage);
        ed.remove("no_disturbing_end_" + appPackage);
        ed.apply();
    }

    public boolean isNoDisturbingEnabled(String appPackage) {
        return getSdkPref().getBoolean("no_disturbing_enabled_" + appPackage, false);
    }

    /**
     * Returns 0 when no period is stored; check isNoDisturbingEnabled first to tell that apart
     * from a real 0 bound.
     */
    public int getNoDisturbingStart(String appPackage) {
        return getSdkPref().getInt("no_disturbing_start_" + appPackage, 0);
    }

    public int getNoDisturbingEnd(String appPackage) {
        return getSdkPref().getInt("no_disturbing_end_" + appPackage, 0);
    }

    /**
     * max sdk version
     */
    public int getMaxSdkVersion() {
        return getSdkPref().getInt("max_sdk_version", 0);
    }

    public String getMaxSdkPackage() {
        return getSdkPref().getString("max_sdk_package", null);
    }

    public void clearMaxSdkPackage() {
        SharedPreferences.Editor ed = getSdkPref().edit();
        ed.remove("max_sdk_version");
        ed.remove("max_sdk_package");
        ed.apply();
    }

    public void checkMaxSdkPackage() {
        String pkg = getMaxSdkPackage();
        // Drops the recorded package when PackageUtils reports it is not installed, so a later
        // saveMaxSdkInfo accepts any positive version.
        boolean isInstalled = PackageUtils.isAppInstalled(mContext, pkg);
        if (!isInstalled) {
            clearMaxSdkPackage();
        }
    }

    public boolean saveMaxSdkInfo(String sdkPkg, int sdkVersion) {
        boolean isSaved = false;
        if (!TextUtils.isEmpty(sdkPkg)) {
            String oldPkg = getMaxSdkPackage();
            int oldVersion = getMaxSdkVersion();
            // The recorded package may always overwrite its own entry, even with a lower version,
            // while a different package wins only with a strictly higher version. With ("a", 5)
            // stored, ("b", 5) is rejected, ("b", 6) is saved and ("a", 3) is saved; with nothing
            // stored the old version reads 0.
            if (sdkPkg.equals(oldPkg) || oldVersion < sdkVersion) {
                SharedPreferences.Editor ed = getSdkPref().edit();
                ed.putInt("max_sdk_version", sdkVersion);
                ed.putString("max_sdk_package", sdkPkg);
                ed.apply();
                isSaved = true;
            }
        }
        return isSaved;
    }

    /**
     * Adds one to the unreported-message counter read back from the messages file;
     * saveMessageCount can reset it after a report.
     */
    private void incMessageCount() {
        int count = getMessagesPref().getInt("unreport_count", 0);
        count ++;
        saveMessageCount(count);
    }

    public void saveMessageCount(int count) {
        getMessagesPref()
        .edit()
        .putInt("unreport_count", count)
        .apply();
    }

    public int getMessageCount() {
        return getMessagesPref().getInt("unreport_count", 0);
    }

    public void saveLastPushMessageId(String msgId) {
        getMessagesPref()
        .edit()
        .putString("last_push_message_id", msgId)
        .apply();
    }

    public String getLastPushMessageId() {
        return getMessagesPref().getString("last_push_message_id", null);
    }

    public void saveLastReceivedMessageId(String msgId) {
        getMessagesPref()
        .edit()
        .putString("last_received_message_id", msgId)
        .apply();
    }

    public String getLastReceivedMessageId() {
        return getMessagesPref().getString("last_received_message_id", null);
    }

    /**
     * -1 means no report yet, so in needMessageFeedback the elapsed time is roughly the current
     * epoch time and any pending count exceeds the interval.
     */
    public long getLastReportTime() {
        return getMessagesPref().getLong("last_report_time", -1);
    }

    public void saveLastReportTime(long time) {
        getMessagesPref()
        .edit()
        .putLong("last_report_time", time)
        .apply();
    }

    public boolean saveFeedbackItem(PushMessage message) {
        boolean saved = false;
        // Null messages and those without an id are skipped and return false; receivedAt is stored
        // as given.
        if (message != null && !TextUtils.isEmpty(message.id)) {
            saved = saveFeedbackItem(message.id, message.receivedAt);
        }
        return saved;
    }

    public boolean saveFeedbackItem(String mid, String time) {
        boolean saved = true;
        if (TextUtils.isEmpty(mid)) {
            saved = false;
        } else {
            // Starts a new set when nothing is stored. Items are "id,time" strings, so saving the
            // same id and time twice keeps one item but still increments the counter.
            Set<String> items = getFeedbackData();
            if (items == null) {
                items = new HashSet<String>();
            }
            items.add(mid + "," + time);
            saveFeedbackData(items);
            incMessageCount();
        }
        return saved;
    }

    /**
     * A null or empty set is not written and returns false, so it cannot clear stored items;
     * clearFeedbackData does that.
     */
    public boolean saveFeedbackData(Set<String> items) {
        boolean saved = false;
        if (items != null && !items.isEmpty()) {
            saved = PrefsCompat.putStringSet(getSdkPref().edit(), "feedback_data", items);
        }
        return saved;
    }

    public Set<String> getFeedbackData() {
        return PrefsCompat.getStringSet(getSdkPref(), "feedback_data", null);
    }

    public void clearFeedbackData() {
        getSdkPref().edit().remove("feedback_data").apply();
    }

    /**
     * check if there is need to feedback push messages
     *
     * @return 是否需要上报消息送达状态
     */
    public boolean needMessageFeedback() {
        int count = getMessageCount();
        long duration = System.currentTimeMillis() - getLastReportTime();
        // With the defaults, a report is due when more than 50 messages are pending, or when at
        // least one is pending and over an hour has passed. Count 3 with the last report 90
        // minutes ago gives true; count 3 after 30 minutes gives false; count 0 always gives
        // false.
        return (count > MESSAGE_FEEDBACK_COUNT
                || (count > 0 && duration > MESSAGE_FEEDBACK_INTERVAL));
    }

    public void saveAppPackage(String appPackage, String appVersion) {
        if (!TextUtils.isEmpty(appPackage) && !TextUtils.isEmpty(appVersion)) {
            getAppPrefs().edit().putString(appPackage, appVersion).apply();
        }
    }

    public String getAppPackage(String appPackage) {
        String version = null;
        if (!TextUtils.isEmpty(appPackage)) {
            version = getAppPrefs().getString(appPackage, null);
        }
        return version;
    }

    public void removeAppPackage(String appPackage) {
        if (!TextUtils.isEmpty(appPackage)) {
            getAppPrefs().edit().remove(appPackage).apply();
        }
    }

    /**
     * Each entry becomes "package,version", in the map's iteration order, which is unspecified.
     */
    public List<String> getAppPackages() {
        List<String> packages = new ArrayList<String>();
        Map<String, ?> maps = getAppPrefs().getAll();
        for (Map.Entry<String, ?> et : maps.entrySet()) {
            packages.add(et.getKey() + "," + et.getValue());
        }
        return packages;
    }

    public boolean getDebugMode() {
        return getSdkPref().getBoolean("debug_mode", false);
    }

    public void saveDebugMode(boolean val) {
        getSdkPref().edit().putBoolean("debug_mode", val).apply();
    }

    /**
     * The key includes the device id, so the client id follows any change of device id, and this
     * call may itself generate and persist one through getDeviceId. Returns an empty string when
     * absent.
     */
    public String getClientId() {
        return getSdkPref().getString("client_id_" + getDeviceId(), "");
    }

    public void saveClientId(String clientID) {
        getSdkPref().edit().putString("client_id_" + getDeviceId(), clientID).apply();
    }

    public boolean saveDeviceId(String deviceId) {
        boolean isSaved = false;
        // Accepts only ids whose length equals UDID.LENGTH and that differ from the stored one;
        // commit writes synchronously, so a following read sees it.
        if (deviceId != null && deviceId.length() == UDID.LENGTH) {
            String oldDeviceId = getSdkPref().getString("device_id", null);
            if (!deviceId.equals(oldDeviceId)) {
                getSdkPref().edit().putString("device_id", deviceId).commit();
                isSaved = true;
            }
        }
        return isSaved;
    }

    public String getDeviceId() {
        String deviceId = getSdkPref().getString("device_id", null);
        // A missing id, or one not 40 characters long, is replaced by a newly generated one,
        // persisted synchronously with commit before it is returned.
        if (deviceId == null || deviceId.length() != LENGTH_SHA1) {
            deviceId = UDID.generate(mContext);
            getSdkPref().edit().putString("device_id", deviceId).commit();
        }
        return deviceId;
    }

    public boolean checkOldDeviceId() {
        boolean isOld = false;
        String deviceId = getOldPrefs().getString("device_id", null);
        // Moves a 40-character id from the old file into the SDK file and removes it from the old
        // file, so the migration happens once; returns false when nothing valid is there.
        if (deviceId != null && deviceId.length() == LENGTH_SHA1) {
            Logger.d(TAG, "checkOldDeviceId() found old=" + deviceId);
            getOldPrefs().edit().remove("device_id").apply();
            getSdkPref().edit().putString("device_id", deviceId).commit();
            isOld = true;
        }
        return isOld;
    }

    public Set<String> getTopics() {
        return PrefsCompat.getStringSet(getSdkPref(), "topics", null);
    }

    public void saveTopics(Set<String> topics) {
        // An empty set removes the key, while a null set reaches putStringSet, which writes
        // nothing, so stored topics remain.
        if (topics != null && topics.isEmpty()) {
            getSdkPref().edit().remove("topics").apply();
        } else {
            PrefsCompat.putStringSet(getSdkPref().edit(), "topics", topics);
        }
    }

    /**
     * get service status from settings
     */
    public int getServiceStatus() {
        // Defaults to 1 when never saved.
        return getSdkPref().getInt("service_status", 1);
    }

    /**
     * save service status to settings
     */
    public void saveServiceStatus(int status) {
        getSdkPref().edit()
                .putInt("service_status", status)
                .apply();
    }

    /**
     * get broadcast receiver class name of client app
     */
    public String getReceiverClass(String packageName) {
        // The key is the package name with "_receiver" appended; null when none was saved.
        return getSdkPref().getString(packageName + "_receiver", null);
    }

    /**
     * save broadcast receiver class name of client app
     */
    public void saveReceiverClass(String packageName, String receiverClass) {
        getSdkPref().edit().putString(packageName + "_receiver", receiverClass).apply();
    }

    /**
     * Stores a set as one string with each element followed by '|', so {"a","b"} becomes "a|b|" in
     * the set's iteration order. Reading splits on '|' and drops empty pieces, so an element that
     * contains '|' is read back as separate elements.
     */
    static class PrefsCompat {
        /**
         * The pipe is escaped because split takes a regular expression, where a bare '|' means
         * alternation.
         */
        private static String REGULAR_EX = "\\|";

        public static Set<String> getStringSet(SharedPreferences pref, String key, Set<String> defValue) {
            if (!TextUtils.isEmpty(key)) {
                String value = pref.getString(key, "");
                if (!TextUtils.isEmpty(value)) {
                    String[] datas = value.split(REGULAR_EX);
                    Set<String> rs = new HashSet<String>();
                    for (String data : datas) {
                        if (!TextUtils.isEmpty(data)) {
                            rs.add(data);
                        }
                    }

                    // defValue is returned when the key is empty, the value is missing or empty,
                    // or every piece is empty; otherwise a new HashSet is returned.
                    if (!rs.isEmpty()) {
                        defValue = rs;
                    }
                }
            }

            return defValue;
        }

        public static boolean putStringSet(SharedPreferences.Editor ed, String key, Set<String> values) {
            if (TextUtils.isEmpty(key) || values == null || values.isEmpty()) {
                return false;
            }

            StringBuilder builder = new StringBuilder();
            for (String value : values) {
                builder.append(value);
                builder.append('|');
            }

            ed.putString(key, builder.toString());
            // Applies the caller's editor here, so other pending edits on it are applied too; true
            // means the write was queued, not that it reached disk.
            ed.apply();

            return true;
        }
    }

}
