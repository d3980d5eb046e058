/*
 * Carries ad lifecycle events from producers to subscribers over one EventStream.
 * postDisplayResult wraps a DisplayResult in a DisplayEvent marked as an error and sends it, and
 * subscribe registers a listener that receives each event on its own executor. Listeners tell
 * events apart by getEventType, where 0 is load, 1 is display and 2 is dismiss, and then cast to
 * the subclass, as BannerEventHandler does.
 */
package com.fyber.fairbid.mediation.handler;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.concurrency.EventFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.Placement;

import java.util.concurrent.Executor;

public final class AdEventHub {
	public final EventStream<AdEvent> events = EventStream.create();

	public final void postDisplayResult(@NonNull Constants.AdType adType,
			int placementId, @NonNull DisplayResult result) {
		final DisplayEvent displayEvent = new DisplayEvent(adType, placementId, result);
		events.sendEvent(displayEvent);
	}

	public final void subscribe(@NonNull EventStream.EventListener<AdEvent> listener, @NonNull Executor executor) {
		events.addListener(listener, executor);
	}

	public static abstract class AdEvent {
		final Constants.AdType adType;
		final int placementId;


		AdEvent(Constants.AdType adType, int placementId) {
			this.adType = adType;
			this.placementId = placementId;
		}

		public abstract int getEventType();
	}

	public static final class LoadEvent extends AdEvent {

		/**
		 * True only when the two-argument constructor built the event, in which case future is
		 * null.
		 */
		final boolean hasNoFuture;
		final EventFuture<Placement> future;

		public LoadEvent(Constants.AdType adType,
		                 int placementId, EventFuture<Placement> future) {
			super(adType, placementId);
			this.future = future;
			this.hasNoFuture = false;
		}

		public LoadEvent(Constants.AdType adType, int placementId) {
			super(adType, placementId);
			this.future = null;
			this.hasNoFuture = true;
		}

		@Override
		public final int getEventType() {
			return 0;
		}
	}

	public static final class DisplayEvent extends AdEvent {

		final DisplayResult displayResult;
		final AdDisplay adDisplay;
		final MediationRequest request;
		final Placement placement;
		/**
		 * Picks the variant. When true, only displayResult is set. When false, placement,
		 * adDisplay and request are set and displayResult is null. Listeners must check it before
		 * reading those fields.
		 */
		final boolean isError;

		DisplayEvent(Constants.AdType adType, int placementId,
				DisplayResult displayResult) {
			super(adType, placementId);
			this.displayResult = displayResult;
			this.adDisplay = null;
			this.request = null;
			this.placement = null;
			this.isError = true;
		}

		public DisplayEvent(@NonNull Placement placement,
				@NonNull AdDisplay adDisplay,
				@NonNull MediationRequest request) {
			// Type and id are read from the placement's info, so they always match the placement
			// carried.
			super(placement.placementInfo.adType,
					placement.placementInfo.placementId);
			this.placement = placement;
			this.adDisplay = adDisplay;
			this.request = request;
			this.displayResult = null;
			this.isError = false;
		}

		@Override
		public final int getEventType() {
			return 1;
		}
	}

	public static final class DismissEvent extends AdEvent {

		public DismissEvent(Constants.AdType adType, int placementId) {
			super(adType, placementId);
		}

		@Override
		public final int getEventType() {
			return 2;
		}

	}
}
