// Stand-in for the RxPermissions library's com.tbruyelle.rxpermissions2.RxPermissions (the game
// only creates it for its activity).
package com.tbruyelle.rxpermissions2;

import android.app.Activity;

/**
 * Keeps nothing and offers no request methods, unlike the library's class.
 */
public class RxPermissions {
    public RxPermissions(Activity activity) {
    }
}
