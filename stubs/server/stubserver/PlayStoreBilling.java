// Test-scope stand-in for the Google Play Store's side of in-app billing: the billing service that
// the Play Billing Library binds to (IInAppBillingService, answered in-process from the products
// and purchases a test sets) and the store's purchase screen. It lists no products and owns no
// purchases until a test's own call sets them.
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public final class PlayStoreBilling extends Binder {
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final ComponentName SERVICE =
            new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
    // The IInAppBillingService calls the library makes (transaction codes).
    private static final int IS_BILLING_SUPPORTED = 1;
    private static final int GET_BUY_INTENT = 8;
    private static final int GET_PURCHASES = 11;
    private static final int CONSUME = 12;
    private static final int GET_SKU_DETAILS = 901;

    private final Map<String, String> products = new LinkedHashMap<>(); // sku -> SkuDetails JSON
    private final Map<String, String[]> purchases = new LinkedHashMap<>(); // token -> JSON, signature, sku
    private Integer nextFlowCode;
    private int flowCode;
    private String[] flowPurchase;

    private PlayStoreBilling() {
    }

    /** Puts the Play Store on this device: its billing service resolves and binds to this store. */
    public static PlayStoreBilling install() {
        PlayStoreBilling store = new PlayStoreBilling();
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(SERVICE.getPackageName());
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = SERVICE.getPackageName();
        service.serviceInfo.name = SERVICE.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(bind).setComponent(SERVICE), SERVICE, store);
        return store;
    }

    // The test's own calls: what the store lists, owns and answers.
    public void setProduct(String sku, String price, String currency) throws JSONException {
        products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
                .put("price_currency_code", currency).toString());
    }

    public void setPurchase(String json, String signature) throws JSONException {
        JSONObject purchase = new JSONObject(json);
        purchases.put(purchase.getString("purchaseToken"), new String[] {json, signature, purchase.getString("productId")});
    }

    /** The response code the next purchase screen answers with (1 user cancel, 7 already owned). */
    public void answerNextFlow(int code) {
        nextFlowCode = code;
    }

    /** The user goes through the purchase screen that the activity last started, and it closes. */
    public void showPurchaseScreen(Activity activity) throws ClassNotFoundException {
        Intent proxy = shadowOf(activity).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(proxy.getComponent().getClassName()).asSubclass(Activity.class), proxy).create().get();
        ShadowActivity.IntentSenderRequest request = shadowOf(screen).getLastIntentSenderRequest();
        Intent result = new Intent().putExtra("RESPONSE_CODE", flowCode);
        if (flowPurchase != null) {
            result.putExtra("INAPP_PURCHASE_DATA", flowPurchase[0]).putExtra("INAPP_DATA_SIGNATURE", flowPurchase[1]);
        }
        shadowOf(screen).callOnActivityResult(request.requestCode,
                flowCode == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
    }

    /** The system drops the billing service's connection (the store is updated or killed). */
    public void disconnect() {
        for (ServiceConnection connection : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections())) {
            if (connection.getClass().getName().startsWith("com.android.billingclient.")) {
                connection.onServiceDisconnected(SERVICE);
            }
        }
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(DESCRIPTOR);
        data.readInt(); // API version
        data.readString(); // package name
        reply.writeNoException();
        switch (code) {
            case IS_BILLING_SUPPORTED:
                // This answers 0 whatever API version and type were read. The Play Store's service
                // answers 3 for an API version it does not support.
                reply.writeInt(0);
                return true;
            case GET_SKU_DETAILS: {
                String type = data.readString();
                Bundle asked = readBundle(data);
                ArrayList<String> found = new ArrayList<>();
                for (String sku : asked.getStringArrayList("ITEM_ID_LIST")) {
                    // Only inapp products are listed, so a subs request gets an empty list, while
                    // the Play Store lists the app's subscriptions.
                    if ("inapp".equals(type) && products.containsKey(sku)) {
                        found.add(products.get(sku));
                    }
                }
                Bundle answer = answer(0);
                answer.putStringArrayList("DETAILS_LIST", found);
                return writeBundle(reply, answer);
            }
            case GET_BUY_INTENT: {
                String sku = data.readString();
                flowPurchase = null;
                for (String[] purchase : purchases.values()) {
                    if (purchase[2].equals(sku)) {
                        flowPurchase = purchase;
                    }
                }
                // No purchase is ever created. The flow succeeds only when a test set a purchase
                // for this sku, and the screen hands that purchase back unchanged. Otherwise it
                // ends as user cancel (1), unless answerNextFlow chose a code. The Play Store
                // answers 7 from this call itself for an item already owned.
                flowCode = nextFlowCode != null ? nextFlowCode : flowPurchase != null ? 0 : 1;
                nextFlowCode = null;
                if (flowCode != 0) {
                    flowPurchase = null;
                }
                Bundle answer = answer(0);
                Application app = RuntimeEnvironment.getApplication();
                // The buy intent opens a plain Activity rather than a purchase screen, so nothing
                // completes until a test calls showPurchaseScreen.
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0,
                        new Intent(app, Activity.class).putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
                return writeBundle(reply, answer);
            }
            case GET_PURCHASES: {
                String type = data.readString();
                Bundle answer = answer(0);
                ArrayList<String> skus = new ArrayList<>();
                ArrayList<String> json = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                // All owned purchases come in one answer with no continuation token, where the
                // Play Store pages long lists.
                if ("inapp".equals(type)) {
                    for (String[] purchase : purchases.values()) {
                        json.add(purchase[0]);
                        signatures.add(purchase[1]);
                        skus.add(purchase[2]);
                    }
                }
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", json);
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return writeBundle(reply, answer);
            }
            case CONSUME:
                return writeBundle(reply, answer(purchases.remove(data.readString()) != null ? 0 : 8));
            default:
                throw new UnsupportedOperationException("billing call " + code);
        }
    }

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }

    private static Bundle readBundle(Parcel data) {
        return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
    }

    private static boolean writeBundle(Parcel reply, Bundle bundle) {
        reply.writeInt(1);
        bundle.writeToParcel(reply, 0);
        return true;
    }
}
