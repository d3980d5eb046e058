/*
 * Adapts lifecycle hooks for rewarded ads to the public rewarded listener and adds reward
 * completion reporting. Like the interstitial handler, each hook reads the current listener, skips
 * the call when none is set and passes the placement id as a decimal string. observeDisplay keeps
 * the base display, close and click wiring. It also waits on the display's reward future and
 * reports through onCompletion whether the reward was validated.
 */
package com.fyber.fairbid.mediation.handler;

import androidx.annotation.NonNull;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.common.concurrency.ListenablePauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.MediationContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public final class RewardedAdHandler extends BaseLifecycleEventConsumer<RewardedListener> {
    public RewardedAdHandler(FairBid.Settings settings,
                             ScheduledExecutorService scheduler,
                             ListenablePauseSignal pauseSignal, ExecutorService executorService,
                             MediationContext mediationContext) {
        // The rewarded ad type makes the base consumer drop events for other ad types. It also
        // selects which auto-request setting PlacementCheckCallback checks.
        super(Constants.AdType.REWARDED, settings, scheduler, pauseSignal, executorService,
                mediationContext);
    }

    @Override
    protected final void onShowFailure(int placementId,
                                       @NonNull
                                       ImpressionData impressionData) {
        // A single read of the atomic reference keeps the check and the call on one listener.
        RewardedListener listener = this.listener.get();
        if (listener != null) {
            listener.onShowFailure(Integer.toString(placementId), impressionData);
        }
    }

    @Override
    protected final void onShow(int placementId,
                                @NonNull
                                ImpressionData impressionData) {
        RewardedListener listener = this.listener.get();
        if (listener != null) {
            listener.onShow(Integer.toString(placementId), impressionData);
        }
    }

    @Override
    protected final void onHide(int placementId) {
        RewardedListener listener = this.listener.get();
        if (listener != null) {
            listener.onHide(Integer.toString(placementId));
        }
    }

    @Override
    protected final void onAvailabilityChanged(int placementId, boolean isAvailable) {
        RewardedListener listener = this.listener.get();
        if (listener != null) {
            // The flag selects onAvailable or onUnavailable; the base consumer calls this hook on
            // the listener executor.
            if (isAvailable) {
                listener.onAvailable(Integer.toString(placementId));
            } else {
                listener.onUnavailable(Integer.toString(placementId));
            }
        }
    }

    @Override
    protected final void onClick(int placementId) {
        RewardedListener listener = this.listener.get();
        if (listener != null) {
            listener.onClick(Integer.toString(placementId));
        }
    }

    @Override
    protected final void onRequestStart(int placementId) {
        RewardedListener rewardedListener = this.listener.get();
        if (rewardedListener != null) {
            rewardedListener.onRequestStart(Integer.toString(placementId));
        }
    }

    @Override
    protected final void observeDisplay(@NonNull AdLifecycleEvents.DisplayEvent displayEvent) {
        // The base wiring is attached first, so display, close and click callbacks are in place
        // before the reward listener.
        super.observeDisplay(displayEvent);

        final int placementId = displayEvent.placementId;
        final AdDisplay adDisplay = displayEvent.adDisplay;

        adDisplay.rewardListener.addCompletionListener(new SettableFuture.Listener() {
            @Override
            public final void onComplete(Object result, Throwable throwable) {
                Boolean validated = (Boolean) result;
                // A null result counts as not validated. The throwable is not checked, so any
                // completion without a true result reports false.
                boolean isValidated = validated != null && validated;

                // The listener is read when the reward completes, not when the display began, so a
                // listener set in between receives the call.
                final RewardedListener rewardedListener = listener.get();
                if (rewardedListener != null) {
                    rewardedListener.onCompletion(Integer.toString(placementId), isValidated);
                }
            }
        }, executor);
    }
}
