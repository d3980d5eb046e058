/*
 * Carries one network's bid for an auction as a set of final fields. Four package-private
 * constructors fill different subsets and leave the rest null, false or zero: an empty bid, a
 * plain priced bid, a bid with instance data, and a bid with an exchange bid id, currency, source
 * and payload but no instance data. parseReturnedAdType reads the returned ad type header from an
 * extras map as an int.
 */
package com.fyber.fairbid.auction;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.fyber.fairbid.mediation.MediationNetwork;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.inneractive.sdk.network.ResponseHeader;
import com.fyber.inneractive.sdk.response.ReturnedAdType;

import java.util.Map;

import org.json.JSONObject;

public final class NetworkBid {
    final String instanceId;
    final NetworkModel.MediationType networkType;
    final ReturnedAdType adType;
    final MediationNetwork network;
    final MediationNetwork fallbackNetwork;
    final JSONObject extras;
    final JSONObject instanceData;
    final String bidId;
    final String bidPayload;
    final String bidSource;
    final String bidCurrency;
    final String sessionId;
    final boolean biddable;
    final double price;

    /**
     * Every reference field is null, biddable is false and price is 0.
     */
    NetworkBid() {
        instanceId = null;
        networkType = null;
        network = null;
        fallbackNetwork = null;
        instanceData = null;
        bidId = null;
        bidPayload = null;
        bidSource = null;
        bidCurrency = null;
        price = 0;
        adType = null;
        extras = null;
        biddable = false;
        sessionId = null;
    }

    /**
     * Only identity, type, network and price are set; biddable is false, and no fallback network,
     * extras or session are kept.
     */
    NetworkBid(String instanceId, NetworkModel.MediationType networkType, MediationNetwork network, double price) {
        this.instanceId = instanceId;
        this.networkType = networkType;
        this.network = network;
        instanceData = null;
        bidId = null;
        bidPayload = null;
        bidSource = null;
        bidCurrency = null;
        this.price = price;
        adType = null;
        extras = null;
        biddable = false;
        fallbackNetwork = null;
        sessionId = null;
    }

    /**
     * instanceData is kept while all four bid fields stay null, the reverse of the next
     * constructor.
     */
    NetworkBid(String instanceId, NetworkModel.MediationType networkType, MediationNetwork network, JSONObject instanceData,
               double price, boolean biddable, JSONObject extras, ReturnedAdType adType, MediationNetwork fallbackNetwork, String sessionId) {
        this.instanceId = instanceId;
        this.networkType = networkType;
        this.network = network;
        this.instanceData = instanceData;
        bidId = null;
        bidPayload = null;
        bidSource = null;
        bidCurrency = null;
        this.price = price;
        this.extras = extras;
        this.biddable = biddable;
        this.adType = adType;
        this.fallbackNetwork = fallbackNetwork;
        this.sessionId = sessionId;
    }

    /**
     * Parameter order is bidId, bidCurrency, bidSource, bidPayload, which differs from the field
     * declaration order, so callers must pass them in this sequence; instanceData stays null.
     */
    NetworkBid(String instanceId, NetworkModel.MediationType networkType, MediationNetwork network, String bidId, String bidCurrency, String bidSource, String bidPayload,
               double price, boolean biddable, JSONObject extras, ReturnedAdType adType, MediationNetwork fallbackNetwork, String sessionId) {
        this.instanceId = instanceId;
        this.networkType = networkType;
        this.network = network;
        instanceData = null;
        this.bidId = bidId;
        this.bidPayload = bidPayload;
        this.bidSource = bidSource;
        this.bidCurrency = bidCurrency;
        this.price = price;
        this.extras = extras;
        this.biddable = biddable;
        this.adType = adType;
        this.fallbackNetwork = fallbackNetwork;
        this.sessionId = sessionId;
    }

    /**
     * Returns the header value as an int, or 0 when it is missing, empty or not a whole number:
     * "3" gives 3, while "" and "abc" give 0.
     */
    static int parseReturnedAdType(@NonNull Map<String, String> extras) {
        String rawAdType = extras.get(ResponseHeader.RETURNED_AD_TYPE.key);
        if (TextUtils.isEmpty(rawAdType)) {
            return 0;
        }
        try {
            return Integer.parseInt(rawAdType);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Pairs a value with an empty flag so that absence differs from a present value; the
     * one-argument constructor sets empty to false even when given null.
     */
    final static class Optional {

        String value;
        boolean empty = true;

        private Optional() {
        }

        private Optional(String value) {
            this.value = value;
            empty = false;
        }
    }
}
