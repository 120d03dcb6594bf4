/*
 * Runs a two-step password recovery screen. The first tap of the primary button posts the typed
 * email to the prepare endpoint. A successful reply fills preparedEmail, maskedPhone and
 * verificationChannels, shows the channel buttons and switches the screen to its prepared state.
 * The next tap posts that stored email with the chosen channel to the code endpoint, then opens
 * VerificationActivity and closes this screen. Both requests serialize a fresh API object with
 * Gson, add their fields, pass the JSON string through API.toBase64 and send it as the "data"
 * parameter. Both replies are read from the first element of the "VIDEO_STREAMING_APP" array.
 */
package com.app.truefutv;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.app.util.API;
import com.app.util.Constant;
import com.app.util.ImageLoader;
import com.app.util.IsRTL;
import com.app.util.NetworkUtils;
import com.app.util.StatusBarUtil;
import com.google.android.material.button.MaterialButton;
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

public class ForgotPasswordActivity extends AppCompatActivity {

    private MyApplication myApplication;
    private ProgressDialog pDialog;

    private EditText edtEmail;
    private TextView tvTitle;
    private TextView tvSubtitle;
    private TextView tvMaskedPhone;
    private TextView tvBackToLogin;
    private MaterialButton btnPrimary;
    private MaterialButton btnWhatsapp;
    private MaterialButton btnTelegram;
    private LinearLayout channelRow;
    private ImageView backdropImage;

    /**
     * Stays false until a prepare reply with a nonzero success arrives, and decides which request
     * the primary button sends.
     */
    private boolean prepared = false;
    /**
     * Taken from the server's "email" field, falling back to the typed address, and sent in the
     * second request instead of the edit text, which is disabled by then.
     */
    private String preparedEmail = "";
    private String maskedPhone = "";
    /**
     * Held trimmed and lowercased; while empty, requestResetCode refuses to send.
     */
    private String selectedChannel = "";
    /**
     * Starts as an empty array so containsChannel and the intent extra never receive null before a
     * prepare reply.
     */
    private String[] verificationChannels = new String[0];

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so view inflation passes through ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setStatusBarBlack(this);
        setContentView(R.layout.activity_forgotpassword);
        IsRTL.ifSupported(this);

        myApplication = MyApplication.getInstance();
        pDialog = new ProgressDialog(this);

        edtEmail = findViewById(R.id.editText_fp_email);
        tvTitle = findViewById(R.id.text_forgot_title);
        tvSubtitle = findViewById(R.id.text_forgot_subtitle);
        tvMaskedPhone = findViewById(R.id.text_forgot_masked_phone);
        tvBackToLogin = findViewById(R.id.text_forgot_back_login);
        btnPrimary = findViewById(R.id.button_fp_primary);
        btnWhatsapp = findViewById(R.id.button_fp_whatsapp);
        btnTelegram = findViewById(R.id.button_fp_telegram);
        channelRow = findViewById(R.id.layout_fp_channels);
        backdropImage = findViewById(R.id.forgotBackdrop);

        // Prefills the field with the stored user email so a signed-in user can continue directly.
        edtEmail.setText(myApplication.getUserEmail());
        tvTitle.setText(myApplication.getAuthForgotPasswordTitle());
        tvSubtitle.setText(myApplication.getAuthForgotPasswordSubtitle());
        ImageLoader.loadBanner(backdropImage, myApplication.getAuthBackgroundImage(), R.drawable.login_bg);

        btnWhatsapp.setOnClickListener(view -> setSelectedChannel("whatsapp"));
        btnTelegram.setOnClickListener(view -> setSelectedChannel("telegram"));

        // Connectivity is checked before either step, so an offline tap shows a toast and leaves
        // the state unchanged.
        btnPrimary.setOnClickListener(view -> {
            if (!NetworkUtils.isConnected(this)) {
                showToast(getString(R.string.conne_msg1));
                return;
            }
            if (prepared) {
                requestResetCode();
            } else {
                prepareReset();
            }
        });

