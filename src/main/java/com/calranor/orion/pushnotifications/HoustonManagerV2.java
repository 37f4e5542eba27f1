/*
 * Registers a device for push notifications in two HTTP POSTs run on a background thread. The
 * first POST sends the device id, language and external accounts to an authentication endpoint and
 * gets back an AToken. The second POST sends that AToken with the push token and language to a
 * devices endpoint. Both URLs are built from a product number and a prod or dev switch, and a
 * system property can replace either format. Results reach the caller through
 * OnHoustonRegistrationFinished: federatedId and the server's status on success, or an empty id
 * with a status such as NETWORK_ERROR, JSON_ERROR, SDK_ERROR or the server's code on failure.
 */
package com.calranor.orion.pushnotifications;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HoustonManagerV2 {
    /**
     * Keys read from the authentication reply; if the reply has a message key, the code treats it
     * as an error.
     */
    private static final String authAToken = "AToken";
    private static final String authCode = "code";
    private static final String authCountry = "country";
    private static final String authExternalAccounts = "externalAccounts";
    private static final String authMessage = "message";
    private static final String authUserId = "userId";
    /**
     * The third placeholder takes the key and value pairs already joined, so an empty map yields
     * an empty externalAccounts object.
     */
    private static final String authenticationBodyDeviceLanguageAccountsFormat = "{ \"id\": \"%s\", \"lang\": \"%s\", \"externalAccounts\": { %s } }";
    /**
     * Filled with the product number and then prod or dev; for example, product 7 with isProd
     * false gives the host prefix authentication-7-dev.
     */
    private static final String authenticationRequestProductEnvironmentFormat = "https://authentication-%s-%s.push-backend.example/auth";
    // System properties that replace the two URL formats, for example to reach a backend on this machine.
    private static final String authenticationUrlFormatProperty = "houston.authentication.url.format";
    /**
     * Keys read from the devices reply; each one that is missing becomes an empty string.
     */
    private static final String deviceDevice = "device";
    private static final String deviceFederatedId = "federatedId";
    private static final String deviceId = "id";
    private static final String deviceLocale = "locale";
    private static final String deviceMessage = "message";
    private static final String devicePlatform = "platform";
    private static final String deviceStatus = "status";
    private static final String deviceTimezone = "timezone";
    /**
     * Sent as the platform value in every device registration body.
     */
    private static final String firebasePlatform = "android-firebase";
    /**
     * The arguments go in this order: AToken, platform, push token, then the language string
     * passed to registerDevice as locale.
     */
    private static final String registerBodyATokenPlatformTokenLocaleFormat = "{ \"AToken\": \"%s\", \"platform\": \"%s\", \"device\": \"%s\", \"locale\": \"%s\" }";
    /**
     * Filled the same way as the authentication format: product first, then prod or dev.
     */
    private static final String registerRequestProductEnvironmentFormat = "https://push-notifications-%s-%s.push-backend.example/devices";
    private static final String registerUrlFormatProperty = "houston.devices.url.format";
    /**
     * Worker for the most recent registerDevice call; each new call interrupts it and then
     * replaces it.
     */
    private Thread thread;
    /**
     * In seconds; executePostRequest multiplies it by 1000 and uses the result for both the
     * connect timeout and the read timeout.
     */
    private int requestTimeout = 20;
    private Context launchingContext = null;

    public void enableDebug(boolean enable) {
        Logger.setEnableDebug(enable);
        Logger.logInfo("Debug logs for HoustonManager are enabled");
    }

    /**
     * Each request reads the value when it opens its connection, so the change applies to later
     * requests. A value of zero means no timeout, and a negative value makes HttpURLConnection
     * throw.
     */
    public void setTimeout(int timeout) {
        this.requestTimeout = timeout;
        Logger.logInfo("HoustonManager: setTimeout " + timeout);
    }

    /**
     * Keeps the application context rather than the activity itself; a null main throws before
     * anything is stored.
     */
    public void initialize(Activity main) {
        Logger.logInfo("Initializing Houston Manager");
        this.launchingContext = main.getApplicationContext();
        if (this.launchingContext == null) {
            Logger.logError("Houston Manager initialization: Context is not set!");
        }
    }

    /**
     * Registers with no external accounts, so the authentication body carries an empty
     * externalAccounts object.
     */
    public void registerDevice(final boolean isProd, final int product, String uid, String token, String language, PushNotificationsEvents pushNotificationsEvents) throws Exception {
        registerDevice(isProd, product, uid, token, language, new HashMap<>(), pushNotificationsEvents);
    }

    /**
     * Returns at once. The result arrives through callback on the worker thread, not on the
     * caller's thread.
     */
    public void registerDevice(final boolean isProd, final int product, final String uid, final String token, final String language, final HashMap<String, String> externalAccounts, final PushNotificationsEvents callback) throws Exception {
        Logger.logInfo("(*) Register device: begin ");
        // Interrupting only sets the earlier worker's flag. Its network calls may still run, but
        // its callbacks guarded by isInterrupted are then skipped.
        if (this.thread != null) {
            this.thread.interrupt();
        }
        // The externalAccounts map is not copied, so the worker reads it after this method has
        // returned.
        this.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                registerDeviceInBackground(externalAccounts, product, isProd, uid, language, token, callback);
            }
        });
        this.thread.start();
    }

    // Authenticates the device, then registers its push token; runs on the worker thread.
    private void registerDeviceInBackground(HashMap<String, String> externalAccounts, int product, boolean isProd, String uid, String language, String token, PushNotificationsEvents callback) {
        // The inner catches handle only JSON parse failures from each step; network errors and all
        // other exceptions fall through to the outer catch.
        try {
            Logger.logInfo("(1) Authenticating...");
            String externalAccountsLines = "";
            if (externalAccounts.size() > 0) {
                ArrayList<String> accountsList = new ArrayList<>();
                for (Map.Entry<String, String> entry : externalAccounts.entrySet()) {
                    // For a map with a=1 and b=2, the joined text is "a" : "1","b" : "2", in
                    // whatever order the HashMap iterates.
                    accountsList.add("\"" + entry.getKey() + "\" : \"" + entry.getValue() + "\"");
                }
                externalAccountsLines = TextUtils.join(",", accountsList);
            }
            // A replacement format from the system property must take the same two arguments in
            // the same order. A placeholder with no matching argument throws inside String.format
            // and is reported as SDK_ERROR.
            String authUrl = String.format(Locale.US, System.getProperty(authenticationUrlFormatProperty, authenticationRequestProductEnvironmentFormat), product, isProd ? "prod" : "dev");
            String authBody = String.format(Locale.US, authenticationBodyDeviceLanguageAccountsFormat, uid, language, externalAccountsLines);
            Logger.logInfo("(1) Authenticating: " + authBody);
            DeviceAuthenticationV2 dataAuth = new DeviceAuthenticationV2();
            String connectionResult = "";
            try {
                // Empty means either an empty body or no readable stream, because
                // executePostRequest returns the body text whatever the HTTP status is.
                connectionResult = executePostRequest(authUrl, authBody);
                if (connectionResult.equals("")) {
                    Logger.logError("(1) Authenticating: Houston response is null or empty");
                    if (!Thread.currentThread().isInterrupted()) {
                        callback.OnHoustonRegistrationFinished("", "NETWORK_ERROR", "Houston response is null or empty");
                    }
                    return;
                }
                // A body that is not a JSON object, such as an HTML error page, throws
                // JSONException here and ends as JSON_ERROR.
                JSONObject jsonObject = new JSONObject(connectionResult);
                dataAuth.AToken = jsonObject.has(authAToken) ? jsonObject.getString(authAToken) : "";
                dataAuth.country = jsonObject.has(authCountry) ? jsonObject.getString(authCountry) : "";
                dataAuth.userId = jsonObject.has(authUserId) ? jsonObject.getString(authUserId) : "";
                dataAuth.message = jsonObject.has(authMessage) ? jsonObject.getString(authMessage) : "";
                // getInt also accepts a numeric string, but a code that is not numeric throws
                // JSONException.
                dataAuth.code = jsonObject.has(authCode) ? jsonObject.getInt(authCode) : 0;
                dataAuth.externalAccounts = new HashMap<>();
                // If the key holds anything other than an object, getJSONObject throws, which also
                // ends as JSON_ERROR.
                JSONObject accounts = jsonObject.has(authExternalAccounts) ? jsonObject.getJSONObject(authExternalAccounts) : null;
                if (accounts != null) {
                    Iterator<String> keys = accounts.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = accounts.getString(key);
                        dataAuth.externalAccounts.put(key, value);
                    }
                }
                // A reply with a message key counts as a failure whatever its HTTP status or other
                // fields. The code, or 0 when absent, goes to the callback as text:
                // {"message":"x"} gives status "0".
                if (jsonObject.has(authMessage)) {
                    Logger.logError("(1) Authenticating: Houston returns error: " + dataAuth.message);
                    if (!Thread.currentThread().isInterrupted()) {
                        callback.OnHoustonRegistrationFinished("", Integer.toString(dataAuth.code), dataAuth.message);
                    }
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.logError("(1) Authenticating: Houston response is not valid: " + connectionResult);
                if (!Thread.currentThread().isInterrupted()) {
                    callback.OnHoustonRegistrationFinished("", "JSON_ERROR", e.getMessage());
                }
                return;
            }
            // The AToken is masked in the log. An empty token still goes on to step two, because
            // only a message key stops the flow.
            Logger.logInfo("AToken: " + (dataAuth.AToken.isEmpty() ? "" : "***") + ", UserId: " + dataAuth.userId + ", Country: " + dataAuth.country + ", Code: " + dataAuth.code + ", Message: " + dataAuth.message);
            Logger.logInfo("(2) Devices...");
            // Built the same way as the authentication URL, but with its own override property.
            String deviceUrl = String.format(Locale.US, System.getProperty(registerUrlFormatProperty, registerRequestProductEnvironmentFormat), product, isProd ? "prod" : "dev");
            String deviceBody = String.format(Locale.US, registerBodyATokenPlatformTokenLocaleFormat, dataAuth.AToken, firebasePlatform, token, language);
            // Logs the same body that is sent, with the AToken replaced by ***.
            Logger.logInfo("(2) Devices: " + String.format(Locale.US, registerBodyATokenPlatformTokenLocaleFormat, "***", firebasePlatform, token, language));
            DeviceRegistrationV2 dataDevice = new DeviceRegistrationV2();
            connectionResult = "";
            try {
                connectionResult = executePostRequest(deviceUrl, deviceBody);
                // Unlike step one, a message key here does not mean an error: the server's status
                // and message go to the callback together with federatedId.
                if (!connectionResult.equals("")) {
                    JSONObject jsonObject = new JSONObject(connectionResult);
                    dataDevice.id = jsonObject.has(deviceId) ? jsonObject.getString(deviceId) : "";
                    dataDevice.federatedId = jsonObject.has(deviceFederatedId) ? jsonObject.getString(deviceFederatedId) : "";
                    dataDevice.platform = jsonObject.has(devicePlatform) ? jsonObject.getString(devicePlatform) : "";
                    dataDevice.device = jsonObject.has(deviceDevice) ? jsonObject.getString(deviceDevice) : "";
                    dataDevice.timezone = jsonObject.has(deviceTimezone) ? jsonObject.getString(deviceTimezone) : "";
                    dataDevice.locale = jsonObject.has(deviceLocale) ? jsonObject.getString(deviceLocale) : "";
                    dataDevice.status = jsonObject.has(deviceStatus) ? jsonObject.getString(deviceStatus) : "";
                    dataDevice.message = jsonObject.has(deviceMessage) ? jsonObject.getString(deviceMessage) : "";
                    Logger.logInfo("(2) Devices: UserID: " + dataDevice.id + ", FederatedID: " + dataDevice.federatedId + ", Platform: " + dataDevice.platform + ", Device: " + dataDevice.device + ", Timezone: " + dataDevice.timezone + ", Locale: " + dataDevice.locale + ", Status: " + dataDevice.status + ", Message: " + dataDevice.message);
                    if (!Thread.currentThread().isInterrupted()) {
                        callback.OnHoustonRegistrationFinished(dataDevice.federatedId, dataDevice.status, dataDevice.message);
                    }
                    Logger.logInfo("(*) Register device: end");
                    return;
                }
                // Reached only when the devices reply came back empty.
                Logger.logError("(2) Devices: Houston response is null or empty");
                if (!Thread.currentThread().isInterrupted()) {
                    callback.OnHoustonRegistrationFinished("", "NETWORK_ERROR", "Houston response is null or empty");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.logError("(2) Devices: Houston response is not valid: " + connectionResult);
                if (!Thread.currentThread().isInterrupted()) {
                    callback.OnHoustonRegistrationFinished("", "JSON_ERROR", e.getMessage());
                }
            }
        } catch (Exception e) {
            // A timeout is an InterruptedIOException too, but it is a network failure, not an
            // interrupt, and is reported below.
            if (e instanceof InterruptedIOException && !(e instanceof SocketTimeoutException)) {
                Logger.logError("(*) Register device: interrupted");
                return;
            }
            // Any other exception goes to SDK_ERROR with the exception's message, which may be
            // null. Examples are a malformed URL, an IOException, a socket timeout from either
            // step, or a bad overridden format.
            e.printStackTrace();
            String errorMessage = e.getMessage();
            Logger.logError("(*) Register device: Unexpected Exception: " + errorMessage);
            callback.OnHoustonRegistrationFinished("", "SDK_ERROR", errorMessage);
        }
    }

    /**
     * Posts data as UTF-8 JSON and returns the response body as text for any status code. It reads
     * the normal stream for 200 and the error stream otherwise, and returns an empty string when
     * no stream is available.
     */
    private String executePostRequest(String url, String data) throws Exception {
        Logger.logInfo("executePostRequest");
        OutputStream outputStream = null;
        InputStream inputStream = null;
        Reader reader = null;
        // With the default of 20 seconds this gives 20000 ms for connecting and again for each
        // read.
        int timeoutMilliseconds = this.requestTimeout * 1000;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(timeoutMilliseconds);
            connection.setReadTimeout(timeoutMilliseconds);
            connection.setRequestProperty("User-Agent", "com.calranor.orion");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Content-Type", "application/json");
            // Needed before getOutputStream is allowed. Opening the output stream already
            // connects, so the later connect call has nothing left to do.
            connection.setDoOutput(true);
            outputStream = connection.getOutputStream();
            byte[] outputInBytes = data.getBytes(StandardCharsets.UTF_8);
            outputStream.write(outputInBytes, 0, outputInBytes.length);
            connection.connect();
            // Finishes the request. It can throw on a network failure or timeout, and the
            // exception passes to the caller.
            int httpResult = connection.getResponseCode();
            Logger.logInfo("Response Code: " + httpResult);
            if (httpResult == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
            } else {
                // getErrorStream can return null, for example when the server sent no body; the
                // null check below then yields an empty string.
                inputStream = connection.getErrorStream();
            }
            StringBuilder stringBuilder = new StringBuilder();
            if (inputStream != null) {
                char[] buffer = new char[1024];
                // Uses the platform default charset, which is UTF-8 on Android.
                reader = new BufferedReader(new InputStreamReader(inputStream));
                while (true) {
                    int numRead = reader.read(buffer, 0, buffer.length);
                    // read returns -1 at end of stream and never returns 0 for a non-empty buffer,
                    // so the loop ends only at end of stream.
                    if (numRead <= 0) {
                        break;
                    }
                    stringBuilder.append(buffer, 0, numRead);
                }
            }
            if (httpResult != HttpURLConnection.HTTP_OK) {
                Logger.logError("Response Code: " + httpResult + ", Response Error: " + stringBuilder);
            }
            return stringBuilder.toString();
        } finally {
            // Closed on every path, a failed write or read included, so no socket is left open.
            if (outputStream != null) {
                outputStream.close();
            }
            if (reader != null) {
                reader.close();
            }
            // inputStream is closed only through reader. reader is null only when no stream was
            // obtained.
            connection.disconnect();
        }
    }
}
