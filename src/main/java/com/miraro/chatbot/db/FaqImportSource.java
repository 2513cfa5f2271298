/*
 * Import source for the faqs table: each JSON object becomes one row, and listing reads faq_id,
 * section_id and question, so a FaqItem's title is the question.
 */
package com.miraro.chatbot.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

/**
 * The FAQs of the FAQ file: a JSON array of {"faqId", "sectionId", "question", "answer"}.
 */
public class FaqImportSource extends ImportSource {

    public FaqImportSource() {
        // The column order matters, because ImportSource reads the columns as id, section id,
        // title.
        super("faqs", "faq_id", "faq_id, section_id, question");
    }

    @Override
    protected void insert(SQLiteDatabase db, JSONObject item) {
        ContentValues values = new ContentValues();
        // optString stores a missing key as empty text instead of failing, and with
        // CONFLICT_REPLACE a later item with the same faqId replaces the earlier one.
        values.put("faq_id", item.optString("faqId"));
        values.put("section_id", item.optString("sectionId"));
        values.put("question", item.optString("question"));
        values.put("answer", item.optString("answer"));
        db.insertWithOnConflict("faqs", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
