// Stand-in for the OneSignal SDK's received-notification result.
package com.onesignal;

import android.os.Bundle;

public class OSNotificationReceivedResult {
    /**
     * A raw Bundle here; OneSignal's result holds an OSNotificationPayload.
     */
    final Bundle payload;

    OSNotificationReceivedResult(Bundle payload) {
        this.payload = payload;
    }
}
