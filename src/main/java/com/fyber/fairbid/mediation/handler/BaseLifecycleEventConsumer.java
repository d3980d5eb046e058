/*
 * Routes ad lifecycle events for one ad type to per-placement hooks, which subclasses turn into
 * public listener calls. onLifecycleEvent drops events for other ad types and then dispatches by
 * event type. Availability results go to PlacementCheckCallback, which may schedule automatic
 * retries through retryTimers and scheduledRequests; displays are watched through observeDisplay;
 * request starts are forwarded directly. Every hook runs on the listener executor, while result
 * futures are first received on the scheduler. The constructor registers the consumer with the
 * pause signal, so pausing and resuming act on all of its retry timers.
 */
package com.fyber.fairbid.mediation.handler;

import androidx.annotation.NonNull;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.impression.DefaultImpressionData;
import com.fyber.fairbid.ads.impression.ImpressionDataFactory;
import com.fyber.fairbid.common.concurrency.ListenablePauseSignal;
import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.RetryTimer;
import com.fyber.fairbid.mediation.MediationContext;
import com.fyber.fairbid.mediation.NetworkResult;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

public abstract class BaseLifecycleEventConsumer<V> implements PauseSignal.Listener, EventStream.EventListener {

    /**
     * Placements with an automatic request pending. PlacementCheckCallback adds an id, and the id
     * is removed when the request runs or is cancelled.
     */
    final Set<Integer> scheduledRequests = Collections.synchronizedSet(new HashSet<>());
    /**
     * One retry timer per placement. It is created on the first unavailable result and kept for
     * reuse by later ones.
     */
    final Map<Integer, RetryTimer> retryTimers = new ConcurrentHashMap<>();
    final Constants.AdType adType;
    final FairBid.Settings settings;
    protected final ScheduledExecutorService scheduler;
    final ListenablePauseSignal pauseSignal;
    protected final Executor executor;
    /**
     * The public listener, replaced atomically by setListener and read at the moment each callback
     * runs.
     */
    protected final AtomicReference<V> listener = new AtomicReference<>();
    MediationContext mediationContext;

    protected BaseLifecycleEventConsumer(Constants.AdType adType,
                                         FairBid.Settings settings,
                                         ScheduledExecutorService scheduler,
                                         ListenablePauseSignal pauseSignal,
                                         Executor publicListenerExecutor,
                                         MediationContext mediationContext) {
        this.adType = adType;
        this.settings = settings;
        this.scheduler = scheduler;
        this.pauseSignal = pauseSignal;
        this.mediationContext = mediationContext;
        this.pauseSignal.addListener(this);
        this.executor = publicListenerExecutor;
    }

    public final void setListener(V listener) {
        this.listener.set(listener);
    }

    @Override
    public final void onLifecycleEvent(Object value) {
        // The cast assumes the stream only carries AdLifecycleEvents.Event values.
        AdLifecycleEvents.Event event = (AdLifecycleEvents.Event) value;
        if (event.adType != adType) {
            return;
        }

        // 0 is availability, 1 is display and 2 is request start; any other type is ignored.
        switch (event.getEventType()) {
            case 0: {//availability
                AdLifecycleEvents.AvailabilityEvent availabilityEvent = (AdLifecycleEvents.AvailabilityEvent) event;
                // A failed availability event reports unavailable at once and schedules no retry.
                // Otherwise the result future decides, with its callback run on the scheduler.
                if (availabilityEvent.failed) {
                    notifyUnavailable(event.placementId);
                } else {
                    final int placementId = event.placementId;
                    PlacementCheckCallback placementCheckCallback = new PlacementCheckCallback(this,
                            availabilityEvent.resultFuture, placementId);
                    availabilityEvent.resultFuture.addListener(placementCheckCallback, scheduler);
                }
                break;
            }
            case 1: {//display
                AdLifecycleEvents.DisplayEvent displayEvent = (AdLifecycleEvents.DisplayEvent) event;
                if (displayEvent.showFailed) {
                    // The false flag makes buildImpressionData use the failed-show factory.
                    notifyShowFailure(event.placementId, buildImpressionData(displayEvent, mediationContext, false));
                } else {
                    observeDisplay(displayEvent);
                }
                break;
            }
            case 2: {//request start
                final int placementId = event.placementId;
                // Posted to the listener executor, like every other public callback in this class.
                executor.execute(new Runnable() {
                    @Override
                    public final void run() {
                        onRequestStart(placementId);
                    }
                });
                break;
            }
        }
    }

