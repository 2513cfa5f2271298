/*
 * Plays rewarded-video and interstitial ads through the MoPub plug-in and checks the order and
 * arguments of the callbacks reaching the native side. This includes failures for an empty ad unit
 * id and for playing an ad that was never loaded. clickShown, watchShownToEnd, closeShown and
 * dismissShown act as the user on the ad currently shown.
 */
package gametest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.pridelor.commonlib.PluginMopub;
import java.util.List;
import nativeside.NativeSide;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MopubTest {
    @Test
    public void adsReachTheNativeSide() {
        Launch.start();
        // An empty id fails with MISSING_AD_UNIT_ID, and rv2 was never loaded, so playing it
        // reports VIDEO_NOT_AVAILABLE.
        PluginMopub.loadRewardVideo("");
        PluginMopub.loadRewardVideo("rv1");
        PluginMopub.playRewardVideo("rv2");
        Launch.idle();
        assertTrue(PluginMopub.isRewardVideoLoaded("rv1"));
        PluginMopub.playRewardVideo("rv1");
        Launch.idle();
        MoPubRewardedVideos.clickShown();
        MoPubRewardedVideos.watchShownToEnd();
        // played before the completion reaches the native side: rv1 is still the one reported
        PluginMopub.playRewardVideo("rv2");
        MoPubRewardedVideos.closeShown();
        Launch.idle();
        assertEquals(List.of("nativeOnRewardedVideoLoadFailure(, MISSING_AD_UNIT_ID)",
                "nativeOnRewardedVideoLoadSuccess(rv1)", "nativeOnRewardedVideoPlaybackError(rv2, VIDEO_NOT_AVAILABLE)",
                "nativeOnRewardedVideoStarted(rv1)", "nativeOnRewardedVideoClicked(rv1)",
                "nativeOnRewardedVideoCompleted(rv1)", "nativeOnRewardedVideoClosed(rv1)",
                "nativeOnRewardedVideoPlaybackError(rv2, VIDEO_NOT_AVAILABLE)"), NativeSide.named("nativeOnRewarded"));
        // Showing rv1 also records an Adjust ad-revenue event carrying the unit id and the
        // Rewarded Video format.
        assertTrue(Adjust.tracked.contains("adRevenue mopub {\"adunit_id\":\"rv1\",\"adunit_format\":\"Rewarded Video\"}"));

        assertFalse(PluginMopub.isInterstitialLoaded());
        // An empty interstitial id makes the load fail; the second init with in1 replaces it, and
        // that load succeeds.
        PluginMopub.initInterstitial("");
        PluginMopub.loadInterstitial();
        Launch.idle();
        PluginMopub.initInterstitial("in1");
        PluginMopub.loadInterstitial();
        Launch.idle();
        assertTrue(PluginMopub.isInterstitialLoaded());
        PluginMopub.presentInterstitial();
        Launch.idle();
        MoPubInterstitial.clickShown();
        MoPubInterstitial.dismissShown();
        Launch.idle();
        // Interstitial callbacks carry no ad id; only the first failure comes from the empty id.
        assertEquals(List.of("nativeOnInterstitialFailed(MISSING_AD_UNIT_ID)", "nativeOnInterstitialLoaded()",
                "nativeOnInterstitialShown()", "nativeOnInterstitialClicked()", "nativeOnInterstitialDismissed()"),
                NativeSide.named("nativeOnInterstitial"));
    }
}
