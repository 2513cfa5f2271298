/*
 * Callbacks a payment caller implements to receive init, purchase, restore, price and consume
 * results; purchase and consume states are PaymentState ordinals, e.g. 1 for success.
 */
package com.pridelor.commonlib.payment;

import java.util.Map;

public interface PurchaseServiceListener
    extends PriceUpdateListener
{
  void onInit(boolean success, String errorMsg);

  void onProductPurchased(String sku, int state, String signature, String receipt, String errorMsg);

  void onRestored(String sku, String signature, String receipt, int state, int resultCode);

  @Override
  void onPricesUpdated(Map<String, String> priceMap, String message);
  
  void onProductConsumed(String sku, int state);
}
