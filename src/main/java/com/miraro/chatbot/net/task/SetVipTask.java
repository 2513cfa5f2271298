/*
 * Posts one SetVip form to the chat service from a background runner. The constructor captures the
 * four values, and run builds the form from them, sends it with HttpRequest.post and writes the
 * raw result to the SDK log. Nothing is returned or retried, so a failed post shows only in that
 * log line.
 */
package com.miraro.chatbot.net.task;

import com.miraro.chatbot.helper.HttpRequest;
import com.miraro.chatbot.helper.LogHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends ChatbotSdk.setVip's three values with the configured app id to the chat service.
 */
public class SetVipTask implements Runnable {
    private final String vipAppId;
    private final String deviceToken;
    private final String uid;
    private final String appId;

    public SetVipTask(String vipAppId, String deviceToken, String uid, String appId) {
        this.vipAppId = vipAppId;
        this.deviceToken = deviceToken;
        this.uid = uid;
        this.appId = appId;
    }

    @Override
    public void run() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("appId", appId);
        params.put("vipAppId", vipAppId);
        params.put("deviceToken", deviceToken);
        params.put("uid", uid);
        HttpRequest request = new HttpRequest(HttpRequest.serviceUrl("SetVip"));
        request.setParams(params);
        LogHelper.getInstance().print("Elva SetVipTask result:" + request.post());
    }
}
