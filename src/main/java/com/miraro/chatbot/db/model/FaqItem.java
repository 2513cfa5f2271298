package com.miraro.chatbot.db.model;

/**
 * A FAQ (id, its section, question as title) or a section (id = section id, its title).
 */
public class FaqItem {
    private final String id;
    private final String sectionId;
    private final String title;

    /**
     * For a section, id and sectionId hold the same value.
     */
    public FaqItem(String id, String sectionId, String title) {
        this.id = id;
        this.sectionId = sectionId;
        this.title = title;
    }

    public String getId() { return id; }
    public String getSectionId() { return sectionId; }
    public String getTitle() { return title; }
}
