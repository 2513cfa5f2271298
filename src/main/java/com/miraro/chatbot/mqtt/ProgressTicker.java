/*
 * Animates a progress view toward the progress stored in ProgressStore under its key, for about
 * ten seconds or until the thread is interrupted. Each tick jumps forward to the stored value.
 * Once that value is 100, it steps up in random increments to 100, then passes 101 to the view and
 * removes the key from the store.
 */
package com.miraro.chatbot.mqtt;

import com.miraro.chatbot.helper.LogHelper;
import com.miraro.chatbot.helper.ProgressStore;
import com.miraro.chatbot.view.ProcessImageView;

import java.util.Random;

/**
 * 异步更新进度条
 */
public class ProgressTicker implements Runnable {

    private ProcessImageView progressView;
    /**
     * The progress only moves forward, starting from 0.
     */
    private int progress;
    private Random random;
    private String taskKey;

    public ProgressTicker(ProcessImageView view, String key) {
        this.progressView = view;
        this.taskKey = key;
        this.random = new Random();
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        // The loop body runs at least once and stops after about ten seconds even if the task is
        // unfinished.
        do {
            updateProgress();
            sleepTick();
        } while (System.currentTimeMillis() - startTime <= 10000L && !Thread.currentThread().isInterrupted());
    }

    private void updateProgress() {
        int target = ProgressStore.getProgress(taskKey);
        if (target == 100) {
            LogHelper.getInstance().print(taskKey + " progress:" + progress);
            // Steps are 15 to 24, each followed by a sleep of 100 to 199 ms: from 40, the steps
            // might go 58, 77, 96, and then 111 is capped to 100.
            while (progress < 100) {
                progress += 15 + random.nextInt(10);
                if (progress > 100) {
                    progress = 100;
                }
                progressView.setProgress(progress);
                if (progress == 100) {
                    break;
                }
                sleepTick();
            }
        } else if (target > progress) {
            progress = target;
            progressView.setProgress(progress);
        }
        if (progress >= 100) {
            // The 101 is sent one step past the completed 100, just before the key is removed.
            progressView.setProgress(101);
            ProgressStore.remove(taskKey);
        }
    }

    private void sleepTick() {
        try {
            Thread.sleep(100 + random.nextInt(100));
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Kept set, so the loop in run ends: an interrupt cancels the ticker.
            Thread.currentThread().interrupt();
        }
    }
}
