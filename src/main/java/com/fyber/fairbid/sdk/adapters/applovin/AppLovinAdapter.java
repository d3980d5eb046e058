/*
 * Connects the AppLovin SDK to the mediation layer so that interstitial, rewarded and banner ads
 * can be fetched and shown through the NetworkAdapter contract. onInit checks the configuration
 * and trims the configured ad types, and onStart creates the static sdk that every cached ad and
 * banner view is built from, so it must run before any fetch. performNetworkFetch creates a cached
 * ad and listener pair for the requested type and returns a future that the listener's load
 * callbacks complete later. show and the AppLovin callbacks then push display, click, reward and
 * close events into the cached ad's AdDisplay. Banner views are created and loaded on the UI
 * executor and handed out inside AppLovinBanner, whose container caps its width at the screen
 * width.
 */
package com.fyber.fairbid.sdk.adapters.applovin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.banner.BannerWrapper;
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
import com.fyber.inneractive.sdk.util.ContextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

public final class AppLovinAdapter extends NetworkAdapter {

	/**
	 * Read through DensityUtils.readStaticField instead of referencing AppLovinSdk directly;
	 * getMarketingVersion returns it and setGdprConsent parses it.
	 */
	private static String sdkVersion = DensityUtils.readStaticField("com.applovin.sdk.AppLovinSdk", "VERSION", "0");

	/**
	 * Starts with all three types; onInit removes each type that has no placement, and
	 * getConfiguredAdTypeCapabilities returns this same set.
	 */
	private final EnumSet<Constants.AdType> configuredAdTypes = EnumSet.of(Constants.AdType.INTERSTITIAL,
			Constants.AdType.REWARDED, Constants.AdType.BANNER);

	/**
	 * Null until the first setGdprConsent call, which works out support from the SDK version once
	 * and keeps the answer here for later calls.
	 */
	private AtomicBoolean gdprSupported;
	/**
	 * Static, so one SDK instance is shared by all adapter instances; it is set in onStart, and
	 * every cached ad and banner view built from it needs onStart to have run first.
	 */
	private static AppLovinSdk sdk = null;

	// ==============================================================================
	// Interstitial Ad
	// ============================================================================
	private final class InterstitialCachedAd implements CachedAd {

		/**
		 * The event sink handed back from show; the listener writes display, click and close
		 * events into it.
		 */
		protected AdDisplay display = AdDisplay.newBuilder().build();
		/**
		 * Built with this cached ad so its callbacks can fill in ad and complete future.
		 */
		InterstitialAdListener listener = new InterstitialAdListener(this);
		/**
		 * Stays null until adReceived; show treats null as not ready.
		 */
		AppLovinAd ad;
		SettableFuture<DisplayableFetchResult> future;
		/**
		 * Created as soon as the cached ad is constructed, so sdk must already be set by onStart.
		 */
		private AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(sdk, getContextReference().getApp());

		/**
		 * Only click and display callbacks are registered on the dialog; load callbacks arrive
		 * through the zone load started in performNetworkFetch.
		 */
		InterstitialCachedAd() {
			dialog.setAdClickListener(listener);
			dialog.setAdDisplayListener(listener);
		}

		@Override
		public AdDisplay show(MediationRequest request, MediationResult result, DisplayOptions displayOptions) {
			// A show before the load finishes, or after failedToReceiveAd, sends NOT_READY instead
			// of rendering.
			if (ad != null) {
				dialog.showAndRender(ad);
			} else {
				display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
				Logger.error("Ad is not ready");
			}
			return display;
		}

		/**
		 * Expiry is not tracked for this ad; the given listener is ignored.
		 */
		@Override
		public void setExpiryListener(ExpiryListener expiryListener) {

		}
	}

