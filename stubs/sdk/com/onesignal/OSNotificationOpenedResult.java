// Stand-in for the OneSignal SDK: the result handed over when a notification is opened.
package com.onesignal;

public class OSNotificationOpenedResult {

    private final OSNotification notification;

    OSNotificationOpenedResult(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }
}
