// Stand-in for the OneSignal SDK's received-notification result (obfuscated com.onesignal.ap).
package com.onesignal;

import android.os.Bundle;

public class ap {
    final Bundle payload;

    ap(Bundle payload) {
        this.payload = payload;
    }
}
