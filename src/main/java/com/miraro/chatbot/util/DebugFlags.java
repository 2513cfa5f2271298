package com.miraro.chatbot.util;

/**
 * Debug switches of the SDK.
 */
public class DebugFlags {
    /**
     * Off by default; one static switch for the whole process.
     */
    public static boolean enabled = false;
}
