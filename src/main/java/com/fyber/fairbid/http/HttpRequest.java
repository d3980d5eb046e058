/*
 * Runs one HTTP exchange with HttpURLConnection and passes the outcome to an optional
 * ResponseHandler. The nested Builder is filled field by field by the request builder in this
 * package, then frozen into an HttpRequest; submit or call runs execute on a worker thread.
 * execute hands the network work to openConnection, which sets timeouts, headers and cookies,
 * writes a POST body when there is one, reads the response, and returns an HttpResponse even when
 * the connection fails. execute then sends that result to onSuccess or onError according to its
 * status code.
 */
package com.fyber.fairbid.http;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.fyber.fairbid.http.data.UserAgentProvider;
import com.fyber.fairbid.http.response.HttpResponse;
import com.fyber.fairbid.http.response.ResponseHandler;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.io.StreamUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

/**
 * Implements the raw Callable so an executor can run it. call returns the HttpResponse from
 * execute. Any IOException that escapes execute reaches the caller of Future.get, wrapped in an
 * ExecutionException.
 */
public final class HttpRequest<V> implements Callable {
    private final URL url;
    private final String body;
    private final String contentType;
    private final Map<String, String> headers;
    private final ResponseHandler<V> responseHandler;
    private final boolean useCookies;
    private final UserAgentProvider userAgentProvider;

    /**
     * Assigned inside openConnection and checked again in its catch and finally blocks. A null
     * value there means url.openConnection never returned, which selects the 500 "Unknown error"
     * path.
     */
    private HttpURLConnection connection;

    @Override
    @WorkerThread
    public final Object call() throws Exception {
        return execute();
    }

    /**
     * Mutable staging object whose package-private fields the caller assigns directly before
     * build. url is fixed at construction and may be null; openConnection turns a null url into an
     * empty response without touching the network.
     */
    public static final class Builder<T> {
        final URL url;

        Map<String, String> headers = new HashMap<>();
        boolean useCookies = false;
        ResponseHandler<T> responseHandler;
        String body;
        String contentType;
        UserAgentProvider userAgentProvider;

        Builder(@Nullable URL url) {
            this.url = url;
        }

        /**
         * Empty or null keys are dropped silently. A null value is kept and later sent as an empty
         * string by openConnection. A repeated key replaces the earlier value.
         */
        final Builder<T> addHeader(@NonNull String key, String value) {
            if (!TextUtils.isEmpty(key)) {
                this.headers.put(key, value);
            }
            return this;
        }

        final HttpRequest<T> build() {
            return new HttpRequest<>(this);
        }
    }

    /**
     * Copies the builder's references, including its headers map itself, so changes made to that
     * map after build are visible to this request.
     */
    private HttpRequest(@NonNull Builder<V> builder) {
        this.url = builder.url;
        this.body = builder.body;
        this.contentType = builder.contentType;
        this.headers = builder.headers;
        this.responseHandler = builder.responseHandler;
        this.useCookies = builder.useCookies;
        this.userAgentProvider = builder.userAgentProvider;

    }

    /**
     * Enqueue this request to be executed by a given executor service
     */
    @NonNull
    public final Future<HttpResponse<V>> submit(@NonNull ExecutorService executorService) {
        // The returned future completes with the HttpResponse from execute, after the handler
        // callbacks have already run on the executor thread.
        return executorService.submit(this);
    }

    /**
     * Executes the request in a blocking manner
     */
    @WorkerThread
    private HttpResponse<V> execute() throws IOException {
        final HttpResponse<V> result = openConnection();
        // Handle the result of the executed request if listener is available
        if (responseHandler != null) {
            try {
                // Only 2xx counts as success. For example, 204 goes to onSuccess, while 304 or 404
                // goes to onError with the error body or message that openConnection captured.
                if (result.statusCode >= 200 && result.statusCode < 300) {
                    responseHandler.onSuccess(result.statusCode, result.headers, result.body);
                } else {
                    responseHandler.onError(result.statusCode,
                            result.headers,
                            result.errorMessage,
                            new Exception("Request was not successful")
                    );
                }
            } catch (Exception e) {
                // If onSuccess or onError itself throws, the handler is called again with onError,
                // carrying the response's own status and headers and the thrown exception.
                Logger.error("HttpConnection" + " - "
                        + "An error occurred, aborting the request... - " + e.getMessage(), e);
                // If this second onError call also throws, the exception leaves execute and fails
                // the future.
                responseHandler.onError(result.statusCode, result.headers,
                        "Error retrieving network response",
                        e
                );
            }
        }
        return result;
    }

