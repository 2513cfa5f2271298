/*
 * Runs a Google Play purchase session against a local billing service and compares the whole
 * ordered list of nativeOn calls at the end. Each step waits with idleUntil for the running count
 * of native calls, because billing answers come back on the billing library's thread. The sequence
 * covers an unknown product, a purchase that is then consumed, a purchase refused while another is
 * in flight, a cancelled flow, a flow failing with code 7, a subscription, two restores and a
 * reconnect after the service drops.
 */
package gametest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;

import com.pridelor.commonlib.payment.PridelorCocosPayment;
import com.pridelor.videopoker.AppActivity;
import java.util.List;
import nativeside.NativeSide;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.PlayStoreBilling;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    @Test
    public void googlePlayPayment() throws Exception {
        // Only coins and vip are listed by the store. gems is passed to init but has no store
        // details, so buying it fails with code 0.
        PlayStoreBilling store = PlayStoreBilling.install();
        store.setProduct("coins", "$0.99", "USD");
        store.setProduct("vip", "$4.99", "USD");
        AppActivity activity = Launch.start();
        PridelorCocosPayment.init("key", new Object[] {"coins", "vip", "gems"}, false);
        // Waits for two calls: the init result and the prices update, which carries both listed
        // prices and the currency once.
        Launch.idleUntil(2);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        Launch.controller.configurationChange(landscape); // a rotation keeps the activity and its plug-ins
        assertSame(activity, Launch.controller.get());
        PridelorCocosPayment.buy("p1", "gems"); // not listed by the store
        Launch.idle();
        String coins = "{\"productId\":\"coins\",\"purchaseToken\":\"t1\"}";
        store.setPurchase(coins, "sig1");
        PridelorCocosPayment.buy("p2", "coins");
        PridelorCocosPayment.buy("p3", "coins"); // refused: p2 is in flight
        Launch.idle();
        // The store's purchase screen must be shown and answered before p2 completes with code 1,
        // the signature and the purchase JSON; the refused p3 adds no call.
        store.showPurchaseScreen(activity);
        Launch.idleUntil(4);
        PridelorCocosPayment.consume("coins", "t1");
        Launch.idleUntil(5);
        PridelorCocosPayment.restore();
        Launch.idle();
        // answerNextFlow sets the result of the next billing flow: 1 arrives as code 2 with User
        // Canceled, while 7 arrives as code 3 with the number itself as the message.
        store.answerNextFlow(1);
        PridelorCocosPayment.buy("p4", "coins");
        Launch.idle();
        store.showPurchaseScreen(activity);
        Launch.idleUntil(7);
        store.answerNextFlow(7);
        PridelorCocosPayment.buy("p5", "coins");
        Launch.idle();
        store.showPurchaseScreen(activity);
        Launch.idleUntil(8);
        String vip = "{\"productId\":\"vip\",\"purchaseToken\":\"t2\"}";
        store.setPurchase(vip, "sig2");
        PridelorCocosPayment.subscribe("p6", "vip");
        Launch.idle();
        store.showPurchaseScreen(activity);
        Launch.idleUntil(9);
        // After the vip subscription, restore reports vip with its signature and JSON, whereas the
        // earlier restore, made after coins was consumed, reported empty values.
        PridelorCocosPayment.restore();
        Launch.idle();
        // Dropping the connection yields a failed nativeOnInit, then a reconnect with a fresh init
        // and prices: four more calls, thirteen in all.
        store.disconnect();
        Launch.idleUntil(13);
        String prices = "nativeOnPricesUpdated({vip=$4.99, coins=$0.99}, USD)";
        assertEquals(List.of("nativeOnInit(true, )", prices,
                "nativeOnProductPurchased(p1, gems, 0, , , can't find sku details)",
                "nativeOnProductPurchased(p2, coins, 1, sig1, " + coins + ", )",
                "nativeOnProductConsumed(coins, 1)",
                "nativeOnRestored(, , , 0, 0)",
                "nativeOnProductPurchased(p4, coins, 2, , , User Canceled)",
                "nativeOnProductPurchased(p5, coins, 3, , , 7)",
                "nativeOnProductPurchased(p6, vip, 1, sig2, " + vip + ", )",
                "nativeOnRestored(vip, sig2, " + vip + ", 0, 1)",
                "nativeOnInit(false, BillingServiceDisconnected)", "nativeOnInit(true, )", prices),
                NativeSide.named("nativeOn"));
        assertEquals("GOOGLEPLAY", PridelorCocosPayment.getChannel());

        PridelorCocosPayment.unsubscribe();
        // unsubscribe opens the store's subscription page with an empty sku and finishes the
        // activity.
        assertEquals("http://play.google.com/store/account/subscriptions?package=" + activity.getPackageName() + "&sku=",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }
}
