/*
 * Builds the "chat.text" command from the message, the image flag, the anonymous flag and the
 * session id, and passes the answer to ChatFlags.markSent just as SendMsgEvent does. getName is
 * not final, so a subclass can send the same params under another name.
 */
package com.miraro.chatbot.callback.event;

import com.miraro.chatbot.callback.SdkCallback;
import com.miraro.chatbot.helper.ChatFlags;
import com.miraro.chatbot.mqtt.JsonParams;
import com.miraro.chatbot.mqtt.MqttManager;

import java.util.HashMap;
import java.util.Map;

/**
 * A player's question for the service outside the agent conversation (anonymous for an image url).
 */
public class SendTextEvent implements SdkCallback {
    private final String message;
    private final String typeStatus;
    /**
     * Sent as a JSON boolean, not as a string flag like imgFlag.
     */
    private final boolean anonymous;

    public SendTextEvent(String message, String typeStatus, boolean anonymous) {
        this.message = message;
        this.typeStatus = typeStatus;
        this.anonymous = anonymous;
    }

    public String getName() {
        return "chat.text";
    }

    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("msg", message);
        params.put("imgFlag", typeStatus);
        params.put("anonymous", anonymous);
        // Read on each getParams call, so the session that is current when the params are built is
        // the one sent.
        params.put("sessionId", MqttManager.getSessionId());
        return params;
    }

    public void onResponse(JsonParams params) {
        ChatFlags.markSent(params);
    }
}
