package com.miraro.chatbot.command.request;

import com.miraro.chatbot.callback.SdkCallback;
import com.miraro.chatbot.helper.ChatFlags;
import com.miraro.chatbot.mqtt.JsonParams;
import com.miraro.chatbot.mqtt.MqttManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Sent after the login of a forced reconnect: the player's last line again (imgFlag "1": an image
 * url), answered like a sent line.
 */
public class InitCommand implements SdkCallback {
    private final String message;
    private final String typeStatus;
    private final boolean anonymous;

    public InitCommand(String message, String typeStatus, boolean anonymous) {
        this.message = message;
        this.typeStatus = typeStatus;
        this.anonymous = anonymous;
    }

    public String getName() {
        return "init";
    }

    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("msg", message);
        params.put("imgFlag", typeStatus);
        params.put("anonymous", anonymous);
        params.put("sessionId", MqttManager.getSessionId());
        return params;
    }

    public void onResponse(JsonParams params) {
        ChatFlags.markSent(params);
    }
}
