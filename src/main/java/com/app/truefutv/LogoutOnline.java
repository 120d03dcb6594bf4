/*
 * Sends a logout request for the current user, session and device, and on either callback clears
 * the saved login and restarts the app at sign-in. The constructor starts the whole flow, so
 * creating an instance is the only call needed. The activity passed in is kept to launch sign-in
 * and is then finished.
 */
package com.app.truefutv;

import android.app.Activity;
import android.content.Intent;

import com.app.util.API;
import com.app.util.Constant;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

/**
 * Ends the session on the server, then clears the login on this device and opens sign-in. The
 * local logout happens whatever the server answers.
 */
public class LogoutOnline {

    private final Activity activity;
    private final MyApplication myApplication;

    public LogoutOnline(Activity activity) {
        this.activity = activity;
        this.myApplication = MyApplication.getInstance();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        JsonObject jsonObject = (JsonObject) new Gson().toJsonTree(new API());
        // The body is the API defaults plus user id, session name and device id, serialised to
        // JSON and sent Base64-encoded as the one "data" form field.
        jsonObject.addProperty("user_id", myApplication.getUserId_2());
        jsonObject.addProperty("user_session_name", myApplication.getUserSession());
        jsonObject.addProperty("device_id", myApplication.getOrCreateDeviceId());
        params.put("data", API.toBase64(jsonObject.toString()));

        client.post(Constant.LOGOUT_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                logoutLocally();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                logoutLocally();
            }
        });
    }

    /**
     * The login, session and device-limit flags are cleared before sign-in starts, so the new
     * screen reads a logged-out state. NEW_TASK with CLEAR_TASK removes every screen of the
     * current task, and finish() also ends the calling activity. The "isLogout" extra marks this
     * launch as coming from logout.
     */
    private void logoutLocally() {
        myApplication.saveIsLogin(false);
        myApplication.saveUserSession("");
        myApplication.saveDeviceLimit(false);

        Intent intent = new Intent(activity, SignInActivity.class);
        intent.putExtra("isLogout", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
