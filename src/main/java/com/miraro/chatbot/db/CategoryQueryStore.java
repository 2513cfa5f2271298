package com.miraro.chatbot.db;

import com.miraro.chatbot.db.model.Answer;

import java.util.List;

/**
 * Queries by section: the FAQs of a section, and a FAQ by its id.
 */
public class CategoryQueryStore extends QueryStore {

    @Override
    public List<Answer> queryMatches(String sectionId) {
        return querySubItems(sectionId);
    }

    @Override
    public Answer queryAnswer(String faqId) {
        return queryById(faqId);
    }
}
