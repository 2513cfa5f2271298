/*
 * Base for the table importers: subclasses supply the table, its id column and the listed columns,
 * and fill one row per JSON object. importJson clears and refills the table in one transaction.
 * items runs a SELECT over the three columns in rowid order; getAll caches its result, while
 * getItems and getItem query again on every call.
 */
package com.miraro.chatbot.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.miraro.chatbot.db.model.FaqItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Imports a downloaded JSON file into its table (replacing the rows) and lists the rows; the list
 * read by getAll() is kept until refresh() or the next import.
 */
public abstract class ImportSource {
    private final String table;
    private final String idColumn;
    private final String select;
    /**
     * Null means not loaded yet; getAll fills it.
     */
    private List<FaqItem> all;

    /** columns: the (id, section id, title) columns of the table. */
    protected ImportSource(String table, String idColumn, String columns) {
        this.table = table;
        this.idColumn = idColumn;
        this.select = "SELECT " + columns + " FROM " + table;
        // Opens the database at construction, so creating a source needs ActivityHolder to hold an
        // activity already.
        QueryStore.database();
    }

    protected abstract void insert(SQLiteDatabase db, JSONObject item);

    public boolean importJson(JSONArray items) {
        SQLiteDatabase db = QueryStore.database();
        db.beginTransaction();
        try {
            // The delete and the inserts share one transaction, so if any item fails,
            // endTransaction runs without setTransactionSuccessful and the old rows stay.
            db.delete(table, null, null);
            for (int i = 0; i < items.length(); i++) {
                insert(db, items.getJSONObject(i));
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            // Any failure, such as an array element that is not an object, is printed and reported
            // as false.
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
            // Runs on success and on failure alike, so the next getAll reads from the table again.
            refresh();
        }
    }

    protected List<FaqItem> items(String where, String... args) {
        List<FaqItem> result = new ArrayList<FaqItem>();
        // The where clause is added as SQL text and only the values are bound; ORDER BY rowid
        // returns the rows in insert order.
        Cursor c = QueryStore.database().rawQuery(select + (where == null ? "" : " WHERE " + where) + " ORDER BY rowid", args);
        try {
            while (c.moveToNext()) {
                result.add(new FaqItem(c.getString(0), c.getString(1), c.getString(2)));
            }
        } finally {
            c.close();
        }
        return result;
    }

    public List<FaqItem> getAll() {
        if (all == null) {
            // The cached list object itself is returned, so a caller's changes to it last until
            // refresh.
            all = items(null);
        }
        return all;
    }

    public List<FaqItem> getItems(String sectionId) {
        return items("section_id = ?", sectionId);
    }

    public FaqItem getItem(String id) {
        List<FaqItem> list = items(idColumn + " = ?", id);
        // Null when no row has this id; at most one can match, because the id column is the
        // table's primary key.
        return list.isEmpty() ? null : list.get(0);
    }

    public void refresh() {
        all = null;
    }
}
