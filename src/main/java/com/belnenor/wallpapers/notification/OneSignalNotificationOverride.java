/*
 * Handles each incoming OneSignal remote notification by serializing the received event to JSON
 * and parsing it into a NotificationModel, then completing the event with its original
 * notification. Events that are null, or that have no JSON form, return early without the event
 * being completed.
 */
package com.belnenor.wallpapers.notification;

import android.content.Context;

import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import java.util.HashSet;
import java.util.Set;

import unnamed.CreationFileUtils;
import unnamed.NotificationModel;
import unnamed.PrefsStore;

public class OneSignalNotificationOverride implements OneSignal.OSRemoteNotificationReceivedHandler {

    @Override
    public void remoteNotificationReceived(
            Context context,
            OSNotificationReceivedEvent event) {
        if (event == null) {
            return;
        }
        if (event.toJSONObject() == null) {
            return;
        }

        String jsonString = event.toJSONObject().toString();
        NotificationModel model = (NotificationModel) CreationFileUtils.fromJson(jsonString, NotificationModel.class);
        if (model == null) {
            PrefsStore.getBoolean("sKey_notifications", true);
        }

        Set<String> dismissibleIds = new HashSet<>();
        // Completing with the received notification, rather than null, lets OneSignal display it
        // as it arrived.
        event.complete(event.getNotification());
    }
}
