/*
 * Builds "chat.timestamp" from the stored time stamp string and the session id read when getParams
 * runs; any answer is ignored.
 */
package com.miraro.chatbot.callback.event;

import com.miraro.chatbot.callback.SdkCallback;
import com.miraro.chatbot.mqtt.JsonParams;
import com.miraro.chatbot.mqtt.MqttManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the server the time stamp of the last conversation line the player has seen.
 */
public class TimeStampEvent implements SdkCallback {
    /**
     * Passed on as given; no format is checked here.
     */
    private final String timeStamp;

    public TimeStampEvent(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getName() {
        return "chat.timestamp";
    }

    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("timeStamp", timeStamp);
        params.put("sessionId", MqttManager.getSessionId());
        return params;
    }

    public void onResponse(JsonParams params) {
    }
}
