/*
 * Adapts lifecycle hooks for interstitial ads to the public interstitial listener. Each hook reads
 * the listener current at call time, skips the call if none is set, and passes the numeric
 * placement id as its decimal string. Ad type filtering, threading and retry scheduling all come
 * from the base consumer; this class only fixes the ad type and maps calls one to one.
 */
package com.fyber.fairbid.mediation.handler;

import androidx.annotation.NonNull;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.common.concurrency.ListenablePauseSignal;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.MediationContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public final class InterstitialAdHandler extends BaseLifecycleEventConsumer<InterstitialListener> {
    public InterstitialAdHandler(FairBid.Settings settings,
                                 ScheduledExecutorService scheduler,
                                 ListenablePauseSignal pauseSignal, ExecutorService executorService,
                                 MediationContext mediationContext) {
        // Fixing the ad type here makes onLifecycleEvent ignore events for every other ad type.
        super(Constants.AdType.INTERSTITIAL, settings, scheduler, pauseSignal, executorService,
                mediationContext);
    }

    @Override
    protected final void onShowFailure(int placementId,
                                       @NonNull
                                       ImpressionData impressionData) {
        // Reading the reference once keeps the null check and the call on the same listener, even
        // if setListener runs meanwhile.
        InterstitialListener listener = this.listener.get();
        if (listener != null) {
            // Placement ids reach the public listener as strings; for example, 42 becomes "42".
            listener.onShowFailure(Integer.toString(placementId), impressionData);
        }
    }

    @Override
    protected final void onShow(int placementId,
                                @NonNull
                                ImpressionData impressionData) {
        InterstitialListener listener = this.listener.get();
        if (listener != null) {
            listener.onShow(Integer.toString(placementId), impressionData);
        }
    }

    @Override
    protected final void onHide(int placementId) {
        InterstitialListener listener = this.listener.get();
        if (listener != null) {
            listener.onHide(Integer.toString(placementId));
        }
    }

    @Override
    protected final void onAvailabilityChanged(int placementId, boolean isAvailable) {
        InterstitialListener listener = this.listener.get();
        if (listener != null) {
            // One hook serves both availability outcomes, and the flag picks onAvailable or
            // onUnavailable.
            if (isAvailable) {
                listener.onAvailable(Integer.toString(placementId));
            } else {
                listener.onUnavailable(Integer.toString(placementId));
            }
        }
    }

    @Override
    protected final void onClick(int placementId) {
        InterstitialListener listener = this.listener.get();
        if (listener != null) {
            listener.onClick(Integer.toString(placementId));
        }
    }

    @Override
    protected final void onRequestStart(int placementId) {
        InterstitialListener interstitialListener = this.listener.get();
        if (interstitialListener != null) {
            interstitialListener.onRequestStart(Integer.toString(placementId));
        }
    }
}
