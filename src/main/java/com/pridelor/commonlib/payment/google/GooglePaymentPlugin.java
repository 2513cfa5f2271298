/*
 * Wraps a Play Billing client as a PaymentListener. init connects, queries prices for the shared
 * SKU list and reports readiness. buy looks up cached SkuDetails and launches the purchase flow,
 * while restore and consume query or consume in-app purchases. Asynchronous results come back
 * through GooglePaymentListener, which calls back into this class, and through the anonymous
 * listeners created here. init must run before buy, consume, restore or refreshPrice can use iap,
 * and buy relies on SKU details cached by a finished price query.
 */
package com.pridelor.commonlib.payment.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.pridelor.commonlib.payment.PaymentListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GooglePaymentPlugin extends PaymentListener {

    /**
     * The field is static, so every instance shares the list passed to the most recent
     * constructor. refreshPrice queries exactly these SKUs.
     */
    static List<String> skuList;

    private static final String TAG = "PluginPayment";
    private BillingClientStateListener billingClientStateListener;
    private BillingClient iap;
    /**
     * Null until the first price query answers; buy searches it by SKU.
     */
    private List<SkuDetails> allSkuDetails;
    private GooglePaymentListener googlePaymentListener;
    private GooglePaymentPlugin googleBillingService;
    /**
     * Set by buy before the detail lookup, and read by GooglePaymentListener to label failures and
     * consume results.
     */
    private String lastSku = "";
    /**
     * Caps the number of reconnection attempts after disconnects; init resets initTime to 0 each
     * time it runs.
     */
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
            iap = BillingClient.newBuilder(activity)
                    .setListener(googlePaymentListener)
                    .enablePendingPurchases()
                    .build();
            initTime = 0;
            billingClientStateListener = new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    try {
                        int code = billingResult.getResponseCode();
                        String debugMessage = billingResult.getDebugMessage();
                        if (code == BillingClient.BillingResponseCode.OK) {

                            // The BillingClient is ready.
                            refreshPrice();
                            // refreshPrice only starts an asynchronous query, so when readiness is
                            // reported here the prices may not have arrived yet.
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
                public void onBillingServiceDisconnected() {
                    try {
                        // retry the connection a limited number of times
                        if (initTime < initMaxTime) {
                            initTime++;
                            iap.startConnection(billingClientStateListener);
                        }
                        // Failure is reported on every disconnect, including one that starts a
                        // retry, so a receiver can see a failure before a later successful setup.
                        initFinished(false, "BillingServiceDisconnected");
                    } catch (Exception e) {
                        e.printStackTrace();
                        initFinished(false, e.toString());
                    }
                }
            };
            iap.startConnection(billingClientStateListener);
        } catch (Exception e) {
            e.printStackTrace();
            initFinished(false, e.toString());
        }
    }



    @Override
    public void buy(final Activity activity, final String skuId, int customID) {

        try {
            // While allSkuDetails is still null this lookup throws, and the catch below reports
            // that as FAILED.
            SkuDetails skuDetail = getSkuDetailsBySku(skuId);
            lastSku = skuId;
            if (skuDetail == null) {
                purchaseFailed(PaymentListener.PaymentState.FAILED, skuId, "can't find sku details", "");
            } else {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetail)
                        .build();

                // The outcome of the flow arrives later in
                // GooglePaymentListener.onPurchasesUpdated; the code returned here is not used.
                iap.launchBillingFlow(activity, flowParams).getResponseCode();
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
            // Queries only in-app purchases, synchronously, and reports each one as restored with
            // its index and the total.
            Purchase.PurchasesResult purchasesResult = iap.queryPurchases(BillingClient.SkuType.INAPP);
            List<Purchase> purchases = purchasesResult.getPurchasesList();
            if (purchases.size() == 0) {
                // An empty result still calls productOwned once, with blank fields and total 0, so
                // the receiver learns that the restore finished with nothing.
                productOwned("", true, "", "", 0, 0);
            } else {
                for (int i = 0; i < purchases.size(); i++) {
                    Purchase purchase = purchases.get(i);
                    productOwned(purchase.getSkus().get(0), true, purchase.getSignature(), purchase.getOriginalJson(), i, purchases.size());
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
            // Opens the store's subscription page for this package and SKU, then finishes the
            // calling activity.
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

    /**
     * Returning true only means the request was queued; the result reaches
     * GooglePaymentListener.onConsumeResponse. skuId is not used.
     */
    @Override
    public boolean consume(String skuId, String purchaseToken) {
        try {
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();

            iap.consumeAsync(consumeParams, googlePaymentListener);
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
            SkuDetailsParams.Builder flowParams = SkuDetailsParams.newBuilder();
            flowParams.setSkusList(skuList);
            flowParams.setType(BillingClient.SkuType.INAPP);
            iap.querySkuDetailsAsync(flowParams.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    try {
                        // The list is cached before the loop, so buy can find details even if
                        // building the price map fails. A null list makes the loop throw, and
                        // updatePrices is then skipped.
                        allSkuDetails = skuDetailsList;
                        Map<String, String> prices = new HashMap<>(skuList.size());
                        String currencyCode = "";
                        for (int i = 0; i < skuDetailsList.size(); i++) {
                            SkuDetails p = skuDetailsList.get(i);
                            // Overwritten for each item, so the reported currency is the last
                            // item's, or empty when no details came back.
                            currencyCode = p.getPriceCurrencyCode();
                            prices.put(p.getSku(), p.getPrice());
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
    SkuDetails getSkuDetailsBySku(String id) {
        // Linear search by exact SKU match. Returns null when the SKU is absent, and throws if no
        // price query has answered yet.
        for (int i = 0; i < allSkuDetails.size(); i++) {
            SkuDetails p = allSkuDetails.get(i);
            if (p.getSku().equals(id)) {
                return p;
            }
        }
        return null;
    }

    String getLastRequestedSku() {
        return lastSku;
    }
}
