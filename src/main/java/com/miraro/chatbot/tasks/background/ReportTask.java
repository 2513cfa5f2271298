/*
 * Sends one Report form to the chat service with the app id, device id, language and device-info
 * JSON, and logs the raw reply. Each value is read from the SDK singletons when run executes, not
 * when the task is built, so it reports whatever they hold at that moment.
 */
package com.miraro.chatbot.tasks.background;

import com.miraro.chatbot.core.ChatbotSdk;
import com.miraro.chatbot.data.ChatConfig;
import com.miraro.chatbot.helper.HttpRequest;
import com.miraro.chatbot.helper.LogHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the player's app id, device id, language and device info to the chat service.
 */
public class ReportTask implements Runnable {
    @Override
    public void run() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("appId", ChatbotSdk.getInstance().getSettings().getAppId());
        params.put("uid", ChatbotSdk.getInstance().getDeviceInfo().getDeviceId());
        params.put("lan", ChatConfig.getInstance().getLanguage());
        params.put("deviceInfo", ChatbotSdk.getInstance().getDeviceInfo().getInfoJson());
        HttpRequest request = new HttpRequest(HttpRequest.serviceUrl("Report"));
        request.setParams(params);
        LogHelper.getInstance().print("Elva ReportTask result:" + request.post());
    }
}
