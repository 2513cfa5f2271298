/*
 * Serves FAQ lookups from a query store and an import source that are built only while an activity
 * is held, with construction retried on later calls. Reads go through isReady, which also requires
 * the SDK's enableSound flag, and return null otherwise. Whole FAQ items come from the import
 * source, while category, sub-item, search and answer lookups and the like flag go to the query
 * store.
 */
package com.miraro.chatbot.data;

import com.miraro.chatbot.core.ChatbotSdk;
import com.miraro.chatbot.db.FaqImportSource;
import com.miraro.chatbot.db.FaqQueryStore;
import com.miraro.chatbot.db.ImportSource;
import com.miraro.chatbot.db.QueryStore;
import com.miraro.chatbot.db.model.Answer;
import com.miraro.chatbot.db.model.FaqItem;
import com.miraro.chatbot.view.ActivityHolder;

import java.util.List;

import org.json.JSONArray;

public class FaqRepository {

    private QueryStore store;
    private ImportSource importer;
    private boolean ready = false;

    public FaqRepository(){
        ready = initSources();
    }

    /**
     * Exceptions from either constructor are printed and reported as false; a store built before
     * the importer failed is kept, but it is not used until a later retry succeeds.
     */
    private boolean initSources() {

        try{
            if(ActivityHolder.getActivity() == null){
                return false;
            }

            store = new FaqQueryStore();
            importer = new FaqImportSource();
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The sound flag is checked first, so no initialization retry happens while it is off.
     */
    private boolean isReady(){
        if(!ChatbotSdk.getInstance().enableSound){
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

    public List<FaqItem> getAll() {
        
        if(!isReady()){
            return null;
        }

        return importer.getAll();
    }

    public List<FaqItem> getItems(String groupId) {

        if(!isReady()){
            return null;
        }

        return importer.getItems(groupId);
    }

    public FaqItem getItem(String faqId) {

        if(!isReady()){
            return null;
        }

        return importer.getItem(faqId);
    }

    public List<Answer> getCategoryItems(String cateContent) {

        if(!isReady()){
            return null;
        }

        return store.queryCategory(cateContent);
    }

    public List<Answer> getSubItems(String cateContent) {

        if(!isReady()){
            return null;
        }

        return store.querySubItems(cateContent);
    }

    public List<Answer> searchFaqs(String prefix) {

        if(!isReady()){
            return null;
        }

        return store.queryMatches(prefix);
    }

    public Answer getAnswerByQuestion(String question) {

        if(!isReady()){
            return null;
        }

        return store.queryAnswer(question);
    }

    public Answer getAnswerByFAQId(String faqId) {

        if(!isReady()){
            return null;
        }

        return store.queryById(faqId);
    }

    /**
     * Unlike the readers, this and importJson skip the sound flag; they retry initialization and do
     * nothing while the data sources cannot be built.
     */
    public void starFAQ(String faqId, boolean liked) {
        if(!ready){
            ready = initSources();
        }
        if(ready){
            // The like state is passed before the id, the reverse of this method's own parameter
            // order.
            store.updateFlag(liked, faqId);
        }
    }

    public boolean importJson(JSONArray data){
        if(!ready){
            ready = initSources();
        }
        return ready && importer.importJson(data);
    }
}
