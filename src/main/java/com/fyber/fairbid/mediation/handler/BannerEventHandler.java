package com.fyber.fairbid.mediation.handler;

import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.ImpressionDepthProvider;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Listens for Banner events (in {@link #onEvent(Object)}) and posts them to the
 * Publisher-provided {@link #bannerListener}, if any. Successful display events
 * attach listeners to the streams of their {@link AdDisplay}.
 */
public final class BannerEventHandler implements EventStream.EventListener {

    /**
     * Set by the constructor.
     */
    private final ScheduledExecutorService scheduler;
    final Executor executor;
    public final AtomicReference<BannerListener> bannerListener = new AtomicReference<>();
    ImpressionDepthProvider mediation;

    public BannerEventHandler(final ScheduledExecutorService scheduler, final Executor executor, final ImpressionDepthProvider mediation) {
        this.scheduler = scheduler;
        this.executor = executor;
        this.mediation = mediation;
    }

    @Override
    public final void onEvent(Object event) {
        // Every event on the stream must be an AdEvent, or this cast throws. Non-banner events are
        // ignored.
        AdEventHub.AdEvent adEvent = (AdEventHub.AdEvent) event;
        if (adEvent.adType != Constants.AdType.BANNER) {
            return;
        }
        if (adEvent.getEventType() == 1) {
            final AdEventHub.DisplayEvent displayEvent = (AdEventHub.DisplayEvent) adEvent;
            // Error events carry no request or AdDisplay, so only the stored result is reported,
            // on the executor.
            if (displayEvent.isError) {
                executor.execute(new ErrorRunnable(this, adEvent, displayEvent));
            } else {
                final MediationRequest request = displayEvent.request;
                final int placementId = displayEvent.placementId;
                final boolean skipLoad = request.skipLoad;
                final AdDisplay adDisplay = displayEvent.adDisplay;

                // Requests that skip load get no load callback, only show and click.
                if (!skipLoad) {
                    // first, we post the load result to the load listener unless the request skips it
                    adDisplay.displayEventStream.addListener(new LoadListener(this, request,
                            placementId), this.executor);
                }

                // then, we post the impression (display) event to the Publisher
                adDisplay.adDisplayedListener.addListener(new ShowListener(this, request, displayEvent, placementId, skipLoad), this.executor);

                // finally, we post the click event to the Publisher
                adDisplay.clickEventStream.getFirstEventFuture().addListener(new ClickListenerHolder(this, request, placementId), this.executor);
            }
        }

        // Dismiss events run on the executor.
        if (adEvent.getEventType() == 2) {
            executor.execute(new DismissRunnable(this, adEvent));
        }
    }

    /**
     * Does nothing when no publisher listener is set; the listener is read at call time, so a
     * later replacement takes effect.
     */
    void notifyError(int placementId, DisplayResult result) {
        BannerListener listener = bannerListener.get();
        if (listener != null) {
            listener.onError(Integer.toString(placementId), new ShowError(this, result));
        }
    }

}
