/*
 * Runs one automatic ad request for a single placement when its retry timer fires. It builds a
 * mediation request flagged as automatic and hands it to the mediation manager. It then clears the
 * placement from the consumer's scheduled set, so that a later unavailable result can schedule
 * another attempt.
 */
package com.fyber.fairbid.mediation.handler;

import com.fyber.fairbid.common.concurrency.PausableRunnable;
import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.concurrent.Executor;

final class AutomaticRequestTask extends PausableRunnable {

    final BaseLifecycleEventConsumer consumer;
    final int placementId;

    AutomaticRequestTask(BaseLifecycleEventConsumer consumer, PauseSignal pauseSignal,
                         Executor executor, int placementId) {
        super(pauseSignal, executor);
        this.consumer = consumer;
        this.placementId = placementId;
    }

    @Override
    public final void runTask() {
        Logger.debug("Running automatic request for " + consumer.adType + " - " + placementId);
        MediationRequest mediationRequest = new MediationRequest(consumer.adType, placementId);
        mediationRequest.autoRequest = true;
        MediationManager.getInstance().processRequest(mediationRequest);
        // The id is removed only after the request is submitted, so PlacementCheckCallback skips
        // scheduling a second attempt while this one is still pending.
        consumer.scheduledRequests.remove(placementId);
    }
}
