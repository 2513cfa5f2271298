/*
 * Exercises the Facebook bridge: login, permission and share calls open a screen that the test
 * answers through Launch.answer. Each result must reach the native side as one call whose first
 * argument is a status code, read back from NativeSide by name, usually the newest call. The login
 * codes seen here are 0 success, 1 cancel, 2 error, 3 declined publish permission and 4 already
 * logged in. The permission codes are 0 success, 1 declined, 2 cancel and 3 error. Each test
 * starts from a fresh launch and a logged-out login manager.
 */
package gametest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.pridelor.commonlib.FacebookAndroid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import nativeside.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * Profile JSON the native side receives on a successful login; the escaped slashes in the
     * picture URL are part of the expected string.
     */
    private static final String ME = "{\"id\":\"1001\",\"name\":\"Ann\",\"picture\":{\"data\":{\"url\":"
            + "\"https:\\/\\/graph.facebook.com\\/1001\\/picture?width=50&height=50\"}}}";

    /** The sign-in screen's answer for user 1001. */
    private static Intent signIn(List<String> granted, List<String> declined) {
        // The lists are copied into ArrayLists because putStringArrayListExtra accepts an
        // ArrayList, not any List.
        return new Intent().putExtra("user_id", "1001").putExtra("name", "Ann")
                .putStringArrayListExtra("granted", new ArrayList<>(granted))
                .putStringArrayListExtra("declined", new ArrayList<>(declined));
    }

    private static Intent error(String message) {
        return new Intent().putExtra("error", message);
    }

    /**
     * Returns null instead of throwing when no call of that name was made, so a failing assertion
     * shows null.
     */
    private static String last(String name) {
        List<String> calls = NativeSide.named(name);
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    @Before
    public void start() {
        Launch.start();
        // Logging out here stops a session left by an earlier test from turning the first login
        // into the already-logged-in case.
        LoginManager.getInstance().logOut();
    }

    @Test
    public void logInOutWithReadAndPublishPermissions() {
        FacebookAndroid.logInWithReadPermissions(new Object[] {"public_profile", "email"});
        Launch.idle();
        // The returned screen intent shows what was asked for: the requested permissions in order
        // and the type read or publish.
        Intent screen = Launch.answer(Activity.RESULT_OK, signIn(List.of("public_profile", "email"), List.of()));
        assertEquals(List.of("public_profile", "email"), screen.getStringArrayListExtra("permissions"));
        assertEquals("read", screen.getStringExtra("type"));
        assertEquals("nativeOnLogin(0, " + ME + ")", last("nativeOnLogin"));
        assertEquals("1001", FacebookAndroid.getUserID());
        assertEquals("Ann", FacebookAndroid.getUserName());
        // Width and height come from the arguments, 100 and 80 here, replacing the 50 by 50 in the
        // profile JSON.
        assertEquals("https://graph.facebook.com/1001/picture?width=100&height=80", FacebookAndroid.getUserPhotoUrl(100, 80, 0));

        FacebookAndroid.logInWithPublishPermissions(new Object[] {"publish_actions"});
        Launch.idle();
        // A publish login while already signed in reports code 4 without opening a screen, so
        // nothing is answered here.
        assertEquals("nativeOnLogin(4, alredy login)", last("nativeOnLogin"));
        FacebookAndroid.logout();
        assertFalse(FacebookAndroid.isLoggedIn());
        assertEquals("", FacebookAndroid.getUserID());

        FacebookAndroid.logInWithPublishPermissions(new Object[] {"publish_actions"});
        Launch.idle();
        // Granting public_profile while declining publish_actions still signs the user in, but
        // reports code 3 together with the profile.
        screen = Launch.answer(Activity.RESULT_OK, signIn(List.of("public_profile"), List.of("publish_actions")));
        assertEquals("publish", screen.getStringExtra("type"));
        assertEquals("nativeOnLogin(3, " + ME + ")", last("nativeOnLogin"));

        FacebookAndroid.logout();
        FacebookAndroid.logInWithReadPermissions(new Object[] {"email"});
        Launch.idle();
        // A cancelled screen with no data intent is reported as code 1.
        Launch.answer(Activity.RESULT_CANCELED, null);
        assertEquals("nativeOnLogin(1, onCancel: user login cancelled!)", last("nativeOnLogin"));
        FacebookAndroid.logInWithReadPermissions(new Object[] {"email"});
        Launch.idle();
        // An error extra becomes a FacebookException whose message reaches the native side with
        // code 2, and the user stays logged out.
        Launch.answer(Activity.RESULT_OK, error("network down"));
        assertEquals("nativeOnLogin(2, Login:com.facebook.FacebookException: network down)", last("nativeOnLogin"));
        assertFalse(FacebookAndroid.isLoggedIn());

        // signed in, but the token is revoked before the profile request is answered
        FacebookAndroid.logInWithReadPermissions(new Object[] {"email"});
        Launch.idle();
        ShadowActivity activity = shadowOf(Launch.controller.get());
        // The result is delivered by hand without idling, so the logout below runs before the
        // profile request. That request then fails as code 2 with the invalid-token message.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, signIn(List.of("email"), List.of()));
        LoginManager.getInstance().logOut();
        Launch.idle();
        assertTrue(last("nativeOnLogin"), last("nativeOnLogin").matches("nativeOnLogin\\(2, Login:.*Invalid OAuth access token\\.\\)"));
    }

    @Test
    public void permissionRequestsCountOnlyTheirOwnNames() {
        assertEquals(0, FacebookAndroid.getPermissions().length);
        assertFalse(FacebookAndroid.hasPermission("public_profile"));
        FacebookAndroid.logInWithReadPermissions(new Object[] {"public_profile"});
        Launch.idle();
        Launch.answer(Activity.RESULT_OK, signIn(List.of("public_profile"), List.of()));
        assertArrayEquals(new Object[] {"public_profile"}, FacebookAndroid.getPermissions());
        assertTrue(FacebookAndroid.hasPermission("public_profile"));
        // The array form is true only when every listed permission is granted; email is still
        // missing here.
        assertFalse(FacebookAndroid.hasPermission(new Object[] {"public_profile", "email"}));

        FacebookAndroid.requestReadPermission(new Object[] {"user_friends"});
        Launch.answer(Activity.RESULT_OK, signIn(List.of(), List.of("user_friends")));
        // A declined permission is reported as code 1; the message, double space included, is
        // matched exactly.
        assertEquals("nativeOnPermission(1,  permission auth failed success)", last("nativeOnPermission"));
        // user_friends stays declined, but this request did not ask for it: a whole grant
        FacebookAndroid.requestReadPermission(new Object[] {"email"});
        Launch.answer(Activity.RESULT_OK, signIn(List.of("email"), List.of()));
        assertEquals("nativeOnPermission(0, onSuccess: permission suc)", last("nativeOnPermission"));
        // After the email grant, both permissions are held, so the array check now passes.
        assertTrue(FacebookAndroid.hasPermission(new Object[] {"public_profile", "email"}));

        // The publish variant opens a screen of type publish; a cancel reports code 2 and an error
        // extra reports code 3.
        FacebookAndroid.requestPublisPermission(new Object[] {"publish_actions"});
        Intent screen = Launch.answer(Activity.RESULT_CANCELED, null);
        assertEquals("publish", screen.getStringExtra("type"));
        assertEquals("nativeOnPermission(2, premission cancelled)", last("nativeOnPermission"));
        FacebookAndroid.requestPublisPermission(new Object[] {"publish_actions"});
        Launch.answer(Activity.RESULT_OK, error("denied"));
        assertEquals("nativeOnPermission(3, Permission:com.facebook.FacebookException: denied)", last("nativeOnPermission"));
        // Permission requests never report through nativeOnLogin: the only login call is the one
        // from the first sign-in.
        assertEquals(1, NativeSide.named("nativeOnLogin").size());
    }

    @Test
    public void shareGraphApiEventsAndLoginBehavior() {
        // Each share answer maps to one nativeOnShared code: OK with any data gives 0, cancel
        // gives 1, and an error extra gives 2 with a fixed message.
        FacebookAndroid.shareLink("https://example.com/poker", 0);
        Intent screen = Launch.answer(Activity.RESULT_OK, new Intent());
        assertEquals("https://example.com/poker", screen.getStringExtra("url"));
        FacebookAndroid.shareLink("https://example.com/poker", 0);
        Launch.answer(Activity.RESULT_CANCELED, null);
        FacebookAndroid.shareLink("https://example.com/poker", 0);
        Launch.answer(Activity.RESULT_OK, error("no network"));
        assertEquals(Arrays.asList("nativeOnShared(0, share success)", "nativeOnShared(1, user share cancelled!)",
                "nativeOnShared(2, failed)"), NativeSide.named("nativeOnShared"));

        // Sets the Graph answer for this path. The first api call is made while logged out and
        // must produce no nativeOnAPI call.
        GraphRequest.setAnswer("1001/friends", "{\"data\":[{\"id\":\"1002\"}]}");
        FacebookAndroid.api("1001/friends", "GET", new HashMap<>(), "friends");
        Launch.idle();
        assertTrue(NativeSide.named("nativeOnAPI").isEmpty());
        FacebookAndroid.loginBehavior(1);
        // After behaviour 1 and then 7, the next login screen carries WEB_ONLY; it is set back to
        // 0 afterwards so later logins use the default.
        FacebookAndroid.loginBehavior(7);
        FacebookAndroid.logInWithReadPermissions(new Object[] {"public_profile"});
        Launch.idle();
        screen = Launch.answer(Activity.RESULT_OK, signIn(List.of("public_profile"), List.of()));
        assertEquals("WEB_ONLY", screen.getStringExtra("login_behavior"));
        FacebookAndroid.loginBehavior(0);
        HashMap<String, String> params = new HashMap<>();
        params.put("limit", "1");
        FacebookAndroid.api("1001/friends", "GET", params, "friends");
        // A path with no answer set comes back as an exception string in the same callback, keyed
        // by the tag passed as the last argument.
        FacebookAndroid.api("1001/scores", "POST", params, "scores");
        Launch.idle();
        assertEquals(Arrays.asList("nativeOnAPI(friends, {\"data\":[{\"id\":\"1002\"}]})",
                "nativeOnAPI(scores, com.facebook.FacebookException: POST /1001/scores: Unknown path components)"),
                NativeSide.named("nativeOnAPI"));

        AppEventsLogger.logged.clear();
        // These two are recorded without idling. The purchase has an empty parameter map, and the
        // event count is logged as a double, 3.0.
        FacebookAndroid.logPurchase(0.99, "USD");
        FacebookAndroid.logEvent("level_up", 3);
        assertEquals(Arrays.asList("fb_mobile_purchase 0.99 USD {}", "level_up 3.0 {}"), AppEventsLogger.logged);
    }
}
