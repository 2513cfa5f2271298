/*
 * Connects the shared PaymentListener interface to an in-app purchase backend reached through
 * class b. init builds an AmazonPaymentListener, passes it with the context to b.a, de-duplicates
 * the configured keys, requests data for them in batches, and reports the outcome through
 * initFinished. buy and subscribe record the requested sku and its kind before passing the id on.
 * consume and refreshPrice use state that only init sets, so init must run first.
 */
package com.pridelor.commonlib.payment.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.amazon.device.iap.b;
import com.pridelor.commonlib.payment.PaymentListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AmazonPaymentPlugin extends PaymentListener {
    private Context context;

    private List<String> iapkeys;

    private boolean debugMsg;

    private Set<String> productSkus;

    private AmazonPaymentListener mAmazonPaymentListener;

    private String lastSku = "";

    String marketpalce = "";

    boolean isInApp = true;

    public AmazonPaymentPlugin(Context context, List<String> iapkeys, boolean debugMsg){
        this.context = context;
        this.iapkeys = iapkeys;
        this.debugMsg =  debugMsg;
    }

    @Override
    public void init(String licenseKey) {
        //Set up Purchase Observer
        try{
            // The listener receives this plugin and the debug flag, and is kept in a field so
            // enableDebugLogging and consume can reach it after init.
            mAmazonPaymentListener = new AmazonPaymentListener(this, debugMsg);
            b.a(context, mAmazonPaymentListener);

            // Copying into a HashSet drops duplicate keys, so each sku is requested only once, and
            // refreshPrice reuses this set.
            productSkus = new HashSet<String>(iapkeys);

            b.a();

            b.a(false);

            //Get item data for skus
            Set<String> mybatch = new HashSet<String>();
            for (String sku : productSkus) {
                // A full batch is sent before the next sku is added, so each call gets at most 100
                // skus: 250 skus go out as 100, 100, then 50.
                if (mybatch.size()>99){
                    b.a(mybatch);
                    mybatch.clear();
                }
                mybatch.add(sku);
            }
            // Sends the last batch, which holds 1 to 100 skus whenever the list is non-empty.
            if (mybatch.size()!=0){
                b.a(mybatch);
            }

            // Any exception in the steps above reports failure with its text instead of success.
            initFinished(true, null);
        } catch (Exception e) {
            initFinished(false, e.toString());
        }
    }

    @Override
    public void buy(Activity activity, String productId, int requestCode) {
        // Remembers the sku for getLastRequestedSku, since b.a gets only the id; buy and subscribe
        // differ only in isInApp.
        lastSku = productId;
        isInApp = true;
        b.a(productId);
    }

    @Override
    public void subscribe(Activity activity, String productId, int requestCode) {
        lastSku = productId;
        isInApp = false;
        b.a(productId);
    }

    @Override
    public void restore() {
        b.a(false);
    }

    @Override
    public void unsubscribe(Activity activity, String productId, int requestCode) {
        try {
            Intent browserIntent = new Intent();
            browserIntent.setAction(Intent.ACTION_VIEW);
            // Opens the store's subscription management page, then finishes the calling activity;
            // a failure such as no app to show it is printed and swallowed.
            browserIntent.setData(Uri.parse("https://www.amazon.com/gp/mas/your-account/myapps/yoursubscriptions/ref=mas_ya_subs"));
            activity.startActivity(browserIntent);
            activity.finish();
        } catch (Exception ignored){
            ignored.printStackTrace();
        }
    }

    @Override
    public void enableDebugLogging(boolean enabled) {
        // The listener is null until init runs, so this does nothing rather than throwing.
        if (mAmazonPaymentListener != null)
            mAmazonPaymentListener.setDebugLogging(enabled);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public boolean consume(String purchaseToken) {
        // Reports the token as consumed with success and an empty message, and always returns
        // true.
        mAmazonPaymentListener.purchaseObserver.productConsumed(purchaseToken, true, "");
        return true;
    }

    @Override
    public void refreshPrice() {
        // Requests every sku in one call, unlike init's batches of 100.
        b.a(productSkus);
    }

    String getLastRequestedSku() {
        return lastSku;
    }

}
