// Stand-in for the Google Play Billing BillingFlowParams (obfuscated e) and its builder.
package com.android.billingclient.api;

public class e {
    final l skuDetails;

    private e(l skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static a a() {
        return new a();
    }

    public static class a {
        private l skuDetails;

        public a a(l skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public e a() {
            return new e(skuDetails);
        }
    }
}
