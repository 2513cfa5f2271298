/*
 * Bridges a Cocos2d-x game to the MoPub ad SDK through one lazily created singleton. The host
 * activity passes its lifecycle to onCreate and the other on* methods. onCreate must run first: it
 * stores the activity that every other path uses, and it starts the SDK, the rewarded-video
 * listener and the forwarding of impression revenue to Adjust. Static entry points post load and
 * show calls to the UI thread. SDK callbacks arrive on this object and are re-posted to the GL
 * thread before they reach the matching native method. _lastAdUnit is written when a rewarded
 * video is shown and decides which unit a completion reports.
 */
package com.pridelor.commonlib;

import android.util.Log;

import com.adjust.sdk.Adjust;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.network.ImpressionData;
import com.mopub.network.ImpressionListener;
import com.mopub.network.ImpressionsEmitter;

import java.util.ArrayList;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;

public class PluginMopub implements MoPubInterstitial.InterstitialAdListener, MoPubRewardedVideoListener {
        static final String TAG = "PluginMopub";

        /**
         * Created on the first getInstance call, without locking. Lifecycle methods and static
         * entry points all reach the shared state through this instance.
         */
        private static PluginMopub _instance = null;

        /**
         * Set by onCreate and null until then, so a static entry point called earlier throws
         * NullPointerException when it dereferences it.
         */
        private Cocos2dxActivity _appActivity;
        /**
         * Ad unit from the most recent playRewardVideo, written on the UI thread.
         * onRewardedVideoCompleted reports a reward only for this unit.
         */
        private String _lastAdUnit;
        /**
         * Only one interstitial exists at a time. initInterstitial replaces it, and load, present
         * and the readiness check do nothing or return false while it is null.
         */
        private MoPubInterstitial mInterstitial;
        private boolean impressionListenerAdded;

        public static PluginMopub getInstance() {
                if (_instance == null)
                        _instance = new PluginMopub();
                return _instance;
        }


        private void setupSDK() {
                //sdk mopub
                SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder("YOUR_MOPUB_AD_UNIT_ID")
                        .build();
                // The callback from initSdkListener is empty, so nothing in this class waits for
                // initialization to finish.
                MoPub.initializeSdk(_appActivity, sdkConfiguration, initSdkListener());
                // This runs on every onCreate, before the early return below, so rewarded
                // callbacks keep reaching this singleton after the activity is recreated.
                MoPubRewardedVideos.setRewardedVideoListener(this);
                // The singleton outlives a recreated activity: its impression listener is added once.
                if (impressionListenerAdded) {
                        return;
                }
                impressionListenerAdded = true;

                // добавить логгирование revenue impression
                ImpressionsEmitter.addListener(new ImpressionListener() {
                        @Override
                        public void onImpression(String adUnitId, ImpressionData impressionData) {
                                Log.i("ILRD", "impression for adUnitId= " + adUnitId);
                                // When no impression data arrives, only a warning is logged and no
                                // revenue is sent to Adjust.
                                if (impressionData == null) {
                                        Log.w("ILRD", "impression data not available for adUnitId= " + adUnitId);
                                } else {
                                        try {
                                                Log.i("ILRD", "impression data adUnitId= " + adUnitId + "data=\n" +
                                                        impressionData.getJsonRepresentation().toString(2));
                                                // The impression JSON goes to Adjust unchanged,
                                                // tagged with the "mopub" source. If the
                                                // pretty-print above throws JSONException, this call
                                                // is skipped as well.
                                                Adjust.trackAdRevenue("mopub", impressionData.getJsonRepresentation());
                                        } catch (JSONException e) {
                                                Log.e("ILRD", "Can't format impression data. e=" + e.toString());
                                        }
                                }
                        }
                });
        }

        public void initRewardVideo(ArrayList<String> rewardVideoAdList) {
        }

        /**
         * Builds a new interstitial for the unit and registers this object for its callbacks. It
         * runs on the UI thread because initInterstitial posts it there.
         */
        private void _initInterstitial(String adUnit) {
                mInterstitial = new MoPubInterstitial(_appActivity, adUnit);
                mInterstitial.setInterstitialAdListener(this);
        }

