package com.miraro.chatbot.helper;

import com.miraro.chatbot.core.ChatbotSdk;

/**
 * Paths of the downloaded files under the region folder (ChatbotSdk settings).
 */
public class FileUtils {

    /** region/story/name for the story AIML file, region/faq/name for the FAQ AIML file; "" without region or name. */
    public static String resolveFilePath(String fileName, boolean story) {
        String region = ChatbotSdk.getInstance().getSettings().getRegion();
        if (StringUtils.isEmpty(region) || StringUtils.isEmpty(fileName)) {
            return "";
        }
        // The region is joined without a separator, so it must end in one, e.g. "/r/" gives
        // "/r/story/a.aiml".
        return region + (story ? "story/" : "faq/") + fileName;
    }
}
