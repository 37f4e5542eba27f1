package com.calranor.orion.pushnotifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each notification is kept in its own preferences file named notificationStorageFileName plus id,
 * and the set of ids in a separate file.
 */
public class LocalPreferencesHelper {

    // keys to read extras from notifications
    public static final String notificationKeyId = "mx_notificationId";
    public static final String notificationKeyIntent = "mx_tapIntent";
    public static final String notificationKeyTime = "mx_time";
    public static final String notificationKeyTitle = "mx_title";
    public static final String notificationKeyContent = "mx_content";
    public static final String notificationKeyLocalPayload = "mx_payload";
    public static final String notificationKeyLocalFlag = "mx_local";

    public static final String notificationProcessedFlag = "mx_processed"; // whether the tap handler was called
    public static final String notificationCenterFlag = "mx_received_from_notification_center";

    public static final String receivedLocalSignalInForegroundFlag = "mx_received_in_foreground_local";
    public static final String receivedLocalSignalInBackgroundFlag = "mx_received_in_background_local";
    public static final String receivedPushSignalInForegroundFlag = "mx_received_in_foreground_push";
    
    private static final String notificationIdsStorageFileName = "Orion_PushNotificationIds";
    private static final String notificationIdsStorageKey = "Orion_PushNotificationIds_Key";
    // prefix for all other notification-related preferences
    private static final String notificationStorageFileName = "Orion_PushNotification";
    private static final String notificationStorageKey = "Orion_PushNotification_Key";

    /*
     * Saves a notification to the local storage file
     * Under Orion_PushNotificationIds_Key it adds id
     * File Orion_PushNotification#ID contains all data from the notification intent extras
     */
    public static void saveNotification(Context ctx, String id, Intent intent) {
        Logger.logInfo("LocalPreferencesHelper: saveNotification #" + id);
        try {
            // save the notification to the storage. Be aware that a worker should have been created to display this notification
            SharedPreferences prefs = ctx.getSharedPreferences(notificationStorageFileName + id, Context.MODE_PRIVATE);
            // clear() drops anything left from an earlier entry with the same id.
            SharedPreferences.Editor editor = prefs.edit().clear();
            editor.putString(notificationStorageKey, serializeNotificationIntent(intent));
            editor.apply();

            prefs = ctx.getSharedPreferences(notificationIdsStorageFileName, Context.MODE_PRIVATE);
            // Copied, since the set returned by getStringSet must not be changed in place.
            Set<String> notificationIds = new HashSet<>(prefs.getStringSet(notificationIdsStorageKey, new HashSet<String>()));
            notificationIds.add(id);

            // clear out the current storage since each shared preferences validated key should be unique
            editor = prefs.edit().clear();
            editor.putStringSet(notificationIdsStorageKey, notificationIds);
            editor.apply();
        } catch (Exception ex) {
            Logger.logError("LocalPreferencesHelper: saveNotification: "+
                    "Cannot read/write shared preferences.");
            ex.printStackTrace();
        }
    }

    /*
     * Clears shared preferences for the notification
     */
    public static void clearNotification(Context ctx, String id) {
        Logger.logInfo("LocalPreferencesHelper: clearNotification: " + id);
        try {
            // clear the intent under the id stored in the shared preferences
            SharedPreferences prefs = ctx.getSharedPreferences(notificationStorageFileName + id, Context.MODE_PRIVATE);
            prefs.edit().clear().apply();

            // remove id under current notificationId file
            prefs = ctx.getSharedPreferences(notificationIdsStorageFileName, Context.MODE_PRIVATE);
            Set<String> notificationIds = new HashSet<>(prefs.getStringSet(notificationIdsStorageKey, new HashSet<String>()));
            notificationIds.remove(id);

            // clear out the current storage since each shared preferences validated key should be unique
            SharedPreferences.Editor editor = prefs.edit().clear();
            editor.putStringSet(notificationIdsStorageKey, notificationIds);
            editor.apply();
        } catch (Exception ex) {
            Logger.logError("LocalPreferencesHelper: clearNotification: "+
                    "Cannot read/write shared preferences.");
            ex.printStackTrace();
        }
    }

