package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the Facebook SDK's access token: sign-in and the Graph API are not rebuilt; a token
 * is a local value made by the LoginManager stand-in, holding the permissions it was granted.
 * Setting the current token (logging in or out) tells every AccessTokenTracker, at once, when it
 * changes. Tests may call {@link #setCurrentAccessToken} themselves.
 */
public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String applicationId;
    private final Set<String> permissions;

    public AccessToken(String token, String applicationId, Collection<String> permissions) {
        this.token = token;
        this.applicationId = applicationId;
        this.permissions = Collections.unmodifiableSet(
                new LinkedHashSet<>(permissions == null ? Collections.<String>emptySet() : permissions));
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Makes {@code token} current (null: none) and notifies the trackers if that is a change. */
    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old;
        synchronized (AccessToken.class) {
            old = current;
            current = token;
        }
        // Trackers run here, on the caller's thread; the SDK notifies them through a local
        // broadcast instead.
        if (old != token) {
            AccessTokenTracker.notifyChanged(old, token);
        }
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public String getApplicationId() {
        return applicationId;
    }

    @Override
    public String toString() {
        return "AccessToken{app " + applicationId + ", permissions " + permissions + "}";
    }
}
