package com.miraro.chatbot.model;

/**
 * Listener a host may register on ChatbotSdk.
 */
public interface ChatListener {
}
