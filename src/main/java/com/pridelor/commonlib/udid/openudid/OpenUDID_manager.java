/*
 * Keeps one random hex id per app install in SharedPreferences and caches it in static fields.
 * getOpenUDID returns null and isInitialized returns false until sync has run.
 */
package com.pridelor.commonlib.udid.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.security.SecureRandom;

/** Keeps the id where OpenUDID_service reads it; generated once, then the stored one is used. */
public class OpenUDID_manager {
    private static String OpenUDID = null;
    private static boolean mInitialized = false;

    public static void sync(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
        OpenUDID = preferences.getString("openudid", null);
        if (OpenUDID == null) {
            // 64 random bits written in hex give at most 16 digits, and fewer when the leading
            // bits are zero, since BigInteger drops leading zeros. commit writes synchronously.
            OpenUDID = new BigInteger(64, new SecureRandom()).toString(16);
            preferences.edit().putString("openudid", OpenUDID).commit();
        }
        mInitialized = true;
    }

    public static boolean isInitialized() {
        return mInitialized;
    }

    public static String getOpenUDID() {
        return OpenUDID;
    }
}
