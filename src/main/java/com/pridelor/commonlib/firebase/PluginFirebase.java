/*
 * Holds one analytics instance, set by onCreate, and logs events that carry a single string
 * parameter each; onCreate must run before logEvent.
 */
package com.pridelor.commonlib.firebase;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class PluginFirebase {
  private static FirebaseAnalytics firebaseAnalytics;

  public static void onCreate(Activity ctx) {
    firebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
  }

  public static void logEvent(String key, String paramName, String paramValue)
  {
    Bundle bundle = new Bundle();
    bundle.putString(paramName, paramValue);
    firebaseAnalytics.logEvent(key, bundle);
  }

}
