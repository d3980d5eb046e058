/*
 * Supplies a JSONObject's serialised text as a request body and declares a UTF-8 JSON content
 * type, which the client copies onto the request.
 */
package com.fyber.fairbid.http.data;

import org.json.JSONObject;

public final class JsonRequestBody implements RequestBody {
    private JSONObject json;

    public JsonRequestBody(JSONObject json) {
        this.json = json;
    }

    protected JsonRequestBody() {
    }

    @Override
    public final String getContent() {
        return json.toString();
    }

    @Override
    public final String getContentType() {
        return "application/json; charset=UTF-8";
    }
}
