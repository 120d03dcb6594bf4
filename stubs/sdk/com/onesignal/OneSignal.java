// Stand-in for the OneSignal push SDK (v4 calls). No push service exists here: it keeps the
// notification-opened handler the app registers, and deliverNotificationOpen(...) plays a
// notification open into it, as a tap on a delivered push would. An open delivered before any
// handler is registered is kept and handed to the first handler, as for a push that starts the app.
package com.onesignal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

public class OneSignal {

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    private static final String TAG = "OneSignal";

    private static OSNotificationOpenedHandler notificationOpenedHandler;
    private static OSNotificationOpenedResult pendingOpenedResult;

    private OneSignal() {
    }

    public static void initWithContext(Context context) {
    }

    public static void setAppId(String appId) {
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        notificationOpenedHandler = handler;
        if (handler != null && pendingOpenedResult != null) {
            OSNotificationOpenedResult result = pendingOpenedResult;
            pendingOpenedResult = null;
            new Handler(Looper.getMainLooper()).post(() -> handler.notificationOpened(result));
        }
    }

    public static void sendTag(String key, String value) {
        Log.i(TAG, "sendTag " + key + "=" + value);
    }

    /**
     * Stand-in hook for tests and testers: delivers the open of a notification with this title,
     * body and additional data to the registered handler, on the main looper.
     */
    public static void deliverNotificationOpen(String title, String body, JSONObject additionalData) {
        OSNotificationOpenedResult result = new OSNotificationOpenedResult(new OSNotification(title, body, additionalData));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (notificationOpenedHandler != null) {
                notificationOpenedHandler.notificationOpened(result);
            } else {
                pendingOpenedResult = result;
            }
        });
    }
}
