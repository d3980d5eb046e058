/*
 * Handles the result of an availability check for one placement. An available result cancels any
 * pending automatic request and reports the placement as available. Anything else reports it as
 * unavailable. In that case, if automatic requests are on for the ad type and none is pending, the
 * placement is marked pending and its retry timer is started, created on first use with a backoff
 * schedule.
 */
package com.fyber.fairbid.mediation.handler;

import com.fyber.fairbid.common.concurrency.FutureUtils;
import com.fyber.fairbid.common.concurrency.ObservableFuture;
import com.fyber.fairbid.internal.AutoRequestUtils;
import com.fyber.fairbid.internal.RetryTimer;
import com.fyber.fairbid.sdk.placements.PlacementRequestResult;

import java.util.concurrent.TimeUnit;

final class PlacementCheckCallback extends FutureUtils.ResultCallback {

    final int placementId;
    final BaseLifecycleEventConsumer consumer;

    PlacementCheckCallback(BaseLifecycleEventConsumer consumer, ObservableFuture<PlacementRequestResult> future,
                           int placementId) {
        super(future);
        this.consumer = consumer;
        this.placementId = placementId;
    }

    @Override
    public final void onResult(Object result, Exception exception) {
        PlacementRequestResult placement = (PlacementRequestResult) result;
        // A null result is treated like an unavailable one, and the exception is not inspected.
        if (placement != null && placement.isAvailable()) {
            consumer.cancelAutomaticRequest(placementId);
            consumer.executor.execute(new Runnable() {
                @Override
                public final void run() {
                    consumer.onAvailabilityChanged(placementId, true);
                }
            });
        } else {
            consumer.notifyUnavailable(placementId);

            if (AutoRequestUtils.isAutoRequestEnabled(consumer.settings, consumer.adType)) {
                // The pending mark stops a second timer start while an automatic request is still
                // scheduled for this placement.
                if (!consumer.scheduledRequests.contains(placementId)) {
                    consumer.scheduledRequests.add(placementId);

                    RetryTimer timer = (RetryTimer) consumer.retryTimers.get(placementId);
                    if (timer == null) {
                        // retry delays in seconds, doubling up to 320
                        timer = new RetryTimer(
                                new AutomaticRequestTask(
                                        consumer, consumer.pauseSignal, consumer.scheduler, placementId),
                                new RetryTimer.Backoff(new long[]{10L, 20L, 40L, 80L, 160L, 320L}, TimeUnit.SECONDS),
                                consumer.scheduler
                        );
                        consumer.retryTimers.put(placementId, timer);
                    } else if (timer.isRunning) {
                        timer.cancel();
                    }
                    timer.start();
                }
            }
        }
    }
}
