/*
 * Turns ad spot and video callbacks for a banner into events on an AdDisplay. The impression
 * becomes a display success, clicks go to the click stream, and browser, external app, expand,
 * resize and collapse callbacks become BannerAdEvent values. Expand, resize and collapse also make
 * the cached ad's banner wrapper report a size change, and that cached ad is reached through a
 * weak reference. InneractiveCachedAd.displayAd sets the alreadyDisplayed flag, and the error,
 * player and progress callbacks do nothing.
 */
package com.fyber.fairbid.inneractive;

import com.fyber.fairbid.common.banner.BannerAdEvent;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;
import com.fyber.inneractive.sdk.external.VideoContentListener;
import com.fyber.inneractive.sdk.util.q;

import java.lang.ref.WeakReference;

public final class InneractiveBannerEventsListener implements
        InneractiveAdViewEventsListener, VideoContentListener {

    /* Set once the display result has been sent, so that the impression
    callback does not send a second display event. */
    boolean alreadyDisplayed = false;

    private final ContextReference contextRef;
    private final WeakReference<InneractiveCachedAd> cachedAdRef;
    private final WeakReference<NetworkAdapter> adapterRef;
    private final AdDisplay display;
    private final boolean rewardable;
    private boolean completed = false;

    public InneractiveBannerEventsListener(ContextReference contextReference,
                                           NetworkAdapter adapter, InneractiveCachedAd cachedAd,
                                           AdDisplay display) {
        this.contextRef = contextReference;
        cachedAdRef = new WeakReference<>(cachedAd);
        adapterRef = new WeakReference<>(adapter);
        this.display = display;
        // Always false for banners; the parameterless choice is fixed in this constructor.
        this.rewardable = false;
    }

    @Override
    public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {
        // When displayAd has already sent its result with the banner wrapper, the impression adds
        // nothing; otherwise it reports SUCCESS itself.
        if (!alreadyDisplayed) {
            this.display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }
    }

    @Override
    public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
        this.display.clickEventStream.sendEvent(true);
    }

    @Override
    public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {
        display.adEventsStream.sendEvent(BannerAdEvent.CLOSE_INTERNAL_BROWSER);
    }

    @Override
    public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {
        display.adEventsStream.sendEvent(BannerAdEvent.OPEN_EXTERNAL_APP);
    }


    @Override
    public void onAdExpanded(InneractiveAdSpot inneractiveAdSpot) {
        display.adEventsStream.sendEvent(BannerAdEvent.EXPANDED);
        InneractiveCachedAd cachedAdReference = q.a(cachedAdRef);
        // The size notification is skipped when the cached ad has been collected or has no wrapper
        // yet, for example before displayAd ran.
        if (null != cachedAdReference && null != cachedAdReference.bannerWrapper) {
            cachedAdReference.bannerWrapper.notifySizeChanged();
        }
    }

    @Override
    public void onAdResized(InneractiveAdSpot inneractiveAdSpot) {
        display.adEventsStream.sendEvent(BannerAdEvent.RESIZED);
        InneractiveCachedAd cachedAdReference = q.a(cachedAdRef);
        if (null != cachedAdReference && null != cachedAdReference.bannerWrapper) {
            cachedAdReference.bannerWrapper.notifySizeChanged();
        }
    }

    @Override
    public void onAdCollapsed(InneractiveAdSpot inneractiveAdSpot) {
        // Unlike expand and resize, collapse notifies the size change before it sends its event.
        InneractiveCachedAd cachedAdReference = q.a(cachedAdRef);
        if (null != cachedAdReference && null != cachedAdReference.bannerWrapper) {
            cachedAdReference.bannerWrapper.notifySizeChanged();
        }
        display.adEventsStream.sendEvent(BannerAdEvent.COLLAPSED);
    }

    @Override
    public void onAdEnteredErrorState(InneractiveAdSpot inneractiveAdSpot, InneractiveUnitController.AdDisplayError adDisplayError) {

    }

    @Override
    public void onCompleted() {
        // Recorded on video completion; banners grant no reward from it.
        this.completed = true;
    }

    @Override
    public void onPlayerError() {

    }

    @Override
    public void onProgress(int i, int i1) {

    }
}
