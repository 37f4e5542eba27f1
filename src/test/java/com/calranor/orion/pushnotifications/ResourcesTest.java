/*
 * Checks that the default channel created by LocalNotificationHelper takes its name and
 * description from the string resources, and that the name resource is "Game notifications".
 */
package com.calranor.orion.pushnotifications;

import static org.junit.Assert.assertEquals;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void defaultChannelIsNamedFromStringResources() {
        Context context = RuntimeEnvironment.getApplication();
        String name = context.getString(R.string.default_channel_name);
        String description = context.getString(R.string.default_channel_description);

        // The channel is created directly, without a permission request or initialize.
        LocalNotificationHelper.createDefaultChannel(context);

        NotificationChannel channel = context.getSystemService(NotificationManager.class)
                .getNotificationChannel("Orion_PushNotifications_ChannelId");
        assertEquals("Game notifications", name);
        assertEquals(name, channel.getName().toString());
        assertEquals(description, channel.getDescription());
    }
}
