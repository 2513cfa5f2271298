package net.aihelp.chatservice;

import android.app.Activity;

import com.miraro.chatbot.view.ActivityHolder;

/** The game's entry to the chat library. */
public class ElvaChatServiceHelper {
    public static void setHostActivity(Activity activity) {
        // Replaces the earlier host; the chat library opens its screens from this one.
        ActivityHolder.setActivity(activity);
    }
}
