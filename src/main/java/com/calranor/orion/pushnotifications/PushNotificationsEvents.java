/*
 * Callbacks a caller implements for finished Houston registration and for each reported
 * notification.
 */
package com.calranor.orion.pushnotifications;

public interface PushNotificationsEvents {
    void OnHoustonRegistrationFinished(final String houstonId, final String deviceUid, final String token);
    void OnNotificationReceived(final String payloadJson, final Boolean isRemote, final Boolean isForeground, final String houstonId, final String templateId);
}
