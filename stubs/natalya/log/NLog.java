/*
 * Stand-in for natalya.log.NLog of the maker's utility library natalya (not served by any
 * registry): a thin logger over android.util.Log. Only the members the app calls are here.
 */
package natalya.log;

import android.util.Log;

public final class NLog {

    private NLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
