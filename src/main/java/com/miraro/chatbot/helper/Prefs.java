/*
 * Static wrapper over one private SharedPreferences file. init must run first; until then, writes
 * are dropped.
 */
package com.miraro.chatbot.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's SharedPreferences; readers give "", false or 0 for absent keys (and before init).
 */
public class Prefs {
    private static SharedPreferences prefs;

    public static void init(Context context) {
        // Uses the application context so the stored prefs do not keep an activity alive.
        prefs = context.getApplicationContext().getSharedPreferences("elva_prefs", Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return prefs == null ? "" : prefs.getString(key, "");
    }

    public static void putString(String key, String value) {
        // apply() writes to disk in the background, while the new value is readable at once.
        if (prefs != null) prefs.edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return prefs != null && prefs.getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        if (prefs != null) prefs.edit().putBoolean(key, value).apply();
    }

    public static void putInt(String key, int value) {
        if (prefs != null) prefs.edit().putInt(key, value).apply();
    }
}
