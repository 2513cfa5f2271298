package com.miraro.chatbot.callback;

import com.miraro.chatbot.mqtt.JsonParams;

import java.util.Map;

/**
 * A command sent to the chat server under its name, with the params published as JSON; the
 * server's answer of the same name comes back through onResponse.
 */
public interface SdkCallback {
    String getName();

    /**
     * The values are published as JSON, so each must map to a JSON value.
     */
    Map<String, Object> getParams();

    void onResponse(JsonParams params);
}
