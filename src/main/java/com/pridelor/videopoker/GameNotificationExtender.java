package com.pridelor.videopoker;

import androidx.core.app.NotificationCompat;

import com.onesignal.ap;
import com.onesignal.v;

import java.math.BigInteger;

public class GameNotificationExtender extends v {
    @Override
    protected boolean onNotificationProcessing(ap notification) {
        v.a_2 overrideSettings = new v.a_2();
        overrideSettings.a = new NotificationCompat.Extender() {
            @Override
            public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
                // BigInteger is used because this value exceeds Integer.MAX_VALUE; intValue keeps
                // the low 32 bits, giving a negative int.
                return builder.setColor(new BigInteger("FFFF0000", 16).intValue());
            }
        };
        displayNotification(overrideSettings);
        // Returning true reports the notification as handled here.
        return true;
    }
}
