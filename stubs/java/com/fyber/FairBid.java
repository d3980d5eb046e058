// Stand-in for the FairBid ad SDK's entry point (outside code, not served here; an ad service, not
// rebuilt): configureForAppId keeps the app id, start marks it started. Nothing reaches a network.
package com.fyber;

import android.app.Activity;
import android.util.Log;

public final class FairBid {
    public static String configuredAppId;
    /** The app id last started, or null. */
    public static String startedAppId;

    private final String appId;

    private FairBid(String appId) {
        this.appId = appId;
    }

    public static FairBid configureForAppId(String appId) {
        if (appId == null || appId.trim().isEmpty()) {
            throw new IllegalArgumentException("FairBid: no app id");
        }
        configuredAppId = appId;
        return new FairBid(appId);
    }

    /**
     * The activity is ignored here, whereas the SDK starts with it.
     */
    public void start(Activity activity) {
        startedAppId = appId;
        Log.d("FairBid", "started " + appId);
    }

    public static void reset() {
        configuredAppId = null;
        startedAppId = null;
    }
}
