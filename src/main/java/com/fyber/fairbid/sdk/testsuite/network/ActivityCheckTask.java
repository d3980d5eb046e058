/*
 * Runs one test-suite pass: it records manifest activities missing for each adapter until that
 * succeeds once per session, then always refreshes missing permissions and publishes state through
 * SessionTracker.
 */
package com.fyber.fairbid.sdk.testsuite.network;

import android.content.Context;

import com.fyber.fairbid.internal.DensityUtils;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the required activities of each adapter once per session, then the required
 * permissions, and publishes the network state.
 */
public final class ActivityCheckTask implements Runnable {

    final SessionTracker sessionTracker;

    public ActivityCheckTask(SessionTracker sessionTracker) {
        this.sessionTracker = sessionTracker;
    }

    @Override
    public void run() {
        // We activity check only once per session
        if (!sessionTracker.initialized) {

            Context appContext = MediationManager.getInstance().contextRef.getApp();

            // If the context is null, initialized stays false, so a later run tries the activity
            // check again.
            if (appContext != null) {
                for (NetworkAdapter adapter : sessionTracker.adapters) {
                    NetworkInfo2 outcomeNetworkInfo = sessionTracker.findNetworkInfo(adapter.getMarketingName());
                    // Adapters without a NetworkInfo2 under the same marketing name are skipped.
                    if (outcomeNetworkInfo != null) {
                        List<String> missingActivities = new ArrayList<>();

                        for (String activity : adapter.getActivities()) {
                            if (!DensityUtils.isActivityDeclared(appContext, activity)) {
                                missingActivities.add(activity);
                            }
                        }
                        // A fresh list replaces any earlier result; an empty list means every
                        // declared activity was found.
                        outcomeNetworkInfo.missingActivities = missingActivities;
                    }
                }
                sessionTracker.initialized = true;
            }
        }

        // These run on every pass, even after the activity check is done, so permission changes
        // show up in each dispatched state.
        sessionTracker.checkPermissions();
        sessionTracker.dispatchState();
    }
}
