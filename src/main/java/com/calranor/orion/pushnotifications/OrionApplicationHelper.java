/*
 * Reports how important the app's own process is to the system by matching the package name
 * against ActivityManager's running processes, and whether that importance is exactly foreground.
 */
package com.calranor.orion.pushnotifications;

import android.app.ActivityManager;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

public class OrionApplicationHelper {
    public static boolean isApplicationRunningInForeground(@NonNull Context context) {
        Logger.logInfo("isApplicationRunningInForeground");
        // Only IMPORTANCE_FOREGROUND counts; the 0 returned for a process that is not listed never
        // equals it, so that case reads as not foreground.
        boolean result = (getApplicationImportance(context) == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        Logger.logInfo("isApplicationRunningInForeground: " + result);
        return result;
    }

    public static int getApplicationImportance(@NonNull Context context) {
        Logger.logInfo("getApplicationImportance");

        String packageName = context.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();

        ActivityManager.RunningAppProcessInfo foregroundAppProcess = null;
        // The first process whose name equals the package name wins; a secondary process with a
        // suffixed name never matches.
        for (ActivityManager.RunningAppProcessInfo process: appProcesses) {
            if (process.processName.equals(packageName)) {
                foregroundAppProcess = process;
                break;
            }
        }

        // 0 when the application process is not found
        int result = (foregroundAppProcess == null)?
                0: foregroundAppProcess.importance;
        Logger.logInfo("getApplicationImportance: " + result);

        return result;
    }
}
