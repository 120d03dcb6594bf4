/*
 * Collects a name, email, phone and a password typed twice, checks them on the device, then posts
 * them with device details to the sign-up endpoint as one Base64-encoded JSON field named data.
 * The reply is unwrapped from the first element of its VIDEO_STREAMING_APP array, and a missing or
 * zero success flag shows the server's message. On success the email is marked for a pending
 * welcome trial and player settings are fetched again. The user then goes to account verification
 * or to sign-in with the email prefilled. The progress dialog opens when the request starts and is
 * dismissed on each failure path and before leaving the screen.
 */
package com.app.truefutv;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.app.item.PlayerSettings;
import com.app.util.API;
import com.app.util.Constant;
import com.app.util.ImageLoader;
import com.app.util.IsRTL;
import com.app.util.NetworkUtils;
import com.app.util.PlayerSettingsRepository;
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

public class SignUpActivity extends AppCompatActivity {

    /**
     * Shared application instance, used for stored flags, the auth background, device identity and
     * trial state.
     */
    private MyApplication myApplication;
    /**
     * Created once in onCreate and reused; it is shown when the request starts and closed by the
     * reply handling.
     */
    private ProgressDialog pDialog;

    private EditText edtName;
    private EditText edtEmail;
    private EditText edtPhone;
    private EditText edtPassword;
    private EditText edtConfirmPassword;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setStatusBarBlack(this);
        setContentView(R.layout.activity_sign_up);
        IsRTL.ifSupported(this);

        myApplication = MyApplication.getInstance();
        myApplication.saveIsIntroduction(true);
        pDialog = new ProgressDialog(this);

        ImageView backdrop = findViewById(R.id.signUpBackdrop);
        edtName = findViewById(R.id.editText_name);
        edtEmail = findViewById(R.id.editText_email);
        edtPhone = findViewById(R.id.editText_phone);
        edtPassword = findViewById(R.id.editText_password);
        edtConfirmPassword = findViewById(R.id.editText_confirm_password);
        // Loads the configured auth background and falls back to R.drawable.login_bg.
        ImageLoader.loadBanner(backdrop, myApplication.getAuthBackgroundImage(), R.drawable.login_bg);

        findViewById(R.id.button_sign_up).setOnClickListener(v -> attemptSignUp());
        findViewById(R.id.text_sign_in).setOnClickListener(v -> {
            startActivity(new Intent(this, SignInActivity.class));
            // Finishing here means Back from sign-in does not return to this form.
            finish();
        });
    }

    /**
     * Checks run in a fixed order: all five fields non-empty, then matching passwords, then
     * connectivity. The first failure shows one toast and stops. Name, email and phone are trimmed
     * but passwords are not, so "abc " and "abc" count as different.
     */
    private void attemptSignUp() {
        String name = edtName.getText().toString().trim();
        String email = edtEmail.getText().toString().trim();
        String phone = edtPhone.getText().toString().trim();
        String password = edtPassword.getText().toString();
        String confirmPassword = edtConfirmPassword.getText().toString();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(email) || TextUtils.isEmpty(phone)
                || TextUtils.isEmpty(password) || TextUtils.isEmpty(confirmPassword)) {
            showToast(getString(R.string.verification_missing_data));
            return;
        }
        if (!password.equals(confirmPassword)) {
            showToast(getString(R.string.confirm_password));
            return;
        }
        if (!NetworkUtils.isConnected(this)) {
            showToast(getString(R.string.conne_msg1));
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // Starts from the API object's fields as serialized by Gson and adds the sign-up fields to
        // them; the cast needs API to serialize to a JSON object.
        JsonObject jsonObject = (JsonObject) new Gson().toJsonTree(new API());
        jsonObject.addProperty("name", name);
        jsonObject.addProperty("email", email);
        jsonObject.addProperty("phone", phone);
        jsonObject.addProperty("password", password);
        jsonObject.addProperty("device_id", myApplication.getOrCreateDeviceId());
        jsonObject.addProperty("device_name", myApplication.getDeviceName());
        // The whole payload travels Base64-encoded in a single form field named data.
        params.put("data", API.toBase64(jsonObject.toString()));

        client.post(Constant.SIGNUP_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The dialog stays open here; handleSignUpSuccess closes it on each of its own
                // exit paths.
                handleSignUpSuccess(responseBody, email);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dismissProgressDialog();
                showToast(getString(R.string.something_went_try));
            }
        });
    }

    /**
     * A reply that is not JSON, or that lacks a non-empty VIDEO_STREAMING_APP array, gets the
     * generic error. A success flag of zero or a missing one shows the server's msg, or the
     * generic error if msg is absent.
     */
    private void handleSignUpSuccess(byte[] responseBody, String email) {
        JSONObject object;
        try {
            object = resolveResponseObject(responseBody);
        } catch (JSONException e) {
            object = null;
        }
        if (object == null) {
            dismissProgressDialog();
            showToast(getString(R.string.something_went_try));
            return;
        }
        if (object.optInt("success", 0) == 0) {
            dismissProgressDialog();
            showToast(object.optString("msg", getString(R.string.something_went_try)));
            return;
        }

        // The welcome trial belongs to this new address. Whether it is granted follows the
        // server's current player settings, so they are read again before the check.
        String accountEmail = object.optString("email", email);
        myApplication.markPendingSignupTrial(accountEmail);
        // Copied into a final local so the callback can capture it, because object is assigned
        // twice around the try/catch.
        final JSONObject account = object;
        new PlayerSettingsRepository().fetch(myApplication, new PlayerSettingsRepository.Callback() {
            @Override
            public void onLoaded(PlayerSettings playerSettings) {
                myApplication.savePlayerSettings(playerSettings);
                myApplication.activateWelcomeTrialIfEligible(accountEmail);
                openNextScreen(account, accountEmail);
            }

            @Override
            public void onError(Throwable throwable) {
                // When the fetch fails, settings are not saved and the trial is not activated, but
                // the user still moves on.
                openNextScreen(account, accountEmail);
            }
        });
    }

    /**
     * Verification opens only when the server requires it and account_verified is explicitly
     * false. A reply with account_verification_required true and no account_verified goes to plain
     * sign-in.
     */
    private void openNextScreen(JSONObject object, String email) {
        dismissProgressDialog();
        showToast(object.optString("msg", ""));
        if (object.optBoolean("account_verification_required", false)
                && !object.optBoolean("account_verified", true)) {
            SignInActivity.startAccountVerification(this, object, email);
        } else {
            Intent intent = new Intent(this, SignInActivity.class);
            // CLEAR_TOP closes any activities above an existing SignInActivity in the task instead
            // of stacking another copy on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("prefill_email", email);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Returns null when the array is missing or empty. Malformed JSON, or a first element that is
     * not an object, throws JSONException, which the caller treats the same as null.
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

    private void showProgressDialog() {
        pDialog.setMessage(getString(R.string.loading));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    private void dismissProgressDialog() {
        // The guard makes dismissing harmless when the dialog was never shown or is already
        // closed.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
