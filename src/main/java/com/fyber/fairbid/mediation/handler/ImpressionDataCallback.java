/*
 * Takes the outcome of an ad being drawn and chooses between a show and a show failure. A true
 * result waits for the display event's impression data future, after which
 * ImpressionDataRetryCallback reports the show. Anything else reports a failure at once.
 */
package com.fyber.fairbid.mediation.handler;

import com.fyber.fairbid.common.concurrency.SettableFuture;

final class ImpressionDataCallback implements SettableFuture.Listener {

    final AdLifecycleEvents.DisplayEvent displayEvent;
    final int placementId;
    final BaseLifecycleEventConsumer consumer;

    ImpressionDataCallback(BaseLifecycleEventConsumer consumer, AdLifecycleEvents.DisplayEvent displayEvent, int placementId) {
        this.consumer = consumer;
        this.displayEvent = displayEvent;
        this.placementId = placementId;
    }

    @Override
    public final void onComplete(Object result, Throwable throwable) {
        Boolean isDrawn = (Boolean) result;
        // A null result counts as not drawn, and the throwable is not inspected.
        boolean drawn = isDrawn != null && isDrawn;
        if (drawn) {
            displayEvent.impressionDataFuture.addCompletionListener(new ImpressionDataRetryCallback(this), consumer.executor);
        } else {
            consumer.notifyShowFailure(placementId,
                    BaseLifecycleEventConsumer.buildImpressionData(displayEvent, consumer.mediationContext, false));
        }
    }
}
