// Stand-in for the Google Play Billing client (BillingClient, obfuscated b_2) as GooglePaymentPlugin calls it:
// an in-process store with no products and no purchases until a test's own call sets them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class b_2 {
    private static final Map<String, l> products = new LinkedHashMap<>();
    private static final Map<String, j> purchases = new LinkedHashMap<>(); // by purchase token
    private static Integer nextFlowCode;
    private static b_2 current;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final h purchasesListener;
    private d stateListener;
    private boolean ready;

    private b_2(h purchasesListener) {
        this.purchasesListener = purchasesListener;
        current = this;
    }

    /** newBuilder(context) */
    public static a a(Context context) {
        return new a();
    }

    /** Builder: setListener, enablePendingPurchases, build. */
    public static class a {
        private h listener;

        public a a(h listener) {
            this.listener = listener;
            return this;
        }

        public a a() {
            return this;
        }

        public b_2 b() {
            return new b_2(listener);
        }
    }

    /** startConnection: the in-process service answers the listener on the main thread. */
    public void a(final d listener) {
        stateListener = listener;
        main.post(() -> {
            ready = true;
            listener.a(new f(0, ""));
        });
    }

    /** launchBillingFlow: the answer comes through the purchases-updated listener. */
    public f a(Activity activity, e params) {
        if (!ready) {
            return new f(-1, "Service disconnected");
        }
        final String sku = params.skuDetails.d();
        j owned = null;
        for (j p : purchases.values()) {
            if (p.d().contains(sku)) {
                owned = p;
            }
        }
        final int code = nextFlowCode != null ? nextFlowCode : owned != null ? 0 : 1;
        nextFlowCode = null;
        final List<j> bought = code == 0 ? List.of(owned) : null;
        main.post(() -> purchasesListener.onPurchasesUpdated(new f(code, ""), bought));
        return new f(0, "");
    }

    /** queryPurchases(type) */
    public j.a a(String type) {
        if (!ready) {
            return new j.a(null);
        }
        return new j.a(new ArrayList<>("inapp".equals(type) ? purchases.values() : List.of()));
    }

    /** consumeAsync */
    public void a(g params, final k listener) {
        final String token = params.token;
        final f result = !ready ? new f(-1, "Service disconnected")
                : purchases.remove(token) != null ? new f(0, "") : new f(8, "Item not owned");
        main.post(() -> listener.onConsumeResponse(result, token));
    }

    /** querySkuDetailsAsync */
    public void a(m params, final n listener) {
        if (!ready) {
            main.post(() -> listener.a(new f(-1, "Service disconnected"), null));
            return;
        }
        final List<l> found = new ArrayList<>();
        for (String sku : params.skus) {
            if ("inapp".equals(params.type) && products.containsKey(sku)) {
                found.add(products.get(sku));
            }
        }
        main.post(() -> listener.a(new f(0, ""), found));
    }

    // The test's own calls: what the store lists, owns and answers.
    public static void setProduct(l product) {
        products.put(product.d(), product);
    }

    public static void setPurchase(j purchase) {
        purchases.put(purchase.token, purchase);
    }

    /** The response code the next purchase flow answers with (1 user cancel, 7 already owned). */
    public static void answerNextFlow(int code) {
        nextFlowCode = code;
    }

    /** The billing service drops the connection of the last built client. */
    public static void disconnect() {
        current.ready = false;
        current.stateListener.a();
    }

    public static void clear() {
        products.clear();
        purchases.clear();
        nextFlowCode = null;
    }
}
