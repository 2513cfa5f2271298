/*
 * Intercepts each incoming OneSignal notification, tints it red through a NotificationCompat
 * extender, and displays it itself.
 */
package com.pridelor.videopoker;

import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

public class GameNotificationExtender extends NotificationExtenderService {
    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult notification) {
        OverrideSettings overrideSettings = new OverrideSettings();
        overrideSettings.extender = new NotificationCompat.Extender() {
            @Override
            public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
                return builder.setColor(Color.RED);
            }
        };
        displayNotification(overrideSettings);
        // Returning true marks the notification as handled here, so OneSignal does not also show
        // its own copy.
        return true;
    }
}
