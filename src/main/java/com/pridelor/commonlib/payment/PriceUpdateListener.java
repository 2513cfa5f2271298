package com.pridelor.commonlib.payment;

import java.util.Map;

/**
 * Base type for both listener kinds, so one price callback serves either.
 */
abstract interface PriceUpdateListener
{
  public abstract void onPricesUpdated(Map<String, String> priceMap, String message);
}
