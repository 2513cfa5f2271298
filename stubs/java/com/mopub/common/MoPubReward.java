// Stand-in for MoPub's MoPubReward (the reward a completed rewarded video grants).
package com.mopub.common;

/**
 * Carries no label or amount here, unlike MoPub's reward, which has both.
 */
public class MoPubReward {
}
