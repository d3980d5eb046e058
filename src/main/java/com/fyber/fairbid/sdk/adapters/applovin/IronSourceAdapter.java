/*
 * Connects the mediation framework to the IronSource demand-only SDK for rewarded and interstitial
 * ads. onInit checks the app key and records which of the two ad types have placements. onStart
 * then initializes the SDK on the UI thread with the current activity and registers one listener
 * for each ad type. performNetworkFetch stores each request by instance id in one of two maps,
 * starts a load and returns a future that the listeners complete when the SDK reports ready or
 * failure. The listeners also route open, click, reward, close and show-failure callbacks to the
 * display of the entry stored for that instance id.
 */
package com.fyber.fairbid.sdk.adapters.applovin;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.ClassUtils;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdTypePlacements;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.ironsource.sdk.utils.SDKUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.fyber.fairbid.ads.RequestFailure.BAD_CREDENTIALS;
import static com.fyber.fairbid.ads.RequestFailure.CONFIGURATION_ERROR;
import static com.fyber.fairbid.ads.RequestFailure.INTERNAL;
import static com.fyber.fairbid.ads.RequestFailure.NETWORK_ERROR;
import static com.fyber.fairbid.ads.RequestFailure.NO_FILL;
import static com.fyber.fairbid.ads.RequestFailure.UNKNOWN;
import static com.fyber.fairbid.internal.Constants.AdType.INTERSTITIAL;
import static com.fyber.fairbid.internal.Constants.AdType.REWARDED;
import static java.util.Locale.ENGLISH;

public class IronSourceAdapter extends NetworkAdapter {
    /**
     * Filled only by onInit and starts empty, so before a successful init
     * getConfiguredAdTypeCapabilities reports no ad types; the set itself is returned, not a copy.
     */
    private final EnumSet<Constants.AdType> configuredAdTypes = EnumSet.noneOf(Constants.AdType.class);
    /**
     * Null means the reflection check for setConsent has not run yet; the first
     * isConsentApiAvailable call sets it, and later calls reuse the answer.
     */
    private AtomicBoolean consentSupported;

    @Override
    public boolean isOnBoard() {
        // The adapter counts as on board only when the IronSource SDK entry class can be found on
        // the classpath.
        return ClassUtils.classExists("com.ironsource.mediationsdk.IronSource");
    }

    @Override
    public Network getNetwork() {
        return Network.IRONSOURCE;
    }

    @Override
    public String getMarketingVersion() {
        return SDKUtils.getSDKVersion();
    }

    @Override
    public boolean areCredentialsAvailable() {
        // Credentials count as available when the "app_id" value is non-empty; onInit and onStart
        // read the same key as the app key.
        return !isConfigEmpty("app_id");
    }

    @Override
    @NonNull
    public List<String> getCredentialsInfo() {
        return Collections.singletonList(
                "App Key: " +getConfiguration().getValue("app_id"));
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_ironsource;
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return EnumSet.of(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL);
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return this.configuredAdTypes;
    }

    @Override
    public void onInit() throws ConfigurationError {
        // An empty or missing key throws before configuredAdTypes is touched, so a failed init
        // leaves the configured set empty.
        String appKey = getConfiguration().getValue("app_id");
        if(TextUtils.isEmpty(appKey)) {
            throw new ConfigurationError("No App Key for Iron Source");
        }

        AdTypePlacements adTypeAvailability = getConfiguration().adTypePlacements;
        // For example, placements for interstitial only give a set holding just INTERSTITIAL;
        // placements for neither type throw a ConfigurationError instead.
        if(!adTypeAvailability.hasAny(REWARDED, INTERSTITIAL)) {
            throw new ConfigurationError("No placements for IronSource");
        } else {
            if(adTypeAvailability.hasAny(INTERSTITIAL)) {
                configuredAdTypes.add(INTERSTITIAL);
            }

            if(adTypeAvailability.hasAny(REWARDED)) {
                configuredAdTypes.add(REWARDED);
            }
        }
    }

