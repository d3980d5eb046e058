package com.fyber.fairbid.sdk.adapters.applovin;

import com.facebook.ads.RewardedVideoAd;
import com.fyber.fairbid.common.concurrency.FutureUtils;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.sdk.ads.PMNAd;

/**
 * Fetch task for a Facebook rewarded ad: builds the ad, attaches the listener, starts loading and
 * forwards the container's result to the caller's future.
 */
final class FacebookAdapter$1 implements Runnable {
    final SettableFuture val$future;
    final FacebookAdapter this$0;
    final String val$placementId;
    final FetchOptions val$options;

    FacebookAdapter$1(FacebookAdapter this$0, String placementId,
                      FetchOptions options, SettableFuture future) {
        this.this$0 = this$0;
        this.val$placementId = placementId;
        this.val$options = options;
        this.val$future = future;
    }

    @Override
    public final void run() {
        // The container owns the fetch future that the listener completes.
        FacebookAdapter.RewardedAdContainer container = this$0.new RewardedAdContainer((byte) 0);
        RewardedVideoAd ad = new RewardedVideoAd(this$0.getContextReference().getApp(), val$placementId);
        container.rewardedVideoAd = ad;
        PMNAd pmnAd = val$options.getPMNAd();
        // The listener is attached before loading so no load callback is missed.
        ad.setAdListener(this$0.new RewardedAdListener(container, pmnAd));
        // Programmatic ads are loaded from their bid, everything else through a regular request
        if (pmnAd != null) {
            ad.loadAdFromBid(pmnAd.bidPayload, true);
        } else {
            ad.loadAd();
        }
        // The container's fetch result is passed on to the caller's future on the adapter's
        // executor.
        FutureUtils.forward(container.fetchFuture, val$future, this$0.executorService);
    }
}
