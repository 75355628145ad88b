/*
 * Stand-in for natalya.util.Utils of the maker's utility library natalya (not served by any
 * registry). Only the members the app calls are here.
 */
package natalya.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class Utils {

    private static final String PREFS_NAME = "natalya_utils";
    private static final String KEY_UUID = "uuid";

    private Utils() {
    }

    /**
     * A random id for this installation: made on the first call, stored in the app's preferences
     * and returned unchanged afterwards.
     */
    public static synchronized String generateUUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UUID, uuid).commit();
        }
        return uuid;
    }
}
