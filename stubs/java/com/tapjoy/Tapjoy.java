// Stand-in for the Tapjoy SDK (outside code, not served here), local only: connect keeps the key
// and flags and reports onConnectSuccess on the main looper; activity starts/stops, the user id,
// tags, level, consent, completed actions and shown placements are kept for tests.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Tapjoy {
    private static final String TAG = "Tapjoy";

    public static String sdkKey;
    public static final Map<String, Object> connectFlags = new Hashtable<>();
    private static boolean connected;
    public static int activityStarts;
    public static int activityStops;
    /** The activity last started and not yet stopped, or null. */
    public static Activity currentActivity;
    public static String userId;
    public static final Set<String> userTags = new LinkedHashSet<>();
    public static Integer userLevel;
    public static String userConsent;
    public static final List<String> completedActions = new ArrayList<>();
    /** Names of the placements whose content was shown, oldest first. */
    public static final List<String> shownPlacements = new ArrayList<>();

    private Tapjoy() {}

    public static boolean connect(Context context, String key, Hashtable<String, ?> flags, final TJConnectListener listener) {
        sdkKey = key;
        connectFlags.clear();
        if (flags != null) connectFlags.putAll(flags);
        // Connected at once and never failing, unlike the Tapjoy SDK, which connects through its
        // servers and can report onConnectFailure.
        connected = true;
        Log.d(TAG, "connect " + key + " " + connectFlags);
        if (listener != null) new Handler(Looper.getMainLooper()).post(listener::onConnectSuccess);
        return true;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void onActivityStart(Activity activity) {
        activityStarts++;
        currentActivity = activity;
    }

    public static void onActivityStop(Activity activity) {
        activityStops++;
        if (currentActivity == activity) currentActivity = null;
    }

    public static void setUserID(String id) {
        userId = id;
    }

    public static void addUserTag(String tag) {
        userTags.add(tag);
    }

    public static void setUserLevel(int level) {
        userLevel = level;
    }

    public static void setUserConsent(String consent) {
        userConsent = consent;
    }

    public static void actionComplete(String actionId) {
        completedActions.add(actionId);
    }

    public static void reset() {
        sdkKey = null;
        connectFlags.clear();
        connected = false;
        activityStarts = 0;
        activityStops = 0;
        currentActivity = null;
        userId = null;
        userTags.clear();
        userLevel = null;
        userConsent = null;
        completedActions.clear();
        shownPlacements.clear();
    }
}
