package com.talderex.push.internal;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.talderex.push.ServiceConst;
import com.talderex.push.utils.ArteryUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Log helper of the push SDK. Logcat output is limited by setLevel; the f* calls append to a log
 * file of the data directory, limited by setFileLoggingLevel. Both start at ASSERT (silent), and
 * DebugConfig opens them in debug mode.
 */
public final class Logger {

    private static final String TAG = "DPush-v201:Trace";

    private static volatile int sLevel = Log.ASSERT;
    private static volatile int sFileLevel = Log.ASSERT;
    private static volatile File sLogFile;

    private static final Map<String, Long> sTraces = new HashMap<String, Long>();

    public static void setLevel(int level) {
        sLevel = level;
    }

    public static void setFileLoggingLevel(Context context, int level) {
        sFileLevel = level;
        if (level < Log.ASSERT && sLogFile == null) {
            File dir = ArteryUtils.createDataDir(context, "logs");
            sLogFile = new File(dir, context.getPackageName() + ".log");
        }
    }

    public static void v(String tag, String message) {
        if (sLevel <= Log.VERBOSE) {
            Log.v(tag, message);
        }
    }

    public static void d(String tag, String message) {
        if (sLevel <= Log.DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (sLevel <= Log.INFO) {
            Log.i(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (sLevel <= Log.WARN) {
            Log.w(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (sLevel <= Log.ERROR) {
            Log.e(tag, message);
        }
    }

    /**
     * Writes a DEBUG line to the log file.
     */
    public static void fd(String tag, String message) {
        writeFile(Log.DEBUG, "D", tag, message);
    }

    /**
     * Writes a WARN line to the log file.
     */
    public static void fw(String tag, String message) {
        writeFile(Log.WARN, "W", tag, message);
    }

    private static synchronized void writeFile(int level, String levelName, String tag, String message) {
        final File file = sLogFile;
        if (sFileLevel > level || file == null) {
            return;
        }
        Writer writer = null;
        try {
            writer = new FileWriter(file, true);
            writer.write(ServiceConst.DATE_FORMAT.format(new Date()) + " " + levelName + "/" + tag
                    + ": " + message + "\n");
        } catch (IOException ex) {
            Log.e(tag, "writeFile() error:" + ex);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Marks the start of a named trace; stopTrace gives the milliseconds since.
     */
    public static void startTrace(String name) {
        synchronized (sTraces) {
            sTraces.put(name, SystemClock.elapsedRealtime());
        }
    }

    public static long stopTrace(String name) {
        Long start;
        synchronized (sTraces) {
            start = sTraces.remove(name);
        }
        long cost = start == null ? 0 : SystemClock.elapsedRealtime() - start;
        v(TAG, name + " using " + cost + "ms");
        return cost;
    }
}
