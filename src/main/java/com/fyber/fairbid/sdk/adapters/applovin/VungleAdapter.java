/*
 * Adapts the Vungle SDK to the mediation framework's adapter contract, for interstitial and
 * rewarded ads only. onInit must run first: it checks the bundled SDK's version code and reads the
 * app_id that onStart then passes to Vungle.init. Startup is asynchronous, and the init callback
 * completes or fails the inherited adapterStarted future. Each fetch creates a FetchCallback that
 * is both the load listener and the cached ad, and its future resolves when Vungle reports a load
 * or an error. GDPR consent given before startup is held in pendingGdprConsent and replayed from
 * the init success callback.
 */
package com.fyber.fairbid.sdk.adapters.applovin;

import android.text.TextUtils;
import android.util.Log;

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
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

public class VungleAdapter extends NetworkAdapter {

    private static final EnumSet<Constants.AdType> SUPPORTED_AD_TYPES = EnumSet.of(
            Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED
    );
    private static final List<String> REQUIRED_PERMISSIONS = Arrays.asList(
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.INTERNET"
    );
    private static final List<String> REQUIRED_ACTIVITIES = Collections.singletonList(
            "com.vungle.warren.ui.VungleActivity"
    );

    /**
     * Read once by reflection from the SDK's build config, with "0" as the fallback passed in;
     * getMarketingVersion and the consent log line both report this value.
     */
    private static String marketingVersion = DensityUtils.getStaticStringField("com.vungle.warren.BuildConfig", "VERSION_NAME", "0");
    private String appId;
    /**
     * A value of -1 means no consent has been stored; setGdprConsent only maps 0 and 1, so a -1
     * replayed after init sends nothing to Vungle.
     */
    private int pendingGdprConsent = -1;
    /**
     * Stays null until init succeeds; it is shared by every FetchCallback's show call, so every ad
     * plays unmuted with auto-rotate enabled.
     */
    private AdConfig adConfig;

    @Override
    public Network getNetwork() {
        return Network.VUNGLE;
    }

    @Override
    public boolean isOnBoard() {
        return DensityUtils.isClassAvailable("com.vungle.warren.Vungle");
    }

    @Override
    public String getMarketingVersion() {
        return marketingVersion;
    }

    @Override
    public boolean areCredentialsAvailable() {
        // Credentials count as available exactly when the configuration holds a non-empty app_id,
        // the same key that onInit requires.
        return !isConfigEmpty("app_id");
    }

    @NonNull
    @Override
    public List<String> getCredentialsInfo() {
        return Collections.singletonList("App ID: " + getConfiguration().getValue("app_id"));
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_vungle;
    }

    @Override
    protected void onStart() {
        // appId is set in onInit, so that must have completed first; the application context is
        // passed rather than the one held by the reference.
        Vungle.init(appId, getContextReference().getApp().getApplicationContext(), new InitCallback() {

            @Override
            public void onSuccess() {
                Logger.debug(String.format("%s onSuccess:", "VungleAdapter"));
                // Consent is applied before adConfig is built and before the start future is
                // completed, so it is in place by the time fetches can begin.
                setGdprConsent(pendingGdprConsent);
                adConfig = new AdConfig();
                adConfig.setMuted(false);
                adConfig.setAutoRotate(true);
                // Completing this future marks the asynchronous start as done, because
                // isAdapterStartAsync returns true.
                adapterStarted.set(true);
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.error("Vungle failed to start: ", throwable);
                // The start future fails with the SDK's own throwable, so whoever waits on it
                // receives the original cause.
                adapterStarted.setException(throwable);
            }

            @Override
            public void onAutoCacheAdAvailable(String placementId) {
            }
        });
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return SUPPORTED_AD_TYPES;
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return SUPPORTED_AD_TYPES;
    }

    @Override
    protected SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        SettableFuture<DisplayableFetchResult> future = SettableFuture.create();
        Constants.AdType adType = fetchOptions.getAdType();
        String customPlacementId = fetchOptions.getCustomPlacementId();

        // An empty or null placement id fails at once and Vungle.loadAd is never called.
        if(TextUtils.isEmpty(customPlacementId)){
            future.setException(new Exception("Empty placement id"));
            return future;
        }

