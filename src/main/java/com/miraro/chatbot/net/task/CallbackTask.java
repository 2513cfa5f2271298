package com.miraro.chatbot.net.task;

import com.miraro.chatbot.callback.SdkCallback;
import com.miraro.chatbot.mqtt.MqttManager;

/**
 * Publishes a callback to the chat server and keeps it for the answer of the same name.
 */
public class CallbackTask implements Runnable {
    /**
     * One object is both registered and published, so its name links the server's answer back to
     * it.
     */
    private final SdkCallback callback;

    public CallbackTask(SdkCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Registered first, so an answer arriving right after the publish finds it.
        MqttManager.getInstance().registerCommand(callback);
        MqttManager.getInstance().sendCommand(callback);
    }
}
