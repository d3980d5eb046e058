/*
 * Adapts the exchange ad flow to the mediation NetworkAdapter contract by reporting fixed
 * capabilities and turning the auction response carried in FetchOptions into a displayable result.
 * performNetworkFetch starts loading when IAConfigManager.s() is true; otherwise it registers a
 * one-shot configuration listener and calls IAConfigManager.l(). fetchAdContent parses and checks
 * the response content, then loads it into a spot on the UI executor and completes an intermediate
 * AdShowHandler future. A listener on that future builds a banner or fullscreen cached ad, each
 * binding a new unit controller and ExchangeSpotAdapter to the handler's content. A failure at any
 * step reaches the returned future as an exception.
 */
package com.fyber.fairbid.sdk.adapters.applovin;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.inneractive.AdShowHandler;
import com.fyber.fairbid.inneractive.ExchangeAdShowHandler;
import com.fyber.fairbid.inneractive.ExchangeSpotAdapter;
import com.fyber.fairbid.inneractive.InneractiveCachedAd;
import com.fyber.fairbid.inneractive.InneractiveFullscreenCachedAd;
import com.fyber.fairbid.inneractive.VampAuctionResponse;
import com.fyber.fairbid.auction.ExchangeRequestParams;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.sdk.R;
import com.fyber.inneractive.sdk.config.IAConfigManager;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;
import com.fyber.inneractive.sdk.network.ResponseHeader;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class AdContext extends NetworkAdapter {

    @Override
    public boolean areCredentialsAvailable() {
        // No credentials are read from configuration, so this always reports them present, and
        // getCredentialsInfo returns an empty list.
        return true;
    }

    @Override
    public Network getNetwork() {
        return Network.FYBERMARKETPLACE;
    }

    @Override
    public String getMarketingVersion() {
        // A fixed string, the same version that UnityAdsAdapter.onStart writes into its mediation
        // metadata.
        return "2.7.0";
    }

    @Override
    public boolean isOnBoard() {
        return true;
    }

    @Override
    protected void onStart() {
        // empty
    }

    @Override
    public void setGdprConsent(int consent) {
        // empty
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return EnumSet.of(
                Constants.AdType.INTERSTITIAL,
                Constants.AdType.REWARDED,
                Constants.AdType.BANNER
        );
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        // Returns the same three types as getAllAdTypeCapabilities whatever the configuration
        // holds, so every supported type counts as configured.
        return EnumSet.of(
                Constants.AdType.INTERSTITIAL,
                Constants.AdType.REWARDED,
                Constants.AdType.BANNER
        );
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.INTERNET"
        );
    }

    @Override
    @NonNull
    public List<String> getCredentialsInfo() {
        return Collections.emptyList();
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_default;
    }

    @Override
    public void onInit() throws ConfigurationError {
        // Only logs and does no validation, so this adapter never fails init with a
        // ConfigurationError.
        Logger.debug("Fyber - onInit");
    }

    @Override
    public boolean onBackPressed() {
        // just return false
        return false;
    }

    @Override
    protected SettableFuture<DisplayableFetchResult> performNetworkFetch(final FetchOptions fetchOptions) {
        final SettableFuture<DisplayableFetchResult> adFuture = SettableFuture.create();

        // Intermediate future, completed either by fetchAdContent or with
        // NoExchangeConfigurationException; its listener below converts it into adFuture.
        final SettableFuture<AdShowHandler> adShowHandlerFuture = SettableFuture.create();

        // When s() already returns true, loading starts right away on the calling thread;
        // otherwise it is deferred until the configuration callback below.
        if (IAConfigManager.s()) {
            fetchAdContent(fetchOptions, adShowHandlerFuture);

        } else {
            IAConfigManager.addListener(new IAConfigManager.OnConfigurationReadyAndValidListener() {
                @Override
                public void onConfigurationReadyAndValid(IAConfigManager iaConfigManager, boolean didProcessingSucceed, Exception exception) {
                    // Unregisters itself before doing anything else, so a later configuration
                    // callback cannot start a second load into the same future.
                    IAConfigManager.removeListener(this);

                    if (IAConfigManager.s()) {
                        fetchAdContent(fetchOptions, adShowHandlerFuture);
                    } else {
                        // If s() is still false when the callback runs, the fetch fails at once
                        // instead of waiting for another callback.
                        adShowHandlerFuture.setException(new NoExchangeConfigurationException());
                    }
                }
            });
            // The listener is registered before l() is called, so a callback raised during l()
            // still reaches it.
            IAConfigManager.l();
        }

        // transforms SettableFuture<AdShowHandler> -> SettableFuture<DisplayableFetchResult>
        adShowHandlerFuture.addListener(new com.fyber.fairbid.common.concurrency.FutureUtils.Listener<AdShowHandler>(adShowHandlerFuture) {
            @Override
            public void onComplete(AdShowHandler adShowHandler, Exception exception) {
                // Exceptions pass through unchanged, for example an ExchangeFetchException from
                // parsing or InvalidContentTypeException from the spot lookup.
                if (exception != null) {
                    adFuture.setException(exception);

                } else {
                    // The conversion runs on uiThreadExecutorService, so the cached ad and its
                    // unit controller are built on that executor. BANNER takes the banner builder;
                    // INTERSTITIAL and REWARDED both take the fullscreen builder.
                    DisplayableFetchResult result;

                    if (fetchOptions.getAdType() == Constants.AdType.BANNER) {
                        result = createBannerResult(
                                AdContext.this,
                                adShowHandler,
                                fetchOptions
                        );
                    } else {
                        // exception is null on this branch, so createFullscreenResult takes either
                        // its success path or its UNKNOWN failure path.
                        result = createFullscreenResult(
                                AdContext.this,
                                adShowHandler,
                                exception,
                                fetchOptions
                        );
                    }

                    adFuture.set(result);
                }
            }
        }, uiThreadExecutorService);
        return adFuture;
    }

    /**
     * Completes future with an exception on a parse, check or content-type failure, each of which
     * returns early. Otherwise it completes future from the spot's load callback, with an
     * ExchangeAdShowHandler on success or an ExchangeFetchException carrying the error code.
     */
    private void fetchAdContent(final FetchOptions fetchOptions, final SettableFuture<AdShowHandler> future) {
        final VampAuctionResponse vampAuctionResponse = fetchOptions.getVampAuctionResponse();
        final com.fyber.inneractive.sdk.k.a adContentType = vampAuctionResponse.contentType;
        final String adContent = vampAuctionResponse.content;
        final Map<String, String> headers = vampAuctionResponse.headers;
        final String adId = vampAuctionResponse.adId;

        final ExchangeRequestParams requestParams = vampAuctionResponse.requestParams;

        // The handler is chosen by the response's content type and receives the headers and raw
        // content through the anonymous provider before parsing.
        final com.fyber.inneractive.sdk.k.b handler = com.fyber.inneractive.sdk.c.b.a.a.a(adContentType);
        Logger.debug("IA Exchange response handler: final headers: " + headers);
        handler.a(new com.fyber.inneractive.sdk.k.b.a() {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }

            @Override
            public String getContent() {
                return adContent;
            }
        });

        final com.fyber.inneractive.sdk.k.e content;
        try {
            content = handler.a(adContent);
            // parse the content, then validate it. If this fails, there's no ad.
            if (content.a((InneractiveAdRequest) null) != null) {
                // Any non-null value returned by the check counts as a failed validation, and no
                // spot is looked up.
                future.setException(new ExchangeFetchException("Response validation failed!"));
                return;
            }
        } catch (Exception e) {
            // Any exception, including one thrown by the check, is reduced to this fixed message,
            // and the cause is not attached.
            future.setException(new ExchangeFetchException("Failed to parse ad content"));
            return;
        }

        // The spot is looked up by the same content type. A null spot is reported with
        // InvalidContentTypeException, which names both the content type and the requested ad
        // type.
        final com.fyber.inneractive.sdk.e.a spot = com.fyber.inneractive.sdk.c.b.a.a.b(adContentType);
        if (spot == null) {
            future.setException(new InvalidContentTypeException(adContentType, fetchOptions.getAdType()));
            return;
        }

        // Loading is submitted to the UI executor, so future completes from that thread rather
        // than from the caller's.
        uiThreadExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                spot.a(null, content, new com.fyber.inneractive.sdk.e.a.a() {
                    @Override
                    public void a() {
                        // Stays 0 when the AD_TIMEOUT header is missing or not an integer, because
                        // Integer.parseInt(null) also throws NumberFormatException. For a header
                        // of "30", 30 * 60 = 1800 is passed to the handler.
                        int adTimeoutInMinutes = 0;
                        try {
                            adTimeoutInMinutes = Integer.parseInt(headers.get(ResponseHeader.AD_TIMEOUT.key));
                        } catch (NumberFormatException ignored) {}
                        // The price is taken from the auction response as it is; the auction id,
                        // raw content, ad id and request params travel with it into the handler.
                        double price = vampAuctionResponse.price;
                        future.set(new ExchangeAdShowHandler(
                                vampAuctionResponse.auctionId,
                                adContent, adId, price, adTimeoutInMinutes * 60, requestParams, spot.c()));
                    }

                    @Override
                    public void a(InneractiveErrorCode errorCode) {
                        // The error code is kept only in the message text, formatted with
                        // String.format.
                        ExchangeFetchException exception = new ExchangeFetchException(String.format("Failed to load the ad - %s", errorCode));
                        future.setException(exception);
                    }
                });
            }
        });
    }

    @Override
    public List<String> getActivities() {
        return Arrays.asList(
                "com.fyber.inneractive.sdk.activities.InneractiveInternalBrowserActivity",
                "com.fyber.inneractive.sdk.activities.InneractiveRichMediaVideoPlayerActivityCore",
                "com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity"
        );
    }

    /**
     * Wraps a unit controller and the handler's content in an ExchangeSpotAdapter; both result
     * builders call this before binding the spot.
     */
    private static com.fyber.inneractive.sdk.d.j createAdSpot(InneractiveUnitController<?> controller,
                                                              com.fyber.inneractive.sdk.d.g contentController) {

        return new ExchangeSpotAdapter(controller, contentController);
    }

    private static DisplayableFetchResult createBannerResult(AdContext adapter, AdShowHandler adShowHandler, FetchOptions fetchOptions) {
        // The tablet flag comes from the exchange banner options and is passed to the cached ad
        // along with the adapter's context reference.
        boolean isTabletAd = fetchOptions.getExchangeBannerOptions().isTablet;

        InneractiveCachedAd cachedAd =
                new InneractiveCachedAd(adapter, isTabletAd, adapter.getContextReference());

        // The first display event is only logged, on the adapter's executorService, and does not
        // affect the fetch result.
        cachedAd.display.displayEventStream.getFirstEventFuture().addCallback(new SettableFuture.Callback<DisplayResult>() {
            @Override
            public void onComplete(DisplayResult result, Throwable error) {
                Logger.debug("Exchange banner first display event: " + result);
            }
        }, adapter.executorService);

        if (adShowHandler != null) {
            InneractiveAdViewUnitController unitController = new InneractiveAdViewUnitController(true);
            com.fyber.inneractive.sdk.d.j adSpot = createAdSpot(unitController, (com.fyber.inneractive.sdk.d.g) adShowHandler.content);
            // The handler's content must be a com.fyber.inneractive.sdk.d.g for the cast above.
            // The spot is bound with InneractiveAdSpotManager before the controller receives it,
            // and the controller is then handed to the cached ad through showDelegate.
            InneractiveAdSpotManager.get().bindSpot(adSpot);
            unitController.setAdSpot(adSpot);

            cachedAd.showDelegate(adShowHandler, unitController);
            return new DisplayableFetchResult(cachedAd);

        } else {
            // Without a handler, a NOT_READY event with NO_FILL is pushed onto the cached ad's
            // display stream, while the fetch result itself reports UNKNOWN.
            if (cachedAd.display != null) {
                DisplayResult errorResult = new DisplayResult(new DisplayResult.Error(
                        DisplayResult.ErrorType.NOT_READY,
                        "No fill",
                        RequestFailure.NO_FILL
                ));
                cachedAd.display.displayEventStream.sendEvent(errorResult);
            }
            return new DisplayableFetchResult(new FetchFailure(RequestFailure.UNKNOWN, "Unknown error during fetch (No Exception)"));
        }
    }


    /**
     * Binds a fullscreen unit controller to the handler's content, the same way as the banner
     * path, and wraps it in a fullscreen cached ad. With no handler, a non-null exception maps to
     * NO_FILL with the exception's message, and a null one maps to UNKNOWN.
     */
    private static DisplayableFetchResult createFullscreenResult(AdContext adapter, AdShowHandler adShowHandler, Exception exception, FetchOptions fetchOptions) {
        DisplayableFetchResult result;

        if (adShowHandler != null) {
            InneractiveFullscreenUnitController unitController = new InneractiveFullscreenUnitController();
            com.fyber.inneractive.sdk.d.j adSpot = createAdSpot(unitController, (com.fyber.inneractive.sdk.d.g) adShowHandler.content);
            InneractiveAdSpotManager.get().bindSpot(adSpot);
            unitController.setAdSpot(adSpot);

            InneractiveFullscreenCachedAd cachedAd = new InneractiveFullscreenCachedAd(adapter.getContextReference(), adShowHandler, adapter, unitController);
            result = new DisplayableFetchResult(cachedAd);
            Logger.debug("HeyzapExchangeAdapter - attemptNextFetch success for unit: " + fetchOptions.getAdType());

        } else {
            FetchFailure error;
            if (exception != null) {
                error = new FetchFailure(RequestFailure.NO_FILL, exception.getMessage());
                Logger.debug("Exchange returned a no fill for " + fetchOptions.getAdType());

            } else {
                error = new FetchFailure(RequestFailure.UNKNOWN, "Unknown error during fetch (No Exception)");
            }

            result = new DisplayableFetchResult(error);
        }
        return result;
    }

    @Override
    protected boolean shouldRefetchOnExpire(CachedAd ad) {
        // Expired ads from this adapter are not fetched again automatically.
        return false;
    }

    public static final class InvalidContentTypeException extends Exception {
        /**
         * Raised by fetchAdContent when no spot exists for the response's content type.
         */
        public InvalidContentTypeException(com.fyber.inneractive.sdk.k.a contentType, Constants.AdType adType) {
            super(String.format("The content type %s is not valid for the creative types %s", contentType.toString(), adType.toString()));
        }
    }

    public static final class NoExchangeConfigurationException extends Exception {
        /**
         * The public constructor uses the class name as the message.
         */
        public NoExchangeConfigurationException() {
            this("NoExchangeConfigurationException");
        }

        private NoExchangeConfigurationException(String message) {
            super(message);
        }
    }

    public static final class ExchangeFetchException extends Exception {
        /**
         * Carries only a message; fetchAdContent uses it for parse, validation and load failures.
         */
        public ExchangeFetchException(String message) {
            super(message);
        }
    }

}
