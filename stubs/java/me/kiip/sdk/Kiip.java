// Stand-in for the Kiip SDK (outside code, not served here), local only: init makes the instance;
// sessions and moments finish through their callbacks on the main looper with no reward (no server
// gives one); the user id and the content listener are kept, and deliverContent hands the kept
// listener a currency reward.
package me.kiip.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Kiip {
    private static final String TAG = "Kiip";

    public interface Callback {
        void onFinished(Kiip kiip, Poptart poptart);

        void onFailed(Kiip kiip, Exception exception);
    }

    public interface OnContentListener {
        void onContent(String transactionId, int quantity, String unit, String signature);
    }

    private static Kiip instance;
    public static String appKey;
    public static String appSecret;
    public static String userId;
    public static boolean sessionActive;
    /** Moment ids saved, oldest first. */
    public static final List<String> savedMoments = new ArrayList<>();
    public static OnContentListener contentListener;

    private Kiip() {}

    public static Kiip init(Application application, String key, String secret) {
        appKey = key;
        appSecret = secret;
        instance = new Kiip();
        return instance;
    }

    public static Kiip getInstance() {
        return instance;
    }

    public void startSession(Callback callback) {
        sessionActive = true;
        Log.d(TAG, "session started");
        finish(callback);
    }

    public void endSession(Callback callback) {
        sessionActive = false;
        Log.d(TAG, "session ended");
        finish(callback);
    }

    public void saveMoment(String momentId, Callback callback) {
        savedMoments.add(momentId);
        Log.d(TAG, "moment saved: " + momentId);
        finish(callback);
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void setOnContentListener(OnContentListener listener) {
        contentListener = listener;
    }

    /** Delivers a currency reward to the kept content listener; false when none is kept. */
    public static boolean deliverContent(String transactionId, int quantity, String unit, String signature) {
        if (contentListener == null) return false;
        contentListener.onContent(transactionId, quantity, unit, signature);
        return true;
    }

    public static void reset() {
        instance = null;
        appKey = null;
        appSecret = null;
        userId = null;
        sessionActive = false;
        savedMoments.clear();
        contentListener = null;
    }

    private void finish(final Callback callback) {
        if (callback == null) return;
        // Every call finishes with no Poptart and never calls onFailed, unlike the Kiip SDK, which
        // asks its servers and may do either.
        new Handler(Looper.getMainLooper()).post(() -> callback.onFinished(this, null));
    }
}
