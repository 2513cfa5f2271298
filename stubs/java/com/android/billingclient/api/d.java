// Stand-in for the Google Play Billing BillingClientStateListener (obfuscated d).
package com.android.billingclient.api;

public interface d {
    /** onBillingSetupFinished */
    void a(f billingResult);

    /** onBillingServiceDisconnected */
    void a();
}
