/*
 * Runs a one-time-code screen that either verifies a new account's phone or resets a password,
 * depending on the mode extra. onCreate reads the launching intent and falls back to values held
 * by MyApplication, then bindMode and setSelectedChannel set up the views. The request button
 * posts to a code-request endpoint through postSimpleRequest, and the confirm button sends the
 * code through verifyAccountCode or resetPassword. Each request sends a Base64-encoded JSON
 * payload, seeded from a serialized API object, in one "data" form field. Each reply is read from
 * the first element of a wrapping array. One CountDownTimer locks the request button during the
 * resend cooldown.
 */
package com.app.truefutv;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.app.util.API;
import com.app.util.Constant;
import com.app.util.ImageLoader;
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

public class VerificationActivity extends AppCompatActivity {

    /**
     * Intent extra keys the caller can set. The extras "user_id", "phone", "channels" and
     * "coupon_code" are read through literal strings in onCreate, not through these constants.
     */
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_MASKED_PHONE = "masked_phone";
    public static final String EXTRA_RETRY_AFTER_SECONDS = "retry_after_seconds";
    public static final String EXTRA_SELECTED_CHANNEL = "selected_channel";
    public static final String EXTRA_COUPON_PLAN_NAME = "coupon_plan_name";
    public static final String EXTRA_COUPON_DURATION_VALUE = "coupon_duration_value";
    public static final String EXTRA_COUPON_DURATION_UNIT = "coupon_duration_unit";

    /**
     * Any mode other than MODE_RESET_PASSWORD is treated as account verification, because every
     * branch below tests only for the reset value.
     */
    public static final String MODE_ACCOUNT = "account";
    public static final String MODE_RESET_PASSWORD = "reset_password";

    private MyApplication myApplication;
    private ProgressDialog pDialog;

    private TextView tvTitle, tvSubtitle, tvTarget, tvResendHint, tvBackToLogin;
    private View couponInfoCard;
    private TextView tvCouponPlan, tvCouponDuration;
    private EditText edtPhone, edtCode, edtPassword, edtPasswordConfirm;
    private Button btnWhatsapp, btnTelegram, btnRequestCode, btnConfirm;
    private ImageView verificationBackdrop;

    private String userId;
    /**
     * An empty string means no channel is chosen; each request method then stops with the
     * missing-data toast.
     */
    private String selectedChannel = "";
    private String mode = MODE_ACCOUNT;
    private String recoveryEmail = "";
    private String maskedPhone = "";
    /**
     * The full, unmasked phone. When it is non-empty, resolveVerificationPhone prefers it over
     * whatever is typed into the phone field.
     */
    private String verificationPhone = "";
    /**
     * A coupon carried over from signup. handleVerifySuccess applies it only after a successful
     * verification.
     */
    private String pendingCouponCode = "";
    private String couponPlanName = "";
    private String couponDurationValue = "";
    private String couponDurationUnit = "";
    /**
     * Holds at most one live countdown. startResendCooldown cancels the previous one before
     * creating a new one, and onDestroy cancels it.
     */
    private CountDownTimer resendTimer;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so that inflation of this activity's views goes
        // through that library's wrapper.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setStatusBarBlack(this);
        setContentView(R.layout.activity_verification);

        myApplication = MyApplication.getInstance();
        pDialog = new ProgressDialog(this);
        // getStringExtra returns null when the extra is absent. TextUtils.isEmpty treats null and
        // "" alike, so both fall back to account mode.
        mode = getIntent().getStringExtra(EXTRA_MODE);
        if (TextUtils.isEmpty(mode)) {
            mode = MODE_ACCOUNT;
        }

        userId = getIntent().getStringExtra("user_id");
        if (TextUtils.isEmpty(userId)) {
            // Without an explicit user id, the one stored by an earlier signup step is used. If
            // that is also empty, the account requests stop at their missing-data check.
            userId = myApplication.getPendingVerificationUserId();
        }

