/*
 * Writes messages under the tag "Java". Verbose, info and warning messages print only when the
 * passed flag is true; errors always print and ignore the flag.
 */
package com.calranor.privacycore;

import android.util.Log;

public class Logger {
    public static final String TAG = "Java";

    public static void logVerbose(boolean debugLog, String message) {
        if (debugLog) {
            Log.i(TAG, "[VERB] " + message);
        }
    }

    public static void logInfo(boolean debugLog, String message) {
        if (debugLog) {
            Log.i(TAG, "[INFO] " + message);
        }
    }

    public static void logWarninig(boolean debugLog, String message) {
        if (debugLog) {
            Log.w(TAG, "[WARN] " + message);
        }
    }

    public static void logError(boolean debugLog, String message) { Log.e(TAG, "[ERROR] " + message); }
}
