// Stand-in for the Facebook SDK's com.facebook.share.widget.ShareDialog: show opens the share
// screen (intent "com.facebook.SHARE", extra "url") for a result; the host's result reaches the
// registered callback through CallbackManager.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private static final int REQUEST_CODE = 64207;

    /**
     * The activity is not kept in this stub, unlike the real dialog.
     */
    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback, data -> new Sharer.Result());
    }

    public static void show(Activity activity, ShareLinkContent content) {
        activity.startActivityForResult(new Intent("com.facebook.SHARE").putExtra("url", String.valueOf(content.getContentUrl())), REQUEST_CODE);
    }
}
