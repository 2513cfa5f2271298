// Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger: each event is kept, in
// order, in `logged` as "<event> [<value>] {<params>}", a purchase as "fb_mobile_purchase 4.99 USD {..}".
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppEventsLogger {
    public static final List<String> logged = Collections.synchronizedList(new ArrayList<>());

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        logPurchase(purchaseAmount, currency, new Bundle());
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        log("fb_mobile_purchase " + purchaseAmount.toPlainString() + " " + currency.getCurrencyCode(), parameters);
    }

    public void logEvent(String eventName, double valueToSum) {
        log(eventName + " " + valueToSum, new Bundle());
    }

    public void logEvent(String eventName, Bundle parameters) {
        log(eventName, parameters);
    }

    private static void log(String event, Bundle parameters) {
        Map<String, Object> params = new TreeMap<>();
        for (String key : parameters.keySet()) {
            params.put(key, parameters.get(key));
        }
        logged.add(event + " " + params);
    }
}
