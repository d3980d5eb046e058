/*
 * Builds parameter maps for mediation analytics events and sends them as SDK events. The builders
 * stack: buildSessionParams starts a new HashMap with the session id and a timestamp,
 * buildRequestParams adds the mediation request's identifiers, and buildPlacementParams,
 * buildPmnParams and buildRequestAdParams add placement, network or refresh data on top. Each
 * report method fills one such map, adds its own keys and hands it to Reporter.sendEvent,
 * sometimes with a PmnResult built from auction response headers as the event's source. Every
 * builder call returns a new map, so callers can add keys to it without affecting other events.
 */
package com.fyber.fairbid.mediation.analytics;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.auction.AuctionRequestResponseHandler;
import com.fyber.fairbid.auction.AuctionResponse;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.DensityUtils;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.PmnResult;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.net.UrlBuilder;
import com.fyber.fairbid.sdk.placements.NetworkFetch;
import com.fyber.fairbid.sdk.placements.Placement;
import com.fyber.inneractive.sdk.config.enums.UnitDisplayType;
import com.fyber.inneractive.sdk.network.ResponseHeader;
import com.fyber.inneractive.sdk.network.SdkEvent;
import com.fyber.inneractive.sdk.network.events.EventParams;
import com.fyber.inneractive.sdk.network.events.EventReport;
import com.fyber.inneractive.sdk.response.AdContent;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class MediationAnalytics
{
	/**
	 * Created on first use by getInstance and reused by every later call.
	 */
	private static MediationAnalytics instance;
	private final Reporter reporter;
	private final DensityUtils.ParamsFactory factory;

	private MediationAnalytics(Reporter reporter, DensityUtils.ParamsFactory factory)
	{
		this.reporter = reporter;
		this.factory = factory;
	}

	/**
	 * Synchronized so that two threads making the first call at the same time cannot each create
	 * an instance; no other code writes the field.
	 */
	public static synchronized MediationAnalytics getInstance()
	{
		if (instance == null) {
			instance = new MediationAnalytics(new Reporter(), new DensityUtils.ParamsFactory());
		}
		return instance;
	}

	public static void reportAuctionParseFailure(AuctionRequestResponseHandler responseHandler, String message, @NonNull Placement placement)
	{
		// The source is built from the handler's headers alone and is null when they are absent,
		// in which case the event is sent without one.
		PmnResult result = parseResponse(responseHandler);
		Map<String, Object> params = buildRequestParams(placement.request);
		params.put("message", message);
		params.put("ad_unit_id", Integer.toString(placement.getId()));

		Reporter.sendEvent(SdkEvent.FAIRBID_AUCTION_RESPONSE_PARSING_FAILED, params, result);
	}

	public static void reportAuctionTimeout(AuctionRequestResponseHandler responseHandler, @NonNull Placement placement)
	{
		PmnResult result = parseResponse(responseHandler);
		Map<String, Object> params = buildRequestParams(placement.request);
		params.put("ad_unit_id", Integer.toString(placement.getId()));
		Reporter.sendEvent(SdkEvent.FAIRBID_AUCTION_TIMEOUT, params, result);
	}

	public static void reportAuctionFillDiscarded(String discardedNetworkName, AuctionResponse response)
	{
		PmnResult result = null;
		// Without a response the event goes out with no source; with one, the string form of the
		// body is passed into the source next to its headers.
		if (response != null) {
			result = createPmnResult(response.headers, response.body.toString());
		}
		// Only session-level keys are sent, since this method receives no request or placement.
		Map<String, Object> params = buildSessionParams();
		params.put("discarded_network_name", discardedNetworkName);

		Reporter.sendEvent(SdkEvent.FAIRBID_AUCTION_FILL_DISCARDED, params, result);
	}

	public static void reportEvent(SdkEvent event, Map<String, Object> params, AdContent pmnResult)
	{
		Reporter.sendEvent(event, params, pmnResult);
	}

	public static void reportEventWithoutSource(SdkEvent event, Map<String, Object> params)
	{
		Reporter.sendEvent(event, params, null);
	}

	public static void reportShowAttempt(@NonNull Constants.AdType adType, int placementId, @Nullable Placement placement)
	{
		String placementType = adType.getPlacementType().name().toLowerCase(Locale.ENGLISH);
		Map<String, Object> sessionParams = buildSessionParams();
		sessionParams.put("placement_type", placementType);
		sessionParams.put("placement_id", Integer.toString(placementId));

		Map<String, Object> params;
		// With a placement, the event carries the request params of placement.request, which hold
		// that request's own placement_type and placement_id; without one, it carries the session
		// map built above from the given ad type and id.
		if (placement != null) {
			params = buildRequestParams(placement.request);
		}
		else {
			params = sessionParams;
		}

		Reporter.sendEvent(SdkEvent.FAIRBID_SHOW_ATTEMPT, params, null);
	}

	public final void reportPmnFailure(@Nullable NetworkAdapter adapter, @NonNull MediationRequest request, @NonNull String failureReason)
	{
		// Passing a null model makes instance_id and ad_unit_id go out as JSON null.
		reportPmnFailureWithModel(null, adapter, request, failureReason);
	}

	public final void reportPmnFailureWithModel(@Nullable NetworkModel networkModel, @Nullable NetworkAdapter adapter, @NonNull MediationRequest request, @NonNull String failureReason)
	{
		Map<String, Object> params = buildPmnParams(networkModel, adapter, request);
		params.put("error_message", failureReason);

		Reporter.sendEvent(SdkEvent.AUCTION_PMN_RESPONSE_FAILURE, params, null);
	}

	public final void reportPmnLoadError(@NonNull NetworkModel networkModel, @NonNull NetworkAdapter adapter, @NonNull MediationRequest request, long latency, @NonNull String errorMessage)
	{
		Map<String, Object> params = buildPmnParams(networkModel, adapter, request);
		params.put("latency", latency);
		params.put("error_message", errorMessage);

		Reporter.sendEvent(SdkEvent.PMN_LOAD_ERROR, params, null);
	}

	public static void reportTpnNoFill(MediationRequest request, NetworkFetch networkFetch, long latency)
	{
		Map<String, Object> params = buildRequestParams(request);
		// putAll overwrites no request key: the TPN map adds instance_id, demand_source,
		// ad_unit_id and demand_source_version, and buildRequestParams sets none of these.
		params.putAll(buildTpnParams(networkFetch));
		params.put("latency", latency);

		Reporter.sendEvent(SdkEvent.FAIRBID_TPN_FETCH_NOFILL, params, null);
	}

	public static void reportTpnTimeout(MediationRequest request, NetworkFetch networkFetch, long latency)
	{
		Map<String, Object> params = buildRequestParams(request);
		params.putAll(buildTpnParams(networkFetch));
		params.put("latency", latency);

		Reporter.sendEvent(SdkEvent.FAIRBID_TPN_FETCH_TIMEOUT, params, null);
	}

	@NonNull
	public static Map<String, Object> buildRequestAdParams(@NonNull MediationRequest request)
	{
		Map<String, Object> params = buildRequestParams(request);
		params.put("refresh_interval", request.refreshInterval);
		return params;
	}

	@NonNull
	public final Map<String, Object> buildAdParams(@NonNull Placement placement, long latency, long age)
	{
		Constants.AdType adType = placement.placementInfo.adType;
		Map<String, Object> params = buildPlacementParams(placement);
		params.put("age", age);
		// Banners omit latency; every other ad type sends it next to age.
		if (adType != Constants.AdType.BANNER) {
			params.put("latency", latency);
		}
		return params;
	}

	@NonNull
	public static Map<String, Object> buildPmnParams(@Nullable NetworkModel adModel, @Nullable NetworkAdapter adapter, @NonNull MediationRequest request)
	{
		Map<String, Object> params = buildRequestParams(request);
		// A missing model or adapter still yields all four keys set to null, which Reporter turns
		// into JSON null, so the event always has the same fields.
		if (adModel != null) {
			params.put("instance_id", adModel.instanceId);
			params.put("ad_unit_id", String.valueOf(adModel.adUnitId));
		}
		else {
			params.put("instance_id", null);
			params.put("ad_unit_id", null);
		}

		if (adapter != null) {
			// Here the suffix is always appended, unlike getDemandSourceName, which adds it only
			// for bidders; a canonical name X becomes X_bidder.
			params.put("demand_source", adapter.getCanonicalName() + "_bidder");
			params.put("demand_source_version", adapter.getMarketingVersion());
		}
		else {
			params.put("demand_source", null);
			params.put("demand_source_version", null);
		}

		return params;
	}

	@NonNull
	public static Map<String, Object> buildPlacementParams(@NonNull Placement placement)
	{
		Map<String, Object> params = buildRequestParams(placement.request);
		// Network keys are added only when the placement has a network result; otherwise the event
		// carries just the request keys and ad_unit_id.
		if (placement.hasNetworkResult()) {
			NetworkResult networkResult = placement.networkResult;
			String instanceId = networkResult.getNetwork().instanceId;
			String demandSource = getDemandSourceName(networkResult);
			String demandSourceVersion = networkResult.getNetworkAdapter().getMarketingVersion();
			params.put("instance_id", instanceId);
			params.put("demand_source", demandSource);
			params.put("demand_source_version", demandSourceVersion);
		}
		params.put("ad_unit_id", Integer.toString(placement.getId()));
		return params;
	}

	@NonNull
	public static Map<String, Object> buildRequestParams(@NonNull MediationRequest request)
	{
		String mediationSessionId = request.mediationSessionId;
		// Lowercased with Locale.ENGLISH so the value is the same whatever language the device
		// uses.
		String placementType = request.adType.getPlacementType().name().toLowerCase(Locale.ENGLISH);
		String placementId = Integer.toString(request.placementId);
		String adRequestId = request.adRequestId;
		Map<String, Object> params = buildSessionParams();
		params.put("mediation_session_id", mediationSessionId);
		params.put("placement_type", placementType);
		params.put("placement_id", placementId);
		params.put("ad_request_id", adRequestId);
		return params;
	}

	@NonNull
	public static Map<String, Object> buildSessionParams()
	{
		Map<String, Object> params = new HashMap<>();
		params.put("sdk_session_id", Constants.getSdkSessionId());
		// Milliseconds times 0.001 gives seconds as a double with the fraction kept; for example,
		// 12345 ms becomes 12.345.
		params.put("unix_timestamp", System.currentTimeMillis() * 0.001d);
		return params;
	}

	@NonNull
	public static Map<String, Object> buildTpnParams(NetworkFetch networkFetch)
	{
		Map<String, Object> params = new HashMap<>();
		// networkFetch, its model and its adapter are dereferenced without checks, so none of them
		// may be null.
		NetworkModel model = networkFetch.model;
		params.put("instance_id", model.instanceId);
		params.put("demand_source", model.name);
		params.put("ad_unit_id", String.valueOf(model.adUnitId));
		params.put("demand_source_version", networkFetch.adapter.getMarketingVersion());
		return params;
	}

	@Nullable
	public static PmnResult parseResponse(@Nullable AuctionRequestResponseHandler responseHandler)
	{
		Map<String, List<String>> headers = null;
		if (responseHandler != null) {
			headers = responseHandler.headers;
		}

		// A null handler and a handler without headers both end here with no result. Headers are
		// flattened by UrlBuilder.flattenHeaders before parsing, and the body is left empty
		// because only headers are used.
		if (headers != null) {
			Map<String, String> flattenedHeaders = UrlBuilder.flattenHeaders(headers);
			return createPmnResult(flattenedHeaders, "");
		}

		return null;
	}

	@NonNull
	private static PmnResult createPmnResult(@NonNull Map<String, String> headers, String body)
	{
		String returnedAdTypeString = headers.get(ResponseHeader.RETURNED_AD_TYPE.key);
		int returnedAdType;
		// A missing or empty ad type header gives 0; any other value must be an integer, or
		// Integer.parseInt throws NumberFormatException out of this method and its reporting
		// caller.
		if (TextUtils.isEmpty(returnedAdTypeString)) {
			returnedAdType = 0;
		}
		else {
			returnedAdType = Integer.parseInt(returnedAdTypeString);
		}

		// Each remaining header is looked up with a fixed fallback, and the display type string is
		// then mapped by UnitDisplayType.fromValue.
		String adNetwork = DensityUtils.getParamOrDefault(headers, ResponseHeader.AD_NETWORK.key, "UNKNOWN");
		String sessionID = DensityUtils.getParamOrDefault(headers, ResponseHeader.SESSION_ID.key, "99999999");
		String contentID = DensityUtils.getParamOrDefault(headers, ResponseHeader.CONTENT_ID.key, "default");

		String adUnitDisplayTypeString = DensityUtils.getParamOrDefault(headers, ResponseHeader.AD_UNIT_DISPLAY_TYPE.key, "default");
		UnitDisplayType adUnitDisplayType = UnitDisplayType.fromValue(adUnitDisplayTypeString);
		return new PmnResult(sessionID, adNetwork, contentID, body, adUnitDisplayType, returnedAdType);
	}

	@NonNull
	public static PmnResult createEmptyPmnResult(@NonNull Constants.AdType adType)
	{
		PmnResult pmnResult = new PmnResult("UNKNOWN");
		// Only banner, interstitial and rewarded set a display type; any other ad type keeps
		// whatever the one-argument constructor left.
		switch (adType) {
			case BANNER:
				pmnResult.displayType = UnitDisplayType.BANNER;
				break;
			case INTERSTITIAL:
				pmnResult.displayType = UnitDisplayType.INTERSTITIAL;
				break;
			case REWARDED:
				pmnResult.displayType = UnitDisplayType.REWARDED;
				break;
		}
		return pmnResult;
	}


	public static String getDemandSourceName(@NonNull NetworkResult result)
	{
		String canonicalName = result.getNetworkAdapter().getCanonicalName();
		// The suffix marks bidder networks: a canonical name X gives X_bidder for a bidder and
		// plain X otherwise.
		if (result.getNetwork().isBidder()) {
			return canonicalName + "_bidder";
		}
		return canonicalName;
	}

	/**
	 * Turns a parameter map into an EventReport and sends it. sendEvent is static, so sending does
	 * not need the instance held by MediationAnalytics.
	 */
	public static final class Reporter
	{
		Reporter()
		{
		}

		public static void sendEvent(SdkEvent analyticsEvent, Map<String, Object> params, AdContent pmnResult)
		{
			EventReport eventBuilder = new EventReport(analyticsEvent, null, pmnResult);
			EventParams paramsBuilder = new EventParams();
			// Null values are replaced by JSONObject.NULL instead of being skipped, so a key that
			// a builder set to null still appears in the event.
			for (Map.Entry<String, Object> param : params.entrySet()) {
				Object value = param.getValue();
				if (value != null) {
					paramsBuilder.put(param.getKey(), value);
				}
				else {
					paramsBuilder.put(param.getKey(), JSONObject.NULL);
				}
			}
			eventBuilder.withParams(paramsBuilder).send();
		}
	}
}
