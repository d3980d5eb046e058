/*
 * Assembles the JSON body of an exchange auction request. The constructor builds a request URL
 * once and keeps it parsed as serverUri, and most add methods copy that URL's query parameters
 * into typed JSON fields. Each add method fills one named section of requestParams and returns
 * this, so calls chain; putting the same section again replaces it. The section is put only as the
 * last step of each try, so a JSONException leaves that section out entirely and is only logged.
 * addTestMode edits the request_params section and so must run after addRequestParams.
 */
package com.fyber.fairbid.auction;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.security.NetworkSecurityPolicy;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.PMNNetworkInfo;
import com.fyber.fairbid.sdk.placements.Placement;
import com.fyber.fairbid.user.Gender;
import com.fyber.fairbid.user.UserInfo;
import com.fyber.inneractive.sdk.config.global.GlobalConfig;
import com.fyber.inneractive.sdk.request.RequestUrlBuilder;
import com.fyber.inneractive.sdk.response.ReturnedAdType;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ExchangeRequestParams {

    /**
     * Accumulates the top-level sections: client_params, unit_params, sdk_params, device_params,
     * location_params, request_params and mediation_auction_data.
     */
    JSONObject requestParams = new JSONObject();
    private Uri serverUri;

    ExchangeRequestParams() {
        RequestUrlBuilder urlBuilder = new RequestUrlBuilder("");
        if (((GlobalConfig) null).adTypes.contains(ReturnedAdType.RETURNED_ADTYPE_VAST)) {
            urlBuilder.videoSupported = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                urlBuilder.advancedVideoSupported = true;
            }
        }
        if (((GlobalConfig) null).adTypes.contains(ReturnedAdType.RETURNED_ADTYPE_MRAID)
                || ((GlobalConfig) null).adTypes.contains(ReturnedAdType.RETURNED_ADTYPE_HTML)) {
            urlBuilder.displaySupported = true;
        }
        // Parsed once here and then read by the add methods, which take their values from its
        // query string.
        serverUri = Uri.parse(urlBuilder.build());
    }

    final ExchangeRequestParams addClientParams(ContextReference contextReference) {
        JSONObject body = new JSONObject();
        try {
            Integer age = UserInfo.getAgeFromBirthdate();
            // Age is sent only when known and not negative; gender is sent only when MALE or
            // FEMALE, and any other value is left out.
            if (!(age == null || age.intValue() < 0)) {
                body.put("age", age);
            }
            Gender gender = UserInfo.getGender();
            if (gender == Gender.MALE || gender == Gender.FEMALE) {
                body.put("gender", gender.code);
            }
            // The distributor id comes from a JVM system property and is added only when that
            // property is set and non-empty.
            String portal = System.getProperty("fairbid.exchange.testEnvironmentConfiguration.portal");
            if (!TextUtils.isEmpty(portal)) {
                body.put("distributor_id", portal);
            }
            body.put("bundle_id", serverUri.getQueryParameter(""));
            body.put("android_advertising_id", serverUri.getQueryParameter("aaid"));
            JSONObject privacyInfo = new JSONObject();
            SharedPreferences prefs = contextReference.getApp().getSharedPreferences("fairbid.privacy", 0);
            // Consent is true only when the stored int is 1; an absent preference reads as -1 and
            // so gives false. The two consent strings are added only when they are stored.
            privacyInfo.put("gdpr_privacy_consent", prefs.getInt("gdpr_consent", -1) == 1);
            String gdprConsent = prefs.getString("gdpr_consent_string", null);
            if (gdprConsent != null) {
                privacyInfo.put("gdpr_consent_string", gdprConsent);
            }
            String usPrivacyConsent = prefs.getString("iab_us_privacy_string", null);
            if (usPrivacyConsent != null) {
                privacyInfo.put("us_privacy", usPrivacyConsent);
            }
            body.put("privacy", privacyInfo
                    .put("do_not_track", "true".equals(serverUri.getQueryParameter(""))));
            String rawUserId = UserInfo.getRawUserId();
            if (!TextUtils.isEmpty(rawUserId)) {
                body.put("publisher_supplied_user_id", rawUserId);
            }
            requestParams.put("client_params", body);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting client params to json", e);
        }
        return this;
    }

    /**
     * placement_id and unit_id are written as JSON numbers, not strings.
     */
    public final ExchangeRequestParams addUnitParams(int placementId, int unitId) {
        JSONObject body = new JSONObject();
        try {
            body.put("keywords", serverUri.getQueryParameter(""));
            body.put("app_version", serverUri.getQueryParameter(""));
            body.put("placement_id", placementId);
            body.put("unit_id", unitId);
            requestParams.put("unit_params", body);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting unit params to json", e);
        }
        return this;
    }

    final ExchangeRequestParams addSdkParams() {
        JSONObject body = new JSONObject();
        try {
            JSONArray array;
            // Each comma list is split, and for api and protocols the items are turned into
            // integers, so "3,5" gives [3,5]. A missing parameter leaves its key out, so
            // sdk_params can end up an empty object.
            String api = serverUri.getQueryParameter("api");
            if (api != null) {
                String[] apiVersions = api.split(",");
                array = new JSONArray();
                for (String apiVersion : apiVersions) {
                    // Integer.valueOf does not trim, so " 5" from "3, 5" throws
                    // NumberFormatException; it is caught below and the whole sdk_params section
                    // is dropped.
                    array.put(Integer.valueOf(apiVersion));
                }
                body.put("api", array);
            }
            String protocols = serverUri.getQueryParameter("protocols");
            if (protocols != null) {
                array = new JSONArray();
                for (String protocol : protocols.split(",")) {
                    array.put(Integer.valueOf(protocol));
                }
                body.put("protocols", array);
            }
            String mimes = serverUri.getQueryParameter("mimes");
            if (mimes != null) {
                String[] mimeTypes = mimes.split(",");
                array = new JSONArray();
                for (String mime : mimeTypes) {
                    // Mime types are kept as strings, without parsing.
                    array.put(mime);
                }
                body.put("mimes", array);
            }
            requestParams.put("sdk_params", body);
        } catch (JSONException | NumberFormatException e) {
            Logger.error("ExchangeRequestParams - Error when converting sdk params to json", e);
        }
        return this;
    }

    final ExchangeRequestParams addDeviceParams() {
        JSONObject body = new JSONObject();
        try {
            body.put("height", Integer.valueOf(serverUri.getQueryParameter("")));
            body.put("width", Integer.valueOf(serverUri.getQueryParameter("")));
            body.put("language", serverUri.getQueryParameter("lng"));
            body.put("device_model", serverUri.getQueryParameter(""));
            // in_lng is split on commas into a string array; without the parameter,
            // input_languages is left out.
            String inputLanguages = serverUri.getQueryParameter("in_lng");
            if (inputLanguages != null) {
                String[] languages = inputLanguages.split(",");
                JSONArray array = new JSONArray();
                for (String language : languages) {
                    array.put(language);
                }
                body.put("input_languages", array);
            }
            requestParams.put("device_params", body);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting device params to json", e);
        }
        return this;
    }

    final ExchangeRequestParams addLocationParams() {
        JSONObject body = new JSONObject();
        try {
            body.put("mobile_country_code", serverUri.getQueryParameter(""));
            body.put("mobile_network_code", serverUri.getQueryParameter(""));
            body.put("network", serverUri.getQueryParameter(""));
            body.put("latitude_longitude", serverUri.getQueryParameter(""));
            // org.json removes a key when put is given null, so any of these query parameters that
            // the URI lacks simply does not appear in location_params.
            body.put("zip", serverUri.getQueryParameter("zip"));
            body.put("vertical_accuracy", serverUri.getQueryParameter("vacc"));
            body.put("horizontal_accuracy", serverUri.getQueryParameter("hacc"));
            body.put("time_accuracy", serverUri.getQueryParameter("tacc"));
            body.put("carrier", serverUri.getQueryParameter(""));
            requestParams.put("location_params", body);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting location params to json", e);
        }
        return this;
    }

    final ExchangeRequestParams addRequestParams() {
        JSONObject body = new JSONObject();
        try {
            // demand_test_ad is set here only when the pmnTestMode system property equals
            // PMN_ENABLED; addTestMode can add it afterwards regardless of that property.
            if (TextUtils.equals(System.getProperty("fairbid.exchange.testEnvironmentConfiguration.pmnTestMode"), "PMN_ENABLED")) {
                body.put("demand_test_ad", true);
            }
            body.put("version", "2.2.0" + "-fairbid-" + "2.7.0");
            int secure = 1;
            // secure is 1 only on API 23 or later with cleartext traffic forbidden. The version
            // check comes first because NetworkSecurityPolicy exists only from API 23, and
            // short-circuiting keeps older devices from calling it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted()) {
                secure = 0;
            }
            body.put("secure", secure);
            body.put("supported_types_bitwise", Integer.valueOf(serverUri.getQueryParameter("")));
            requestParams.put("request_params", body);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting client params to json", e);
        }
        return this;
    }

    public final ExchangeRequestParams addMediationAuctionData(
            Placement placement,
            List<NetworkModel> programmaticNetworks,
            Map<String, Object> exchangeResponseBody,
            List<PMNNetworkInfo> pmnNetworkInfoList) {
        JSONObject body = new JSONObject();
        try {
            // Combines the placement's waterfall outcome, the programmatic networks paired with
            // their PMN info by findPmnNetworkInfo, and the exchange's own response map copied
            // into a JSONObject as exchange_data.
            body.put("mediation_bids", buildMediationBids(placement));
            body.put("", buildProgrammaticBids(programmaticNetworks, pmnNetworkInfoList));
            body.put("exchange_data", new JSONObject(exchangeResponseBody));
            requestParams.put("mediation_auction_data", body);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting mediation auction data to json", e);
        }
        return this;
    }

    public final ExchangeRequestParams addTestMode() {
        JSONObject requestParamsBody;
        try {
            // JSONObject.get throws JSONException when request_params is absent, so if called
            // before addRequestParams this only logs and adds nothing. If called after, it adds
            // demand_test_ad to the existing section, and a later addRequestParams call replaces
            // the section and drops the flag.
            requestParamsBody = (JSONObject) requestParams.get("request_params");
            if (requestParamsBody == null) {
                requestParamsBody = new JSONObject();
            }
            requestParamsBody.put("demand_test_ad", true);
            requestParams.put("request_params", requestParamsBody);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting request params to json", e);
        }
        return this;
    }

    /**
     * Lists one bid for each network result in the placement that has a recognised outcome: fill
     * on success, or no_fill, timeout or capped by failure type. A failure of any other type gets
     * no outcome and is skipped. Only the result equal to winningResult is marked as winner.
     */
    @NonNull
    private static JSONArray buildMediationBids(@NonNull Placement placement) {
        JSONArray mediationBids = new JSONArray();
        try {
            JSONObject bid;
            NetworkResult winningResult = placement.winningResult;
            int rank = 0;
            for (NetworkResult networkResult : placement.networkResults) {
                // rank counts every result, skipped ones included, so it is the position in
                // networkResults and can have gaps: results fill, other failure, no_fill give
                // ranks 1 and 3.
                rank++;
                FetchResult fetchResult = networkResult.getFetchResult();
                String requestOutcome = null;
                if (fetchResult.isSuccess()) {
                    requestOutcome = "fill";
                } else {
                    switch (fetchResult.getFetchFailure().errorType) {
                        case NO_FILL:
                            requestOutcome = "no_fill";
                            break;
                        case TIMEOUT:
                            requestOutcome = "timeout";
                            break;
                        case CAPPED:
                            requestOutcome = "capped";
                            break;
                    }
                }
                if (!TextUtils.isEmpty(requestOutcome)) {
                    bid = new JSONObject();
                    bid.put("request_outcome", requestOutcome);
                    if (networkResult.equals(winningResult)) {
                        bid.put("winner", true);
                    }
                    NetworkModel network = networkResult.getNetwork();
                    bid.put("placement_id", network.placementId);
                    bid.put("instance_data", new JSONObject(network.instanceData));
                    bid.put("rank", rank);
                    mediationBids.put(bid);
                }
            }
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting mediation bids to json", e);
        }
        // A JSONException ends the loop early, and the bids built up to that point are still
        // returned.
        return mediationBids;
    }

    /**
     * Adds one entry per programmatic network that has matching PMN info with a non-empty network
     * name, PMN id and placement id; networks without it are logged at debug level and skipped.
     * The session is added only when non-empty, and a JSONException returns the entries built so
     * far.
     */
    @NonNull
    private static JSONArray buildProgrammaticBids(@NonNull List<NetworkModel> programmaticNetworks,
                                                   List<PMNNetworkInfo> pmnNetworkInfoList) {
        JSONObject programmaticBid;
        JSONArray programmaticBids = new JSONArray();
        try {
            for (NetworkModel network : programmaticNetworks) {
                PMNNetworkInfo pmnNetworkInfo = findPmnNetworkInfo(network, pmnNetworkInfoList);
                if (pmnNetworkInfo == null
                        || TextUtils.isEmpty(pmnNetworkInfo.networkName)
                        || TextUtils.isEmpty(pmnNetworkInfo.pmnId)
                        || TextUtils.isEmpty(pmnNetworkInfo.placementId)) {
                    Logger.debug("Skipping network, as it has missing compulsory fields - " + pmnNetworkInfo);
                } else {
                    programmaticBid = new JSONObject();
                    programmaticBid.put("", pmnNetworkInfo.networkName);
                    programmaticBid.put("", pmnNetworkInfo.pmnId);
                    programmaticBid.put("pmn_placement", pmnNetworkInfo.placementId);
                    if (!TextUtils.isEmpty(pmnNetworkInfo.sessionId)) {
                        programmaticBid.put("pmn_session", pmnNetworkInfo.sessionId);
                    }
                    programmaticBid.put("instance_data", new JSONObject(network.instanceData));
                    programmaticBids.put(programmaticBid);
                }
            }
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting programmatic bids to json", e);
        }
        return programmaticBids;
    }

    /**
     * Linear search that returns the first entry whose network name and placement id both equal
     * the model's, or null when none matches, which the caller treats as a network to skip.
     */
    @Nullable
    private static PMNNetworkInfo findPmnNetworkInfo(NetworkModel networkModel,
                                                     @NonNull List<PMNNetworkInfo> pmnNetworkInfoList) {
        for (PMNNetworkInfo networkInfo : pmnNetworkInfoList) {
            if (networkInfo.networkName.equals(networkModel.name) && networkInfo.placementId.equals(networkModel.placementId)) {
                return networkInfo;
            }
        }
        return null;
    }
}
