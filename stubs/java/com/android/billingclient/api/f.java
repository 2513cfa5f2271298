// Stand-in for the Google Play Billing BillingResult (obfuscated f).
package com.android.billingclient.api;

public class f {
    private final int responseCode;
    private final String debugMessage;

    public f(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int a() {
        return responseCode;
    }

    public String c() {
        return debugMessage;
    }
}
