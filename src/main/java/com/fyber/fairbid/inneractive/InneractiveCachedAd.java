/*
 * Holds a loaded banner ad whose unit controller, events listener and show callbacks are assigned
 * from outside, together with one AdDisplay created at construction. show posts displayAd to the
 * main thread when a controller is present and returns that AdDisplay either way. displayAd sends
 * a NOT_READY error when the request, controller or app context is missing. Otherwise it builds an
 * InneractiveBannerWrapper, sends it as the display result, calls onAdShown and marks the ad shown
 * so that later calls return early.
 */
package com.fyber.fairbid.inneractive;

import android.os.Handler;
import android.os.Looper;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.adapters.applovin.AdContext;
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;

import java.lang.ref.WeakReference;

public final class InneractiveCachedAd implements CachedAd {
    public InneractiveBannerEventsListener eventsListener;
    CachedAd.ExpiryListener expiryListener;
    public InneractiveUnitController unitController;
    public AdShowHandler showCallbacks;
    public WeakReference<AdContext> adRef;
    public boolean shown = false;
    public AdDisplay display;
    InneractiveBannerWrapper bannerWrapper;
    private final Handler mainHandler;
    private final ContextReference contextRef;
    private MediationRequest mediationRequest;

    public InneractiveCachedAd(AdContext sdkAdContext,
                               MediationRequest mediationRequest,
                               ContextReference contextReference) {
        this.adRef = new WeakReference<>(sdkAdContext);
        this.mediationRequest = mediationRequest;
        // One AdDisplay per cached ad, so each show call returns the same instance and its event
        // streams.
        this.display = AdDisplay.newBuilder().build();
        this.contextRef = contextReference;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public AdDisplay show(final MediationRequest mediationRequest, MediationResult result, DisplayOptions options) {
        this.mediationRequest = mediationRequest;
        // Without a controller the display is returned with no event sent.
        if (unitController != null) { //Already available - display
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    displayAd();
                }
            });
        }
        return display;
    }

    /**
     * The given listener is not stored.
     */
    @Override
    public void setExpiryListener(ExpiryListener expiryListener) {
    }

    public void displayAd() {
        if (shown) {
            return;
        }
        // Each missing piece gives the same NOT_READY result, and shown stays false, so a later
        // call can still try again.
        if (mediationRequest == null || unitController == null || contextRef.getApp() == null) {
            DisplayResult result = new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.NOT_READY, "Not yet ready to show", RequestFailure.UNKNOWN));
            display.displayEventStream.sendEvent(result);
            return;
        }

        bannerWrapper = new InneractiveBannerWrapper(contextRef.getApp(),
                (InneractiveAdViewUnitController) unitController, this);
        DisplayResult result = new DisplayResult(bannerWrapper);
        if (null != eventsListener) {
            eventsListener.alreadyDisplayed = true;
        }
        display.displayEventStream.sendEvent(result);
        // showCallbacks must be set by now, or this call throws after the result has been sent.
        showCallbacks.onAdShown();
        shown = true;
    }
}
