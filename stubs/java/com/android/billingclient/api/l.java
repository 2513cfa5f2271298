// Stand-in for the Google Play Billing SkuDetails (obfuscated l).
package com.android.billingclient.api;

public class l {
    private final String sku;
    private final String price;
    private final String currencyCode;

    public l(String sku, String price, String currencyCode) {
        this.sku = sku;
        this.price = price;
        this.currencyCode = currencyCode;
    }

    /** getPrice */
    public String b() {
        return price;
    }

    /** getPriceCurrencyCode */
    public String c() {
        return currencyCode;
    }

    /** getSku */
    public String d() {
        return sku;
    }
}
