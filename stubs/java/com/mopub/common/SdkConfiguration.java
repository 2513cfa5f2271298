// Stand-in for MoPub's SdkConfiguration and its Builder.
package com.mopub.common;

public class SdkConfiguration {
    public static class Builder {
        /**
         * The ad unit id is ignored in this stub; MoPub's Builder keeps it for initialisation.
         */
        public Builder(String adUnitId) {
        }

        public SdkConfiguration build() {
            return new SdkConfiguration();
        }
    }
}
