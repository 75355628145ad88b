/*
 * Builds a file URI for a new camera photo in the public DCIM directory, inside a subfolder named
 * after the app's package, with a timestamped file name. It returns null instead of a URI when
 * external storage is not mounted writable or the folder cannot be created. Only the path is
 * produced; no file is created.
 */
package com.talderex.group.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtils {

    public static Uri getCameraMediaUri(Context context) {
        return getMediaUri(context, Environment.DIRECTORY_DCIM, getCameraMediaName());
    }
    
    private static Uri getMediaUri(Context context, String file_type, String name) {
        File mediaFile = getOutputMediaFile(context, file_type, name);
        return mediaFile == null ? null : Uri.fromFile(mediaFile);
    }
    
    private static File getOutputMediaFile(Context context, String file_type, String name) {
        File result = null;

     // This location works best if we want the created images to be shared
        // between applications and persist after our app has been uninstalled.
        if (isExternalStorageWritable()) {
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(file_type), context.getPackageName());

            // Create the storage directory if it does not exist
            if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {

                // Built only when the folder exists or mkdirs succeeded; otherwise result stays
                // null.
                result = new File(mediaStorageDir.getPath() + File.separator + name);
            }
        }

        return result;
    }

    private static String getCameraMediaName() {
        // Names follow IMG + yyyyMMdd_HHmmss + .jpg with one-second resolution, so two calls in
        // the same second return the same path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        return "IMG" + timeStamp + ".jpg";
    }

    private static boolean isExternalStorageWritable() {
        boolean result = false;
        String state = Environment.getExternalStorageState();
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY and so counts as not writable.
        if (Environment.MEDIA_MOUNTED.equals(state))
            result = true;

        return result;
    }
}
