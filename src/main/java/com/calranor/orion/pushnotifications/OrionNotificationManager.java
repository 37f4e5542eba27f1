/*
 * Connects an Android app to push and local notifications. initialize stores the launching
 * activity, its application context and the event callbacks in static fields, hands the activity
 * to the Houston manager, and then checks the launch intent for notification extras. Later calls
 * read those static fields, so local scheduling, permission requests and
 * checkNotificationPermission need initialize to have run first. Remote delivery uses an FCM token
 * that is fetched asynchronously and cached, and getToken returns an empty string until that fetch
 * completes. Both Houston registration overloads pass straight through to the shared
 * HoustonManagerV2.
 */
package com.calranor.orion.pushnotifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;

public class OrionNotificationManager {
    /**
     * Singleton pattern with a private constructor
     */
    private OrionNotificationManager(){
        Logger.logInfo("OrionNotificationManager()");
    }
    /**
     * Created eagerly when the class loads. Every field is static, so all callers of getInstance
     * share one state, and the instance only gives them an object to call methods on.
     */
    private final static OrionNotificationManager shared = new OrionNotificationManager();
    public static OrionNotificationManager getInstance(){
        return shared;
    }

    /**
     * Data members
     */
    private final static HoustonManagerV2 houston = new HoustonManagerV2();

    /**
     * Set by initialize and called from checkAppWasOpenedViaNotification, so that check reports
     * notifications only after initialize has stored the callbacks.
     */
    private static PushNotificationsEvents pushNotificationsEvents;

    /**
     * Null until a token fetch finishes or setToken runs. A failed fetch stores the empty string,
     * and getToken treats that the same as null.
     */
    private static String deviceToken = null;
    /**
     * Both stay null until initialize. Until then createLaunchingIntent returns null and the clear
     * methods do nothing, while scheduling and the permission request use these fields directly.
     */
    public static Activity launchingActivity   = null;
    public static Context  launchingContext   = null;

    /**
     * Both flags only hold the caller's choice. Nothing in this class acts on them except to
     * return them through the getters.
     */
    private static boolean showNotificationsInForeground = false;
    private static boolean triggerForegroundNotificationsCallback = false;

    //region String keys
    private final static String emptyToken = "";
    /**
     * Extras read in checkAppWasOpenedViaNotification: the remote payload, the remote flag (a
     * string compared to "true"), and the two Houston ids passed to the callback.
     */
    private final static String QS_PAYLOAD = "custom";

    private final static String QS_REMOTE_FLAG = "mx_remote";
    private final static String QS_HOUSTON_ID  = "mx_id";
    private final static String QS_TEMPLATE_ID = "mx_template";
    //endregion

    /**
     * Methods
     */
    public Intent createLaunchingIntent(){
        // Targets the stored activity's class. Returns null while either field is unset, that is,
        // before initialize.
        return (launchingContext != null && launchingActivity != null)
                ? (new Intent(launchingContext, launchingActivity.getClass()))
                : null;
    }

    /** enableDebug
     * \brief Turn verbose logs on and off
     * */
    public static void enableDebug(boolean enable){
        // Static, so it can be called before getInstance. It switches verbose logging for this
        // manager and the Houston manager together.
        Logger.setEnableDebug(enable);
        houston.enableDebug(enable);
        Logger.logInfo("Debug logs for OrionNotificationManager are enabled");
    }

    /**
     * \brief Set notification timeout
     * \param int timeout
     */
    public void setTimeout(int timeout) {
        Logger.logInfo("setTimeout(int)");
        // The value goes unchanged to the Houston manager, which defines its unit.
        houston.setTimeout(timeout);
    }
    
    public void enableNotificationsInForeground(boolean enable){
        Logger.logInfo("enableNotificationsInForeground(boolean) : " + enable);
        showNotificationsInForeground = enable;
    }

    public void enableForegroundNotificationsCallback(boolean enable){
        Logger.logInfo("enableForegroundNotificationsCallback(boolean) : " + enable);
        triggerForegroundNotificationsCallback = enable;
    }

    public boolean getShowNotificationsInForeground(){
        Logger.logInfo("getShowNotificationsInForeground()");
        return showNotificationsInForeground;
    }

    public boolean getTriggerForegroundNotificationsCallback(){
        Logger.logInfo("getTriggerForegroundNotificationsCallback()");
        return triggerForegroundNotificationsCallback;
    }

    public void initialize(Activity mainActivity, final PushNotificationsEvents callbacks){
        Logger.logInfo("initialize(Activity)");
        launchingContext  = mainActivity.getApplicationContext();
        launchingActivity = mainActivity;
        // The callbacks must be stored before the intent check below, because that check reports
        // any notification through them.
        pushNotificationsEvents = callbacks;

        if(launchingContext == null) {
            Logger.logError("Orion Notification Manager Initialization error: Context is not set!");
        }

        houston.initialize(mainActivity);
        // The launch intent is checked last, once the context, activity and callbacks are all set,
        // so a start from a notification is reported during initialize.
        checkAppWasOpenedViaNotification(mainActivity);
    }
    
