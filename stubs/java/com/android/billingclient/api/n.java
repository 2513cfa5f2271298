// Stand-in for the Google Play Billing SkuDetailsResponseListener (obfuscated n).
package com.android.billingclient.api;

import java.util.List;

public interface n {
    void a(f billingResult, List<l> skuDetailsList);
}
