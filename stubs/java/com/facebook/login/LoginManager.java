// Stand-in for the Facebook SDK's com.facebook.login.LoginManager. A log-in opens the sign-in
// screen (intent "com.facebook.LOGIN" with extras "permissions", "type", "login_behavior") for a
// result; the host's sign-in result (extras "user_id", "name", "granted", "declined" as string
// lists, or "error") reaches the callback through CallbackManager and makes the token and profile
// current. A further grant for the same user adds to that user's permissions.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
    private static final int REQUEST_CODE = 64206;
    private static LoginManager instance;
    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback, this::signIn);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions, "read");
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions, "publish");
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
    }

    private void logIn(Activity activity, Collection<String> permissions, String type) {
        activity.startActivityForResult(new Intent("com.facebook.LOGIN")
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions))
                .putExtra("type", type).putExtra("login_behavior", loginBehavior.name()), REQUEST_CODE);
    }

    private LoginResult signIn(Intent data) {
        String userId = data.getStringExtra("user_id");
        Set<String> granted = set(data, "granted");
        Set<String> declined = set(data, "declined");
        AccessToken old = AccessToken.getCurrentAccessToken();
        if (old != null && old.getUserId().equals(userId)) {
            granted.addAll(old.getPermissions());
            declined.addAll(old.getDeclinedPermissions());
        }
        declined.removeAll(granted);
        AccessToken token = new AccessToken(userId, granted, declined,
                new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000));
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile(userId, data.getStringExtra("name")));
        return new LoginResult(token);
    }

    private static Set<String> set(Intent data, String key) {
        ArrayList<String> list = data.getStringArrayListExtra(key);
        return list == null ? new HashSet<>() : new HashSet<>(list);
    }
}
