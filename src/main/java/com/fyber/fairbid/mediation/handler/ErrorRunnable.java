/*
 * Runs a banner error display event on an executor: run passes the event's placement id and
 * display result to notifyError, which reaches the publisher only if a listener is set.
 */
package com.fyber.fairbid.mediation.handler;

final class ErrorRunnable implements Runnable {
    final BannerEventHandler handler;
    final AdEventHub.AdEvent adEvent;
    final AdEventHub.DisplayEvent displayEvent;

    ErrorRunnable(final BannerEventHandler handler, final AdEventHub.AdEvent adEvent, final AdEventHub.DisplayEvent displayEvent) {
        this.handler = handler;
        this.adEvent = adEvent;
        this.displayEvent = displayEvent;
    }

    @Override
    public final void run() {
        handler.notifyError(adEvent.placementId, displayEvent.displayResult);
    }
}
