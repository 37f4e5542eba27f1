package com.calranor.orion.pushnotifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;

/**
 * Fired by WorkManager after the scheduled delay; looks up the stored extras by id and shows the
 * notification.
 */
public  class LocalNotificationWorker extends Worker {
    public LocalNotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = this.getApplicationContext();
        // get the notification ID to search for the intent in the shared preferences
        Data data = this.getInputData();
        // Set by scheduleNotificationWithUnixTime; a request enqueued without it gives null and
        // throws on equals below.
        String notificationId = data.getString(LocalPreferencesHelper.notificationKeyId);

        List<Intent> intents = LocalPreferencesHelper.getNotifications(ctx);

        // search for the intent in the already created list read from the shared preferences
        for (Intent curIntent: intents){
            // search for the notification to be displayed in the shared preferences, compare with the ID
            Bundle extras = curIntent.getExtras();
            if (notificationId.equals(extras.getString(LocalPreferencesHelper.notificationKeyId, "0"))){

                Intent intent = (Intent)extras.get(LocalPreferencesHelper.notificationKeyIntent);
                // The nested tap intent is removed so the extras passed on do not carry a copy of
                // it.
                extras.remove(LocalPreferencesHelper.notificationKeyIntent);

                // create an empty intent if it wasn't provided for the notification to launch
                if (intent == null) {
                    intent = OrionNotificationManager.getInstance().createLaunchingIntent();
                    intent.putExtras(extras);
                }

                LocalNotificationHelper.showLocalNotification(ctx, intent, extras);
                // If the id was cancelled or cleared, no match is found and the work still
                // succeeds without showing anything.
                break;
            }
        }

        return Result.success();
    }
}
