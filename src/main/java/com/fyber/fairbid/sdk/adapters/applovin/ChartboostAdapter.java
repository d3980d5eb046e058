/*
 * Connects the Chartboost SDK to the mediation NetworkAdapter contract for interstitial and
 * rewarded ads. onInit reads the app id and signature and records which of the two ad types the
 * configuration offers. onStart then starts the SDK against the context's activity and installs
 * one ChartboostListener, whose didInitialize later marks the adapter started. performNetworkFetch
 * registers a PendingCachedAd in pendingAds, keyed by ad type and placement, and asks the SDK to
 * cache it; the listener's cache and load-failure callbacks find that entry and complete its fetch
 * future. When show is called, the ad moves to shownAds, where the display, click, reward and
 * dismiss callbacks look it up to drive its AdDisplay.
 */
package com.fyber.fairbid.sdk.adapters.applovin;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.DensityUtils;
import com.fyber.fairbid.internal.FrameworkInfo;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdTypeAvailability;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartboostAdapter extends NetworkAdapter {

    /**
     * Starts empty and is filled only by onInit. getConfiguredAdTypeCapabilities returns this same
     * set object, so callers see any later additions.
     */
    private final EnumSet<Constants.AdType> configuredAdTypes = EnumSet.noneOf(Constants.AdType.class);
    private String appId;
    private String appSignature;
    /**
     * Fetches waiting for an SDK cache or load-failure callback, one entry per ad type and
     * placement. A new fetch for the same pair replaces the older entry, so the older ad's future
     * can no longer be reached by the callbacks.
     */
    private Map<AdTypeLocationKey, PendingCachedAd> pendingAds = new HashMap<>();
    /**
     * Ads that have been presented, looked up by the display, click, reward and dismiss callbacks.
     * Showing another ad for the same type and placement replaces the earlier entry.
     */
    private Map<AdTypeLocationKey, PendingCachedAd> shownAds = new HashMap<>();
    private WeakReference<Activity> activityReference = new WeakReference<>(null);
    /**
     * Created in onStart and handed to the SDK there; it receives every callback handled below.
     */
    private ChartboostListener delegate;

    @Override
    public boolean isOnBoard() {
        // Both SDK classes must be found for the adapter to count as present; one missing class is
        // enough to report false.
        return DensityUtils.isClassAvailable("com.chartboost.sdk.Chartboost") && DensityUtils.isClassAvailable("com.chartboost.sdk.Model.CBError");
    }

    @Override
    public Network getNetwork() {
        return Network.CHARTBOOST;
    }

    @Override
    public String getMarketingVersion() {
        return Chartboost.getSDKVersion();
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED);
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return configuredAdTypes;
    }

    @Override
    public boolean areCredentialsAvailable() {
        // Both credentials are required; either one empty makes the adapter report no credentials.
        return !isConfigEmpty("app_id") && !isConfigEmpty("app_signature");
    }

    @NonNull
    @Override
    public List<String> getCredentialsInfo() {
        // Values are read from the configuration on each call; a missing value is concatenated as
        // the text "null".
        return Arrays.asList(
                "App ID: " + getConfiguration().getValue("app_id"),
                "Signature: " + getConfiguration().getValue("app_signature")
        );
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_chartboost;
    }

    @Override
    public void onInit() throws ConfigurationError {
        // A null id or signature aborts init with ConfigurationError before any ad type is
        // recorded.
        appId = getConfiguration().getValue("app_id");
        appSignature = getConfiguration().getValue("app_signature");

        if (appId == null || appSignature == null) {
            throw new ConfigurationError("App id or signature not defined.");
        }

        AdTypeAvailability adTypesAvailable = getConfiguration().adTypeAvailability;

        // At least one of the two supported types must be configured. For example, a configuration
        // with only banners throws here.
        if (!adTypesAvailable.hasAnyOf(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL)) {
            throw new ConfigurationError("No placements for Chartboost");
        }

        // Each type is added on its own. A configuration offering only rewarded placements yields
        // {REWARDED}, and interstitial fetches are then not advertised as configured.
        if (adTypesAvailable.hasAnyOf(Constants.AdType.INTERSTITIAL)) {
            configuredAdTypes.add(Constants.AdType.INTERSTITIAL);
        }

        if (adTypesAvailable.hasAnyOf(Constants.AdType.REWARDED)) {
            configuredAdTypes.add(Constants.AdType.REWARDED);
        }
    }

    @Override
    protected void onStart() {
        // Without an activity the SDK is not started and no delegate is installed; the start is
        // reported as failed straight away.
        if (getContextReference().activity == null) {
            adapterStarted.set(false);
            return;
        }

        delegate = new ChartboostListener();

        Activity overrideActivity = getContextReference().activity;
        Chartboost.startWithAppId(overrideActivity, appId, appSignature);
        Chartboost.setMediation(Chartboost.CBMediation.CBMediationHeyZap, "2.7.0");

        // The emptiness check also guards against null, which a switch on a String would reject
        // with a NullPointerException. Only the three listed names set a framework; any other name
        // leaves it unset.
        if (!TextUtils.isEmpty(FrameworkInfo.framework)) {
            switch (FrameworkInfo.framework) {
                case "unity3d":
                    Chartboost.setFramework(Chartboost.CBFramework.CBFrameworkUnity, FrameworkInfo.version);
                    break;
                case "air":
                    Chartboost.setFramework(Chartboost.CBFramework.CBFrameworkAir, FrameworkInfo.version);
                    break;
                case "cordova":
                    Chartboost.setFramework(Chartboost.CBFramework.CBFrameworkCordova, FrameworkInfo.version);
                    break;
            }
        }

        // The delegate must be installed for didInitialize to arrive, and that callback is the
        // only place adapterStarted becomes true.
        Chartboost.setDelegate(delegate);

        // Forwards the activity's create and start steps to the SDK with the same activity used to
        // start it.
        Chartboost.onCreate(overrideActivity);
        Chartboost.onStart(overrideActivity);
        // SDK logging follows the host Logger: everything when enabled, nothing otherwise.
        Chartboost.setLoggingLevel(Logger.isEnabled() ? CBLogging.Level.ALL : CBLogging.Level.NONE);

        // Start is async; didInitialize sets the flag once the SDK has finished initialising.
    }

    /**
     * Returns a future that is completed at once for a missing placement, a banner or an unknown
     * type. For interstitial and rewarded it is completed later by the listener's cache or
     * load-failure callback.
     */
    @Override
    protected SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        Constants.AdType adType = fetchOptions.getAdType();
        String placementId = fetchOptions.getCustomPlacementId();

        SettableFuture<DisplayableFetchResult> settableFuture = SettableFuture.create();

        // A null or empty placement fails with a configuration error, and nothing is cached.
        if (TextUtils.isEmpty(placementId)) {
            settableFuture.set(new DisplayableFetchResult(new FetchFailure(
                    RequestFailure.CONFIGURATION_ERROR, "No location found.")));
            return settableFuture;
        }

        switch (adType) {
            case BANNER:
                settableFuture.set(new DisplayableFetchResult(
                        new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "Chartboost does not support banners")
                ));
                break;

            case REWARDED:
            case INTERSTITIAL:
                // Built from the requested type and placement; the listener builds an equal key
                // from the location it is given, so lookups match.
                AdTypeLocationKey adTypeLocationKey = new AdTypeLocationKey(adType, placementId);

                SettableFuture<DisplayableFetchResult> fetchFuture = settableFuture;
                PendingCachedAd pendingCachedAd = null;
                switch (adType) {
                    case REWARDED:
                        pendingCachedAd = new RewardedCachedAd(placementId, fetchFuture);
                        break;
                    case INTERSTITIAL:
                        pendingCachedAd = new InterstitialCachedAd(placementId, fetchFuture);
                        break;
                    default: { // Log warning because this should never happen
                        Logger.warn("createCachedAdForAdType called with unsupported ad type: " + adType);
                    }
                }

                // Registered before caching is requested so that the cache callbacks, which look
                // the ad up in pendingAds, can find it. Any earlier pending ad for the same key is
                // replaced.
                pendingAds.put(adTypeLocationKey, pendingCachedAd);

                pendingCachedAd.cacheAd();
                break;

            // UNKNOWN is answered with a configuration failure rather than being sent to the SDK.
            case UNKNOWN:
                settableFuture.set(new DisplayableFetchResult(
                        new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "Unknown ad type? We shouldn't get here")
                ));
        }

        return settableFuture;
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.INTERNET"
        );
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public List<String> getActivities() {
        // The SDK displays its ads in this activity, so the host app must declare it.
        return Collections.singletonList("com.chartboost.sdk.CBImpressionActivity");
    }

    @Override
    protected boolean isAdapterStartAsync() {
        // Start is finished by didInitialize rather than by the return from onStart.
        return true;
    }

    @Override
    public void setGdprConsent(int consentState) {
        // Maps the host's consent code to the SDK: 0 gives NO_BEHAVIORAL, 1 gives YES_BEHAVIORAL,
        // and -1 or any other value gives UNKNOWN. For example, a code of 2 is sent as UNKNOWN.
        switch (consentState) {
            case 0: //NON_BEHAVIORAL
                Chartboost.setPIDataUseConsent(getContextReference().getApp(), Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL);
                break;
            case 1: //BEHAVIORAL
                Chartboost.setPIDataUseConsent(getContextReference().getApp(), Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL);
                break;
            case -1: //UNKNOWN
            default:
                Chartboost.setPIDataUseConsent(getContextReference().getApp(), Chartboost.CBPIDataUseConsent.UNKNOWN);
                break;
        }
    }

    /**
     * Groups SDK impression errors into mediation failure kinds. For example, NO_AD_FOUND becomes
     * NO_FILL, INTERNET_UNAVAILABLE becomes NETWORK_ERROR, and errors about session state,
     * orientation or the host activity become CONFIGURATION_ERROR. Any error not listed becomes
     * UNKNOWN.
     */
    private static RequestFailure toRequestFailure(CBError.CBImpressionError cbImpressionError) {
        switch (cbImpressionError) {
            case INTERNAL:
                return RequestFailure.INTERNAL;
            case NO_AD_FOUND:
                return RequestFailure.NO_FILL;
            case TOO_MANY_CONNECTIONS:
                return RequestFailure.REMOTE_ERROR;
            case INTERNET_UNAVAILABLE:
            case NETWORK_FAILURE:
                return RequestFailure.NETWORK_ERROR;
            case WRONG_ORIENTATION:
            case SESSION_NOT_STARTED:
            case NO_HOST_ACTIVITY:
            case IMPRESSION_ALREADY_VISIBLE:
            case FIRST_SESSION_INTERSTITIALS_DISABLED:
            case USER_CANCELLATION:
                return RequestFailure.CONFIGURATION_ERROR;
            default:
                return RequestFailure.UNKNOWN;
        }
    }

    /**
     * Value key for both ad maps. Each callback builds a fresh key from its location string, so
     * lookups depend on equals and hashCode comparing ad type and location rather than object
     * identity.
     */
    final class AdTypeLocationKey {
        Constants.AdType adType;
        String location;

        AdTypeLocationKey(Constants.AdType adType, String location) {
            this.adType = adType;
            this.location = location;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AdTypeLocationKey that = (AdTypeLocationKey) o;

            if (adType != that.adType) return false;
            // Locations compare by content, and two null locations count as equal.
            return location != null ? location.equals(that.location) : that.location == null;
        }

        @Override
        public int hashCode() {
            // Keeps hashCode consistent with equals; a null type or location contributes 0, and
            // the type hash is multiplied by 31 before the location hash is added.
            int result = adType != null ? adType.hashCode() : 0;
            result = 31 * result + (location != null ? location.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "AdTypeToLocation{" +
                    "adType=" + adType +
                    ", location='" + location + '\'' +
                    '}';
        }
    }

    /**
     * One cached ad for a placement. fetchFuture is completed by the listener, and adDisplay stays
     * null until show is called, which is why the load-failure callbacks check it before use.
     */
    private abstract class PendingCachedAd implements CachedAd {

        protected String placementId;
        protected AdDisplay adDisplay;
        protected SettableFuture<DisplayableFetchResult> fetchFuture;

        PendingCachedAd(String placementId, SettableFuture<DisplayableFetchResult> fetchFuture) {
            this.placementId = placementId;
            this.fetchFuture = fetchFuture;
        }

        abstract void presentAd();

        /**
         * Expiry is not reported for these ads; the listener is ignored.
         */
        @Override
        public void setExpiryListener(ExpiryListener expiryListener) { }

        abstract void cacheAd();

        @Override
        public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
            // Each show call builds a new AdDisplay and stores it in the field that the display
            // callbacks read, so events go to the most recent display.
            adDisplay = AdDisplay.newBuilder().build();
            presentAd();
            return adDisplay;
        }

    }

    private final class InterstitialCachedAd extends PendingCachedAd {

        InterstitialCachedAd(String placementId, SettableFuture<DisplayableFetchResult> fetchFuture) {
            super(placementId, fetchFuture);
        }

        @Override
        public final void cacheAd() {
            Chartboost.cacheInterstitial(placementId);
        }

        /**
         * If the SDK holds no cached interstitial for this placement, NOT_READY is sent and the ad
         * stays in pendingAds.
         */
        @Override
        final void presentAd() {
            if (Chartboost.hasInterstitial(placementId)) {
                AdTypeLocationKey adTypeLocationKey =
                        new AdTypeLocationKey(Constants.AdType.INTERSTITIAL, placementId);
                // This ad moves from pending to shown, leaving any newer pending fetch in place, so
                // the display callbacks look it up in shownAds.
                pendingAds.remove(adTypeLocationKey, this);
                Chartboost.showInterstitial(placementId);
                // Stored under the same key the display callbacks build from the location,
                // replacing any earlier shown ad there.
                shownAds.put(adTypeLocationKey, this);
            } else {
                Logger.error("Chartboost Interstitial Ad is not ready");
                adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            }
        }
    }

    private final class RewardedCachedAd extends PendingCachedAd {

        RewardedCachedAd(String placementId, SettableFuture<DisplayableFetchResult> fetchFuture) {
            super(placementId, fetchFuture);
        }

        @Override
        public final void cacheAd() {
            Chartboost.cacheRewardedVideo(placementId);
        }

        /**
         * Works like the interstitial version but with the SDK's rewarded-video calls.
         */
        @Override
        public final void presentAd() {
            if (Chartboost.hasRewardedVideo(placementId)) {
                AdTypeLocationKey adTypeLocationKey =
                        new AdTypeLocationKey(Constants.AdType.REWARDED, placementId);
                // Removes the entry only if it still maps to this ad, so a newer pending fetch for
                // the same placement stays in place.
                pendingAds.remove(adTypeLocationKey, this);
                Chartboost.showRewardedVideo(placementId);
                shownAds.put(adTypeLocationKey, this);
            } else {
                Logger.warn("Chartboost Rewarded Ad is not ready");
                adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            }

        }
    }

    /**
     * Routes SDK callbacks by location: cache and load-failure callbacks use pendingAds, while
     * display, click, reward and dismiss callbacks use shownAds. A location with no matching entry
     * is ignored.
     */
    private final class ChartboostListener extends ChartboostDelegate {
        /**
         * Every interstitial request is allowed.
         */
        public final boolean shouldRequestInterstitial(String location) {
            return true;
        }

        public final void didInitialize() {
            adapterStarted.set(true);
        }

        public final void didCacheInterstitial(String location) {
            PendingCachedAd pendingCachedAd = pendingAds.get(new AdTypeLocationKey(Constants.AdType.INTERSTITIAL, location));
            if (pendingCachedAd != null) {
                // The fetch succeeds with the pending ad itself as the displayable result.
                pendingCachedAd.fetchFuture.set(new DisplayableFetchResult(pendingCachedAd));
            }
        }

        public final void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            PendingCachedAd pendingCachedAd = pendingAds.get(new AdTypeLocationKey(Constants.AdType.INTERSTITIAL, location));
            if (pendingCachedAd != null) {
                // The failure kind comes from toRequestFailure and the message is the error's
                // name, for example NO_AD_FOUND. If the ad has already been shown, its display is
                // also told NOT_READY.
                pendingCachedAd.fetchFuture.set(new DisplayableFetchResult(new FetchFailure(toRequestFailure(error), error.name())));
                if (pendingCachedAd.adDisplay != null) {
                    pendingCachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                }
            }
        }

        public final boolean shouldDisplayInterstitial(String location) {
            return true;
        }

        public final void didDismissInterstitial(String location) {
            PendingCachedAd pendingCachedAd = shownAds.get(new AdTypeLocationKey(Constants.AdType.INTERSTITIAL, location));
            if (pendingCachedAd != null) {
                // Dismissal completes the close listener with true.
                pendingCachedAd.adDisplay.closeListener.set(true);
            }
        }

        public final void didClickInterstitial(String location) {
            PendingCachedAd pendingCachedAd = shownAds.get(new AdTypeLocationKey(Constants.AdType.INTERSTITIAL, location));
            if (pendingCachedAd != null) {
                pendingCachedAd.adDisplay.clickEventStream.sendEvent(true);
            }
        }

        public final void didDisplayInterstitial(String location) {
            PendingCachedAd pendingCachedAd = shownAds.get(new AdTypeLocationKey(Constants.AdType.INTERSTITIAL, location));
            if (pendingCachedAd != null) {
                pendingCachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
            }
        }

        public final void didCacheRewardedVideo(String location) {
            PendingCachedAd pendingCachedAd = pendingAds.get(new AdTypeLocationKey(Constants.AdType.REWARDED, location));
            if (pendingCachedAd != null) {
                pendingCachedAd.fetchFuture.set(new DisplayableFetchResult(pendingCachedAd));
            }
        }

        public final void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            PendingCachedAd pendingCachedAd = pendingAds.get(new AdTypeLocationKey(Constants.AdType.REWARDED, location));
            if (pendingCachedAd != null) {
                pendingCachedAd.fetchFuture.set(new DisplayableFetchResult(new FetchFailure(toRequestFailure(error), error.name())));
                if (pendingCachedAd.adDisplay != null) {
                    pendingCachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                }
            }
        }

        /**
         * Every rewarded display is allowed.
         */
        public final boolean shouldDisplayRewardedVideo(String location) {
            return true;
        }

        public final void didDismissRewardedVideo(String location) {
            PendingCachedAd pendingCachedAd = shownAds.get(new AdTypeLocationKey(Constants.AdType.REWARDED, location));
            if (pendingCachedAd != null) {
                // If no completion callback has granted the reward, dismissal settles it as false
                // before closing. For example, a video closed early gives reward false, then close
                // true; the isDone check stops a reward that was already granted from being set
                // again.
                if (!pendingCachedAd.adDisplay.rewardListener.isDone()) {
                    pendingCachedAd.adDisplay.rewardListener.set(false);
                }
                pendingCachedAd.adDisplay.closeListener.set(true);
            }
        }

        public final void didClickRewardedVideo(String location) {
            PendingCachedAd pendingCachedAd = shownAds.get(new AdTypeLocationKey(Constants.AdType.REWARDED, location));
            if (pendingCachedAd != null) {
                pendingCachedAd.adDisplay.clickEventStream.sendEvent(true);
            }
        }

        public final void didCompleteRewardedVideo(String location, int reward) {
            PendingCachedAd pendingCachedAd = shownAds.get(new AdTypeLocationKey(Constants.AdType.REWARDED, location));
            if (pendingCachedAd != null) {
                // Only completion is recorded; the reward amount passed in is not used.
                pendingCachedAd.adDisplay.rewardListener.set(true);
            }
        }

        public final void didDisplayRewardedVideo(String location) {
            PendingCachedAd pendingCachedAd = shownAds.get(new AdTypeLocationKey(Constants.AdType.REWARDED, location));
            if (pendingCachedAd != null) {
                pendingCachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
            }
        }

    }
}
