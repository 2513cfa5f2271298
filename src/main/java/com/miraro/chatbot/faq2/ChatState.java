package com.miraro.chatbot.faq2;

/**
 * State of the robot chat: flags, the ids it was set up with, and the player's last text waiting
 * for an answer.
 */
public class ChatState {
    /**
     * The flags are plain static fields outside the lock; only lastText is guarded by it.
     */
    public static boolean active;
    public static boolean sending;
    public static boolean loaded;
    public static boolean requesting;
    public static String appId = "";
    public static String ticketId = "";
    private static String lastText;

    public static synchronized void setup(String appId, String ticketId) {
        ChatState.appId = appId;
        ChatState.ticketId = ticketId;
        // A new setup drops any text left waiting from the previous one.
        lastText = null;
    }

    public static synchronized void reset() {
        active = false;
        sending = false;
        // loaded, requesting and the ids are left as they are.
        lastText = null;
    }

    public static synchronized void setLastText(String text) {
        lastText = text;
    }

    /** The text left by setLastText, cleared as it is taken; null when none waits. */
    public static synchronized String takeLastText() {
        // Taken and cleared under one lock, so a waiting text is handed out once.
        String text = lastText;
        lastText = null;
        return text;
    }
}
