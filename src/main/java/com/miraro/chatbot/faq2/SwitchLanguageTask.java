/*
 * Fetches the FAQ file names for the current app id and language and refreshes the local FAQ,
 * operation and AIML file caches from the returned CDN. `run` resets `ChatState.requesting` and
 * posts the request. An empty reply clears the FAQ cache; any other reply is parsed. Exceptions
 * reaching `run` are printed and not rethrown.
 */
package com.miraro.chatbot.faq2;

import android.text.TextUtils;

import com.miraro.chatbot.data.ChatConfig;
import com.miraro.chatbot.core.ChatbotSdk;
import com.miraro.chatbot.helper.FileCacheManager;
import com.miraro.chatbot.helper.FileUtils;
import com.miraro.chatbot.helper.HttpRequest;
import com.miraro.chatbot.helper.StringUtils;
import com.miraro.chatbot.mqtt.MqttManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SwitchLanguageTask implements Runnable{
    @Override
    public void run() {
        try {
            // Cleared before the request, so it is false even if the request throws.
            ChatState.requesting = false;
            requestAndProcess();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestAndProcess() {
        String response = postSwitchLanRequest();
        System.out.println("Elva SendSwitchLanRequestTask result:" + response);
        // An empty or null reply clears the FAQ cache and resets cache state rather than keeping
        // the old files.
        if (TextUtils.isEmpty(response)) {
            FileCacheManager.clearFaqCache();
            FileCacheManager.resetCacheState();
        } else {
            applyResponse(response);
        }
    }

    private String postSwitchLanRequest() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("appId", ChatbotSdk.getInstance().getSettings().getAppId());
        params.put("lan", ChatConfig.getInstance().getLanguage());
        HttpRequest request = new HttpRequest(getFaqUrl());
        request.setParams(params);
        System.out.println("Elva SendSwitchLanRequestTask setInitReqData:" + ChatbotSdk.getInstance().getSettings().getAppId() + "_" + ChatConfig.getInstance().getLanguage());
        return request.post();
    }

    private String getFaqUrl() {
        String host = MqttManager.getUserToken();
        StringBuilder sb = new StringBuilder();
        sb.append("https://")
                .append(StringUtils.isEmpty(host) ? "chat.service.example" : host)
                .append("/elva/form/GetFaqFileNames");
        return sb.toString();
    }

    private void applyResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            String cdnUrl = json.optString("cdnUrl");
            // A missing `cdnUrl` falls back to the default CDN, so `cdnUrl` is never empty below
            // and the next check depends on `faqAimlFileName` alone.
            cdnUrl = StringUtils.isEmpty(cdnUrl) ? "https://cdn.service.example/Elva" : cdnUrl;
            // Double quotes are stripped from each name, so a value of `"a.json"` with embedded
            // quotes becomes `a.json`. The FAQ name is written to the static
            // `ChatConfig.language`.
            ChatConfig.language = json.optString("faqFileName").replace("\"", "");
            String operFileName = json.optString("OperFileName").replace("\"", "");
            String storyAimlFileName = json.optString("storyAimlFileName").replace("\"", "");
            String faqAimlFileName = json.optString("faqAimlFileName").replace("\"", "");
            String storyPath = FileUtils.resolveFilePath(storyAimlFileName, true);
            String faqPath = FileUtils.resolveFilePath(faqAimlFileName, false);
            System.out.println("Elva SendSwitchLanRequestTask result:" + response);
            if (!StringUtils.isEmpty(cdnUrl) && !StringUtils.isEmpty(faqAimlFileName)) {
                FileCacheManager.saveAimlCache(cdnUrl, faqAimlFileName, storyPath, faqPath);
            }
            FileCacheManager.updateFaqFile(cdnUrl, ChatConfig.language);
            FileCacheManager.updateOperFile(cdnUrl, operFileName);
            // These updates run for every parsed reply, even when names are empty, since
            // `optString` yields an empty string for a missing key.
            FileCacheManager.loadAimlFiles(cdnUrl, storyAimlFileName, storyPath, faqPath);
        } catch (JSONException e) {
            FileCacheManager.clearFaqCache();
            FileCacheManager.resetCacheState();
            e.printStackTrace();
        }
    }
}
