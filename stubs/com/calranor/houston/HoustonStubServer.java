package com.calranor.houston;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Houston push backend, which can't be had here: a small HTTP server on loopback,
 * on a free port, that authenticates devices and registers their push tokens, kept in memory.
 * Whoever uses it (the example, a test) starts and stops it; pointSettingsHere() sets the two URL
 * formats that HoustonManagerV2 reads. The product and environment come from the URL path.
 */
public class HoustonStubServer {
    public static final String AUTHENTICATION_URL_PROPERTY = "houston.authentication.url.format";
    public static final String DEVICES_URL_PROPERTY = "houston.devices.url.format";

    private static final Pattern AUTHENTICATION_PATH = Pattern.compile("/authentication-(\\d+)-(prod|dev)/auth");
    private static final Pattern DEVICES_PATH = Pattern.compile("/push-notifications-(\\d+)-(prod|dev)/devices");
    private static final Pattern LANGUAGE_REGION = Pattern.compile("[a-zA-Z]{2,3}[-_]([a-zA-Z]{2})");

    /**
     * A device as the backend knows it, for one product and environment.
     */
    public static final class Device {
        public final String id;
        public final String userId = UUID.randomUUID().toString();
        public String language;
        public Map<String, String> externalAccounts = new HashMap<>();
        public String federatedId;
        public String platform;
        public String pushToken;
        public String locale;

        Device(String id) {
            this.id = id;
        }
    }

    private final HttpServer server;
    /** Keyed by "product-environment/device id". */
    private final Map<String, Device> devices = new HashMap<>();
    /** Keyed by "product-environment/AToken". */
    private final Map<String, Device> sessions = new HashMap<>();

    private HoustonStubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public static HoustonStubServer start() throws IOException {
        HoustonStubServer houston = new HoustonStubServer();
        houston.server.start();
        return houston;
    }

    public void stop() {
        server.stop(0);
    }

    public void pointSettingsHere() {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(AUTHENTICATION_URL_PROPERTY, base + "/authentication-%s-%s/auth");
        System.setProperty(DEVICES_URL_PROPERTY, base + "/push-notifications-%s-%s/devices");
    }

    public synchronized Device findDevice(int product, boolean isProd, String deviceId) {
        return devices.get(product + "-" + (isProd ? "prod" : "dev") + "/" + deviceId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher authentication = AUTHENTICATION_PATH.matcher(path);
            Matcher registration = DEVICES_PATH.matcher(path);
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer = error(405, "Only POST is served");
            } else if (authentication.matches()) {
                answer = authenticate(authentication.group(1) + "-" + authentication.group(2), readBody(exchange));
            } else if (registration.matches()) {
                answer = register(registration.group(1) + "-" + registration.group(2), readBody(exchange));
            } else {
                answer = error(404, "No such resource: " + path);
            }
        } catch (JSONException e) {
            answer = error(400, "Body is not valid JSON: " + e.getMessage());
        }
        // An error answer carries its HTTP status as its code.
        int status = answer.optInt("code", 200);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    private synchronized JSONObject authenticate(String scope, JSONObject request) throws JSONException {
        String id = request.optString("id", "");
        if (id.isEmpty()) {
            return error(400, "Device id is missing");
        }
        Device device = devices.get(scope + "/" + id);
        if (device == null) {
            device = new Device(id);
            devices.put(scope + "/" + id, device);
        }
        device.language = request.optString("lang", "");
        JSONObject accounts = request.optJSONObject("externalAccounts");
        device.externalAccounts = new HashMap<>();
        if (accounts != null) {
            for (Iterator<String> keys = accounts.keys(); keys.hasNext(); ) {
                String key = keys.next();
                device.externalAccounts.put(key, accounts.getString(key));
            }
        }
        String aToken = UUID.randomUUID().toString();
        sessions.put(scope + "/" + aToken, device);

        Matcher region = LANGUAGE_REGION.matcher(device.language);
        return new JSONObject()
                .put("AToken", aToken)
                .put("userId", device.userId)
                .put("country", region.matches() ? region.group(1).toUpperCase() : "")
                .put("externalAccounts", new JSONObject(device.externalAccounts));
    }

    private synchronized JSONObject register(String scope, JSONObject request) throws JSONException {
        Device device = sessions.get(scope + "/" + request.optString("AToken", ""));
        if (device == null) {
            return error(401, "Unknown AToken");
        }
        String pushToken = request.optString("device", "");
        if (pushToken.isEmpty()) {
            return error(400, "Push token is missing");
        }
        String status = device.pushToken == null ? "created" : "updated";
        if (device.federatedId == null) {
            device.federatedId = UUID.randomUUID().toString();
        }
        device.platform = request.optString("platform", "");
        device.pushToken = pushToken;
        device.locale = request.optString("locale", "");
        return new JSONObject()
                .put("id", device.userId)
                .put("federatedId", device.federatedId)
                .put("platform", device.platform)
                .put("device", device.pushToken)
                .put("timezone", TimeZone.getDefault().getID())
                .put("locale", device.locale)
                .put("status", status);
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject readBody(HttpExchange exchange) throws IOException, JSONException {
        try (InputStream body = exchange.getRequestBody()) {
            return new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
