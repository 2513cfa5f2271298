/*
 * Bridges the Facebook Android SDK to a Cocos2d-x game. Static methods called from native code
 * start logins, permission requests, link shares, Graph API calls and app events. SDK results come
 * back through four native methods, each posted to the GL thread with runOnGLThread. The
 * constructor must run first, because every static method reaches the activity through the `_self`
 * instance it stores. Logins and permission requests share one LoginManager callback, so
 * `_tag_per`, set before each request, decides whether a result goes to nativeOnLogin or
 * nativeOnPermission.
 */
package com.pridelor.commonlib;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

public class FacebookAndroid {

    /**
     * Status codes passed to nativeOnLogin. The native side must use the same numbering.
     */
    private static final int FB_LOGIN_SUCCESS           = 0;
    private static final int FB_LOGIN_CANCELLED         = 1;
    private static final int FB_LOGIN_FAILED            = 2;
    private static final int FB_LOGIN_AUTH_FAILED       = 3;
    private static final int FB_LOGIN_ALREADY_LOGIN     = 4;

    /**
     * Status codes for nativeOnPermission. SUCCESS_PARTIAL means at least one requested permission
     * came back declined.
     */
    private static final int FB_REQUEST_PERMISSION_SUCCESS_ALL      = 0;
    private static final int FB_REQUEST_PERMISSION_SUCCESS_PARTIAL  = 1;
    private static final int FB_REQUEST_PERMISSION_CANCELLED        = 2;
    private static final int FB_REQUEST_PERMISSION_FAILED           = 3;


    /**
     * Set only by the constructor. Every static entry point dereferences it, so those methods
     * require an instance to exist first.
     */
    private static FacebookAndroid _self = null;
    private Cocos2dxActivity _activity = null;
    /**
     * Status codes passed to nativeOnShared by the share dialog callbacks.
     */
    private final int FB_SHARE_SUCCESS  = 0;
    private final int FB_SHARE_CANCELLED = 1;
    private final int FB_SHARE_FAILED = 2;
    private static String TAG = "Facebook";
    /**
     * Routes the shared login callback. It is "Login" for logins and "Permission" for permission
     * requests; any other value makes the error, cancel and success handlers report nothing.
     */
    private String _tag_per = "Login";
    /**
     * Permissions named in the latest permission request. On success they are checked one by one
     * against the token's declined set.
     */
    private ArrayList<String> _requestpermissions = new ArrayList<String>();
    /**
     * Number of requested permissions found declined. Each permission request resets it to zero
     * before starting.
     */
    private int Per_num = 0;

