/*
 * Builds the "chat.send" command from the message, its image flag and the session id read on each
 * getParams call; the server's answer goes to ChatFlags.markSent.
 */
package com.miraro.chatbot.callback.event;

import com.miraro.chatbot.callback.SdkCallback;
import com.miraro.chatbot.helper.ChatFlags;
import com.miraro.chatbot.mqtt.JsonParams;
import com.miraro.chatbot.mqtt.MqttManager;

import java.util.HashMap;
import java.util.Map;

/**
 * A player's line in the conversation with an agent (imgFlag "1": the text is an image url).
 */
public class SendMsgEvent implements SdkCallback {
    private final String message;
    private final String typeStatus;

    public SendMsgEvent(String message, String typeStatus) {
        this.message = message;
        this.typeStatus = typeStatus;
    }

    public String getName() {
        return "chat.send";
    }

    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("msg", message);
        // typeStatus is sent as imgFlag unchanged; nothing here checks its value.
        params.put("imgFlag", typeStatus);
        params.put("sessionId", MqttManager.getSessionId());
        return params;
    }

    public void onResponse(JsonParams params) {
        // The whole answer is passed on, and ChatFlags decides what to read from it.
        ChatFlags.markSent(params);
    }
}
