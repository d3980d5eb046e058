// Stand-in for the Crashlytics kit (outside code, not served here), local only: getInstance is null
// until Fabric.with starts it. Once started, logs, keys and the user id are kept for tests and
// logged through android.util.Log; before that they are dropped with a warning.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    /** The user-identifier part of the kit. */
    public static final class Core {
        public void setUserIdentifier(String id) {
            userId = id;
            Log.d(TAG, "user id " + id);
        }
    }

    private static Crashlytics instance;
    /** Logged lines, oldest first, as "priority/tag: msg". */
    public static final List<String> lines = new ArrayList<>();
    public static final Map<String, String> keys = new LinkedHashMap<>();
    public static String userId;

    public final Core core = new Core();

    @Override
    protected void onStart(Context context) {
        instance = this;
    }

    public static Crashlytics getInstance() {
        return instance;
    }

    public static void log(int priority, String tag, String msg) {
        if (instance == null) {
            Log.w(TAG, "not started; log dropped: " + msg);
            return;
        }
        lines.add(priority + "/" + tag + ": " + msg);
        Log.println(priority, tag, String.valueOf(msg));
    }

    public static void setString(String key, String value) {
        if (instance == null) {
            Log.w(TAG, "not started; key dropped: " + key);
            return;
        }
        keys.put(key, value);
        Log.d(TAG, "key " + key + " = " + value);
    }

    /**
     * A test hook the real kit lacks: clears the started instance and everything recorded.
     */
    public static void reset() {
        instance = null;
        lines.clear();
        keys.clear();
        userId = null;
    }
}
