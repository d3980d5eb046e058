package com.fyber.fairbid.sdk.adapters.applovin;

import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAd;
import com.fyber.fairbid.common.concurrency.FutureUtils;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.sdk.ads.PMNAd;

/**
 * Fetch task for a Facebook interstitial: same flow as the rewarded task, but the bid load asks
 * for all cache flags.
 */
final class FacebookAdapter$2 implements Runnable {
    final SettableFuture val$future;
    final FacebookAdapter this$0;
    final String val$placementId;
    final FetchOptions val$options;

    FacebookAdapter$2(FacebookAdapter this$0, FetchOptions options,
                      String placementId, SettableFuture future) {
        this.this$0 = this$0;
        this.val$options = options;
        this.val$placementId = placementId;
        this.val$future = future;
    }

    @Override
    public final void run() {
        PMNAd pmnAd = val$options.getPMNAd();
        // Container holding the ad and the fetch future that InterstitialAdListener resolves.
        FacebookAdapter.InterstitialAdContainer container = this$0.new InterstitialAdContainer((byte) 0);
        InterstitialAd ad = new InterstitialAd(this$0.getContextReference().getApp(), val$placementId);
        container.interstitialAd = ad;
        // The listener is attached before either load call so no early result is lost.
        ad.setAdListener(this$0.new InterstitialAdListener(container, pmnAd));
        // Programmatic ads are loaded from their bid, everything else through a regular request
        if (pmnAd != null) {
            ad.loadAdFromBid(CacheFlag.ALL, pmnAd.bidPayload);
        } else {
            ad.loadAd();
        }
        // Forwards the container's fetch future to the caller's future on the adapter's executor.
        FutureUtils.forward(container.fetchFuture, val$future, this$0.executorService);
    }
}
