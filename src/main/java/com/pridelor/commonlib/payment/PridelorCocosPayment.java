/*
 * Connects a Cocos2d-x game to PaymentPlugin. Static methods called from native code hop onto the
 * UI thread to drive one shared plugin, and the plugin's callbacks hop onto the GL thread to call
 * native functions. The constructor must run first, since it sets the static activity, channel and
 * plugin, plus the instance passed as both listeners. A purchasing flag is set when a buy,
 * subscribe or consume is dispatched and cleared by every result callback; while it is set, new
 * buys and subscribes are rejected. curPaymentPID links each result back to the caller's id.
 */
package com.pridelor.commonlib.payment;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PridelorCocosPayment implements PurchaseServiceListener, SubscriptionServiceListener
{
    /**
     * Static state lets the static methods that native code calls reach the single object
     * registered by the constructor.
     */
    private static PridelorCocosPayment instance;
    private static Cocos2dxActivity activity;
    private static PaymentPlugin paymentPlugin;
    private static final String TAG = "PluginPayment";
    private static boolean debugMsg;

    private static PaymentPlugin.PaymentChannel channel = PaymentPlugin.PaymentChannel.NON;
    /**
     * Sent with purchase and subscription results; it holds the id from the most recent buy or
     * subscribe.
     */
    private static String curPaymentPID = "";
    /**
     * Set on the UI thread when a request is dispatched, and cleared by the result callbacks.
     */
    private static boolean purchasing = false;

    /**
     * Implemented in native code; the callbacks below call each of these only from inside a
     * runOnGLThread runnable.
     */
    private static native void nativeOnInit(boolean success, String errorMsg);

    private static native void nativeOnProductPurchased(String paymentPID, String sku, int state, String signature, String receipt, String errorMsg);

    private static native void nativeOnPricesUpdated(Map<String, String> prices, String errorMsg);

    private static native void nativeOnRestored(String sku, String signature, String receipt, int state, int resultCode);

    private static native void nativeOnProductConsumed(String sku, int state);

    private static native void nativeOnSubscriptionPurchased(String paymentPID, String sku, int state, String signature, String receipt, String errorMsg);

    public PridelorCocosPayment(Cocos2dxActivity activity, PaymentPlugin.PaymentChannel channel)
    {
        PridelorCocosPayment.activity = activity;
        PridelorCocosPayment.channel = channel;
        paymentPlugin = new PaymentPlugin();
        instance = this;
    }

    /**
     * Returns quietly if no object has been constructed. Otherwise it converts each element of the
     * generic skus array to a string with toString.
     */
    public static void init(final String key, final Object[] skus, final boolean debug)
    {
        if(paymentPlugin == null)
        {
            return;
        }
        debugMsg = debug;
        final List<String> list = new ArrayList<>();
        for (int i = 0; i < skus.length; i++) {
            Object sku = skus[i];
            list.add(sku.toString());
        }
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Prepares a looper only when the thread lacks one; the UI thread already has a
                // looper, so there this does nothing.
                if(Looper.myLooper() == null)
                {
                    Looper.prepare();
                }
                paymentPlugin.init(activity, channel, key, list, instance, instance, debug);
            }
        });
    }

    public static void buy(final String pid, final String sku)
    {
        // Logs an error and rejects the call before construction, or while an earlier request is
        // still awaiting its result.
        if(paymentPlugin==null || purchasing) {
            Log.e(TAG,"buy: Initialization failed or is in the process of being purchased");
            return;
        }
        logDebug("starting buy sku: " + sku + " pid: " + pid);
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(Looper.myLooper() == null)
                {
                    Looper.prepare();
                }
                // Both are set just before dispatch, so the result callback can report this pid
                // and then unlock further purchases.
                curPaymentPID = pid;
                purchasing = true;
                paymentPlugin.buy(activity, sku);
            }
        });
    }

    public static void subscribe(final String pid, final String sku)
    {
        if(paymentPlugin == null || purchasing) {
            Log.e(TAG,"subscribe: Initialization failed or is in the process of being purchased");
            return;
        }
        logDebug("starting subscribe sku: " + sku + " pid: " + pid);
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(Looper.myLooper() == null)
                {
                    Looper.prepare();
                }
                curPaymentPID = pid;
                purchasing = true;
                paymentPlugin.subscribe(activity, pid, sku);
            }
        });
    }

    public static void unsubscribe()
    {
        if(paymentPlugin == null)
        {
            return;
        }
        logDebug("starting unsubscribe");
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(Looper.myLooper() == null)
                {
                    Looper.prepare();
                }
                paymentPlugin.unsubscribe(activity);
            }
        });
    }

    public static void enableDebugLogging(final boolean enabled)
    {
        if(paymentPlugin == null)
        {
            return;
        }
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(Looper.myLooper() == null)
                {
                    Looper.prepare();
                }
                paymentPlugin.enableDebugLogging(enabled);
            }
        });
    }

    public static void consume(final String sku, final String token)
    {
        if(paymentPlugin == null)
        {
            return;
        }
        logDebug("starting consume sku: " + sku);
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(Looper.myLooper() == null)
                {
                    Looper.prepare();
                }
                // Consume also sets purchasing, so buy and subscribe stay blocked until
                // onProductConsumed clears it.
                purchasing = true;
                paymentPlugin.consume(sku,token);
            }
        });
    }

    /**
     * restore and refreshPrice use activity and paymentPlugin directly, so the constructor must
     * have run first.
     */
    public static void restore() {
        logDebug("starting restore");
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(Looper.myLooper() == null)
                {
                    Looper.prepare();
                }
                paymentPlugin.restore();
            }
        });
    }

    /**
     * Returns the constant's name, e.g. "GOOGLEPLAY", or "NON" before a constructor sets a
     * channel.
     */
    public static String getChannel()
    {
        return channel.toString();
    }

    public static void refreshPrice()
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(Looper.myLooper() == null)
                {
                    Looper.prepare();
                }
                paymentPlugin.refreshPrice();
            }
        });
    }

    /**
     * Logs only when init was called with debug set to true.
     */
    public static void logDebug(String msg) {
        if (debugMsg) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Each result callback logs and then posts the native call to the game's GL thread, instead of
     * running it on the thread where the backend reported.
     */
    public void onInit(final boolean success, final String errorMsg)
    {
        logDebug("onInit: init result = " + success + " errorMsg = " + errorMsg);
        activity.runOnGLThread(new Runnable() {
            public void run() {
                nativeOnInit(success, errorMsg);
            }
        });
    }

    public void onPricesUpdated(final Map<String, String> priceMap,final String errorMsg)
    {
        logDebug("onPricesUpdated: " + priceMap);
        activity.runOnGLThread(new Runnable() {
            public void run()
            {
                nativeOnPricesUpdated(priceMap, errorMsg);
            }
        });
    }

    public void onProductPurchased(final String sku, final int state, final String signature, final String receipt, final String errorMsg)
    {
        logDebug("onProductPurchased: purchase sku = " + sku + " state = " + state + " signature = " + signature +" receipt = "+ receipt +" errorMsg = "+errorMsg);
        // Cleared before the hand-off, so a new buy can start as soon as any result arrives,
        // whether success or failure.
        purchasing = false;
        activity.runOnGLThread(new Runnable() {
            public void run()
            {
                // curPaymentPID is read when this runnable runs, not when the callback fires.
                nativeOnProductPurchased(curPaymentPID, sku, state, signature,receipt, errorMsg);
            }
        });
    }

    public void onProductConsumed(final String sku, final int state)
    {
        logDebug("onProductConsumed: consume sku = " + sku + " state = " + state);
        purchasing = false;
        activity.runOnGLThread(new Runnable() {
            public void run()
            {
                nativeOnProductConsumed(sku, state);
            }
        });
    }

    public void onRestored(final String sku, final String signature, final String receipt, final int state, final int resultCode)
    {
        logDebug( "onSubscriptionRestored: sku = "+ sku + " signature = " + signature + " receipt: " + receipt);
        // A restore result also clears purchasing, ending any request that was waiting.
        purchasing = false;
        activity.runOnGLThread(new Runnable() {
            public void run()
            {
                nativeOnRestored(sku, signature, receipt, state, resultCode);
            }
        });
    }

    public void onSubscriptionPurchased(final String sku ,final int state,final String signature,final String receipt, final String errorMsg)
    {
        logDebug("onSubscriptionPurchased: sku = " +sku + " state: " + state + " signature = " + signature +" receipt: "+ receipt);
        purchasing = false;
        activity.runOnGLThread(new Runnable()
        {
            public void run()
            {
                nativeOnSubscriptionPurchased(curPaymentPID, sku, state, signature,receipt, errorMsg);
            }
        });
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Does nothing before construction; otherwise it forwards the activity result to the
        // plugin.
        if(paymentPlugin == null)
        {
            return;
        }
        paymentPlugin.handleActivityResult(requestCode, resultCode, data);
    }

    public void onDestroy()
    {
        paymentPlugin.close();
    }

    public void onResume() {
        // For the AMAZON channel, resuming calls the result handler with zero codes and no intent.
        if (channel == PaymentPlugin.PaymentChannel.AMAZON) {
            paymentPlugin.handleActivityResult(0, 0, null);
        }
    }
}
