package com.miraro.chatbot.command.request;

import com.miraro.chatbot.callback.SdkCallback;
import com.miraro.chatbot.faq.ChatFragment;
import com.miraro.chatbot.helper.ChatFlags;
import com.miraro.chatbot.mqtt.JsonParams;
import com.miraro.chatbot.mqtt.MqttManager;
import com.miraro.chatbot.view.ActivityHolder;

import java.util.Map;

/**
 * Logs the player in to the chat server; the answer gives the session id and whether rewards are
 * on, and the window's input comes back.
 */
public class LoginCommand implements SdkCallback {
    private final Map<String, Object> params;

    public LoginCommand(Map<String, Object> params) {
        this.params = params;
    }

    public String getName() {
        return "login";
    }

    public Map<String, Object> getParams() {
        // Sent exactly as given, with no sessionId added; the session id comes from this command's
        // answer.
        return params;
    }

    public void onResponse(JsonParams params) {
        String sessionId = params.getString("sessionId");
        // A missing session id is stored as an empty string, never null.
        MqttManager.setSessionId(sessionId == null ? "" : sessionId);
        Integer reward = params.getInt("reward");
        // Rewards are on only for reward exactly 1; a missing or other value turns them off.
        MqttManager.setRewardEnabled(reward != null && reward == 1);
        ChatFlags.setSessionFlag(true);
        ChatFragment chatFragment = ActivityHolder.getChatFragment();
        // The session state is stored even when no chat page is open.
        if (chatFragment != null) {
            chatFragment.setFragmentState(true);
        }
    }
}
