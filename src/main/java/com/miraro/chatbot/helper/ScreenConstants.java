package com.miraro.chatbot.helper;

/**
 * Screen measures of the SDK's windows, in pixels.
 */
public class ScreenConstants {
    // Width taken by the side margins in landscape, left out of the tab strip.
    public static int sideMargin = 120;
}
