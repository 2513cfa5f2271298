// Stand-in for the Google Play Billing ConsumeParams (obfuscated g) and its builder.
package com.android.billingclient.api;

public class g {
    final String token;

    private g(String token) {
        this.token = token;
    }

    public static a a() {
        return new a();
    }

    public static class a {
        private String token;

        public a a(String purchaseToken) {
            this.token = purchaseToken;
            return this;
        }

        public g a() {
            return new g(token);
        }
    }
}
