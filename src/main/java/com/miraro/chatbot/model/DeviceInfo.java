package com.miraro.chatbot.model;

/**
 * The device id (the SDK's uuid) and the device-info JSON gathered at init.
 */
public class DeviceInfo {
    /**
     * Both start as empty strings, so the getters return non-null until a setter stores null.
     */
    private String deviceId = "";
    private String infoJson = "";

    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getInfoJson() { return infoJson; }
    public void setInfoJson(String infoJson) { this.infoJson = infoJson; }
}
