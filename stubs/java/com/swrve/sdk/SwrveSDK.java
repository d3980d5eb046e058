// Stand-in for the Swrve SDK (outside code, not served here), local only: identify answers through
// its callback on the main looper with a swrve id made here once per user id; events queue until
// sendQueuedEvents; the custom-button and push listeners are kept (pressCustomButton calls the
// first, onNewIntent hands a push's extras to the second).
package com.swrve.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.swrve.sdk.gcm.ISwrvePushNotificationListener;
import com.swrve.sdk.messaging.SwrveCustomButtonListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SwrveSDK {
    private static final String TAG = "SwrveSDK";

    /** One event given to {@link #event}. */
    public static final class Event {
        public final String name;
        public final Map<String, String> payload;

        Event(String name, Map<String, String> payload) {
            this.name = name;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return payload == null ? name : name + " " + payload;
        }
    }

    /** The user id last identified, and the swrve id made for each user id. */
    public static String userId;
    public static final Map<String, String> swrveIds = new HashMap<>();
    /** Events waiting for sendQueuedEvents, and those it has sent, oldest first. */
    public static final List<Event> queuedEvents = new ArrayList<>();
    public static final List<Event> sentEvents = new ArrayList<>();
    public static SwrveCustomButtonListener customButtonListener;
    public static ISwrvePushNotificationListener pushNotificationListener;

    private SwrveSDK() {}

    public static void identify(final String userId, final SwrveIdentityResponse response) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (userId == null || userId.isEmpty()) {
                Log.d(TAG, "identify: no user id");
                if (response != null) response.onError(-1, "No user id to identify");
                return;
            }
            SwrveSDK.userId = userId;
            // The swrve id is made here with no server, unlike the Swrve SDK, whose identify asks
            // Swrve's identity service.
            String swrveId = swrveIds.computeIfAbsent(userId, k -> UUID.randomUUID().toString());
            Log.d(TAG, "identify " + userId + " -> " + swrveId);
            if (response != null) response.onSuccess("identified", swrveId);
        });
    }

    public static void setCustomButtonListener(SwrveCustomButtonListener listener) {
        customButtonListener = listener;
    }

    public static void setPushNotificationListener(ISwrvePushNotificationListener listener) {
        pushNotificationListener = listener;
    }

    public static void event(String name, Map<String, String> payload) {
        queuedEvents.add(new Event(name, payload));
        Log.d(TAG, "event queued: " + name);
    }

    public static void sendQueuedEvents() {
        // Sending only moves the events to sentEvents, while the Swrve SDK posts them to its
        // servers.
        for (Event e : queuedEvents) Log.d(TAG, "event sent: " + e);
        sentEvents.addAll(queuedEvents);
        queuedEvents.clear();
    }

    /** Hands the intent's extras, when it carries any (a push), to the kept push listener. */
    public static void onNewIntent(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || extras.isEmpty()) return;
        Log.d(TAG, "push received: " + extras.keySet());
        if (pushNotificationListener != null) pushNotificationListener.onPushNotification(extras);
    }

    /** Presses a campaign's custom button: calls the kept listener; false when none is kept. */
    public static boolean pressCustomButton(String action) {
        if (customButtonListener == null) return false;
        customButtonListener.onAction(action);
        return true;
    }

    public static void reset() {
        userId = null;
        swrveIds.clear();
        queuedEvents.clear();
        sentEvents.clear();
        customButtonListener = null;
        pushNotificationListener = null;
    }
}
