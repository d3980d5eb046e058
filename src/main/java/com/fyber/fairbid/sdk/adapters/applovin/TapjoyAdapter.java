/*
 * Plugs the Tapjoy SDK into the mediation layer as a network adapter for rewarded and interstitial
 * ads. onInit checks the configured SDK key and ad types, then starts an asynchronous
 * Tapjoy.connect; ConnectListener completes adapterStarted and keeps Tapjoy's activity current.
 * performNetworkFetch creates a TapjoyCachedAd that owns a result future and requests content
 * through a TJPlacement; a rewarded or plain listener completes that future when content is ready
 * or fails. Later, show on that cached ad displays the placement on the UI thread, and the same
 * listener pushes display, click, reward and close events into the AdDisplay that show created.
 * Programmatic instances also get auction data parsed from the PMN ad's JSON markup, and report
 * the SDK key and user token through getPMNNetworkInfo.
 */
package com.fyber.fairbid.sdk.adapters.applovin;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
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
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class TapjoyAdapter extends PMNNetworkAdapter {

    /**
     * Set in onInit from the "sdk_key" config value and null before that; getPMNNetworkInfo passes
     * it on as it is.
     */
    private String sdkKey;
    /**
     * Cached once a Tapjoy call yields it; while it is still null, each fetchUserToken call tries
     * again.
     */
    private String userToken;
    /**
     * Null until the first setGdprConsent call, which stores whether the SDK version is at least
     * 11.12.2, so the version comparison runs only once.
     */
    private AtomicBoolean gdprSupported;
    /**
     * Filled by onInit from ad type availability. performNetworkFetch refuses any type missing
     * here, so every fetch made before onInit fails with "Unsupported Creative Type".
     */
    private final EnumSet<Constants.AdType> configuredAdTypes = EnumSet.noneOf(Constants.AdType.class);

    @Override
    public boolean isOnBoard() {
        // Looks the class up by name instead of touching Tapjoy types, so the check can run
        // whether or not the SDK is bundled.
        return DensityUtils.isClassAvailable("com.tapjoy.Tapjoy");
    }

    @Override
    public Network getNetwork() {
        return Network.TAPJOY;
    }

    @Override
    public String getMarketingVersion() {
        return Tapjoy.getVersion();
    }

    @Override
    public boolean areCredentialsAvailable() {
        // The SDK key is the only credential checked here; placements are checked later, in onInit
        // and on each fetch.
        return !isConfigEmpty("sdk_key");
    }

    @NonNull
    @Override
    public List<String> getCredentialsInfo() {
        // Reads the config directly instead of the field, so it works before onInit; a missing key
        // is shown as "SDK key: null" by string concatenation.
        final String sdkKey = getConfiguration().getValue("sdk_key");

        return Collections.singletonList("SDK key: " + sdkKey);
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_tapjoy;
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return EnumSet.of(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL);
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        // Returns the live set, which is empty until onInit has run.
        return configuredAdTypes;
    }

    @Override
    protected void onInit() throws NetworkAdapter.ConfigurationError {
        // The application context is checked first because Tapjoy.connect below needs it.
        if (getContextReference().getApp() == null) {
            throw new NetworkAdapter.ConfigurationError("There is no application context, something went wrong. Tapjoy will not be enabled for this session");
        }

        sdkKey = getConfiguration().getValue("sdk_key");

        // TextUtils.isEmpty treats both null and "" as missing.
        if (TextUtils.isEmpty(sdkKey)) {
            throw new NetworkAdapter.ConfigurationError("No SDK Key for Tapjoy");
        }

        AdTypeAvailability adTypeAvailability = getConfiguration().adTypeAvailability;

        // At least one of the two types must be available. For example, if only REWARDED is
        // available, configuredAdTypes becomes {REWARDED} and interstitial fetches are refused.
        if (!adTypeAvailability.isAnyAvailable(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL)) {
            throw new NetworkAdapter.ConfigurationError("No placement for Tapjoy");
        } else {
            if (adTypeAvailability.isAvailable(Constants.AdType.INTERSTITIAL)) {
                configuredAdTypes.add(Constants.AdType.INTERSTITIAL);
            }
            if (adTypeAvailability.isAvailable(Constants.AdType.REWARDED)) {
                configuredAdTypes.add(Constants.AdType.REWARDED);
            }
        }

        // Logging flags are added only when the mediation logger is on, so Tapjoy's debug output
        // follows the host's setting.
        final Hashtable<String, Object> connectFlags = new Hashtable<>();
        if (Logger.isEnabled()) {
            connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
            Tapjoy.setDebugEnabled(true);
        }

        // The connection is asynchronous: onInit returns at once and the outcome arrives in
        // ConnectListener, which is why isAdapterStartAsync returns true.
        Tapjoy.connect(getContextReference().getApp(), sdkKey, connectFlags, new ConnectListener());
    }

    @Override
    protected void onStart() {
        // No-op
    }

    @Override
    protected SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        SettableFuture<DisplayableFetchResult> future = SettableFuture.create();

        Constants.AdType adType = fetchOptions.getAdType();
        // Chooses which listener handles the placement; only the rewarded one tracks video
        // completion.
        boolean rewarded = adType == Constants.AdType.REWARDED;

        String placement = fetchOptions.getCustomPlacementId();
        PMNAd pmnAd = fetchOptions.getPMNAd();

        // The checks run in a set order: ad type, then connection, then placement. Each one
        // returns a future that is already completed with a failure, so no Tapjoy request is made.
        if (!configuredAdTypes.contains(adType)) {
            future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.INTERNAL, "Unsupported Creative Type")));
            return future;
        }

        if (!Tapjoy.isConnected()) {
            future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "Not connected to Tapjoy")));
            return future;
        }

        if (TextUtils.isEmpty(placement)) {
            future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No placement found.")));
            return future;
        }

        // The cached ad owns the future; from here on, only the placement listener completes it.
        TapjoyCachedAd cachedAd = new TapjoyCachedAd(future, pmnAd, rewarded);

        TJPlacement tjPlacement = Tapjoy.getPlacement(placement,
                cachedAd.rewarded ? new RewardedPlacementListener(cachedAd) : new PlacementListener(cachedAd));

        tjPlacement.setMediationName("heyzap");
        tjPlacement.setAdapterVersion("1.0");

        // The result is null when there is no PMN ad or its markup cannot be used; the request
        // then goes out without auction data.
        HashMap<String, String> auctionData = buildAuctionData(cachedAd.pmnAd);

        if (auctionData != null) {
            tjPlacement.setAuctionData(auctionData);
        }

        // The answer arrives through the listener's onRequestFailure, onRequestSuccess or
        // onContentReady, so the future returned below is usually still pending.
        tjPlacement.requestContent();

        // This is the same future created at the top of the method, handed to the cached ad.
        return cachedAd.future;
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
        return Arrays.asList("com.tapjoy.TJAdUnitActivity", "com.tapjoy.TJContentActivity");
    }

    @Override
    public void setGdprConsent(int state) {
        Logger.debug(String.format(
                Locale.ENGLISH,
                "Tapjoy SDK v%s called with gdprConsent = %s",
                getMarketingVersion(),
                state
        ));
        // Lazily decided on first use. For example, a version of "11.12.1" stores false, and every
        // later call only logs the warning.
        if (gdprSupported == null) {
            gdprSupported = new AtomicBoolean(false);
            gdprSupported.set(DensityUtils.isVersionAtLeast(getMarketingVersion(), "11.12.2"));
        }

        if (gdprSupported.get()) {
            // A state of -1 is not forwarded, so Tapjoy's consent is left as it was; any other
            // value is passed as its decimal string, e.g. 1 becomes "1".
            if (state != -1) {
                Tapjoy.setUserConsent(Integer.toString(state));
            }
        } else {
            Logger.warn(String.format(
                    Locale.ENGLISH,
                    "This version of TapJoy SDK - v%s - is not supporting GDPR yet.\nPlease update to 11.12.2+",
                    getMarketingVersion()
            ));
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns false, so the adapter never consumes back presses.
        return false;
    }

    /**
     * Expects the markup to be a JSON object with non-empty "id" and "ext_data" strings. For
     * example, {"id":"a","ext_data":"b"} yields a map with both entries. A missing key (optString
     * gives ""), unparseable markup or null markup (the constructor throws, which is caught) all
     * return null.
     */
    private static HashMap<String, String> buildAuctionData(PMNAd pmnAd) {
        HashMap<String, String> auctionData = null;

        if (pmnAd != null) {
            String networkData = pmnAd.markup;

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(networkData);
            } catch (Throwable ignored) {}

            if (jsonObject != null) {
                String id = jsonObject.optString("id");
                String data = jsonObject.optString("ext_data");

                if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(id)) {
                    auctionData = new HashMap<>();
                    auctionData.put("id", id);
                    auctionData.put("ext_data", data);
                }
            }
        }

        return auctionData;
    }

    @Override
    public PMNNetworkInfo getPMNNetworkInfo(NetworkModel networkModel, Constants.AdType adType) {
        // The token is fetched here as well, because PMN info may be requested before the connect
        // callback has fetched it; it can still be null at this point.
        fetchUserToken();

        String placement = networkModel.instanceId;

        // Only instances whose placement is non-empty and marked programmatic in the configuration
        // get PMN info; any other instance gets null.
        if (!TextUtils.isEmpty(placement)
                && getConfiguration().isProgrammatic(placement)) {
            return new PMNNetworkInfo(getCanonicalName(), adType, sdkKey, placement, userToken);
        } else {
            return null;
        }
    }

    private void fetchUserToken() {
        if (userToken == null) {
            //noinspection OverlyBroadCatchBlock
            try {
                // Any Throwable is swallowed, leaving the token null so a later call can retry.
                userToken = Tapjoy.getUserToken();
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    protected boolean isAdapterStartAsync() {
        // Start completes only when ConnectListener sets adapterStarted.
        return true;
    }

    @Override
    protected boolean shouldRefetchOnExpire(CachedAd cachedAd) {
        // Waterfall ads (no pmnAd) are refetched when they expire and programmatic ones are not;
        // other CachedAd types use the base rule.
        if (cachedAd instanceof TapjoyCachedAd) {
            return ((TapjoyCachedAd) cachedAd).pmnAd == null;
        }

        return super.shouldRefetchOnExpire(cachedAd);
    }

    private final class ConnectListener implements TJConnectListener {

        @Override
        public final void onConnectSuccess() {
            // Gives Tapjoy the current activity if there is one; later changes arrive through the
            // listener registered below.
            Activity activity = getContextReference().currentActivity;

            if (activity != null) {
                Tapjoy.setActivity(activity);
            }

            // Completing adapterStarted here marks the asynchronous start as successful.
            adapterStarted.set(true);

            ContextReference reference = getContextReference();
            // Each later activity change is posted to the UI thread executor before reaching
            // Tapjoy. Null activities are ignored, so Tapjoy keeps the last non-null one.
            ContextReference.ActivityListener listener = new ContextReference.ActivityListener() {

                @Override
                public void onActivityChanged(@Nullable final Activity activity) {
                    if (activity != null) {
                        uiThreadExecutorService.submit(new Runnable() {
                            @Override
                            public void run() {
                                Tapjoy.setActivity(activity);
                            }
                        });
                    }
                }
            };
            reference.activityListeners.add(listener);

            fetchUserToken();
        }

        @Override
        public final void onConnectFailure() {
            // Completes the start with an exception, so the asynchronous start reports failure.
            adapterStarted.setException(new Exception("Tapjoy SDK connection failed."));
        }
    }

    private final class RewardedPlacementListener implements TJPlacementListener, TJVideoListener {

        TapjoyCachedAd ad;
        /**
         * Set by onVideoComplete, read on dismiss, then reset so that a later show starts at
         * false.
         */
        private boolean rewardGranted = false;

        private RewardedPlacementListener(TapjoyCachedAd cachedAd) {
            this.ad = cachedAd;
        }

        @Override
        public final void onRequestSuccess(TJPlacement placement) {
            // When content is available nothing happens here; onContentReady completes the future
            // instead.
            if (!placement.isContentAvailable()) {
                ad.future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, "No content available")));
            }
        }

        @Override
        public final void onRequestFailure(TJPlacement placement, TJError error) {
            ad.future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.UNKNOWN, error.message)));

            Logger.debug("TapjoyAdapter: onRequestFailure called. PMN = " + String.valueOf(ad.pmnAd));
        }

        @Override
        public final void onContentReady(TJPlacement placement) {
            // The placement is stored before the future completes, so a show that follows the
            // fetch finds it.
            ad.placement = placement;
            ad.future.set(new DisplayableFetchResult(ad));

            Logger.debug("TapjoyAdapter: onContentReady called. PMN = " + String.valueOf(ad.pmnAd));
        }

        @Override
        public final void onContentShow(TJPlacement placement) {
            // Tapjoy.setVideoListener is static, so this listener is registered only while its ad
            // is on screen and is cleared on dismiss.
            Tapjoy.setVideoListener(this);
            ad.display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }

        @Override
        public final void onContentDismiss(TJPlacement placement) {
            Tapjoy.setVideoListener(null);
            // The reward result is delivered before the close. For example, a finished video gives
            // true, and a video dismissed early gives false.
            ad.display.rewardListener.set(rewardGranted);
            rewardGranted = false;
            ad.display.closeListener.set(true);
        }

        @Override
        public final void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
        }

        @Override
        public final void onRewardRequest(TJPlacement placement, TJActionRequest request,
                                    String itemId, int quantity) {
            // Do nothing
        }

        @Override
        public final void onVideoError(int statusCode) {
            ad.future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.UNKNOWN, "Video error")));
        }

        @Override
        public final void onVideoStart() {
        }

        @Override
        public final void onVideoComplete() {
            // This flag is the only input to the reward reported on dismiss.
            rewardGranted = true;
        }

        @Override
        public final void onClick(TJPlacement placement) {
            // Each click sends one event to the display's click stream.
            ad.display.clickEventStream.sendEvent(true);
        }
    }

    private final class PlacementListener implements TJPlacementListener {

        TapjoyCachedAd ad;

        private PlacementListener(TapjoyCachedAd cachedAd) {
            this.ad = cachedAd;
        }

        @Override
        public final void onRequestSuccess(TJPlacement placement) {
            if (!placement.isContentAvailable()) {
                // When content is available nothing happens here; onContentReady completes the
                // fetch.
                ad.future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, "No content available")));
            }
        }

        @Override
        public final void onRequestFailure(TJPlacement placement, TJError error) {
            ad.future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.UNKNOWN, error.message)));
        }

        @Override
        public final void onContentReady(TJPlacement placement) {
            // Storing the placement before completing the future lets show use it right away.
            ad.placement = placement;
            ad.future.set(new DisplayableFetchResult(ad));
        }

        @Override
        public final void onContentShow(TJPlacement placement) {
            // Success is reported when Tapjoy actually shows the content, not when show is called.
            ad.display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }

        @Override
        public final void onContentDismiss(TJPlacement placement) {
            // Interstitials report only the close; no reward value is set.
            ad.display.closeListener.set(true);
        }

        @Override
        public final void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
            // No-op
        }

        @Override
        public final void onRewardRequest(TJPlacement placement, TJActionRequest request,
                                    String itemId, int quantity) {
            // No-op
        }

        @Override
        public final void onClick(TJPlacement placement) {
            ad.display.clickEventStream.sendEvent(true);
        }
    }

    /**
     * Holds the result future from the fetch, the placement once content is ready, and the
     * AdDisplay created by the latest show. The placement listeners write to its fields.
     */
    private final class TapjoyCachedAd implements CachedAd {
        private SettableFuture<DisplayableFetchResult> future;
        /**
         * Null until show runs; the listeners dereference it for display, click and close events.
         */
        private AdDisplay display;
        TJPlacement placement;
        boolean rewarded;

        PMNAd pmnAd;

        TapjoyCachedAd(SettableFuture<DisplayableFetchResult> future, PMNAd pmnAd, boolean rewarded) {
            this.future = future;
            this.pmnAd = pmnAd;
            this.rewarded = rewarded;
        }

        @Override
        public final AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
            // A new AdDisplay is built and returned at once; the outcome of the show arrives later
            // as events on it.
            display = AdDisplay.newBuilder().build();

            uiThreadExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    // The placement is null when the fetch never reached onContentReady.
                    if (placement == null) {
                        display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                        Logger.error("Tapjoy ad is null. Load the ad first.");
                        return;
                    }

                    // Content ready at fetch time may no longer be available, so availability is
                    // checked again before showing.
                    if (!placement.isContentAvailable()) {
                        display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                        Logger.error("No content available for Tapjoy. Ad will not be displayed.");
                        return;
                    }

                    // A successful display is reported by the listener's onContentShow, not here.
                    placement.showContent();
                }
            });

            return display;
        }

        @Override
        public final void setExpiryListener(ExpiryListener expiryListener) {

        }
    }
}
