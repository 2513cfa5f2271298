package com.miraro.chatbot.faq2;

import com.miraro.chatbot.data.ChatConfig;
import com.miraro.chatbot.helper.FileCacheManager;
import com.miraro.chatbot.helper.Prefs;

/**
 * Fetches the FAQ files of the current language unless they are loaded already.
 */
public class LanguageDownloader {
    private static Thread download;

    public static void startDownload() {
        ChatConfig config = ChatConfig.getInstance();
        // getLanguage first: a changed device language resets the FAQ keys.
        config.getLanguage();
        // All three checks must pass; any one missing starts a download.
        if (Prefs.getBoolean("faqIsLoaded") && FileCacheManager.isLoadedKey(config.getFaqDbKey())
                && FileCacheManager.isLoadedKey(config.getFaqDbKeyForm())) {
            ChatState.loaded = true;
            return;
        }
        // No second download thread starts while requesting is true. This class only sets it.
        if (ChatState.requesting) {
            return;
        }
        ChatState.requesting = true;
        download = new Thread(new SwitchLanguageTask(), "SwitchLanguage");
        download.start();
    }

    /** Waits at most millis for the download that startDownload started to end. */
    public static void awaitDownload(long millis) throws InterruptedException {
        // A local copy, so a later startDownload cannot swap the thread during the join.
        Thread thread = download;
        if (thread != null) {
            // Returns after millis even if the download still runs; 0 waits with no limit.
            thread.join(millis);
        }
    }
}
