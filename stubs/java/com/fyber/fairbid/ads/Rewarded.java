// Stand-in for FairBid's rewarded ads (outside code, not served here; an ad service, not rebuilt).
// request fills the placement with a blank placeholder ad: onRequestStart then onAvailable, on the
// main looper. show uses the ad up and reports onShow, onHide, then onCompletion on the main looper,
// rewarded only when a test has set rewardUser; with nothing filled it reports onShowFailure.
package com.fyber.fairbid.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.ads.rewarded.RewardedOptions;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Rewarded {
    private static final String TAG = "FairBid";

    public static RewardedListener listener;
    /** Placements filled and not yet shown. */
    public static final Set<String> availablePlacements = new LinkedHashSet<>();
    /** Placements shown, oldest first, and the options of the last one. */
    public static final List<String> shownPlacements = new ArrayList<>();
    public static RewardedOptions lastShownOptions;
    /** Set by a test to have shown ads complete rewarded. */
    public static boolean rewardUser = false;

    private Rewarded() {}

    public static void setRewardedListener(RewardedListener rewardedListener) {
        listener = rewardedListener;
    }

    /**
     * Every request fills here, so onUnavailable is never called; the SDK reports it when no ad
     * can be had.
     */
    public static void request(final String placement) {
        Log.d(TAG, "request " + placement);
        post(() -> {
            if (listener != null) listener.onRequestStart(placement);
            availablePlacements.add(placement);
            if (listener != null) listener.onAvailable(placement);
        });
    }

    public static boolean isAvailable(String placement) {
        return availablePlacements.contains(placement);
    }

    public static void show(final String placement, RewardedOptions options, Activity activity) {
        if (!availablePlacements.remove(placement)) {
            Log.w(TAG, "show " + placement + ": nothing available");
            post(() -> {
                if (listener != null) listener.onShowFailure(placement, new ImpressionData());
            });
            return;
        }
        shownPlacements.add(placement);
        lastShownOptions = options;
        final boolean rewarded = rewardUser;
        Log.d(TAG, "show " + placement + (options != null ? " " + options.getCustomParameters() : ""));
        post(() -> {
            if (listener == null) return;
            listener.onShow(placement, new ImpressionData());
            listener.onHide(placement);
            listener.onCompletion(placement, rewarded);
        });
    }

    public static void reset() {
        listener = null;
        availablePlacements.clear();
        shownPlacements.clear();
        lastShownOptions = null;
        rewardUser = false;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
