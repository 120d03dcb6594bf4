// Stand-in for the OneSignal SDK: a received notification, with what the app reads from it.
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {

    private final String title;
    private final String body;
    private final JSONObject additionalData;

    OSNotification(String title, String body, JSONObject additionalData) {
        this.title = title;
        this.body = body;
        this.additionalData = additionalData;
    }

    public JSONObject getAdditionalData() {
        return additionalData;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