        //MoPubRewardedVideoListener implementation
        @Override
        public void onRewardedVideoLoadSuccess(final String adUnitId) {
                Log.d(TAG, "onRewardedVideoLoadSuccess: " + adUnitId);
                // SDK callbacks are re-posted to the Cocos2d-x GL thread, so the native handler
                // runs on the game's rendering thread rather than the thread the SDK called on.
                _appActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                                nativeOnRewardedVideoLoadSuccess(adUnitId);
                        }
                });
        }

        @Override
        public void onRewardedVideoLoadFailure(final String adUnitId, final MoPubErrorCode errorCode) {
                // The error code reaches native code as its toString text. Playback errors and
                // interstitial failures pass their codes the same way.
                Log.d(TAG, "onRewardedVideoLoadFailure: " + adUnitId + " error: " + errorCode.toString());
                _appActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                                nativeOnRewardedVideoLoadFailure(adUnitId, errorCode.toString());
                        }
                });
        }

        @Override
        public void onRewardedVideoStarted(final String adUnitId) {
                Log.d(TAG, "onRewardedVideoStarted: " + adUnitId);
                _appActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                                nativeOnRewardedVideoStarted(adUnitId);
                        }
                });
        }

        @Override
        public void onRewardedVideoPlaybackError(final String adUnitId, final MoPubErrorCode errorCode) {
                Log.d(TAG, "onRewardedVideoPlaybackError: " + adUnitId + " error: " + errorCode.toString());
                _appActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                                nativeOnRewardedVideoPlaybackError(adUnitId, errorCode.toString());
                        }
                });
        }

        @Override
        public void onRewardedVideoClicked(final String adUnitId) {
                // Unlike the other rewarded callbacks, clicks are not logged.
                _appActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                                nativeOnRewardedVideoClicked(adUnitId);
                        }
                });
        }

        @Override
        public void onRewardedVideoClosed(final String adUnitId) {
                Log.d(TAG, "onRewardedVideoClosed: " + adUnitId);
                _appActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                                nativeOnRewardedVideoClosed(adUnitId);
                        }
                });
        }

        @Override
        public void onRewardedVideoCompleted(final Set<String> adUnitIds, final MoPubReward reward) {
                // The snapshot is taken on the callback thread, so a later playRewardVideo that
                // runs before the GL task cannot change which unit is reported.
                final String lastAdUnit = _lastAdUnit;
                _appActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                                // A completion is forwarded only when the SDK's set contains the
                                // unit shown last. For example, if "A" was shown and the completed
                                // set is {"B"}, nothing reaches native code.
                                if (adUnitIds.contains(lastAdUnit)) {
                                        Log.d(TAG, "onRewardedVideoCompleted: " + lastAdUnit);
                                        nativeOnRewardedVideoCompleted(lastAdUnit);
                                }
                        }
                });
        }

        // Interstitial Callbacks
        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                // Interstitial callbacks pass no ad unit to native code, because a single
                // interstitial is held at a time.
                _appActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                                Log.d(TAG, "onInterstitialLoaded");
                                nativeOnInterstitialLoaded();
                        }
                });
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, final MoPubErrorCode errorCode) {
                _appActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                                Log.d(TAG, "onInterstitialFailed: " + errorCode.toString());
                                nativeOnInterstitialFailed(errorCode.toString());
                        }
                });
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
                _appActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                                Log.d(TAG, "onInterstitialShown");
                                nativeOnInterstitialShown();
                        }
                });
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {
                _appActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                                Log.d(TAG, "onInterstitialClicked");
                                nativeOnInterstitialClicked();
                        }
                });
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                _appActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                                Log.d(TAG, "onInterstitialDismissed");
                                nativeOnInterstitialDismissed();
                        }
                });
        }


        private SdkInitializationListener initSdkListener() {
                return new SdkInitializationListener() {
                        @Override
                        public void onInitializationFinished() {
                                /* MoPub SDK initialized. */
                        }
                };
        }

        /**
         * Must run before any static entry point, because it stores the activity that every
         * runOnUiThread and runOnGLThread call uses. Calling it again with a recreated activity
         * swaps the stored activity and re-initializes the SDK, but adds no second impression
         * listener.
         */
        public void onCreate(Cocos2dxActivity activity) {
                _appActivity = activity;

                MoPub.onCreate(_appActivity);

                setupSDK();
        }

        /**
         * Each lifecycle method forwards to MoPub with the activity stored by onCreate.
         */
        public void onPause() {
                MoPub.onPause(_appActivity);
        }

        public void onResume() {
                MoPub.onResume(_appActivity);
        }

        public void onStart() {
                MoPub.onStart(_appActivity);
        }

        public void onRestart() {
                MoPub.onRestart(_appActivity);
        }

        public void onStop() {
                MoPub.onStop(_appActivity);
        }

        /**
         * Also destroys the current interstitial, if initInterstitial created one.
         */
        public void onDestroy() {
                MoPub.onDestroy(_appActivity);
                if (mInterstitial != null) {
                        mInterstitial.destroy();
                }
        }

        public void onBackPressed() {
                MoPub.onBackPressed(_appActivity);
        }

