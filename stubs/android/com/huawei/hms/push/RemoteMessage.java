// Stand-in for Huawei HMS push: one received push message (data payload and optional notification).
package com.huawei.hms.push;

public class RemoteMessage {
    private final String data;
    private final Notification notification;

    RemoteMessage(String data, Notification notification) {
        this.data = data != null ? data : "";
        this.notification = notification;
    }

    /** The data payload, "" when there is none. */
    public String getData() {
        return data;
    }

    /** Null when the message carries no notification part. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