	/**
	 * One listener per cached ad handles load, display and click callbacks, routing each into that
	 * cached ad's future or display streams.
	 */
	private final class InterstitialAdListener implements
			AppLovinAdClickListener,
			AppLovinAdDisplayListener,
			AppLovinAdLoadListener {

		InterstitialCachedAd cachedAd;

		InterstitialAdListener(InterstitialCachedAd cachedAd) {
			this.cachedAd = cachedAd;
		}

		@Override
		public void adClicked(AppLovinAd appLovinAd) {
			cachedAd.display.clickEventStream.sendEvent(true);
		}

		@Override
		public void adDisplayed(AppLovinAd appLovinAd) {
			// The zone ID is only logged; it does not change the event sent.
			String zoneId = appLovinAd.getZoneId();
			if (!TextUtils.isEmpty(zoneId)) {
				Logger.debug("Showing Applovin interstitial with custom placement ID: " + zoneId);
			}
			cachedAd.display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
		}

		@Override
		public void adHidden(AppLovinAd appLovinAd) {
			cachedAd.display.closeListener.set(true);
		}

		@Override
		public void adReceived(AppLovinAd appLovinAd) {
			// The ad is stored before the future completes, so a show triggered by the completed
			// fetch already finds it.
			cachedAd.ad = appLovinAd;
			cachedAd.future.set(new DisplayableFetchResult(cachedAd));
		}

		@Override
		public void failedToReceiveAd(int errorCode) {
			// Every load failure maps to NO_FILL, whatever the errorCode.
			cachedAd.future.set(new DisplayableFetchResult(new FetchFailure (
					RequestFailure.NO_FILL, "No ads available from Applovin")));
		}
	}
	// ==============================================================================

	// ==============================================================================
	// Incentivized(Rewarded) Ad
	// ==============================================================================
	private final class RewardedCachedAd implements CachedAd {
		/**
		 * Created per fetch in performNetworkFetch with the placement; show asks it whether it is
		 * ready.
		 */
		AppLovinIncentivizedInterstitial incentivizedAd;
		protected AdDisplay display = AdDisplay.newBuilder().build();
		RewardedAdListener listener = new RewardedAdListener(this);
		SettableFuture<DisplayableFetchResult> future;

		@Override
		public void setExpiryListener(ExpiryListener expiryListener) {

		}

		@Override
		public AdDisplay show(MediationRequest request, MediationResult result, DisplayOptions displayOptions) {
			// Readiness comes from AppLovin's own preload state, not from whether the fetch future
			// completed.
			boolean isAdReadyToDisplay = incentivizedAd
					.isAdReadyToDisplay();
			if (isAdReadyToDisplay) {
				// The same listener object fills every listener slot, so reward, playback, display
				// and click callbacks all land in RewardedAdListener.
				incentivizedAd.show(getContextReference().getApp(), listener,
						listener, listener, listener);
			} else {
				display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
				Logger.error("Ad is not ready");
			}

			return display;
		}

	}