        tvBackToLogin.setOnClickListener(view -> finish());
        // Runs last because it touches views that are only looked up above.
        bindInitialState();
    }

    /**
     * Puts the screen back to step one with channel choice hidden; it does not clear the stored
     * email, phone or channel values.
     */
    private void bindInitialState() {
        prepared = false;
        channelRow.setVisibility(View.GONE);
        tvMaskedPhone.setVisibility(View.GONE);
        edtEmail.setEnabled(true);
        btnPrimary.setText(R.string.password_recovery_continue);
    }

    /**
     * Locks the email field so the address on screen matches preparedEmail; channel row visibility
     * has already been set by setChannelVisibility.
     */
    private void bindPreparedState() {
        prepared = true;
        edtEmail.setEnabled(false);
        tvSubtitle.setText(myApplication.getAuthResetTargetMessage(maskedPhone));
        tvMaskedPhone.setText(maskedPhone);
        tvMaskedPhone.setVisibility(View.VISIBLE);
        btnPrimary.setText(R.string.verification_request_code);
    }

    private void prepareReset() {
        // The trimmed text is checked for emptiness locally, so a blank field never reaches the
        // network.
        String email = edtEmail.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            showToast(getString(R.string.password_recovery_email_required));
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        API api = new API();
        JsonObject object = (JsonObject) new Gson().toJsonTree(api);
        object.addProperty("email", email);
        params.put("data", API.toBase64(object.toString()));

        // The progress dialog opens in onStart and is dismissed in both outcomes before the reply
        // is handled or the error toast shown.
        client.post(Constant.PREPARE_PASSWORD_RESET_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                dismissProgressDialog();
                handlePrepareSuccess(responseBody, email);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dismissProgressDialog();
                showToast(getString(R.string.something_went_try));
            }
        });
    }

    private void handlePrepareSuccess(byte[] responseBody, String email) {
        try {
            JSONObject objectJson = resolveResponseObject(responseBody);
            if (objectJson == null) {
                showToast(getString(R.string.something_went_try));
                return;
            }

            // The server message is shown whether or not the call succeeded; a missing "msg" falls
            // back to the generic error text.
            showToast(objectJson.optString("msg", getString(R.string.something_went_try)));
            int success = objectJson.optInt("success", 0);
            // A missing or zero "success" keeps step one active so the user can edit the email and
            // try again.
            if (success == 0) {
                return;
            }

            preparedEmail = objectJson.optString("email", email);
            maskedPhone = objectJson.optString("masked_phone", "");
            verificationChannels = parseChannels(objectJson.optJSONArray("verification_channels"));
            setChannelVisibility(verificationChannels);

            // Picks the server's default_channel, else the first listed channel, else empty; for
            // example, channels ["telegram","whatsapp"] with no default select "telegram".
            String defaultChannel = objectJson.optString("default_channel", "");
            if (TextUtils.isEmpty(defaultChannel)) {
                defaultChannel = verificationChannels.length > 0 ? verificationChannels[0] : "";
            }
            // Must follow setChannelVisibility, because setSelectedChannel only sets the opacity
            // of buttons that are already visible.
            setSelectedChannel(defaultChannel);
            bindPreparedState();
        } catch (JSONException e) {
            showToast(getString(R.string.something_went_try));
        }
    }

    private void requestResetCode() {
        // Guards against sending before a successful prepare step has stored an email and a
        // channel.
        if (TextUtils.isEmpty(preparedEmail)) {
            showToast(getString(R.string.password_recovery_email_required));
            return;
        }
        if (TextUtils.isEmpty(selectedChannel)) {
            showToast(getString(R.string.verification_missing_data));
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        API api = new API();
        JsonObject object = (JsonObject) new Gson().toJsonTree(api);
        object.addProperty("email", preparedEmail);
        object.addProperty("channel", selectedChannel);
        params.put("data", API.toBase64(object.toString()));

        client.post(Constant.REQUEST_PASSWORD_RESET_CODE_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                dismissProgressDialog();
                handleSendCodeSuccess(responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dismissProgressDialog();
                showToast(getString(R.string.something_went_try));
            }
        });
    }

    private void handleSendCodeSuccess(byte[] responseBody) {
        try {
            JSONObject objectJson = resolveResponseObject(responseBody);
            if (objectJson == null) {
                showToast(getString(R.string.something_went_try));
                return;
            }

            int success = objectJson.optInt("success", 0);
            // Missing retry_after_seconds reads as 0. For example, success 0 with 60 still opens
            // verification with a 60-second wait, while success 0 with 0 stays here.
            int retryAfterSeconds = objectJson.optInt("retry_after_seconds", 0);
            showToast(objectJson.optString("msg", getString(R.string.something_went_try)));
            // A pending cooldown still moves on to the verification screen
            if (success == 0 && retryAfterSeconds <= 0) {
                return;
            }

            Intent intent = new Intent(this, VerificationActivity.class);
            intent.putExtra("mode", "reset_password");
            intent.putExtra("email", preparedEmail);
            // Prefers a masked phone from this reply and otherwise reuses the one from the prepare
            // step.
            intent.putExtra("masked_phone", objectJson.optString("masked_phone", maskedPhone));
            intent.putExtra("selected_channel", selectedChannel);
            intent.putExtra("retry_after_seconds", retryAfterSeconds);
            intent.putExtra("channels", verificationChannels);
            startActivity(intent);
            // Finishing removes this screen from the back stack, so back from verification does
            // not return to it.
            finish();
        } catch (JSONException e) {
            showToast(getString(R.string.something_went_try));
        }
    }

    /**
     * Decodes the bytes with the platform default charset. It returns null when the wrapper array
     * is missing or empty; malformed JSON throws JSONException, which both callers turn into the
     * generic toast.
     */
    private JSONObject resolveResponseObject(byte[] responseBody) throws JSONException {
        String responseStr = new String(responseBody);
        JSONObject jsonObject = new JSONObject(responseStr);
        JSONArray jsonArray = jsonObject.optJSONArray("VIDEO_STREAMING_APP");
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }
        return jsonArray.getJSONObject(0);
    }

    private String[] parseChannels(JSONArray array) {
        if (array == null || array.length() == 0) {
            return new String[0];
        }
        // Keeps the array's length, so a missing entry becomes "" and matches no channel button.
        String[] values = new String[array.length()];
        for (int index = 0; index < array.length(); index++) {
            values[index] = array.optString(index, "");
        }
        return values;
    }

    private void setChannelVisibility(String[] channels) {
        boolean hasWhatsApp = containsChannel(channels, "whatsapp");
        boolean hasTelegram = containsChannel(channels, "telegram");
        btnWhatsapp.setVisibility(hasWhatsApp ? View.VISIBLE : View.GONE);
        btnTelegram.setVisibility(hasTelegram ? View.VISIBLE : View.GONE);
        // The row shows when at least one known channel is offered; unknown channel names show
        // nothing.
        channelRow.setVisibility((hasWhatsApp || hasTelegram) ? View.VISIBLE : View.GONE);
    }

    /**
     * Comparison ignores case, so "WhatsApp" matches; null entries never match because
     * equalsIgnoreCase(null) is false.
     */
    private boolean containsChannel(String[] channels, String expected) {
        if (channels == null) {
            return false;
        }
        for (String channel : channels) {
            if (expected.equalsIgnoreCase(channel)) {
                return true;
            }
        }
        return false;
    }

    private void setSelectedChannel(String channel) {
        // Normalizes input, for example " Telegram " becomes "telegram". The value is not checked
        // against verificationChannels.
        selectedChannel = channel == null ? "" : channel.trim().toLowerCase();
        // The selected visible button is drawn at full opacity and the other at half opacity,
        // marking the current choice.
        if (btnWhatsapp.getVisibility() == View.VISIBLE) {
            btnWhatsapp.setAlpha("whatsapp".equals(selectedChannel) ? 1f : 0.5f);
        }
        if (btnTelegram.getVisibility() == View.VISIBLE) {
            btnTelegram.setAlpha("telegram".equals(selectedChannel) ? 1f : 0.5f);
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void showProgressDialog() {
        pDialog.setMessage(getString(R.string.loading));
        pDialog.setIndeterminate(false);
        // Being non-cancelable, the back key cannot close the dialog; only dismissProgressDialog
        // does.
        pDialog.setCancelable(false);
        pDialog.show();
    }

    private void dismissProgressDialog() {
        // The isShowing check makes dismissal a no-op when the dialog is already closed.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
