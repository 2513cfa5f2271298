// Stand-in for the OneSignal SDK's notification extender service (obfuscated com.onesignal.v) and
// its override settings (v.a_2, field a: the NotificationCompat extender). A push the extender
// does not handle is displayed unchanged.
package com.onesignal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public abstract class v extends Service {
    public static class a_2 {
        public NotificationCompat.Extender a;
    }

    private static final String CHANNEL = "fcm_fallback_notification_channel";
    private static int nextId = 1;
    private ap current;

    protected abstract boolean onNotificationProcessing(ap notification);

    void process(Context context, ap notification) {
        attachBaseContext(context);
        current = notification;
        if (!onNotificationProcessing(notification)) {
            displayNotification(new a_2());
        }
    }

    protected void displayNotification(a_2 overrideSettings) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Miscellaneous", NotificationManager.IMPORTANCE_DEFAULT));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(current.payload.getString("title"))
                .setContentText(current.payload.getString("alert"))
                .setAutoCancel(true);
        if (overrideSettings.a != null) {
            builder.extend(overrideSettings.a);
        }
        manager.notify(nextId++, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
