package com.miraro.chatbot.view;

import android.app.Activity;

import com.miraro.chatbot.faq.ChatFragment;

/** The host activity the chat library opens its screens from, and the open chat page. */
public class ActivityHolder {
    private static Activity activity;
    /**
     * PollTask compares this reference by identity, so setting another page or null ends its loop.
     */
    private static ChatFragment chatFragment;

    public static void setActivity(Activity activity) {
        ActivityHolder.activity = activity;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static void setFragment(ChatFragment fragment) {
        chatFragment = fragment;
    }

    public static ChatFragment getChatFragment() {
        return chatFragment;
    }
}
