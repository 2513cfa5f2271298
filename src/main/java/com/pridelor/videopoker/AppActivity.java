/*
 * Hosts the Cocos2d-x game, ties third-party SDKs to the activity lifecycle and offers static
 * helpers. onCreate sets the static instance and Facebook helper, and only on a task-root launch
 * goes on to initialise SDKWrapper, permissions, OneSignal and the plugins in initPlugin.
 * Lifecycle callbacks forward to SDKWrapper and, once it exists, to the payment handler; onStop
 * flushes the log and onDestroy closes it. The static helpers read instance, and the ID getters
 * report through PluginUtils.OnStringUpdate, so initUtils has to run before them.
 */
package com.pridelor.videopoker;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import casino.video.poker.winning.android.R;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.OnDeviceIdsRead;
import com.facebook.CallbackManager;
import com.pridelor.commonlib.FacebookAndroid;
import com.pridelor.commonlib.PluginMopub;
import com.pridelor.commonlib.analytics.PluginAnalytics;
import com.pridelor.commonlib.deeplink.PluginDeepLink;
import com.pridelor.commonlib.firebase.PluginFirebase;
import com.pridelor.commonlib.payment.PridelorCocosPayment;
import com.pridelor.commonlib.payment.PaymentPlugin;
import com.pridelor.commonlib.screenAdaptation.PluginScreenAdapt;
import com.pridelor.commonlib.udid.PluginUDID;
import com.pridelor.commonlib.utils.PluginUtils;
import com.pridelor.commonlib.xlog.PluginXLog;
import com.onesignal.OneSignal;
import com.tbruyelle.rxpermissions2.RxPermissions;

import net.aihelp.chatservice.ElvaChatServiceHelper;

