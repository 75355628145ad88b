package com.talderex.push.service;

import android.content.Context;
import android.os.Process;

import com.talderex.group.GroupApplication;
import com.talderex.push.internal.Logger;
import com.talderex.push.internal.api.ApiError;
import com.talderex.push.internal.api.http.HttpRequest;
import com.talderex.push.internal.api.http.HttpResponse;
import com.talderex.push.internal.api.http.RequestParams;
import com.talderex.push.utils.ArteryUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of PushService: the client id request, the service lock and crash files in the SDK data
 * directory, and drawable lookup by name.
 */
public final class ServiceUtils {

    private static final String TAG = "DPush-v201:" + ServiceUtils.class.getSimpleName();

    /**
     * Asks the push API for the MQTT client id of this device:
     * POST {base}/v2/push/client_id with form device_id, reply {"client_id":string}.
     */
    public static String getClientId(Context context, String deviceId) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("device_id", deviceId);

        HttpResponse response = HttpRequest.post(
                GroupApplication.getBaseUrl() + "/v2/push/client_id", params).getResponse();
        int status = response.getResponseCode();
        String content = response.getResponseContent();
        Logger.v(TAG, "getClientId() status=" + status + " response=" + content);
        if (status >= 400) {
            throw new ApiError(status, content);
        }
        try {
            return new JSONObject(content).optString("client_id", null);
        } catch (JSONException ex) {
            throw new ApiError(status, content);
        }
    }

    public static int getDrawableId(Context context, String name) {
        return ArteryUtils.getDrawableId(context, name);
    }

    private static File getLockFile(Context context) {
        return new File(ArteryUtils.createDataDir(context, "lock"), context.getPackageName() + ".lock");
    }

    /**
     * Marks the push service of this package as running, with the process id and start time.
     */
    public static void createLockFile(Context context) {
        writeFile(getLockFile(context), Process.myPid() + "," + ArteryUtils.dateNow() + "\n", false);
    }

    public static void deleteLockFile(Context context) {
        File file = getLockFile(context);
        if (file.exists() && !file.delete()) {
            Logger.w(TAG, "deleteLockFile() failed: " + file);
        }
    }

    /**
     * Appends the time, the build and the stack trace of a crash to the crash file of this package.
     */
    public static void writeCrashFile(Context context, Throwable ex) {
        File file = new File(ArteryUtils.createDataDir(context, "crash"), context.getPackageName() + ".log");
        writeFile(file, ArteryUtils.dateNow() + " " + ArteryUtils.getBuildInfo(true) + "\n"
                + ArteryUtils.getStackTrace(ex) + "\n", true);
    }

    private static void writeFile(File file, String text, boolean append) {
        Writer writer = null;
        try {
            writer = new FileWriter(file, append);
            writer.write(text);
        } catch (IOException e) {
            Logger.e(TAG, "writeFile() " + file + " error:" + e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
