package com.pridelor.commonlib.payment.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.b_2;
import com.android.billingclient.api.d;
import com.android.billingclient.api.e;
import com.android.billingclient.api.f;
import com.android.billingclient.api.g;
import com.android.billingclient.api.j;
import com.android.billingclient.api.l;
import com.android.billingclient.api.m;
import com.android.billingclient.api.n;
import com.pridelor.commonlib.payment.PaymentListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GooglePaymentPlugin extends PaymentListener {

    static List<String> skuList;

    private static final String TAG = "PluginPayment";
    private d billingClientStateListener;
    private b_2 iap;
    private List<l> allSkuDetails;
    private GooglePaymentListener googlePaymentListener;
    private GooglePaymentPlugin googleBillingService;
    private String lastSku = "";
    private int initMaxTime = 5;
    private int initTime = 0;
    boolean mDebugLog;

    public GooglePaymentPlugin(Context context, List<String> skuList, boolean mDebugLog) {
        this.context = context;
        GooglePaymentPlugin.skuList = skuList;
        this.mDebugLog = mDebugLog;
    }

    @Override
    public void init(String cPKey, Activity activity) {


        try {
            googlePaymentListener = new GooglePaymentListener(this);
            iap = b_2.a(activity)
                    .a(googlePaymentListener)
                    .a()
                    .b();
            initTime = 0;
            billingClientStateListener = new d() {
                @Override
                public void a(f billingResult) {
                    try {
                        int code = billingResult.a();
                        String debugMessage = billingResult.c();
                        if (code == 0) {

                            // The BillingClient is ready.
                            refreshPrice();
                            initFinished(true, "");
                        } else {
                            initFinished(false, debugMessage);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        initFinished(false, e.toString());
                    }
                }

                @Override
                public void a() {
                    try {
                        // retry the connection a limited number of times
                        if (initTime < initMaxTime) {
                            initTime++;
                            iap.a(billingClientStateListener);
                        }
                        initFinished(false, "BillingServiceDisconnected");
                    } catch (Exception e) {
                        e.printStackTrace();
                        initFinished(false, e.toString());
                    }
                }
            };
            iap.a(billingClientStateListener);
        } catch (Exception e) {
            e.printStackTrace();
            initFinished(false, e.toString());
        }
    }



    @Override
    public void buy(final Activity activity, final String skuId, int customID) {

        try {
            l skuDetail = getSkuDetailsBySku(skuId);
            lastSku = skuId;
            if (skuDetail == null) {
                purchaseFailed(PaymentListener.PaymentState.FAILED, skuId, "can't find sku details", "");
            } else {
                e flowParams = e.a()
                        .a(skuDetail)
                        .a();

                iap.a(activity, flowParams).a();
            }
        } catch (Exception e) {
            e.printStackTrace();
            purchaseFailed(PaymentListener.PaymentState.FAILED, skuId, "exception: " + e.toString(), "");
        }
    }

    @Override
    public void enableDebugLogging(boolean b) {

    }

    @Override
    public void subscribe(Activity activity, String skuId, int customID) {
        buy(activity, skuId, customID);
    }

    @Override
    public void restore() {

        try {
            j.a purchasesResult = iap.a("inapp");
            List<j> purchases = purchasesResult.a();
            if (purchases.size() == 0) {
                productOwned("", true, "", "", 0, 0);
            } else {
                for (int i = 0; i < purchases.size(); i++) {
                    j purchase = purchases.get(i);
                    productOwned(purchase.d().get(0), true, purchase.c(), purchase.a(), i, purchases.size());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unsubscribe(Activity activity, String skuID, int customID) {
        try {
            Intent browse = new Intent();
            browse.setAction(Intent.ACTION_VIEW);
            browse.setData(Uri.parse("http://play.google.com/store/account/subscriptions?package=" + activity.getPackageName() + "&sku=" + skuID));
            activity.startActivity(browse);
            activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public boolean consume(String skuId, String purchaseToken) {
        try {
            g consumeParams = g.a().a(purchaseToken).a();

            iap.a(consumeParams, googlePaymentListener);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void refreshPrice() {
        try {
            m.a_2 flowParams = m.a();
            flowParams.a(skuList);
            flowParams.a("inapp");
            iap.a(flowParams.a(), new n() {
                @Override
                public void a(f billingResult, List<l> skuDetailsList) {
                    try {
                        allSkuDetails = skuDetailsList;
                        Map<String, String> prices = new HashMap<>(skuList.size());
                        String currencyCode = "";
                        for (int i = 0; i < skuDetailsList.size(); i++) {
                            l p = skuDetailsList.get(i);
                            currencyCode = p.c();
                            prices.put(p.d(), p.b());
                        }
                        updatePrices(prices, currencyCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //根据商品代码获取商品详情
    l getSkuDetailsBySku(String id) {
        for (int i = 0; i < allSkuDetails.size(); i++) {
            l p = allSkuDetails.get(i);
            if (p.d().equals(id)) {
                return p;
            }
        }
        return null;
    }

    String getLastRequestedSku() {
        return lastSku;
    }
}
