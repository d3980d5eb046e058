/*
 * Runs one exchange auction for a placement and turns the exchange's reply into a NetworkResult.
 * runAuction gathers programmatic (PMN) info from the waterfall's adapters, posts the auction
 * request to the exchange endpoint and blocks for the reply within the auction timeout. It then
 * classifies the reply as a traditional mediation, marketplace or programmatic fill, validates it,
 * and for the last two picks the matching waterfall model and adapter and passes them to
 * startNetworkRequest. startNetworkRequest runs the adapter fetch behind the pause signal and
 * completes the shared auctionResult future from its listener. A timeout watcher set at the start
 * and every failure path complete that same future, and startTimeMillis must be set before
 * getRemainingMillis is used.
 */
package com.fyber.fairbid.auction;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.FutureUtils;
import com.fyber.fairbid.common.concurrency.PausableRunnable;
import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.http.HttpClient;
import com.fyber.fairbid.http.HttpRequest;
import com.fyber.fairbid.http.data.JsonRequestBody;
import com.fyber.fairbid.inneractive.ExchangeResponse;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.DensityUtils;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.TrackingUrls;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.analytics.AnalyticsReporter;
import com.fyber.fairbid.mediation.display.NetworkFetch;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.PMNEventData;
import com.fyber.fairbid.mediation.pmn.PMNNetworkAdapter;
import com.fyber.fairbid.mediation.pmn.PMNNetworkInfo;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.ads.MediationRequestInfo;
import com.fyber.fairbid.sdk.ads.PMNAd;
import com.fyber.fairbid.sdk.placements.AuctionConfig;
import com.fyber.fairbid.sdk.placements.MarketplaceConfig;
import com.fyber.fairbid.sdk.placements.MediationResult;
import com.fyber.fairbid.sdk.placements.Placement;
import com.fyber.fairbid.sdk.placements.Waterfall;
import com.fyber.inneractive.sdk.network.EventType;
import com.fyber.inneractive.sdk.network.ResponseHeader;
import com.fyber.inneractive.sdk.response.ReturnedAdType;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import static com.fyber.fairbid.mediation.display.NetworkModel.Type.FYBER_MARKET_PLACE;
import static com.fyber.fairbid.mediation.display.NetworkModel.Type.PROGRAMMATIC_MEDIATION;
import static com.fyber.fairbid.mediation.display.NetworkModel.Type.TRADITIONAL_MEDIATION;
import static com.fyber.inneractive.sdk.response.ReturnedAdType.RETURNED_ADTYPE_PMN;

/**
 * Runs auctions on the exchange and starts the fetch of the network that filled it.
 */
public final class AuctionAgent {

    /**
     * Placement being auctioned; its id and adType feed the logger, the fetch and display options
     * and the banner-only adapter start.
     */
    final Placement placement;
    /**
     * The single future this agent hands back from runAuction. It can be completed by the timeout
     * watcher, by request or parse failures, by validation, by the TMN branch or by the fetch
     * listener in startNetworkRequest.
     */
    SettableFuture<NetworkResult> auctionResult = SettableFuture.create();
    /**
     * Time at which the auction result was completed.
     */
    public long completionTimeMillis;
    /**
     * Runs the HTTP request, the timeout watchers, every future listener and the paused network
     * request.
     */
    final ScheduledExecutorService executor;
    /**
     * Logger bound to this agent, the placement id and the ad type; all auction progress messages
     * go through it.
     */
    final AuctionLogger auctionLogger;
    private final boolean debugMode;
    /**
     * Source of the network models scanned for PMN info, matched by findNetworkModel and walked in
     * forwardResponse, plus the mediation request passed on to the marketplace adapter.
     */
    private final Waterfall waterfall;
    /**
     * Supplies the exchange endpoint (unless the system property overrides it) and the instance id
     * used in the request and the marketplace model.
     */
    private final MarketplaceConfig marketplaceConfig;
    private final Map<String, Object> extraParams;
    /**
     * Looked up by network name; a missing name yields null, which each caller checks before use.
     */
    private final AdapterPool adapterPool;
    /**
     * Gates the PausableRunnable in startNetworkRequest, so the adapter fetch waits on this
     * signal.
     */
    private final PauseSignal pauseSignal;
    private final DensityUtils.Callback responseListener;
    private ContextReference contextReference;
    /**
     * Zero until runAuction records the start; getRemainingMillis measures the auction budget from
     * this moment.
     */
    private long startTimeMillis;
    /**
     * Gives the total auction budget in milliseconds read by getRemainingMillis.
     */
    private AuctionConfig auctionTimeoutConfig;

    /**
     * Constructor for auction agent.
     *
     * @param auctionTimeoutConfig - {@link AuctionConfig}
     * @param waterfall            - {@link Waterfall}
     * @param placement            - {@link Placement}
     * @param marketplaceConfig    - {@link MarketplaceConfig}
     * @param extraParams          - Map with additional params to be sent to the exchange.
     * @param adapterPool          - Set of network adapters that are included in the current
     *                             app's {@link Waterfall}
     * @param pauseSignal          - Used to wait before starting the network request.
     * @param executor             - Executor instance.
     */
    public AuctionAgent(@NonNull AuctionConfig auctionTimeoutConfig,
                        Waterfall waterfall,
                        Placement placement,
                        MarketplaceConfig marketplaceConfig,
                        Map<String, Object> extraParams,
                        AdapterPool adapterPool,
                        PauseSignal pauseSignal,
                        ScheduledExecutorService executor,
                        ContextReference contextReference,
                        DensityUtils.Callback responseListener) {
        // Delegates with debugMode set to false, so the exchange response gets the builder without
        // debug info.
        this(false, auctionTimeoutConfig, waterfall, placement, marketplaceConfig,
                extraParams, adapterPool, pauseSignal, executor, contextReference,
                responseListener);
    }

