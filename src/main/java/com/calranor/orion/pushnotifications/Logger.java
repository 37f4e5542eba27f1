/*
 * Wraps android.util.Log under one tag behind a static switch that silences info and warning
 * messages, while errors always go out; the switch starts false, so only errors are logged until
 * setEnableDebug(true) is called.
 */
package com.calranor.orion.pushnotifications;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Logging helper
 */

public class Logger {
    public static final String TAG = "PushNotifications";

    // When set to false, INFO and WARNING won't be logged
    private static boolean enableDebug;

    public static boolean isEnableDebug() {
        return enableDebug;
    }

    /**
     * Process-wide: one call changes logging for every caller.
     */
    public static void setEnableDebug(boolean enableDebug) {
        Logger.enableDebug = enableDebug;
    }

    public static void logInfo(@NonNull String message) {
        if (enableDebug) {
            Log.i(TAG, message);
        }
    }

    public static void logWarning(@NonNull String message) {
        if (enableDebug) {
            Log.w(TAG, message);
        }
    }

    public static void logError(@NonNull String message) {
        // Error are always logged
        Log.e(TAG, message);
    }
}
