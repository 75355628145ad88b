package com.talderex.push;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Device id of the push service: the SHA-1 of the device's ANDROID_ID, maker and model and a
 * random UUID, as 40 lower-case hex characters. Each call gives a new id; the caller stores it.
 */
public final class UDID {

    public static final int LENGTH = 40;

    public static String generate(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String seed = androidId + ":" + Build.MANUFACTURER + ":" + Build.MODEL
                + ":" + UUID.randomUUID().toString();
        return sha1(seed);
    }

    private static String sha1(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = digest.digest(text.getBytes(ServiceConst.CHARSET_UTF8));
            StringBuilder sb = new StringBuilder(LENGTH);
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
