// Stand-in for the MoPub SDK entry point (com.mopub.common.MoPub): initialises in-process and keeps
// the lifecycle calls it receives.
package com.mopub.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MoPub {
    /** Lifecycle calls received, e.g. "onResume". */
    public static final List<String> lifecycle = new ArrayList<>();

    /**
     * The context and configuration are ignored: the listener is called on the next main-looper
     * turn, whatever the configuration holds.
     */
    public static void initializeSdk(Context context, SdkConfiguration configuration, final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitializationFinished);
    }

    public static void onCreate(Activity activity) {
        lifecycle.add("onCreate");
    }

    public static void onStart(Activity activity) {
        lifecycle.add("onStart");
    }

    public static void onResume(Activity activity) {
        lifecycle.add("onResume");
    }

    public static void onPause(Activity activity) {
        lifecycle.add("onPause");
    }

    public static void onStop(Activity activity) {
        lifecycle.add("onStop");
    }

    public static void onRestart(Activity activity) {
        lifecycle.add("onRestart");
    }

    public static void onDestroy(Activity activity) {
        lifecycle.add("onDestroy");
    }

    public static void onBackPressed(Activity activity) {
        lifecycle.add("onBackPressed");
    }
}