        tvTitle = findViewById(R.id.text_verification_title);
        tvSubtitle = findViewById(R.id.text_verification_subtitle);
        tvTarget = findViewById(R.id.text_verification_target);
        tvResendHint = findViewById(R.id.text_verification_resend_hint);
        tvBackToLogin = findViewById(R.id.text_verification_back_login);
        couponInfoCard = findViewById(R.id.couponInfoCard);
        tvCouponPlan = findViewById(R.id.text_coupon_plan_value);
        tvCouponDuration = findViewById(R.id.text_coupon_duration_value);
        edtPhone = findViewById(R.id.editText_verification_phone);
        edtCode = findViewById(R.id.editText_verification_code);
        edtPassword = findViewById(R.id.editText_verification_new_password);
        edtPasswordConfirm = findViewById(R.id.editText_verification_confirm_password);
        btnWhatsapp = findViewById(R.id.button_channel_whatsapp);
        btnTelegram = findViewById(R.id.button_channel_telegram);
        btnRequestCode = findViewById(R.id.button_request_code);
        btnConfirm = findViewById(R.id.button_verify_account);
        verificationBackdrop = findViewById(R.id.verificationBackdrop);
        // Loads the configured auth background into the backdrop, with login_bg as the fallback
        // drawable.
        ImageLoader.loadBanner(verificationBackdrop, myApplication.getAuthBackgroundImage(), R.drawable.login_bg);

        recoveryEmail = getIntent().getStringExtra(EXTRA_EMAIL);
        maskedPhone = getIntent().getStringExtra(EXTRA_MASKED_PHONE);
        // The coupon and email extras may be null. Each later use goes through TextUtils.isEmpty,
        // which accepts null.
        pendingCouponCode = getIntent().getStringExtra("coupon_code");
        couponPlanName = getIntent().getStringExtra(EXTRA_COUPON_PLAN_NAME);
        couponDurationValue = getIntent().getStringExtra(EXTRA_COUPON_DURATION_VALUE);
        couponDurationUnit = getIntent().getStringExtra(EXTRA_COUPON_DURATION_UNIT);
        verificationPhone = getIntent().getStringExtra("phone");
        // Only account mode falls back to stored phones: first the pending-verification phone,
        // then the account's verification phone. Reset mode keeps exactly what the intent
        // supplied.
        if (TextUtils.isEmpty(verificationPhone) && !MODE_RESET_PASSWORD.equals(mode)) {
            verificationPhone = myApplication.getPendingVerificationPhone();
        }
        if (TextUtils.isEmpty(verificationPhone) && !MODE_RESET_PASSWORD.equals(mode)) {
            verificationPhone = myApplication.getAccountVerificationPhone();
        }
        // When the caller sent no masked form, one is built locally. For example, "5511987654321"
        // becomes "11 987xx-xx21".
        if (TextUtils.isEmpty(maskedPhone) && !TextUtils.isEmpty(verificationPhone)) {
            maskedPhone = maskPhone(verificationPhone);
        }
        // Pre-fills the field so that reset mode, which reads edtPhone when there is no email,
        // sends the phone that came in the intent.
        edtPhone.setText(verificationPhone == null ? "" : verificationPhone);

        String[] channels = getIntent().getStringArrayExtra("channels");
        // A channel button shows if the intent lists that channel (case-insensitive) or if either
        // stored flag for it is set. Both buttons can end up hidden.
        boolean showWhatsapp = containsChannel(channels, "whatsapp")
                || myApplication.isPendingVerificationWhatsappEnabled()
                || myApplication.isVerificationWhatsappEnabled();
        boolean showTelegram = containsChannel(channels, "telegram")
                || myApplication.isPendingVerificationTelegramEnabled()
                || myApplication.isVerificationTelegramEnabled();
        btnWhatsapp.setVisibility(showWhatsapp ? Button.VISIBLE : Button.GONE);
        btnTelegram.setVisibility(showTelegram ? Button.VISIBLE : Button.GONE);

        // Preference order: the explicit extra, then "whatsapp" if visible, then "telegram" if
        // visible. If none applies, selectedChannel stays empty. This runs after the visibility
        // calls because setSelectedChannel dims only visible buttons.
        String preferredChannel = getIntent().getStringExtra(EXTRA_SELECTED_CHANNEL);
        if (!TextUtils.isEmpty(preferredChannel)) {
            setSelectedChannel(preferredChannel);
        } else if (showWhatsapp) {
            setSelectedChannel("whatsapp");
        } else if (showTelegram) {
            setSelectedChannel("telegram");
        }

        btnWhatsapp.setOnClickListener(v -> setSelectedChannel("whatsapp"));
        btnTelegram.setOnClickListener(v -> setSelectedChannel("telegram"));

