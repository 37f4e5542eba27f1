package com.calranor.orion.pushnotifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.GregorianCalendar;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers that show, schedule and cancel notifications on the single channel
 * "Orion_PushNotifications_ChannelId"; scheduled data lives in LocalPreferencesHelper and delivery
 * goes through WorkManager.
 */
public class LocalNotificationHelper {

    private static final String channelId = "Orion_PushNotifications_ChannelId";
    /**
     * Shared source for scheduled notification ids; ids are not checked against ones already
     * stored, so a repeat would overwrite the earlier entry.
     */
    private static final Random random = new Random();

    /* Show a local notification to the user
     *
     * @param context
     * @param notificationTapIntent the intent to start when a user taps the notification
     * @param title
     * @param content
     * @param nid the notification id
     */
    public static void showNotification(final Context context, Intent notificationTapIntent, final String title, final String content, final String nid) {

        Logger.logInfo("LocalNotificationHelper: showNotification, nid: " + nid);

        NotificationManager notificationManager = getNotificationManager(context);

        if (notificationManager == null) {
            Logger.logError("LocalNotificationHelper: Failed to display notification #" + nid);
            return;
        }

        Resources res = context.getResources();
        String packageName = context.getPackageName();

        // getIdentifier returns 0 when the drawable is missing; 0 is still passed to setSmallIcon
        // below.
        int smallIconResId = res.getIdentifier("ic_notification_small", "drawable", packageName);
        int largeIconResId = res.getIdentifier("ic_notification_large", "drawable", packageName);

        NotificationCompat.Builder builder = null;
        Bitmap largeIcon  = null;

        // The large icon is optional: without the resource it stays null and is not set.
        if (largeIconResId != 0) {
            largeIcon = BitmapFactory.decodeResource(res, largeIconResId);
        }

        Logger.logInfo("LocalNotificationHelper: creating builder");

        builder = new NotificationCompat.Builder(context, channelId)
                      .setAutoCancel(true)
                      .setDefaults(NotificationCompat.DEFAULT_SOUND)
                      .setSmallIcon(smallIconResId)
                      .setContentTitle(title)
                      .setContentText(content)
                      .setStyle(new NotificationCompat.BigTextStyle().bigText(content));

        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        // Below API-26 you must set a priority, see NotificationCompat.PRIORITY_XXX. It's ignored on API-26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger.logInfo("LocalNotificationHelper: creating channel (for API 26 and bigger)");
            // The channel is created on every show; the builder already names channelId, so the
            // channel must exist before notify on API 26+.
            createDefaultChannel(context);
        } else {
            Logger.logInfo("LocalNotificationHelper: setting priority (for API 25 and smaller)");
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        // nid must be a decimal int string; anything else throws NumberFormatException before
        // notify. Push messages arrive with "0", so each new push reuses id 0 and replaces the
        // previous one.
        final int notificationId = Integer.parseInt(nid);
        final int pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

        // The notification id doubles as the PendingIntent request code, so taps of notifications
        // with different ids do not share one PendingIntent; one with the same id takes the new
        // tap intent's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId,
                notificationTapIntent, pendingIntentFlags);
        builder.setContentIntent(contentIntent);

