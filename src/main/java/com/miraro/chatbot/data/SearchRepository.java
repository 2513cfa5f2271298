/*
 * Serves search answers from a query store and an import source that are built only while an SDK
 * activity is held, with construction retried through isReady. Reads return null when ChatSdk's
 * enableNotify flag is off or the sources still cannot be built.
 */
package com.miraro.chatbot.data;

import com.miraro.chatbot.sdk.ChatSdk;
import com.miraro.chatbot.db.ImportSource;
import com.miraro.chatbot.db.QueryStore;
import com.miraro.chatbot.db.SearchImportSource;
import com.miraro.chatbot.db.SearchQueryStore;
import com.miraro.chatbot.db.model.Answer;
import com.miraro.chatbot.view.ActivityHolder;

import java.util.List;

import org.json.JSONArray;

public class SearchRepository {

    private QueryStore store;
    private ImportSource importer;
    private boolean ready = false;

    public SearchRepository(){
        ready = initSources();
    }

    /**
     * Exceptions from either constructor are printed and reported as false, so a later isReady
     * call tries again.
     */
    private boolean initSources() {

        try{
            if(ActivityHolder.getSdkActivity() == null){
                return false;
            }

            store = new SearchQueryStore();
            importer = new SearchImportSource();
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    private boolean isReady(){
        if(!ChatSdk.getInstance().enableNotify){
            return false;
        }

        if(!ready){
            ready = initSources();
        }

        if(!ready){
            return false;
        }

        return true;
    }

    public List<Answer> getItems(String category) {
        if(!isReady()){
            return null;
        }

        return store.queryMatches(category);
    }

    public boolean importJson(JSONArray items){
        // Goes straight to the importer with no flag check and no initialization retry; the
        // sources must already have been built.
        return importer.importJson(items);
    }

}
