package com.talderex.api.scope;

import com.talderex.api.Api;
import com.talderex.api.ApiError;
import com.talderex.api.http.RequestParams;
import com.talderex.model.AppVersion;
import com.talderex.model.Version;

import java.io.IOException;

public class Utils {
    /**
     * %1$s is filled with the package name by String.format in checkVersionUpdate; the path goes
     * under the Api's base URL.
     */
    public static final String VERSION_CHECK_PATH = "/version/%1$s";
    public static final String VERSION_DOWNLOAD_URL = "https://updates.example/d/%1$s";

    /**
     * 检查应用版本
     * @param api	访问api
     * @param app_name app名
     * @param version	版本
     * @throws ApiError
     * @throws IOException
     */
    public static AppVersion checkAppVersion(Api api, String app_name, String version) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("app_name", app_name);
        params.put("version", version);

        // This call names the host itself and passes false to both url and get, unlike the other
        // calls here.
        String url = api.url("www.talderex.com", "/j/app/check_version", false);
        String result = api.get(url, params, false);
        return  api.getGson().fromJson(result,AppVersion.class);
    }

    public static Version checkVersionUpdate(Api api, String packageName) throws ApiError, IOException {
        String url = api.url(String.format(VERSION_CHECK_PATH,packageName));
        String result = api.get(url);
        return  api.getGson().fromJson(result,Version.class);
    }
}
