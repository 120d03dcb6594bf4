/*
 * Signs a user in by email and password, then routes to the screen that matches the server's
 * reply. attemptLogin checks the fields and the network, then posts a Base64-encoded JSON payload
 * through AsyncHttpClient. Its callbacks pass the body to handleLoginSuccess, which takes the
 * first object under "VIDEO_STREAMING_APP". That method stores the remember, login, session, plan,
 * ad, verification and device-limit state in the shared MyApplication. It then opens
 * VerificationActivity, DeviceActivity or MainActivity, or simply finishes. The isLogout and
 * isOtherScreen extras, read once in onCreate, decide where back and a successful sign-in lead.
 */
package com.app.truefutv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.app.util.API;
import com.app.util.Constant;
import com.app.util.ImageLoader;
import com.app.util.IsRTL;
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

public class SignInActivity extends AppCompatActivity {

    private MyApplication myApplication;
    private ProgressDialog pDialog;

    private EditText edtEmail;
    private EditText edtPassword;
    private CheckBox checkRemember;

    /**
     * Set from the "isLogout" extra; when true, onBackPressed opens MainActivity's root intent
     * instead of simply popping this screen.
     */
    private boolean isLogout = false;
    /**
     * Set from the "isOtherScreen" extra; when true, a successful sign-in only finishes this
     * activity, returning to whatever screen started it.
     */
    private boolean isOtherScreen = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setStatusBarBlack(this);
        setContentView(R.layout.activity_sign_in);
        IsRTL.ifSupported(this);

        myApplication = MyApplication.getInstance();
        // Leaving the welcome screen for an account screen ends the introduction, so the next
        // start routes on its own.
        myApplication.saveIsIntroduction(true);
        // One dialog serves every login attempt; it is shown in onStart and dismissed in either
        // result callback.
        pDialog = new ProgressDialog(this);

        Intent intent = getIntent();
        isLogout = intent.getBooleanExtra("isLogout", false);
        isOtherScreen = intent.getBooleanExtra("isOtherScreen", false);

        ImageView backdrop = findViewById(R.id.signInBackdrop);
        TextView tvTitle = findViewById(R.id.text_sign_in_title);
        TextView tvSubtitle = findViewById(R.id.text_sign_in_subtitle);
        edtEmail = findViewById(R.id.editText_email);
        edtPassword = findViewById(R.id.editText_password);
        checkRemember = findViewById(R.id.checkbox_remember);

        tvTitle.setText(myApplication.getAuthSignInTitle());
        tvSubtitle.setText(myApplication.getAuthSignInSubtitle());
        ImageLoader.loadBanner(backdrop, myApplication.getAuthBackgroundImage(), R.drawable.login_bg);

        // Remembered credentials are filled first, so a prefill_email extra below overrides the
        // email and blanks the password.
        if (myApplication.getIsRemember()) {
            edtEmail.setText(myApplication.getRememberEmail());
            edtPassword.setText(myApplication.getRememberPassword());
            checkRemember.setChecked(true);
        }
        // Coming back from a password reset: the address is kept, a remembered password is not.
        String prefillEmail = intent.getStringExtra("prefill_email");
        if (!TextUtils.isEmpty(prefillEmail)) {
            edtEmail.setText(prefillEmail);
            edtPassword.setText("");
        }

