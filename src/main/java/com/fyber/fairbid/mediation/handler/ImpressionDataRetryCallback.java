/*
 * Calls onShow once the impression data future completes, using the outer callback's placement and
 * display event. The completion's result and error are ignored, and the impression data is rebuilt
 * through the shown-ad factory.
 */
package com.fyber.fairbid.mediation.handler;

import com.fyber.fairbid.common.concurrency.SettableFuture;

final class ImpressionDataRetryCallback implements SettableFuture.Listener {

    final ImpressionDataCallback outer;

    ImpressionDataRetryCallback(ImpressionDataCallback outer) {
        this.outer = outer;
    }

    @Override
    public final void onComplete(Object result, Throwable error) {
        outer.consumer.onShow(outer.placementId,
                BaseLifecycleEventConsumer.buildImpressionData(outer.displayEvent, outer.consumer.mediationContext, true));
    }
}
