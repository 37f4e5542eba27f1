/*
 * Implements the game's callbacks by joining each report's arguments with "|", so a whole report
 * can be compared as one string. Null arguments appear as "null".
 */
package com.calranor.orion.pushnotifications;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The game's callbacks: records each report as "a|b|c..." so a test can compare it in one line.
 */
class RecordingEvents implements PushNotificationsEvents {
    final List<String> notifications = new ArrayList<>();
    /**
     * Registrations can arrive on another thread, so they go into a blocking queue that a test can
     * poll with a timeout.
     */
    final BlockingQueue<String> registrations = new LinkedBlockingQueue<>();

    @Override
    public void OnHoustonRegistrationFinished(String houstonId, String deviceUid, String token) {
        registrations.add(houstonId + "|" + deviceUid + "|" + token);
    }

    @Override
    public void OnNotificationReceived(String payloadJson, Boolean isRemote, Boolean isForeground, String houstonId, String templateId) {
        notifications.add(payloadJson + "|" + isRemote + "|" + isForeground + "|" + houstonId + "|" + templateId);
    }
}
