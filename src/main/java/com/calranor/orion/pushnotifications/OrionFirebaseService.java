/*
 * Receives Firebase Cloud Messaging pushes and re-sends each one that has a notification part as
 * an explicit broadcast to OrionNotificationBroadcastReceiver. Every data pair is copied into the
 * broadcast extras, then the title, body, a fixed id, the "custom" payload and a push marker are
 * added under the shared LocalPreferencesHelper keys. Data-only messages are logged and dropped,
 * and a new token is only logged.
 */
package com.calranor.orion.pushnotifications;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class OrionFirebaseService extends FirebaseMessagingService {

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.logInfo("OrionFirebaseService: onCreate");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.logInfo("OrionFirebaseService.onMessageReceived: Incoming Firebase push notification from " +
                remoteMessage.getFrom());

        Context context = this.getApplicationContext();

        Intent intent = new Intent(context, OrionNotificationBroadcastReceiver.class);
        Map<String, String> data = remoteMessage.getData();

        // Data pairs go in first, so a data key equal to one of the reserved keys set below is
        // overwritten by the notification values.
        for (String key: data.keySet()) {
            String value = data.get(key);
            intent.putExtra(key, value);
            Logger.logInfo("OrionFirebaseService.onMessageReceived: Data: Key: " + key + " Value: " + value);
        }

        // Data-only notifications are not displayed, only messages with a notification part are forwarded

        RemoteMessage.Notification notification = remoteMessage.getNotification();

        if (notification != null) {

            // Pushes always carry id "0"; it is parsed to an int when shown, so each displayed
            // push replaces the previous one and shares its PendingIntent request code.
            intent.putExtra(LocalPreferencesHelper.notificationKeyId, "0");
            intent.putExtra(LocalPreferencesHelper.notificationKeyTitle, notification.getTitle());
            intent.putExtra(LocalPreferencesHelper.notificationKeyContent, notification.getBody());
            intent.putExtra(LocalPreferencesHelper.notificationKeyLocalPayload, data.getOrDefault("custom", ""));
            // Lets the receiver tell a push from a local signal when the app is in the foreground;
            // without it, a foreground push would get the local-foreground flag.
            intent.putExtra(LocalPreferencesHelper.receivedPushSignalInForegroundFlag, "true");
            context.sendBroadcast(intent);
        } else {
            Logger.logWarning("OrionFirebaseService.onMessageReceived: received data only notification from Firebase");
        }
    }

    @Override
    public void onNewToken(String token) {
        Logger.logInfo("Refreshed token: " + token);
    }
}
