/*
 * Callbacks for subscription results and restores; the price callback is inherited from
 * PriceUpdateListener.
 */
package com.pridelor.commonlib.payment;

public interface SubscriptionServiceListener
extends PriceUpdateListener
{
  void onSubscriptionPurchased(String sku, int state, String signature, String receipt, String errorMsg);
  
  void onRestored(String sku, String signature, String receipt, int state, int resultCode);
}
