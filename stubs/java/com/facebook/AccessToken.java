// Stand-in for the Facebook SDK's com.facebook.AccessToken: the signed-in user's token with its
// granted and declined permissions.
package com.facebook;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

public class AccessToken {
    private static AccessToken currentAccessToken;
    private final String userId;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;
    private final Date expires;

    public AccessToken(String userId, Set<String> permissions, Set<String> declinedPermissions, Date expires) {
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(permissions);
        this.declinedPermissions = Collections.unmodifiableSet(declinedPermissions);
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Only a static field is set here; the SDK's version also caches the token and broadcasts the
     * change.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
