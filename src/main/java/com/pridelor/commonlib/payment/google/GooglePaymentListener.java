/*
 * Receives Play Billing callbacks and forwards them to the GooglePaymentPlugin that created it.
 * Purchase updates become productOwned or purchaseFailed calls, and consume results become
 * productConsumed calls. Failure and consume reports get no SKU from the callback, so they use the
 * plugin's last requested SKU, which buy sets before it launches a flow.
 */
package com.pridelor.commonlib.payment.google;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.pridelor.commonlib.payment.PaymentListener;

import java.util.List;

public class GooglePaymentListener implements PurchasesUpdatedListener, ConsumeResponseListener {

    private GooglePaymentPlugin paymentPlugin;

    GooglePaymentListener(GooglePaymentPlugin paymentPlugin){
        this.paymentPlugin = paymentPlugin;
    }

    /**
     * A null list with an OK code fails the first test and falls through to the final else, so it
     * is reported as FAILED.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (int i = 0; i < purchases.size(); i ++){
                Purchase purchase = purchases.get(i);
                // Only the first SKU of each purchase is reported. The index and total let the
                // receiver spot the last one: for example, three purchases give indexes 0, 1 and
                // 2, each with total 3.
                paymentPlugin.productOwned(purchase.getSkus().get(0), false, purchase.getSignature(), purchase.getOriginalJson(), i, purchases.size());
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            paymentPlugin.purchaseFailed(PaymentListener.PaymentState.CANCELED, paymentPlugin.getLastRequestedSku(), "User Canceled", "");
        }else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            paymentPlugin.purchaseFailed(PaymentListener.PaymentState.OWNED, paymentPlugin.getLastRequestedSku(), String.valueOf(billingResult.getResponseCode()), "");
        } else {
            paymentPlugin.purchaseFailed(PaymentListener.PaymentState.FAILED, paymentPlugin.getLastRequestedSku(), String.valueOf(billingResult.getResponseCode()), "");
        }
    }

    /**
     * The purchase token is ignored. Success, or the numeric response code on failure, is reported
     * against the last requested SKU.
     */
    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
            paymentPlugin.productConsumed(paymentPlugin.getLastRequestedSku(), true, "");
        }else {
            paymentPlugin.productConsumed(paymentPlugin.getLastRequestedSku(), false, String.valueOf(billingResult.getResponseCode()));
        }
    }
}
