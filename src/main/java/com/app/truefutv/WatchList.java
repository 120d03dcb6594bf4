/*
 * Sends an add or a remove call for one post, choosing between them by whether the post is already
 * in the watch list. It then reports the resulting state and a message to a listener. Both the
 * success handler and the failure handler call the listener, so the caller hears back on either
 * outcome.
 */
package com.app.truefutv;

import android.app.Activity;

import com.app.util.API;
import com.app.util.Constant;
import com.app.util.HttpClientProvider;
import com.app.util.WatchListClickListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds a title to the user's watch list, or removes it when it is already there.
 */
public class WatchList {

    private final Activity activity;
    private final MyApplication myApplication;

    public WatchList(Activity activity) {
        this.activity = activity;
        this.myApplication = MyApplication.getInstance();
    }

    /**
     * The listener receives the state after the call and the server's message. A refused or
     * failed call leaves the state as it was.
     */
    public void applyWatch(boolean isInWatchList, String postId, String postType, WatchListClickListener listener) {
        RequestParams params = new RequestParams();
        JsonObject json = (JsonObject) new Gson().toJsonTree(new API());
        json.addProperty("user_id", myApplication.getUserId_2());
        json.addProperty("post_id", postId);
        json.addProperty("post_type", postType);
        params.put("data", API.toBase64(json.toString()));

        // The current state picks the endpoint: true removes and false adds.
        String url = isInWatchList ? Constant.WATCHLIST_REMOVE_URL : Constant.WATCHLIST_ADD_URL;
        HttpClientProvider.newClient().post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // These defaults are used whenever the reply can't be read: the failure text and
                // the unchanged state.
                String message = activity.getString(R.string.details_watch_list_failed);
                boolean status = isInWatchList;
                try {
                    JSONObject root = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
                    // The payload may be an object or an array; for an array, the first element is
                    // used.
                    JSONObject payload = root.optJSONObject("VIDEO_STREAMING_APP");
                    JSONArray payloadArray = root.optJSONArray("VIDEO_STREAMING_APP");
                    if (payload == null && payloadArray != null && payloadArray.length() > 0) {
                        payload = payloadArray.optJSONObject(0);
                    }
                    if (payload != null) {
                        message = payload.optString("msg", message);
                        // optString turns a number 1 into "1", so both forms count as success; a
                        // boolean true does not.
                        if ("1".equals(payload.optString("success"))) {
                            // Without in_watchlist the state is flipped: when starting from false,
                            // a success gives true.
                            status = payload.optBoolean("in_watchlist", !isInWatchList);
                        }
                    }
                } catch (Exception e) {
                    // Any parsing error keeps the defaults and still reaches the listener below.
                    e.printStackTrace();
                }
                listener.onItemClick(status, message);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                listener.onItemClick(isInWatchList, activity.getString(R.string.details_watch_list_failed));
            }
        });
    }
}
