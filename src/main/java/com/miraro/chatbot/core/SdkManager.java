/*
 * Starts the SDK's worker threads behind a login gate held by `MqttManager`. `enableLogin` turns
 * the gate on, and each window or background method starts a new thread for its task only when
 * `isLoginEnabled` is true, logging otherwise. The two window methods also replace the shared
 * `Timer`, cancelling the previous one first.
 */
package com.miraro.chatbot.core;

import android.content.Context;

import com.miraro.chatbot.net.background.BackgroundTask;
import com.miraro.chatbot.net.task.CallbackTask;
import com.miraro.chatbot.net.task.ShowWindowTask;
import com.miraro.chatbot.net.task.WindowTask;
import com.miraro.chatbot.callback.SdkCallback;
import com.miraro.chatbot.mqtt.MqttManager;

import java.util.Timer;

public final class SdkManager {
    /**
     * Only the legacy window path hands this timer to its task; each window call cancels the old
     * timer before creating the next one.
     */
    private Timer timer;
    private static class InstanceHolder {
        private static final SdkManager instance = new SdkManager();
    }

    private SdkManager() {

    }

    public static SdkManager getInstance() {
        return InstanceHolder.instance;
    }

    public void enableLogin() {
        MqttManager.getInstance().enableLogin();
    }

    /**
     * Starts the callback task on a new thread with no login check.
     */
    public void runCallbackTask(SdkCallback callback) {
        Runnable callbackTask = new CallbackTask(callback);
        new Thread(callbackTask, "窗口一").start();
    }

    public void showWindow(Context currentActivity) {
        if (MqttManager.getInstance().isLoginEnabled()) {
            // Cancelling stops any tasks a previous `ShowWindowTask` scheduled on the old timer
            // before a new window task starts.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            Runnable showWindow = new WindowTask(currentActivity);
            new Thread(showWindow, "窗口一").start();
        } else {
            System.out.println("Elva init not finished !!!----");
        }
    }

    public void showWindowLegacy(Context currentActivity) {
        if (MqttManager.getInstance().isLoginEnabled()) {
            if(timer != null){
                timer.cancel();
            }
            timer = new Timer();
            Runnable showWindow = new ShowWindowTask(currentActivity, timer);
            new Thread(showWindow, "窗口一").start();
        } else {
            System.out.println("Elva init not finished !!!----");
        }
    }

    public void startBackgroundTask() {
        // Like the window calls, this does nothing except log until enableLogin has enabled login.
        if (MqttManager.getInstance().isLoginEnabled()) {
            Runnable backgroundTask = new BackgroundTask();
            new Thread(backgroundTask, "窗口二").start();
        } else {
            System.out.println("Elva init not finished !!!----");
        }
    }
}
