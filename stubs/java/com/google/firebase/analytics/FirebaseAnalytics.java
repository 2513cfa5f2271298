// Stand-in for Firebase Analytics: logged events are kept in-process (FirebaseAnalytics.logged).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    /** Each event as "name Bundle[{param=value}]". */
    public static final List<String> logged = new ArrayList<>();
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        logged.add(name + " " + params);
    }
}
