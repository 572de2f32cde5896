/*
 * Stand-in for Firebase's push message (not served here): who sent it, its data payload and its
 * notification payload, as the push service hands them to FirebaseMessagingService.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = data;
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String tag, title, body;

        public Notification(String tag, String title, String body) {
            this.tag = tag;
            this.title = title;
            this.body = body;
        }

        public String getTag() {
            return tag;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