    public AuctionAgent(boolean debugMode,
                        @NonNull AuctionConfig auctionTimeoutConfig,
                        Waterfall waterfall,
                        @NonNull Placement placement,
                        MarketplaceConfig marketplaceConfig,
                        Map<String, Object> extraParams,
                        AdapterPool adapterPool,
                        PauseSignal pauseSignal,
                        ScheduledExecutorService executor,
                        ContextReference contextReference,
                        DensityUtils.Callback responseListener) {
        this.debugMode = debugMode;
        this.auctionTimeoutConfig = auctionTimeoutConfig;
        this.waterfall = waterfall;
        this.placement = placement;
        this.marketplaceConfig = marketplaceConfig;
        this.extraParams = extraParams;
        this.adapterPool = adapterPool;
        this.pauseSignal = pauseSignal;
        this.executor = executor;
        this.contextReference = contextReference;
        this.responseListener = responseListener;
        // Built last because it needs placement.id, placement.adType and this agent.
        auctionLogger = new AuctionLogger(placement.id, placement.adType, this);
    }

    /**
     * Create the auction request using the provided {@link MediationResult} and set up all the
     * required listeners and mechanisms to process the auction response.
     *
     * @param request {@link MediationResult}
     * @return A future of the {@link NetworkResult}
     */
    public final SettableFuture<NetworkResult> runAuction(@NonNull final MediationResult request) {
        // Record the moment the auction ends
        auctionResult.addListener(new SettableFuture.Listener<NetworkResult>() {
            // Runs on the executor once auctionResult completes by any path, so
            // completionTimeMillis marks the end of the whole auction, fetch included.
            @Override
            public final void onComplete(@Nullable NetworkResult result, Throwable exception) {
                completionTimeMillis = System.currentTimeMillis();
            }
        }, executor);

        // startTimeMillis must be set before getRemainingMillis is called. Otherwise the budget is
        // measured from zero and comes out hugely negative.
        auctionLogger.log("go");
        startTimeMillis = System.currentTimeMillis();
        // Right after the start this is almost the full configured timeout. For example, a 3000 ms
        // config gives about 3000 here.
        long auctionWaitTime = getRemainingMillis();
        // Fail the auction if it doesn't complete in time
        auctionLogger.log("setting timeout for %d millis", auctionWaitTime);
        // The returned future fails once the wait time passes without auctionResult completing. It
        // bounds the whole auction, including the later network fetch, not only the HTTP call.
        SettableFuture<NetworkResult> auctionResultTimeout = FutureUtils.withTimeout(
                auctionResult,
                executor,
                auctionWaitTime, TimeUnit.MILLISECONDS
        );
        // On expiry, auctionResult is failed with a TimeoutException. The timeout is reported only
        // when setException returns true, so an auction that already finished elsewhere is not
        // reported as timed out.
        auctionResultTimeout.addListener(new SettableFuture.Listener<NetworkResult>() {
            @Override
            public final void onComplete(@Nullable NetworkResult result, Throwable exception) {
                if (exception != null && auctionResult.setException(new TimeoutException("Auction timeout - " + exception))) {
                    AnalyticsReporter.getInstance().reportAuctionTimeout(null, request);
                }
            }
        }, executor);

        // Collect the PMN info of every waterfall network whose adapter supports it
        final List<PMNNetworkInfo> pmnNetworkInfoList = new ArrayList<>();
        // Each waterfall model's adapter is looked up by name. Models whose adapter is absent are
        // skipped, and models whose adapter is not a PMNNetworkAdapter are only logged.
        for (NetworkModel model : waterfall.networkModels) {
            NetworkAdapter adapter = adapterPool.getAdapter(
                    model.name
            );
            if (adapter == null) {
                continue;
            }

            if (adapter instanceof PMNNetworkAdapter) {
                PMNNetworkAdapter pmnAdapter = (PMNNetworkAdapter) adapter;
                // A null payload means the adapter has nothing to bid for this ad type, so nothing
                // is added for it.
                PMNNetworkInfo pmnAuctionPayload = pmnAdapter.getPMNNetworkInfo(model, placement.adType);
                if (pmnAuctionPayload != null) {
                    pmnNetworkInfoList.add(pmnAuctionPayload);
                }
            } else {
                auctionLogger.log("NetworkModel[ " + model.name + "] is defined as PMN, " +
                        "but does not support it!");
            }
        }

        // Builds the JSON request step by step: context, device, app, user, regulations, placement
        // and instance id, then the waterfall with extra params and the PMN list collected above.
        AuctionRequestBuilder requestBuilder = new AuctionRequestBuilder()
                .withContext(contextReference)
                .withDeviceInfo()
                .withAppInfo()
                .withUserInfo()
                .withRegulations()
                .withPlacement(placement.name, marketplaceConfig.instanceId)
                .withWaterfall(request, waterfall.networkModels, extraParams, pmnNetworkInfoList);
        // The body is taken here, before the optional debug step on the next lines.
        JSONObject auctionRequestBody = requestBuilder.body;

        JsonRequestBody body = new JsonRequestBody(auctionRequestBody);
        // In debug mode the builder is extended with debug info. It is passed to ExchangeResponse
        // later, not used for the request body built above.
        AuctionRequestBuilder debugInformation = debugMode ? requestBuilder.withDebugInfo() : requestBuilder;

        // A non-empty system property overrides the endpoint from the marketplace config. A null
        // or empty value falls back to the config.
        String auctionHost = System.getProperty("fairbid.exchange.endpoint");
        if (TextUtils.isEmpty(auctionHost)) {
            auctionHost = marketplaceConfig.endpoint;
        }

        final SettableFuture<AuctionResponse> responseFuture = SettableFuture.create();
        // This local listener, not the responseListener field, is attached to the HTTP request. It
        // completes responseFuture, and its statusCode and error drive the failure reporting
        // below.
        AuctionResponseListener responseListener = new AuctionResponseListener(responseFuture);

        Logger.debug("Requesting " + placement.adType.toString().toLowerCase(Locale.ENGLISH) +
                " from Fyber Marketplace - " + auctionHost);

        // analytics event for the auction request
        Map<String, Object> params = AnalyticsReporter.getInstance().getBaseParams(request.mediationRequest);
        // The ad unit id is sent as a string both here and in the server error event.
        params.put("ad_unit_id", Integer.toString(request.getAdUnitId()));
        PMNEventData pmn = AnalyticsReporter.eventDataForAdType(request.placement.adType);
        AnalyticsReporter.sendEvent(EventType.FAIRBID_AUCTION_REQUEST, params, pmn);

        HttpClient.RequestBuilder fetchRequestBuilder = HttpClient.newRequest(auctionHost);
        fetchRequestBuilder.listener = responseListener;
        HttpRequest fetchRequest = fetchRequestBuilder
                .withBody(body)
                .build();
        // The request runs on the executor while this thread blocks on responseFuture below.
        executor.submit(fetchRequest);

        AuctionResponse auctionResponse;
        try {

            // The caller's thread blocks for at most what is left of the auction budget. For
            // example, with a 3000 ms budget and 40 ms already spent, it waits up to 2960 ms.
            auctionResponse = responseFuture.get(getRemainingMillis(), TimeUnit.MILLISECONDS);

        } catch (TimeoutException e) {

            // The HTTP reply did not arrive within the remaining budget. A "tta" failure is
            // reported, and auctionResult fails with the same TimeoutException.
            auctionLogger.log("Auction request timed out");
            AnalyticsReporter.getInstance().reportAuctionFailure(responseListener, "tta", request);

            // Reported as a timeout only if this call completed auctionResult, so a watcher that
            // already fired is not counted twice.
            if (auctionResult.setException(e)) {
                AnalyticsReporter.getInstance().reportAuctionTimeout(responseListener, request);
            }
            // A null response sends control to the final else branch, which forwards null to
            // forwardResponse.
            auctionResponse = null;

        } catch (InterruptedException | ExecutionException e) {

            // Reached when the response future failed, for example through an error from the
            // listener, or when the wait was interrupted.
            auctionLogger.log("Auction - exception performing the request %s", e.getLocalizedMessage());

            AnalyticsReporter.getInstance().reportAuctionFailure(responseListener, "exception", request);

            // 204 = no fill
            boolean noFill = responseListener.statusCode == 204;
            if (noFill) {
                Logger.automation("Auction finished with no fill for " + request.placement.adType);
            }

            // The timeout or server error reports below run only if this call completed
            // auctionResult.
            boolean setResult = auctionResult.setException(e);
            if (setResult) {
                boolean timeout;
                // The socket timeout is looked for two levels down: the ExecutionException's
                // cause's cause. If either level is missing, it is not treated as a timeout.
                if (e.getCause() == null || e.getCause().getCause() == null) {
                    timeout = false;
                } else {
                    // socket timeout
                    timeout = e.getCause().getCause() instanceof SocketTimeoutException;
                }

                if (timeout) {
                    AnalyticsReporter.getInstance().reportAuctionTimeout(responseListener, request);
                } else {
                    // Only statuses from 200 to 299 count as success. For example, 204 gives true,
                    // while 500 or a status of 0 gives false.
                    boolean success = responseListener.statusCode >= 200 && responseListener.statusCode < 300;
                    // a 2xx response without an error is not reported as a server error
                    boolean serverError = !success || responseListener.error != null;
                    if (serverError) {
                        // The event data is built from the listener's response, not from the ad
                        // type used for the request event.
                        pmn = AnalyticsReporter.getInstance().eventDataForResponse(responseListener);
                        Map<String, Object> serverErrorParams = AnalyticsReporter.getBaseParams(request.mediationRequest);
                        serverErrorParams.put("status_code", responseListener.statusCode);
                        serverErrorParams.put("ad_unit_id", Integer.toString(request.getAdUnitId()));
                        AnalyticsReporter.sendEvent(EventType.FAIRBID_AUCTION_SERVER_ERROR, serverErrorParams, pmn);
                    }
                }
            }
            // Cleared so that the response-handling branch below is skipped and the null branch
            // runs.
            auctionResponse = null;
        }

        if (auctionResponse != null) {
            try {
                auctionLogger.log("Request success - returned response - %s",
                        auctionResponse.body.toString());

                // Reports the raw response under the first ready adapter, before any parsing or
                // validation.
                forwardResponse(auctionResponse);

                JSONObject bodyJson = auctionResponse.body;

                Map<String, String> headers = auctionResponse.headers;
                // The ad type id comes from the response headers, not from the body.
                int adTypeId = AuctionResponseData.getAdTypeId(headers);
                ReturnedAdType returnedAdType = ReturnedAdType.fromId(adTypeId);

                // classify the network model type
                final NetworkModel.Type networkModelType;

                // A known ReturnedAdType is either PMN, mapped to PROGRAMMATIC_MEDIATION, or
                // anything else, mapped to FYBER_MARKET_PLACE. An unknown id equal to 14 maps to
                // TRADITIONAL_MEDIATION, and any other unknown id leaves the type null.
                if (returnedAdType != null) {
                    // an ad type returned by the server is either PMN or a marketplace fill
                    networkModelType = returnedAdType == RETURNED_ADTYPE_PMN ? PROGRAMMATIC_MEDIATION : FYBER_MARKET_PLACE;
                } else if (adTypeId == 14) {
                    // traditional mediation fill
                    networkModelType = TRADITIONAL_MEDIATION;
                } else {
                    // unknown ad type
                    networkModelType = null;
                }

                TrackingUrls urls;
                // Marketplace fills keep the default impression and click URLs and take only the
                // completion URL from the body. Other types read all three URLs from the body.
                if (networkModelType == FYBER_MARKET_PLACE) {
                    TrackingUrls defaultUrls = TrackingUrls.DEFAULT;
                    TrackingUrls bodyUrls = TrackingUrls.fromJson(bodyJson);
                    urls = new TrackingUrls(
                            defaultUrls.impressionUrl,
                            defaultUrls.clickUrl,
                            bodyUrls.completionUrl
                    );
                } else {
                    urls = TrackingUrls.fromJson(bodyJson);
                }

                // The impression id is the session id header. It is later copied onto the request
                // and the network result.
                String impressionId = headers.get(ResponseHeader.SESSION_ID.key);

                JSONObject auction = DensityUtils.optJsonObject(bodyJson, "auction");
                // The pricing value defaults to 0.0 when the auction object lacks "pricing_value".
                double pricingValue = auction.optDouble("pricing_value", 0.0D);

                final AuctionResponseData auctionResponseData;
                // A traditional mediation reply carries only the impression id, URLs and price.
                // The ad, auction, markup and fallback fields are read only for the other types.
                if (networkModelType == TRADITIONAL_MEDIATION) {
                    auctionResponseData = new AuctionResponseData(
                            impressionId,
                            NetworkModel.Type.TRADITIONAL_MEDIATION,
                            urls,
                            pricingValue
                    );
                } else {
                    // Only the presence of the "ad" key is recorded. Validation later rejects a
                    // reply without it.
                    boolean adOk = bodyJson.has("ad");
                    JSONObject auctionJson = bodyJson.optJSONObject("auction");
                    // When present, "mediation_fallback" supplies tracking URLs that are set on
                    // the request before the fill is fetched.
                    JSONObject fallbackJson = bodyJson.optJSONObject("mediation_fallback");
                    TrackingUrls mediationFallbackUrls = null;
                    if (fallbackJson != null) {
                        mediationFallbackUrls = TrackingUrls.fromJson(fallbackJson);
                    }

                    JSONObject adJson = DensityUtils.optJsonObject(bodyJson, "ad");
                    // Markup defaults to null when absent, and a null markup makes validation
                    // throw a JSONException.
                    String markup = adJson.optString("markup", null);

                    // For marketplace fills the advertiser domain, creative, campaign and demand
                    // source all come from response headers.
                    if (networkModelType == FYBER_MARKET_PLACE) {
                        String domain = headers.get(ResponseHeader.AD_DOMAIN.key);

                        String creativeId = headers.get(ResponseHeader.CREATIVE_ID.key);
                        String campaignId = headers.get(ResponseHeader.CAMPAIGN_ID.key);
                        String demandSource = headers.get(ResponseHeader.AD_NETWORK.key);
                        auctionResponseData = new AuctionResponseData(
                                impressionId,
                                FYBER_MARKET_PLACE,
                                urls,
                                domain,
                                creativeId,
                                campaignId,
                                demandSource,
                                pricingValue,
                                adOk,
                                auctionJson,
                                returnedAdType,
                                mediationFallbackUrls,
                                markup);
                    } else if (networkModelType == PROGRAMMATIC_MEDIATION) {
                        // For programmatic fills the "pmn" object holds the network id read later
                        // as "pmn_id".
                        JSONObject pmnJson = DensityUtils.optJsonObject(bodyJson, "pmn");
                        auctionResponseData = new AuctionResponseData(
                                impressionId,
                                NetworkModel.Type.PROGRAMMATIC_MEDIATION,
                                urls,
                                pmnJson,
                                pricingValue,
                                adOk,
                                auctionJson,
                                returnedAdType,
                                mediationFallbackUrls,
                                markup
                        );
                    } else {
                        // unknown ad type
                        auctionResponseData = new AuctionResponseData();
                    }
                }

                final AuctionResponseData.Validation validation;
                // The checks run in a fixed order, and the first failure wins. Traditional
                // mediation needs an impression URL and then a click URL. Other fills need markup,
                // auction, ad and, for programmatic fills, pmn.
                if (auctionResponseData.networkModelType == null) {
                    validation = new AuctionResponseData.Validation("There was an error retrieving the ad type from the response");
                } else {
                    if (auctionResponseData.networkModelType == TRADITIONAL_MEDIATION) {
                        if (TextUtils.isEmpty(auctionResponseData.trackingUrls.impressionUrl)) {
                            validation = new AuctionResponseData.Validation("Missing tracking impression url");
                        } else if (TextUtils.isEmpty(auctionResponseData.trackingUrls.clickUrl)) {
                            validation = new AuctionResponseData.Validation("Missing tracking click url");
                        } else {
                            validation = new AuctionResponseData.Validation();
                        }
                    } else {
                        // Missing markup or missing pmn throws instead of producing a Validation.
                        // The outer catch then reports a "parse" failure and fails auctionResult
                        // with the JSONException.
                        if (auctionResponseData.markup == null) {
                            throw new JSONException("Missing 'markup' key from the response");
                        } else if (auctionResponseData.auction == null) {
                            validation = new AuctionResponseData.Validation("Missing 'auction' key from the response");
                        } else if (!auctionResponseData.hasAd) {
                            validation = new AuctionResponseData.Validation("Missing 'ad' key from the response");
                        } else if (auctionResponseData.networkModelType == PROGRAMMATIC_MEDIATION && auctionResponseData.pmn == null) {
                            throw new JSONException("Missing 'pmn' key from the response");
                        } else {
                            validation = new AuctionResponseData.Validation();
                        }
                    }
                }

                // An invalid reply fails the auction with the validation message, and no fetch is
                // started.
                if (!validation.isValid) {
                    auctionResult.setException(new Exception(validation.errorMessage));
                } else {
                    // This is an identity comparison, so anything but the shared DEFAULT instance
                    // is logged. Marketplace fills always build a new instance and are therefore
                    // always logged.
                    if (TrackingUrls.DEFAULT != auctionResponseData.trackingUrls) {
                        TrackingUrls t = auctionResponseData.trackingUrls;
                        Logger.automation("[" + request.placement.adType.name() + "]" + " Tracking URLs: "
                                + "impression=" + t.impressionUrl +
                                " click=" + t.clickUrl +
                                " completion=" + t.completionUrl);
                    }

                    // The exchange chose the locally mediated result. It is accepted only if the
                    // request already has a TMN fill, which is then completed with its own
                    // networkResult.
                    if (auctionResponseData.networkModelType == TRADITIONAL_MEDIATION) {
                        //1) traditional mediation
                        if (request.hasTmnFill()) {
                            request.setTrackingUrls(auctionResponseData.trackingUrls);
                            request.setImpressionId(auctionResponseData.impressionId);
                            Logger.automation("Auction finished with a TMN fill for " + request.placement.adType);
                            // Tracking URLs and impression id are set on the request before
                            // completing, so the completed result carries the exchange's tracking
                            // data.
                            auctionResult.set(request.networkResult);
                        } else {
                            auctionResult.setException(
                                    new Exception("Auction replied with a TMN fill but there is no local TMN fill")
                            );
                        }
                    } else {
                        //2) marketplace or programmatic mediation
                        if (auctionResponseData.fallbackTrackingUrls != null) {
                            request.setTrackingUrls(auctionResponseData.fallbackTrackingUrls);
                            request.setImpressionId(auctionResponseData.impressionId);
                        }

                        ReturnedAdType adType = auctionResponseData.returnedAdType;
                        // Any returned ad type other than PMN takes the marketplace path. Here the
                        // exchange response names the network whose adapter does the fetch.
                        if (adType != RETURNED_ADTYPE_PMN) {
                            // marketplace fill
                            JSONObject data = auctionResponseData.auction;
                            double pv = auctionResponseData.pricingValue;
                            String markup = auctionResponseData.markup;
                            Map<String, String> resHeaders = auctionResponse.headers;
                            ExchangeResponse exchangeResponse = new ExchangeResponse(
                                    data,
                                    pv,
                                    markup,
                                    adType,
                                    resHeaders,
                                    debugInformation,
                                    auctionHost
                            );
                            // findNetworkModel returns null when the waterfall has no model named
                            // like the exchange's network; the auction then fails as with a
                            // missing adapter.
                            NetworkModel networkModel = findNetworkModel(exchangeResponse.networkName);
                            // A null model or adapter both end in the "Exchange adapter is
                            // missing" failure.
                            NetworkAdapter adapter = networkModel == null ? null : adapterPool.getAdapter(networkModel.name);
                            if (adapter != null) {
                                // The fetch is marked as coming from the auction and carries the
                                // exchange response, the placement id and the model's instance id.
                                FetchOptions.Builder fob = FetchOptions.builder(networkModel.name, placement.adType);
                                fob.instanceId = networkModel.instanceId;
                                fob.fromAuction = true;
                                fob.exchangeResponse = exchangeResponse;
                                fob.placementId = placement.id;

                                // the marketplace adapter also gets the mediation request
                                if (adapter.getCanonicalName().equals(Network.FYBERMARKETPLACE.getCanonicalName())) {
                                    MediationRequest mediationRequest = waterfall.mediationRequest;
                                    fob.mediationRequestInfo = new MediationRequestInfo(mediationRequest, request);
                                }
                                FetchOptions fo = fob.build();

                                // The display options reference the chosen model. The fetch
                                // listener later reads its name to label the fill.
                                DisplayOptions dispOpt = createDisplayOptions(networkModel);
                                auctionLogger.log("processExchangeResponse [" + dispOpt.getAdType() + "]");

                                // The demand source passed here is the one read from the response
                                // headers.
                                startNetworkRequest(
                                        adapter,
                                        networkModel,
                                        fo,
                                        dispOpt,
                                        request,
                                        auctionResponseData,
                                        auctionResponseData.demandSource
                                );
                            } else {
                                // auctionResult fails here, and no fetch is started.
                                auctionResult.setException(new Exception("Exchange adapter is missing"));
                            }
                        } else {
                            // PMN fill returned by the exchange
                            try {
                                // getString throws JSONException when "pmn_id" is missing. The
                                // inner catch reports that and rethrows it to the outer parse
                                // handler.
                                JSONObject data = auctionResponseData.pmn;
                                String markup = auctionResponseData.markup;
                                double pv = auctionResponseData.pricingValue;
                                PMNAd pmnAd = new PMNAd();
                                pmnAd.networkName = data.getString("pmn_id");
                                pmnAd.markup = markup;
                                pmnAd.pricingValue = pv;

                                auctionLogger.log("processProgrammaticResponse called for : [" + pmnAd + "]");

                                String adapterCanonicalName = pmnAd.networkName;
                                // The pmn_id is used directly as the adapter pool key. A null or
                                // non-PMN adapter fails the instanceof test and goes to the error
                                // branch.
                                NetworkAdapter adapter = adapterPool.getAdapter(adapterCanonicalName);
                                if (adapter instanceof PMNNetworkAdapter) {

                                    // The model is looked up by the adapter's canonical name, so
                                    // the waterfall must list this network under that name.
                                    NetworkModel networkModel = findNetworkModel(adapter.getCanonicalName());
                                    if (networkModel != null) {
                                        PMNNetworkAdapter pmnAdapter = (PMNNetworkAdapter) adapter;
                                        PMNNetworkInfo pmnNetworkInfo = pmnAdapter.getPMNNetworkInfo(
                                                networkModel,
                                                placement.adType
                                        );
                                        // When the adapter has no PMN info for this model and ad
                                        // type, an error is reported. The fetch still starts, with
                                        // the PMN ad's placement id left unset.
                                        if (pmnNetworkInfo != null) {
                                            pmnAd.placementId = pmnNetworkInfo.placementId;

                                            params = AnalyticsReporter.getInstance().getNetworkParams(networkModel, adapter, request.mediationRequest);
                                            AnalyticsReporter.sendEvent(EventType.AUCTION_PMN_RESPONSE_SUCCESS, params, null);
                                        } else {

                                            AnalyticsReporter.getInstance().reportPmnResponseError(
                                                    networkModel,
                                                    adapter,
                                                    request.mediationRequest,
                                                    "The programmatic network does not have a " +
                                                            "placement ID to request"
                                            );
                                        }

                                        // Unlike the marketplace path, the fetch carries the PMN
                                        // ad (name, markup, price) instead of an exchange
                                        // response. startNetworkRequest uses this to detect a PMN
                                        // fetch.
                                        FetchOptions.Builder fob = FetchOptions.builder(networkModel.name, placement.adType);
                                        fob.instanceId = networkModel.instanceId;
                                        fob.fromAuction = true;
                                        fob.pmnAd = pmnAd;
                                        fob.placementId = placement.id;
                                        FetchOptions fo = fob.build();

                                        DisplayOptions.Builder dob = DisplayOptions.builder(placement.adType);
                                        dob.placementId = placement.id;
                                        dob.networkModel = networkModel;
                                        DisplayOptions dispOpt = dob.build();
                                        auctionLogger.log("processExchangeAdResponseProgrammatic " +
                                                "success for network: " + adapterCanonicalName +
                                                " [" + dispOpt.getAdType() + "]");

                                        // The demand source for programmatic fills is the
                                        // adapter's marketing name followed by " bidder".
                                        startNetworkRequest(
                                                adapter,
                                                networkModel,
                                                fo,
                                                dispOpt,
                                                request,
                                                auctionResponseData,
                                                adapter.getMarketingName() + " bidder"
                                        );
                                    } else {
                                        // analytics event

                                        AnalyticsReporter.getInstance().reportPmnAdapterError(adapter, request.mediationRequest, "The waterfall doesn't contain this network as a programmatic one");
                                        auctionLogger.log("There was an issue retrieving the proper " +
                                                "network configuration from the waterfall");
                                        // The auction fails here because the bidding network is
                                        // not in this waterfall.
                                        auctionResult.setException(new Exception("There was an issue retrieving " +
                                                "the proper network configuration from the waterfall"));
                                    }
                                } else {
                                    // analytics event

                                    AnalyticsReporter.getInstance().reportPmnAdapterError(null, request.mediationRequest, "The programmatic adapter could not be found");
                                    String errorMsg = "processExchangeAdResponseProgrammatic " +
                                            "cannot find PMN adapter for " + adapterCanonicalName;
                                    auctionLogger.log(errorMsg);
                                    auctionResult.setException(new Exception(errorMsg));
                                }
                            } catch (JSONException e) {

                                AnalyticsReporter.getInstance().reportPmnAdapterError(null, request.mediationRequest, "There was a problem parsing the " +
                                        "json for a programmatic response");
                                // Rethrown so the outer catch also reports a "parse" failure and
                                // fails auctionResult with this exception.
                                throw e;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // Reached by any JSONException thrown while handling the reply, including missing
                // markup, missing pmn or missing pmn_id.
                auctionLogger.log("Error parsing the response - %s", e.getLocalizedMessage());
                AnalyticsReporter.getInstance().reportAuctionFailure(responseListener, "parse", request);
                auctionResult.setException(e);
            }
        } else {
            // No response was obtained. A parse failure is reported only when the listener's error
            // is a JSONException, and null is then forwarded for reporting.
            if (responseListener.error instanceof JSONException) {
                AnalyticsReporter.getInstance().reportAuctionFailure(responseListener, "parse", request);
            }
            forwardResponse(null);
        }
        // The future returned here may already be complete, or it may still wait on the fetch
        // listener or the timeout watcher.
        return auctionResult;
    }

    /**
     * Sends the response (or null) to analytics under one network name. The marketplace name is
     * used if that adapter is ready; otherwise the first waterfall model that is programmatic and
     * whose PMN adapter is ready. Nothing is reported when the marketplace adapter is absent,
     * because the whole search sits inside that check.
     */
    private void forwardResponse(AuctionResponse response) {
        NetworkAdapter adapter = adapterPool.getAdapter(
                Network.FYBERMARKETPLACE.getCanonicalName()
        );
        if (adapter != null) {
            // Readiness is checked with a freshly built marketplace model priced at 0.
            if (adapter.isReady(createDisplayOptions(createMarketplaceModel(0D)))) {
                // analytics event

                AnalyticsReporter.getInstance().reportAuctionResponse(Network.FYBERMARKETPLACE.getCanonicalName(), response);
                return;
            }

            for (NetworkModel model : waterfall.networkModels) {
                NetworkAdapter networkAdapter = adapterPool.getAdapter(
                        model.name
                );
                // only adapters that support PMN can take the response
                if (networkAdapter instanceof PMNNetworkAdapter) {
                    PMNNetworkAdapter pmnAdapter = (PMNNetworkAdapter) networkAdapter;
                    // Both readiness and model.isProgrammatic must hold. The first match ends the
                    // search, so at most one report is sent.
                    if (pmnAdapter.isReady(createDisplayOptions(model)) && model.isProgrammatic()) {
                        // analytics event

                        AnalyticsReporter.getInstance().reportAuctionResponse(model.name, response);
                        return;
                    }
                }
            }
        }
    }

    @NonNull
    private NetworkModel createMarketplaceModel(double pricingValue) {
        // Builds a marketplace model from the marketplace instance id and placement id, with empty
        // collections. It is used here only to ask the marketplace adapter whether it is ready.
        return new NetworkModel(
                Network.FYBERMARKETPLACE.getCanonicalName(),
                -1,
                FYBER_MARKET_PLACE,
                marketplaceConfig.instanceId,
                placement.id,
                Collections.emptyList(),
                Collections.emptyMap(),
                pricingValue
        );
    }

    /**
     * Display options tie the placement's ad type and id to a given model. They are used for
     * readiness checks, fetch failure lookup and the network result.
     */
    private DisplayOptions createDisplayOptions(NetworkModel model) {
        DisplayOptions.Builder dob = DisplayOptions.builder(placement.adType);
        dob.placementId = placement.id;
        dob.networkModel = model;
        return dob.build();
    }

    /**
     * Blocks up to 7 seconds for the adapter to start. On timeout, interruption or failure, it
     * fails auctionResult with a TimeoutException and returns false, so the caller must stop.
     */
    final boolean awaitAdapterStart(final NetworkAdapter adapter, @NonNull SettableFuture<Boolean> adapterStart) {
        boolean started;
        try {
            adapterStart.get(7L, TimeUnit.SECONDS);
            started = true;
        } catch (InterruptedException | ExecutionException | TimeoutException e) {

            started = false;
            String warning = String.format(
                    Locale.ENGLISH,
                    "Timeout of %d seconds occurred while starting adapter %s for banners - %s",
                    7,
                    adapter.getCanonicalName(),
                    e.getLocalizedMessage()
            );
            auctionLogger.log(warning);
            auctionResult.setException(new TimeoutException(warning));
        }
        return started;
    }

    @Nullable
    private NetworkModel findNetworkModel(String adapterCanonicalName) {
        // A linear scan that returns the first model whose name equals the given name. Duplicates
        // after the first are never returned, and null means no match.
        for (int i = 0, waterfallSize = waterfall.networkModels.size(); i < waterfallSize; i++) {
            NetworkModel model = waterfall.networkModels.get(i);
            if (adapterCanonicalName.equals(model.name)) {
                return model;
            }
        }
        return null;
    }

    /**
     * Fetches the chosen fill through the adapter on the executor once the pause signal allows.
     * The fetch listener alone completes auctionResult on this path, unless the banner start fails
     * first.
     */
    private void startNetworkRequest(@NonNull final NetworkAdapter adapter,
                                     final NetworkModel model,
                                     @NonNull final FetchOptions fo,
                                     final DisplayOptions disp,
                                     final MediationResult request,
                                     final AuctionResponseData auctionResponseData,
                                     @Nullable final String demandSource) {
        auctionLogger.log("startNetworkRequest called for adapter: " +
                adapter.getCanonicalName() +
                "[" + fo.getAdType() + "]");
        // PausableRunnable is given the pause signal and executor, so execute runs under that
        // signal rather than inline.
        new PausableRunnable(pauseSignal, executor) {
            @Override
            public final void execute() {
                auctionLogger.log("startNetworkRequest calling adapter start: " +
                        adapter.getCanonicalName() +
                        "[" + fo.getAdType() + "] fo = " + fo);

                // Only banners start the adapter first. If the start fails, awaitAdapterStart has
                // already failed auctionResult, so returning is enough.
                if (placement.adType == Constants.AdType.BANNER) {
                    SettableFuture<Boolean> adapterStart = adapter.start();
                    if (!awaitAdapterStart(adapter, adapterStart)) {
                        return;
                    }
                }
                SettableFuture<FetchResult> fetchFuture = adapter.fetch(fo);

                // The observer fails after the model's fetch timeout, while fetchFuture itself is
                // left as is. The listener reads both.
                final SettableFuture<FetchResult> fetchResultObserver =
                        FutureUtils.withTimeout(fetchFuture, executor, model.fetchTimeoutMillis, TimeUnit.MILLISECONDS);

                // The request time is taken before the listener is attached. The latency is then
                // measured from here to the listener call. For example, a request at 1000 and a
                // completion at 1850 give 850 ms.
                final long requestTime = System.currentTimeMillis();
                // A fetch counts as PMN exactly when the options carry a PMN ad, which only the
                // programmatic path sets.
                final boolean isPmn = fo.getPMNAd() != null;
                if (isPmn) {
                    Map<String, Object> params = AnalyticsReporter.getInstance().getNetworkParams(model, adapter, request.mediationRequest);
                    AnalyticsReporter.sendEvent(EventType.PMN_LOAD_REQUEST, params, null);
                }

                fetchResultObserver.addListener(new SettableFuture.Listener<FetchResult>() {
                    @Override
                    public final void onComplete(@Nullable FetchResult result, Throwable exception) {
                        final NetworkFetch fetcher =
                                new NetworkFetch(
                                        fetchFuture,
                                        adapter,
                                        disp
                                );
                        // PMN fetches report success, failure, or timeout with latency. A timeout
                        // is an exception whose cause is a TimeoutException.
                        if (isPmn) {
                            long responseTime = System.currentTimeMillis();
                            long latency = responseTime - requestTime;
                            if (result != null) {
                                if (result.isSuccess()) {
                                    Map<String, Object> params = AnalyticsReporter.getInstance().getNetworkParams(model, adapter, request.mediationRequest);
                                    params.put("latency", latency);
                                    AnalyticsReporter.eventSender.send(EventType.PMN_LOAD_SUCCESS, params, null);
                                } else {
                                    AnalyticsReporter.getInstance().reportPmnLoadFailure(
                                            model,
                                            adapter,
                                            request.mediationRequest,
                                            latency,
                                            "The fetch was unsuccessful"
                                    );
                                }
                            } else if (exception != null) {
                                Throwable throwable = exception.getCause();
                                if (throwable instanceof TimeoutException) {
                                    Map<String, Object> params = AnalyticsReporter.getInstance().getNetworkParams(model, adapter, request.mediationRequest);
                                    params.put("latency", latency);
                                    AnalyticsReporter.eventSender.send(EventType.PMN_LOAD_TIMEOUT, params, null);
                                } else {
                                    AnalyticsReporter.getInstance().reportPmnLoadFailure(
                                            model,
                                            adapter,
                                            request.mediationRequest,
                                            latency,
                                            "The following error arose when fetching the " +
                                                    "network: " + exception.getMessage()
                                    );
                                }
                            }
                        }

                        if (result != null) {
                            if (result.isSuccess()) {
                                Logger.debug(
                                        "AuctionAgent - Fetch succeeded for network: " +
                                                model.name
                                );
                            } else {
                                Logger.debug(
                                        "AuctionAgent - Fetch failed for network: " +
                                                model.name
                                );
                            }
                        } else if (exception != null) {
                            Logger.debug(
                                    "AuctionAgent" + String.format(
                                            " - There was an error while fetching \"%s\" with " +
                                                    "fo=%s. Error - %s",
                                            model.name,
                                            fo,
                                            exception.getMessage()
                                    )
                            );
                            // The error message comes from the exception's cause. Setting failed
                            // makes the result below a SKIPPED failure carrying that message.
                            String error = exception.getCause().getMessage();
                            fetcher.failed = true;
                            fetcher.errorMessage = error;
                        }

                        // The final result is read from fetchFuture, not from the observer's
                        // result. A failed fetch gives SKIPPED, a done future gives its value (or
                        // UNKNOWN if get throws), and an unfinished one gives the adapter's last
                        // fetch failure.
                        FetchResult fetchResult = null;
                        if (fetcher.failed) {
                            fetchResult = new FetchResult(RequestFailure.SKIPPED, fetcher.errorMessage);
                        } else {
                            if (fetcher.fetchFuture.isDone()) {
                                try {
                                    fetchResult = fetcher.fetchFuture.get();
                                } catch (Exception e) {
                                    fetchResult = new FetchResult(RequestFailure.UNKNOWN, e.getMessage());
                                }
                            } else {
                                FetchFailure fetchFailure = fetcher.adapter.getLastFetchFailure(fetcher.displayOptions);
                                if (fetchFailure == null) {
                                    // When the adapter has no recorded failure, a TIMEOUT failure
                                    // with the message "Display timed out" is used instead.
                                    fetchFailure = new FetchFailure(RequestFailure.TIMEOUT, "Display timed out");
                                }
                                fetchResult = new FetchResult(fetchFailure);
                            }
                        }

                        if (fetchResult != null && fetchResult.isSuccess()) {
                            // The fill is labelled marketplace when the model name equals the
                            // marketplace network constant, and PMN otherwise.
                            Logger.automation("Auction finished with a " +
                                    (Network.FYBERMARKETPLACE.getCanonicalName().equals(fetcher.displayOptions.networkModel.name) ? "Fyber Marketplace" : "PMN")
                                    + " fill for " + fetcher.displayOptions.getAdType());
                        }

                        // Completes the auction with the fetch outcome, success or failure. It
                        // carries the auction's tracking URLs, price, impression id and
                        // header-derived metadata, plus the demand source passed in.
                        auctionResult.set(
                                new NetworkResult.Builder(fetcher, fetchResult)
                                        .setTrackingUrls(auctionResponseData.trackingUrls)
                                        .setPricingValue(auctionResponseData.pricingValue)
                                        .setDemandSource(demandSource)
                                        .setImpressionId(auctionResponseData.impressionId)
                                        .setAdvertiserDomain(auctionResponseData.advertiserDomain)
                                        .setCreativeId(auctionResponseData.creativeId)
                                        .setCampaignId(auctionResponseData.campaignId)
                                        .build()
                        );

                        auctionLogger.log("setAuctionResult finished: %s  - ct: [%s] %s",
                                fetcher.adapter.getCanonicalName(), fetcher.displayOptions.getAdType(), !fetcher.failed ? "success" : "failed: " + fetcher.errorMessage);
                    }
                }, executor);
            }
        }.run();
    }

    /**
     * Start time plus configured timeout minus now. For example, a 3000 ms timeout started at
     * 10000 gives 2500 at 10500. The result goes negative once the budget is spent.
     */
    private long getRemainingMillis() {
        return startTimeMillis + this.auctionTimeoutConfig.getTimeoutMillis() - System.currentTimeMillis();
    }

}