import org.cocos2dx.javascript.SDKWrapper;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AppActivity extends Cocos2dxActivity {
    /**
     * Set in onCreate and read by every static helper; they throw NullPointerException if called
     * before it is set.
     */
    static AppActivity instance;
    /**
     * Created on the first showSplash and reused afterwards, so repeated shows never add a second
     * view.
     */
    protected static ImageView _hotupdateImageView;
    RxPermissions rxPermissions = null;


    /**
     * These tags are the keys sent with each OnStringUpdate, letting native code tell the values
     * apart.
     */
    static String PushUserIDTag = "PushUserID";
    static String AdjustADIDTag = "AdjustADID";
    static String AdjustGPSADIDTag = "AdjustGPSADID";

    PluginUDID pluginUDID = null;

    PridelorCocosPayment paymentHandler = null;
    FacebookAndroid fbAndroid = null;
    /**
     * Created with the activity; it is handed to FacebookAndroid and gets activity results
     * forwarded in onActivityResult.
     */
    CallbackManager _callbackmanager = CallbackManager.Factory.create();


    private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instance is set before the task-root check, so the static helpers work even on a launch
        // that returns early.
        instance = this;
        fbAndroid = new FacebookAndroid(this, _callbackmanager);
        // A non-root launch returns here, leaving initPlugin uncalled and paymentHandler null;
        // onResume, onActivityResult and onDestroy skip it then.
        if (!isTaskRoot()) {
            return;
        }
        getGLSurfaceView().requestFocus();

        SDKWrapper.getInstance().init(this);


        rxPermissions = new RxPermissions(this);

        // The first argument sets the logcat level, the second the on-screen alert level, so only
        // logcat gets verbose output.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
        OneSignal.initWithContext(this);
        OneSignal.setAppId(ONESIGNAL_APP_ID);
        OneSignal.I();

        // Plugins start last, after SDKWrapper and OneSignal have been initialised.
        initPlugin();
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView view = new Cocos2dxGLSurfaceView(this);
        // Asks for a 5-6-5 RGB surface with no alpha, a 16-bit depth buffer and an 8-bit stencil
        // buffer.
        view.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        SDKWrapper.getInstance().setGLSurfaceView(view, this);
        return view;
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKWrapper.getInstance().onResume();
        // paymentHandler stays null when onCreate returned before initPlugin.
        if (paymentHandler != null) {
            paymentHandler.onResume();
        }
        // Runs on every resume, so deep-link data delivered while backgrounded is picked up as
        // well.
        PluginDeepLink.getInstance().getDataFromDeepLink();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDKWrapper.getInstance().onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SDKWrapper.getInstance().onDestroy();
        closePlugin();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (fbAndroid != null) {
            _callbackmanager.onActivityResult(requestCode, resultCode, data);
        }

        SDKWrapper.getInstance().onActivityResult(requestCode, resultCode, data);
        if (paymentHandler != null) {
            paymentHandler.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKWrapper.getInstance().onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent rather than the one that
        // launched the activity.
        this.setIntent(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKWrapper.getInstance().onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKWrapper.getInstance().onStop();
        // Flushing on each stop writes buffered log entries to file while the app is in the
        // background.
        stopPlugin();
    }

    @Override
    public void onBackPressed() {
        SDKWrapper.getInstance().onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SDKWrapper.getInstance().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        SDKWrapper.getInstance().onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SDKWrapper.getInstance().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        SDKWrapper.getInstance().onStart();
        super.onStart();
    }

    //Permission
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    //=============Plugin===========
    public void initPlugin() {
        // paymentHandler becomes non-null only here, which is what the null checks in the
        // lifecycle methods test for.
        pluginUDID = new PluginUDID(this);
        paymentHandler = new PridelorCocosPayment(this, PaymentPlugin.PaymentChannel.GOOGLEPLAY);
        // xlog is opened before the remaining SDKs start.
        initXlog();
        PluginAnalytics.init(this);
        PluginMopub.getInstance().onCreate(this);
        initAiHelper();
        initDeepLink();
        PluginScreenAdapt.init(this);
        PluginFirebase.onCreate(this);
    }

    private void stopPlugin() {
        PluginXLog.flush();
    }

    private void closePlugin() {
        PluginXLog.close();
        if (paymentHandler != null) {
            paymentHandler.onDestroy();
        }
    }

    //init
    @SuppressLint("CheckResult")
    void initXlog() {
        PluginXLog.init();
    }

    void initAiHelper() {
        ElvaChatServiceHelper.setHostActivity(this);
    }

    void initDeepLink() {
        PluginDeepLink.getInstance().initDeepLink(this, this.getPackageName());
    }

    //=============Other===========
    public static void initUtils() {
        // If instance is still null, onInit ignores it and PluginUtils keeps whatever activity it
        // had.
        PluginUtils.onInit(instance);
    }

    public static void showSplash() {
        // The work is posted to the UI thread because views may only be changed there, whatever
        // thread calls this method.
        instance.runOnUiThread(new Runnable() {
            public void run() {
                if (_hotupdateImageView != null) {
                    _hotupdateImageView.setVisibility(View.VISIBLE);
                } else {
                    // First show: a full-screen image stretched with FIT_XY is added on top of the
                    // existing content.
                    _hotupdateImageView = new ImageView(instance);
                    _hotupdateImageView.setImageResource(R.drawable.splash_bg);
                    _hotupdateImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    instance.addContentView(_hotupdateImageView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
                }
            }
        });
    }

    public static void hideSplash() {
        instance.runOnUiThread(new Runnable() {
            public void run() {
                if (_hotupdateImageView != null) {
                    // GONE hides the view and drops it from layout but keeps it for the next
                    // showSplash.
                    _hotupdateImageView.setVisibility(View.GONE);
                }
            }
        });
    }

    public static String getCountry() {
        try {
            // Returns the locale's country code, such as "US"; any exception, including a null
            // instance, yields an empty string.
            return instance.getResources().getConfiguration().locale.getCountry();
        } catch (Exception ex) {
            return "";
        }
    }

    public static void getPushUserID() {
        // Always answers with an empty string under the push-ID tag.
        PluginUtils.OnStringUpdate(PushUserIDTag, "");
    }

    public static void getAdjustAdid() {
        PluginUtils.OnStringUpdate(AdjustADIDTag, Adjust.getAdid());
    }

    public static void getAdjustGpsAdid() {
        try {
            if ("GooglePlay".equals("Amazon")) {
                PluginUtils.OnStringUpdate(AdjustGPSADIDTag, Adjust.getAmazonAdId(instance.getApplicationContext()));
            } else {
                // Adjust reads the Google advertising ID asynchronously, so the update reaches
                // native code from the callback after this method has returned.
                Adjust.getGoogleAdId(instance.getApplicationContext(), new OnDeviceIdsRead() {
                    @Override
                    public void onGoogleAdIdRead(String googleAdId) {
                        PluginUtils.OnStringUpdate(AdjustGPSADIDTag, googleAdId);
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // On failure an empty string is still sent, so native code gets a reply under this
            // tag.
            PluginUtils.OnStringUpdate(AdjustGPSADIDTag, "");
        }
    }
}
