/*
 * Wraps a billing backend chosen by channel. It forwards the app's payment calls to the backend
 * with a fixed request code and relays every backend callback to the listeners given to init.
 * Because it registers itself on the backend as both purchase and subscription listener, results
 * travel from the backend, through this class, to the caller's listeners. init must run before any
 * other call; handleActivityResult is the only method that tolerates a missing backend.
 */
package com.pridelor.commonlib.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pridelor.commonlib.payment.google.GooglePaymentPlugin;

import java.util.List;
import java.util.Map;

public class PaymentPlugin implements
    PurchaseServiceListener,
    SubscriptionServiceListener
{
  /**
   * The same request code is passed for buy, subscribe and unsubscribe.
   */
  private static int AndroidRequestCode = 10001;
  private PaymentListener paymentListener;
  private String TAG = "PaymentPlugin";
  PurchaseServiceListener purchaseServiceListener;
  SubscriptionServiceListener subscriptionServiceListener;
  
  public void init(Activity activity, PaymentChannel channel, String key,
      List<String> skus, PurchaseServiceListener purchaseServiceListener,
      SubscriptionServiceListener subscriptionServiceListener, boolean debug)
  {
    Context context = activity.getBaseContext();
    this.purchaseServiceListener = purchaseServiceListener;
    this.subscriptionServiceListener = subscriptionServiceListener;


    Log.d(TAG, "init: call");
    if(channel.equals(PaymentChannel.GOOGLEPLAY)){
      // The backend receives the base context, the skus and the debug flag; the activity itself
      // goes to init below.
      paymentListener = new GooglePaymentPlugin(context, skus, debug);
    } else if (channel.equals(PaymentChannel.AMAZON)) {
    }
    
    // Registering before init means that any init result the backend reports through initFinished
    // is delivered here.
    paymentListener.addPurchaseListener(this);
    paymentListener.addSubscriptionListener(this);
    paymentListener.init(key, activity);
  }
  
  public void buy(Activity activity, String sku)
  {
    paymentListener.buy(activity, sku, AndroidRequestCode);
  }
  
  public void subscribe(Activity activity, String pid, String sku)
  {
    paymentListener.subscribe(activity, sku, AndroidRequestCode);
  }
  
  public void restore()
  {
    paymentListener.restore();
  }
  
  public void unsubscribe(Activity activity)
  {
    paymentListener.unsubscribe(activity, "", AndroidRequestCode);
  }
  
  public void enableDebugLogging(boolean enabled)
  {
    paymentListener.enableDebugLogging(enabled);
  }

  public boolean consume(String sku, String receipt)
  {
    return paymentListener.consume(sku, receipt);
  }
  
  public void refreshPrice()
  {
    paymentListener.refreshPrice();
  }
  
  /**
   * Checks for a backend and catches any exception, so a billing error cannot break the activity's
   * result handling.
   */
  public void handleActivityResult(int requestCode, int resultCode, Intent data)
  {
    try
    {
      if (this.paymentListener != null) {
        this.paymentListener.handleActivityResult(requestCode, resultCode, data);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Unregisters itself first; the backend's close then clears whatever listeners remain and drops
   * its context.
   */
  public void close()
  {
    this.paymentListener.removePurchaseListener(this);
    this.paymentListener.removeSubscriptionListener(this);
    
    this.paymentListener.close();
  }
  

  /**
   * Each callback below passes its arguments unchanged to the purchase or subscription listener
   * stored by init.
   */
  public void onInit(boolean success, String errorMsg)
  {
    this.purchaseServiceListener.onInit(success, errorMsg);
  }
  

  public void onPricesUpdated(Map<String, String> priceMap, String message)
  {
    this.purchaseServiceListener.onPricesUpdated(priceMap, message);
  }
  

  public void onProductPurchased(String sku, int state, String signature, String receipt, String errorMsg)
  {
    this.purchaseServiceListener.onProductPurchased(sku,state,signature, receipt, errorMsg);
  }
  
  /**
   * One method serves both interfaces, so restores from either backend list always go to the
   * purchase listener.
   */
  public void onRestored(String sku, String signature, String receipt, int state, int resultCode)
  {
    this.purchaseServiceListener.onRestored(sku,signature,receipt,state,resultCode);
  }
  
  public void onProductConsumed(String sku, int state)
  {
    this.purchaseServiceListener.onProductConsumed(sku, state);
  }
  

  public void onSubscriptionPurchased(String sku ,int state,String signature,String receipt, String errorMsg)
  {
    this.subscriptionServiceListener.onSubscriptionPurchased(sku,state,signature,receipt, errorMsg);
  }

  /**
   * NON is the default that PridelorCocosPayment holds until a channel is set.
   */
  public enum PaymentChannel
  {
    NON,
    GOOGLEPLAY,
    AMAZON;
  }
}