    @Override
    protected void onStart() {
        // SDK setup needs an Activity and runs on the UI thread executor; because
        // isAdapterStartAsync returns true, the outcome is reported later through adapterStarted.
        uiThreadExecutorService.submit(new Runnable() {
            @Override
            public final void run() {
                Activity activity = getContextReference().activity;
                // With no activity the SDK is not initialized, no listeners are registered, and
                // the start is marked failed.
                if (activity == null) {
                    adapterStarted.set(false);
                } else {
                    String appKey = getConfiguration().getValue("app_id");
                    // Listeners are registered after initISDemandOnly, and adapterStarted turns
                    // true only after both are in place, so anything waiting on the start sees
                    // callbacks wired up.
                    IronSource.onResume(activity);
                    IronSource.setMediationType("heyzap");
                    IronSource.initISDemandOnly(activity, appKey, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.INTERSTITIAL);
                    IronSource.setISDemandOnlyInterstitialListener(new InterstitialListener());
                    IronSource.setISDemandOnlyRewardedVideoListener(new RewardedVideoListener());
                    adapterStarted.set(true);
                }
            }
        });
    }

    @Override
    protected SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions request) {
        // The custom placement id is the SDK instance id: it keys both request maps and is passed
        // to every load and show call.
        final String instanceId = request.getCustomPlacementId();
        // A null or empty instance id gives an already-completed future with CONFIGURATION_ERROR,
        // and the SDK is never called.
        if (TextUtils.isEmpty(instanceId)) {
            SettableFuture<DisplayableFetchResult> futureResult = SettableFuture.create();
            FetchFailure fetchFailure = new FetchFailure(CONFIGURATION_ERROR, "No instance found.");
            futureResult.set(new DisplayableFetchResult(fetchFailure));
            return futureResult;
        }

        switch (request.getAdType()) {
            case INTERSTITIAL:
                InterstitialCachedAd cachedAd = new InterstitialCachedAd(instanceId);
                // The entry is stored before the load call, so a ready or failed callback, even
                // one that arrives before the load call returns, finds it. Each fetch for an
                // instance replaces the earlier request, and callbacks then complete only the
                // newest one.
                interstitialRequests.put(instanceId, cachedAd);
                // If the SDK already holds a ready interstitial for this instance, the future
                // completes at once and no load is started.
                if(IronSource.isISDemandOnlyInterstitialReady(instanceId)) {
                    cachedAd.fetchFuture.set(new DisplayableFetchResult(cachedAd));
                } else {
                    IronSource.loadISDemandOnlyInterstitial(cachedAd.placementId);
                }
                // The returned future may already be complete (ready case) or is completed later
                // by InterstitialListener.
                return cachedAd.fetchFuture;
            case REWARDED: {
                // Reuse needs both an existing entry and an available video in the SDK; it wraps
                // the stored entry in a new completed future, so the same cached ad object and its
                // reward flag are shared.
                if(rewardedRequests.containsKey(instanceId) &&
                        IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId)) {
                    SettableFuture<DisplayableFetchResult> futureResult = SettableFuture.create();
                    futureResult.set(new DisplayableFetchResult(rewardedRequests.get(instanceId)));
                    return futureResult;
                } else {
                    // Otherwise a new entry replaces any earlier one for this instance before the
                    // load call, so the load callbacks find it.
                    RewardedCachedAd rewardedCachedAd = new RewardedCachedAd(instanceId);
                    rewardedRequests.put(instanceId, rewardedCachedAd);
                    IronSource.loadISDemandOnlyRewardedVideo(instanceId);
                    return rewardedCachedAd.fetchFuture;
                }
            }
            default:
                // Any ad type other than these two completes at once with an INTERNAL failure.
                SettableFuture<DisplayableFetchResult> futureResult = SettableFuture.create();
                FetchFailure fetchFailure = new FetchFailure(INTERNAL, "Unsupported Creative Type");

                futureResult.set(new DisplayableFetchResult(fetchFailure));
                return futureResult;
        }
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
        return Arrays.asList(
                "com.ironsource.sdk.controller.ControllerActivity",
                "com.ironsource.sdk.controller.InterstitialActivity",
                "com.ironsource.sdk.controller.OpenUrlActivity"
        );
    }

    @Override
    public void setGdprConsent(int gdprConsent) {
        // Logs the SDK version and the raw consent value before deciding whether it can be
        // applied.
        Logger.debug(String.format(ENGLISH, "IronSource SDK v%s called with gdprConsent = %s"
                , getMarketingVersion() , gdprConsent));

        // When the SDK has no setConsent method, the call only logs and returns, leaving consent
        // unset.
        if (!isConsentApiAvailable()) {
            Logger.debug(String.format(ENGLISH,
                    "This version of IronSource SDK - v%s - is not supporting GDPR yet.\n" +
                            "Please update to 6.7.9 or higher",
                    getMarketingVersion()));
            return;
        }

        // Only 0 and 1 are applied, as false and true; any other value, such as -1, leaves the SDK
        // consent untouched.
        switch(gdprConsent) {
            case 0:
                IronSource.setConsent(false);
                break;
            case 1:
                IronSource.setConsent(true);
                break;
            default:
                break;
        }
    }

    // Looks up once, via reflection, whether the bundled SDK offers setConsent
    private boolean isConsentApiAvailable() {
        // The flag is created false before the reflection call, so a NoSuchMethodException leaves
        // it false and later calls skip reflection.
        if (consentSupported == null) {
            consentSupported = new AtomicBoolean(false);

            try {
                IronSource.class.getMethod("setConsent", boolean.class);
                consentSupported.set(true);
            } catch (NoSuchMethodException ignored) {}
        }

        return consentSupported.get();
    }

    // Maps an IronSource error code to the matching request failure
    private static RequestFailure toRequestFailure(IronSourceError ironSourceError) {
        // For example, code 509 gives NO_FILL and 508 gives BAD_CREDENTIALS, while 510 and any
        // unlisted code both give UNKNOWN.
        switch (ironSourceError.getErrorCode()) {
            case 501:
            case 502:
            case 505:
            case 524:
            case 526:
            case 527:
                return CONFIGURATION_ERROR;
            case 508:
                return BAD_CREDENTIALS;
            case 509:
                return NO_FILL;
            case 510:
                return UNKNOWN;
            case 520:
                return NETWORK_ERROR;
            default:
                return UNKNOWN;
        }
    }

    /**
     * Both maps hold one entry per instance id; a later fetch overwrites the earlier entry. They
     * are shared by the fetch path, the listeners and RewardedCachedAd.show, and rewarded entries
     * are removed only on a load failure.
     */
    private Map<String, InterstitialCachedAd> interstitialRequests = new HashMap<>();
    private Map<String, RewardedCachedAd> rewardedRequests = new HashMap<>();

    /**
     * Each callback looks up the entry for the reported instance id and ignores ids with no entry,
     * so events for instances never fetched through this adapter are dropped.
     */
    private final class InterstitialListener implements ISDemandOnlyInterstitialListener {
        @Override
        public final void onInterstitialAdReady(String instanceId) {
            if (interstitialRequests.containsKey(instanceId)) {
                InterstitialCachedAd cachedAd = interstitialRequests.get(instanceId);
                cachedAd.fetchFuture.set(new DisplayableFetchResult(cachedAd));
            }
        }
        @Override
        public final void onInterstitialAdLoadFailed(String instanceId, IronSourceError ironSourceError) {
            if (interstitialRequests.containsKey(instanceId)) {
                InterstitialCachedAd cachedAd = interstitialRequests.get(instanceId);

                cachedAd.fetchFuture.set(
                        new DisplayableFetchResult(
                                new FetchFailure(toRequestFailure(ironSourceError), ironSourceError.getErrorMessage())
                        )
                );
            }
        }
        @Override
        public final void onInterstitialAdOpened(String instanceId) {
            if (interstitialRequests.containsKey(instanceId)) {
                InterstitialCachedAd cachedAd = interstitialRequests.get(instanceId);
                // Opening is reported as SUCCESS on the display created by the latest show call
                // for this entry.
                cachedAd.display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
            }
        }
        @Override
        public final void onInterstitialAdClosed(String instanceId) {
            if (interstitialRequests.containsKey(instanceId)) {
                final InterstitialCachedAd cachedAd = interstitialRequests.get(instanceId);
                // Closing completes the close listener of that display with true.
                cachedAd.display.closeListener.set(true);
            }
        }
        @Override
        public final void onInterstitialAdShowFailed(String instanceId, IronSourceError ironSourceError) {
            if (interstitialRequests.containsKey(instanceId)) {
                InterstitialCachedAd cachedAd = interstitialRequests.get(instanceId);
                // A show failure is reported as an INTERNAL_ERROR carrying the SDK error message,
                // with null as the third detail.
                DisplayResult displayResult = new DisplayResult(
                        new DisplayResult.ErrorDetails(
                                DisplayResult.ErrorType.INTERNAL_ERROR,
                                ironSourceError.getErrorMessage(),
                                null
                        )
                );
                cachedAd.display.displayEventStream.sendEvent(displayResult);
            }
        }
        @Override
        public final void onInterstitialAdClicked(String instanceId) {
            if (interstitialRequests.containsKey(instanceId)) {
                InterstitialCachedAd cachedAd = interstitialRequests.get(instanceId);
                cachedAd.display.clickEventStream.sendEvent(true);
            }
        }
    }

    /**
     * The load callbacks fetch the entry and null-check it; the display callbacks check
     * containsKey first; both ignore unknown instance ids.
     */
    private final class RewardedVideoListener implements ISDemandOnlyRewardedVideoListener {
        @Override
        public final void onRewardedVideoAdLoadSuccess(String instanceId) {
            RewardedCachedAd rewardedCachedAd = rewardedRequests.get(instanceId);
            if (rewardedCachedAd != null) {
                rewardedCachedAd.fetchFuture.set(new DisplayableFetchResult(rewardedCachedAd));
            }
        }
        @Override
        public final void onRewardedVideoAdLoadFailed(String instanceId, IronSourceError ironSourceError) {
            RewardedCachedAd rewardedCachedAd = rewardedRequests.get(instanceId);
            if (rewardedCachedAd != null){
                rewardedCachedAd.fetchFuture.set(
                        new DisplayableFetchResult(
                                new FetchFailure(toRequestFailure(ironSourceError), ironSourceError.getErrorMessage())
                        )
                );
                // Removing the entry after failing its future makes the next fetch for this
                // instance start a fresh load instead of reusing it, and later display callbacks
                // for this id are ignored.
                rewardedRequests.remove(instanceId);
            }
        }
        @Override
        public final void onRewardedVideoAdClicked(String instanceId) {
            if (rewardedRequests.containsKey(instanceId)) {
                RewardedCachedAd cachedAd = rewardedRequests.get(instanceId);
                cachedAd.display.clickEventStream.sendEvent(true);
            }
        }
        @Override
        public final void onRewardedVideoAdRewarded(String instanceId) {
            if (rewardedRequests.containsKey(instanceId)) {
                RewardedCachedAd cachedAd = rewardedRequests.get(instanceId);
                // The flag only records that a reward arrived; it is reported when the video
                // closes.
                cachedAd.rewardGranted = true;
            }
        }
        @Override
        public final void onRewardedVideoAdOpened(String instanceId) {
            if (rewardedRequests.containsKey(instanceId)) {
                RewardedCachedAd cachedAd = rewardedRequests.get(instanceId);
                cachedAd.display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
            }
        }
        @Override
        public final void onRewardedVideoAdClosed(String instanceId) {
            if (rewardedRequests.containsKey(instanceId)) {
                RewardedCachedAd cachedAd = rewardedRequests.get(instanceId);
                // The reward listener gets true only if a reward callback came before this close.
                // The flag is then reset so a later showing of the same reused entry starts
                // unrewarded, and the close listener is completed after the reward listener.
                if (cachedAd.rewardGranted) cachedAd.display.rewardListener.set(true);
                else cachedAd.display.rewardListener.set(false);
                cachedAd.rewardGranted = false;
                cachedAd.display.closeListener.set(true);
            }
        }
        @Override
        public final void onRewardedVideoAdShowFailed(String instanceId, IronSourceError ironSourceError) {
            if (rewardedRequests.containsKey(instanceId)) {
                RewardedCachedAd cachedAd = rewardedRequests.get(instanceId);
                DisplayResult displayResult = new DisplayResult(
                        new DisplayResult.ErrorDetails(
                                DisplayResult.ErrorType.INTERNAL_ERROR,
                                ironSourceError.getErrorMessage(),
                                null
                        )
                );
                cachedAd.display.displayEventStream.sendEvent(displayResult);
            }
        }
    }

    /**
     * Holds the fetch future, the current display and the instance id shared by both ad types. The
     * base show only reports UNSUPPORTED, and setExpiryListener ignores its listener, so no expiry
     * is ever reported.
     */
    abstract class CachedAdBase implements CachedAd {
        /**
         * Created together with the entry; completed either directly by performNetworkFetch or by
         * a load callback.
         */
        SettableFuture<DisplayableFetchResult> fetchFuture = SettableFuture.create();
        AdDisplay display = AdDisplay.newBuilder().build();
        final String placementId;

        CachedAdBase(String placementId) {
            this.placementId = placementId;
        }
        @Override
        public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions options) {
            // Each show builds a new display, so listener events go to the display returned by the
            // latest show and not to one from an earlier showing.
            display = AdDisplay.newBuilder().build();
            display.displayEventStream.sendEvent(DisplayResult.UNSUPPORTED);
            return display;
        }
        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {

        }
    }

    @Override
    protected boolean isAdapterStartAsync() {
        // Start completes only when the UI-thread task in onStart sets adapterStarted.
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Returns false, so the adapter never handles the back press itself.
        return false;
    }

    private final class InterstitialCachedAd extends CachedAdBase {

        InterstitialCachedAd(String placementId) {
            super(placementId);
        }

        @Override
        public final AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions options) {
            // If the SDK reports no ready interstitial, NOT_READY is sent and nothing is shown;
            // otherwise the result arrives later through the opened or show-failed callbacks.
            display = AdDisplay.newBuilder().build();
            if (!IronSource.isISDemandOnlyInterstitialReady(placementId)) {
                display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            } else {
                IronSource.showISDemandOnlyInterstitial(placementId);
            }
            return display;
        }
    }

    private final class RewardedCachedAd extends CachedAdBase {
        private boolean rewardGranted = false;

        RewardedCachedAd(String placementId) {
            super(placementId);
        }

        @Override
        public final AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions options) {
            display = AdDisplay.newBuilder().build();
            // Availability is checked again at show time, since a video that was available at
            // fetch time may no longer be; in that case NOT_READY is sent.
            if (!IronSource.isISDemandOnlyRewardedVideoAvailable(placementId)) {
                display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            } else {
                // Before showing, the stored entry for this instance gets a new, incomplete fetch
                // future, so a later load callback completes that one rather than the future of
                // the fetch that produced this ad.
                if (rewardedRequests.containsKey(placementId)) {
                    rewardedRequests.get(placementId).fetchFuture = SettableFuture.create();
                }
                IronSource.showISDemandOnlyRewardedVideo(placementId);
            }
            return display;
        }
    }
}
