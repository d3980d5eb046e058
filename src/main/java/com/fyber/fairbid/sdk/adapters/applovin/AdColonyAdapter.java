/*
 * Connects the AdColony SDK to the mediation layer for interstitial and rewarded ads. onInit reads
 * the app id and narrows the configured ad types to those with zones. onStart then configures
 * AdColony with user metadata and every zone id, so it relies on appId having been set by onInit.
 * Each fetch builds a nested listener object and passes it to AdColony.requestInterstitial; that
 * object completes the fetch future, later acts as the cached ad, and turns AdColony callbacks
 * into AdDisplay events. A static flag caches whether the loaded SDK supports a GDPR consent
 * string.
 */
package com.fyber.fairbid.sdk.adapters.applovin;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyUserMetadata;
import com.adcolony.sdk.AdColonyZone;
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
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.PMNNetworkAdapter;
import com.fyber.fairbid.mediation.pmn.PMNNetworkInfo;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.ads.PMNAd;
import com.fyber.fairbid.user.UserInfo;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdColonyAdapter extends PMNNetworkAdapter {

    /**
     * Starts with both ad types and loses any type that has no zone id in onInit;
     * getConfiguredAdTypeCapabilities returns this same mutable set.
     */
    private final EnumSet<Constants.AdType> configuredAdTypes =
            EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED);
    private String appId;
    /**
     * Serializes requestInterstitial calls made through this adapter instance.
     */
    private Object lock = new Object();
    /**
     * Static, so one probe result is shared by every adapter instance; it stays null until
     * setGdprConsent first runs while AdColony has app options.
     */
    private static AtomicBoolean gdprSupported;

    @Override
    public boolean isOnBoard() {
        // The 3.x package is checked first, so a classpath with only the 2.x class logs a warning
        // and reports the network as not on board.
        if (DensityUtils.isClassAvailable("com.adcolony.sdk.AdColony")) {
            return true;
        } else if (DensityUtils.isClassAvailable("com.jirbo.adcolony.AdColony")) {
            Logger.warn("AdColony 2.x not supported, please update to AdColony 3.x");
        }
        return false;
    }

    @Override
    public Network getNetwork() {
        return Network.ADCOLONY;
    }

    @Override
    public String getMarketingVersion() {
        return AdColony.getSDKVersion();
    }

    @Override
    public boolean areCredentialsAvailable() {
        return !isConfigEmpty("app_id");
    }

    @NonNull
    @Override
    public List<String> getCredentialsInfo() {
        return Collections.singletonList("App ID: " + getConfiguration().getValue("app_id"));
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_adcolony;
    }

    @Override
    public void onInit() throws NetworkAdapter.ConfigurationError {
        appId = getConfiguration().getValue("app_id");

        // A null or empty app_id fails initialization before any zone checks run.
        if (TextUtils.isEmpty(appId)) {
            throw new NetworkAdapter.ConfigurationError("No App ID for AdColony");
        } else {
            AdTypeAvailability availability = getConfiguration().adTypeAvailability;
            // The combined check must pass before the per-type checks; for example, if only a
            // rewarded zone is configured, INTERSTITIAL is removed and the configured set becomes
            // {REWARDED}.
            if (availability.hasZoneIdFor(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL)) {
                if (!availability.hasZoneIdFor(Constants.AdType.INTERSTITIAL)) {
                    configuredAdTypes.remove(Constants.AdType.INTERSTITIAL);
                }
                if (!availability.hasZoneIdFor(Constants.AdType.REWARDED)) {
                    configuredAdTypes.remove(Constants.AdType.REWARDED);
                }
            } else {
                throw new ConfigurationError("No Zone ID for AdColony");
            }
        }
    }

    @Override
    protected void onStart() {
        AdColonyAppOptions options = new AdColonyAppOptions();
        // Amazon devices are reported with the origin store "amazon"; other devices leave the
        // store unset.
        if (DensityUtils.isAmazonDevice()) {
            options.setOriginStore("amazon");
        }

        AdColonyUserMetadata metadata = new AdColonyUserMetadata();
        // Each metadata field is set only when UserInfo returns a non-null value, so absent data
        // is left out rather than sent as null.
        if (null != UserInfo.getAgeFromBirthdate()) {
            metadata.setUserAge(UserInfo.getAgeFromBirthdate());
        }
        if (null != UserInfo.getLocation()) {
            metadata.setUserLocation(UserInfo.getLocation());
        }
        if (null != UserInfo.getPostalCode()) {
            metadata.setUserZipCode(UserInfo.getPostalCode());
        }
        // Starts empty, so OTHER and any gender value not listed in the switch are sent as an
        // empty string.
        String gender = "";
        switch (UserInfo.getGender()) {
            case MALE:
                gender = "male";
                break;
            case FEMALE:
                gender = "female";
                break;
            case OTHER:
                gender = "";
                break;
        }
        metadata.setUserGender(gender);
        options.setUserMetadata(metadata);
        AdTypeAvailability availability = getConfiguration().adTypeAvailability;
        // Zone ids for both ad types are passed to AdColony.configure in a single call.
        Set<String> set = availability.getZoneIdsFor(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL);
        AdColony.configure((Application) getContextReference().getApp(), options, appId,
                set.toArray(new String[set.size()]));
        Logger.debug("AdColonyAdapter: onStart Finished");
    }

    @Override
    protected SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        Constants.AdType adType = fetchOptions.getAdType();

        final SettableFuture<DisplayableFetchResult> future = SettableFuture.create();
        Logger.debug("AdColonyAdapter: fetch called for " + fetchOptions);
        // Decides whether show registers this ad as AdColony's reward listener and whether closing
        // without a reward reports failure.
        boolean isRewarded = adType == Constants.AdType.REWARDED;
        String zoneId = fetchOptions.getCustomPlacementId();

        // Without a zone id, the future completes at once with a configuration error and AdColony
        // is never called.
        if (TextUtils.isEmpty(zoneId)) {
            future.set(createFetchResult(
                    null,
                    new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No zone id found.")));
            return future;
        }

        PMNAd pmnAd = fetchOptions.getPMNAd();

        // The future is returned still pending; onRequestFilled or onRequestNotFilled on the
        // listener completes it later.
        synchronized (lock) {
            AdColony.requestInterstitial(
                    zoneId,
                    new AdColonyCachedAd(
                            this,
                            future,
                            isRewarded,
                            pmnAd
                    ));
        }
        return future;
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        // Fixed at both types whatever the configuration holds; getConfiguredAdTypeCapabilities
        // gives the narrowed set.
        return EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED);
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return configuredAdTypes;
    }

    /**
     * A non-null failure takes precedence and the ad argument is ignored; otherwise the result
     * wraps the ad.
     */
    private static DisplayableFetchResult createFetchResult(CachedAd ad, FetchFailure fetchFailure) {
        if (fetchFailure != null) {
            return new DisplayableFetchResult(fetchFailure);
        }

        return new DisplayableFetchResult(ad);
    }

    @Override
    public PMNNetworkInfo getPMNNetworkInfo(NetworkModel networkModel, Constants.AdType adType) {
        String zoneId = networkModel.instanceId;
        // Only non-empty zone ids that the configuration marks as programmatic yield PMN info; all
        // others return null.
        if (!TextUtils.isEmpty(zoneId) && getConfiguration().isProgrammatic(zoneId)) {
            return new PMNNetworkInfo(
                    getCanonicalName(),
                    adType,
                    appId,
                    zoneId,
                    null
            );
        }
        return null;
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
        return Collections.singletonList("com.adcolony.sdk.AdColonyInterstitialActivity");
    }

    @Override
    public void setGdprConsent(int consent) {
        AdColonyAppOptions options = AdColony.getAppOptions();
        if (options != null) {
            // The method probe runs once; later calls reuse the cached answer.
            if (gdprSupported == null) {
                gdprSupported = new AtomicBoolean(false);
                if (DensityUtils.isMethodAvailable("com.adcolony.sdk.AdColonyAppOptions",
                        "getGDPRConsentString")) {
                    gdprSupported.set(true);
                }
            }
            if (gdprSupported.get()) {
                // Consent 0 becomes "0" and 1 becomes "1"; any other value, such as -1, clears the
                // consent string with null.
                switch (consent) {
                    case 0:
                        options = options.setGDPRConsentString(Integer.toString(0));
                        break;
                    case 1:
                        options = options.setGDPRConsentString(Integer.toString(1));
                        break;
                    default:
                        options = options.setGDPRConsentString(null);
                        break;
                }
            }
            // The options are written back even when GDPR is unsupported; if AdColony has no app
            // options yet, the method does nothing.
            AdColony.setAppOptions(options);
        }
    }

    @Override
    protected boolean shouldRefetchOnExpire(CachedAd ad) {
        // Ads fetched for a PMN request are not refetched on expiry; ads fetched without one are.
        if (ad instanceof AdColonyCachedAd) {
            return ((AdColonyCachedAd) ad).pmnAd == null;
        }
        return super.shouldRefetchOnExpire(ad);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * One instance is created per fetch; it is the request listener, the reward listener and the
     * cached ad handed back in the fetch result.
     */
    private static final class AdColonyCachedAd extends
            AdColonyInterstitialListener implements
            AdColonyRewardListener,
            CachedAd {

        /**
         * A weak reference does not keep the adapter reachable; once the adapter is collected,
         * fill callbacks skip completing the future and show builds no display.
         */
        private final WeakReference<AdColonyAdapter> adapterRef;
        private final SettableFuture<DisplayableFetchResult> fetchFuture;
        private final boolean rewardRequested;
        private AdDisplay display;
        private CachedAd.ExpiryListener expiryListener;
        PMNAd pmnAd;
        private AdColonyInterstitial interstitial;
        /**
         * Set by onExpiring and never cleared.
         */
        boolean expiring = false;

        private AdColonyCachedAd(
                AdColonyAdapter adapter,
                SettableFuture<DisplayableFetchResult> fetchFuture,
                boolean rewardRequested,
                PMNAd pmnAd
        ) {
            adapterRef = new WeakReference<>(adapter);
            this.fetchFuture = fetchFuture;
            this.rewardRequested = rewardRequested;
            this.pmnAd = pmnAd;
        }

        @Override
        public final AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
            // The reward listener is registered before the ad is shown so that onReward reaches
            // this instance; if the adapter is gone, the previous display is returned, which is
            // null if none was built.
            AdColonyAdapter adapter = adapterRef.get();
            if (adapter != null) {
                if (rewardRequested) {
                    AdColony.setRewardListener(this);
                }
                Logger.debug("AdColonyAdapter: showing interstitial");
                display = AdDisplay.newBuilder().build();
                // If no fill has arrived, the display is still returned but no ad is shown and no
                // events follow.
                if (interstitial != null) {
                    interstitial.show();
                }
            }
            return display;
        }

        @Override
        public final void setExpiryListener(ExpiryListener expiryListener) {
            this.expiryListener = expiryListener;
        }

        @Override
        public final void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
            Logger.debug("AdColonyAdapter: onRequestFilled called. PMN = " + pmnAd);
            if (adapterRef.get() != null) {
                // The interstitial is stored before the future completes, so a show triggered by
                // the fetch result can already see it.
                DisplayableFetchResult result = createFetchResult(this, null);
                interstitial = adColonyInterstitial;
                fetchFuture.set(result);
            }
        }

        @Override
        public final void onRequestNotFilled(AdColonyZone zone) {
            Logger.debug("AdColonyAdapter: onRequestNotFilled called. PMN = " + pmnAd);
            // If the adapter has been collected, the future is left uncompleted.
            super.onRequestNotFilled(zone);
            if (adapterRef.get() != null) {
                fetchFuture.set(createFetchResult(
                        null,
                        new FetchFailure(
                                RequestFailure.NO_FILL,
                                "NO_FILL"
                        )
                ));
            }
        }

        @Override
        public final void onClicked(AdColonyInterstitial ad) {
            super.onClicked(ad);
            // Clicks before show has built a display are dropped.
            if (display != null) {
                display.clickEventStream.sendEvent(true);
            }
        }

        @Override
        public final void onClosed(AdColonyInterstitial ad) {
            super.onClosed(ad);
            // If onReward already ran, the reward future is done and this check leaves it alone.
            if (rewardRequested && !display.rewardListener.isDone()) {
                // if no reward was given, report failure
                display.rewardListener.set(false);
            }
            // The reward outcome is settled before the close event is sent.
            if (display != null) {
                display.closeListener.set(true);
            }
        }

        @Override
        public final void onOpened(AdColonyInterstitial ad) {
            super.onOpened(ad);
            if (display != null) {
                display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
            }
        }

        @Override
        public final void onExpiring(AdColonyInterstitial ad) {
            super.onExpiring(ad);
            // The expiry listener may be absent if none was set; the flag is still recorded.
            expiring = true;
            if (expiryListener != null) {
                expiryListener.onExpired(true);
            }
        }

        @Override
        public final void onReward(AdColonyReward reward) {
            // The reward outcome is reported only for rewarded fetches and only once a display
            // exists; reward.success() supplies the value.
            if (rewardRequested) {
                if (display != null) {
                    display.rewardListener.set(reward.success());
                }
            }
            // The global reward listener is removed after any reward callback, so later rewards
            // are not routed to this ad.
            AdColony.removeRewardListener();
        }
    }
}
