/*
 * Gson fills the fields by matching JSON names; additionalData stays a raw JsonObject, so any
 * custom keys can be read later.
 */
package unnamed;

import com.google.gson.JsonObject;

/** Gson model of a OneSignal received-notification event's JSON: {"notification": {...}, "isComplete": bool}. */
public class NotificationModel {
    public Notification notification;
    public boolean isComplete;

    public static class Notification {
        public String notificationId;
        public String title;
        public String body;
        public String launchURL;
        public JsonObject additionalData;
    }
}
