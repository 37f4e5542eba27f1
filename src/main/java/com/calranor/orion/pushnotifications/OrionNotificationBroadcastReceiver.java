/*
 * Handles each broadcast carrying notification extras, such as those the Firebase service sends,
 * by passing it to OrionNotificationManager's callback, showing a system notification through
 * LocalNotificationHelper, or both. Intents flagged as coming from the notification center go
 * straight to the manager. Otherwise the tap intent is taken from the extras or built from the
 * manager's launching intent, and the branch is chosen by whether the app is in the foreground and
 * by the manager's show and trigger settings.
 */
package com.calranor.orion.pushnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class OrionNotificationBroadcastReceiver extends BroadcastReceiver {

    /**
     * One eagerly built instance for getInstance; onReceive keeps no fields, so it behaves like
     * any other instance.
     */
    private static final OrionNotificationBroadcastReceiver shared = new OrionNotificationBroadcastReceiver();

    public static OrionNotificationBroadcastReceiver getInstance() {
        return shared;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive");

        Bundle bundle = intent != null ? intent.getExtras() : null;

        if (bundle != null) {
            for (String key: bundle.keySet()) {
                Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: Data: Key: " + key + " Value: " +
                    bundle.get(key));
            }

            OrionNotificationManager notificationManager = OrionNotificationManager.getInstance();

            if (notificationManager == null) {
                Logger.logError("OrionNotificationBroadcastReceiver.onReceive: Can't obtain OrionNotificationManager instance");
                return;
            }

            boolean isAppInForeground = OrionApplicationHelper.isApplicationRunningInForeground(context);
            boolean showNotificationsInForeground = notificationManager.getShowNotificationsInForeground();
            boolean triggerForegroundNotificationCallback = notificationManager.getTriggerForegroundNotificationsCallback();

            Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: foreground: " + isAppInForeground +
                ", show: " + showNotificationsInForeground +
                ", trigger: " + triggerForegroundNotificationCallback);

            // check that it is received when app starts (e.g. from the notification center)
            if (bundle.getString(LocalPreferencesHelper.notificationCenterFlag, "").equals("true")) {
                // A notification-center flag of "true", which showLocalNotification puts on tap
                // intents, ends processing here: the whole intent goes to the manager and nothing
                // is shown.
                Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: the app is started via notification");
                notificationManager.checkAppWasOpenedViaNotification(intent);
                return;
            }

            final boolean receivedPushNotification = bundle.getString(LocalPreferencesHelper.receivedPushSignalInForegroundFlag, "").equals("true");

            // The stored tap intent is taken out and removed from the bundle, so later
            // putExtras(bundle) calls never nest it inside itself.
            Intent notificationIntent = (Intent)bundle.get(LocalPreferencesHelper.notificationKeyIntent);
            bundle.remove(LocalPreferencesHelper.notificationKeyIntent);

            if (notificationIntent == null) {
                // With no stored tap intent, as for Firebase pushes, the manager's launching
                // intent is used and gets all remaining extras.
                notificationIntent = notificationManager.createLaunchingIntent();
                notificationIntent.putExtras(bundle);
            }

            // In the foreground only a local signal gets the local-foreground flag; the callback
            // and the system notification are then decided separately, so both, either or neither
            // may happen.
            if (isAppInForeground) {
                if (receivedPushNotification) {
                    // received remote (push) notification
                    Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: push signal received (foreground)");
                } else {
                    // received local (alarm) notification
                    Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: alarm signal received (foreground)");
                    bundle.putString(LocalPreferencesHelper.receivedLocalSignalInForegroundFlag, "true");
                    notificationIntent.putExtras(bundle);
                }

                if (triggerForegroundNotificationCallback) {
                    Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: Callback (foreground) - raise");
                    notificationManager.checkAppWasOpenedViaNotification(notificationIntent);
                } else {
                    Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: Callback (foreground) - skip");
                }

                if (showNotificationsInForeground) {
                    Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: Local notification (foreground) - show");
                    // showLocalNotification adds the center and processed flags to bundle, shows
                    // it under the bundle's id ("0" for pushes) and clears stored data for that
                    // id.
                    LocalNotificationHelper.showLocalNotification(context, notificationIntent, bundle);
                } else {
                    Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: Local notification (foreground) - skip");
                }
            } else {
                // app is not running in the foreground, so we have to present the notification and the app will be launched upon tapping the notification
                Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: Local notification (background) - show)");
                // The push marker is not checked here, so a background push is also flagged as a
                // background local signal before it is shown.
                bundle.putString(LocalPreferencesHelper.receivedLocalSignalInBackgroundFlag, "true");
                notificationIntent.putExtras(bundle);
                LocalNotificationHelper.showLocalNotification(context, notificationIntent, bundle);
            }
        } else {
            Logger.logWarning("OrionNotificationBroadcastReceiver.onReceive: Received an intent without extras data");
        }
    }
}
