package com.pridelor.commonlib.payment.google;

import com.android.billingclient.api.f;
import com.android.billingclient.api.h;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.pridelor.commonlib.payment.PaymentListener;

import java.util.List;

public class GooglePaymentListener implements h, k {

    private GooglePaymentPlugin paymentPlugin;

    GooglePaymentListener(GooglePaymentPlugin paymentPlugin){
        this.paymentPlugin = paymentPlugin;
    }

    @Override
    public void onPurchasesUpdated(f billingResult, List<j> purchases) {
        if (billingResult.a() == 0 && purchases != null) {
            for (int i = 0; i < purchases.size(); i ++){
                j purchase = purchases.get(i);
                paymentPlugin.productOwned(purchase.d().get(0), false, purchase.c(), purchase.a(), i, purchases.size());
            }
        } else if (billingResult.a() == 1) {
            paymentPlugin.purchaseFailed(PaymentListener.PaymentState.CANCELED, paymentPlugin.getLastRequestedSku(), "User Canceled", "");
        }else if (billingResult.a() == 7) {
            paymentPlugin.purchaseFailed(PaymentListener.PaymentState.OWNED, paymentPlugin.getLastRequestedSku(), String.valueOf(billingResult.a()), "");
        } else {
            paymentPlugin.purchaseFailed(PaymentListener.PaymentState.FAILED, paymentPlugin.getLastRequestedSku(), String.valueOf(billingResult.a()), "");
        }
    }

    @Override
    public void onConsumeResponse(f billingResult, String purchaseToken) {
        if (billingResult.a() == 0){
            paymentPlugin.productConsumed(paymentPlugin.getLastRequestedSku(), true, "");
        }else {
            paymentPlugin.productConsumed(paymentPlugin.getLastRequestedSku(), false, String.valueOf(billingResult.a()));
        }
    }
}
