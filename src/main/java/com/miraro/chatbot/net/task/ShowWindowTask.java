package com.miraro.chatbot.net.task;

import android.content.Context;

import java.util.Timer;

/**
 * Opens the chat window like WindowTask and cancels the timer the window was shown under.
 */
public class ShowWindowTask implements Runnable {
    private final Context context;
    private final Timer timer;

    public ShowWindowTask(Context context, Timer timer) {
        this.context = context;
        this.timer = timer;
    }

    @Override
    public void run() {
        // Cancels further runs of this timer, then opens at once, without WindowTask's FAQ wait.
        if (timer != null) {
            timer.cancel();
        }
        WindowTask.open(context);
    }
}
