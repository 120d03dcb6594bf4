/*
 * Lists the account's devices and lets the user remove one so that this device can enter the app.
 * The list is fetched once in onCreate, and each row except the current device gets a remove
 * button. A removal posts the chosen id and then either reloads the list, if the limit is still
 * reached, or enters the main screen. Both requests start from buildRequest, so they carry the
 * same user id, session name and device id. The reply is unwrapped by resolveResponseObject.
 */
package com.app.truefutv;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.app.util.API;
import com.app.util.Constant;
import com.app.util.NetworkUtils;
import com.app.util.StatusBarUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shown when the account already uses all its devices: lists them, and removing one lets this
 * device in.
 */
public class DeviceActivity extends AppCompatActivity {

    private MyApplication myApplication;
    private LinearLayout deviceContainer;
    private ProgressBar progressBar;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setStatusBarBlack(this);
        setContentView(R.layout.activity_device);

        myApplication = MyApplication.getInstance();
        deviceContainer = findViewById(R.id.deviceContainer);
        progressBar = findViewById(R.id.progressBar);

        loadDevices();
    }

    /**
     * Builds a new object on each call, so the "remove_device_id" added by removeDevice never
     * carries over into a later list request.
     */
    private JsonObject buildRequest() {
        JsonObject jsonObject = (JsonObject) new Gson().toJsonTree(new API());
        jsonObject.addProperty("user_id", myApplication.getUserId_2());
        jsonObject.addProperty("user_session_name", myApplication.getUserSession());
        jsonObject.addProperty("device_id", myApplication.getOrCreateDeviceId());
        return jsonObject;
    }

    private void loadDevices() {
        // Offline, the container stays empty and there is no retry.
        if (!NetworkUtils.isConnected(this)) {
            showToast(getString(R.string.conne_msg1));
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("data", API.toBase64(buildRequest().toString()));

        client.post(Constant.DEVICE_LIST_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject object = resolveResponseObject(responseBody);
                    if (object == null) {
                        showToast(getString(R.string.something_went_try));
                        return;
                    }
                    if (object.optInt("success", 0) == 0) {
                        showToast(object.optString("msg", getString(R.string.something_went_try)));
                        return;
                    }
                    // A slot may have been freed on another device meanwhile.
                    if (!object.optBoolean("device_limit_reached", true)) {
                        enterApp();
                        return;
                    }
                    // A missing "devices" array clears the container and shows no rows.
                    showDevices(object.optJSONArray("devices"));
                } catch (JSONException e) {
                    showToast(getString(R.string.something_went_try));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressBar.setVisibility(View.GONE);
                showToast(getString(R.string.something_went_try));
            }
        });
    }

    private void showDevices(JSONArray devices) {
        // Clears old rows first, because loadDevices runs again after a removal and would
        // otherwise duplicate them.
        deviceContainer.removeAllViews();
        if (devices == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            // Entries that are not JSON objects are skipped, not counted as errors.
            if (device == null) {
                continue;
            }
            View row = inflater.inflate(R.layout.row_device, deviceContainer, false);
            TextView tvName = row.findViewById(R.id.tvDeviceName);
            TextView tvMeta = row.findViewById(R.id.tvDeviceMeta);
            Button btnRemove = row.findViewById(R.id.btnDeviceRemove);

            boolean currentDevice = device.optBoolean("current_device", false);
            // Captured for this row's click listener. It becomes an empty string when the key is
            // missing, and that empty id is sent unchanged.
            String deviceId = device.optString("device_id", "");
            tvName.setText(device.optString("device_name", ""));
            // The current device shows the "this device" label in place of its last-active text.
            tvMeta.setText(currentDevice
                    ? getString(R.string.device_this_one)
                    : device.optString("last_active", ""));
            // The current device has no remove button, so a user cannot remove the device they are
            // using from this list.
            btnRemove.setVisibility(currentDevice ? View.GONE : View.VISIBLE);
            btnRemove.setOnClickListener(v -> removeDevice(deviceId));
            deviceContainer.addView(row);
        }
    }

    private void removeDevice(String deviceId) {
        if (!NetworkUtils.isConnected(this)) {
            showToast(getString(R.string.conne_msg1));
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        JsonObject jsonObject = buildRequest();
        jsonObject.addProperty("remove_device_id", deviceId);
        params.put("data", API.toBase64(jsonObject.toString()));

        client.post(Constant.DEVICE_REMOVE_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject object = resolveResponseObject(responseBody);
                    if (object == null) {
                        showToast(getString(R.string.something_went_try));
                        return;
                    }
                    // The message is shown before the success check, so the user sees it whether
                    // the removal worked or not.
                    showToast(object.optString("msg", getString(R.string.something_went_try)));
                    if (object.optInt("success", 0) == 0) {
                        return;
                    }
                    // A new session name is saved only when the reply has a non-empty one. The
                    // loadDevices call below then sends it through buildRequest.
                    String userSession = object.optString("user_session_name", "");
                    if (!TextUtils.isEmpty(userSession)) {
                        myApplication.saveUserSession(userSession);
                    }
                    // Here the flag defaults to false, the opposite of the list reply: a reply
                    // without it enters the app.
                    if (object.optBoolean("device_limit_reached", false)) {
                        loadDevices();
                    } else {
                        enterApp();
                    }
                } catch (JSONException e) {
                    showToast(getString(R.string.something_went_try));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressBar.setVisibility(View.GONE);
                showToast(getString(R.string.something_went_try));
            }
        });
    }

    private void enterApp() {
        // The stored device-limit flag is cleared before the main screen opens. Finishing removes
        // this screen, so back does not return here.
        myApplication.saveDeviceLimit(false);
        startActivity(MainActivity.createRootIntent(this));
        finish();
    }

    /**
     * Returns null for a missing or empty "VIDEO_STREAMING_APP" array. It throws when the body is
     * not JSON or the first element is not an object.
     */
    private JSONObject resolveResponseObject(byte[] responseBody) throws JSONException {
        JSONObject mainJson = new JSONObject(new String(responseBody));
        JSONArray jsonArray = mainJson.optJSONArray("VIDEO_STREAMING_APP");
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }
        return jsonArray.getJSONObject(0);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
