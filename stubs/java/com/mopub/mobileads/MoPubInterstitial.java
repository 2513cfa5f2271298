// Stand-in for MoPub's MoPubInterstitial: loads and shows in-process, answering its listener on the
// main thread; the user's actions on the shown ad are the static calls at the end.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mopub.network.ImpressionsEmitter;

public class MoPubInterstitial {
    private static MoPubInterstitial shown;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private InterstitialAdListener listener;
    private boolean ready;

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Any non-empty ad unit id loads at once here, with no network request, unlike the MoPub SDK,
     * which fetches an ad from its servers.
     */
    public void load() {
        main.post(() -> {
            if (listener == null) {
                return;
            }
            if (TextUtils.isEmpty(adUnitId)) {
                listener.onInterstitialFailed(this, MoPubErrorCode.MISSING_AD_UNIT_ID);
            } else {
                ready = true;
                listener.onInterstitialLoaded(this);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Nothing is drawn here: show only posts the shown callback and an impression, whereas MoPub
     * opens a full-screen ad.
     */
    public boolean show() {
        if (!ready) {
            return false;
        }
        ready = false;
        shown = this;
        main.post(() -> {
            listener.onInterstitialShown(this);
            ImpressionsEmitter.send(adUnitId, "Fullscreen");
        });
        return true;
    }

    public void destroy() {
        listener = null;
        ready = false;
    }

    // The user on the shown ad.
    public static void clickShown() {
        shown.listener.onInterstitialClicked(shown);
    }

    public static void dismissShown() {
        shown.listener.onInterstitialDismissed(shown);
        shown = null;
    }
}
