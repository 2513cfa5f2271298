package com.miraro.chatbot.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.miraro.chatbot.helper.LogHelper;
import com.miraro.chatbot.view.ActivityHolder;

/**
 * Opens an FAQ or help page in the browser.
 */
public class ChatLauncher {

    /**
     * Without a context the host activity opens the page. The title, source and the two codes
     * (flags, page type) only describe the page; the browser needs the url alone.
     */
    public static void open(String url, Context context, String title, String from, int flags, int type) {
        if (context == null) {
            context = ActivityHolder.getActivity();
        }
        if (context == null || url == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context needs NEW_TASK, or the call throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // When no app can open the url, the failure is logged and the call returns quietly.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            LogHelper.print("Elva", "open page failed: " + url);
        }
    }
}
