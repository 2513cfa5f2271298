// Stand-in for the OneSignal SDK's notification extender service and its override settings (the
// NotificationCompat extender). A push the extender does not handle is displayed unchanged.
package com.onesignal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public abstract class NotificationExtenderService extends Service {
    public static class OverrideSettings {
        public NotificationCompat.Extender extender;
    }

    private static final String CHANNEL = "fcm_fallback_notification_channel";
    private static int nextId = 1;
    private OSNotificationReceivedResult current;

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult notification);

    void process(Context context, OSNotificationReceivedResult notification) {
        attachBaseContext(context);
        current = notification;
        if (!onNotificationProcessing(notification)) {
            displayNotification(new OverrideSettings());
        }
    }

    /**
     * Returns nothing here, while OneSignal's displayNotification returns an
     * OSNotificationDisplayedResult; ids here just count up from 1 per process.
     */
    protected void displayNotification(OverrideSettings overrideSettings) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Miscellaneous", NotificationManager.IMPORTANCE_DEFAULT));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(current.payload.getString("title"))
                .setContentText(current.payload.getString("alert"))
                .setAutoCancel(true);
        if (overrideSettings.extender != null) {
            builder.extend(overrideSettings.extender);
        }
        manager.notify(nextId++, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
