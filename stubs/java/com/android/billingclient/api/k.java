// Stand-in for the Google Play Billing ConsumeResponseListener (obfuscated k).
package com.android.billingclient.api;

public interface k {
    void onConsumeResponse(f billingResult, String purchaseToken);
}
