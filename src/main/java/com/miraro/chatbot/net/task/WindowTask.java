package com.miraro.chatbot.net.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.miraro.chatbot.OPActivity;
import com.miraro.chatbot.faq2.LanguageDownloader;

/**
 * Opens the chat window (OPActivity) from the given context, once the FAQ download that
 * sendInitRequest started has ended, or after ten seconds.
 */
public class WindowTask implements Runnable {
    private final Context context;

    public WindowTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        // The window reads the FAQ sections once, when it is created.
        try {
            // Waits at most ten seconds; an interrupt means the window is never opened.
            LanguageDownloader.awaitDownload(10000);
        } catch (InterruptedException e) {
            return;
        }
        open(context);
    }

    /**
     * Package-private so ShowWindowTask can open without waiting.
     */
    static void open(Context context) {
        Intent intent = new Intent(context, OPActivity.class);
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