//reward-video methods

        public static void playRewardVideo(final String adUnit) {
                Log.d(TAG, "playRewardVideo: begin play adid " + adUnit);
                getInstance()._appActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                // _lastAdUnit is written on the UI thread just before the show
                                // request, so the completion callback can match the reward against
                                // this unit.
                                getInstance()._lastAdUnit = adUnit;
                                MoPubRewardedVideos.showRewardedVideo(adUnit);
                        }
                });
        }

        public static void loadRewardVideo(final String adUnit) {
                Log.d(TAG, "loadRewardVideo: begin load adid " + adUnit);
                getInstance()._appActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                MoPubRewardedVideos.loadRewardedVideo(adUnit);
                        }
                });
        }

        /**
         * Queried on the caller's thread, unlike load and show, which are posted to the UI thread.
         */
        public static boolean isRewardVideoLoaded(String adUnit) {
                Log.d(TAG, "isRewardVideoLoaded: adid " + adUnit);
                return MoPubRewardedVideos.hasRewardedVideo(adUnit);
        }

        // interstitial methods
        public static void initInterstitial(final String adUnit) {
                Log.d(TAG, "initInterstitial: begin init adid " + adUnit);
                // Creation is posted to the UI thread, so a loadInterstitial posted right after it
                // is queued behind it and sees the new instance.
                getInstance()._appActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                getInstance()._initInterstitial(adUnit);
                        }
                });
        }

        public static void loadInterstitial() {
                Log.d(TAG, "loadInterstitial: begin load");
                getInstance()._appActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                // Without a prior initInterstitial there is no instance, and the
                                // request is dropped without any native callback.
                                if (getInstance().mInterstitial != null) {
                                        getInstance().mInterstitial.load();
                                }
                        }
                });
        }

        public static void presentInterstitial() {
                Log.d(TAG, "presentInterstitial: begin show");
                getInstance()._appActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                // Shows the ad only when it reports ready. Otherwise the call does
                                // nothing, and this class sends no native callback for it.
                                if (getInstance().mInterstitial != null
                                        && getInstance().mInterstitial.isReady()) {
                                        getInstance().mInterstitial.show();
                                }
                        }
                });
        }

        /**
         * Read on the caller's thread. Returns false until initInterstitial has created an
         * instance.
         */
        public static boolean isInterstitialLoaded() {
                if (getInstance().mInterstitial != null) {
                        return getInstance().mInterstitial.isReady();
                }
                return false;
        }

        /**
         * Implemented in native code. This class calls these methods only from the GL-thread tasks
         * above.
         */
        public static native void nativeOnRewardedVideoLoadSuccess(String adUnit);

        public static native void nativeOnRewardedVideoLoadFailure(String adUnit, String error);

        public static native void nativeOnRewardedVideoStarted(String adUnit);

        public static native void nativeOnRewardedVideoPlaybackError(String adUnit, String error);

        public static native void nativeOnRewardedVideoClicked(String adUnit);

        public static native void nativeOnRewardedVideoClosed(String adUnit);

        public static native void nativeOnRewardedVideoCompleted(String adUnit);

        // interstitial
        public static native void nativeOnInterstitialLoaded();

        public static native void nativeOnInterstitialFailed(String error);

        public static native void nativeOnInterstitialShown();

        public static native void nativeOnInterstitialClicked();

        public static native void nativeOnInterstitialDismissed();
}
