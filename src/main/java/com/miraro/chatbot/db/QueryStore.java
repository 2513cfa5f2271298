/*
 * Shared SQLite access for the FAQ tables. database() creates a SQLiteOpenHelper for the
 * application context on first use and returns a writable database. Subclasses build Answer lists
 * from faqs with WHERE clauses; each query returns faq_id, question and answer in rowid order, and
 * the single-result queries take the first row or null. The import sources use the same static
 * helper.
 */
package com.miraro.chatbot.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miraro.chatbot.db.model.Answer;
import com.miraro.chatbot.view.ActivityHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * FAQ queries over the SDK's one SQLite database (tables sections and faqs).
 */
public abstract class QueryStore {

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "elva_faq.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // onCreate runs only when the database file does not exist yet; liked starts at 0 for
            // every FAQ.
            db.execSQL("CREATE TABLE sections (section_id TEXT PRIMARY KEY, title TEXT)");
            db.execSQL("CREATE TABLE faqs (faq_id TEXT PRIMARY KEY, section_id TEXT, question TEXT, answer TEXT, liked INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Static, so it is shared by all stores and import sources, and replaced only when the
     * application context changes.
     */
    private static Helper helper;
    private static Context helperContext;

    /** Opened with the host activity's application context; throws without one. */
    static synchronized SQLiteDatabase database() {
        Context context = ActivityHolder.getActivity().getApplicationContext();
        // Compared by identity, so a different context object gets a new helper.
        if (helper == null || helperContext != context) {
            helper = new Helper(context);
            helperContext = context;
        }
        return helper.getWritableDatabase();
    }

    protected QueryStore() {
        // Opens the database at construction, so a missing host activity fails here and not at the
        // first query.
        database();
    }

    protected List<Answer> answers(String where, String... args) {
        List<Answer> result = new ArrayList<Answer>();
        // Only the values are bound; where is inserted as SQL text, so callers pass fixed clauses.
        Cursor c = database().rawQuery("SELECT faq_id, question, answer FROM faqs WHERE " + where + " ORDER BY rowid", args);
        try {
            while (c.moveToNext()) {
                result.add(new Answer(c.getString(0), c.getString(1), c.getString(2)));
            }
        } finally {
            c.close();
        }
        return result;
    }

    private Answer first(List<Answer> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    /** FAQs whose question starts with the text. */
    public List<Answer> queryMatches(String prefix) {
        // Prefix match: "ref" matches "refund policy" but not "my refund"; SQLite LIKE ignores
        // ASCII case by default, and % or _ in the text act as wildcards.
        return answers("question LIKE ? || '%'", prefix);
    }

    /** The FAQ with exactly this question (case ignored). */
    public Answer queryAnswer(String question) {
        // COLLATE NOCASE folds ASCII letters only.
        return first(answers("question = ? COLLATE NOCASE", question));
    }

    /** FAQs whose question contains the text. */
    public List<Answer> queryCategory(String text) {
        // Matches anywhere in the question: "fund" matches "How to refund".
        return answers("question LIKE '%' || ? || '%'", text);
    }

    /** FAQs of a section. */
    public List<Answer> querySubItems(String sectionId) {
        return answers("section_id = ?", sectionId);
    }

    public Answer queryById(String faqId) {
        return first(answers("faq_id = ?", faqId));
    }

    public void updateFlag(boolean liked, String faqId) {
        // Stored as 1 or 0; an unknown faqId updates no row.
        database().execSQL("UPDATE faqs SET liked = ? WHERE faq_id = ?", new Object[]{liked ? 1 : 0, faqId});
    }
}