    /**
     * Registers login and share callbacks on the given CallbackManager. The activity must pass its
     * activity results to that manager for any of these callbacks to fire.
     */
    public FacebookAndroid(Cocos2dxActivity activity, CallbackManager callbackManager) {
        _self = this;

        _activity = activity;

        // A successful login is not reported right away. getLoginInfo first fetches the user's
        // fields with a me request and then calls loginOnSuccess.
        LoginManager.getInstance().registerCallback(callbackManager ,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        handleLoginResult(loginResult);
                    }

                    public void handleLoginResult(LoginResult loginResult) {
                        AccessToken  accessToken = loginResult.getAccessToken();
                        getLoginInfo(accessToken );
                    }


                    @Override
                    public void onCancel() {
                        loginOnCancel();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        loginOnError(error);
                    }
                });

        // share dialog result callback
        ShareDialog shareDialog = new ShareDialog(_self._activity);
        // Each share outcome reaches native code with a fixed message. For errors, the exception
        // detail goes only to the log.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                handleShareResult(result);
            }

            public void handleShareResult(Sharer.Result Result) {
                Log.d(TAG, "onSuccess: share suc!");
                // The native callback runs on the GL thread so game code receives it on its own
                // thread rather than the SDK's callback thread.
                _self._activity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnShared(FB_SHARE_SUCCESS, "share success");
                    }
                });
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "onCancel: user share cancelled!");
                _self._activity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnShared(FB_SHARE_CANCELLED, "user share cancelled!");
                    }
                });
            }

            @Override
            public void onError(final FacebookException error) {
                Log.d(TAG, "onError: "+error);
                _self._activity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnShared(FB_SHARE_FAILED, "failed");
                    }
                });
            }
        });
    }

    /**
     * Sends the failure to whichever request is pending, as chosen by `_tag_per`. The tag is
     * prefixed to the message, for example "Login:" followed by the exception text.
     */
    private void loginOnError(final FacebookException error) {
        if(_self._tag_per.equals("Login")) {
            Log.d(TAG, "onError: " + error);
            _self._activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeOnLogin(FB_LOGIN_FAILED, _self._tag_per+":"+String.valueOf(error));
                }
            });
        }
        else if (_self._tag_per.equals("Permission"))
        {
            Log.d(TAG, "onError: " + error);
            _self._activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeOnPermission(FB_REQUEST_PERMISSION_FAILED, _self._tag_per+":"+String.valueOf(error));
                }
            });
        }
    }

    /**
     * Cancellation is reported as FB_LOGIN_CANCELLED or FB_REQUEST_PERMISSION_CANCELLED, depending
     * on the pending request type.
     */
    private void loginOnCancel() {
        if (_self._tag_per.equals("Login")) {
            Log.d(TAG, "onCancel: user login cancelled!");
            _self._activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeOnLogin(FB_LOGIN_CANCELLED, "onCancel: user login cancelled!");
                }
            });
        } else if (_self._tag_per.equals("Permission")) {
            _self._activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeOnPermission(FB_REQUEST_PERMISSION_CANCELLED, "premission cancelled");
                }
            });
        }
    }

    /**
     * Reports success for the pending request. For a login, any declined permission turns the
     * result into FB_LOGIN_AUTH_FAILED, but the user JSON is still passed along.
     */
    private void loginOnSuccess(final String userJson) {
        if (_self._tag_per.equals("Login")) {
            Log.d(TAG, "onSuccess: login suc!");
            _self._activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // The declined set is read from the current token when the runnable executes
                    // on the GL thread, not when the callback fires.
                    if(AccessToken.getCurrentAccessToken().getDeclinedPermissions().isEmpty()) {
                        nativeOnLogin(FB_LOGIN_SUCCESS, userJson);
                    }
                    else
                    {
                        nativeOnLogin(FB_LOGIN_AUTH_FAILED, userJson);
                    }

                }
            });
        } else if (_self._tag_per.equals("Permission")) {
            Log.d(TAG, "onSuccess: permission suc!");
            _self._activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {

                    // Counts how many requested permissions were declined. For example, requesting
                    // email and user_friends with user_friends declined leaves Per_num at 1, which
                    // gives SUCCESS_PARTIAL.
                    Set<String> _declinedlist = AccessToken.getCurrentAccessToken().getDeclinedPermissions();

                    for (int i = 0; i < _requestpermissions.size(); i++) {
                        String value = _requestpermissions.get(i);

                        if (_declinedlist.contains(value)) {
                            _self.Per_num = _self.Per_num + 1;
                        }
                    }

                    if (_self.Per_num == 0) {
                        nativeOnPermission(FB_REQUEST_PERMISSION_SUCCESS_ALL, "onSuccess: permission suc");
                    } else
                        nativeOnPermission(FB_REQUEST_PERMISSION_SUCCESS_PARTIAL, " permission auth failed success");
                }
            });
        }
    }


    /**
     * Logged in means a current token exists and has not expired. A token with declined
     * permissions still counts as logged in.
     */
    public static boolean isLoggedIn() {
        Log.d(TAG, "isLoggerIn" +
                (AccessToken.getCurrentAccessToken() != null &&
                        !AccessToken.getCurrentAccessToken().isExpired()));
        return (AccessToken.getCurrentAccessToken() != null &&
                !AccessToken.getCurrentAccessToken().isExpired());
    }

    /**
     * Sets the route to "Login" before the check. If a valid token already exists, it reports
     * FB_LOGIN_ALREADY_LOGIN and starts no login.
     */
    public static void logInWithReadPermissions(Object[] permissions) {
        _self._tag_per = "Login";


        if (isLoggedIn()) {_self._activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnLogin(FB_LOGIN_ALREADY_LOGIN, "alredy login");
            }
        });
            return;
        }

        final ArrayList<String> perms = new ArrayList();
        // Permissions arrive from native code as generic objects and are converted with toString.
        for (int i = 0; i < permissions.length; i++) {
            perms.add(permissions[i].toString());
        }


        // The SDK login is started from a GL-thread runnable. Its result arrives through the
        // callbacks registered in the constructor.
        _self._activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                LoginManager.getInstance().logInWithReadPermissions(_self._activity, perms);
            }
        });
    }

    /**
     * Same flow as logInWithReadPermissions, except LoginManager is asked for publish permissions.
     */
    public static void logInWithPublishPermissions(Object[] permissions) {
        _self._tag_per = "Login";
        if (isLoggedIn()) {
            _self._activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeOnLogin(FB_LOGIN_ALREADY_LOGIN, "alredy login");
                }
            });
            return;
        }

        final ArrayList<String> perms = new ArrayList<String>();
        for (int i = 0 ; i < permissions.length ; i++) {
            perms.add(permissions[i].toString());
        }

        _self._activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                LoginManager.getInstance().logInWithPublishPermissions(_self._activity, perms);
            }
        });
    }

    /**
     * Logout runs on the UI thread. No native callback reports that it finished.
     */
    public static void logout() {
        _self._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginManager.getInstance().logOut();
            }
        });
    }

    /**
     * Builds link content from url alone and shows the share dialog on the UI thread.
     */
    public static void shareLink(final String url, int shareType) {
        _self._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(url))
                        .build();
                ShareDialog.show(_self._activity, content);
            }
        });
    }

    /**
     * Returns the permissions granted to the current token, or an empty array when not logged in.
     */
    public static Object[] getPermissions() {
        if (!isLoggedIn()) { return new Object[0]; }
        return AccessToken.getCurrentAccessToken().getPermissions().toArray();
    }

    /**
     * Currency.getInstance throws IllegalArgumentException for a code that is not ISO 4217, such
     * as "XYZ". BigDecimal.valueOf uses the double's shortest string form, so 0.99 stays 0.99
     * rather than a long binary expansion.
     */
    public static void logPurchase(final double value, final String currencyContext) {
        final Currency currency = Currency.getInstance(currencyContext);
        final BigDecimal bigValue = BigDecimal.valueOf(value);
        AppEventsLogger.newLogger(_self._activity).logPurchase(bigValue, currency);
    }


    /**
     * Maps 0 through 3 to SDK login behaviours; any other value leaves the current behaviour
     * unchanged. The setting affects only logins started afterwards.
     */
    public static void loginBehavior (int Behavior)
    {

        switch(Behavior) {
            case 0:
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);

                break;

            case 1:
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
                break;

            case 2:
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.DEVICE_AUTH);
                break;

            case 3:
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);
                break;
        }



    }

    /**
     * Logs a named app event carrying a numeric value, using a new logger bound to the activity.
     */
    public static void logEvent(String eventname, double value)
    {
        AppEventsLogger logger = AppEventsLogger.newLogger(_self._activity);
        logger.logEvent(eventname,value);

    }

    public static boolean hasPermission(String Per) {
        if (!isLoggedIn()) { return false; }
        return AccessToken.getCurrentAccessToken().getPermissions().contains(Per);
    }

    /**
     * Returns true only when logged in and every listed permission is granted. An empty array
     * returns true whenever the user is logged in.
     */
    public static boolean hasPermission(Object[] pers) {
        if (!isLoggedIn()) { return false; }
        ArrayList<String> perms = new ArrayList<String>();
        for (int i = 0 ; i < pers.length ; i++) {
            perms.add(pers[i].toString());
        }
        Iterator<String> itr = perms.iterator();
        String per = "";
        while (itr.hasNext()) {
            per = itr.next();
            if (!hasPermission(per)) { return false; }
        }
        return true;
    }

    /**
     * A permission request reuses the LoginManager login flow, so its result arrives in the
     * constructor's callbacks under the "Permission" route. Unlike the login methods, it neither
     * checks isLoggedIn nor posts to another thread.
     */
    public static void requestPublisPermission(Object[] permissions)
    {

        _self._tag_per = "Permission";

        // Clears the previous request's count and list so loginOnSuccess evaluates only this
        // request.
        _self.Per_num = 0;
        _self._requestpermissions.clear();
        final ArrayList<String> perms = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            perms.add(permissions[i].toString());
            _self._requestpermissions.add(permissions[i].toString());
        }

        LoginManager.getInstance().logInWithPublishPermissions(_self._activity, perms);
    }

    /**
     * Read-permission counterpart of requestPublisPermission, with the same state reset and the
     * same routing.
     */
    public static void requestReadPermission(Object[] permissions)
    {

        _self._tag_per = "Permission";

        _self.Per_num = 0;
        _self._requestpermissions.clear();

        final ArrayList<String> perms = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            perms.add(permissions[i].toString());
            _self._requestpermissions.add(permissions[i].toString());
        }


        LoginManager.getInstance().logInWithReadPermissions(_self._activity, perms);
    }

    /**
     * Reads the SDK's current Profile. Returns an empty string when no profile is current.
     */
    public static String getUserID() {
        String ID = "";
        if(Profile.getCurrentProfile() != null)
        {
            Profile _profile = Profile.getCurrentProfile();
            ID = _profile.getId();
            Log.d(TAG, "getUserID: " + ID);
        }
        return ID;
    }

    /**
     * Returns an empty string when no profile is current, otherwise the profile name.
     */
    public static String getUserName() {
        String name = "";
        if(Profile.getCurrentProfile() != null)
        {
            Profile _profile = Profile.getCurrentProfile();
            name = _profile .getName();
            Log.d(TAG, "getUserName: "+ name);
        }

        return name;
    }

    /**
     * Passes width and height to the profile's picture URI. Returns an empty string when no
     * profile is current.
     */
    public static String getUserPhotoUrl(int width, int height, int dimension) {
        String Url = "";
        if(Profile.getCurrentProfile() != null)
        {
            Profile _profile = Profile.getCurrentProfile();
            Url = _profile.getProfilePictureUri(width,height).toString();
            Log.d(TAG, "getUserUrl: "+ Url);
        }


        return Url;
    }


    /**
     * Issues an asynchronous Graph request for pathName with the current token. When not logged in
     * it returns without a request, so native code receives no nativeOnAPI call for that tag.
     */
    public static void api(final String pathName, String requestMethod, HashMap<String, String> params, final String tag ) {
        if (!isLoggedIn()) { return ;}
        AccessToken _token = AccessToken.getCurrentAccessToken();
        pathName.equals("me");

        GraphRequest request = GraphRequest.newGraphPathRequest(
                _token,
                pathName,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                    /* handle the result */

                        final JSONObject result = response.getJSONObject();
                        // With a JSON body, its text is sent to native code. Otherwise the
                        // response's error text is sent under the same tag, so native code must
                        // tell success from failure by the content.
                        if(result != null) {
                            _self._activity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    String dString = result.toString();
                                    nativeOnAPI(tag, dString);
                                }
                            });
                        }
                        else
                        {
                            final String error = response.getError().toString();
                            _self._activity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {

                                    nativeOnAPI(tag, error);
                                }
                            });
                        }

                    }
                }

        );

        // Each entry in params becomes a string request parameter. An empty map leaves the
        // request's parameters untouched.
        if(!params.isEmpty()) {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> entry : params.entrySet())
                bundle.putString(entry.getKey().toString(),entry.getValue().toString());
            request.setParameters(bundle);

        }

        // Any method string other than GET, POST or DELETE leaves the request's default HTTP
        // method in place.
        if(requestMethod.equals("GET"))
        {
            request.setHttpMethod(HttpMethod.GET);
        }
        else if(requestMethod.equals("POST"))
        {
            request.setHttpMethod(HttpMethod.POST);
        }
        else if(requestMethod.equals("DELETE"))
        {
            request.setHttpMethod(HttpMethod.DELETE);
        }

        // The same tag is stored on the request and echoed to nativeOnAPI, letting native code
        // match responses to calls.
        request.setTag(tag);
        request.executeAsync();

    }



    /**
     * Fetches the user's fields after a login; the resulting JSON string is what loginOnSuccess
     * hands to native code. If the me request returns no object, its error goes to loginOnError.
     */
    public void getLoginInfo(AccessToken accessToken)
    {
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {
                        // A non-null object is serialised whole and sent as the login payload; the
                        // individual fields read here are not passed on separately.
                        if(object != null) {
                            String UserID = object.optString("id");
                            String UserName = object.optString("name");
                            String UserGender = object.optString("gender");
                            String UserEmail = object.optString("email");

                            String UserUrl = object.optJSONObject("picture").optJSONObject("data").optString("url");
                            String Userlocale = object.optString("locale");

                            String data = object.toString();
                            loginOnSuccess(data);
                        } else {
                            // The response error is wrapped in a FacebookException so a failed me
                            // request takes the same tagged error path as an SDK login failure.
                            loginOnError(new FacebookException(String.valueOf(response.getError())));
                        }
                    }

                });

            Bundle parameters = new Bundle();
            // The me request returns only the fields listed here, so the JSON given to native code
            // holds at most these.
            parameters.putString("fields", "id,name,email,picture,locale,age_range");
            request.setParameters(parameters);
            request.executeAsync();
    }


    /**
     * Implemented on the native side. Every call to these four methods is made from a runnable
     * posted to the GL thread.
     */
    private static native void nativeOnLogin(int status, String extra);
    private static native void nativeOnShared(int status, String extra);
    private static native void nativeOnAPI(String tag, String data);
    private static native void nativeOnPermission(int code, String message);
}
