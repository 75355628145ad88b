/*
 * Loads build.prop from the system root directory into one Properties object, on the first
 * getDefault call, and answers name lookups from it. getDefault is synchronized, so concurrent
 * first calls do not build two instances.
 */
package com.talderex.push.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The system build properties, read once from /system/build.prop. A device without the file gives
 * an empty set, so every lookup returns its default.
 */
public final class BuildProperties {

    private static BuildProperties sDefault;

    public static synchronized BuildProperties getDefault() {
        if (sDefault == null) {
            sDefault = new BuildProperties(new File(Environment.getRootDirectory(), "build.prop"));
        }
        return sDefault;
    }

    private final Properties mProperties = new Properties();

    private BuildProperties(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // An IOException from opening or reading is swallowed, so the instance may hold no
            // properties at all.
            mProperties.load(in);
        } catch (IOException ignored) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Returns null when the name is absent.
     */
    public String getProperty(String name) {
        return mProperties.getProperty(name);
    }

    /**
     * defaultValue is returned only when the name is absent.
     */
    public String getProperty(String name, String defaultValue) {
        return mProperties.getProperty(name, defaultValue);
    }
}