	/**
	 * Keeps reward state across one showing: the reward and playback callbacks set flags, and
	 * adHidden turns them into a single reward result.
	 */
	private final class RewardedAdListener implements AppLovinAdClickListener,
			AppLovinAdDisplayListener, AppLovinAdLoadListener,
			AppLovinAdRewardListener, AppLovinAdVideoPlaybackListener {

		RewardedCachedAd cachedAd;
		/**
		 * Set by userRewardVerified and cleared in adHidden.
		 */
		boolean rewardVerified = false;
		/**
		 * Holds fullyWatched from the most recent playback end.
		 */
		boolean videoEnded = false;

		RewardedAdListener(RewardedCachedAd cachedAd) {
			this.cachedAd = cachedAd;
		}

		@Override
		public void adClicked(AppLovinAd ad) {
			cachedAd.display.clickEventStream.sendEvent(true);
		}

		@Override
		public void adDisplayed(AppLovinAd ad) {
			String zoneId = ad.getZoneId();
			if (!TextUtils.isEmpty(zoneId)) {
				Logger.debug("Showing Applovin rewarded video with custom placement ID: " + zoneId);
			}
			cachedAd.display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
		}

		@Override
		public void adHidden(AppLovinAd ad) {
			// A reward is granted only when the server verified it and the video was fully watched.
			// Either event alone gives false.
			if (rewardVerified && videoEnded) {
				cachedAd.display.rewardListener.set(true);
			} else {
				cachedAd.display.rewardListener.set(false);
			}
			// Both flags are cleared so a second showing of the same cached ad starts with no
			// credit; e.g. verified but only half watched gives false, and neither flag carries
			// over.
			rewardVerified = false;
			videoEnded = false;
			cachedAd.display.closeListener.set(true);
		}

		@Override
		public void adReceived(AppLovinAd ad) {
			// Only the cached ad is wrapped; the loaded ad stays inside incentivizedAd, which show
			// checks.
			cachedAd.future.set(new DisplayableFetchResult(cachedAd));
		}

		@Override
		public void failedToReceiveAd(int errorCode) {
			cachedAd.future.set(new DisplayableFetchResult(new FetchFailure (
					RequestFailure.NO_FILL, "No ads available from Applovin")));
		}

		@Override
		public void userDeclinedToViewAd(AppLovinAd ad) {

		}

		@Override
		public void userOverQuota(AppLovinAd ad, Map<String, String> map) {

		}

		@Override
		public void userRewardVerified(AppLovinAd ad, Map<String, String> map) {
			rewardVerified = true;
		}

		@Override
		public void userRewardRejected(AppLovinAd ad, Map<String, String> map) {
			// A rejection reports false at once; the later adHidden reports again from the flags,
			// and since rewardVerified stays false that report is also false.
			cachedAd.display.rewardListener.set(false);
		}

		@Override
		public void validationRequestFailed(AppLovinAd ad, int responseCode) {

		}

		@Override
		public void videoPlaybackBegan(AppLovinAd ad) {

		}

		@Override
		public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
			// A partial view leaves this false, so adHidden grants no reward even after
			// verification.
			videoEnded = fullyWatched;
		}
	}
	// ==============================================================================

	// ==============================================================================
	// Banner Ad
	// ==============================================================================
	final class BannerCachedAd implements CachedAd {

		/**
		 * Set on the UI thread by the constructor's runnable; stays null when there is no
		 * activity.
		 */
		AppLovinAdView adView;
		/**
		 * Assigned by performNetworkFetch right after construction, before the listener is made.
		 */
		AdDisplay display;
		BannerAdListener listener;
		SettableFuture<DisplayableFetchResult> future;

		/**
		 * The view is built asynchronously, so the constructor returns before adView is set.
		 */
		private BannerCachedAd(final String placementId) {
			uiThreadExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					Activity activity = getContextReference().activity;

					if (activity != null) {
						// performNetworkFetch rejects empty placements before constructing this,
						// so on that path the placement branch is taken.
						if (TextUtils.isEmpty(placementId)) {
							adView = new AppLovinAdView(sdk,
									AppLovinAdSize.BANNER,
									activity);
						} else {
							Logger.debug("Requesting Applovin banner with placement ID: " + placementId);
							adView = new AppLovinAdView(sdk,
									AppLovinAdSize.BANNER, placementId, activity);
						}
						adView.setAutoDestroy(false); // FB destroy the banner themselves
					} else {
						Logger.debug("No activity for requesting an AppLovin Ad");
					}
				}
			});

		}

		@Override
		public void setExpiryListener(ExpiryListener expiryListener) {

		}

		@Override
		public AdDisplay show(MediationRequest request, MediationResult result, DisplayOptions displayOptions) {
			// show starts nothing; BannerAdListener pushes banner display events as ads load, so
			// this returns the same AdDisplay.
			return display;
		}
	}

	/**
	 * Connects a banner view's callbacks to its cached banner's future and to the shared display.
	 */
	final class BannerAdListener implements
			AppLovinAdClickListener,
			AppLovinAdDisplayListener,
			AppLovinAdLoadListener {

		private BannerCachedAd cachedBanner;
		private final AppLovinAdView adView;
		private AppLovinBanner bannerWrapper;
		AdDisplay display;

		BannerAdListener(BannerCachedAd cachedBanner, AppLovinAdView adView, AdDisplay display) {
			this.cachedBanner = cachedBanner;
			this.adView = adView;
			this.display = display;
		}

		@Override
		public void adClicked(AppLovinAd appLovinAd) {
			display.clickEventStream.sendEvent(true);
		}

		@Override
		public void adDisplayed(AppLovinAd appLovinAd) {

		}

		@Override
		public void adHidden(AppLovinAd appLovinAd) {

		}

		@Override
		public void adReceived(AppLovinAd appLovinAd) {
			// The fetch future completes before the display event is sent.
			cachedBanner.future.set(new DisplayableFetchResult(cachedBanner));

			// The wrapper is made once, for the first received ad; later ads reuse it, since the
			// adView can only be added to one container.
			if (bannerWrapper == null) {
				bannerWrapper = new AppLovinBanner(adView);
			}
			// A new DisplayResult is sent for each received ad, each carrying the same wrapper.
			DisplayResult displayResult = new DisplayResult(bannerWrapper);
			display.displayEventStream.sendEvent(displayResult);
		}

		@Override
		public void failedToReceiveAd(int errorCode) {
			// Maps AppLovin error codes to request failures
			RequestFailure type;
			// For example -300 or 204 gives NO_FILL, -6 gives CONFIGURATION_ERROR, and any
			// unlisted code such as -1 gives UNKNOWN.
			if (errorCode == -300 || errorCode == 204) {
				type = RequestFailure.NO_FILL;
			} else if (errorCode == -500 ||
					errorCode == -400 ||
					errorCode == -102) {
				type = RequestFailure.REMOTE_ERROR;
			} else if (errorCode == -6) {
				type = RequestFailure.CONFIGURATION_ERROR;
			} else if (errorCode == -103) {
				type = RequestFailure.NETWORK_ERROR;
			} else {
				type = RequestFailure.UNKNOWN;
			}

			// A failure is reported to both the fetch future and the display stream, using the
			// failure's name as the message.
			cachedBanner.future.set(new DisplayableFetchResult(new FetchFailure (type
					, "Banner failed to load")));
			DisplayResult displayResult = new DisplayResult(new DisplayResult.ErrorInfo(
					DisplayResult.ErrorType.REQUEST_ERROR,
					type.toString(),
					type));
			display.displayEventStream.sendEvent(displayResult);
		}
	}


	/**
	 * Wrapper for Applovin banner
	 */
	public final class AppLovinBanner implements BannerWrapper {

		/**
		 * Nulled by destroyBanner, after which the size getters see no view.
		 */
		public AppLovinAdView adView;
		/**
		 * Holds adView as its only child and is what getRealBannerView hands out.
		 */
		private BannerFrameLayout container;

		private AppLovinBanner(AppLovinAdView view) {
			adView = view;
			// The container uses adView's context, the activity the view was created with.
			container = new BannerFrameLayout(adView.getContext());
			container.addView(adView);
		}

		@Override
		public int getAdHeight() {
			// The ad size height is in dp and is converted to pixels; after destroyBanner the
			// height is 0 before conversion.
			int height = adView != null ? adView.getSize().getHeight() : 0;
			return DensityUtils.dpToPx(getContextReference().getApp(), height);
		}

		@Override
		public int getAdWidth() {
			int w = adView != null ? adView.getSize().getWidth() : 0;
			//First, try to retrieve the ad width from the adView size
			if (w > 0) {
				return DensityUtils.dpToPx(getContextReference().getApp(), w);
			}

			//Then, try to retrieve the ad width from the container width
			int measuredWidth = container.getMeasuredWidth();
			if (measuredWidth > 0) {
				// The measured width is already in pixels, so it is returned without conversion.
				return measuredWidth;
			}
			//Otherwise, fallback to previous number (which could be 0)
			return w;
		}

		@Override
		public View getRealBannerView() {
			return container;
		}

		@Override
		public boolean destroyBanner(boolean destroyed) {
			// The null guard means repeated calls destroy the view only once.
			if (null != adView) {
				adView.destroy();
				adView = null;
			}

			// Returns the argument unchanged rather than anything about its own work.
			return destroyed;
		}

		@Override
		public void setSizeChangeListener(BannerWrapper.OnSizeChangeListener sizeChangeListener) {
		}

		@Override
		public boolean isUsingFullWidth() {
			// The banner keeps its ad size and is not stretched to the full width.
			return false;
		}
	}

	private static final class BannerFrameLayout extends FrameLayout {

		/**
		 * Shared by all instances and overwritten on each measure.
		 */
		private static Point screenSize = new Point();

		public BannerFrameLayout(Context context) {
			super(context);
			// setLayoutDirection exists from API 17 on; the container is forced to left-to-right
			// there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				setLayoutDirection(LAYOUT_DIRECTION_LTR);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Only the sizes are kept; the parent's measure modes are discarded.
			int changedWidthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
			int changedHeightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);

			Context context = ContextUtils.getAppContext();
			WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = manager.getDefaultDisplay();

			display.getSize(screenSize);

			// For example a parent offering 1440 px on a 1080 px screen gives AT_MOST 1080, and a
			// parent offering 720 gives AT_MOST 720; both specs are AT_MOST even when the parent
			// passed EXACTLY.
			int finalWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
					Math.min(screenSize.x, changedWidthSpecSize), MeasureSpec.AT_MOST);
			int finalHeightMeasureSpec = MeasureSpec.makeMeasureSpec(changedHeightSpecSize, MeasureSpec.AT_MOST);

			super.onMeasure(finalWidthMeasureSpec, finalHeightMeasureSpec);
		}

		@Override
		protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {

			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) super.generateLayoutParams(p);
			// When a child's params go through this method, its gravity is forced to center inside
			// the container.
			params.gravity = Gravity.CENTER;
			return params;

		}
	}

	// ==============================================================================

	@Override
	public final boolean isOnBoard() {
		// A class-name check, so the adapter can report AppLovin as absent without touching its
		// classes.
		return DensityUtils.isClassAvailable("com.applovin.sdk.AppLovinSdk");
	}

	@Override
	public final boolean onBackPressed() {
		return false;
	}

	@Override
	public final Network getNetwork() {
		return Network.APPLOVIN;
	}

	@Override
	public final String getMarketingVersion() {
		return sdkVersion;
	}

	@Override
	public final EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
		// Fixed whatever the configuration, and a new set on each call, unlike the configured set.
		return EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED,
				Constants.AdType.BANNER);
	}

	@Override
	public final EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
		return configuredAdTypes;
	}

	@Override
	public final boolean areCredentialsAvailable() {
		// Only the sdk_key entry decides whether credentials are present.
		return !isConfigEmpty("sdk_key");
	}

	@NonNull
	@Override
	public final List<String> getCredentialsInfo() {
		return Collections.singletonList("SDK key: " + getConfiguration()
				.getValue("sdk_key"));
	}

	@Override
	public final List<String> getPermissions() {
		return Arrays.asList("android.permission.ACCESS_NETWORK_STATE",
				"android.permission.INTERNET");
	}

	@Override
	public final List<String> getActivities() {
		return Collections.singletonList("com.applovin.adview.AppLovinInterstitialActivity");
	}

	@Override
	public final int getIconResource() {
		return R.drawable.fb_ic_network_applovin;
	}

	@Override
	public final void setGdprConsent(int gdprConsent) {
		Logger.debug(String.format(Locale.ENGLISH, "AppLovin applovinSdk v%s called with gdprConsent = %s", getMarketingVersion(), gdprConsent));
		if (gdprSupported == null) {
			gdprSupported = new AtomicBoolean(false);
			// If the marketing version matches VERSION_PATTERN, its first group is parsed and
			// support needs it to be 8 or more; a version that does not match leaves support
			// false.
			Matcher matcher = DensityUtils.VERSION_PATTERN.matcher(getMarketingVersion());
			boolean found = matcher.matches();
			if (found) {
				int vNumber = Integer.parseInt(matcher.group(1));
				gdprSupported.set(vNumber >= 8);
			}
		}
		boolean supported = gdprSupported.get();
		if (supported) {
			Context context = getContextReference().getApp();
			if (context != null) {
				// Only 0 and 1 are passed on; any other value makes no call to AppLovin.
				switch (gdprConsent) {
					case 0:
						AppLovinPrivacySettings.setHasUserConsent(false, context);
						break;
					case 1:
						AppLovinPrivacySettings.setHasUserConsent(true, context);
						break;
				}
			} else {
				Logger.warn("There was no `context`, not calling AppLovin for gdpr consent = " + gdprConsent);
			}
		} else {
			Logger.warn(String.format(Locale.ENGLISH, "This version of AppLovin applovinSdk - v%s - is not supporting GDPR yet.\nPlease update to 8.+", getMarketingVersion()));
		}
	}

	@Override
	public final void onInit() throws ConfigurationError {

		// A missing key fails init before the placements are looked at.
		if (TextUtils.isEmpty(getConfiguration().getValue("sdk_key"))) {
			throw new ConfigurationError("Applovin applovinSdk key is missing. Applovin applovinSdk will not start.");
		}
		AdTypeAvailability adTypes = getConfiguration().adTypeAvailability;
		// Init fails when this check fails; otherwise each type without its own placement is
		// dropped from configuredAdTypes.
		if (!adTypes.hasPlacementFor(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL, Constants.AdType.BANNER)) {
			throw new ConfigurationError("No placements for Applovin");
		} else {
			if (!adTypes.hasPlacementFor(Constants.AdType.INTERSTITIAL)) {
				configuredAdTypes.remove(Constants.AdType.INTERSTITIAL);
			}
			if (!adTypes.hasPlacementFor(Constants.AdType.REWARDED)) {
				configuredAdTypes.remove(Constants.AdType.REWARDED);
			}
			if (!adTypes.hasPlacementFor(Constants.AdType.BANNER)) {
				configuredAdTypes.remove(Constants.AdType.BANNER);
			}
		}
	}

	@Override
	protected final void onStart() {
		AppLovinSdkSettings appLovinSdkSettings = new AppLovinSdkSettings();
		// AppLovin's verbose logging follows whether the mediation Logger is enabled.
		appLovinSdkSettings.setVerboseLogging(Logger.isEnabled());

		// Replaces the static sdk; every cached ad built afterwards uses this instance.
		sdk = AppLovinSdk
				.getInstance(getConfiguration().getValue("sdk_key"),
						appLovinSdkSettings, getContextReference().getApp());

		// Both identifying strings are set before initializeSdk.
		sdk.setPluginVersion("HeyZapBanner-1.0");
		sdk.setMediationProvider("heyzap");
		sdk.initializeSdk();
	}

	@Override
	protected final SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
		// Returned right away and completed later by listener callbacks, or here for early
		// failures.
		final SettableFuture<DisplayableFetchResult> future = SettableFuture.create();

		String customPlacement = fetchOptions.getCustomPlacementId();
		// An empty placement fails with CONFIGURATION_ERROR before any ad object is created, for
		// every ad type.
		if (TextUtils.isEmpty(customPlacement)) {
			future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No placement found.")));
			return future;
		}

		switch (fetchOptions.getAdType()) {
			case BANNER:
				// The constructor only queues view creation on the UI executor.
				final BannerCachedAd cachedBanner = new BannerCachedAd(customPlacement);
				cachedBanner.future = future;
				cachedBanner.display = AdDisplay.newBuilder().build();
				// Queued after the constructor's runnable; if that one found no activity, adView
				// is still null here and the fetch fails with UNKNOWN.
				uiThreadExecutorService.execute(new Runnable() {
					@Override
					public void run() {
						// Attach the listener to the created banner view and load it
						AppLovinAdView adView = cachedBanner.adView;
						if (adView != null) {
							cachedBanner.listener = new BannerAdListener(cachedBanner, adView, cachedBanner.display);
							adView.setAdLoadListener(cachedBanner.listener);
							adView.setAdClickListener(cachedBanner.listener);
							adView.setAdDisplayListener(cachedBanner.listener);
							adView.loadNextAd();
						} else {
							future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.UNKNOWN,
									"No banner view available")));
						}
					}
				});

				break;
			case INTERSTITIAL:
				// The dialog is built now and the ad is loaded by zone ID, with the cached ad's
				// listener receiving the result.
				InterstitialCachedAd cachedAd = new InterstitialCachedAd();
				cachedAd.future = future;
				sdk.getAdService().loadNextAdForZoneId(
						customPlacement, cachedAd.listener);
				break;

			case REWARDED:
				RewardedCachedAd rewardedCachedAd = new RewardedCachedAd();
				rewardedCachedAd.future = future;
				// A new incentivized ad is created for each fetch and preloaded, and its load
				// callbacks complete the future.
				rewardedCachedAd.incentivizedAd = AppLovinIncentivizedInterstitial.create(customPlacement, sdk);
				rewardedCachedAd.incentivizedAd.preload(rewardedCachedAd.listener);
				break;
			default:
				// Any other ad type fails at once with INTERNAL.
				future.set(new DisplayableFetchResult(new FetchFailure (RequestFailure.INTERNAL, "Unsupported Creative Type")));
				break;
		}

		return future;
	}
}
