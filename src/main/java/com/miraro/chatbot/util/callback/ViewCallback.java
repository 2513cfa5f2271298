package com.miraro.chatbot.util.callback;

/**
 * A live SDK view that ChatbotSdk.pause() notifies.
 */
public interface ViewCallback {
    /**
     * Called from ChatbotSdk.pause() while the view is live.
     */
    void onPause();
}
