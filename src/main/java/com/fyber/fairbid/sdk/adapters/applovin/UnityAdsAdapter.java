/*
 * Bridges Unity Ads to the mediation NetworkAdapter contract for rewarded and interstitial
 * placements, keyed by placement id. onInit checks device support, the game_id setting and
 * placement availability, and onStart commits mediation metadata before initializing UnityAds with
 * a UnityAdsListener. The listener records each placement's state, and performNetworkFetch answers
 * at once from that state or parks its future until a state other than WAITING arrives. Three maps
 * share the placement key: activeAds holds the ad from the latest fetch, pendingFetches the open
 * fetch future, and shownAds the ad on screen, which receives the start, click and finish
 * callbacks.
 */
package com.fyber.fairbid.sdk.adapters.applovin;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.DensityUtils;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdTypeAvailability;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;
import com.unity3d.ads.metadata.MediationMetaData;
import com.unity3d.ads.metadata.MetaData;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnityAdsAdapter extends NetworkAdapter {
    /**
     * Filled by onInit from the configured placements; it starts empty, so no ad type is reported
     * as configured before init.
     */
    private final EnumSet<Constants.AdType> configuredAdTypes = EnumSet.noneOf(Constants.AdType.class);

    /**
     * The ad from the latest fetch for each placement; a READY state change resolves the pending
     * fetch with this entry.
     */
    private Map<String, UnityAdsCachedAd> activeAds = new HashMap<>();
    /**
     * The ad last shown per placement id; start, click and finish callbacks go to it, so a newer
     * fetch for the same placement does not take them over.
     */
    private Map<String, UnityAdsCachedAd> shownAds = new HashMap<>();
    /**
     * The last state the listener reported for each placement, wrapped with
     * Collections.synchronizedMap, unlike the other maps. While it is empty, performNetworkFetch
     * treats every placement as WAITING.
     */
    private Map<String, UnityAds.PlacementState> placementStates = Collections.synchronizedMap(new HashMap<>());
    /**
     * One open future per placement; a new put replaces any earlier future for the same id.
     */
    private Map<String, SettableFuture<DisplayableFetchResult>> pendingFetches = new HashMap<>();

    @Override
    public boolean isOnBoard() {
        // Reports the adapter as present only when the UnityAds class can be found at runtime.
        return DensityUtils.isClassAvailable("com.unity3d.ads.UnityAds");
    }

    @Override
    public Network getNetwork() {
        return Network.UNITYADS;
    }

    @Override
    public String getMarketingVersion() {
        return UnityAds.getVersion();
    }

    @Override
    public boolean areCredentialsAvailable() {
        // Credentials count as present whenever isConfigEmpty reports a value for game_id.
        return !isConfigEmpty("game_id");
    }

    @Override
    @NonNull
    public List<String> getCredentialsInfo() {
        return Collections.singletonList(
            "Game ID: " + getConfiguration().getValue("game_id")
        );
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_unityads;
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return EnumSet.of(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL);
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        // Returns the set that onInit fills, not a copy.
        return configuredAdTypes;
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.INTERNET"
        );
    }

    @Override
    public List<String> getActivities() {
        return Collections.singletonList("com.unity3d.services.ads.adunit.AdUnitActivity");
    }

    @Override
    public void onInit() throws ConfigurationError {
        // The checks run in order: device support, then game id, then placements. The first one to
        // fail aborts init with a ConfigurationError.
        if (!UnityAds.isSupported()) {
            throw new ConfigurationError("UnityAds is not supported on this device");
        }

        if (TextUtils.isEmpty(getConfiguration().getValue("game_id"))) {
            throw new ConfigurationError("UnityAds Game ID not found");
        }

        AdTypeAvailability placements = getConfiguration().adTypeAvailability;

        if (!placements.isAvailable(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL)) {
            throw new ConfigurationError("No placements for UnityAds");
        }

        // Each type is added only if its own availability check passes; a configuration with only
        // rewarded placements yields {REWARDED}.
        if (placements.isAvailable(Constants.AdType.INTERSTITIAL)) {
            configuredAdTypes.add(Constants.AdType.INTERSTITIAL);
        }
        if (placements.isAvailable(Constants.AdType.REWARDED)) {
            configuredAdTypes.add(Constants.AdType.REWARDED);
        }
    }

    @Override
    protected void onStart() {
        Activity activity = getContextReference().activity;
        // Without an activity nothing is initialized, and adapterStarted is set to false.
        if (activity != null) {
            MediationMetaData mediationMetadata = new MediationMetaData(activity);
            mediationMetadata.setName("Heyzap");
            mediationMetadata.setVersion("2.7.0");
            // The mediation metadata is committed before initialize is called.
            mediationMetadata.commit();

            UnityAds.initialize(activity, getConfiguration().getValue("game_id"), new UnityAdsListener(), DensityUtils.isTestMode(activity));
            UnityAds.setDebugMode(Logger.isEnabled());
            // Set to true as soon as UnityAds.initialize returns, not when any placement becomes
            // ready. Test mode comes from DensityUtils.isTestMode, and debug logging follows
            // Logger.isEnabled.
            adapterStarted.set(true);

        } else {
            adapterStarted.set(false);
        }
    }

    @Override
    protected boolean isAdapterStartAsync() {
        return true;
    }

    @Override
    protected SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        // Resolves the returned future at once unless the placement is WAITING. With no states
        // recorded, the fetch counts as WAITING, so an ad is created and the future parked; with
        // {p: READY}, a fetch for p gets a cached ad now; with {q: READY}, a fetch for p fails as
        // NOT_AVAILABLE.
        Constants.AdType adType = fetchOptions.getAdType();
        String placementId = fetchOptions.getCustomPlacementId();

        // A missing custom placement id fails the fetch as a configuration error without touching
        // any map.
        if (TextUtils.isEmpty(placementId)) {
            SettableFuture<DisplayableFetchResult> settableFuture = SettableFuture.create();
            settableFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No placement found.")));
            return settableFuture;
        }

        UnityAds.PlacementState placementState = UnityAds.PlacementState.WAITING;

        // Once any state has been recorded, a placement with no recorded state counts as
        // NOT_AVAILABLE.
        if (!placementStates.isEmpty()) {
            // Both branches yield the same value; the older path applies the default through a
            // null check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                placementState = placementStates.getOrDefault(placementId, UnityAds.PlacementState.NOT_AVAILABLE);
            } else {
                placementState = placementStates.get(placementId);
                if (placementState == null) {
                    placementState = UnityAds.PlacementState.NOT_AVAILABLE;
                }
            }
        }

        SettableFuture<DisplayableFetchResult> settableFuture = SettableFuture.create();

        DisplayableFetchResult fetchResult = null;

        switch (placementState) {
            case READY:
                // Even when the placement is READY, a new cached ad is created and replaces the
                // placement's entry in activeAds.
                UnityAdsCachedAd cachedAd = createAd(adType, placementId);
                fetchResult = new DisplayableFetchResult(cachedAd);
                break;
            case WAITING:
                // The ad is registered now, so the state-change callback can hand it to the parked
                // future.
                createAd(adType, placementId);
                pendingFetches.put(placementId, settableFuture);
                break;
            case NOT_AVAILABLE:
            case DISABLED:
                fetchResult = new DisplayableFetchResult(new FetchFailure(RequestFailure.UNAVAILABLE, "Placement not available"));
                break;
            case NO_FILL:
                fetchResult = new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, "No fill"));
        }

        // For WAITING, fetchResult stays null and the future stays open until
        // onUnityAdsPlacementStateChanged resolves it.
        if (fetchResult != null) {
            settableFuture.set(fetchResult);
        }

        return settableFuture;
    }

    /**
     * rewarded is true only for REWARDED; any other type, such as INTERSTITIAL, gives a
     * non-rewarded ad.
     */
    private UnityAdsCachedAd createAd(Constants.AdType adType, String placementId) {
        // Registering replaces any earlier ad for the same placement, so state-change callbacks
        // reach the newest one.
        UnityAdsCachedAd cachedAd = new UnityAdsCachedAd(placementId, adType == Constants.AdType.REWARDED);
        activeAds.put(placementId, cachedAd);
        return cachedAd;
    }

    @Override
    public boolean onBackPressed() {
        // don't do anything, just return false
        return false;
    }

    @Override
    public void setGdprConsent(int consent) {
        // Consent 0 stores false and 1 stores true under gdpr.consent; any other value sets
        // nothing but still commits the metadata.
        MetaData gdprMetaData = new MetaData(getContextReference().getApp());

        switch (consent) {
            case 0:
                gdprMetaData.set("gdpr.consent", false);
                break;
            case 1:
                gdprMetaData.set("gdpr.consent", true);
                break;
            default:
                break;
        }

        gdprMetaData.commit();
    }

    private final class UnityAdsListener implements IUnityAdsExtendedListener {
        /**
         * An ad is active only from the moment show() puts it in shownAds until onUnityAdsFinish
         * removes it.
         */
        private boolean hasActiveAd(final String placementId) {
            return shownAds.containsKey(placementId);
        }

        @Override
        public final void onUnityAdsStart(String placementId) {
            // Ignored when no ad is shown for the placement, for example after it has
            // finished.
            if (hasActiveAd(placementId)) {
                // A start is reported as the SUCCESS display event.
                UnityAdsCachedAd unityAdsCachedAd = shownAds.get(placementId);
                unityAdsCachedAd.display.displayEventStream.sendEvent(
                    DisplayResult.SUCCESS
                );
            }
        }

        @Override
        public final void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
            // The ad is removed before dispatch, so later start or click callbacks for this
            // placement are ignored until an ad for it is shown again.
            UnityAdsCachedAd attachedAd = shownAds.remove(placementId);

            // A finish for a placement with no shown ad is ignored.
            if (attachedAd == null) {
                return;
            }

            // COMPLETED grants the reward and SKIPPED denies it, for rewarded ads only, and both
            // go on to signal close. ERROR sends an INTERNAL_ERROR display event and returns
            // without signalling close.
            switch (result) {
                case COMPLETED:
                    if (attachedAd.rewarded) {
                        attachedAd.display.rewardListener.set(true);
                    }
                    break;
                case SKIPPED:
                    if (attachedAd.rewarded) {
                        attachedAd.display.rewardListener.set(false);
                    }
                    break;
                case ERROR:
                    DisplayResult displayResult = new DisplayResult(new DisplayResult.Error(
                        DisplayResult.ErrorType.INTERNAL_ERROR,
                        "Ad display failed.",
                        null
                    ));
                    attachedAd.display.displayEventStream.sendEvent(displayResult);
                    return;
            }

            attachedAd.display.closeListener.set(true);
        }

        @Override
        public final void onUnityAdsReady(String placementId) {
            // don't do anything, only use onUnityAdsPlacementStateChanged instead
        }

        @Override
        public final void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
            // Errors are only logged; they resolve no pending fetch and no shown ad.
            Logger.error("UnityAds error detected. Error name: " + unityAdsError.name() + ". Message: " + message);
        }

        @Override
        public final void onUnityAdsClick(String placementId) {
            // Clicks go to the shown ad, not to the newest fetched ad in activeAds.
            if (hasActiveAd(placementId)) {
                shownAds.get(placementId).display.clickEventStream.sendEvent(true);
            }
        }

        @Override
        public final void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {
            Logger.debug("UnityAds adapter = placement " + placementId + " changed state " + oldState.name() + " -> " + newState.name());
            // The state is recorded before any early return, so later fetches see it even when no
            // fetch is pending.
            placementStates.put(placementId, newState);

            // avoid unnecessary processing if the new state is waiting
            if (newState == UnityAds.PlacementState.WAITING) {
                return;
            }

            // Removing the future here means a parked fetch is resolved at most once from this
            // map.
            SettableFuture<DisplayableFetchResult> fetchFuture = pendingFetches.remove(placementId);
            if (fetchFuture == null) {
                return;
            }

            switch (newState) {
                case READY:
                    // Taken from activeAds, so this is the ad from the most recent fetch for the
                    // placement; if no entry exists, the fetch fails as UNKNOWN.
                    UnityAdsCachedAd cachedAd = activeAds.get(placementId);
                    if (cachedAd != null) {
                        fetchFuture.set(new DisplayableFetchResult(cachedAd));  // success
                    } else {
                        fetchFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.UNKNOWN, "Some unknown error occurred")));  // failure!
                    }
                    break;
                case NOT_AVAILABLE:
                case DISABLED:
                    // A failed placement drops its pending ad.
                    activeAds.remove(placementId);
                    fetchFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.UNAVAILABLE, "Placement not available")));
                    break;
                case NO_FILL:
                    // Like the unavailable states, NO_FILL drops the pending ad before failing the
                    // fetch.
                    activeAds.remove(placementId);
                    fetchFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, "No fill")));
                    break;
            }
        }
    }

    /**
     * Holds the display state for one fetched placement; show() registers it in shownAds so the
     * listener's callbacks reach it. setExpiryListener stores nothing, so these ads never report
     * expiry.
     */
    private final class UnityAdsCachedAd implements CachedAd {
        final String placementId;
        final boolean rewarded;
        final AdDisplay display;

        UnityAdsCachedAd(String placementId, boolean rewarded) {
            this.placementId = placementId;
            this.rewarded = rewarded;
            this.display = AdDisplay.newBuilder()
                .build();
        }

        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {
        }

        @Override
        public final AdDisplay show(MediationRequest request, MediationResult fillResult, DisplayOptions options) {
            Activity activity = getContextReference().activity;
            // Shows the ad only when Unity Ads reports the placement ready and an activity exists;
            // otherwise it sends NOT_READY and returns the display without registering anything.
            if (UnityAds.isReady(placementId) && activity != null) {
                // Registered before UnityAds.show is called, so any callback raised from it finds
                // this ad in shownAds.
                shownAds.put(placementId, this);
                UnityAds.show(activity, placementId);
            } else {
                display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                Logger.error("UnityAds placement '" + placementId + "' is not ready to be shown");
            }
            return display;
        }
    }
}
