/*
 * Receives the HTTP outcome of an auction request and completes the given future with either an
 * AuctionResponse or an exception. Both callbacks first record the status code and headers on
 * public fields and only then complete the future, so a caller can read them once the future
 * resolves. onError sorts failures by status range into the nested exception types, and onSuccess
 * turns empty or non-200 replies into NoFillException.
 */
package com.fyber.fairbid.auction;

import android.text.TextUtils;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.http.handler.ResponseHandler;
import com.fyber.fairbid.internal.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class AuctionRequestResponseHandler extends ResponseHandler {
    private final SettableFuture<AuctionResponse> future;
    /**
     * These defaults stand until a callback runs: an empty map and -1 mean no reply has been
     * recorded.
     */
    public Map<String, List<String>> headers = Collections.emptyMap();
    public int statusCode = -1;
    Throwable error;

    public AuctionRequestResponseHandler(SettableFuture<AuctionResponse> future) {
        this.future = future;
    }

    @Override
    public final void onError(
            int statusCode,
            Map<String, List<String>> headers,
            String responseBody,
            Exception exception) {
        this.headers = headers;
        this.statusCode = statusCode;
        error = exception;
        Throwable throwable;
        try {
            // Every branch throws, so the catch below sends the chosen exception to one log line
            // and one setException: 4xx becomes ClientErrorException, 3xx and 500 or above become
            // ResponseException wrapping the original, and below 300 the given exception is
            // rethrown.
            if (statusCode < 500) {
                if (statusCode >= 400) {
                    String message = exception != null ? exception.getMessage() : "Unknown error";
                    List<String> contentTypes = headers.get("Content-Type");
                    String contentType = "";
                    if (contentTypes != null && !contentTypes.isEmpty() && !TextUtils.isEmpty(contentTypes.get(0))) {
                        contentType = contentTypes.get(0);
                    }
                    // The server's "error" field replaces the message only when the first
                    // Content-Type value is exactly application/json, so "application/json;
                    // charset=utf-8" keeps the exception message; if the body does not parse, that
                    // parse error is what reaches the future.
                    if (contentType.equals("application/json")) {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        message = jsonObject.optString("error", message);
                    }
                    throw new ClientErrorException(message);
                }
                if (statusCode < 300) {
                    throw exception;
                }
                throw new ResponseException(exception);
            }
            throw new ResponseException(exception);
        } catch (Throwable ex) {
            throwable = ex;
        }
        Logger.error("AuctionRequestResponseHandler - Could Not Load Response: " + throwable.getMessage());
        future.setException(throwable);
    }

    @Override
    public final void onSuccess(int statusCode, Map headers, Object responseData) {
        JSONObject jsonResponse = (JSONObject) responseData;
        this.headers = headers;
        this.statusCode = statusCode;
        // consider the "OK" responses with no response as no fill
        if (statusCode > 200) {
            // Any success code above 200, for example 204, counts as no fill whatever the body
            // holds.
            future.setException(new NoFillException());
        } else if (jsonResponse.length() == 0) {
            future.setException(new NoFillException());
        } else {
            future.set(new AuctionResponse(headers, jsonResponse));
        }
    }

    public static final class ClientErrorException extends Exception {
        public ClientErrorException(String errorMessage) {
            super(errorMessage);
        }
    }

    public static final class ResponseException extends Exception {
        public ResponseException(Throwable cause) {
            super(cause);
        }
    }

    public static final class NoFillException extends Exception {
        public NoFillException() {
            super("no fill");
        }
    }
}
