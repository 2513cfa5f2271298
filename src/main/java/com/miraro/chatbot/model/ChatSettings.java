/*
 * Mutable row bean, filled from a message map by StringUtils.buildMessage and flattened back to
 * maps by StringUtils.toSerializable.
 */
package com.miraro.chatbot.model;

/**
 * One chat message row: text or image, sender, talk type (0 player, 1 bot/agent), row type
 * (10 = an agent joined), state (1 pending, 2 sent, 3 failed), ids, timestamp, level/status/priority.
 */
public class ChatSettings {
    private String message = "";
    private boolean image;
    private String senderName = "";
    private String avatarUrl = "";
    /**
     * Defaults to 0, so a row left unset counts as the player's.
     */
    private int talkType;
    private int messageType;
    /**
     * Starts at 0, outside 1 to 3, until buildMessage sets 1 for player rows and 2 for all others.
     */
    private int state;
    /**
     * "" by default; buildMessage always fills it, using a UUID when the message map has no id.
     */
    private String messageId = "";
    private String sessionId = "";
    /**
     * ChatFlags.markSent hands the fragment a session id and key when the server acknowledges
     * lines.
     */
    private String sessionKey = "";
    private int serverFlag;
    private String timeStamp = "";
    /**
     * level, status and priority have getters only here, and toSerializable copies them into
     * callback maps.
     */
    private int level;
    private int status;
    private int priority;

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public boolean isImage() { return image; }
    public void setImage(boolean image) { this.image = image; }
    public String getSenderName() { return senderName; }
    public void setSenderName(String senderName) { this.senderName = senderName; }
    public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }
    public int getTalkType() { return talkType; }
    public void setTalkType(int talkType) { this.talkType = talkType; }
    public int getMessageType() { return messageType; }
    public void setMessageType(int messageType) { this.messageType = messageType; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public String getSessionKey() { return sessionKey; }
    public void setSessionKey(String sessionKey) { this.sessionKey = sessionKey; }
    public void setServerFlag(int serverFlag) { this.serverFlag = serverFlag; }
    public String getTimeStamp() { return timeStamp; }
    public void setTimeStamp(String timeStamp) { this.timeStamp = timeStamp; }
    public int getLevel() { return level; }
    public int getStatus() { return status; }
    public int getPriority() { return priority; }
}
