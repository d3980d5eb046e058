/*
 * Loads one Facebook rewarded video for a placement and passes the outcome to the caller's future.
 * It wraps a new RewardedVideoAd in an adapter container, attaches the adapter's listener with any
 * programmatic bid, and starts the load. It then forwards the container's fetch future to the
 * given future on the adapter's executor.
 */
package com.fyber.fairbid.sdk.adapters.applovin;

import com.facebook.ads.RewardedVideoAd;
import com.fyber.fairbid.common.concurrency.FutureUtils;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.sdk.ads.PMNAd;

final class FacebookRewardedFetchTask implements Runnable {
    final SettableFuture future;
    final FacebookAdapter adapter;
    final String placementId;
    final FetchOptions options;

    /**
     * The placement comes before the options here, the reverse of the interstitial task's
     * constructor, so callers must keep the order straight.
     */
    FacebookRewardedFetchTask(FacebookAdapter adapter, String placementId,
                              FetchOptions options, SettableFuture future) {
        this.adapter = adapter;
        this.placementId = placementId;
        this.options = options;
        this.future = future;
    }

    @Override
    public final void run() {
        FacebookAdapter.RewardedAdContainer container = adapter.new RewardedAdContainer((byte) 0);
        RewardedVideoAd ad = new RewardedVideoAd(adapter.getContextReference().getApp(), placementId);
        container.rewardedVideoAd = ad;
        PMNAd pmnAd = options.getPMNAd();
        ad.setAdListener(adapter.new RewardedAdListener(container, pmnAd));
        // Programmatic ads are loaded from their bid, everything else through a regular request
        if (pmnAd != null) {
            ad.loadAdFromBid(pmnAd.bidPayload, true);
        } else {
            ad.loadAd();
        }
        FutureUtils.forward(container.fetchFuture, future, adapter.executorService);
    }
}