        Logger.logInfo("LocalNotificationHelper: notify");

        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Schedules a notification.
     *
     * @param context
     * @param notificationTapIntent the intent to start when a user taps the notification
     * @param title
     * @param content
     * @param whenMs the Unix time, in milliseconds, at which the user is notified
     */
    public static int scheduleNotificationWithUnixTime(Context context, Intent notificationTapIntent,
           String title, String content, long whenMs, String payload)
    {
        Logger.logInfo("LocalNotificationHelper: scheduleNotificationWithUnixTime: " + whenMs);

        // Math.abs keeps ids non-negative, except for Integer.MIN_VALUE, which stays negative.
        final int nid = Math.abs(random.nextInt());
        final String nidstring = Integer.toString(nid);

        // The calendar is built only for debug logging, so it costs nothing when logging is off.
        if (Logger.isEnableDebug()) {
            GregorianCalendar date = new GregorianCalendar();
            date.setTimeInMillis(whenMs);
            Logger.logInfo("LocalNotificationHelper: Scheduling, nid: " + nid + ", time:" + date.getTime());
        }

        // The broadcast intent is never sent; only its extras are persisted and read back later by
        // LocalNotificationWorker.
        Intent broadcastIntent = new Intent(context, OrionNotificationBroadcastReceiver.class);
        broadcastIntent.putExtra(LocalPreferencesHelper.notificationKeyIntent, notificationTapIntent);
        broadcastIntent.putExtra(LocalPreferencesHelper.notificationKeyTime, whenMs);
        broadcastIntent.putExtra(LocalPreferencesHelper.notificationKeyTitle, title);
        broadcastIntent.putExtra(LocalPreferencesHelper.notificationKeyContent, content);
        broadcastIntent.putExtra(LocalPreferencesHelper.notificationKeyId, nidstring);
        broadcastIntent.putExtra(LocalPreferencesHelper.notificationKeyLocalFlag, true);
        broadcastIntent.putExtra(LocalPreferencesHelper.notificationKeyLocalPayload, payload);

        // WorkManager takes a delay: a whenMs one minute from now fires about one minute after
        // enqueue.
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(LocalNotificationWorker.class)
                .setInitialDelay(whenMs - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                .addTag(nidstring)
                .setInputData(new Data.Builder().putString(LocalPreferencesHelper.notificationKeyId, nidstring).build())
                .build();
        WorkManager.getInstance(context).enqueue(workRequest);

        // store the notification data under its id; the work is tagged with the same id to cancel it later
        LocalPreferencesHelper.saveNotification(context, nidstring, broadcastIntent);

        // Callers pass this id back to cancel().
        return nid;
    }

    /**
     * Cancel a local notification.
     */
    public static void cancel(Context context, int nid) {
        Logger.logInfo("LocalNotificationHelper: cancelAll");

        final String nidstring = Integer.toString(nid);

        // Work is cancelled only when the id is still stored; clearNotification and the UI cancel
        // run regardless.
        for (Intent notif: LocalPreferencesHelper.getNotifications(context)){
            String notifId = notif.getExtras().getString(LocalPreferencesHelper.notificationKeyId, "0");
            // cancel the notification with nid id
            if (nidstring.equals(notifId)) {
                Logger.logInfo("LocalNotificationHelper: canceling notification #" + notifId);
                WorkManager.getInstance(context).cancelAllWorkByTag(notifId);
            }
        }

        LocalPreferencesHelper.clearNotification(context, nidstring);

        //Get the notification manager
        NotificationManager notificationManager = getNotificationManager(context);

        if (notificationManager != null) {
            Logger.logInfo("LocalNotificationHelper: canceling UI notification: " + nid);
            notificationManager.cancel(nid);
        }
    }

    /**
     * cancel all scheduled local notifications from current application.
     */
    public static void cancelAll(Context context) {
        Logger.logInfo("LocalNotificationHelper: cancelAll");

        // cancel all notification alerts registered as workers and identified by their tags
        for (Intent notif: LocalPreferencesHelper.getNotifications(context)) {
            String notifId = notif.getExtras().getString(LocalPreferencesHelper.notificationKeyId, "0");
            Logger.logInfo("LocalNotificationHelper: canceling alert for notification: " + notifId);
            WorkManager.getInstance(context).cancelAllWorkByTag(notifId);
        }
        
        // Runs after the loop above, since the loop needs the stored ids to find the work tags.
        LocalPreferencesHelper.clearAll(context);

        //Get the notification manager
        NotificationManager notificationManager = getNotificationManager(context);

        // cancel all notifications in the notification center
        if (notificationManager != null) {
            Logger.logInfo("LocalNotificationHelper: canceling all");
            notificationManager.cancelAll();
        }
    }

    /**
     * Checks if permissions are granted and such and thus notifications can be sent to the user
     *
     * @param context
     * @return true if notifications can be sent to the user
     */
    public static boolean checkPermissions(Context context) {
        Logger.logInfo("LocalNotificationHelper: checkPermissions");

        boolean enabled = false;

        //Get the notification manager
        NotificationManager notificationManager = getNotificationManager(context);

        if (notificationManager != null) {
            enabled = true;

            // Before API 24 there is no per-app switch, so a reachable manager counts as enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                enabled = notificationManager.areNotificationsEnabled();
            }
        }

        Logger.logInfo("LocalNotificationHelper: permissions " + (enabled? "Allowed" : "Not allowed"));

        return enabled;
    }

    /**
     * Creates the default notification channel (for API 26+).
     *
     * @param context calling context
     */
    public static void createDefaultChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger.logInfo("LocalNotificationHelper: createDefaultChannel (for API 26 and bigger)");
            CharSequence name = context.getString(R.string.default_channel_name);
            String description = context.getString(R.string.default_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.setShowBadge(true);
            NotificationManager notificationManager = getNotificationManager(context);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        } else {
            Logger.logInfo("LocalNotificationHelper: createDefaultChannel skipped (for API 25 and smaller)");
        }
    }

    public static NotificationManager getNotificationManager(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            Logger.logError("LocalNotificationHelper: Failed to getSystemService NOTIFICATION_SERVICE");
        }
        return manager;
    }

    /**
     * Called both from the worker and from the broadcast receiver; it changes the caller's extras
     * bundle.
     */
    public static void showLocalNotification(Context context, Intent tapIntent, Bundle extras) {
        Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: preparing to show a local notification");
        // added to distinguish between background (local) notification and notification center (app start)
        // we shouldn't trigger callbacks twice in this case and we need to trigger when app was opened via notification
        extras.putString(LocalPreferencesHelper.notificationCenterFlag, "true");
        // also we need to keep track of the tap handler calls and prevent duplication
        extras.putString(LocalPreferencesHelper.notificationProcessedFlag, "false");

        // Copied so the tap intent passed in keeps its own flags and extras.
        Intent notificationIntent = new Intent(tapIntent);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtras(extras);

        Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: new tap intent: " + notificationIntent);

        showNotification(context, notificationIntent,
                extras.getString(LocalPreferencesHelper.notificationKeyTitle, ""),
                extras.getString(LocalPreferencesHelper.notificationKeyContent, ""),
                extras.getString(LocalPreferencesHelper.notificationKeyId, "0"));
        // clear the shared preferences data for the notifications, since this notification is already displayed
        LocalPreferencesHelper.clearNotification(context, extras.getString(LocalPreferencesHelper.notificationKeyId, "0"));
    }
}
