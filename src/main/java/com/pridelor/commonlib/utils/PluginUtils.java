/*
 * Sends string key/value updates from Java to native code on the Cocos2d-x GL thread, through an
 * activity stored by onInit; OnStringUpdate needs onInit with a non-null activity first.
 */
package com.pridelor.commonlib.utils;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PluginUtils {
    private static Cocos2dxActivity _activity = null;

    public static void onInit(final Cocos2dxActivity activity) {
        if(activity != null) {
            _activity = activity;
        }
    }

    public static void OnStringUpdate(final String key, final String value) {
        // The native call is deferred to the GL thread, so it runs after this method returns; with
        // no activity set, this line throws NullPointerException.
        _activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnStringUpdate(key, value);
            }
        });
    }

    private static native void nativeOnStringUpdate(final String key, final String value);

}
