// Stand-in for the RxPermissions-style com.permissions.rx.PermissionRequester (the game only
// creates it for its activity).
package com.permissions.rx;

import android.app.Activity;

public class PermissionRequester {
    public PermissionRequester(Activity activity) {
    }
}
