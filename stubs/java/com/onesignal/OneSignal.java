// Stand-in for the OneSignal SDK's com.onesignal.OneSignal. Once initialised with a context and an
// app id and subscribed (I()), a push handed to deliver() goes to the app's extender service (the
// manifest's service for action "com.onesignal.NotificationExtender"), else it is displayed as is.
package com.onesignal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.List;

public class OneSignal {
    public enum LOG_LEVEL { NONE, VERBOSE }

    private static Context appContext;
    private static String appId;
    private static boolean subscribed;

    /**
     * Does nothing in this stub; OneSignal sets its logcat and on-screen log levels from these.
     */
    public static void setLogLevel(LOG_LEVEL logCat, LOG_LEVEL visual) {
    }

    public static void initWithContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setAppId(String newAppId) {
        appId = newAppId;
    }

    /** Subscribes this device for pushes (obfuscated name). */
    public static void I() {
        subscribed = appContext != null && appId != null;
    }

    /** The push service delivering a push (extras "title", "alert"); false when not subscribed. */
    public static boolean deliver(Bundle push) throws ReflectiveOperationException {
        if (!subscribed) {
            return false;
        }
        Intent intent = new Intent("com.onesignal.NotificationExtender").setPackage(appContext.getPackageName());
        List<ResolveInfo> services = appContext.getPackageManager().queryIntentServices(intent, 0);
        NotificationExtenderService extender = services.isEmpty() ? new NotificationExtenderService() {
            @Override
            protected boolean onNotificationProcessing(OSNotificationReceivedResult notification) {
                return false;
            }
        } : (NotificationExtenderService) Class.forName(services.get(0).serviceInfo.name).getDeclaredConstructor().newInstance();
        extender.process(appContext, new OSNotificationReceivedResult(push));
        return true;
    }
}
