/*
 * A single shared forwarder that the game activity calls at each lifecycle step. Seven of the
 * calls, from onResume to onBackPressed, are passed on to the PluginMopub singleton; the rest,
 * including init, are empty.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.pridelor.commonlib.PluginMopub;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/** Hands AppActivity's lifecycle on to the SDK plug-ins that take it (MoPub). */
public class SDKWrapper {
    private static SDKWrapper mInstance = null;

    /**
     * Created on the first call; every later call returns that same instance.
     */
    public static SDKWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new SDKWrapper();
        }
        return mInstance;
    }

    /**
     * No work at init; PluginMopub is reached only through the forwarding methods below.
     */
    public void init(Context context) {}
    public void setGLSurfaceView(Cocos2dxGLSurfaceView view, Context context) {}
    public void onResume() { PluginMopub.getInstance().onResume(); }
    public void onPause() { PluginMopub.getInstance().onPause(); }
    public void onStart() { PluginMopub.getInstance().onStart(); }
    public void onStop() { PluginMopub.getInstance().onStop(); }
    public void onRestart() { PluginMopub.getInstance().onRestart(); }
    public void onDestroy() { PluginMopub.getInstance().onDestroy(); }
    public void onBackPressed() { PluginMopub.getInstance().onBackPressed(); }
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    public void onNewIntent(Intent intent) {}
    public void onConfigurationChanged(Configuration newConfig) {}
    public void onSaveInstanceState(Bundle outState) {}
    public void onRestoreInstanceState(Bundle savedInstanceState) {}
}
