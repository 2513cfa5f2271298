/*
 * Close command. getParams builds the map sent under "close" from type, closeType, history and
 * serverItems (each of the last two only when present), and the session id read at the moment of
 * the call.
 */
package com.miraro.chatbot.callback.event;

import com.miraro.chatbot.callback.SdkCallback;
import com.miraro.chatbot.mqtt.JsonParams;
import com.miraro.chatbot.mqtt.MqttManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Closes the chat (type 1 the robot window, 2 the conversation) with the close type and the rows
 * to keep; once published, MqttManager disconnects. It gets no answer.
 */
public class CloseEvent implements SdkCallback {
    private final int type;
    private final String closeType;
    /**
     * May be null, and then its key is left out of the params rather than sent as null.
     */
    private final ArrayList<HashMap<String, Object>> history;
    private final ArrayList<HashMap<String, Object>> serverItems;

    public CloseEvent(int type, String closeType, ArrayList<HashMap<String, Object>> history,
                      ArrayList<HashMap<String, Object>> serverItems) {
        this.type = type;
        this.closeType = closeType;
        this.history = history;
        this.serverItems = serverItems;
    }

    public String getName() {
        return "close";
    }

    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", type);
        params.put("closeType", closeType);
        if (history != null) {
            params.put("history", history);
        }
        if (serverItems != null) {
            params.put("serverItems", serverItems);
        }
        // Read on each getParams call, not stored at construction.
        params.put("sessionId", MqttManager.getSessionId());
        return params;
    }

    /**
     * Does nothing with any answer.
     */
    public void onResponse(JsonParams params) {
    }
}
