/*
 * Holds one auction reply: its headers flattened by UrlBuilder.toSingleValueMap to one string per
 * name, and the JSON body as handed in.
 */
package com.fyber.fairbid.auction;

import com.fyber.fairbid.http.UrlBuilder;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class AuctionResponse {
    public final Map<String, String> headers;
    public final JSONObject body;

    public AuctionResponse(Map<String, List<String>> headers, JSONObject jsonResponse) {
        this.headers = UrlBuilder.toSingleValueMap(headers);
        body = jsonResponse;
    }
}
