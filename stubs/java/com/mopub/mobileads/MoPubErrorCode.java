// Stand-in for MoPub's MoPubErrorCode (the codes the in-process ads answer with).
package com.mopub.mobileads;

public enum MoPubErrorCode {
    /**
     * Only two codes here; MoPub's enum has many more.
     */
    MISSING_AD_UNIT_ID, VIDEO_NOT_AVAILABLE
}