    /**
     * Posts an unavailable notice to the listener executor. PlacementCheckCallback also calls it
     * when a request result is null or not available.
     */
    final void notifyUnavailable(final int placementId) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                onAvailabilityChanged(placementId, false);
            }
        });
    }

    /**
     * Posts a show failure with its impression data. It is used for failed display events and by
     * ImpressionDataCallback when the ad was not drawn.
     */
    final void notifyShowFailure(final int placementId,
                                 @NonNull final
                                 ImpressionData impressionData) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                onShowFailure(placementId, impressionData);
            }
        });
    }

    /**
     * Attaches three listeners to the ad display. Draw completion goes to ImpressionDataCallback,
     * which leads to onShow or onShowFailure. Close leads to onHide, and only the first click
     * event leads to onClick. RewardedAdHandler calls this before adding its reward listener.
     */
    protected void observeDisplay(@NonNull AdLifecycleEvents.DisplayEvent displayEvent) {
        final int placementId = displayEvent.placementId;
        AdDisplay adDisplay = displayEvent.adDisplay;

        adDisplay.adDisplayedListener.addCompletionListener(new ImpressionDataCallback(this, displayEvent, placementId),
                executor);

        adDisplay.closeListener.addListener(new Runnable() {
            @Override
            public final void run() {
                onHide(placementId);
            }
        }, executor);

        adDisplay.clickEventStream.getFirstEventFuture().addListener(new Runnable() {
            @Override
            public final void run() {
                onClick(placementId);
            }
        }, executor);
    }

    /**
     * Resets the placement's timer if one exists and drops the pending mark, so the next
     * unavailable result may schedule a fresh attempt. The timer stays in retryTimers for reuse.
     */
    public final void cancelAutomaticRequest(int placementId) {
        if (retryTimers.get(placementId) != null) {
            Logger.debug("Cancelling automatic request for " + adType + " - " + placementId);
            retryTimers.get(placementId).reset();
        }
        scheduledRequests.remove(placementId);
    }

    @Override
    public final void onResume(PauseSignal pauseSignal) {
        for (Map.Entry<Integer, RetryTimer> entry : retryTimers.entrySet()) {
            Logger.debug(String.format(Locale.ENGLISH, "Resetting retry interval for placement %d adtype %s",
                    entry.getKey(), adType));
            entry.getValue().reset();
        }
    }

    @Override
    public final void onPause(PauseSignal pauseSignal) {
        // Each timer is cancelled and then started again. The task it runs is a PausableRunnable
        // bound to this same pause signal.
        Iterator<RetryTimer> iterator = retryTimers.values().iterator();
        while (iterator.hasNext()) {
            RetryTimer entry = iterator.next();
            entry.cancel();
            entry.start();
        }
    }

    /**
     * With a network result, a true flag picks the shown-ad factory and false picks the
     * failed-show factory. With no network result, or when a null requestResult throws on access,
     * it falls back to default data built from the ad type's placement type and the context's ad
     * type info.
     */
    @NonNull
    static ImpressionData buildImpressionData(@NonNull AdLifecycleEvents.DisplayEvent displayEvent,
                                              @NonNull MediationContext mediationContext,
                                              boolean fallbackToAlternates) {
        try {
            NetworkResult networkResult = displayEvent.requestResult.networkResult;
            if (networkResult != null) {
                return fallbackToAlternates ?
                        ImpressionDataFactory.createForShownAd(networkResult, mediationContext) :
                        ImpressionDataFactory.createForFailedShow(networkResult, mediationContext);
            }
        } catch (NullPointerException e) {
            Logger.error("BaseLifecycleEventConsumer - There was a problem " +
                    "retrieving the Impression Data because the ad has to be requested beforehand", e);
        }

        Constants.AdType adType = displayEvent.adType;
        return new DefaultImpressionData(adType.getPlacementType(), mediationContext.getAdTypeInfo(adType));
    }

    /**
     * Each hook is invoked on the listener executor with the numeric placement id.
     */
    protected abstract void onHide(int placementId);

    protected abstract void onShow(int placementId, @NonNull ImpressionData impressionData);

    protected abstract void onAvailabilityChanged(int placementId, boolean available);

    protected abstract void onClick(int placementId);

    protected abstract void onShowFailure(int placementId,
                                          @NonNull ImpressionData impressionData);

    protected abstract void onRequestStart(int placementId);
}
