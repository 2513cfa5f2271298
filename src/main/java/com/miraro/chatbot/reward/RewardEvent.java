package com.miraro.chatbot.reward;

import com.miraro.chatbot.callback.SdkCallback;
import com.miraro.chatbot.core.DialogController;
import com.miraro.chatbot.mqtt.JsonParams;
import com.miraro.chatbot.mqtt.MqttManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The player rewards the agent of this session; the server's answer is shown in the reward dialog.
 */
public class RewardEvent implements SdkCallback {

    /**
     * The server answers under this same name.
     */
    public String getName() {
        return "points.send.reward";
    }

    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        // Read each time the params are built, so it is the session current at send time.
        params.put("sessionId", MqttManager.getSessionId());
        return params;
    }

    public void onResponse(JsonParams params) {
        DialogController.getInstance().setPendingShow(params);
    }
}
