/*
 * Holds the decoded body, status code, message and headers of an HTTP response. Values are filled
 * into a mutable Builder's public fields and copied once when build creates the response.
 */
package com.fyber.fairbid.response;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class HttpResponse<V> {
    public final V data;
    public final int code;
    public final String message;
    public final Map<String, List<String>> headers;

    private HttpResponse(@NonNull Builder<V> builder) {
        this.code = builder.code;
        this.headers = builder.headers;
        this.message = builder.message;
        this.data = builder.data;
    }

    public static final class Builder<V> {
        public int code;
        /**
         * Defaults mean an unset message is an empty string and unset headers are an empty,
         * unmodifiable map rather than null, while code stays 0.
         */
        public String message = "";
        public V data;
        public Map<String, List<String>> headers = Collections.emptyMap();

        @NonNull
        public final HttpResponse<V> build() {
            // The response copies the builder's field references at this moment, so later builder
            // changes do not affect an already built response.
            return new HttpResponse<>(this);
        }
    }
}
