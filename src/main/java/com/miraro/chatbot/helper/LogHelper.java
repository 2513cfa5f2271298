/*
 * Writes SDK log lines at info level, and only while ChatbotSdk reports logging as enabled. The
 * instance method always uses the tag "Elva".
 */
package com.miraro.chatbot.helper;

import android.util.Log;

import com.miraro.chatbot.core.ChatbotSdk;

/**
 * SDK log lines, printed only while ChatbotSdk logging is on.
 */
public class LogHelper {
    private static final LogHelper instance = new LogHelper();

    public static LogHelper getInstance() {
        return instance;
    }

    public void print(String msg) {
        print("Elva", msg);
    }

    public static void print(String tag, String msg) {
        if (ChatbotSdk.getInstance().isLogEnabled()) {
            Log.i(tag, msg);
        }
    }
}
