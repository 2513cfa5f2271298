/*
 * Package-private price callback that serves as supertype of both the purchase and the
 * subscription listener interfaces.
 */
package com.pridelor.commonlib.payment;

import java.util.Map;

interface PriceUpdateListener
{
  void onPricesUpdated(Map<String, String> priceMap, String message);
}
