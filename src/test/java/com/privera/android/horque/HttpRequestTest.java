/*
 * Sends requests through NativeBindings.HTTPSendJSONRequest to a loopback HttpServer, then checks
 * both what the server received and which HTTPPost calls the engine got back. The server's single
 * handler records the method, path, headers and body of the latest request. It answers by path
 * with a fixed status, body and sometimes a header. Each test goes through request(), which marks
 * the engine call log, sends, waits for this id's HTTPPostComplete and returns this id's HTTPPost
 * calls in order. A fresh server and activity are set up before every test, and Engine.acceptData
 * is set back to true at both ends so a test that refuses data cannot affect the next.
 */
package com.privera.android.horque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privera.android.horque.stub.Engine;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

/** The engine's HTTP requests (NativeBindings.HTTPSendJSONRequest) against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    /**
     * PAGE is 20,000 ASCII digits, large enough to arrive as several HTTPPostData calls; seeing
     * all of it in the completion shows the chunks join back without loss.
     */
    private static final String PAGE = "0123456789".repeat(2000);
    /**
     * Empty boundaries and names mean a request with no multipart parts, so a POST body goes out
     * as JSON.
     */
    private static final Integer[] NO_BOUNDARIES = {};
    private static final String[] NO_NAMES = {};

    private HttpServer server;
    private String url;
    /**
     * The four request fields are written on the server's handler thread and read on the test
     * thread once request() returns, hence volatile; each request overwrites them, so assertions
     * see only the last request that reached the server.
     */
    private volatile String method;
    private volatile String path;
    private volatile Headers headers;
    private volatile byte[] body;

    @Before
    public void setUp() throws Exception {
        Engine.acceptData = true;
        // Port 0 lets the system pick a free loopback port, which is read back into url once the
        // server starts.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            headers = exchange.getRequestHeaders();
            // The whole body is read before answering so the JSON and multipart tests can compare
            // the exact bytes sent.
            body = exchange.getRequestBody().readAllBytes();
            int status = 200;
            byte[] out = new byte[0];
            switch (path) {
                case "/page": out = PAGE.getBytes(StandardCharsets.UTF_8); break;
                case "/save": status = 201; out = "saved".getBytes(StandardCharsets.UTF_8); break;
                case "/target": out = "target page".getBytes(StandardCharsets.UTF_8); break;
                case "/missing": status = 404; out = "no such page".getBytes(StandardCharsets.UTF_8); break;
                case "/broken": status = 503; out = "try later".getBytes(StandardCharsets.UTF_8); break;
                // url is assigned only after server.start(), but the handler runs only when a
                // request arrives, so the Location header holds the real port.
                case "/moved": status = 302; exchange.getResponseHeaders().set("Location", url + "/target"); break;
                case "/zipped":
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    // Closing the gzip stream writes its trailer, so toByteArray returns a
                    // complete gzip body.
                    try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                        gzip.write("unzipped text".getBytes(StandardCharsets.UTF_8));
                    }
                    out = zipped.toByteArray();
                    exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                    break;
                default: break;
            }
            // For HttpServer, -1 means no body at all while 0 would mean a chunked body of unknown
            // length; for example /moved sends -1 and /save sends 5.
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        Horque.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        Engine.acceptData = true;
    }

    /** Sends a request as the engine does and returns the HTTPPost calls for it once it completes. */
    private static List<String> request(long id, String url, String params, String method, byte[] data,
                                        Integer[] boundaries, String[] names, String... headers) throws InterruptedException {
        // The mark limits the search to calls made after this point, so a completion left over
        // from an earlier request cannot end the wait early.
        int mark = Horque.mark();
        NativeBindings.HTTPSendJSONRequest(id, url, params, method, data, boundaries, names, headers);
        // The comma after the id stops id 6 from matching the calls of id 61.
        Horque.await(() -> Horque.since(mark).stream().anyMatch(call -> call.startsWith("HTTPPostComplete " + id + ",")));
        // The \w+ matches both HTTPPostData and HTTPPostComplete for this id, in the order they
        // were made.
        return Horque.since(mark).stream().filter(call -> call.matches("HTTPPost\\w+ " + id + ",.*"))
                .collect(Collectors.toList());
    }

    private static String last(List<String> calls) {
        // Used on lists from request(), which waited for the completion call and so is not empty.
        return calls.get(calls.size() - 1);
    }

    @Test
    public void getSendsTheHeadersAndStreamsTheBodyInChunks() throws Exception {
        // The params "page" become the path /page, and each "Name: value" string becomes a request
        // header, as the assertions below confirm.
        List<String> calls = request(61, url, "page", "GET", new byte[0], NO_BOUNDARIES, NO_NAMES, "Accept: */*", "X-Game: horque");

        assertEquals("GET /page", method + " " + path);
        assertEquals("*/*", headers.getFirst("Accept"));
        assertEquals("horque", headers.getFirst("X-Game"));
        // More than two calls means at least two data chunks before the completion.
        assertTrue(calls.size() > 2);
        assertTrue(calls.subList(0, calls.size() - 1).stream().allMatch(call -> call.startsWith("HTTPPostData 61, ")));
        // The completion reads id, fail flag, status, then "body:" and the whole body text.
        assertEquals("HTTPPostComplete 61, false, 200 body: " + PAGE, last(calls));
    }

    @Test
    public void postWithoutBoundariesSendsTheBytesAsJson() throws Exception {
        byte[] json = "{\"score\":10}".getBytes(StandardCharsets.UTF_8);
        List<String> calls = request(62, url, "save", "POST", json, NO_BOUNDARIES, NO_NAMES, "Accept: */*");

        assertEquals("POST /save", method + " " + path);
        // With no boundaries the POST is labelled application/json and the bytes are sent
        // unchanged.
        assertEquals("application/json", headers.getFirst("Content-Type"));
        assertEquals("{\"score\":10}", new String(body, StandardCharsets.UTF_8));
        assertEquals("HTTPPostComplete 62, false, 201 body: saved", last(calls));
    }

    @Test
    public void postWithBoundariesSendsOnePartPerFileCutAtTheNextBoundary() throws Exception {
        // The boundaries are start offsets, so a.png takes bytes 0 to 99 (the x's) and b.txt takes
        // bytes 100 to 249, running to the end of the data (the y's).
        byte[] data = ("x".repeat(100) + "y".repeat(150)).getBytes(StandardCharsets.US_ASCII);
        List<String> calls = request(63, url, "save", "POST", data, new Integer[] {0, 100}, new String[] {"a.png", "b.txt"});

        // The fixed boundary that the request code writes into Content-Type and between the parts.
        String boundary = "*H*O*T*H*E*A*D*";
        assertEquals("multipart/form-data; boundary=" + boundary, headers.getFirst("Content-Type"));
        // Each delimiter is CRLF, "--" and the boundary (RFC 2046); the last one ends with "--".
        String[] parts = ("\r\n" + new String(body, StandardCharsets.US_ASCII)).split(Pattern.quote("\r\n--" + boundary));
        // The leading CRLF lets the first delimiter split like the others: piece 0 is empty,
        // pieces 1 and 2 are the files, and piece 3 is what follows the closing delimiter.
        assertEquals(4, parts.length);
        assertEquals("", parts[0]);
        assertEquals("--\r\n", parts[3]);
        // A part's headers end at its first blank line; the limit of 2 keeps any later CRLFCRLF
        // inside the body.
        String[] first = parts[1].split("\r\n\r\n", 2);
        String[] second = parts[2].split("\r\n\r\n", 2);
        // The part's Content-Type follows the file extension: .png gives image/png and .txt gives
        // text/plain.
        assertTrue(first[0], first[0].contains("filename=\"a.png\"") && first[0].contains("\r\nContent-Type: image/png"));
        assertEquals("x".repeat(100), first[1]);
        assertTrue(second[0], second[0].contains("filename=\"b.txt\"") && second[0].contains("\r\nContent-Type: text/plain"));
        assertEquals("y".repeat(150), second[1]);
        assertEquals("HTTPPostComplete 63, false, 201 body: saved", last(calls));
    }

    @Test
    public void aDeleteIsSentAsDelete() throws Exception {
        request(73, url, "save", "DELETE", new byte[0], NO_BOUNDARIES, NO_NAMES, "Accept: */*");
        assertEquals("DELETE /save", method + " " + path);
    }

    @Test
    public void aGzipAnswerArrivesDecoded() throws Exception {
        List<String> calls = request(64, url, "zipped", "GET", new byte[0], NO_BOUNDARIES, NO_NAMES, "Accept: */*");

        // The request offers gzip and deflate, and the gzip-encoded reply from /zipped reaches the
        // engine as plain text.
        assertEquals("gzip, deflate", headers.getFirst("Accept-Encoding"));
        assertEquals("HTTPPostComplete 64, false, 200 body: unzipped text", last(calls));
    }

    @Test
    public void anErrorAnswerStreamsItsBodyWithItsStatus() throws Exception {
        // 404 and 503 still complete with fail false; their error bodies reach the engine like
        // normal bodies, for a GET and for a POST with a body.
        assertEquals("HTTPPostComplete 65, false, 404 body: no such page",
                last(request(65, url, "missing", "GET", new byte[0], NO_BOUNDARIES, NO_NAMES, "Accept: */*")));
        assertEquals("HTTPPostComplete 66, false, 503 body: try later",
                last(request(66, url, "broken", "POST", new byte[] {'{', '}'}, NO_BOUNDARIES, NO_NAMES, "Accept: */*")));
    }

    @Test
    public void theEngineRefusingDataEndsTheTransferWithoutCompletion() throws Exception {
        // request() is not used here because the refused transfer never sends a completion to wait
        // for.
        int mark = Horque.mark();
        Engine.acceptData = false;
        NativeBindings.HTTPSendJSONRequest(67, url, "page", "GET", new byte[0], NO_BOUNDARIES, NO_NAMES, new String[] {"Accept: */*"});
        // The wait covers only the first data chunk; acceptData is then restored so that request
        // 68 is not refused too.
        Horque.await(() -> Horque.since(mark).stream().anyMatch(call -> call.startsWith("HTTPPostData 67, ")));
        Engine.acceptData = true;
        // A second request completing shows that the first one has had its time.
        request(68, url, "save", "GET", new byte[0], NO_BOUNDARIES, NO_NAMES, "Accept: */*");

        // Once 68 has completed, id 67 shows exactly one call, the refused chunk, with no more
        // data and no completion.
        List<String> first = Horque.since(mark).stream().filter(call -> call.matches("HTTPPost\\w+ 67,.*")).collect(Collectors.toList());
        assertEquals(1, first.size());
        assertTrue(first.get(0).startsWith("HTTPPostData 67, "));
    }

    @Test
    public void unreachableServersAndMalformedUrlsCompleteWithFail() throws Exception {
        // A port the test expects to have nothing listening on.
        int closedPort = Horque.closedPort();
        // A failed connection completes with fail true, status 0 and an empty body.
        assertEquals("HTTPPostComplete 69, true, 0 body: ",
                last(request(69, "http://127.0.0.1:" + closedPort, "page", "GET", new byte[0], NO_BOUNDARIES, NO_NAMES, "Accept: */*")));
        // A URL with no scheme completes with the same failure.
        assertEquals("HTTPPostComplete 70, true, 0 body: ",
                last(request(70, "127.0.0.1:" + closedPort, "page", "GET", new byte[0], NO_BOUNDARIES, NO_NAMES, "Accept: */*")));
    }

    @Test
    public void aFollowedRedirectReportsTheRedirectedPage() throws Exception {
        // setFollowRedirects is a JVM-wide static setting, so it is saved here and restored in
        // finally to keep other tests unaffected.
        boolean follow = HttpURLConnection.getFollowRedirects();
        // The JDK follows redirects itself; with that off, the code's own redirect branch runs.
        HttpURLConnection.setFollowRedirects(false);
        try {
            // The GET to /moved gets a 302 pointing at /target; the request follows it, so the
            // engine sees 200 with the target page and the server's last request is GET /target.
            assertEquals("HTTPPostComplete 71, false, 200 body: target page",
                    last(request(71, url, "moved", "GET", new byte[0], NO_BOUNDARIES, NO_NAMES, "Accept: */*")));
            assertEquals("GET /target", method + " " + path);
            // A POST is not followed.
            assertEquals("HTTPPostComplete 72, false, 302 body: ",
                    last(request(72, url, "moved", "POST", new byte[] {'{', '}'}, NO_BOUNDARIES, NO_NAMES, "Accept: */*")));
            // The server's last request is still POST /moved, so no follow-up request was made.
            assertEquals("POST /moved", method + " " + path);
        } finally {
            HttpURLConnection.setFollowRedirects(follow);
        }
    }
}
