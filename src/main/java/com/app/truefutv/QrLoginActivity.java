/*
 * Runs a QR sign-in linked to WhatsApp. requestQrSession posts device details to the init
 * endpoint, keeps the returned session token and link, draws the link as a QR code and starts
 * polling. While the activity is resumed, the poll posts the token to the status endpoint at a
 * fixed interval on a main-thread handler and updates the status, hint, expiry and an optional
 * verification code. When the server reports "authenticated", completeLogin stores the user in
 * MyApplication and opens either the device screen or the main screen. The device nonce is kept in
 * the saved instance state, so a recreated screen sends the same value to both endpoints.
 */
package com.app.truefutv;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.app.util.API;
import com.app.util.Constant;
import com.app.util.ImageLoader;
import com.app.util.NetworkUtils;
import com.app.util.StatusBarUtil;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.onesignal.OneSignal;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QrLoginActivity extends AppCompatActivity {

    /**
     * Gap between status requests; the first poll also waits this long after startPolling.
     */
    private static final long POLL_INTERVAL_MS = 2500L;

    private MyApplication myApplication;
    private ProgressDialog progressDialog;
    /**
     * Bound to the main looper, so poll runs and the view updates they lead to happen on the UI
     * thread.
     */
    private final Handler pollHandler = new Handler(Looper.getMainLooper());

    private ImageView loginBackdrop;
    private ImageView imageQrCode;
    private TextView textStatus;
    private TextView textHint;
    private TextView textCodeLabel;
    private TextView textCode;
    private TextView textExpiry;
    private MaterialButton buttonOpenWhatsapp;
    private MaterialButton buttonRefresh;

    /**
     * Empty until an init reply succeeds; fetchQrStatus, onResume and startPolling all read empty
     * as "no session yet".
     */
    private String sessionToken = "";
    private String whatsappLink = "";
    /**
     * Random identifier for this screen, sent with both init and status requests.
     */
    private String deviceNonce = "";
    /**
     * True from startPolling until stopPolling; pollRunnable reads it to end its own chain.
     */
    private boolean pollingActive = false;
    /**
     * Set once a status reply says authenticated; after that no more status requests or polls go
     * out.
     */
    private boolean loginCompleted = false;

    /**
     * Each run sends one status request without the loader and re-posts itself. Runs are therefore
     * spaced by the interval whether or not the previous reply has arrived.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the chain without re-posting once polling has stopped or the login has
            // finished.
            if (!pollingActive || loginCompleted) {
                return;
            }
            fetchQrStatus(false);
            pollHandler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its inflation interceptors apply to this
        // activity's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setStatusBarBlack(this);
        setContentView(R.layout.activity_qr_login);

        myApplication = MyApplication.getInstance();
        progressDialog = new ProgressDialog(this);
        // Reuses the nonce saved before recreation. A fresh launch has a null bundle and a missing
        // key gives "", and either case gets a new UUID below.
        deviceNonce = savedInstanceState == null ? "" : savedInstanceState.getString("qr_device_nonce", "");
        if (TextUtils.isEmpty(deviceNonce)) {
            deviceNonce = UUID.randomUUID().toString();
        }

        loginBackdrop = findViewById(R.id.loginBackdrop);
        imageQrCode = findViewById(R.id.image_qr_code);
        textStatus = findViewById(R.id.text_qr_status);
        textHint = findViewById(R.id.text_qr_hint);
        textCodeLabel = findViewById(R.id.text_qr_code_label);
        textCode = findViewById(R.id.text_qr_login_code);
        textExpiry = findViewById(R.id.text_qr_expiry);
        buttonOpenWhatsapp = findViewById(R.id.button_open_whatsapp_qr);
        buttonRefresh = findViewById(R.id.button_refresh_qr);

        ImageLoader.loadBanner(loginBackdrop, myApplication.getAuthBackgroundImage(), R.drawable.login_bg);

        findViewById(R.id.buttonBack).setOnClickListener(v -> finish());
        buttonOpenWhatsapp.setOnClickListener(v -> openWhatsappLink());
        // Refresh sends a new init request, which stops the current polling first and replaces the
        // token and link if it succeeds.
        buttonRefresh.setOnClickListener(v -> requestQrSession(true));

        // First session request; polling starts only once its reply has been handled.
        requestQrSession(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("qr_device_nonce", deviceNonce);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the poll that onPause stopped, but only when a session exists and the login is
        // not done.
        if (!TextUtils.isEmpty(sessionToken) && !loginCompleted) {
            startPolling();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopPolling();
    }

    @Override
    protected void onDestroy() {
        stopPolling();
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Sends the API object's fields plus device fields to the init endpoint. When offline it only
     * shows a toast and leaves any current polling as it is.
     */
    private void requestQrSession(boolean showLoader) {
        if (!NetworkUtils.isConnected(this)) {
            showToast(getString(R.string.conne_msg1));
            return;
        }

        // Stops the old chain so no status request for the previous token runs while a new session
        // is requested. After a failure, polling stays off until a later success, or until
        // onResume finds a token.
        stopPolling();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // Starts from the fields of a new API object and adds the device fields on top; the cast
        // expects Gson to turn API into a JSON object.
        JsonObject requestObject = (JsonObject) new Gson().toJsonTree(new API());
        requestObject.addProperty("brand", Build.BRAND);
        requestObject.addProperty("model", Build.MODEL);
        requestObject.addProperty("platform", "Android OS");
        requestObject.addProperty("device_nonce", deviceNonce);
        requestObject.addProperty("device_id", myApplication.getOrCreateDeviceId());
        requestObject.addProperty("device_name", myApplication.getDeviceName());
        // The whole JSON text is base64 encoded into a single "data" form parameter.
        params.put("data", API.toBase64(requestObject.toString()));

        client.post(Constant.QR_LOGIN_INIT_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                if (showLoader) {
                    showProgressDialog();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                dismissProgressDialog();
                try {
                    JSONObject object = getFirstResponseItem(new String(responseBody));
                    // Both a string "1" and a number 1 pass here, because optString turns numbers
                    // into text; any other value shows the server's message or a generic one.
                    if (object == null || !"1".equals(object.optString("success", "0"))) {
                        showToast(object != null ? object.optString("msg", getString(R.string.something_went_try)) : getString(R.string.something_went_try));
                        return;
                    }

                    sessionToken = object.optString("session_token", "");
                    whatsappLink = object.optString("whatsapp_link", "");
                    String securityKey = object.optString("security_key", "");
                    // Falls back to 600 seconds when the field is absent, which formatExpiry shows
                    // as 10 minutes.
                    int expiresInSeconds = object.optInt("expires_in_seconds", 600);

                    textStatus.setText(object.optString("msg", getString(R.string.qr_login_waiting_link)));
                    textHint.setText(getString(R.string.qr_login_hint_with_key, securityKey));
                    // Hides code views left visible by an earlier session.
                    textCodeLabel.setVisibility(View.GONE);
                    textCode.setVisibility(View.GONE);
                    textExpiry.setText(formatExpiry(expiresInSeconds));

                    renderQrCode(whatsappLink);
                    startPolling();
                } catch (Exception e) {
                    // Reached when the body is not valid JSON or its first item is not an object;
                    // only a toast is shown.
                    showToast(getString(R.string.something_went_try));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dismissProgressDialog();
                showToast(getString(R.string.something_went_try));
            }
        });
    }

    /**
     * Posts the token and device details to the status endpoint and maps qr_status onto the
     * screen. It returns early with no token, when offline or after login; the poll keeps its
     * schedule in those cases.
     */
    private void fetchQrStatus(boolean showLoader) {
        if (TextUtils.isEmpty(sessionToken) || !NetworkUtils.isConnected(this) || loginCompleted) {
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        JsonObject requestObject = (JsonObject) new Gson().toJsonTree(new API());
        requestObject.addProperty("session_token", sessionToken);
        requestObject.addProperty("brand", Build.BRAND);
        requestObject.addProperty("model", Build.MODEL);
        requestObject.addProperty("platform", "Android OS");
        requestObject.addProperty("device_nonce", deviceNonce);
        requestObject.addProperty("device_id", myApplication.getOrCreateDeviceId());
        requestObject.addProperty("device_name", myApplication.getDeviceName());
        params.put("data", API.toBase64(requestObject.toString()));

        client.post(Constant.QR_LOGIN_STATUS_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                if (showLoader) {
                    showProgressDialog();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                dismissProgressDialog();
                try {
                    JSONObject object = getFirstResponseItem(new String(responseBody));
                    // A reply with no payload is ignored and the next poll tries again.
                    if (object == null) {
                        return;
                    }

                    String qrStatus = object.optString("qr_status", "pending");
                    boolean success = "1".equals(object.optString("success", "0"));
                    // A reply that is not a success ends polling for this session; only the
                    // refresh button starts a new one.
                    if (!success) {
                        stopPolling();
                        showToast(object.optString("msg", getString(R.string.qr_login_expired)));
                        textStatus.setText(object.optString("msg", getString(R.string.qr_login_expired)));
                        textHint.setText(getString(R.string.qr_login_refresh_hint));
                        textCodeLabel.setVisibility(View.GONE);
                        textCode.setVisibility(View.GONE);
                        return;
                    }

                    // A missing value falls back to 0 but still shows 1 minute, because
                    // formatExpiry never goes below one.
                    int expiresInSeconds = object.optInt("expires_in_seconds", 0);
                    textExpiry.setText(formatExpiry(expiresInSeconds));

                    // The match ignores case. Any other value, including the "pending" default,
                    // only updates the status text.
                    if ("awaiting_code".equalsIgnoreCase(qrStatus)) {
                        String verificationCode = object.optString("verification_code", "");
                        textStatus.setText(object.optString("msg", getString(R.string.qr_login_waiting_code)));
                        textHint.setText(getString(R.string.qr_login_waiting_code_hint, object.optString("masked_phone", "")));
                        // The code views become visible only when a non-empty code arrives;
                        // otherwise they keep their current visibility.
                        if (!TextUtils.isEmpty(verificationCode)) {
                            textCodeLabel.setVisibility(View.VISIBLE);
                            textCode.setVisibility(View.VISIBLE);
                            textCode.setText(verificationCode);
                        }
                    } else if ("authenticated".equalsIgnoreCase(qrStatus)) {
                        // Set before completeLogin, so no further status request is sent even if
                        // completeLogin throws and its exception is swallowed below.
                        loginCompleted = true;
                        stopPolling();
                        completeLogin(object);
                    } else {
                        textStatus.setText(object.optString("msg", getString(R.string.qr_login_waiting_link)));
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A network failure only dismisses the loader; the poll chain keeps running and
                // retries at the next interval.
                dismissProgressDialog();
            }
        });
    }

    /**
     * Stores the session fields in MyApplication, then either asks about the device limit or opens
     * the main screen. Absent string fields default to "", and account_verified defaults to true.
     */
    private void completeLogin(JSONObject object) throws JSONException {
        String userId = object.optString("user_id", "");
        String userName = object.optString("name", "");
        String userEmail = object.optString("email", "");
        String userPhone = object.optString("phone", "");
        String userSession = object.optString("user_session_name", "");
        boolean deviceLimitReached = object.optBoolean("device_limit_reached", false);
        // Either flag marks the device as already registered, which skips the device-limit prompt.
        // It accepts booleans or text such as "1" or "yes".
        boolean sameDevice = parseServerFlag(object, "same_device")
                || parseServerFlag(object, "current_device");
        JSONArray verificationChannels = object.optJSONArray("verification_channels");

        myApplication.saveIsLogin(true);
        myApplication.saveLoginType("qr_whatsapp");
        myApplication.saveLogin(userId, userName, userEmail, userPhone);
        myApplication.saveUserSession(userSession);
        myApplication.saveUserPlanStatus(object.optBoolean("user_plan_status", false));
        // The ad status uses MyApplication's parser with a default of true, unlike the plain
        // optBoolean used for the plan status.
        myApplication.saveUserAdStatus(MyApplication.parseServerBoolean(object, "user_ad_status", true));
        // The verification phone falls back to the user's phone. Each channel flag is true when
        // the array lists that name, ignoring case.
        myApplication.saveAccountVerificationState(
                object.optBoolean("account_verification_required", false),
                object.optBoolean("account_verified", true),
                object.optString("verification_phone", userPhone),
                hasChannel("whatsapp", verificationChannels),
                hasChannel("telegram", verificationChannels)
        );
        // Clears pending verification and signup-trial state left over from other flows.
        myApplication.clearPendingVerificationState();
        myApplication.clearPendingSignupTrialState();

        OneSignal.sendTag("user_session", userSession);

        // The login is already saved when this prompt appears. The dialog cannot be cancelled, and
        // its only button sets the limit flag and opens DeviceActivity.
        if (deviceLimitReached && !sameDevice) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.login_device_reached))
                    .setCancelable(false)
                    .setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                        myApplication.saveDeviceLimit(true);
                        Intent intent = new Intent(this, DeviceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    })
                    .show();
            return;
        }

        // On the normal path the limit flag is reset and this screen is replaced by the main root
        // intent.
        myApplication.saveDeviceLimit(false);
        showToast(object.optString("msg", getString(R.string.login)));
        startActivity(MainActivity.createRootIntent(this));
        finish();
    }

    private void startPolling() {
        // The pollingActive guard keeps a second runnable from being posted, so at most one poll
        // chain runs. A session reply that lands after onDestroy starts none.
        if (pollingActive || isDestroyed() || TextUtils.isEmpty(sessionToken) || loginCompleted) {
            return;
        }
        pollingActive = true;
        pollHandler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
    }

    /**
     * May be called when no poll is scheduled; both steps then change nothing.
     */
    private void stopPolling() {
        pollingActive = false;
        pollHandler.removeCallbacks(pollRunnable);
    }

    /**
     * The link exists only after a successful init reply; before that the refresh hint is shown.
     * The catch covers devices with no app that can open the link.
     */
    private void openWhatsappLink() {
        if (TextUtils.isEmpty(whatsappLink)) {
            showToast(getString(R.string.qr_login_refresh_hint));
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(whatsappLink)));
        } catch (ActivityNotFoundException e) {
            showToast(getString(R.string.qr_login_whatsapp_not_found));
        }
    }

    /**
     * Encodes the value as a 900x900 QR matrix and copies it pixel by pixel into an ARGB bitmap,
     * black for set modules and white for the rest. An empty value or an encoding error clears the
     * image, so no stale code stays on screen.
     */
    private void renderQrCode(String value) {
        if (TextUtils.isEmpty(value)) {
            imageQrCode.setImageDrawable(null);
            return;
        }

        try {
            BitMatrix bitMatrix = new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, 900, 900);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            imageQrCode.setImageBitmap(bitmap);
        } catch (WriterException e) {
            imageQrCode.setImageDrawable(null);
        }
    }

    /**
     * Accepts the payload under "VIDEO_STREAMING_APP" either as an array or as a single object,
     * wrapping the object so both shapes yield their first item. Returns null when the key is
     * missing, the array is empty or the value is some other type. Invalid JSON, or a first
     * element that is not an object, throws to the caller.
     */
    private JSONObject getFirstResponseItem(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        JSONArray array = jsonObject.optJSONArray("VIDEO_STREAMING_APP");
        if (array == null) {
            JSONObject single = jsonObject.optJSONObject("VIDEO_STREAMING_APP");
            if (single != null) {
                array = new JSONArray();
                array.put(single);
            }
        }
        if (array == null || array.length() == 0) {
            return null;
        }
        return array.getJSONObject(0);
    }

    private String formatExpiry(int expiresInSeconds) {
        // Rounds up to whole minutes with a minimum of 1: 600 s gives 10, 61 s gives 2, and 0 or
        // -30 s gives 1.
        int minutes = Math.max(1, (int) Math.ceil(expiresInSeconds / 60.0));
        return getString(R.string.qr_login_expiry_format, minutes);
    }

    /**
     * Returns false for a null array. Elements are read with optString, so non-string entries are
     * compared as text, ignoring case.
     */
    private boolean hasChannel(String channel, JSONArray channels) {
        if (channels == null) {
            return false;
        }
        for (int i = 0; i < channels.length(); i++) {
            if (channel.equalsIgnoreCase(channels.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns Boolean values as they are. Anything else is turned into text and trimmed, and
     * counts as true only for "1", "true", "yes" or "on", ignoring case for the words. A JSON null
     * becomes "null" and so gives false.
     */
    private boolean parseServerFlag(JSONObject data, String key) {
        if (data == null || TextUtils.isEmpty(key) || !data.has(key)) {
            return false;
        }
        Object value = data.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String normalized = String.valueOf(value).trim();
        return "1".equals(normalized)
                || "true".equalsIgnoreCase(normalized)
                || "yes".equalsIgnoreCase(normalized)
                || "on".equalsIgnoreCase(normalized);
    }

    /**
     * Shown only for requests started with showLoader; every success and failure callback
     * dismisses it.
     */
    private void showProgressDialog() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Checks isShowing, so callbacks for requests that never showed the loader do nothing here.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
