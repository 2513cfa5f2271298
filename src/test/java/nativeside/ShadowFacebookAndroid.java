/*
 * Robolectric shadow that stands in for FacebookAndroid's four native callbacks (login, share,
 * Graph API and permission) during tests. Each call is written to NativeSide's call log with its
 * arguments, instead of going on to the game's native code.
 */
package nativeside;

import com.pridelor.commonlib.FacebookAndroid;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FacebookAndroid.class)
public class ShadowFacebookAndroid {
    @Implementation
    protected static void nativeOnLogin(int status, String extra) {
        NativeSide.record("nativeOnLogin", status, extra);
    }

    @Implementation
    protected static void nativeOnShared(int status, String extra) {
        NativeSide.record("nativeOnShared", status, extra);
    }

    @Implementation
    protected static void nativeOnAPI(String tag, String data) {
        NativeSide.record("nativeOnAPI", tag, data);
    }

    @Implementation
    protected static void nativeOnPermission(int code, String message) {
        NativeSide.record("nativeOnPermission", code, message);
    }
}
