/*
 * Wraps a category query store and a category import source behind one readiness check that is
 * retried on later calls until it succeeds. Both are built only while an activity is held. Readers
 * return null, and refresh does nothing, when the SDK's enableVibrate flag is off or the sources
 * still cannot be built.
 */
package com.miraro.chatbot.data;

import com.miraro.chatbot.core.ChatbotSdk;
import com.miraro.chatbot.db.CategoryImportSource;
import com.miraro.chatbot.db.CategoryQueryStore;
import com.miraro.chatbot.db.ImportSource;
import com.miraro.chatbot.db.QueryStore;
import com.miraro.chatbot.db.model.Answer;
import com.miraro.chatbot.db.model.FaqItem;
import com.miraro.chatbot.view.ActivityHolder;

import java.util.List;

import org.json.JSONArray;

public class CategoryRepository {
    private QueryStore primary;
    private ImportSource secondary;
    private boolean ready;

    /**
     * Returns false without building anything when no activity is held. An exception from either
     * constructor is printed and also yields false, so primary may already be set while ready
     * stays false until a later retry succeeds.
     */
    private boolean initializeDataSources() {
        try {
            if (ActivityHolder.getActivity() == null) return false;
            primary = new CategoryQueryStore();
            secondary = new CategoryImportSource();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private boolean isReady() {
        // The flag is checked before any retry, so no initialization is attempted while it is off.
        if (!ChatbotSdk.getInstance().enableVibrate) return false;
        if (!ready) ready = initializeDataSources();
        return ready;
    }

    public CategoryRepository() {
        ready = initializeDataSources();
    }

    public List<FaqItem> getAll() {
        if (!isReady())
            return null;

        return secondary.getAll();
    }

    public List<Answer> getItems(String category) {
        if (!isReady())
            return null;

        return primary.queryMatches(category);
    }

    /**
     * Not gated by the vibrate flag; initialization is retried, and nothing is imported while the
     * sources cannot be built.
     */
    public boolean importJson(JSONArray categories) {
        if (!ready) ready = initializeDataSources();
        return ready && secondary.importJson(categories);
    }

    public Answer getItem(String id) {
        if (!isReady())
            return null;

        return primary.queryAnswer(id);
    }

    public void refresh() {
        if (!isReady())
            return;

        secondary.refresh();
    }
}
