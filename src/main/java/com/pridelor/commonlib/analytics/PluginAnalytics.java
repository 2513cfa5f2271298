/*
 * Forwards purchase and custom events from the game to the Facebook app-events logger and to
 * Adjust. init stores the activity that each event method uses to post its SDK call to the UI
 * thread, so init must run first. Purchase amounts pass through decimalAmount, which rewrites a
 * comma- or dot-formatted string to use a single dot as the decimal separator before it is parsed
 * as a double.
 */
package com.pridelor.commonlib.analytics;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PluginAnalytics {
        static String TAG = "PluginAnalytics";
        @SuppressLint("StaticFieldLeak")
        private static Cocos2dxActivity activity;
        public static void init(Cocos2dxActivity appActivity) {
                activity = appActivity;
                Log.d("ADJUST", "ADID: " + Adjust.getAdid());
        }


        /**
         * The amount arrives as a string that may use a comma for decimals; for example "4,99"
         * becomes 4.99. The last separator is the decimal one and any before it group thousands,
         * so "1.234,56" becomes 1234.56. The currency code is upper-cased whatever the device
         * language, so "usd" becomes "USD".
         */
        public static void FacebookManualIAPEvent(final String purchaseType, final String currencyAmount,
                                                  final String currencyType) {
                try {
                        // Normalized on the calling thread, so a null amount or currency type
                        // throws here and the exception is only printed.
                        final String amount = decimalAmount(currencyAmount);
                        final String currencyCode = currencyType.toUpperCase(Locale.ROOT);

                        activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                        // logger
                                        AppEventsLogger logger = AppEventsLogger.newLogger(activity.getApplicationContext());

                                        // make bundle with type param
                                        Bundle params = new Bundle();
                                        params.putString("type", purchaseType);

                                        // log event
                                        BigDecimal bigDecimal = BigDecimal.valueOf(Double.parseDouble(amount));
                                        // Currency.getInstance accepts only ISO 4217 codes, which
                                        // are upper case; that is why the code was upper-cased
                                        // above.
                                        Currency currency = Currency.getInstance(currencyCode);
                                        logger.logPurchase(bigDecimal, currency, params);

                                        Log.i(TAG, "FacebookManualIAPEvent: " + purchaseType + " " + amount + " " + currencyCode);
                                }
                        });
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        public static void FacebookEvent(final String eventName, final String keys, final String values) {
                try {
                        // The -1 limit keeps trailing empty fields, so "a,b," yields three keys
                        // and must be paired with three values.
                        final String[] arrayKeys = keys.split(",", -1);
                        final String[] arrayValues = values.split(",", -1);
                        // When the counts differ, the whole event is dropped rather than logged
                        // with partial parameters.
                        if (arrayKeys.length != arrayValues.length) {
                                Log.e(TAG, "FacebookEvent: length of keys and values does not eq");
                                return;
                        }
                        activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                        // logger
                                        AppEventsLogger logger = AppEventsLogger.newLogger(activity.getApplicationContext());

                                        Bundle params = new Bundle();
                                        // An empty string splits into one empty element, so ""
                                        // keys with "" values pass the length check. This test
                                        // then logs the event with no parameters.
                                        if (!keys.equals("") && !values.equals("")) {
                                                for (int i = 0; i < arrayKeys.length; i++) {
                                                        params.putString(arrayKeys[i], arrayValues[i]);
                                                }
                                        }

                                        logger.logEvent(eventName, params);

                                }
                        });

                        // Logged as soon as the task is posted, before the SDK call runs on the UI
                        // thread.
                        Log.i(TAG, "FacebookEvent: " + eventName + " " + keys + " " + values);
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        public static void AdjustIapEvent(final String eventToken, final String currencyAmount,
                                          final String currencyType) {
                try {
                        final String amount = decimalAmount(currencyAmount);
                        final String currencyCode = currencyType.toUpperCase(Locale.ROOT);

                        activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
                                        // Revenue uses the normalized amount and the upper-cased
                                        // code, while the log line below prints currencyType as it
                                        // was received.
                                        adjustEvent.setRevenue(Double.parseDouble(amount), currencyCode);
                                        Adjust.trackEvent(adjustEvent);
                                }
                        });

                        Log.i(TAG, "AdjustIapEvent: " + eventToken + " " + amount + " " + currencyType);
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        public static void AdjustEvent(final String eventToken) {
                try {
                        activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
                                        Adjust.trackEvent(adjustEvent);
                                }
                        });

                        Log.i(TAG, "AdjustEvent: " + eventToken);
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        /**
         * Commas become dots, then every dot before the last one is removed. With no separator,
         * lastIndexOf gives -1, which is clamped to 0, so "499" returns "" + "499" unchanged. A
         * single comma is always read as the decimal point, so "1,234" becomes "1.234".
         */
        private static String decimalAmount(String currencyAmount) {
                String amount = currencyAmount.replace(',', '.');
                int point = Math.max(amount.lastIndexOf('.'), 0);
                return amount.substring(0, point).replace(".", "") + amount.substring(point);
        }

        /**
         * Reads the Adjust id directly and does not use the stored activity, unlike
         * getAmazoneAdid, which needs init to have run.
         */
        public static String getADId() {
                return Adjust.getAdid();
        }

        public static String getAmazoneAdid() {
                return Adjust.getAmazonAdId(activity.getBaseContext());
        }

}