        // Both action buttons check connectivity before building any payload, and each picks its
        // method purely from mode.
        btnRequestCode.setOnClickListener(v -> {
            if (!NetworkUtils.isConnected(this)) {
                showToast(getString(R.string.conne_msg1));
                return;
            }
            if (MODE_RESET_PASSWORD.equals(mode)) {
                requestResetCode();
            } else {
                requestAccountCode();
            }
        });

        btnConfirm.setOnClickListener(v -> {
            if (!NetworkUtils.isConnected(this)) {
                showToast(getString(R.string.conne_msg1));
                return;
            }
            if (MODE_RESET_PASSWORD.equals(mode)) {
                resetPassword();
            } else {
                verifyAccountCode();
            }
        });

        tvBackToLogin.setOnClickListener(v -> finish());
        // bindMode must run after maskedPhone and verificationPhone are resolved above, since it
        // decides visibility from them.
        bindMode();
        bindCouponGrantInfo();
        // The extra defaults to 0, and startResendCooldown treats 0 as "enable the button now and
        // hide the hint".
        startResendCooldown(getIntent().getIntExtra(EXTRA_RETRY_AFTER_SECONDS, 0));
    }

    /**
     * Switches titles, field visibility and button labels between the two modes. In reset mode the
     * phone and password-entry controls trade places: the phone field is hidden and both password
     * fields are shown.
     */
    private void bindMode() {
        boolean resetMode = MODE_RESET_PASSWORD.equals(mode);
        tvTitle.setText(resetMode
                ? myApplication.getAuthResetVerificationTitle()
                : myApplication.getAuthAccountVerificationTitle());
        tvSubtitle.setText(resetMode
                ? myApplication.getAuthResetVerificationSubtitle(maskedPhone)
                : myApplication.getAuthAccountVerificationSubtitle());
        tvTarget.setText(maskedPhone);
        boolean knownPhone = !TextUtils.isEmpty(verificationPhone);
        tvTarget.setVisibility(TextUtils.isEmpty(maskedPhone) ? TextView.GONE : TextView.VISIBLE);
        // In account mode the phone field is shown only when no phone is known. Once a phone
        // exists, resolveVerificationPhone uses it and the field would be ignored anyway.
        edtPhone.setVisibility(!resetMode && !knownPhone ? EditText.VISIBLE : EditText.GONE);
        edtPassword.setVisibility(resetMode ? EditText.VISIBLE : EditText.GONE);
        edtPasswordConfirm.setVisibility(resetMode ? EditText.VISIBLE : EditText.GONE);
        btnRequestCode.setText(resetMode ? R.string.password_recovery_resend_code : R.string.verification_request_code);
        btnConfirm.setText(resetMode ? R.string.password_recovery_confirm : R.string.verification_confirm);
    }

    /**
     * Shows the coupon card only when both a plan name and a duration value arrived. A unit alone
     * is not enough.
     */
    private void bindCouponGrantInfo() {
        // Guards against a layout variant that lacks the card view.
        if (couponInfoCard == null) {
            return;
        }
        boolean hasCouponGrant = !TextUtils.isEmpty(couponPlanName)
                && !TextUtils.isEmpty(couponDurationValue);
        couponInfoCard.setVisibility(hasCouponGrant ? View.VISIBLE : View.GONE);
        if (!hasCouponGrant) {
            return;
        }
        tvCouponPlan.setText(couponPlanName);
        tvCouponDuration.setText(formatCouponDuration(couponDurationValue, couponDurationUnit));
    }

    /**
     * Turns a server duration into a localized plural string. Unparsable, empty or non-positive
     * values are raised to 1, so "abc" with unit "Months" becomes the months plural for 1.
     */
    private String formatCouponDuration(String value, String unit) {
        int amount;
        try {
            amount = Integer.parseInt(TextUtils.isEmpty(value) ? "0" : value);
        } catch (NumberFormatException ignored) {
            amount = 0;
        }
        amount = Math.max(1, amount);
        // Trims and lowercases, so " Hours " matches. A missing unit and any unrecognized unit
        // both end up as days.
        String normalizedUnit = TextUtils.isEmpty(unit) ? "day" : unit.trim().toLowerCase();
        if ("hour".equals(normalizedUnit) || "hours".equals(normalizedUnit)
                || "hora".equals(normalizedUnit) || "horas".equals(normalizedUnit)) {
            // The count is passed twice: once to pick the plural form and once as the format
            // argument.
            return getResources().getQuantityString(R.plurals.coupon_duration_hours, amount, amount);
        }
        if ("month".equals(normalizedUnit) || "months".equals(normalizedUnit)
                || "mes".equals(normalizedUnit) || "meses".equals(normalizedUnit)) {
            return getResources().getQuantityString(R.plurals.coupon_duration_months, amount, amount);
        }
        return getResources().getQuantityString(R.plurals.coupon_duration_days, amount, amount);
    }

    /**
     * Case-insensitive membership test over the intent's channel array.
     * channel.equalsIgnoreCase(null) is false, so null entries are skipped, and a null array
     * yields false.
     */
    private boolean containsChannel(String[] channels, String channel) {
        if (channels == null) {
            return false;
        }
        for (String value : channels) {
            if (channel.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the channel and dims the unchosen visible button to half opacity. A value other than
     * the two known channels leaves both visible buttons dimmed. The subtitle is refreshed because
     * the reset subtitle embeds maskedPhone.
     */
    private void setSelectedChannel(String channel) {
        selectedChannel = channel;
        if (btnWhatsapp.getVisibility() == Button.VISIBLE) {
            btnWhatsapp.setAlpha("whatsapp".equals(channel) ? 1f : 0.5f);
        }
        if (btnTelegram.getVisibility() == Button.VISIBLE) {
            btnTelegram.setAlpha("telegram".equals(channel) ? 1f : 0.5f);
        }
        if (MODE_RESET_PASSWORD.equals(mode)) {
            tvSubtitle.setText(myApplication.getAuthResetVerificationSubtitle(maskedPhone));
        } else {
            tvSubtitle.setText(myApplication.getAuthAccountVerificationSubtitle());
        }
    }

    /**
     * Requests an account code. It needs a phone (stored or typed), a user id and a channel;
     * otherwise it shows one generic missing-data toast without saying which value is absent.
     */
    private void requestAccountCode() {
        String phone = resolveVerificationPhone();
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(selectedChannel)) {
            showToast(getString(R.string.verification_missing_data));
            return;
        }

        // Serializing a new API object gives the base fields every request carries; the
        // call-specific fields are added on top.
        JsonObject jsonObject = new Gson().toJsonTree(new API()).getAsJsonObject();
        jsonObject.addProperty("user_id", userId);
        jsonObject.addProperty("phone", phone);
        jsonObject.addProperty("channel", selectedChannel);
        jsonObject.addProperty("device_id", myApplication.getOrCreateDeviceId());
        jsonObject.addProperty("device_name", myApplication.getDeviceName());

        // false selects the account wording for the fallback toast in handleCodeRequestResponse.
        postSimpleRequest(Constant.REQUEST_ACCOUNT_VERIFICATION_CODE_URL, jsonObject, false);
    }

    /**
     * Sends the typed code with the same identity fields used to request it. The code is trimmed,
     * so surrounding spaces from a paste don't cause a mismatch.
     */
    private void verifyAccountCode() {
        String phone = resolveVerificationPhone();
        String code = edtCode.getText().toString().trim();
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code) || TextUtils.isEmpty(userId)
                || TextUtils.isEmpty(selectedChannel)) {
            showToast(getString(R.string.verification_missing_data));
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams();

        JsonObject jsonObject = new Gson().toJsonTree(new API()).getAsJsonObject();
        jsonObject.addProperty("user_id", userId);
        jsonObject.addProperty("phone", phone);
        jsonObject.addProperty("channel", selectedChannel);
        jsonObject.addProperty("code", code);
        jsonObject.addProperty("device_id", myApplication.getOrCreateDeviceId());
        jsonObject.addProperty("device_name", myApplication.getDeviceName());

        // The JSON is Base64-encoded as a whole and sent as a single form parameter named "data",
        // the same format used by every request here.
        requestParams.put("data", API.toBase64(jsonObject.toString()));

        client.post(Constant.VERIFY_ACCOUNT_CODE_URL, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                dismissProgressDialog();
                // Only a transport-level success reaches here. Whether the code was accepted is
                // decided from the body's success field in handleVerifySuccess.
                handleVerifySuccess(responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dismissProgressDialog();
                // Any network or HTTP error gives the same generic toast and leaves the screen as
                // it was, so the user can retry.
                showToast(getString(R.string.something_went_try));
            }
        });
    }

    /**
     * Requests a reset code identified by the recovery email if one was passed in, otherwise by
     * the phone in edtPhone. Only the channel is checked up front.
     */
    private void requestResetCode() {
        if (TextUtils.isEmpty(selectedChannel)) {
            showToast(getString(R.string.verification_missing_data));
            return;
        }

        JsonObject jsonObject = new Gson().toJsonTree(new API()).getAsJsonObject();
        if (!TextUtils.isEmpty(recoveryEmail)) {
            jsonObject.addProperty("email", recoveryEmail);
        } else {
            jsonObject.addProperty("phone", edtPhone.getText().toString().trim());
        }
        jsonObject.addProperty("channel", selectedChannel);
        jsonObject.addProperty("device_id", myApplication.getOrCreateDeviceId());
        jsonObject.addProperty("device_name", myApplication.getDeviceName());

        // true selects the password-recovery wording for the fallback toast.
        postSimpleRequest(Constant.REQUEST_PASSWORD_RESET_CODE_URL, jsonObject, true);
    }

    /**
     * The code is trimmed but the passwords are compared and sent exactly as typed, so a trailing
     * space counts as part of the password.
     */
    private void resetPassword() {
        String code = edtCode.getText().toString().trim();
        String password = edtPassword.getText().toString();
        String confirmPassword = edtPasswordConfirm.getText().toString();
        if (TextUtils.isEmpty(code) || TextUtils.isEmpty(password)
                || TextUtils.isEmpty(confirmPassword) || TextUtils.isEmpty(selectedChannel)) {
            showToast(getString(R.string.verification_missing_data));
            return;
        }
        // The mismatch check runs only after all fields are non-empty, so the mismatch toast never
        // covers a missing field.
        if (!password.equals(confirmPassword)) {
            showToast(getString(R.string.confirm_password));
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams();
        JsonObject jsonObject = new Gson().toJsonTree(new API()).getAsJsonObject();
        if (!TextUtils.isEmpty(recoveryEmail)) {
            jsonObject.addProperty("email", recoveryEmail);
        } else {
            jsonObject.addProperty("phone", edtPhone.getText().toString().trim());
        }
        jsonObject.addProperty("channel", selectedChannel);
        jsonObject.addProperty("code", code);
        jsonObject.addProperty("password", password);
        jsonObject.addProperty("device_id", myApplication.getOrCreateDeviceId());
        jsonObject.addProperty("device_name", myApplication.getDeviceName());
        requestParams.put("data", API.toBase64(jsonObject.toString()));

        client.post(Constant.RESET_PASSWORD_BY_PHONE_URL, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                dismissProgressDialog();
                try {
                    JSONObject object = resolveResponseObject(responseBody);
                    if (object == null) {
                        showToast(getString(R.string.something_went_try));
                        return;
                    }
                    // The server message is shown whether or not the reset succeeded; only a
                    // non-zero success leaves the screen.
                    showToast(object.optString("msg", getString(R.string.something_went_try)));
                    if (object.optInt("success", 0) != 0) {
                        // CLEAR_TOP removes the activities above an existing sign-in instance. The
                        // recovery email is passed back so the sign-in form can be pre-filled.
                        Intent intent = new Intent(VerificationActivity.this, SignInActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        if (!TextUtils.isEmpty(recoveryEmail)) {
                            intent.putExtra("prefill_email", recoveryEmail);
                        }
                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException ignored) {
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
     * Shared sender for both code requests. resetMode only picks which string resource becomes the
     * fallback message; the endpoint and payload come from the caller.
     */
    private void postSimpleRequest(String url, JsonObject payload, boolean resetMode) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams();
        requestParams.put("data", API.toBase64(payload.toString()));

        client.post(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                dismissProgressDialog();
                handleCodeRequestResponse(responseBody,
                        resetMode ? R.string.password_recovery_request_sent
                                : R.string.verification_code_sent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dismissProgressDialog();
                showToast(getString(R.string.something_went_try));
            }
        });
    }

    /**
     * A zero or missing success value shows the server message and changes no stored state.
     * Otherwise the account and login state are saved before any navigation, so the next screen
     * reads the verified user.
     */
    private void handleVerifySuccess(byte[] responseBody) {
        try {
            JSONObject responseObject = resolveResponseObject(responseBody);
            if (responseObject == null) {
                showToast(getString(R.string.something_went_try));
                return;
            }

            int success = responseObject.optInt("success", 0);
            String message = responseObject.optString("msg", getString(R.string.something_went_try));
            if (success == 0) {
                showToast(message);
                return;
            }

            String name = responseObject.optString("name", "");
            String email = responseObject.optString("email", "");
            // When the reply has no phone, the phone sent with the request is stored instead.
            String phone = responseObject.optString("phone", resolveVerificationPhone());
            String userSession = responseObject.optString("user_session_name", "");
            boolean deviceLimitReached = responseObject.optBoolean("device_limit_reached", false);
            // The current device counts as already registered if either key is truthy;
            // parseServerFlag accepts booleans and strings such as "1", "yes" or "on".
            boolean currentDeviceFlag = parseServerFlag(responseObject, "same_device")
                    || parseServerFlag(responseObject, "current_device");
            JSONArray verificationChannels = responseObject.optJSONArray("verification_channels");

            // The defaults (verification not required, account verified, the request phone) apply
            // when the server omits these keys.
            myApplication.saveAccountVerificationState(
                    responseObject.optBoolean("account_verification_required", false),
                    responseObject.optBoolean("account_verified", true),
                    responseObject.optString("verification_phone", phone),
                    hasChannel(verificationChannels, "whatsapp"),
                    hasChannel(verificationChannels, "telegram")
            );
            // Pending signup and trial state is cleared only after the new state is saved. A
            // failure earlier in this method keeps the pending data for a retry.
            myApplication.clearPendingVerificationState();
            myApplication.clearPendingSignupTrialState();
            myApplication.saveIsLogin(true);
            myApplication.saveLoginType("normal");
            myApplication.saveLogin(userId, name, email, phone);
            myApplication.saveUserSession(userSession);
            myApplication.saveUserPlanStatus(responseObject.optBoolean("user_plan_status", false));
            // Ads stay enabled unless the server says otherwise, since the default passed here is
            // true.
            myApplication.saveUserAdStatus(MyApplication.parseServerBoolean(
                    responseObject,
                    "user_ad_status",
                    true
            ));

            // With a pending coupon, navigation is delayed until the coupon call finishes; the
            // return keeps proceedAfterVerification from running twice.
            if (!TextUtils.isEmpty(pendingCouponCode)) {
                applyPendingCouponAfterVerification(message, deviceLimitReached, currentDeviceFlag);
                return;
            }

            proceedAfterVerification(message, deviceLimitReached, currentDeviceFlag);
        } catch (JSONException e) {
            showToast(getString(R.string.something_went_try));
        }
    }

    /**
     * Applies the signup coupon to the now-verified user. Verification has already been saved, so
     * neither a failed call nor an unreadable reply blocks navigation; both go on with the
     * original success message.
     */
    private void applyPendingCouponAfterVerification(String successMessage, boolean deviceLimitReached, boolean currentDeviceFlag) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams();

        JsonObject jsonObject = new Gson().toJsonTree(new API()).getAsJsonObject();
        jsonObject.addProperty("user_id", userId);
        jsonObject.addProperty("coupon_code", pendingCouponCode);

        requestParams.put("data", API.toBase64(jsonObject.toString()));

        client.post(Constant.APPLY_COUPON_URL, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                dismissProgressDialog();
                String message = successMessage;
                try {
                    JSONObject couponObject = resolveResponseObject(responseBody);
                    if (couponObject != null) {
                        String couponMessage = couponObject.optString("msg", "");
                        if (!TextUtils.isEmpty(couponMessage)) {
                            // Both messages are shown in one toast on separate lines, for example
                            // "Verified" then "Coupon applied".
                            message = successMessage + "\n" + couponMessage;
                        }
                        // Either marker grants access: access_granted equal to the string "1", or
                        // coupon_mode equal to "access" in any case. Plan status and ads are then
                        // switched without waiting for a profile refresh.
                        if ("1".equals(couponObject.optString("access_granted"))
                                || "access".equalsIgnoreCase(couponObject.optString("coupon_mode"))) {
                            myApplication.saveUserPlanStatus(true);
                            myApplication.saveUserAdStatus(false);
                        }
                    }
                } catch (JSONException ignored) {
                }
                // Runs after the try block so that a malformed coupon reply still navigates,
                // carrying whatever message was built so far.
                proceedAfterVerification(message, deviceLimitReached, currentDeviceFlag);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dismissProgressDialog();
                proceedAfterVerification(successMessage, deviceLimitReached, currentDeviceFlag);
            }
        });
    }

    /**
     * The device screen opens only when the limit is reached and the server does not mark this
     * device as current. The stored limit flag is set to match the branch. The activity finishes
     * either way so Back cannot return to the code form.
     */
    private void proceedAfterVerification(String message, boolean deviceLimitReached, boolean currentDeviceFlag) {
        showToast(message);
        if (deviceLimitReached && !currentDeviceFlag) {
            myApplication.saveDeviceLimit(true);
            Intent intent = new Intent(this, DeviceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            myApplication.saveDeviceLimit(false);
            startActivity(MainActivity.createRootIntent(this));
        }
        finish();
    }

    /**
     * Reads a loosely typed flag. A missing key is false; a JSON boolean is returned as is;
     * anything else is stringified and matched against "1", "true", "yes" or "on". For example,
     * the integer 1 gives true, and 2 or "no" give false.
     */
    private boolean parseServerFlag(JSONObject object, String key) {
        if (object == null || TextUtils.isEmpty(key) || !object.has(key)) {
            return false;
        }
        Object rawValue = object.opt(key);
        if (rawValue instanceof Boolean) {
            return (Boolean) rawValue;
        }
        String normalized = String.valueOf(rawValue).trim();
        return "1".equals(normalized)
                || "true".equalsIgnoreCase(normalized)
                || "yes".equalsIgnoreCase(normalized)
                || "on".equalsIgnoreCase(normalized);
    }

    /**
     * Handles both code-request replies. An unreadable body falls back to the given message. Reset
     * mode may receive an updated masked phone; account mode may receive the full phone and
     * updates the masked form and the phone field from it.
     */
    private void handleCodeRequestResponse(byte[] responseBody, int fallbackMessageResId) {
        try {
            JSONObject responseObject = resolveResponseObject(responseBody);
            if (responseObject == null) {
                showToast(getString(fallbackMessageResId));
                return;
            }

            int retryAfterSeconds = responseObject.optInt("retry_after_seconds", 0);
            if (MODE_RESET_PASSWORD.equals(mode)) {
                maskedPhone = responseObject.optString("masked_phone", maskedPhone);
                if (!TextUtils.isEmpty(maskedPhone)) {
                    tvTarget.setText(maskedPhone);
                    tvTarget.setVisibility(TextView.VISIBLE);
                    tvSubtitle.setText(myApplication.getAuthResetVerificationSubtitle(maskedPhone));
                }
            } else {
                verificationPhone = responseObject.optString("phone", verificationPhone);
                // When nothing masked was known yet, the mask is built locally from the possibly
                // updated phone and any server masked_phone is ignored. Otherwise the server value
                // replaces the current one only when present.
                if (TextUtils.isEmpty(maskedPhone)) {
                    maskedPhone = maskPhone(verificationPhone);
                } else {
                    maskedPhone = responseObject.optString("masked_phone", maskedPhone);
                }
                if (!TextUtils.isEmpty(maskedPhone)) {
                    tvTarget.setText(maskedPhone);
                    tvTarget.setVisibility(TextView.VISIBLE);
                }
                // Hides the phone field once a phone is known, so later calls use the stored
                // value.
                edtPhone.setVisibility(TextUtils.isEmpty(verificationPhone) ? EditText.VISIBLE : EditText.GONE);
            }

            showToast(responseObject.optString("msg", getString(fallbackMessageResId)));
            // Cooldown choice: the server's positive retry_after_seconds wins. Otherwise a
            // successful request uses the app's configured password-reset cooldown in both modes.
            // Otherwise the non-positive value re-enables the button at once. For example, retry 0
            // with success 1 locks for the configured cooldown.
            startResendCooldown(retryAfterSeconds > 0
                    ? retryAfterSeconds
                    : (responseObject.optInt("success", 0) != 0
                    ? myApplication.getPasswordResetCooldownSeconds()
                    : retryAfterSeconds));
        } catch (JSONException ignored) {
            showToast(getString(fallbackMessageResId));
        }
    }

    /**
     * The stored phone wins over the typed one; both are trimmed. An empty result makes the
     * account requests stop at their missing-data check.
     */
    private String resolveVerificationPhone() {
        if (!TextUtils.isEmpty(verificationPhone)) {
            return verificationPhone.trim();
        }
        return edtPhone.getText().toString().trim();
    }

    /**
     * Builds the display form of a phone, keeping only the area code, a few leading digits and the
     * last two digits.
     */
    private String maskPhone(String rawPhone) {
        if (TextUtils.isEmpty(rawPhone)) {
            return "";
        }

        // Strips every non-digit, so "+55 (11) 98765-4321" becomes "5511987654321" before the
        // prefix check.
        String digits = rawPhone.replaceAll("\\D+", "");
        // Drop the "55" country prefix when the number carries it
        if (digits.startsWith("55") && digits.length() > 11) {
            digits = digits.substring(2);
        }

        // For ten or more digits: the first two, a space, digits 2 to 4 (or fewer when only two
        // remain before the tail), the mask, and the last two. For example, "11987654321" gives
        // "11 987xx-xx21".
        if (digits.length() >= 10) {
            return digits.substring(0, 2)
                    + " "
                    + digits.substring(2, Math.min(5, digits.length() - 2))
                    + "xx-xx"
                    + digits.substring(digits.length() - 2);
        }

        // Four digits or fewer are returned unmasked, because the tail slice would overlap the
        // head.
        if (digits.length() <= 4) {
            return digits;
        }

        // Five to nine digits keep the first four and last two. For example, "1234567" gives
        // "1234xx-xx67".
        return digits.substring(0, 4) + "xx-xx" + digits.substring(digits.length() - 2);
    }

    /**
     * The same case-insensitive test as containsChannel, for the server's JSON array. optString
     * turns non-string entries into text, so they are still compared.
     */
    private boolean hasChannel(JSONArray channels, String channel) {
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
     * Every endpoint wraps its payload in an array under "VIDEO_STREAMING_APP"; only the first
     * element is used. A missing or empty array returns null, and callers treat null as a failed
     * reply. A body that is not JSON throws JSONException.
     */
    private JSONObject resolveResponseObject(byte[] responseBody) throws JSONException {
        JSONObject mainJson = new JSONObject(new String(responseBody));
        JSONArray jsonArray = mainJson.optJSONArray("VIDEO_STREAMING_APP");
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }
        return jsonArray.getJSONObject(0);
    }

    private void startResendCooldown(int retryAfterSeconds) {
        // Cancelling first keeps an older timer from re-enabling the button in the middle of a new
        // cooldown.
        if (resendTimer != null) {
            resendTimer.cancel();
            resendTimer = null;
        }

        if (retryAfterSeconds <= 0) {
            btnRequestCode.setEnabled(true);
            tvResendHint.setVisibility(TextView.GONE);
            return;
        }

        btnRequestCode.setEnabled(false);
        tvResendHint.setVisibility(TextView.VISIBLE);
        // The multiplication is done in long via 1000L, and a tick fires every second.
        resendTimer = new CountDownTimer(retryAfterSeconds * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Floors to whole seconds but never shows 0 before onFinish. For example, 4999 ms
                // shows 4, and 300 ms shows 1.
                long seconds = Math.max(1L, millisUntilFinished / 1000L);
                tvResendHint.setText(getString(R.string.password_recovery_resend_in, seconds));
            }

            @Override
            public void onFinish() {
                btnRequestCode.setEnabled(true);
                tvResendHint.setVisibility(TextView.GONE);
            }
        };
        resendTimer.start();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The dialog cannot be cancelled, so the user cannot touch the form while a request is
     * running. Each request's callbacks dismiss it on both success and failure.
     */
    private void showProgressDialog() {
        pDialog.setMessage(getString(R.string.loading));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    /**
     * Checking isShowing makes a repeated dismiss harmless, for example when onDestroy runs after
     * a callback already closed the dialog.
     */
    private void dismissProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    /**
     * Stops the countdown so its ticks no longer update views of a destroyed activity, and closes
     * the dialog so its window does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        if (resendTimer != null) {
            resendTimer.cancel();
        }
        dismissProgressDialog();
        super.onDestroy();
    }
}
