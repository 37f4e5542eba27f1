/*
 * Runs NetworkRequest against a loopback HTTP server, created anew for each test, that echoes the
 * request method, the X-Game header and the body, and answers /missing with 404. Java callers get
 * results through a NetworkRequestEvents lambda, which puts the code with the error text in one
 * queue and the response headers in another. Native callers' results go to a Robolectric shadow of
 * OnResponseReceived, which records the callback, state, code and error in a static queue. Results
 * are awaited with a ten-second poll, so a request that never answers fails an assertion instead
 * of hanging the run.
 */
package com.calranor.privacycore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The shadow replaces NetworkRequest's OnResponseReceived for every test in this class, so results
 * of native-path requests land in ShadowNativeCore.received instead of reaching native code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkRequestTest.ShadowNativeCore.class)
public class NetworkRequestTest {
    /** The game's native core, which receives the responses of native requests. */
    @Implements(NetworkRequest.class)
    public static class ShadowNativeCore {
        /**
         * Static, so the test can read it without getting hold of the shadow instance that
         * Robolectric creates.
         */
        static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        @Implementation
        protected void OnResponseReceived(long callback, long state, int serverCode, String error, String[] headers) {
            // Headers are dropped. On success the error argument carries the response body, as the
            // last test expects: callback 77, state 88 and the echo of a plain GET give
            // "77|88|200|GET null ".
            received.add(callback + "|" + state + "|" + serverCode + "|" + error);
        }
    }

    private final BlockingQueue<String> responses = new LinkedBlockingQueue<>();
    private final BlockingQueue<List<String>> headers = new LinkedBlockingQueue<>();
    /**
     * The test reads a header's value at its name's index plus one, so responseHeaders is taken as
     * a flat name, value, name, value array; it is empty on a refused connection.
     */
    private final NetworkRequestEvents events = (callback, state, serverCode, error, responseHeaders) -> {
        headers.add(Arrays.asList(responseHeaders));
        responses.add(serverCode + "|" + error);
    };
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers with the method, the X-Game header and the request body; /missing answers 404.
        server.createContext("/", exchange -> {
            // A request without a body gives "", and a missing X-Game header concatenates as
            // "null", which together make the "GET null " answer with its trailing space.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game") + " " + body;
            int code = exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200;
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // HttpServer's Headers store names with only the first letter upper case, which is why
            // the test looks this header up as "X-answer".
            exchange.getResponseHeaders().set("X-Answer", "42");
            // The length is counted in bytes, not chars, so a non-ASCII answer still gets a
            // matching Content-Length.
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // A delay of zero seconds means the server does not wait for exchanges still in progress.
        server.stop(0);
    }

    private String next() throws InterruptedException {
        // Gives null after ten seconds without a result, and that null then fails the caller's
        // assertEquals.
        return responses.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void javaRequestsReportCodeBodyAndHeaders() throws Exception {
        NetworkRequest request = new NetworkRequest();
        // The assertion below expects the lower-case "get" to arrive at the server as GET.
        request.ExecuteRequest(base + "/scores", "get", events, new String[0], 5, null);
        // The headers are read as name/value pairs: X-Game gets "12", and the unpaired "Dangling"
        // must not stop the request, which still answers 200.
        request.ExecuteRequest(base + "/scores", "POST", events, new String[]{"X-Game", "12", "Dangling"}, 5, "{\"score\":3}");
        request.ExecuteRequest(base + "/missing", "GET", events, new String[0], 5, null);

        assertEquals("200|GET null ", next());
        // take() waits without a timeout; the first headers list is taken to be the GET's.
        List<String> getHeaders = headers.take();
        int answer = getHeaders.indexOf("X-answer");
        assertEquals("42", getHeaders.get(answer + 1));
        assertEquals("200|POST 12 {\"score\":3}", next());
        assertEquals("404|GET null ", next());
    }

    @Test
    public void refusedConnectionReportsMinusTwoAndTheException() throws Exception {
        int freePort;
        // Binding port 0 and then closing the socket gives a port that was free a moment ago and
        // now has no listener, so a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            freePort = socket.getLocalPort();
        }

        new NetworkRequest().ExecuteRequest("http://127.0.0.1:" + freePort + "/", "GET", events, new String[0], 5, null);

        String result = next();
        // The refusal is reported as code -2 with the exception's string as the error; the result
        // is passed as the message so a failure shows what actually arrived.
        assertTrue(result, result.startsWith("-2|java.net.ConnectException"));
        assertEquals(0, headers.take().size());
    }

    @Test
    public void nativeRequestsReturnToTheNativeCore() throws Exception {
        // The native overload takes callback and state handles, 77 and 88, in place of an events
        // object, and both come back unchanged in the result.
        new NetworkRequest().ExecuteRequest(77, 88, base + "/scores", "GET", new String[0], 5, null);

        assertEquals("77|88|200|GET null ", ShadowNativeCore.received.poll(10, TimeUnit.SECONDS));
    }
}
