/*
 * Base class for a store-specific billing backend. Subclasses implement the store calls, and the
 * concrete helpers here pass results on to the registered listeners. One-time product results go
 * to purchase listeners and subscription results go to subscription listeners, while price updates
 * reach only the purchase listeners. States reach listeners as PaymentState ordinals, so the
 * enum's order is part of the contract. close drops the context and every listener, so later
 * helper calls notify no one.
 */
package com.pridelor.commonlib.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class PaymentListener {
  protected Context context;
  /**
   * Listeners are called in the order they were added; a listener added twice receives every
   * callback twice.
   */
  private List<PurchaseServiceListener> purchaseServiceListeners = new ArrayList<>();
  private List<SubscriptionServiceListener> subscriptionServiceListeners = new ArrayList<>();

  public abstract void init(String key, Activity activity);

  public abstract void buy(Activity activity, String sku, int requestCode);

  public abstract void subscribe(Activity activity, String pid, int requestCode);

  public abstract void unsubscribe(Activity activity, String sku, int requestCode);

  public abstract void restore();

  public abstract void enableDebugLogging(boolean debug);

  public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);

  public abstract boolean consume(String sku, String token);

  public abstract void refreshPrice();

  public void addPurchaseListener(PurchaseServiceListener listener) {
    this.purchaseServiceListeners.add(listener);
  }

  public void removePurchaseListener(PurchaseServiceListener listener) {
    this.purchaseServiceListeners.remove(listener);
  }

  public void addSubscriptionListener(SubscriptionServiceListener listener) {
    this.subscriptionServiceListeners.add(listener);
  }

  public void removeSubscriptionListener(SubscriptionServiceListener listener) {
    this.subscriptionServiceListeners.remove(listener);
  }

  public void close() {
    this.context = null;
    this.subscriptionServiceListeners.clear();
    this.purchaseServiceListeners.clear();
  }

  public void initFinished(boolean state, String errorMsg) {
    for (PurchaseServiceListener listener : this.purchaseServiceListeners) {
      listener.onInit(state, errorMsg);
    }
  }

  /**
   * A failure uses the same callback as a success, with an empty receipt; only the state ordinal
   * tells them apart, e.g. CANCELED sends 2.
   */
  public void purchaseFailed(PaymentState state, String sku, String message, String signature) {
    for (PurchaseServiceListener listener : this.purchaseServiceListeners) {
      listener.onProductPurchased(sku, state.ordinal(), signature, "", message);
    }
  }

  public void subscriptionFailed(PaymentState paymentState, String sku, String message, String signature) {
    for (SubscriptionServiceListener listener : this.subscriptionServiceListeners) {
      listener.onSubscriptionPurchased(sku, paymentState.ordinal(), signature, "", message);
    }
  }

  /**
   * When Restored is true, onRestored receives the caller's state and result code; otherwise the
   * result is reported as a fresh purchase with SUC (1) and an empty error message.
   */
  public void productOwned(String sku, boolean Restored, String signature, String receipt, int state,
      int resultCode) {
    for (PurchaseServiceListener listener : this.purchaseServiceListeners) {
      if (Restored) {
        listener.onRestored(sku, signature, receipt, state, resultCode);
      } else {
        listener.onProductPurchased(sku, PaymentState.SUC.ordinal(), signature, receipt, "");
      }
    }
  }

  public void subscriptionOwned(String sku, boolean Restored, String signature, String receipt, int state,
      int resultCode) {
    for (SubscriptionServiceListener listener : this.subscriptionServiceListeners) {
      if (Restored) {
        listener.onRestored(sku, signature, receipt, state, resultCode);
      } else {
        listener.onSubscriptionPurchased(sku, PaymentState.SUC.ordinal(), signature, receipt, "");
      }
    }
  }

  /**
   * Loops over the purchase listeners typed as their PriceUpdateListener supertype, so
   * subscription listeners get no price updates.
   */
  public void updatePrices(Map<String, String> priceMap, String message) {
    for (PriceUpdateListener listener : this.purchaseServiceListeners) {
      listener.onPricesUpdated(priceMap, message);
    }
  }

  /**
   * Maps the boolean to SUC (1) or FAILED (0).
   */
  public void productConsumed(String sku, boolean status, String message) {
    for (PurchaseServiceListener listener : this.purchaseServiceListeners) {
      if (status) {
        listener.onProductConsumed(sku, PaymentState.SUC.ordinal());
      } else {
        listener.onProductConsumed(sku, PaymentState.FAILED.ordinal());
      }
    }
  }

  /**
   * Listeners receive these ordinals: FAILED 0, SUC 1, CANCELED 2, OWNED 3. Reordering the values
   * or inserting one changes those numbers.
   */
  public enum PaymentState {
    FAILED, SUC, CANCELED, OWNED;
  }
}
