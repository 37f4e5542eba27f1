/*
 * Drives the game's side of every plug-in under Robolectric in one test method: a single Activity
 * acts as the game and is the context each call receives, and each step prints a tagged line of
 * what came back. The steps run in a fixed order: local notifications, remote push, stub-server
 * registration, privacy helpers, a network request, Custom Tabs, the web view and audio.
 * WorkManager is set up before anything is scheduled, and the main looper is idled after the token
 * request and the push delivery. Each local HTTP server is started before the call that uses it
 * and stopped after it. GameCallbacks hands the registration result to run() through a queue.
 * NativeWebViewPlugin takes the place of the web view's native callback through the class-level
 * @Config shadows.
 */
package com.calranor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.calranor.houston.HoustonStubServer;
import com.calranor.orion.pushnotifications.OrionFirebaseService;
import com.calranor.orion.pushnotifications.OrionNotificationManager;
import com.calranor.orion.pushnotifications.PushNotificationsEvents;
import com.calranor.privacycore.EncryptionHelper;
import com.calranor.privacycore.KeyValueStore;
import com.calranor.privacycore.Location;
import com.calranor.privacycore.NetworkRequest;
import com.calranor.webview.CWebViewPluginInterfaceNative;
import com.calranor.webview.CustomTabs;
import com.calranor.webview.CustomTabsActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.lanrodex.sdk.jni.IAndroidAudioBridge;
import com.lanrodex.sdk.jni.VxaAudioProcessingMode;
import com.lanrodex.sdk.jni.androidsdkJNI;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the game (its engine and native core, which are not part of this project): under
 * Robolectric it does the game's part, calling each plug-in as the game does, and prints what
 * comes back. Run it with: mvn -q test -Dtest=GameHostExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHostExample.NativeWebViewPlugin.class)
public class GameHostExample {
    /** The game's web view plug-in: the native side of CWebViewPluginInterfaceNative's callbacks. */
    @Implements(CWebViewPluginInterfaceNative.class)
    public static class NativeWebViewPlugin {
        @Implementation
        protected static void callNativeCallback(long nativeWebviewCallbackAddress, String msg) {
            print("web view", "native callback " + nativeWebviewCallbackAddress + " received " + msg);
        }
    }

    /** The game's push notification callbacks. */
    private static class GameCallbacks implements PushNotificationsEvents {
        /**
         * A blocking queue lets run() wait up to 20 seconds for the registration result. If no
         * callback arrives in that time, poll returns null and "null" is printed.
         */
        final BlockingQueue<String> houston = new LinkedBlockingQueue<>();

        @Override
        public void OnHoustonRegistrationFinished(String houstonId, String deviceUid, String token) {
            houston.add("OnHoustonRegistrationFinished(" + houstonId + ", " + deviceUid + ", " + token + ")");
        }

        @Override
        public void OnNotificationReceived(String payloadJson, Boolean isRemote, Boolean isForeground, String houstonId, String templateId) {
            // Unlike registrations, notification reports are printed at once. The report from the
            // tapped local notification at step 121 appears here.
            print("callback", "OnNotificationReceived(" + payloadJson + ", remote=" + isRemote + ", foreground=" + isForeground
                    + ", houstonId=" + houstonId + ", templateId=" + templateId + ")");
        }
    }

    /**
     * Every output line has the form "[step] what". For example, print("local", "scheduled #3")
     * writes "[local] scheduled #3".
     */
    private static void print(String step, String what) {
        System.out.println("[" + step + "] " + what);
    }

    /**
     * Lists every notification the shadow manager still holds, with its channel and its title and
     * text extras. The list is not cleared between calls, so the cancelAll at step 122 is what
     * keeps the local notification out of the second listing.
     */
    private static void printNotifications(NotificationManager notificationManager) {
        for (Notification n : shadowOf(notificationManager).getAllNotifications()) {
            print("notification", "posted on " + n.getChannelId() + ": " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getString(Notification.EXTRA_TEXT));
        }
    }

