/*
 * Tests local notifications end to end: scheduling through WorkManager, running a job once its
 * delay is marked as met, the posted notification and its tap, clearing, the permission request,
 * the permission check and the settings screen. Each scheduled notification returns an id that is
 * also its WorkManager tag and its notification id, so work(id) and getNotification(id) find the
 * same entry. setUp gives the singleton manager a fresh Activity and RecordingEvents, and tearDown
 * closes the test work database so each test starts with no work left over.
 */
package com.calranor.orion.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    private final OrionNotificationManager manager = OrionNotificationManager.getInstance();
    private final RecordingEvents events = new RecordingEvents();
    private Context context;
    private NotificationManager notificationManager;
    private Activity activity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The synchronous executor runs work on the calling thread, so a notification is posted by
        // the time passDelay returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        notificationManager = context.getSystemService(NotificationManager.class);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.initialize(activity, events);
    }

    @After
    public void tearDown() {
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    private WorkInfo work(int id) throws Exception {
        // get(0) expects at least one work entry under the id's tag.
        return WorkManager.getInstance(context).getWorkInfosByTag(Integer.toString(id)).get().get(0);
    }

    private void passDelay(int id) throws Exception {
        // Marks the initial delay as met so the work runs now, without waiting out the real delay.
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(work(id).getId());
    }

    /** The work waits expectedMs, less at most the time that has passed since sinceMs. */
    private void assertDelay(long expectedMs, long sinceMs, int id) throws Exception {
        long delay = work(id).getInitialDelayMillis();
        // The delay is computed when the work is scheduled, somewhere between sinceMs and now. For
        // example, with expectedMs 60000 and 5 ms passed since sinceMs, any delay from 59995 to
        // 60000 is accepted.
        assertTrue(delay + " ms", delay <= expectedMs && delay >= expectedMs - (System.currentTimeMillis() - sinceMs));
    }

    private static Intent localIntent(String payload) {
        // mx_local and mx_payload make an intent look like the tap on a local notification.
        return new Intent().putExtra("mx_local", true).putExtra("mx_payload", payload);
    }

    @Test
    public void initializeReportsTheLaunchIntentOnce() {
        Activity launched = Robolectric.buildActivity(Activity.class, localIntent("{\"level\":3}")).setup().get();

        // The launch intent is seen both here and by the check below, and it must still be
        // reported only once.
        manager.initialize(launched, events);
        manager.checkAppWasOpenedViaNotification(launched);

        // The two empty fields at the end show that houstonId and templateId are reported as empty
        // strings; null would show as "null".
        assertEquals(Collections.singletonList("{\"level\":3}|false|false||"), events.notifications);
    }

    @Test
    public void checkReportsRemoteFieldsAndForegroundFlags() {
        // For a remote tap, the payload comes from custom and mx_payload is ignored.
        // mx_received_in_foreground_push makes isForeground true.
        manager.checkAppWasOpenedViaNotification(new Intent()
                .putExtra("mx_remote", "true").putExtra("custom", "{\"a\":1}").putExtra("mx_payload", "ignored")
                .putExtra("mx_id", "h-7").putExtra("mx_template", "t-2")
                .putExtra("mx_received_in_foreground_push", "true"));
        manager.checkAppWasOpenedViaNotification(localIntent("fg").putExtra("mx_received_in_foreground_local", "true"));
        // mx_received_from_notification_center makes isForeground false even though the foreground
        // flag is set.
        manager.checkAppWasOpenedViaNotification(localIntent("tapped").putExtra("mx_received_in_foreground_local", "true")
                .putExtra("mx_received_from_notification_center", "true"));
        manager.checkAppWasOpenedViaNotification(new Intent().putExtra("custom", "neither local nor remote"));
        // The last two intents are neither local nor remote, so they add nothing: only three
        // reports are expected.
        manager.checkAppWasOpenedViaNotification(new Intent());

        assertEquals(Arrays.asList("{\"a\":1}|true|true|h-7|t-2", "fg|false|true||", "tapped|false|false||"),
                events.notifications);
    }

    @Test
    public void scheduledNotificationFiresAfterItsDelayAndItsTapReportsThePayload() throws Exception {
        long since = System.currentTimeMillis();
        int id = manager.scheduleLocalNotificationWithSeconds("Kick-off", "Your team plays now", 60, "{\"match\":9}");

        assertEquals(WorkInfo.State.ENQUEUED, work(id).getState());
        // 60 seconds become a 60000 ms initial delay, and nothing is posted before that delay has
        // passed.
        assertDelay(60000, since, id);
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());

        passDelay(id);

        Notification notification = shadowOf(notificationManager).getNotification(id);
        assertEquals("Kick-off", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your team plays now", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Orion_PushNotifications_ChannelId", notification.getChannelId());
        // The small icon is looked up by name; getIdentifier returns 0 if the drawable does not
        // exist.
        assertEquals(context.getResources().getIdentifier("ic_notification_small", "drawable", context.getPackageName()),
                notification.getSmallIcon().getResId());
        // Once shown, the notification's stored entry is removed.
        assertTrue(LocalPreferencesHelper.getNotifications(context).isEmpty());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap opens the Activity that was passed to initialize.
        assertEquals(Activity.class.getName(), tap.getComponent().getClassName());
        manager.checkAppWasOpenedViaNotification(tap);
        assertEquals(Collections.singletonList("{\"match\":9}|false|false||"), events.notifications);
    }

    @Test
    public void unixTimeIsTheMomentToNotifyAt() throws Exception {
        long since = System.currentTimeMillis();
        // The unix time is in milliseconds: a moment 1500 ms ahead gives a delay of about 1500 ms.
        // It is stored until the notification is shown.
        int id = manager.scheduleLocalNotificationWithUnixTime("t", "b", since + 1500, "p");

        assertDelay(1500, since, id);
        assertEquals(1, LocalPreferencesHelper.getNotifications(context).size());
    }

    @Test
    public void clearingOneNotificationLeavesTheOthers() throws Exception {
        int cleared = manager.scheduleLocalNotificationWithSeconds("cleared", "b", 30, "1");
        int kept = manager.scheduleLocalNotificationWithSeconds("kept", "b", 30, "2");

        manager.clearScheduledNotification(cleared);

        assertEquals(WorkInfo.State.CANCELLED, work(cleared).getState());
        List<Intent> stored = LocalPreferencesHelper.getNotifications(context);
        assertEquals(1, stored.size());
        // The stored entry keeps the id as a string under notificationKeyId.
        assertEquals(Integer.toString(kept), stored.get(0).getStringExtra(LocalPreferencesHelper.notificationKeyId));
        passDelay(kept);
        assertEquals("kept", shadowOf(notificationManager).getNotification(kept).extras.getString(Notification.EXTRA_TITLE));
        // The cancelled work never runs, so nothing is ever posted under its id.
        assertNull(shadowOf(notificationManager).getNotification(cleared));
    }

    @Test
    public void clearingAllCancelsEveryScheduledNotification() throws Exception {
        int first = manager.scheduleLocalNotificationWithSeconds("a", "b", 30, "1");
        int second = manager.scheduleLocalNotificationWithSeconds("c", "d", 30, "2");

        manager.clearAllScheduledNotifications();

        assertEquals(WorkInfo.State.CANCELLED, work(first).getState());
        assertEquals(WorkInfo.State.CANCELLED, work(second).getState());
        // Clearing all notifications also removes every stored entry.
        assertTrue(LocalPreferencesHelper.getNotifications(context).isEmpty());
    }

    @Test
    public void permissionRequestCreatesTheNamedDefaultChannel() {
        manager.requestNotificationPermission();

        assertEquals(Collections.singletonList(Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // The default channel created by the permission request takes its name from the string
        // resource.
        assertEquals(context.getString(R.string.default_channel_name),
                notificationManager.getNotificationChannel("Orion_PushNotifications_ChannelId").getName().toString());
    }

    @Test
    public void permissionCheckFollowsTheSystem() {
        shadowOf(notificationManager).setNotificationsEnabled(true);
        assertTrue(manager.checkNotificationPermission());
        shadowOf(notificationManager).setNotificationsEnabled(false);
        // The check follows each change to the system flag, so the value is not cached.
        assertFalse(manager.checkNotificationPermission());
    }

    @Test
    public void settingsOpenOnThisAppsNotificationScreen() {
        manager.openDeviceNotificationSettings();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        // The settings screen is started from the initialized Activity and opens on this package.
        assertEquals(context.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
