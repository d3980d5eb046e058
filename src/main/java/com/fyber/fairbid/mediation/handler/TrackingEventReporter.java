/*
 * Listens for ad events and, for each display event that is not an error on a placement with
 * tracking enabled, attaches listeners to that display's futures and streams. A successful display
 * sends a show-success analytics event, unless the request suppresses it, and fires the impression
 * URL. A failed display sends a timeout or error analytics event. Clicks fire the click URL: every
 * successful click for banners, only the first for other ad types. A granted reward on a rewarded
 * ad posts a JSON completion payload. Callbacks and HTTP requests all run on the executor given to
 * the constructor.
 */
package com.fyber.fairbid.mediation.handler;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.rewarded.RewardedOptions;
import com.fyber.fairbid.callbacks.rewarded.CompletionPayload;
import com.fyber.fairbid.common.concurrency.FutureUtils;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.http.data.JsonRequestBody;
import com.fyber.fairbid.http.HttpClient;
import com.fyber.fairbid.http.HttpRequest;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.DensityUtils;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.TrackingUrls;
import com.fyber.fairbid.mediation.analytics.MediationAnalytics;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.Placement;
import com.fyber.inneractive.sdk.network.SdkEvent;

import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class TrackingEventReporter implements EventStream.EventListener<AdEventHub.AdEvent> {

    @Override
    public final void onEvent(@NonNull AdEventHub.AdEvent event) {
        // Only events of type 1 go further, and they are then cast to a display event, so any
        // other type returns before the cast.
        if (event.getEventType() !=  1) {
            return;
        }
        AdEventHub.DisplayEvent displayEvent = (AdEventHub.DisplayEvent) event;
        // Error display events return before any listener is attached, so nothing at all is
        // reported for them.
        if (displayEvent.isError) {
            return;
        }
        final Placement placement = displayEvent.placement;
        AdDisplay adDisplay = displayEvent.adDisplay;
        final MediationRequest request = displayEvent.request;
        // With tracking disabled, no analytics events and no tracking URLs are sent for this
        // display.
        if (!placement.isTrackingEnabled()) {
            return;
        }
        // These values are captured as finals because the callbacks below read them later, after
        // onEvent has returned.
        final Constants.AdType adType = placement.placementConfig.adType;
        final TrackingUrls trackingUrls = placement.networkModel.getTrackingUrls();
        final String impressionUrl = trackingUrls.impressionUrl;

        adDisplay.adDisplayedListener.addResultListener(new SettableFuture.FutureCallback<Boolean>() {
            @Override
            public final void onComplete(Boolean result, Throwable throwable) {
                Logger.debug("TrackingEventReporter - result: " + result);
                // Only a result identical to Boolean.TRUE is handled; a false or null result
                // reports nothing from this callback.
                if (result == Boolean.TRUE) {
                    // The suppress flag skips only the analytics event; the impression URL below
                    // is still fired.
                    if (!request.suppressShowEvent) {
                        reportEvent(ShowOutcome.SUCCESS, placement, null);
                    }
                    if (!TextUtils.isEmpty(impressionUrl)) {
                        Logger.automation("Reporting 'impression': " + impressionUrl);
                        HttpRequest impressionRequest =
                                HttpClient.newRequest(impressionUrl)
                                        .build();
                        // The request is handed to the executor and its outcome is not awaited or
                        // checked here.
                        executor.submit(impressionRequest);

                    } else {
                        Logger.debug("TrackingEventReporter - impression not being tracked "
                                + "for successfully shown ad because impression URL was not found");
                    }
                }
            }
        }, executor);

        adDisplay.displayEventStream.addListener(new EventStream.EventListener<DisplayResult>() {
            @Override
            public final void onEvent(DisplayResult result) {
                Logger.debug("TrackingEventReporter - DisplayResult: " + result);
                // Only failures are handled here; the success case is reported by the displayed
                // listener above.
                if (!result.isSuccess) {
                    DisplayResult.ErrorInfo error = result.errorInfo;
                    // A missing error info is treated as a generic error, which carries the
                    // result's message.
                    if (error != null && error.type == DisplayResult.ErrorType.TIMEOUT) {
                        reportEvent(ShowOutcome.TIMEOUT, placement, null);
                    } else {
                        String message = result.getErrorMessage();
                        reportEvent(ShowOutcome.ERROR, placement, message);
                    }
                }
            }
        }, executor);

        final String clickUrl = trackingUrls.clickUrl;
        if (!TextUtils.isEmpty(clickUrl)) {
            // Banners stay on screen and can be clicked repeatedly, so the whole click stream is
            // followed and each true value fires the click URL again.
            if (adType == Constants.AdType.BANNER) {
                adDisplay.clickEventStream.addListener(new EventStream.EventListener<Boolean>() {
                    @Override
                    public final void onEvent(Boolean success) {
                        if (success == Boolean.TRUE) {
                            reportClick(clickUrl);
                        } else {
                            Logger.debug("TrackingEventReporter - Click callback not successful");
                        }
                    }
                }, executor);
            } else {
                // Other ad types report only the first click; a non-null exception means that
                // first click future failed, and nothing is sent.
                adDisplay.clickEventStream.getFirstEventFuture().addListener(
                        new FutureUtils.ResultListener<Boolean>(adDisplay.clickEventStream.getFirstEventFuture()) {
                            @Override
                            public final void onResult(Boolean success, Exception e) {
                                if (e == null) {
                                    reportClick(clickUrl);
                                } else {
                                    Logger.debug("TrackingEventReporter - Click callback not successful - " + e);
                                }
                            }
                        }, executor);
            }
        }

        final String completionUrl = trackingUrls.completionUrl;
        // Completion is tracked only when both a completion URL exists and the ad type is
        // rewarded.
        if (!TextUtils.isEmpty(completionUrl) && adType == Constants.AdType.REWARDED) {
            adDisplay.rewardListener.addListener(
                    new FutureUtils.ResultListener<Boolean>(adDisplay.rewardListener) {
                        @Override
                        public final void onResult(Boolean success, Exception e) {
                            if (success == Boolean.TRUE) {
                                RewardedOptions rewardedOptions = request.rewardedOptions;

                                // The payload combines the request's rewarded options with the
                                // completion URL and is sent as a JSON body.
                                CompletionPayload notifier = CompletionPayload.create()
                                        .withRewardedOptions(rewardedOptions)
                                        .withUrl(completionUrl);
                                Logger.automation("Reporting 'completion': " + completionUrl);
                                HttpRequest completionRequest =
                                        HttpClient.newRequest(completionUrl)
                                                .withBody(new JsonRequestBody(notifier.payload))
                                                .build();
                                executor.submit(completionRequest);
                            } else {
                                Logger.debug("TrackingEventReporter - Completion callback not successful - " + e);
                            }
                        }
                    }, executor);
        }
    }

    /**
     * Shared by every listener registration and every tracking HTTP request in this class.
     */
    final ExecutorService executor;
    private final MediationAnalytics eventParamsProvider;
    private final DensityUtils.ParamsFactory config;

    public TrackingEventReporter(
            ExecutorService executor, MediationAnalytics eventParamsProvider, final DensityUtils.ParamsFactory config
    ) {
        this.executor = executor;
        this.eventParamsProvider = eventParamsProvider;
        this.config = config;
    }

    /**
     * Elapsed times are derived from the placement's stored timestamps, for example now 10000 and
     * displayTimestamp 7500 give ttDisplay 2500 ms. Both times are passed to the same parameter
     * builder for every outcome.
     */
    final void reportEvent(@NonNull int event, @NonNull Placement placement, @Nullable String errorMessage) {
        long now = System.currentTimeMillis();
        long clickTs = placement.clickTimestamp;
        long ttDisplay = now - placement.displayTimestamp;
        // No check is made that a click happened; with clickTimestamp 0, ttClick equals the
        // current epoch time in milliseconds.
        long ttClick = now - clickTs;
        switch (event) {
            case ShowOutcome.SUCCESS:
                Map<String, Object> successParams = eventParamsProvider.buildAdParams(placement, ttDisplay, ttClick);
                MediationAnalytics.Reporter.sendEvent(
                        SdkEvent.FAIRBID_SHOW_SUCCESS, successParams, null);
                break;
            case ShowOutcome.ERROR:
                Map<String, Object> errorParams = eventParamsProvider.buildAdParams(placement, ttDisplay, ttClick);
                // Only the error outcome adds a message, and that message may be null.
                errorParams.put("error_message", errorMessage);
                MediationAnalytics.Reporter.sendEvent(
                        SdkEvent.FAIRBID_SHOW_FAIL_ERROR, errorParams, null);
                break;
            case ShowOutcome.TIMEOUT:
                Map<String, Object> timeoutParams = eventParamsProvider.buildAdParams(placement, ttDisplay, ttClick);
                MediationAnalytics.Reporter.sendEvent(
                        SdkEvent.FAIRBID_SHOW_FAIL_TIMEOUT, timeoutParams, null);
                break;
            // Any code other than the three outcomes sends no event.
            default:
                break;
        }
    }

    /**
     * Builds a request with no body and submits it to the executor without waiting for its result.
     */
    private void reportClick(String clickUrl) {
        Logger.automation("Reporting 'click': " + clickUrl);
        HttpRequest clickRequest = HttpClient.newRequest(clickUrl).build();
        executor.submit(clickRequest);
    }

    // Outcomes of an ad show that are sent to analytics.
    static final class ShowOutcome {
        /**
         * These int codes are the case labels that reportEvent switches on.
         */
        public static final int SUCCESS = 1;
        public static final int ERROR = 2;
        public static final int TIMEOUT = 3;
        private static final int[] VALUES = new int[]{SUCCESS, ERROR, TIMEOUT};

        public static int[] values() {
            // A copy is returned so callers cannot change the shared array.
            return VALUES.clone();
        }

        protected ShowOutcome() {
        }
    }
}
