package com.miraro.chatbot.net.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.miraro.chatbot.OPActivity;

/**
 * Opens the chat window (OPActivity) from the given context.
 */
public class WindowTask implements Runnable {
    private final Context context;

    public WindowTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        open(context);
    }

    static void open(Context context) {
        Intent intent = new Intent(context, OPActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
