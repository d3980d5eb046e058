/*
 * Wraps a fullscreen unit controller for display. The constructor installs an expiry callback on
 * the show handler, which notifies any expiry listener and destroys the controller. Each show
 * builds a new AdDisplay and events listener, and rewarded ads also get a video content
 * controller. show then calls onAdShown and shows the ad in the foreground activity, or in the app
 * context when no activity is available.
 */
package com.fyber.fairbid.inneractive;

import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.adapters.applovin.AdContext;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController;
import com.fyber.inneractive.sdk.util.q;

import java.lang.ref.WeakReference;

public final class InneractiveFullscreenCachedAd implements CachedAd {
    private final ContextReference contextRef;
    private final InneractiveFullscreenUnitController unitController;
    private final AdShowHandler showCallbacks;
    private final WeakReference<AdContext> adRef;
    private CachedAd.ExpiryListener expiryListener;

    public InneractiveFullscreenCachedAd(ContextReference contextReference,
                                         AdShowHandler callbacks,
                                         AdContext sdkAdContext,
                                         InneractiveFullscreenUnitController unitController) {
        this.contextRef = contextReference;
        this.unitController = unitController;
        this.adRef = new WeakReference<>(sdkAdContext);
        this.showCallbacks = callbacks;

        callbacks.expiryCallback = new AdExpiryHandler.Callback() {
            @Override
            public void onExpired() {
                if (expiryListener != null) {
                    // The listener is notified before the controller is destroyed, and with false
                    // as its argument.
                    expiryListener.onExpired(false);
                }
                unitController.destroy();
            }
        };

    }

    @Override
    public AdDisplay show(MediationRequest mediationRequest, MediationResult result, DisplayOptions options) {
        // Returns null instead of an AdDisplay when q.a gives null for the ad context reference.
        if (q.a(adRef) == null) {
            return null;
        }
        AdDisplay display = AdDisplay.newBuilder().build();

        // Only REWARDED ads grant a reward; other types get a listener that never touches the
        // reward state.
        boolean rewardable = options.getAdType() == Constants.AdType.REWARDED;
        final InneractiveFullscreenEventsListener eventsListener =
                new InneractiveFullscreenEventsListener(contextRef, display, rewardable);
        unitController.setEventsListener(eventsListener);

        if (rewardable) {
            // The video content controller sends completion to the same listener, and completion
            // is what grants the reward.
            final InneractiveFullscreenVideoContentController videoContentController = new InneractiveFullscreenVideoContentController();
            unitController.addContentController(videoContentController);
            videoContentController.setEventsListener(eventsListener);
        }
        showCallbacks.onAdShown();
        unitController.show((null == contextRef.foregroundActivity) ? contextRef.getApp() : contextRef.foregroundActivity);
        return display;
    }

    @Override
    public void setExpiryListener(ExpiryListener expiryListener) {
        this.expiryListener = expiryListener;
    }
}