    @NonNull
    private HttpResponse<V> openConnection() throws IOException {
        // A null url comes from a URL that could not be built. The response is returned here with
        // no fields set, though execute still dispatches it to the handler.
        if (url == null) {
            return new HttpResponse.Builder<V>().build();
        }

        final HttpResponse.Builder<V> resultBuilder = new HttpResponse.Builder<>();
        InputStream is = null;

        try {
            connection = (HttpURLConnection) url.openConnection();

            connection.setConnectTimeout(1000 * 60); // Timeout connection in a 60 secs
            // The read timeout is also 60,000 ms, and it applies to each blocking read rather than
            // to the whole response.
            connection.setReadTimeout(1000 * 60);

            if (userAgentProvider != null) {
                String userAgent = userAgentProvider.getUserAgent();
                if (!TextUtils.isEmpty(userAgent)) {
                    connection.setRequestProperty("User-Agent", userAgent);
                }
            }

            if (!TextUtils.isEmpty(contentType)) {
                connection.setRequestProperty("Content-Type", contentType);
            }

            // Add Custom Headers
            for (Map.Entry<String, String> header : headers.entrySet()) {
                String value = header.getValue() == null ? "" : header.getValue();
                // addRequestProperty appends, so a custom header with the same name as a property
                // set above, such as Content-Type, adds a second value instead of replacing it.
                connection.addRequestProperty(header.getKey(), value);
            }

            if (useCookies) {
                // Add Cookies
                // Cookies are looked up by the full URL string, as they are stored.
                final String cookies = CookieManager.getInstance().getCookie(url.toString());
                if (!TextUtils.isEmpty(cookies)) {
                    connection.addRequestProperty("Cookie", cookies);
                }
            }

            // Check if body is needed
            if (!TextUtils.isEmpty(body)) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                // The declared length counts UTF-8 bytes, not characters: a body of "é" is one
                // char but two bytes. A mismatch would make the write fail.
                connection.setFixedLengthStreamingMode(body.getBytes("UTF-8").length);

                final OutputStream outputStream = connection.getOutputStream();
                final BufferedWriter bufferedWriter = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8")
                );

                // Closing the writer flushes its buffer into the stream, and the finally block
                // closes both even if write throws.
                try {
                    bufferedWriter.write(body);
                } finally {
                    bufferedWriter.close();
                    outputStream.close();
                }
            }

            // Reading the header fields sends the request and waits for the response headers, so
            // cookies are stored before the status is read. Cookies from both Set-Cookie and
            // Set-Cookie2 are saved against this request's URL.
            final Map<String, List<String>> headers = connection.getHeaderFields();
            if (useCookies) {
                List<String> cookies = new ArrayList<>();
                cookies.addAll(getHeaderValues(headers, "Set-Cookie"));
                cookies.addAll(getHeaderValues(headers, "Set-Cookie2"));

                storeCookies(url, cookies);
            }

            // The status is assigned before the body is read, so a failure while reading or
            // processing the body keeps this status while the catch block fills errorMessage.
            resultBuilder.statusCode = connection.getResponseCode();
            resultBuilder.headers = headers;

            if (responseHandler != null) {
                // The body is read only when a handler exists, and it is decompressed only when a
                // Content-Encoding value equals "gzip" exactly. For a status of 400 or above,
                // getInputStream throws, so control moves to the catch block, which reads the
                // error stream instead.
                if (getHeaderValues(headers, "Content-Encoding").contains("gzip")) {
                    is = new GZIPInputStream(connection.getInputStream());
                } else {
                    is = connection.getInputStream();
                }
                resultBuilder.body = responseHandler.process(is);
            }

        } catch (final Exception e) {
            Logger.error("HttpConnection" +
                    " - There was an error with the connection - " + e.getMessage(), e);

            // With an opened connection the status code stays unset on failure; the error body is
            // captured, or else the exception message.
            if (connection != null) {
                resultBuilder.errorMessage = e.getMessage();
                final InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    try {
                        // The server's error body replaces the exception message. If reading that
                        // body fails, the message of the read failure is used instead.
                        resultBuilder.errorMessage = StreamUtils.readString(errorStream);
                    } catch (IOException e1) {
                        resultBuilder.errorMessage = e1.getMessage();
                    } finally {
                        errorStream.close();
                    }
                }
            } else {
                // No connection could be opened, so a generic server error is reported
                resultBuilder.statusCode = 500;
                resultBuilder.errorMessage = "Unknown error";
            }
        } finally {
            // Closing and disconnecting run on every path. An IOException from close here is not
            // caught and propagates out of openConnection and execute.
            if (is != null) {
                is.close();
            }

            if (connection != null) {
                connection.disconnect();
            }
        }

        return resultBuilder.build();
    }

    @NonNull
    private static List<String> getHeaderValues(
            @NonNull Map<String, List<String>> headers,
            String key
    ) {
        // Lookup uses the exact key. A missing header yields an empty immutable list, so callers
        // can use contains and addAll without null checks.
        final List<String> values = headers.get(key);

        return (values != null) ? values : Collections.<String>emptyList();
    }

    /**
     * Each cookie string is stored against the full URL, and the store is then persisted at once:
     * flush on API 21 and later, CookieSyncManager.sync before that.
     */
    private static void storeCookies(@NonNull URL url, @NonNull List<String> cookies) {
        final CookieManager cookieManager = CookieManager.getInstance();

        for (String cookie : cookies) {
            cookieManager.setCookie(url.toString(), cookie);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        } else {
            final CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
            cookieSyncManager.sync();
        }
    }
}
