package com.fyber.fairbid.http;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.fyber.fairbid.http.UrlBuilder;
import com.fyber.fairbid.http.data.DefaultUserAgentProvider;
import com.fyber.fairbid.http.data.EmptyRequestBody;
import com.fyber.fairbid.http.data.RequestBody;
import com.fyber.fairbid.http.data.UserAgentProvider;
import com.fyber.fairbid.http.interceptor.DefaultRequestInterceptor;
import com.fyber.fairbid.http.interceptor.RequestInterceptor;
import com.fyber.fairbid.http.response.ResponseHandler;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class HttpClient {
    private static final RequestBody defaultBody = new EmptyRequestBody();
    private static final UserAgentProvider userAgentProvider
            = new DefaultUserAgentProvider();
    private static final Map<String, String> defaultParams
            = Collections.emptyMap();
    private static final Map<String, String> defaultHeaders
            = Collections.emptyMap();

    private static final String LOG_TAG = "HttpClient";

    /**
     * Static, so one interceptor affects every request built afterwards across the process.
     */
    private static RequestInterceptor requestInterceptor = new DefaultRequestInterceptor();

    /**
     * Sets a custom {@link RequestInterceptor} to override some of the API behaviour.
     *
     * @param interceptor The interceptor
     */
    public static void setRequestInterceptor(@NonNull RequestInterceptor interceptor) {
        // The check still runs despite the annotation because callers outside annotation tooling
        // can pass null; a null interceptor would fail later inside build().
        if (interceptor == null) {
            throw new IllegalArgumentException("Interceptor cannot be null");
        }

        HttpClient.requestInterceptor = interceptor;
    }

    /**
     * Initialize a new Request object
     *
     * @param url the url
     * @return an instance of the {@link RequestBuilder}
     */
    @NonNull
    public static <V> RequestBuilder<V> newRequest(@NonNull String url) {
        return new RequestBuilder<>(url);
    }

    /**
     * Inner class to facilitate setting up and building a Request before its
     * execution
     * See {HttpClient.newRequest()}
     */
    public static final class RequestBuilder<V> {
        private final String url;
        /**
         * Defaults are shared static instances; the empty maps are immutable, so they must be
         * replaced rather than mutated.
         */
        private RequestBody body = defaultBody;
        private String contentType = "text/plain; charset=UTF-8";
        private String scheme = "https";
        /**
         * Public and possibly the shared immutable default; build() copies it before adding
         * entries.
         */
        public Map<String, String> queryParams = defaultParams;
        private boolean includeExtras = false;
        private Map<String, String> headers = defaultHeaders;
        private UserAgentProvider userAgentProvider = HttpClient.userAgentProvider;
        public ResponseHandler<V> responseHandler;

        private RequestBuilder(@NonNull String url) {
            this.url = url;
        }

        /**
         * Sets a {@link RequestBody}
         *
         * @param body instance of the {@link RequestBody}
         */
        public final RequestBuilder<V> body(@NonNull RequestBody body) {
            this.body = body;
            this.contentType = body.getContentType();
            return this;
        }

        /**
         * Sets a {@link ResponseHandler}, used to process the API response
         *
         * @param responseHandler instance of the {@link ResponseHandler}
         */
        public final RequestBuilder<V> responseHandler(
                @NonNull ResponseHandler<V> responseHandler
        ) {
            this.responseHandler = responseHandler;
            return this;
        }

        /**
         * Builds the request and logs the parsed parameters
         * To perform the actual network call, submit the returned
         * {@link HttpRequest} to an executor service
         *
         * @return an instance of the {@link HttpRequest}
         */

        public final HttpRequest<V> build() {
            // Copy the query parameters so the extras can be added
            final Map<String, String> params = new HashMap<>(queryParams);

            if (includeExtras) {
                // The extras value is computed from the original query map, not from the copy, so
                // it never covers its own "extras" entry.
                params.put("extras", Utils.computeExtras(url + "?" + queryParams));
            }

            String body = this.body.getContent();
            // The method follows from the body alone: any non-empty content makes the request a
            // POST, and the default empty body makes it a GET.
            String method = TextUtils.isEmpty(body) ? "GET" : "POST";

            // The interceptor sees the copied params, so entries it adds or removes reach the
            // final URL, but the builder's own queryParams stay untouched.
            String url = HttpClient.requestInterceptor.interceptUrl(
                    method,
                    this.url,
                    headers,
                    params,
                    body
            );

            switch (method) {
                case "GET":
                    Logger.debug(LOG_TAG + String.format(" - HTTP %s %s?%s",
                            method,
                            url,
                            params
                    ));
                    break;
                case "POST":
                    Logger.debug(LOG_TAG + String.format(" - HTTP %s %s\n%s\n%s",
                            method,
                            url,
                            params,
                            body
                    ));
                    break;
                default:
                    Logger.debug(LOG_TAG + " - Unsupported method - " + method);
                    break;
            }

            final URL finalUrl;
            try {
                finalUrl = UrlBuilder.buildUrl(url, params, scheme);
            } catch (MalformedURLException e){
                // A malformed URL is not thrown to the caller; it yields a request with a null
                // URL, which later completes with an empty response instead of connecting.
                return new HttpRequest.Builder<V>(null).build();
            }

            Logger.automation(LOG_TAG + " - " + method + ": " + finalUrl.toString());

            HttpRequest.Builder<V> builder = new HttpRequest.Builder<>(finalUrl);

            // The body's content type is replaced by the content type set on this builder
            builder.body = this.body.getContent();
            builder.contentType = this.body.getContentType();
            // The second assignment wins, so the builder's content type overrides the body's; they
            // differ only if the body's type changes between body() and build().
            builder.contentType = this.contentType;

            builder.addHeader("Accept-Encoding", "gzip");
            // Caller headers are added after Accept-Encoding, so a caller-supplied Accept-Encoding
            // replaces the gzip default.
            builder.headers.putAll(this.headers);
            builder.useCookies = true;
            builder.responseHandler = responseHandler;
            builder.userAgentProvider = userAgentProvider;

            // The system property, when set and non-empty, is forwarded as a header on every
            // request built, regardless of URL.
            String mockResponse = System.getProperty(
                    "fairbid.exchange.testEnvironmentConfiguration.response"
            );

            if (!TextUtils.isEmpty(mockResponse)) {
                builder.addHeader("mockadnetworkresponseid", mockResponse);
            }

            return builder.build();
        }
    }

}
