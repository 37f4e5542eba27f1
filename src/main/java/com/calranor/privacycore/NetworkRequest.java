package com.calranor.privacycore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs HTTP requests one at a time on a single background thread, in submission order.
 */
public class NetworkRequest {
    /**
     * A single thread means a slow request delays every request queued after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private boolean debugLog = true;

    /**
     * callback will be invoked with following arguments
     *  - long callback
     *  - long state
     *  - int serverCode
     *  - String response
     *  - Array<String> lines like "key=value"
     * == Data from C++ side ==
     *  - String uri in format like "https://host.example/path/"
     *  - String method "POST"
     *  - Array<String> headers like "Content-Type:application/json"
     *  - int timeout
     *  - String payload
     */
    public NetworkRequest() {
        Logger.logVerbose(debugLog, "NetworkRequest()");
        System.loadLibrary("MxPrivacyCore");
    }

    public void SetDebugLog(boolean enable) {
        debugLog = enable;
    }

    public void ExecuteRequest(
        long callback,
        long state,
        String uri,
        String method,
        String[] headers,
        int timeout,
        String payload
    ) {
        Logger.logVerbose(debugLog, "ExecuteRequest");
        // Responses for native callers are routed back to native code through OnResponseReceived.
        executor.execute(new NetworkRequestExecutor(debugLog, this::OnResponseReceived, callback, state, uri, method, headers, timeout, payload));
    }

    public void ExecuteRequest(
            String uri,
            String method,
            NetworkRequestEvents callbacks,
            String[] headers,
            int timeout,
            String payload
    ) {
        Logger.logVerbose(debugLog, "ExecuteRequest (Java)");
        // Callback and state are passed as zero because Java callers get their results through
        // callbacks.
        executor.execute(new NetworkRequestExecutor(debugLog, callbacks, 0, 0, uri, method, headers, timeout, payload));
    }

    /**
     * Implemented in the MxPrivacyCore native library loaded by the constructor.
     */
    public native void OnResponseReceived(long callback, long state, int serverCode, String error, String[] headers);
}
