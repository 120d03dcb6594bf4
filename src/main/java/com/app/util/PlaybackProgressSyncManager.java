/*
 * Sends a single fire-and-forget POST with a playback position to
 * Constant.PLAYBACK_PROGRESS_SAVE_URL. The JSON body starts from the fields of a default API
 * instance and adds the user, video, position, duration and device details. API.toBase64 then
 * encodes it and it is sent as the form parameter "data". The caller receives no result.
 */
package com.app.util;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

public final class PlaybackProgressSyncManager {

    private PlaybackProgressSyncManager() {}

    public static void sync(String userId,
                            String videoType,
                            String videoId,
                            long positionMs,
                            long durationMs) {
        // Skips the request when any id is blank, the duration is zero or negative, or the
        // position is negative. A position past the duration is still sent.
        if (TextUtils.isEmpty(userId)
                || TextUtils.isEmpty(videoType)
                || TextUtils.isEmpty(videoId)
                || durationMs <= 0
                || positionMs < 0) {
            return;
        }

        // A new AsyncHttpClient is created for every call, so requests share no client state.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        API preload = new API();
        // Fields that Gson serializes from the API instance form the base object, and each
        // addProperty below replaces any field with the same name.
        JsonObject finalObject = (JsonObject) new Gson().toJsonTree(preload);
        finalObject.addProperty("user_id", userId);
        finalObject.addProperty("video_type", videoType);
        finalObject.addProperty("video_id", videoId);
        finalObject.addProperty("position_ms", positionMs);
        finalObject.addProperty("duration_ms", durationMs);
        finalObject.addProperty("brand", Build.BRAND);
        finalObject.addProperty("model", Build.MODEL);
        finalObject.addProperty("platform", "Android OS");

        params.put("data", API.toBase64(finalObject.toString()));
        client.post(Constant.PLAYBACK_PROGRESS_SAVE_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }
}
