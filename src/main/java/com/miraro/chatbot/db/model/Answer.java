/*
 * Immutable FAQ entry built from a faqs row: getText returns the question, and the id is stored
 * but has no getter.
 */
package com.miraro.chatbot.db.model;

/**
 * A FAQ's id, question text and answer.
 */
public class Answer {
    private final String faqId;
    private final String question;
    private final String answer;

    public Answer(String faqId, String question, String answer) {
        this.faqId = faqId;
        this.question = question;
        this.answer = answer;
    }

    public String getText() { return question; }
    public String getAnswer() { return answer; }
}