    public void checkAppWasOpenedViaNotification(Activity mainActivity){
        Logger.logInfo("checkAppWasOpenedViaNotification(Activity)");

        // Only the activity's current intent is checked here; any other intent can go through the
        // Intent overload.
        Intent intent = mainActivity.getIntent();
        checkAppWasOpenedViaNotification(intent);
    }

    public void checkAppWasOpenedViaNotification(Intent intent){
        Logger.logInfo("checkAppWasOpenedViaNotification(Intent)");
        // getExtras returns a copy of the extras bundle. That is why the processed marker is
        // written back with putExtras at the end.
        Bundle data = intent.getExtras();

        if(data != null)
        {
            for(String key: data.keySet()){
                Logger.logInfo("checkAppWasOpenedViaNotification(Intent): Data: Key: " + key + " Value: " + data.get(key));
            }

            // Guards against reporting the same intent twice. The marker is set at the end of
            // every pass that found extras, whether or not a callback fired.
            if(data.getString("mx_processed", "").equals("true")){
                Logger.logInfo("checkAppWasOpenedViaNotification(Intent): THIS INTENT WAS PROCESSED!");
                return;
            }

            String payload      = data.getString(QS_PAYLOAD, "");
            String localPayload = data.getString("mx_payload", "");

            boolean isForegroundCustomLocal   = data.getString("mx_received_in_foreground_local", "").equals("true");
            boolean isForegroundRealPush      = data.getString("mx_received_in_foreground_push", "").equals("true");
            // Foreground means one received-in-foreground flag is "true" and the
            // notification-center flag is not. For example, push "true" with notification center
            // "true" gives false.
            boolean isForegroundNotification  = !data.getString("mx_received_from_notification_center", "").equals("true") && (isForegroundRealPush || isForegroundCustomLocal);
            // mx_local is read as a boolean extra, while every other flag here is a string
            // compared to "true". A string "true" stored under mx_local therefore reads as false.
            boolean isLocalNotification = data.getBoolean("mx_local",  false);
            boolean isRemoteNotification = data.getString(QS_REMOTE_FLAG, "").equals("true");

            String houstonId  = data.getString(QS_HOUSTON_ID, "");
            String templateId = data.getString(QS_TEMPLATE_ID, "");

            // A local notification takes its payload from mx_payload and wins even if the remote
            // flag is also set. In that case the callback still receives isRemote as true.
            String   actualPayload = isLocalNotification ? localPayload : payload;
            // Intents with neither flag are not reported, but they still get the processed marker
            // below.
            boolean  shouldProcess = isLocalNotification || isRemoteNotification;

            Logger.logInfo(String.format("checkAppWasOpenedViaNotification(Intent): Is Local: %b (%s), IsRemote: %b (%s), IsForeground: %b, Houston notification id: %s, Houston template id: %s",
                    isLocalNotification,
                    localPayload,
                    isRemoteNotification,
                    payload,
                    isForegroundNotification,
                    houstonId,
                    templateId));

            if (shouldProcess) {
                // pushNotificationsEvents comes from initialize. The Houston and template ids are
                // empty strings when the extras lack them.
                pushNotificationsEvents.OnNotificationReceived(actualPayload, isRemoteNotification, isForegroundNotification, houstonId, templateId);
            }

            data.putString("mx_processed", "true");

            intent.putExtras(data);
        }
        else
        {
            // An intent without extras is never marked, so every later check on it logs this
            // warning again.
            Logger.logWarning("checkAppWasOpenedViaNotification(Intent): has no extras!");
        }
    }

    /*--------------------------------------------------
     * Remote notifications
     *-------------------------------------------------- */
    public void registerForRemoteNotifications(){
        Logger.logInfo("registerForRemoteNotifications");
        // Turns on FCM auto-initialization and then starts the asynchronous token fetch, so no
        // token is available yet when this returns.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        requestDeviceToken();
    }


    public String getToken(){
        // A cached empty string from a failed fetch counts as missing. While that lasts, each call
        // starts another fetch and returns the empty token, and the caller must ask again later.
        if(deviceToken == null || deviceToken.isEmpty()) {
            Logger.logWarning("getToken: No Cached APN Token. Requesting FCM. Try again later.");
            requestDeviceToken();
            return emptyToken;
        }

        Logger.logInfo("getToken: Token = " + deviceToken);
        return deviceToken;
    }

    public void setToken(String token){
        Logger.logInfo("setToken: new token = " + token);
        // Overwrites whatever the fetch cached. A fetch that completes later can overwrite this
        // value in turn.
        deviceToken = token;
    }

    /*--------------------------------------------------
     * Local notifications
     *-------------------------------------------------- */
    /**
     *
     * @param title Title for notification
     * @param body Body for notification
     * @param after Delay before showing
     * @param payload Payload for notification
     * @return Unique id to handle different notifications, can be used for cancellation
     */
    public int scheduleLocalNotificationWithSeconds(String title, String body, long after, String payload){
        // The delay is in seconds: with after = 90 the target is the current time plus 90000
        // milliseconds, and a negative value gives a time already past.
        Logger.logInfo("scheduleLocalNotificationWithSeconds: " + after);

        // Converts the delay in seconds to the Unix time in milliseconds that it ends at.
        return scheduleLocalNotificationWithUnixTime(title, body, System.currentTimeMillis() + after * 1000, payload);
    }


