/*
 * Plain holder of the player's identity and display values, read by ChatFlags.buildLoginParams.
 */
package com.miraro.chatbot.model;

/**
 * The player's values for the chat window, one property per value.
 */
public class ChatSession {
    /**
     * Every field starts as "" rather than null. An empty userId makes the login use the device id
     * instead.
     */
    private String userId = "";
    private String serverId = "";
    private String playerName = "";
    private String avatarUrl = "";
    private String customData = "";
    private String parseId = "";
    private String showConversationFlag = "";
    /**
     * The player's own language. The login map takes its language from ChatConfig, not from here.
     */
    private String language = "";
    private String ticketId = "";

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getServerId() { return serverId; }
    public void setServerId(String serverId) { this.serverId = serverId; }
    public String getPlayerName() { return playerName; }
    public void setPlayerName(String playerName) { this.playerName = playerName; }
    public String getAvatarUrl() { return avatarUrl; }
    public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }
    public String getCustomData() { return customData; }
    public void setCustomData(String customData) { this.customData = customData; }
    public String getParseId() { return parseId; }
    public void setParseId(String parseId) { this.parseId = parseId; }
    public void setShowConversationFlag(String flag) { this.showConversationFlag = flag; }
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }
    public String getTicketId() { return ticketId; }
}
