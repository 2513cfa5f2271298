package com.miraro.chatbot.helper;

import com.miraro.chatbot.core.ChatbotSdk;
import com.miraro.chatbot.data.CategoryRepository;
import com.miraro.chatbot.data.ChatConfig;
import com.miraro.chatbot.data.FaqRepository;
import com.miraro.chatbot.faq2.ChatState;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

/**
 * Downloads the language's files from the CDN: the FAQ file and the oper file into the FAQ store,
 * the AIML files under the region folder. faqDbKey, faqDbKeyForm and faqYYDbKey hold the name of
 * the file loaded, so the same file is not fetched twice.
 */
public class FileCacheManager {

    /** A key names a loaded file unless it is empty or "0" (reset). */
    public static boolean isLoadedKey(String key) {
        // null, "" and "0" all give false. Any other name gives true.
        return !StringUtils.isEmpty(key) && !"0".equals(key);
    }

    private static byte[] download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Any status outside 200–299 gives null, just as a network error does.
            if (conn.getResponseCode() / 100 != 2) {
                LogHelper.getInstance().print("Elva download failed " + conn.getResponseCode() + ": " + url);
                return null;
            }
            return HttpRequest.readAll(conn.getInputStream()).getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // This runs on every return path, including the early null returns.
            if (conn != null) conn.disconnect();
        }
    }

    /** Downloads to path, removing the folder's other (stale) files; true when written. */
    private static boolean downloadTo(String url, String path) {
        // The download happens before anything is deleted, so a failed fetch leaves the folder as
        // it was.
        byte[] data = download(url);
        if (data == null) {
            return false;
        }
        File file = new File(path);
        File dir = file.getParentFile();
        // The folder keeps one file only: every file with a different name is deleted, and the
        // target is overwritten in place.
        dir.mkdirs();
        File[] old = dir.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            if (!old[i].getName().equals(file.getName())) old[i].delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static JSONArray downloadJson(String url) {
        try {
            byte[] data = download(url);
            return data == null ? null : new JSONArray(new String(data, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The FAQ AIML file, to faqPath (faqYYDbKey). */
    public static void saveAimlCache(String cdnUrl, String faqAimlFileName, String storyPath, String faqPath) {
        ChatConfig config = ChatConfig.getInstance();
        // The fetch is skipped without a path, or when the key names this file and the file is
        // still on disk. A deleted file is fetched again even when the key matches.
        if (StringUtils.isEmpty(faqPath) || (faqAimlFileName.equals(config.getFaqYYDbKey()) && new File(faqPath).exists())) {
            return;
        }
        if (downloadTo(cdnUrl + "/" + faqAimlFileName, faqPath)) {
            // The key is set only after a successful write, so a failure retries on the next call.
            config.setFaqYYDbKey(faqAimlFileName);
        }
    }

    /** The FAQ file (a JSON array of FAQs) into the FAQ store (faqDbKey). */
    public static void updateFaqFile(String cdnUrl, String faqFileName) {
        ChatConfig config = ChatConfig.getInstance();
        // A file with the same name is never fetched again. Only a new name or resetCacheState
        // brings a refresh.
        if (StringUtils.isEmpty(faqFileName) || faqFileName.equals(config.getFaqDbKey())) {
            return;
        }
        JSONArray faqs = downloadJson(cdnUrl + "/" + faqFileName);
        // The key is recorded only when the import succeeded.
        if (faqs != null && new FaqRepository().importJson(faqs)) {
            config.setFaqDbKey(faqFileName);
        }
    }

    /** The oper file (a JSON array of sections) into the section store (faqDbKeyForm). */
    public static void updateOperFile(String cdnUrl, String operFileName) {
        ChatConfig config = ChatConfig.getInstance();
        if (StringUtils.isEmpty(operFileName) || operFileName.equals(config.getFaqDbKeyForm())) {
            return;
        }
        JSONArray sections = downloadJson(cdnUrl + "/" + operFileName);
        if (sections != null && new CategoryRepository().importJson(sections)) {
            config.setFaqDbKeyForm(operFileName);
        }
    }

    /**
     * The story AIML file, to storyPath unless there already; then the language counts as loaded
     * when the FAQ and oper files are in the store.
     */
    public static void loadAimlFiles(String cdnUrl, String storyAimlFileName, String storyPath, String faqPath) {
        // The story file is fetched only while it is absent. Its outcome does not affect the
        // loaded flag below.
        if (!StringUtils.isEmpty(storyPath) && !new File(storyPath).exists()) {
            downloadTo(cdnUrl + "/" + storyAimlFileName, storyPath);
        }
        ChatConfig config = ChatConfig.getInstance();
        // Only the two store keys decide "loaded"; the AIML files do not count.
        boolean loaded = isLoadedKey(config.getFaqDbKey()) && isLoadedKey(config.getFaqDbKeyForm());
        Prefs.putBoolean("faqIsLoaded", loaded);
        ChatConfig.loaded = loaded;
        ChatState.loaded = loaded;
    }

    /** Empties the FAQ and section stores and deletes the region's AIML files. */
    public static void clearFaqCache() {
        try {
            // Importing an empty array empties a store. If the first import throws, the second is
            // skipped.
            new FaqRepository().importJson(new JSONArray());
            new CategoryRepository().importJson(new JSONArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        String region = ChatbotSdk.getInstance().getSettings().getRegion();
        if (!StringUtils.isEmpty(region)) {
            for (String folder : new String[]{"story", "faq"}) {
                File[] files = new File(region, folder).listFiles();
                for (int i = 0; files != null && i < files.length; i++) files[i].delete();
            }
        }
    }

    /** Resets the three file keys to "0" and the loaded flags, so the next start downloads again. */
    public static void resetCacheState() {
        ChatConfig config = ChatConfig.getInstance();
        config.resetFaqDbKey();
        config.resetFaqYYDbKey();
        config.resetFaqDbKeyForm();
        Prefs.putBoolean("faqIsLoaded", false);
        ChatConfig.loaded = false;
        ChatState.loaded = false;
    }
}
