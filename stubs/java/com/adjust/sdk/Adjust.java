// Stand-in for the Adjust SDK entry point: tracked events and ad revenue are kept in-process
// (Adjust.tracked); the ids are made once per process, as the SDK's back end and the device would.
package com.adjust.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class Adjust {
    /** What was sent, e.g. "event abc123 4.99 USD", "adRevenue mopub {...}". */
    public static final List<String> tracked = new ArrayList<>();
    private static final String adid = UUID.randomUUID().toString().replace("-", "");
    private static final String googleAdId = UUID.randomUUID().toString();

    /**
     * Never null in this stub, unlike Adjust, which gives null until its back end has assigned an
     * id.
     */
    public static String getAdid() {
        return adid;
    }

    public static void trackEvent(AdjustEvent event) {
        tracked.add("event " + event);
    }

    public static void trackAdRevenue(String source, JSONObject payload) {
        tracked.add("adRevenue " + source + " " + payload);
    }

    /** Fire OS keeps the advertising id in the secure settings; elsewhere there is none. */
    public static String getAmazonAdId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), "advertising_id");
    }

    public static void getGoogleAdId(Context context, final OnDeviceIdsRead onDeviceIdsRead) {
        new Handler(Looper.getMainLooper()).post(() -> onDeviceIdsRead.onGoogleAdIdRead(googleAdId));
    }
}
