// Stand-in for MoPub's MoPubRewardedVideos: rewarded ads load and show in-process, answering the
// listener on the main thread; the user's actions on the shown ad are the static calls at the end.
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mopub.common.MoPubReward;
import com.mopub.network.ImpressionsEmitter;

import java.util.HashSet;
import java.util.Set;

public class MoPubRewardedVideos {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Set<String> loaded = new HashSet<>();
    private static MoPubRewardedVideoListener listener;
    private static String shown;

    public static void setRewardedVideoListener(MoPubRewardedVideoListener l) {
        listener = l;
    }

    /**
     * Any non-empty ad unit id loads at once here, with no network request, unlike the MoPub SDK,
     * which fetches the ad from its servers.
     */
    public static void loadRewardedVideo(final String adUnitId) {
        main.post(() -> {
            if (TextUtils.isEmpty(adUnitId)) {
                listener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.MISSING_AD_UNIT_ID);
            } else {
                loaded.add(adUnitId);
                listener.onRewardedVideoLoadSuccess(adUnitId);
            }
        });
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return loaded.contains(adUnitId);
    }

    public static void showRewardedVideo(final String adUnitId) {
        if (!loaded.remove(adUnitId)) {
            main.post(() -> listener.onRewardedVideoPlaybackError(adUnitId, MoPubErrorCode.VIDEO_NOT_AVAILABLE));
            return;
        }
        shown = adUnitId;
        main.post(() -> {
            listener.onRewardedVideoStarted(adUnitId);
            ImpressionsEmitter.send(adUnitId, "Rewarded Video");
        });
    }

    // The user on the shown ad.
    public static void clickShown() {
        listener.onRewardedVideoClicked(shown);
    }

    public static void watchShownToEnd() {
        Set<String> units = new HashSet<>();
        units.add(shown);
        // The reward carries no label or amount here, unlike MoPub's reward, which has both.
        listener.onRewardedVideoCompleted(units, new MoPubReward());
    }

    public static void closeShown() {
        listener.onRewardedVideoClosed(shown);
        shown = null;
    }
}