    /*
     * Reads and returns all saved notifications from the shared preferences
     * Does a garbage collection of useless file names with IDs without intents
     */
    public static List<Intent> getNotifications(Context ctx) {
        Logger.logInfo("LocalPreferencesHelper: getNotifications");
        List<Intent> result = new ArrayList<>();
        List<String> toDelete = new ArrayList<>();

        try {
            // retrieve current notification IDs
            SharedPreferences prefs = ctx.getSharedPreferences(notificationIdsStorageFileName, Context.MODE_PRIVATE);
            Set<String> notificationIds = new HashSet<>(prefs.getStringSet(notificationIdsStorageKey, new HashSet<String>()));

            // read all notifications, iterate over list of ids, read the intent from each file
            for (String id : notificationIds) {
                Logger.logInfo("LocalPreferencesHelper: reading notification #" + id);
                SharedPreferences shared = ctx.getSharedPreferences(notificationStorageFileName + id, Context.MODE_PRIVATE);
                String serializedIntent = shared.getString(notificationStorageKey, "");

                Logger.logInfo("LocalPreferencesHelper: " + serializedIntent);

                // An empty string means the file was cleared, so the id is stale and queued for
                // removal.
                if (serializedIntent.length() > 1) {
                    result.add(deserializeNotificationIntent(ctx, serializedIntent));
                } else {
                    // add ids to the list of already-removed notifications
                    toDelete.add(id);
                }
            }

            // garbage collection, clear the storage from the notifications that were already opened by the user and removed
            for (String id : toDelete) {
                // Removal happens after the loop so the id set being iterated is not changed
                // during it.
                clearNotification(ctx, id);
            }
        } catch (Exception ex) {
            Logger.logError("LocalPreferencesHelper: getNotifications: "+
                    "Cannot read/write shared preferences.");
            ex.printStackTrace();
        }

        return result;
    }

    /*
     * Clears all notification-related shared data
     */
    public static void clearAll(Context ctx) {
        Logger.logInfo("LocalPreferencesHelper: clearAll");
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(notificationIdsStorageFileName, Context.MODE_PRIVATE);
            Set<String> notificationIds = new HashSet<>(prefs.getStringSet(notificationIdsStorageKey, new HashSet<String>()));

            // read all notifications, iterate over list of ids, clear each file
            for (String id : notificationIds) {
                clearNotification(ctx, id);
            }
        } catch (Exception ex) {
            Logger.logError("LocalPreferencesHelper: clearAll: " +
                    "Cannot read/write shared preferences.");
            ex.printStackTrace();
        }
    }

    // serializes the intent (extras only) to Base64
    private static String serializeNotificationIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        Parcel parcel = Parcel.obtain();
        try {
            // A Bundle with no extras makes getExtras return null, which throws here and is caught by
            // saveNotification.
            bundle.writeToParcel(parcel, 0);
            byte[] bytes = parcel.marshall();

            return android.util.Base64.encodeToString(bytes, android.util.Base64.DEFAULT);
        } finally {
            // Back to the pool, on a failed write too.
            parcel.recycle();
        }
    }

    // deserializes the intent (extras only) from Base64
    private static Intent deserializeNotificationIntent(Context ctx, String serializedIntent) {
        Bundle bundle = new Bundle();
        Parcel parcel = Parcel.obtain();
        try {
            byte[] bytes = android.util.Base64.decode(serializedIntent, android.util.Base64.DEFAULT);
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            bundle.readFromParcel(parcel);
        } finally {
            parcel.recycle();
        }

        // create default notification manager intent and attach extras to it; actual intent will be fetched from extras upon app launch
        Intent i = new Intent(ctx, OrionNotificationManager.class);
        i.putExtras(bundle);

        return i;
    }
}
