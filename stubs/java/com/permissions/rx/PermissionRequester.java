// Stand-in for the RxPermissions-style com.permissions.rx.PermissionRequester: bound to the
// activity it asks permissions for (the game only creates it).
package com.permissions.rx;

import android.app.Activity;

public class PermissionRequester {
    private final Activity activity;

    public PermissionRequester(Activity activity) {
        this.activity = activity;
    }
}
