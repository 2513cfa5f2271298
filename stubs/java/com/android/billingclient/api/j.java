// Stand-in for the Google Play Billing Purchase (obfuscated j), made from the purchase JSON and its
// signature, and its PurchasesResult (j.a).
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class j {
    private final String json;
    private final String signature;
    private final String sku;
    final String token;

    public j(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.json = json;
        this.signature = signature;
        this.sku = o.getString("productId");
        this.token = o.getString("purchaseToken");
    }

    /** getOriginalJson */
    public String a() {
        return json;
    }

    /** getSignature */
    public String c() {
        return signature;
    }

    /** getSkus */
    public List<String> d() {
        return List.of(sku);
    }

    /** PurchasesResult */
    public static class a {
        private final List<j> purchases;

        a(List<j> purchases) {
            this.purchases = purchases;
        }

        public List<j> a() {
            return purchases;
        }
    }
}
