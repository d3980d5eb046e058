/*
 * Maps fullscreen ad callbacks onto an AdDisplay. The first impression reports SUCCESS, clicks go
 * to the click stream, and on rewarded ads video completion sets the reward to true. Dismissal
 * resolves a still-pending reward as false and sets the close listener. Browser, external app,
 * error, player and progress callbacks are ignored.
 */
package com.fyber.fairbid.inneractive;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;
import com.fyber.inneractive.sdk.external.VideoContentListener;

import java.util.concurrent.atomic.AtomicBoolean;

public final class InneractiveFullscreenEventsListener implements
        InneractiveFullscreenAdEventsListener, VideoContentListener {

    private final AdDisplay display;
    private final ContextReference contextRef;
    private final boolean rewarded;
    /**
     * compareAndSet lets only the first impression send SUCCESS, even when impressions repeat or
     * arrive on several threads.
     */
    private AtomicBoolean impressionSent = new AtomicBoolean(false);

    public InneractiveFullscreenEventsListener(@NonNull ContextReference contextReference,
                                               @NonNull AdDisplay display, boolean rewarded) {
        this.contextRef = contextReference;
        this.display = display;
        this.rewarded = rewarded;
    }

    @Override
    public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {
        if (impressionSent.compareAndSet(false, true)) {
            display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }
    }

    @Override
    public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
        display.clickEventStream.sendEvent(true);
    }

    @Override
    public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {

    }

    @Override
    public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {

    }

    @Override
    public void onAdEnteredErrorState(InneractiveAdSpot inneractiveAdSpot, InneractiveUnitController.AdDisplayError adDisplayError) {
    }

    @Override
    public void onAdDismissed(InneractiveAdSpot inneractiveAdSpot) {
        //If no reward was granted by the time the ad is dismissed,
        //the reward is reported as not granted
        if (rewarded && !display.rewardListener.isDone()) {
            display.rewardListener.set(false);
        }
        // The close is set on every dismissal, rewarded or not.
        display.closeListener.set(true);
    }

    @Override
    public void onCompleted() {
        if (rewarded) {
            // Only rewarded ads set the reward here; non-rewarded ones ignore completion.
            display.rewardListener.set(true);
        }
    }

    @Override
    public void onPlayerError() {

    }


    @Override
    public void onProgress(int i, int i1) {

    }
}
