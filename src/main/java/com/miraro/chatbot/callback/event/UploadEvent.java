/*
 * Builds "chat.upload" from the user id, a JSONArray of data, its signature and the session id
 * read when getParams runs; any answer is ignored.
 */
package com.miraro.chatbot.callback.event;

import com.miraro.chatbot.callback.SdkCallback;
import com.miraro.chatbot.mqtt.JsonParams;
import com.miraro.chatbot.mqtt.MqttManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Uploads a signed list of the player's data to the chat session.
 */
public class UploadEvent implements SdkCallback {
    private final int userId;
    /**
     * Put into the map as the JSONArray object itself; the sign goes alongside it and is not
     * checked here.
     */
    private final JSONArray data;
    private final String sign;

    public UploadEvent(int userId, JSONArray data, String sign) {
        this.userId = userId;
        this.data = data;
        this.sign = sign;
    }

    public String getName() {
        return "chat.upload";
    }

    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId", userId);
        params.put("data", data);
        params.put("sign", sign);
        params.put("sessionId", MqttManager.getSessionId());
        return params;
    }

    public void onResponse(JsonParams params) {
    }
}
