/*
 * Tests push delivery through OrionFirebaseService and the token request. deliver() builds a fresh
 * service for each message with the same data keys and then idles the main looper, so the push is
 * fully handled before any assertion. Two switches decide what a foreground push does:
 * enableForegroundNotificationsCallback controls whether it is reported, and
 * enableNotificationsInForeground controls whether it is shown. A push received in the background
 * is always shown and reported only when tapped. setUp gives the singleton manager a fresh
 * Activity and RecordingEvents, and each test sets the switches it relies on.
 */
package com.calranor.orion.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RemotePushTest {
    private final OrionNotificationManager manager = OrionNotificationManager.getInstance();
    private final RecordingEvents events = new RecordingEvents();
    private Context context;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        notificationManager = context.getSystemService(NotificationManager.class);
        manager.initialize(Robolectric.buildActivity(Activity.class).setup().get(), events);
    }

    private void deliver(RemoteMessage.Notification notification) {
        deliver("{\"offer\":5}", notification);
    }

    private void deliver(String payload, RemoteMessage.Notification notification) {
        Map<String, String> data = new HashMap<>();
        data.put("mx_remote", "true");
        data.put("custom", payload);
        data.put("mx_id", "h-1");
        data.put("mx_template", "t-1");
        OrionFirebaseService service = Robolectric.buildService(OrionFirebaseService.class).create().get();
        service.onMessageReceived(new RemoteMessage("sender-1", data, notification));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void deliver() {
        deliver(new RemoteMessage.Notification("Trade offer", "A team wants your player"));
    }

    @Test
    public void tokenArrivesOnceTheRequestCompletes() {
        // Clears any token left by an earlier test, so the "" check below shows the request has
        // not completed yet.
        manager.setToken("");

        manager.registerForRemoteNotifications();

        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
        assertEquals("", manager.getToken());
        // The token only arrives once the main looper runs the request's completion.
        shadowOf(Looper.getMainLooper()).idle();
        String token = manager.getToken();
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), token);
        assertTrue(token.length() > 20);
        // setToken overrides the fetched value, and getToken returns whatever was set last.
        manager.setToken("replaced");
        assertEquals("replaced", manager.getToken());
    }

    @Test
    public void foregroundPushFollowsTheCallbackAndShowSwitches() {
        manager.enableForegroundNotificationsCallback(true);
        manager.enableNotificationsInForeground(false);
        deliver();
        // Callback on, showing off: the push is reported as remote, in the foreground, with h-1
        // and t-1, and nothing is shown.
        assertEquals(Collections.singletonList("{\"offer\":5}|true|true|h-1|t-1"), events.notifications);
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());

        manager.enableForegroundNotificationsCallback(false);
        manager.enableNotificationsInForeground(true);
        // Callback off, showing on: no new report, and the push is posted under id 0.
        deliver();
        assertEquals(1, events.notifications.size());
        assertEquals("Trade offer", shadowOf(notificationManager).getNotification(0).extras.getString(Notification.EXTRA_TITLE));

        notificationManager.cancelAll();
        manager.enableNotificationsInForeground(false);
        // With both switches off, a foreground push is neither reported nor shown.
        deliver();
        assertEquals(1, events.notifications.size());
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void backgroundPushIsAlwaysShownAndItsTapReportsRemote() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = context.getPackageName();
        // IMPORTANCE_CACHED makes the app's process look as if it is in the background.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        manager.enableForegroundNotificationsCallback(false);
        manager.enableNotificationsInForeground(false);

        // Each push is shown under id 0: the tap must carry the newest one's payload.
        deliver("{\"offer\":4}", new RemoteMessage.Notification("Old offer", "Expired"));
        deliver();

        Notification notification = shadowOf(notificationManager).getNotification(0);
        // The second push replaced the first under id 0, so the text is the newer one.
        assertEquals("A team wants your player", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(events.notifications.isEmpty());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertNotNull(tap.getComponent());
        manager.checkAppWasOpenedViaNotification(tap);
        // The tap carries the newest payload and reports isForeground false.
        assertEquals(Collections.singletonList("{\"offer\":5}|true|false|h-1|t-1"), events.notifications);
    }

    @Test
    public void dataOnlyPushShowsAndReportsNothing() {
        manager.enableForegroundNotificationsCallback(true);
        manager.enableNotificationsInForeground(true);

        // A null notification part makes the push data only.
        deliver(null);

        assertTrue(events.notifications.isEmpty());
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }
}
