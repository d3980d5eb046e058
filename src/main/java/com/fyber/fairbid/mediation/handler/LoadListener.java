/*
 * Reports a banner's load outcome to the publisher once its AdDisplay posts a DisplayResult:
 * success calls onLoad with the placement id as a string, and failure goes through the handler's
 * notifyError.
 */
package com.fyber.fairbid.mediation.handler;

import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.mediation.request.MediationRequest;

final class LoadListener implements EventStream.EventListener {

    final BannerEventHandler handler;
    final MediationRequest request;
    final int placementId;

    LoadListener(final BannerEventHandler handler, final MediationRequest request, final int placementId) {
        this.handler = handler;
        this.request = request;
        this.placementId = placementId;
    }

    @Override
    public final void onEvent(Object event) {
        DisplayResult result = (DisplayResult) event;
        // Silent requests report neither load nor error to the publisher.
        if (this.request.silent)
            return;
        if (result.isSuccess) {
            BannerListener listener = handler.bannerListener.get();
            // If no publisher listener is set, the success is dropped.
            if (listener != null)
                listener.onLoad(Integer.toString(placementId));
        } else {
            handler.notifyError(placementId, result);
        }
    }
}
