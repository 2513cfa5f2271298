package com.miraro.chatbot.net.background;

import com.miraro.chatbot.mqtt.MqttManager;

/**
 * Connects the chat without a window being needed.
 */
public class BackgroundTask implements Runnable {
    @Override
    public void run() {
        // Runs the connect on whichever thread executes this task.
        MqttManager.getInstance().connect(true);
    }
}
