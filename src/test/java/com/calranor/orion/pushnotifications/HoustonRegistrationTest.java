/*
 * Tests registration through OrionNotificationManager, once against HoustonStubServer and
 * otherwise against a small local HttpServer or a closed port set in the authentication URL
 * property, which these tests show the registration follows. Every result comes back through
 * RecordingEvents as "a|b|c". On success it reads federatedId|created|; on failure the first field
 * is empty, followed by an error code and message, as in "|400|Device id is missing". The manager
 * is a singleton and the URLs live in system properties; both outlast a test, so tearDown stops
 * the servers, clears both properties and sets the timeout back to 20.
 */
package com.calranor.orion.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calranor.houston.HoustonStubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HoustonRegistrationTest {
    /**
     * getInstance returns the same manager to every test, so any setting a test changes stays
     * unless tearDown resets it.
     */
    private final OrionNotificationManager manager = OrionNotificationManager.getInstance();
    private final RecordingEvents events = new RecordingEvents();
    private HoustonStubServer houston;
    private HttpServer tiny;

    @After
    public void tearDown() {
        if (houston != null) houston.stop();
        if (tiny != null) tiny.stop(0);
        System.clearProperty(HoustonStubServer.AUTHENTICATION_URL_PROPERTY);
        System.clearProperty(HoustonStubServer.DEVICES_URL_PROPERTY);
        // Puts the timeout back to 20 after answerSlowerThanTheTimeoutReportsSdkError lowers it to
        // 1, so the lower value does not reach the next test.
        manager.setTimeout(20);
    }

    /**
     * Uses the overload without an accounts map. If no result arrives within 15 s, the test fails
     * with "no callback".
     */
    private String register(String deviceUid) throws Exception {
        manager.registerForHoustonNotifications(false, 7, deviceUid, "push-token-1", "en-US", events);
        String result = events.registrations.poll(15, TimeUnit.SECONDS);
        assertTrue("no callback", result != null);
        return result;
    }

    /** A server that answers every authentication with the given body after the given delay. */
    private void answerAuthenticationWith(String body, long delayMs) throws Exception {
        tiny = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tiny.createContext("/", exchange -> {
            try {
                // An interrupted sleep is ignored, so the answer is still sent.
                Thread.sleep(delayMs);
            } catch (InterruptedException ignored) {
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // HttpServer reads a length of 0 as a chunked body and -1 as no body. An empty body
            // therefore sends -1, so the client sees a truly empty response.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        tiny.start();
        // The context "/" matches any path, so whatever fills the two %s placeholders, the request
        // reaches this handler.
        System.setProperty(HoustonStubServer.AUTHENTICATION_URL_PROPERTY,
                "http://127.0.0.1:" + tiny.getAddress().getPort() + "/%s-%s");
    }

    @Test
    public void registrationReportsTheFederatedIdAndStatus() throws Exception {
        houston = HoustonStubServer.start();
        houston.pointSettingsHere();
        HashMap<String, String> accounts = new HashMap<>();
        accounts.put("league", "L-42");

        // The stub stores the accounts map, checked below as externalAccounts.
        manager.registerForHoustonNotifications(false, 7, "device-1", "push-token-1", "en-US", accounts, events);

        String result = events.registrations.poll(15, TimeUnit.SECONDS);
        // The device is looked up by the same 7, false and "device-1" that were passed to the
        // registration.
        HoustonStubServer.Device device = houston.findDevice(7, false, "device-1");
        assertEquals(device.federatedId + "|created|", result);
        assertEquals("push-token-1", device.pushToken);
        assertEquals("android-firebase", device.platform);
        assertEquals(accounts, device.externalAccounts);
    }

    @Test
    public void authenticationErrorReportsItsCodeAndMessage() throws Exception {
        houston = HoustonStubServer.start();
        houston.pointSettingsHere();

        // An empty device id gets the stub's 400 answer, reported as code and message.
        assertEquals("|400|Device id is missing", register(""));
    }

    @Test
    public void failedConnectionReportsSdkError() throws Exception {
        int freePort;
        // Closing the socket at the end of the try frees the port, so nothing listens there and
        // the connection fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            freePort = socket.getLocalPort();
        }
        System.setProperty(HoustonStubServer.AUTHENTICATION_URL_PROPERTY, "http://127.0.0.1:" + freePort + "/%s-%s");

        assertTrue(register("device-1").startsWith("|SDK_ERROR|"));
    }

    @Test
    public void emptyAnswerReportsNetworkErrorAndMalformedOneJsonError() throws Exception {
        answerAuthenticationWith("", 0);
        assertEquals("|NETWORK_ERROR|Houston response is null or empty", register("device-1"));
        // The first server is stopped before the field is replaced, because tearDown only stops
        // the last one.
        tiny.stop(0);

        answerAuthenticationWith("<html>busy</html>", 0);
        assertTrue(register("device-1").startsWith("|JSON_ERROR|"));
    }

    @Test
    public void answerSlowerThanTheTimeoutReportsSdkError() throws Exception {
        answerAuthenticationWith("{}", 3000);
        // The answer comes 3000 ms after the request, while the timeout is 1, so the request gives
        // up first and reports SDK_ERROR.
        manager.setTimeout(1);

        assertTrue(register("device-1").startsWith("|SDK_ERROR|"));
    }
}
