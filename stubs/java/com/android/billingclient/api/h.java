// Stand-in for the Google Play Billing PurchasesUpdatedListener (obfuscated h).
package com.android.billingclient.api;

import java.util.List;

public interface h {
    void onPurchasesUpdated(f billingResult, List<j> purchases);
}
