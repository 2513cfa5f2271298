/*
 * Holds the SDK's app-level settings as strings that default to "". Only appId and region can be
 * read back.
 */
package com.miraro.chatbot.model;

/**
 * The settings ChatbotSdk.init stores (as it maps its keys) and the region folder for downloads.
 */
public class AppInfo {
    private String deviceId = "";
    private String secret = "";
    private String appId = "";
    private String packageName = "";
    private String channel = "";
    private String deviceToken = "";
    private String baseUrl = "";
    /**
     * FileUtils appends "story/" or "faq/" directly to this value, so it needs a trailing
     * separator for those paths to land inside the folder; FileCacheManager joins it with File
     * instead.
     */
    private String region = "";

    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public void setSecret(String secret) { this.secret = secret; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public void setChannel(String channel) { this.channel = channel; }
    public void setDeviceToken(String deviceToken) { this.deviceToken = deviceToken; }
    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
    public String getRegion() { return region; }
    public void setRegion(String region) { this.region = region; }
}