    @Test
    public void run() throws Exception {
        // This one Activity is the game: permission requests, WorkManager, the key-value store and
        // Custom Tabs all use it, and the steps later read the activities it starts through
        // shadowOf(game).
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // On a device WorkManager starts itself through androidx.startup; the host does it here.
        WorkManagerTestInitHelper.initializeTestWorkManager(game,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        NotificationManager notificationManager = game.getSystemService(NotificationManager.class);
        GameCallbacks callbacks = new GameCallbacks();
        OrionNotificationManager notifications = OrionNotificationManager.getInstance();

        // The permission request and the tap check below are read back from this same Activity and
        // reported to these callbacks, so initialize must come first.
        notifications.initialize(game, callbacks);
        notifications.requestNotificationPermission();
        // get(0) expects the permission request to have created the default channel; if no channel
        // exists, this throws.
        print("permission", "requested " + Arrays.toString(shadowOf(game).getLastRequestedPermission().requestedPermissions)
                + ", channel " + notificationManager.getNotificationChannels().get(0).getName()
                + ", enabled " + notifications.checkNotificationPermission());

        // 600 seconds is the ten minutes named in the text. The returned id serves both as the
        // WorkManager tag (step 117) and as the posted notification's id (step 119).
        int id = notifications.scheduleLocalNotificationWithSeconds("Kick-off", "Your team plays in 10 minutes", 600, "{\"match\":9}");
        print("local", "scheduled #" + id);
        // Marking the initial delay as met lets the work run now instead of after 600 s. The
        // synchronous executor runs it before the next line, so the notification is already posted
        // when it is listed.
        WorkManagerTestInitHelper.getTestDriver(game).setInitialDelayMet(
                WorkManager.getInstance(game).getWorkInfosByTag(Integer.toString(id)).get().get(0).getId());
        printNotifications(notificationManager);
        // The saved intent inside the notification's PendingIntent is what a tap would start.
        Intent tap = shadowOf(shadowOf(notificationManager).getNotification(id).contentIntent).getSavedIntent();
        print("local", "tap opens " + tap.getComponent().getClassName());
        // Starting an Activity from the tap intent plays the game being opened by the
        // notification. The check then reports the payload {"match":9} through
        // OnNotificationReceived.
        notifications.checkAppWasOpenedViaNotification(Robolectric.buildActivity(Activity.class, tap).setup().get());
        notificationManager.cancelAll();

        notifications.registerForRemoteNotifications();
        // The token request completes on the main looper, so getToken would still return the old
        // value without this idle.
        shadowOf(Looper.getMainLooper()).idle();
        String token = notifications.getToken();
        print("remote", "token " + token);
        notifications.enableForegroundNotificationsCallback(true);
        // With both switches on, a push received in the foreground is reported to the callback and
        // also shown.
        notifications.enableNotificationsInForeground(true);
        Map<String, String> data = new HashMap<>();
        // mx_remote marks the push as remote, custom becomes the reported payload, and mx_id and
        // mx_template are reported as houstonId and templateId.
        data.put("mx_remote", "true");
        data.put("custom", "{\"offer\":5}");
        data.put("mx_id", "h-1");
        data.put("mx_template", "t-1");
        // The service is created and the message is handed to onMessageReceived directly. The
        // message has a notification part; without one (null), nothing is shown or reported.
        Robolectric.buildService(OrionFirebaseService.class).create().get()
                .onMessageReceived(new RemoteMessage("push-service", data, new RemoteMessage.Notification("Trade offer", "A team wants your player")));
        // The push is handled on the main looper, so it must be idled before the notifications are
        // listed.
        shadowOf(Looper.getMainLooper()).idle();
        printNotifications(notificationManager);

        HoustonStubServer houston = HoustonStubServer.start();
        // pointSettingsHere comes before the registration so that its request reaches this stub
        // and not another server.
        houston.pointSettingsHere();
        // This passes the push token obtained above. The result arrives through
        // GameCallbacks.houston, not through a return value.
        notifications.registerForHoustonNotifications(false, 7, "device-1", token, "en-US", callbacks);
        print("houston", callbacks.houston.poll(20, TimeUnit.SECONDS));
        houston.stop();

        // The timestamp argument is in seconds since the epoch: milliseconds divided by 1000.
        print("privacy", "delete-account body " + EncryptionHelper.CreateHoustonDeleteAccountRequestPayload(
                12, "0123456789abcdef", System.currentTimeMillis() / 1000, "app-1", "googleId", "user-9", false));
        KeyValueStore store = new KeyValueStore(game, "game_store");
        store.Load();
        store.SetString("team", "Hawks");
        store.Save();
        // A second store opened under the same name can only read "Hawks" if Save wrote it to
        // storage, not just to the first instance's memory. "" is the value returned for a missing
        // key.
        KeyValueStore reopened = new KeyValueStore(game, "game_store");
        reopened.Load();
        print("privacy", "stored team read back: " + reopened.GetString("team", ""));
        // The quotes make an empty locale show up as ''.
        print("privacy", "SIM locale '" + Location.getSimLocale(game) + "', device locale '" + Location.getDeviceLocale(game) + "'");

        // Port 0 lets the system pick a free port on loopback only; the request below reads it
        // back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            // The body length is sent in the headers because it is known in advance.
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        BlockingQueue<String> response = new LinkedBlockingQueue<>();
        // The callback puts the server code and error into a queue, and step 169 waits up to 20 s
        // for it; "null" is printed if it never arrives.
        new NetworkRequest().ExecuteRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/status", "GET",
                (callback, state, serverCode, error, headers) -> response.add(serverCode + " " + error), new String[0], 10, null);
        print("network", "response " + response.poll(20, TimeUnit.SECONDS));
        server.stop(0);

        CustomTabs tabs = new CustomTabs(game);
        tabs.open("https://example.com/rules");
        // open started CustomTabsActivity from the game. Building that activity from the same
        // intent runs onCreate, which launches the URL in a tab that the host itself starts.
        ActivityController<CustomTabsActivity> host =
                Robolectric.buildActivity(CustomTabsActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        print("custom tabs", "opened " + shadowOf(host.get()).getNextStartedActivity().getData());
        tabs.close();
        // Robolectric does not deliver the close intent to the running host, so it is passed on by
        // hand. onNewIntent then finishes the host, and isFinishing reports true.
        host.newIntent(shadowOf(game).getNextStartedActivity());
        print("custom tabs", "closed, host finishing: " + host.get().isFinishing());

        CWebViewPluginInterfaceNative webView = new CWebViewPluginInterfaceNative(game);
        // Any callback the plug-in makes through callNativeCallback is printed by
        // NativeWebViewPlugin with this address, shown in decimal.
        webView.setNativeCallback(0x5eed);
        webView.call("CallOnHooked", "{\"event\":\"purchase\"}");

        IAndroidAudioBridge audio = new IAndroidAudioBridge();
        audio.registerAudioRouteChangeListeners();
        audio.setAudioProcessingMode(VxaAudioProcessingMode.VxaAudioProcessingModeDefault);
        audio.setSpeakerphoneEnabled(true);
        print("audio", "bluetooth SCO connected: " + audio.connectBluetoothSco()
                + ", speakerphone on: " + androidsdkJNI.findNativeObject(audio).speakerphoneEnabled);
        audio.delete();
        // The lookup is printed again after delete to show what it returns once the object is
        // released.
        print("audio", "native object after delete: " + androidsdkJNI.findNativeObject(audio));
    }
}