        Logger.debug(String.format("%s performNetworkFetch - placemntId : %s", "VungleAdapter", customPlacementId));
        // The rewarded flag comes from the requested ad type, so only REWARDED fetches report
        // completion to the reward listener when playback ends.
        FetchCallback fetchCallback = new FetchCallback(customPlacementId, AdDisplay.newBuilder().build(), adType == Constants.AdType.REWARDED);
        Vungle.loadAd(fetchCallback.placementId, fetchCallback);
        // The caller receives the callback's own future, which resolves in onAdLoad or onError.
        return fetchCallback.future;
    }

    /**
     * Lives from one load through one playback: the LoadAdCallback methods resolve the fetch
     * future, then show starts playback, and playAdCallback turns Vungle playback events into
     * events on this callback's AdDisplay.
     */
    private final class FetchCallback implements CachedAd, LoadAdCallback {
        final String placementId;
        private AdDisplay adDisplay;
        private boolean rewarded;
        private final SettableFuture<DisplayableFetchResult> future = SettableFuture.create();
        PlayAdCallback playAdCallback = new PlayAdCallback() {

            @Override
            public void onAdStart(String placementId) {
                Logger.debug(String.format("%s onAdStart", "VungleAdapter"));
                adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
            }

            @Override
            public void onAdEnd(String placementId, boolean completed, boolean ctaClicked) {
                Logger.debug(String.format("%s onAdEnd", "VungleAdapter"));

                // A click is reported only once the ad ends, using the ctaClicked flag Vungle
                // passes to onAdEnd.
                if (ctaClicked) {
                    adDisplay.clickEventStream.sendEvent(true);
                }

                if (rewarded) {
                    // The reward result is the completed flag, so a rewarded ad that is skipped
                    // reports false rather than no result at all.
                    adDisplay.rewardListener.set(completed);
                }

                // Close is signalled after the click and reward events, so those are already set
                // when the close listener fires.
                adDisplay.closeListener.set(true);
            }

            @Override
            public void onError(String placementId, Throwable throwable) {
                Logger.debug(String.format("%s onError: %s", "VungleAdapter", throwable.getLocalizedMessage()));
                // Playback errors are reported as an INTERNAL_ERROR display result that carries
                // the throwable's localized message.
                DisplayResult displayResult = new DisplayResult(
                        new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, throwable.getLocalizedMessage(), null)
                );
                adDisplay.displayEventStream.sendEvent(displayResult);
            }
        };

        FetchCallback(String placementId, AdDisplay adDisplay, boolean rewarded) {
            this.placementId = placementId;
            this.adDisplay = adDisplay;
            this.rewarded = rewarded;
        }

        @Override
        public final AdDisplay show(MediationRequest mr, MediationResult mediationResult, DisplayOptions displayOptions) {
            Logger.debug(String.format("%s show", "VungleAdapter"));
            // Playback uses the shared adConfig built in the init callback; its events arrive
            // through playAdCallback, and the returned AdDisplay is the object that receives them.
            Vungle.playAd(placementId, adConfig, playAdCallback);
            return adDisplay;
        }

        @Override
        public void onAdLoad(String placementId) {
            Logger.debug(String.format("%s onAdLoad", "VungleAdapter"));
            future.set(new DisplayableFetchResult(this));
        }

        @Override
        public void onError(String placementId, Throwable throwable) {
            Logger.debug(String.format("%s onError: %s", "VungleAdapter", throwable.getLocalizedMessage()));
            // Every load error becomes a NO_FILL fetch failure, so the future resolves normally
            // and is never failed with an exception.
            future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, throwable.getLocalizedMessage())));
        }

        @Override
        public void setExpiryListener(CachedAd.ExpiryListener listener) {
        }
    }

    @Override
    public List<String> getPermissions() {
        return REQUIRED_PERMISSIONS;
    }

    @Override
    public List<String> getActivities() {
        return REQUIRED_ACTIVITIES;
    }

    @Override
    public void setGdprConsent(int gdprConsent) {
        Logger.debug(String.format(Locale.ENGLISH, "Vungle SDK v%s called with gdprConsent = %s", getMarketingVersion(), gdprConsent));
        if (isInitialized()) {
            // Only 0 (opted out) and 1 (opted in) reach Vungle; any other value matches no case
            // and is ignored without a log line.
            switch (gdprConsent) {
                case 0:
                    Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
                    break;
                case 1:
                    Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
                    break;
            }
        } else {
            Logger.debug("Vungle does not support setting the GDPR consent before starting. Keeping it for after start...");
            // Only the most recent value is kept, so a second call before start replaces the
            // first.
            pendingGdprConsent = gdprConsent;
        }
    }

    @Override
    public void onInit() throws ConfigurationError {
        try {
            // The version code is read as a string and parsed; the "0" fallback parses to 0, which
            // fails the minimum check below.
            int vungleVersion = Integer.parseInt(DensityUtils.getStaticStringField("com.vungle.warren.BuildConfig", "VERSION_CODE", "0"));
            if (vungleVersion < 60324) {
                Log.e("FairBid", "Vungle 4.x and 5.x not supported, please update to Vungle 6.3.24+");
                throw new ConfigurationError("Vungle version too low!");
            }
        } catch (NumberFormatException e) {
            Logger.debug(String.format("%s checkVersionCode error: + %s", "VungleAdapter", e.getLocalizedMessage()));
            // A non-numeric version code also stops initialisation, with a different
            // ConfigurationError message than a version that is too low.
            throw new ConfigurationError("Vungle version isn't exists!");
        }

        appId = getConfiguration().getValue("app_id");

        if (TextUtils.isEmpty(appId)) {
            throw new ConfigurationError("Vungle App ID not present.");
        }

        if (Logger.isEnabled()) {
            // These system properties raise the Vungle log tags to verbose, and only while the
            // framework's own Logger is enabled.
            System.setProperty("log.tag.Vungle", "VERBOSE");
            System.setProperty("log.tag.VungleDevice", "VERBOSE");
            System.setProperty("log.tag.VungleDebug", "VERBOSE");
        }

    }

    @Override
    protected boolean isAdapterStartAsync() {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
