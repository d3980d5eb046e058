package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Facebook SDK's access token tracker: sign-in is not rebuilt. Constructing one
 * registers it until {@link #stopTracking}; {@link #onCurrentAccessTokenChanged} is called, on the
 * thread that changed it, whenever AccessToken's current token changes (login, logout).
 */
public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> trackers = new CopyOnWriteArrayList<>();

    protected AccessTokenTracker() {
        trackers.add(this);
    }

    public void stopTracking() {
        trackers.remove(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    static void notifyChanged(AccessToken oldToken, AccessToken newToken) {
        for (AccessTokenTracker tracker : trackers) {
            tracker.onCurrentAccessTokenChanged(oldToken, newToken);
        }
    }
}
