/*
 * Collects OS, device, locale, app and screen details into one JSON string. fetch wraps an
 * activity, and load reads every value at call time.
 */
package com.miraro.chatbot.helper;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Gathers the device-info JSON sent with the chat's requests.
 */
public class InfoFetcher {
    private final Activity activity;

    private InfoFetcher(Activity activity) {
        this.activity = activity;
    }

    public static InfoFetcher fetch(Activity activity) {
        return new InfoFetcher(activity);
    }

    public String load() throws Exception {
        JSONObject info = new JSONObject();
        info.put("os", "Android");
        info.put("osVersion", Build.VERSION.RELEASE);
        info.put("model", Build.MODEL);
        info.put("brand", Build.BRAND);
        info.put("language", Locale.getDefault().toString());
        // Throws if the package cannot be looked up, and load passes the exception on to its
        // caller.
        PackageInfo pkg = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        info.put("packageName", activity.getPackageName());
        info.put("appVersion", pkg.versionName);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Pixel size as width by height, for example "1080x2340".
        info.put("screen", dm.widthPixels + "x" + dm.heightPixels);
        return info.toString();
    }
}
