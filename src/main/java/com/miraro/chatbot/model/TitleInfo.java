package com.miraro.chatbot.model;

/**
 * The chat window's title: a set title (may be null) and the default shown otherwise.
 */
public class TitleInfo {
    private String title;
    /**
     * Neither field has a setter here; title starts null.
     */
    private String defaultTitle = "Customer Service";

    public String getTitle() { return title; }
    public String getDefaultTitle() { return defaultTitle; }
}