        findViewById(R.id.button_login).setOnClickListener(v -> attemptLogin());
        findViewById(R.id.text_forgot_password).setOnClickListener(v ->
                startActivity(new Intent(this, ForgotPasswordActivity.class)));
        findViewById(R.id.button_qr_login).setOnClickListener(v ->
                startActivity(new Intent(this, QrLoginActivity.class)));
        findViewById(R.id.text_sign_up).setOnClickListener(v ->
                startActivity(new Intent(this, SignUpActivity.class)));
    }

    private void attemptLogin() {
        // The email is trimmed but the password is sent exactly as typed, because surrounding
        // spaces may belong to it.
        String email = edtEmail.getText().toString().trim();
        String password = edtPassword.getText().toString();
        // Empty fields are rejected before the connectivity check, so no request is built for
        // them.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            showToast(getString(R.string.sign_in_fields_required));
            return;
        }
        if (!NetworkUtils.isConnected(this)) {
            showToast(getString(R.string.conne_msg1));
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // The request starts from a Gson tree of a new API object, gets the credentials and device
        // fields added, and is sent as one Base64 string under the "data" parameter.
        JsonObject jsonObject = (JsonObject) new Gson().toJsonTree(new API());
        jsonObject.addProperty("email", email);
        jsonObject.addProperty("password", password);
        jsonObject.addProperty("device_id", myApplication.getOrCreateDeviceId());
        jsonObject.addProperty("device_name", myApplication.getDeviceName());
        params.put("data", API.toBase64(jsonObject.toString()));

        // email and password are captured here so handleLoginSuccess can store them if the
        // remember box is ticked.
        client.post(Constant.LOGIN_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                dismissProgressDialog();
                handleLoginSuccess(responseBody, email, password);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dismissProgressDialog();
                showToast(getString(R.string.something_went_try));
            }
        });
    }

    private void handleLoginSuccess(byte[] responseBody, String email, String password) {
        try {
            JSONObject object = resolveResponseObject(responseBody);
            // A null object means the reply lacked a non-empty "VIDEO_STREAMING_APP" array.
            if (object == null) {
                showToast(getString(R.string.something_went_try));
                return;
            }
            String message = object.optString("msg", getString(R.string.something_went_try));
            // A missing "success" counts as 0, so the server's msg, or the generic text if msg is
            // absent, is shown and nothing is saved.
            if (object.optInt("success", 0) == 0) {
                showToast(message);
                return;
            }

            // The remember choice is saved before the verification branch, so it applies to
            // unverified accounts as well; unticking clears the stored pair with empty strings.
            if (checkRemember.isChecked()) {
                myApplication.saveIsRemember(true);
                myApplication.saveRemember(email, password);
            } else {
                myApplication.saveIsRemember(false);
                myApplication.saveRemember("", "");
            }

            String userId = object.optString("user_id", "");
            String phone = object.optString("phone", "");
            JSONArray verificationChannels = object.optJSONArray("verification_channels");
            boolean verificationRequired = object.optBoolean("account_verification_required", false);
            // Defaults treat a reply with neither key as verified and not requiring verification,
            // so only an explicit required and unverified pair reaches the verification path.
            boolean verified = object.optBoolean("account_verified", true);
            showToast(message);

            // An account still waiting for its phone check signs in through VerificationActivity.
            if (verificationRequired && !verified) {
                // The server's email is preferred over the typed one; this activity is not
                // finished here, so it stays behind VerificationActivity.
                startAccountVerification(this, object, object.optString("email", email));
                return;
            }

            String userSession = object.optString("user_session_name", "");
            boolean deviceLimitReached = object.optBoolean("device_limit_reached", false);
            // Either key may mark this as the already-registered device; a truthy value in either
            // one suppresses the device-limit screen.
            boolean currentDeviceFlag = parseServerFlag(object, "same_device")
                    || parseServerFlag(object, "current_device");

            myApplication.saveAccountVerificationState(
                    verificationRequired,
                    verified,
                    object.optString("verification_phone", phone),
                    hasChannel(verificationChannels, "whatsapp"),
                    hasChannel(verificationChannels, "telegram")
            );
            // Drops any pending state that startAccountVerification stored from an earlier
            // unverified attempt.
            myApplication.clearPendingVerificationState();
            myApplication.saveIsLogin(true);
            myApplication.saveLoginType("normal");
            myApplication.saveLogin(userId, object.optString("name", ""), object.optString("email", email), phone);
            myApplication.saveUserSession(userSession);
            myApplication.saveUserPlanStatus(object.optBoolean("user_plan_status", false));
            myApplication.saveUserAdStatus(MyApplication.parseServerBoolean(object, "user_ad_status", true));

            // For example, device_limit_reached true with same_device "0" and no current_device
            // gives false for both flags, so DeviceActivity opens; same_device 1 would skip it.
            if (deviceLimitReached && !currentDeviceFlag) {
                myApplication.saveDeviceLimit(true);
                Intent intent = new Intent(this, DeviceActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return;
            }

            myApplication.saveDeviceLimit(false);
            // Opened from a title: going back shows that title again, now signed in.
            if (!isOtherScreen) {
                startActivity(MainActivity.createRootIntent(this));
            }
            finish();
        } catch (JSONException e) {
            showToast(getString(R.string.something_went_try));
        }
    }

    @Override
    public void onBackPressed() {
        // After a logout nothing is left behind this screen, so back browses as a guest.
        if (isLogout) {
            startActivity(MainActivity.createRootIntent(this));
            finish();
            return;
        }
        super.onBackPressed();
    }

    private JSONObject resolveResponseObject(byte[] responseBody) throws JSONException {
        // The bytes are decoded with the platform's default charset.
        JSONObject mainJson = new JSONObject(new String(responseBody));
        JSONArray jsonArray = mainJson.optJSONArray("VIDEO_STREAMING_APP");
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }
        // Only the first element is used; any further elements are ignored.
        return jsonArray.getJSONObject(0);
    }

    /**
     * Reads a flag the server may send as a boolean, number or string, and treats an absent key as
     * false.
     */
    private boolean parseServerFlag(JSONObject object, String key) {
        if (object == null || TextUtils.isEmpty(key) || !object.has(key)) {
            return false;
        }
        Object rawValue = object.opt(key);
        if (rawValue instanceof Boolean) {
            return (Boolean) rawValue;
        }
        // For example, the integer 1 becomes "1", which is true; " YES " trims to "YES", which is
        // true; 2 or a JSON null (read as "null") is false.
        String normalized = String.valueOf(rawValue).trim();
        return "1".equals(normalized)
                || "true".equalsIgnoreCase(normalized)
                || "yes".equalsIgnoreCase(normalized)
                || "on".equalsIgnoreCase(normalized);
    }

    // Hands a sign-in or sign-up reply whose account still waits for its phone check on to
    // VerificationActivity.
    static void startAccountVerification(Activity activity, JSONObject object, String email) {
        String userId = object.optString("user_id", "");
        String phone = object.optString("phone", "");
        JSONArray verificationChannels = object.optJSONArray("verification_channels");
        // This pending state mirrors the extras below so it is also held in MyApplication; a later
        // normal sign-in that succeeds clears it.
        MyApplication.getInstance().savePendingVerificationState(userId, phone,
                hasChannel(verificationChannels, "whatsapp"),
                hasChannel(verificationChannels, "telegram"));
        Intent intent = new Intent(activity, VerificationActivity.class);
        intent.putExtra(VerificationActivity.EXTRA_MODE, VerificationActivity.MODE_ACCOUNT);
        intent.putExtra("user_id", userId);
        intent.putExtra("phone", phone);
        intent.putExtra(VerificationActivity.EXTRA_EMAIL, email);
        intent.putExtra(VerificationActivity.EXTRA_MASKED_PHONE, object.optString("masked_phone", ""));
        // A missing channels array becomes an empty array, so the extra is never null.
        intent.putExtra("channels", toStringArray(verificationChannels));
        activity.startActivity(intent);
    }

    /**
     * Matching ignores case, so ["WhatsApp"] matches "whatsapp"; a null array matches nothing.
     */
    private static boolean hasChannel(JSONArray channels, String channel) {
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

    private static String[] toStringArray(JSONArray array) {
        if (array == null) {
            return new String[0];
        }
        String[] values = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            // Each element is stored in its string form, and the array keeps the JSON array's
            // length and order.
            values[i] = array.optString(i, "");
        }
        return values;
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void showProgressDialog() {
        pDialog.setMessage(getString(R.string.loading));
        pDialog.setIndeterminate(false);
        // The dialog cannot be cancelled, so the user cannot act on the form again while the
        // request is pending.
        pDialog.setCancelable(false);
        pDialog.show();
    }

    private void dismissProgressDialog() {
        // The isShowing check makes a second dismiss, or one made before the dialog appeared, do
        // nothing.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
