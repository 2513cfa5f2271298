package com.miraro.chatbot.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

/**
 * The sections of the oper file: a JSON array of {"sectionId", "title"}, kept in file order.
 */
public class CategoryImportSource extends ImportSource {

    public CategoryImportSource() {
        // section_id fills both the id and section columns, so a section's FaqItem has id equal to
        // sectionId.
        super("sections", "section_id", "section_id, section_id, title");
    }

    @Override
    protected void insert(SQLiteDatabase db, JSONObject item) {
        ContentValues values = new ContentValues();
        values.put("section_id", item.optString("sectionId"));
        values.put("title", item.optString("title"));
        // With a duplicate sectionId, the later entry replaces the row and takes a new rowid, so
        // it moves to that later position.
        db.insertWithOnConflict("sections", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
