/*
 * Adapts the Mintegral SDK to the mediation framework for interstitial and rewarded video ads.
 * onInit reads the app credentials and records which of the two ad types the configuration
 * enables, and onStart then initialises the SDK and stores the buyer UID. getPMNNetworkInfo needs
 * that UID, so it returns nothing until onStart has run. Each fetch builds a fresh state object
 * and a listener on the UI-thread executor, and the listener's load callbacks complete the state's
 * future, which is forwarded to the caller. A successful load yields a cached ad that shares the
 * state's event streams, so show, click, close and reward callbacks reach the AdDisplay that show
 * returns.
 */
package com.fyber.fairbid.sdk.adapters.applovin;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.DensityUtils;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.adapter.AdTypeAvailability;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.PMNNetworkAdapter;
import com.fyber.fairbid.mediation.pmn.PMNNetworkInfo;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.ads.PMNAd;
import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.interstitialvideo.out.InterstitialVideoListener;
import com.mintegral.msdk.interstitialvideo.out.MTGBidInterstitialVideoHandler;
import com.mintegral.msdk.interstitialvideo.out.MTGInterstitialVideoHandler;
import com.mintegral.msdk.mtgbid.out.BidManager;
import com.mintegral.msdk.out.ChannelManager;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mintegral.msdk.out.MTGBidRewardVideoHandler;
import com.mintegral.msdk.out.MTGRewardVideoHandler;
import com.mintegral.msdk.out.RewardVideoListener;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class MintegralAdapter extends PMNNetworkAdapter {
    @Nullable
    private String appId = null;
    @Nullable
    private String appKey = null;
    /**
     * Remains null until onStart asks the bid manager for it, and it gates programmatic info.
     */
    @Nullable
    private String buyerUid = null;
    /**
     * Filled by onInit and returned as-is by getConfiguredAdTypeCapabilities, so callers see the
     * live set rather than a snapshot.
     */
    private final EnumSet<Constants.AdType> configuredAdTypes = EnumSet.noneOf(Constants.AdType.class);

    @Override
    public PMNNetworkInfo getPMNNetworkInfo(NetworkModel network, Constants.AdType adType) {
        String placement = network.instanceId;

        // Any one of three conditions gives null: the instance has no placement, onStart has not
        // yet set buyerUid, or the configuration does not mark this placement as programmatic. For
        // example, a call made before onStart fails the buyerUid check even when the placement is
        // valid.
        if (TextUtils.isEmpty(placement) ||
            TextUtils.isEmpty(buyerUid) ||
            !getConfiguration().isProgrammatic(placement)) {
            return null;
        }

        return new PMNNetworkInfo(getCanonicalName(), adType, appId, placement, buyerUid);
    }

    @Override
    protected void onInit() throws ConfigurationError {
        appId = getConfiguration().getValue("app_id");

        // Both credentials are required, so an empty app ID stops init before the app key is even
        // read.
        if (TextUtils.isEmpty(appId)) {
            throw new ConfigurationError("No App ID for Mintegral");
        }

        appKey = getConfiguration().getValue("app_key");

        if (TextUtils.isEmpty(appKey)) {
            throw new ConfigurationError("No App key for Mintegral");
        }

        AdTypeAvailability availability = getConfiguration().adTypeAvailability;
        // Init fails when the availability check for both types together fails. Otherwise each
        // type is tested on its own below, so configuredAdTypes may end up holding one type or
        // both.
        if (!availability.isAvailable(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL)) {
            throw new ConfigurationError("No placements for Mintegral");
        }

        if (availability.isAvailable(Constants.AdType.INTERSTITIAL)) {
            this.configuredAdTypes.add(Constants.AdType.INTERSTITIAL);
        }
        if (availability.isAvailable(Constants.AdType.REWARDED)) {
            this.configuredAdTypes.add(Constants.AdType.REWARDED);
        }
    }

    @Override
    protected void onStart() {
        MIntegralSDK mIntegralSDK = MIntegralSDKFactory.getMIntegralSDK();
        // The configuration map is built from the appId and appKey that onInit has already
        // checked, so onStart depends on onInit having succeeded first.
        Map<String, String> data = mIntegralSDK
                .getMTGConfigurationMap(appId, appKey);
        // The channel is set before init is called, and that order is kept here.
        ChannelManager.setChannel("Y+H6DFttYrPQYcI2+F2F+F5/Hv==");
        // The app context is cast to Application because init takes one here.
        mIntegralSDK.init(data, (Application) getContextReference().getApp());
        // Read after init. This is the value that later makes getPMNNetworkInfo return non-null.
        buyerUid = BidManager.getBuyerUid(getContextReference().getApp());
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(
                "android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE"
        );
    }

    @Override
    public List<String> getActivities() {
        return Arrays.asList("com.mintegral.msdk.activity.MTGCommonActivity",
                "com.mintegral.msdk.reward.player.MTGRewardVideoActivity");
    }

    @Override
    public boolean isOnBoard() {
        // Detects the SDK by looking up its activity class by name, so the adapter can tell
        // whether the SDK is bundled without a direct reference to it.
        return DensityUtils.classExists("com.mintegral.msdk.activity.MTGCommonActivity");
    }

    @Override
    public Network getNetwork() {
        return Network.MINTEGRAL;
    }

    @Override
    public String getMarketingVersion() {
        // Reads the SDK's SDK_VERSION static field by class name instead of referencing it
        // directly, and passes "0" as the third argument.
        return DensityUtils.getStaticFieldValue("com.mintegral.msdk.out.MTGConfiguration", "SDK_VERSION", "0");
    }

    @Override
    protected SettableFuture<DisplayableFetchResult> performNetworkFetch(final FetchOptions options) {
        final SettableFuture<DisplayableFetchResult> future = SettableFuture.create();

        final Constants.AdType adType = options.getAdType();
        final String cpcPlacementId = options.getCustomPlacementId();
        // A fetch without a custom placement ID fails at once with a configuration error, and no
        // handler or UI-thread work is created.
        if (TextUtils.isEmpty(cpcPlacementId)) {
            future.set(new DisplayableFetchResult(
                    new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No placement found.")));
            return future;
        }

        switch (adType) {
            case INTERSTITIAL:
                // Handler creation and loading run on the UI-thread executor, while this method
                // returns the still-unset future straight away.
                uiThreadExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Whether FetchOptions carries a PMN ad decides the path: with one, a bid
                        // handler loads the ad's markup; without one, a regular handler loads by
                        // placement. The state keeps only the handler that was built and null for
                        // the other, and the cached ad's isReady and showAd later branch the same
                        // way.
                        PMNAd pmnAd = options.getPMNAd();

                        InterstitialAdState state;
                        if (pmnAd != null) {
                            MTGBidInterstitialVideoHandler interstitialHandler = new MTGBidInterstitialVideoHandler(getContextReference().getApp(), cpcPlacementId);
                            state = new InterstitialAdState(null, interstitialHandler);
                            // The listener is attached before loading starts, so every load
                            // callback lands on this state.
                            interstitialHandler.setInterstitialVideoListener(new InterstitialVideoCallbacks(state, pmnAd));
                            interstitialHandler.loadFromBid(pmnAd.adMarkup);
                        } else {
                            MTGInterstitialVideoHandler interstitialHandler = new MTGInterstitialVideoHandler(getContextReference().getApp(), cpcPlacementId);
                            state = new InterstitialAdState(interstitialHandler, null);
                            interstitialHandler.setInterstitialVideoListener(new InterstitialVideoCallbacks(state, pmnAd));
                            interstitialHandler.load();
                        }

                        // Completes the future returned to the caller once a load callback sets
                        // state.fetchResult, with the hand-off running on executorService.
                        com.fyber.fairbid.common.concurrency.FutureUtils.forward(state.fetchResult, future, executorService);
                    }
                });
                break;
            case REWARDED:
                uiThreadExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Mirrors the interstitial branch with the rewarded handler types, again
                        // choosing bid loading when a PMN ad is present.
                        PMNAd pmnAd = options.getPMNAd();

                        RewardedAdState state;
                        if (pmnAd != null) {
                            MTGBidRewardVideoHandler rewardVideoHandler = new MTGBidRewardVideoHandler(getContextReference().getApp(), cpcPlacementId);
                            state = new RewardedAdState(null, rewardVideoHandler);
                            rewardVideoHandler.setRewardVideoListener(new RewardVideoCallbacks(state, pmnAd));
                            rewardVideoHandler.loadFromBid(pmnAd.adMarkup);
                        } else {
                            MTGRewardVideoHandler rewardVideoHandler = new MTGRewardVideoHandler(getContextReference().getApp(), cpcPlacementId);
                            state = new RewardedAdState(rewardVideoHandler, null);
                            rewardVideoHandler.setRewardVideoListener(new RewardVideoCallbacks(state, pmnAd));
                            rewardVideoHandler.load();
                        }
                        // Forwards the rewarded load outcome into the caller's future in the same
                        // way as the interstitial path.
                        com.fyber.fairbid.common.concurrency.FutureUtils.forward(state.fetchResult, future, executorService);
                    }
                });
                break;
        }
        return future;
    }

    @Override
    public void setGdprConsent(int gdprConsent) {
        MIntegralSDK mIntegralSDK = MIntegralSDKFactory.getMIntegralSDK();
        // Only 0 and 1 reach the SDK, and each is passed through unchanged. Any other value, such
        // as -1, leaves the SDK's consent status as it is.
        switch (gdprConsent) {
            case 0:
                mIntegralSDK.setConsentStatus(getContextReference().getApp(), 0);
                break;
            case 1:
                mIntegralSDK.setConsentStatus(getContextReference().getApp(), 1);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean areCredentialsAvailable() {
        // Reports true only after onInit has stored both non-empty values.
        return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey);
    }

    @NonNull
    @Override
    public List<String> getCredentialsInfo() {
        // The values are concatenated as they are, so before onInit this shows "App ID: null".
        return Arrays.asList(
                "App ID: " + appId,
                "App Key: " + appKey
        );
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_mintegral;
    }

    /**
     * All ad types this adapter can serve, as opposed to configuredAdTypes, which holds only those
     * enabled by the configuration.
     */
    private static final EnumSet<Constants.AdType> ALL_AD_TYPES = EnumSet.of(
             Constants.AdType.INTERSTITIAL,
             Constants.AdType.REWARDED);

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return ALL_AD_TYPES;
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return configuredAdTypes;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Per-fetch channels shared between a listener and its cached ad. fetchResult carries the load
     * outcome. displayEvents and clickEvents stream show and click events, closed resolves on
     * close, and completed carries the reward outcome.
     */
    private class FetchState {
        final SettableFuture<DisplayableFetchResult> fetchResult = SettableFuture.create();
        final EventStream<DisplayResult> displayEvents = EventStream.create();
        final SettableFuture<Boolean> closed = SettableFuture.create();
        final EventStream<Boolean> clickEvents = EventStream.create();
        final SettableFuture<Boolean> completed = SettableFuture.create();
    }

    /**
     * Holds exactly one non-null handler: the bid handler when the fetch carried a PMN ad,
     * otherwise the regular one.
     */
    private final class InterstitialAdState extends FetchState {
        final MTGInterstitialVideoHandler interstitialHandler;
        final MTGBidInterstitialVideoHandler bidInterstitialHandler;

        InterstitialAdState(MTGInterstitialVideoHandler interstitialHandler,
                            MTGBidInterstitialVideoHandler bidInterstitialHandler) {
            this.interstitialHandler = interstitialHandler;
            this.bidInterstitialHandler = bidInterstitialHandler;
        }
    }

    /**
     * Like InterstitialAdState, one of the two rewarded handlers is null depending on whether the
     * fetch was bid-based.
     */
    private final class RewardedAdState extends FetchState {
        final MTGRewardVideoHandler rewardedHandler;
        final MTGBidRewardVideoHandler bidRewardedHandler;

        RewardedAdState(MTGRewardVideoHandler rewardedHandler,
                        MTGBidRewardVideoHandler bidRewardedHandler) {
            this.rewardedHandler = rewardedHandler;
            this.bidRewardedHandler = bidRewardedHandler;
        }
    }

    /**
     * Turns SDK interstitial callbacks into updates on a single InterstitialAdState. The pmnAd is
     * used for logging and is passed on to the cached ad.
     */
    private final class InterstitialVideoCallbacks implements InterstitialVideoListener {

        boolean loaded = false;

        private final InterstitialAdState state;
        private final PMNAd pmnAd;

        InterstitialVideoCallbacks(InterstitialAdState state, PMNAd pmnAd) {
            this.state = state;
            this.pmnAd = pmnAd;
        }

        @Override
        public void onLoadSuccess(String placementId) {

        }

        /**
         * Readiness is tied to the video having loaded, not to onLoadSuccess, so the cached ad is
         * only produced once the video is available.
         */
        @Override
        public void onVideoLoadSuccess(String placementId) {
            Logger.debug("MintegralAdapter: onVideoLoadSuccess called. PMN = " + pmnAd);
            DisplayableFetchResult result = new DisplayableFetchResult(
                    new CachedInterstitialVideoAd(state, pmnAd));
            state.fetchResult.set(result);
            loaded = true;
        }

        @Override
        public void onVideoLoadFail(String err) {
            Logger.debug("MintegralAdapter: onVideoLoadFail called. PMN = " + pmnAd + ", err = " + err);
            RequestFailure failure = RequestFailure.UNKNOWN;
            if (!TextUtils.isEmpty(err)) {
                // The error text is split on the SDK's "errorMsg is " marker and the last piece is
                // used as the error code. For example, "code 3, errorMsg is EXCEPTION_TIMEOUT"
                // splits into "code 3, " and "EXCEPTION_TIMEOUT", which maps to TIMEOUT. Text
                // without the marker is matched whole, and any code not listed stays UNKNOWN.
                String[] split = err.split("errorMsg is ");
                String errorType = split[split.length - 1];
                switch (errorType) {
                    case "EXCEPTION_TIMEOUT":
                        failure = RequestFailure.TIMEOUT;
                        break;
                    case "EXCEPTION_RETURN_EMPTY":
                        failure = RequestFailure.NO_FILL;
                        break;
                    case "EXCEPTION_UNIT_ID_EMPTY":
                    case "EXCEPTION_UNIT_NOT_FOUND":
                    case "EXCEPTION_UNIT_NOT_FOUND_IN_APP":
                    case "EXCEPTION_UNIT_ADTYPE_ERROR":
                    case "EXCEPTION_APP_ID_EMPTY":
                    case "EXCEPTION_APP_NOT_FOUND":
                        failure = RequestFailure.CONFIGURATION_ERROR;
                        break;
                }
            }
            // The failure keeps the raw SDK error text, whichever category was chosen above.
            DisplayableFetchResult result = new DisplayableFetchResult(new FetchFailure(failure, err));
            state.fetchResult.set(result);
        }

        @Override
        public void onAdShow() {
            Logger.debug("MintegralAdapter: onAdShow called. PMN = " + pmnAd);
            // A show counts as a display success on the shared stream that the AdDisplay from show
            // exposes.
            state.displayEvents.sendEvent(DisplayResult.SUCCESS);
        }

        @Override
        public void onAdClose(boolean isCompleteView) {
            Logger.debug("MintegralAdapter: onAdClose called. PMN = " + pmnAd);
            // Closing resolves only the closed future, because interstitials never set completed
            // here.
            state.closed.set(true);
        }

        @Override
        public void onShowFail(String err) {
            Logger.debug("MintegralAdapter: onShowFail called. PMN = " + pmnAd + ", err = " + err);
            // Show failures are reported as INTERNAL_ERROR events on the same display stream,
            // carrying the SDK's message.
            DisplayResult displayResult = new DisplayResult(
                    new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, err, null));
            state.displayEvents.sendEvent(displayResult);
        }

        @Override
        public void onVideoAdClicked(String placementId) {
            Logger.debug("MintegralAdapter: onVideoAdClicked called. PMN = " + pmnAd);
            state.clickEvents.sendEvent(true);
        }

        @Override
        public void onVideoComplete(String placementId) {
        }

        @Override
        public void onEndcardShow(String placementId) {

        }
    }

    /**
     * Rewarded counterpart of InterstitialVideoCallbacks, which also drives the completed future
     * used as the reward signal.
     */
    private final class RewardVideoCallbacks implements RewardVideoListener {

        private final RewardedAdState state;
        private final PMNAd pmnAd;

        RewardVideoCallbacks(RewardedAdState state, PMNAd pmnAd) {
            this.state = state;
            this.pmnAd = pmnAd;
        }

        @Override
        public void onLoadSuccess(final String placementId) {

        }

        @Override
        public void onVideoLoadSuccess(final String placementId) {
            Logger.debug("MintegralAdapter: onVideoLoadSuccess called. PMN = " + pmnAd);
            DisplayableFetchResult result = new DisplayableFetchResult(
                    new CachedRewardedVideoAd(state, pmnAd));
            state.fetchResult.set(result);
        }

        @Override
        public void onVideoLoadFail(final String err) {
            Logger.debug("MintegralAdapter: onVideoLoadFail called. PMN = " + pmnAd + ", err = " + err);
            // Uses the same error-code extraction and mapping as the interstitial listener, so
            // changes to one should be matched in the other.
            RequestFailure failure = RequestFailure.UNKNOWN;
            if (!TextUtils.isEmpty(err)) {
                String[] split = err.split("errorMsg is ");
                String errorType = split[split.length - 1];
                switch (errorType) {
                    case "EXCEPTION_TIMEOUT":
                        failure = RequestFailure.TIMEOUT;
                        break;
                    case "EXCEPTION_RETURN_EMPTY":
                        failure = RequestFailure.NO_FILL;
                        break;
                    case "EXCEPTION_UNIT_ID_EMPTY":
                    case "EXCEPTION_UNIT_NOT_FOUND":
                    case "EXCEPTION_UNIT_NOT_FOUND_IN_APP":
                    case "EXCEPTION_UNIT_ADTYPE_ERROR":
                    case "EXCEPTION_APP_ID_EMPTY":
                    case "EXCEPTION_APP_NOT_FOUND":
                        failure = RequestFailure.CONFIGURATION_ERROR;
                        break;
                }
            }
            DisplayableFetchResult result = new DisplayableFetchResult(new FetchFailure(failure, err));
            state.fetchResult.set(result);
        }

        @Override
        public void onAdShow() {
            Logger.debug("MintegralAdapter: onAdShow called. PMN = " + pmnAd);
            state.displayEvents.sendEvent(DisplayResult.SUCCESS);
        }

        @Override
        public void onAdClose(final boolean isCompleteView, final String rewardName, final float rewardAmount) {
            Logger.debug("MintegralAdapter: onAdClose called. isCompleteView = " + isCompleteView);
            // An incomplete view resolves the reward as false. A complete view leaves completed
            // alone here, because onVideoComplete sets it to true.
            if (!isCompleteView) {
                state.completed.set(false);
            }
            // closed is set after completed, so the reward outcome for an incomplete view is
            // already known when the close is observed.
            state.closed.set(true);
        }

        @Override
        public void onShowFail(final String err) {
            Logger.debug("MintegralAdapter: onShowFail called. PMN = " + pmnAd + ", err = " + err);
            DisplayResult displayResult = new DisplayResult(
                    new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, err, null));
            state.displayEvents.sendEvent(displayResult);
        }

        @Override
        public void onVideoAdClicked(final String placementId) {
            Logger.debug("MintegralAdapter: onVideoAdClicked called.");
            state.clickEvents.sendEvent(true);
        }

        @Override
        public void onVideoComplete(final String placementId) {
            // The reward is granted when playback completes, independently of the close callback.
            state.completed.set(true);
        }

        @Override
        public void onEndcardShow(final String placementId) {

        }
    }

    /**
     * Base for cached Mintegral ads that hands the fetch state's streams to the display layer.
     * Subclasses only supply readiness and the SDK show call.
     */
    public abstract class CachedMintegralAd implements CachedAd {

        final FetchState fetchState;
        final PMNAd pmnAd;
        protected ExpiryListener expiryListener;

        CachedMintegralAd(FetchState fetchState, PMNAd pmnAd) {
            this.fetchState = fetchState;
            this.pmnAd = pmnAd;
        }

        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {
            this.expiryListener = expiryListener;
        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult,
                              DisplayOptions displayOptions) {
            AdDisplay adDisplay;
            // When the handler is not ready, a new AdDisplay is returned that carries only a
            // NOT_READY event and is not wired to the state, and the SDK is not asked to show.
            if (!isReady()) {
                adDisplay = AdDisplay.newBuilder().build();
                adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            } else {
                AdDisplay.Builder adDisplayBuilder = AdDisplay.newBuilder();
                // The builder is handed the state's own streams and futures, so listener callbacks
                // fired during or after showAd reach whoever holds the returned AdDisplay.
                adDisplayBuilder.displayEventStream = fetchState.displayEvents;
                adDisplayBuilder.clickEventStream = fetchState.clickEvents;
                adDisplayBuilder.closeListener = fetchState.closed;
                adDisplayBuilder.rewardListener = fetchState.completed;
                adDisplay = adDisplayBuilder.build();
                // The SDK show is triggered only after the AdDisplay has been built around the
                // shared streams.
                showAd();
            }
            return adDisplay;
        }

        protected abstract boolean isReady();

        protected abstract void showAd();

    }

    public final class CachedRewardedVideoAd extends CachedMintegralAd {

        private final RewardedAdState state;

        CachedRewardedVideoAd(RewardedAdState state, PMNAd pmnAd) {
            super(state, pmnAd);
            this.state = state;
        }

        @Override
        protected final boolean isReady() {
            // Readiness is checked on the handler that matches how the ad was fetched: bid
            // readiness for PMN ads, plain readiness otherwise. The null check returns false when
            // that handler is absent.
            if (pmnAd != null) {
                return (state.bidRewardedHandler != null) && state.bidRewardedHandler.isBidReady();
            }
            return (state.rewardedHandler != null) && state.rewardedHandler.isReady();
        }

        @Override
        protected final void showAd() {
            Logger.debug("MintegralCachedRewardedVideoAd - show");

            if (pmnAd != null) {
                // Shows bid-loaded ads with showFromBid and others with show, each given an empty
                // string, and returns early so only one of the two is called.
                state.bidRewardedHandler.showFromBid("");
                return;
            }
            state.rewardedHandler.show("");
        }
    }

    public final class CachedInterstitialVideoAd extends CachedMintegralAd {

        private final InterstitialAdState state;

        CachedInterstitialVideoAd(InterstitialAdState state, PMNAd pmnAd) {
            super(state, pmnAd);
            this.state = state;
        }

        @Override
        protected final boolean isReady() {
            // Same readiness split as the rewarded ad, using the interstitial handler pair.
            if (pmnAd != null) {
                return (state.bidInterstitialHandler != null) && state.bidInterstitialHandler.isBidReady();
            }
            return (state.interstitialHandler != null) && state.interstitialHandler.isReady();
        }

        @Override
        protected final void showAd() {
            Logger.debug("MintegralCachedInterstitialVideoAd - show()");

            // Bid-loaded interstitials use showFromBid and regular ones use show, neither taking
            // an argument.
            if (pmnAd != null) {
                state.bidInterstitialHandler.showFromBid();
                return;
            }
            state.interstitialHandler.show();
        }
    }

}
