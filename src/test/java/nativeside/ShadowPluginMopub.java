/*
 * Robolectric shadow for PluginMopub's native ad callbacks, seven for rewarded videos and five for
 * interstitials. Each callback adds one entry to NativeSide's shared call log, made of its name
 * and its arguments in declaration order. Tests can then read back which ad events the plug-in
 * reported, and in what order, through NativeSide.calls or NativeSide.named.
 */
package nativeside;

import com.pridelor.commonlib.PluginMopub;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PluginMopub.class)
public class ShadowPluginMopub {
    @Implementation
    public static void nativeOnRewardedVideoLoadSuccess(String adUnit) {
        NativeSide.record("nativeOnRewardedVideoLoadSuccess", adUnit);
    }

    @Implementation
    public static void nativeOnRewardedVideoLoadFailure(String adUnit, String error) {
        // The ad unit and error are recorded side by side; for example, "unit1" and "timeout" give
        // "nativeOnRewardedVideoLoadFailure(unit1, timeout)". A null error shows as the word null.
        NativeSide.record("nativeOnRewardedVideoLoadFailure", adUnit, error);
    }

    @Implementation
    public static void nativeOnRewardedVideoStarted(String adUnit) {
        NativeSide.record("nativeOnRewardedVideoStarted", adUnit);
    }

    @Implementation
    public static void nativeOnRewardedVideoPlaybackError(String adUnit, String error) {
        NativeSide.record("nativeOnRewardedVideoPlaybackError", adUnit, error);
    }

    @Implementation
    public static void nativeOnRewardedVideoClicked(String adUnit) {
        NativeSide.record("nativeOnRewardedVideoClicked", adUnit);
    }

    @Implementation
    public static void nativeOnRewardedVideoClosed(String adUnit) {
        NativeSide.record("nativeOnRewardedVideoClosed", adUnit);
    }

    @Implementation
    public static void nativeOnRewardedVideoCompleted(String adUnit) {
        NativeSide.record("nativeOnRewardedVideoCompleted", adUnit);
    }

    /**
     * With no arguments, Arrays.deepToString yields "[]", and stripping the brackets leaves an
     * empty list, so the entry reads "nativeOnInterstitialLoaded()".
     */
    @Implementation
    public static void nativeOnInterstitialLoaded() {
        NativeSide.record("nativeOnInterstitialLoaded");
    }

    @Implementation
    public static void nativeOnInterstitialFailed(String error) {
        NativeSide.record("nativeOnInterstitialFailed", error);
    }

    @Implementation
    public static void nativeOnInterstitialShown() {
        NativeSide.record("nativeOnInterstitialShown");
    }

    @Implementation
    public static void nativeOnInterstitialClicked() {
        NativeSide.record("nativeOnInterstitialClicked");
    }

    @Implementation
    public static void nativeOnInterstitialDismissed() {
        NativeSide.record("nativeOnInterstitialDismissed");
    }
}
