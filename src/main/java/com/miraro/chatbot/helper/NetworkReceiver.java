package com.miraro.chatbot.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miraro.chatbot.mqtt.MqttManager;
import com.miraro.chatbot.view.ActivityHolder;

/**
 * Watches connectivity; when the network comes back after being lost, the open chat reconnects.
 */
public class NetworkReceiver extends BroadcastReceiver {
    /**
     * Set while offline. A reconnect happens only on the change from offline to online, so
     * repeated online broadcasts do nothing. isNetworkAvailable also reports false when no
     * activity is held.
     */
    private boolean lost;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!StringUtils.isNetworkAvailable()) {
            lost = true;
        } else if (lost) {
            lost = false;
            if (ActivityHolder.getChatFragment() != null) {
                MqttManager.getInstance().forceConnect(true);
            }
        }
    }
}