    /**
     *
     * @param title Title for notification
     * @param body Body for notification
     * @param unixTime Time in milliseconds
     * @param payload Payload for notification
     * @return Unique id to handle different notifications, can be used for cancellation
     */
    public int scheduleLocalNotificationWithUnixTime(String title, String body, long unixTime, String payload) {
        Logger.logInfo("scheduleLocalNotificationWithUnixTime: " + unixTime);
        // Uses launchingContext and launchingActivity directly, so it needs initialize. The helper
        // returns the id that clearScheduledNotification later accepts.
        Intent data = new Intent(launchingContext, launchingActivity.getClass());

        return LocalNotificationHelper.scheduleNotificationWithUnixTime(launchingContext,
                data,
                title,
                body,
                unixTime,
                payload);
    }
        
    /**
     * Clear all scheduled local notifications
     */
    public void clearAllScheduledNotifications(){
        Logger.logInfo("clearAllScheduledNotifications");
        // Does nothing before initialize, because no context is stored yet; the same holds for
        // clearing by id below.
        if(launchingContext != null) LocalNotificationHelper.cancelAll(launchingContext);
    }
    
    /**
     * Clear scheduledNotification by identifier
     */
    public void clearScheduledNotification(int nid){
        Logger.logInfo("clearScheduledNotification, nid: " + nid);
        if(launchingContext != null) LocalNotificationHelper.cancel(launchingContext, nid);
    }
    
    /**
     * Ask user for permission to receive notifications
     */
    public void requestNotificationPermission(){
        Logger.logInfo("requestNotificationPermission: " + android.os.Build.VERSION.CODENAME + " API " + android.os.Build.VERSION.SDK_INT);

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // skip the prompt. Request code 0 is what the activity's permission result callback
        // receives.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU){
            launchingActivity.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 0);
        }

        // The default channel is created on every API level. requestPermissions does not wait for
        // the user's answer, so this line runs before that answer arrives.
        LocalNotificationHelper.createDefaultChannel(launchingContext);
    }

    /**
     * Check android notification permissions
     */
    public boolean checkNotificationPermission(){
        Logger.logInfo("checkNotificationPermission");
        return LocalNotificationHelper.checkPermissions(launchingContext);
    }

    /*--------------------------------------------------
     * Internal functionality
     *-------------------------------------------------- */
    /**
     * Request TOKEN
     */
    private void requestDeviceToken() {
        Logger.logInfo("Requesting FCM to get APN token");
        // The listener runs when the task completes, so deviceToken changes after this method
        // returns. Overlapping requests each write their result in the order they complete.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (task.isSuccessful()) {
                            // Get new FCM registration token
                            deviceToken = task.getResult();
                            Logger.logInfo("FCM callback returns APN token: " + deviceToken);
                        } else {
                            Logger.logError("Fetching FCM registration APN token failed");

                            Exception e = task.getException();
                            if (e != null) {
                                e.printStackTrace();
                            }

                            // Storing the empty token makes getToken start a new request on its
                            // next call.
                            deviceToken = emptyToken;
                        }
                    }
                });
    }

    /* --------------------------------------
     * Register for houston
     * -------------------------------------- */
    public void registerForHoustonNotifications(final boolean isProd,
                                                final int productId,
                                                final String deviceUid,
                                                final String token,
                                                final String language,
                                                final HashMap<String, String> accounts,
                                                PushNotificationsEvents callbacks) throws Exception {
        // Overload that takes an accounts map. Arguments and thrown exceptions pass through
        // unchanged, and the callbacks given here are separate from the ones stored by initialize.
        houston.registerDevice(isProd, productId, deviceUid, token, language, accounts, callbacks);
    }

    public void registerForHoustonNotifications(boolean isProd,
                                                final int productId,
                                                final String deviceUid,
                                                final String token,
                                                final String language,
                                                PushNotificationsEvents callbacks) throws Exception {
        // Same pass-through as above, without the accounts map.
        houston.registerDevice(isProd, productId, deviceUid, token, language, callbacks);
    }

    /* --------------------------------------
     * Device settings
     * -------------------------------------- */
    public void openDeviceNotificationSettings(){
        // Unlike the scheduling methods, this method checks for a missing activity and only logs a
        // warning.
        if(launchingActivity == null)
        {
            Logger.logWarning("launchingActivity is NULL, open device notification settings failed");
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);

        // NEW_TASK lets the settings screen start as its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // app_package and app_uid are the extras that older Android settings screens read. The
        // EXTRA_APP_PACKAGE key below is the one read from API 26 on, so both are sent.
        intent.putExtra("app_package", launchingActivity.getPackageName());
        intent.putExtra("app_uid", launchingActivity.getApplicationInfo().uid);

        intent.putExtra("android.provider.extra.APP_PACKAGE", launchingActivity.getPackageName());

        launchingActivity.startActivity(intent);
    }

}
