package com.calranor.privacycore;

import android.util.Log;

/**
 * Every level writes through Log.i, Log.w or Log.e under the tag "Java".
 */
public class Logger {
    public static final String TAG = "Java";

    public static void logVerbose(boolean debugLog, String mag) {
        if (debugLog) {
            Log.i(TAG, "[VERB] " + mag);
        }
    }

    public static void logInfo(boolean debugLog, String mag) {
        if (debugLog) {
            Log.i(TAG, "[INFO] " + mag);
        }
    }

    public static void logWarninig(boolean debugLog, String mag) {
        if (debugLog) {
            Log.w(TAG, "[WARN] " + mag);
        }
    }

    /**
     * Errors are logged even when debugLog is false.
     */
    public static void logError(boolean debugLog, String mag) { Log.e(TAG, "[ERROR] " + mag); }
}
