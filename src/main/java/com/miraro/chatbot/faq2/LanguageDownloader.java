package com.miraro.chatbot.faq2;

import com.miraro.chatbot.data.ChatConfig;
import com.miraro.chatbot.helper.FileCacheManager;
import com.miraro.chatbot.helper.Prefs;

/**
 * Fetches the FAQ files of the current language unless they are loaded already.
 */
public class LanguageDownloader {

    public static void startDownload() {
        ChatConfig config = ChatConfig.getInstance();
        // getLanguage first: a changed device language resets the FAQ keys.
        config.getLanguage();
        if (Prefs.getBoolean("faqIsLoaded") && FileCacheManager.isLoadedKey(config.getFaqDbKey())
                && FileCacheManager.isLoadedKey(config.getFaqDbKeyForm())) {
            ChatState.loaded = true;
            return;
        }
        if (ChatState.requesting) {
            return;
        }
        ChatState.requesting = true;
        new Thread(new SwitchLanguageTask(), "SwitchLanguage").start();
    }
}
