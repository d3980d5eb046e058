/*
 * Loads one Facebook interstitial for a placement and passes the outcome to the caller's future.
 * It wraps a new InterstitialAd in an adapter container, attaches the adapter's listener together
 * with any programmatic bid, and starts the load. It then forwards the container's fetch future to
 * the given future on the adapter's executor.
 */
package com.fyber.fairbid.sdk.adapters.applovin;

import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAd;
import com.fyber.fairbid.common.concurrency.FutureUtils;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.sdk.ads.PMNAd;

final class FacebookInterstitialFetchTask implements Runnable {
    final SettableFuture future;
    final FacebookAdapter adapter;
    final String placementId;
    final FetchOptions options;

    FacebookInterstitialFetchTask(FacebookAdapter adapter, FetchOptions options,
                                  String placementId, SettableFuture future) {
        this.adapter = adapter;
        this.options = options;
        this.placementId = placementId;
        this.future = future;
    }

    @Override
    public final void run() {
        PMNAd pmnAd = options.getPMNAd();
        FacebookAdapter.InterstitialAdContainer container = adapter.new InterstitialAdContainer((byte) 0);
        InterstitialAd ad = new InterstitialAd(adapter.getContextReference().getApp(), placementId);
        container.interstitialAd = ad;
        ad.setAdListener(adapter.new InterstitialAdListener(container, pmnAd));
        // Programmatic ads are loaded from their bid, everything else through a regular request
        if (pmnAd != null) {
            ad.loadAdFromBid(CacheFlag.ALL, pmnAd.bidPayload);
        } else {
            ad.loadAd();
        }
        // The result flows from the container's future, which the listener is given through the
        // container, into the caller's future.
        FutureUtils.forward(container.fetchFuture, future, adapter.executorService);
    }
}
