/*
 * Runs one HTTP request on whatever thread executes it and reports the outcome once through
 * NetworkRequestEvents.OnResponseReceived, handing back the callback and state values untouched.
 * The constructor only stores settings. The run method opens the connection, applies default and
 * caller headers, writes a POST body, reads the body from the success or error stream, flattens
 * the response headers, then fires the event. Any exception skips the remaining steps and reports
 * the exception text with an empty header array.
 */
package com.calranor.privacycore;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "unused"})
public class NetworkRequestExecutor implements Runnable {

    // Opaque to this class; it is only passed back with the response, together with state.
    private final long callback;
    private final NetworkRequestEvents events;
    private final String uri;
    private final String method;
    private final long state;
    // Holds alternating name and value entries; a trailing unpaired name is ignored.
    private final String[] requestHeaders;
    private final String payload;
    private final int timeout;
    private final boolean debugLog;


    public NetworkRequestExecutor(
            boolean debugLog,
            NetworkRequestEvents events,
            long callback,
            long state,
            String uri,
            String method,
            String[] requestHeaders,
            int timeout,
            String payload)
    {
        this.debugLog = debugLog;
        this.events = events;
        this.callback = callback;
        this.state = state;
        this.uri = uri;
        // Upper-cased with the root locale so a "post" argument still matches the "POST" check in
        // run under any default locale; a null method throws here.
        this.method = method.toUpperCase(Locale.ROOT);
        this.requestHeaders = requestHeaders;
        this.timeout = timeout;
        this.payload = payload;
    }

    @Override
    public void run() {

        // Stays -2 in the failure report when the exception happens before getResponseCode
        // returns.
        int responseCode = -2;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(uri);
            // The timeout is in seconds, so 30 becomes 30000, and the same value bounds both
            // connecting and each read.
            final int timeoutMs = timeout * 1000;
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeoutMs); // Time in milliseconds.
            connection.setReadTimeout(timeoutMs);
            // These are set before the caller's headers so a caller entry with the same name
            // replaces the defaults.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setRequestProperty("Accept", "*/*");
            // Stopping at length - 1 keeps index + 1 in range: five entries yield pairs 0/1 and
            // 2/3, and entry 4 is dropped.
            for (int index = 0; index < requestHeaders.length - 1; index += 2) {
                Logger.logVerbose(debugLog, "Write Header [" + requestHeaders[index] + "] = " + requestHeaders[index + 1]);
                connection.setRequestProperty(requestHeaders[index], requestHeaders[index + 1]);
            }
            // setDoOutput must come before getOutputStream; a body is only ever written for POST.
            if (method.equals("POST") && payload != null) {
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                byte[] input = payload.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }
            connection.connect();

            responseCode = connection.getResponseCode();
            Logger.logVerbose(debugLog,"Response Code: " + responseCode);

            InputStream inStream;

            // Only 200 reads the normal stream; every other code, other 2xx included, reads the
            // error stream, which can be null and then leaves the body empty.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inStream = connection.getInputStream();
            } else {
                inStream = connection.getErrorStream();
            }

            StringBuilder responseData = new StringBuilder();

            if (inStream != null) {
                char[] buffer = new char[1024];
                int len;
                InputStreamReader in = new InputStreamReader(inStream);
                Reader bufferedReader = new BufferedReader(in);
                while ((len = bufferedReader.read(buffer, 0, buffer.length)) > 0) {
                    responseData.append(buffer, 0, len);
                }
            }

            // Only the first value of each header survives, and the status line's null key becomes
            // an empty string.
            Map<String, List<String>> map = connection.getHeaderFields();
            List<String> pairs = new ArrayList<>();
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                List<String> list = entry.getValue();
                String v = list == null ? "" : list.get(0);
                String k = entry.getKey();
                pairs.add(k == null ? "" : k);
                pairs.add(v == null ? "" : v);
                Logger.logVerbose(this.debugLog, "Read Header [" + k + "] = " + v);
            }
            // Holds twice the entry count, in the same name-then-value layout as the request
            // headers.
            String[] headers = new String[pairs.size()];
            pairs.toArray(headers);

            connection.disconnect();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                Logger.logError(debugLog, "Response Code: " + responseCode + ", Response Error: " + responseData);
            } else {
                Logger.logVerbose(debugLog, "Response Payload: " + responseData);
            }

            if (events != null) {
                events.OnResponseReceived(callback, state, responseCode, responseData.toString(), headers);
            }
        }
        catch (Exception e)
        {
            // responseCode still holds whatever was reached, so a connect timeout reports -2 while
            // a failure after the status arrived reports the real code.
            e.printStackTrace();
            // A failure after the connection was opened releases it too.
            if (connection != null) {
                connection.disconnect();
            }
            if (events != null) {
                events.OnResponseReceived(callback, state, responseCode, e.toString(), new String[0]);
            }
        }
    }
}
