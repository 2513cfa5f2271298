package com.miraro.chatbot.db;

/**
 * FAQ queries by question text (all shared in QueryStore).
 */
public class FaqQueryStore extends QueryStore {
}
