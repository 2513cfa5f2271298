package com.miraro.chatbot.command.request;

import com.miraro.chatbot.callback.event.SendTextEvent;

/**
 * Sent after the login of a forced reconnect: the player's last line again (imgFlag "1": an image
 * url), with a text event's params and answered like one.
 */
public class InitCommand extends SendTextEvent {
    public InitCommand(String message, String typeStatus, boolean anonymous) {
        super(message, typeStatus, anonymous);
    }

    /**
     * Only the name differs. The params and the handling of the answer are SendTextEvent's.
     */
    @Override
    public String getName() {
        return "init";
    }
}
