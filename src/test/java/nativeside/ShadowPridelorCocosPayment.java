/*
 * Robolectric shadow for PridelorCocosPayment's six native billing callbacks (init, purchase,
 * price update, restore, consume and subscription). Each one is recorded in NativeSide's call log
 * with its arguments in declaration order, so a test can check what the payment plug-in reported
 * to the game.
 */
package nativeside;

import com.pridelor.commonlib.payment.PridelorCocosPayment;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PridelorCocosPayment.class)
public class ShadowPridelorCocosPayment {
    /**
     * The boolean is recorded as true or false, so a failed init with message "x" appears as
     * "nativeOnInit(false, x)".
     */
    @Implementation
    protected static void nativeOnInit(boolean success, String errorMsg) {
        NativeSide.record("nativeOnInit", success, errorMsg);
    }

    @Implementation
    protected static void nativeOnProductPurchased(String paymentPID, String sku, int state, String signature, String receipt, String errorMsg) {
        NativeSide.record("nativeOnProductPurchased", paymentPID, sku, state, signature, receipt, errorMsg);
    }

    /**
     * The map is written through its own toString, so the entry looks like
     * "nativeOnPricesUpdated({sku1=0.99}, null)", with entries in whatever order that map
     * iterates.
     */
    @Implementation
    protected static void nativeOnPricesUpdated(Map<String, String> prices, String errorMsg) {
        NativeSide.record("nativeOnPricesUpdated", prices, errorMsg);
    }

    /**
     * Unlike the purchase callbacks, the state comes after the signature and receipt here,
     * followed by the result code; tests matching these strings must follow this order.
     */
    @Implementation
    protected static void nativeOnRestored(String sku, String signature, String receipt, int state, int resultCode) {
        NativeSide.record("nativeOnRestored", sku, signature, receipt, state, resultCode);
    }

    @Implementation
    protected static void nativeOnProductConsumed(String sku, int state) {
        NativeSide.record("nativeOnProductConsumed", sku, state);
    }

    @Implementation
    protected static void nativeOnSubscriptionPurchased(String paymentPID, String sku, int state, String signature, String receipt, String errorMsg) {
        NativeSide.record("nativeOnSubscriptionPurchased", paymentPID, sku, state, signature, receipt, errorMsg);
    }
}
