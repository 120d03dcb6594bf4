/*
 * Lets a signed-in user verify a gift code and then redeem it for the plan described by the
 * launching intent's extras. Both steps go through postGiftRequest, which posts to each URL of an
 * endpoint list in turn until one gives a usable reply. A successful verify sets verifiedCode and
 * isCodeVerified and fills the details panel. Redeem requires that state, saves plan and ad
 * status, refreshes app details and opens the dashboard. The representative button opens a support
 * contact chosen from the application's settings.
 */
package com.app.truefutv;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.util.API;
import com.app.util.Constant;
import com.app.util.HttpClientProvider;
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

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftCodeRedeemActivity extends BaseActivity {

    // Endpoints are tried in order; the next one is used when a request fails or reports a missing endpoint.
    private static final String[] VERIFY_ENDPOINTS = new String[]{
            Constant.GIFT_CODE_VERIFY_URL,
            Constant.API_URL + "gift_code_check",
            Constant.API_URL + "gift_code_validate"
    };

    /**
     * Redeem calls walk this list from index 0 under the same fallback rules as the verify list.
     */
    private static final String[] REDEEM_ENDPOINTS = new String[]{
            Constant.GIFT_CODE_REDEEM_URL,
            Constant.API_URL + "gift_code_apply",
            Constant.API_URL + "gift_code_activate"
    };

    private MyApplication myApplication;
    private ProgressBar progressBar;
    private LinearLayout lytVerifiedInfo;
    private TextView tvGiftPlanName;
    private TextView tvGiftPlanMeta;
    private TextView tvGiftStatus;
    private TextView tvGiftType;
    private TextView tvGiftValidity;
    private TextView btnRepresentative;
    private TextView btnVerifyCode;
    private TextView btnActivateGift;
    private EditText etGiftCode;

    /**
     * Plan details from the launching intent's extras, trimmed, with "" for any missing key; they
     * label the screen, and planId is sent with every gift request.
     */
    private String planId = "";
    private String planName = "";
    private String planPrice = "";
    private String planDuration = "";
    private String planCurrency = "";
    /**
     * Set together only by a successful verify; activation checks both, so only the code last
     * verified can be redeemed.
     */
    private String verifiedCode = "";
    private boolean isCodeVerified = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBarUtil.setStatusBarBlack(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_code_redeem);
        IsRTL.ifSupported(this);

        myApplication = MyApplication.getInstance();
        // The login check runs before views are looked up or listeners attached, so a signed-out
        // user leaves with nothing bound.
        if (!myApplication.getIsLogin()) {
            Toast.makeText(this, getString(R.string.login_first), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, SignInActivity.class));
            finish();
            return;
        }

        Intent intent = getIntent();
        planId = safeExtra(intent, "planId");
        planName = safeExtra(intent, "planName");
        planPrice = safeExtra(intent, "planPrice");
        planDuration = safeExtra(intent, "planDuration");
        planCurrency = safeExtra(intent, "planCurrency");

        bindViews();
        bindPlanInfo();
        bindRepresentativeButton();
        bindActions();
    }

    private void bindViews() {
        progressBar = findViewById(R.id.progressBarGift);
        lytVerifiedInfo = findViewById(R.id.lytGiftVerifiedInfo);
        tvGiftPlanName = findViewById(R.id.tvGiftPlanName);
        tvGiftPlanMeta = findViewById(R.id.tvGiftPlanMeta);
        tvGiftStatus = findViewById(R.id.tvGiftStatus);
        tvGiftType = findViewById(R.id.tvGiftType);
        tvGiftValidity = findViewById(R.id.tvGiftValidity);
        btnRepresentative = findViewById(R.id.btnRepresentative);
        btnVerifyCode = findViewById(R.id.btnVerifyCode);
        btnActivateGift = findViewById(R.id.btnActivateGift);
        etGiftCode = findViewById(R.id.etGiftCode);
        ImageView imageClose = findViewById(R.id.imageClose);

        lytVerifiedInfo.setVisibility(View.GONE);
        imageClose.setOnClickListener(view -> finish());
    }

    private void bindPlanInfo() {
        tvGiftPlanName.setText(TextUtils.isEmpty(planName) ? getString(R.string.subscription_plan) : planName);

        String finalPrice;
        // Only an empty price or the exact text "0.00" counts as free, so "0" is shown as a price
        // plus currency; e.g. price "4.99" with no currency extra becomes "4.99" followed by the
        // default currency suffix string.
        if (TextUtils.isEmpty(planPrice) || "0.00".equals(planPrice)) {
            finalPrice = getString(R.string.gift_plan_price_free);
        } else {
            String currencyValue = TextUtils.isEmpty(planCurrency) ? getString(R.string.gift_plan_currency_suffix) : planCurrency;
            finalPrice = String.format(Locale.getDefault(), "%s %s", planPrice, currencyValue);
        }

        String meta = getString(R.string.gift_plan_meta_format, planDuration, finalPrice);
        tvGiftPlanMeta.setText(meta);
    }

    /**
     * Picks the label in the same order openRepresentativeContact uses, but only tests whether
     * each setting is non-empty, not whether a usable link can be built from it.
     */
    private void bindRepresentativeButton() {
        if (!TextUtils.isEmpty(myApplication.getSupportWhatsapp())) {
            btnRepresentative.setText(getString(R.string.gift_contact_whatsapp));
        } else if (!TextUtils.isEmpty(myApplication.getSupportTelegram())) {
            btnRepresentative.setText(getString(R.string.gift_contact_telegram));
        } else {
            btnRepresentative.setText(getString(R.string.gift_contact_site));
        }
    }

    private void bindActions() {
        btnRepresentative.setOnClickListener(view -> openRepresentativeContact());

        btnVerifyCode.setOnClickListener(view -> {
            String code = safeCode();
            if (TextUtils.isEmpty(code)) {
                showToast(getString(R.string.gift_code_required));
                return;
            }
            if (!NetworkUtils.isConnected(this)) {
                showToast(getString(R.string.conne_msg1));
                return;
            }
            verifyGiftCode(code);
        });

        btnActivateGift.setOnClickListener(view -> {
            String code = safeCode();
            if (TextUtils.isEmpty(code)) {
                showToast(getString(R.string.gift_code_required));
                return;
            }

            // Codes are compared ignoring case, so verifying ABC and then redeeming abc passes,
            // while editing it to ABD requires a fresh verify.
            if (!isCodeVerified || !code.equalsIgnoreCase(verifiedCode)) {
                showToast(getString(R.string.gift_verify_first));
                return;
            }

            if (!NetworkUtils.isConnected(this)) {
                showToast(getString(R.string.conne_msg1));
                return;
            }
            redeemGiftCode(code);
        });
    }

    private void verifyGiftCode(String code) {
        // Loading disables all three buttons until the request chain ends, so a second tap cannot
        // start a parallel chain.
        setLoading(true);
        postGiftRequest(VERIFY_ENDPOINTS, 0, code, true);
    }

    private void redeemGiftCode(String code) {
        setLoading(true);
        postGiftRequest(REDEEM_ENDPOINTS, 0, code, false);
    }

    /**
     * Sends one request to endpoints[index], and its callbacks call this method again with index +
     * 1 to try the next URL. The chain stops on success, on a failure reply that is not retryable,
     * or after the last endpoint. Every ending path calls setLoading(false) except a successful
     * redeem, which leaves that to refreshAppDetailsAndFinish.
     */
    private void postGiftRequest(final String[] endpoints, final int index, final String code, final boolean verifyFlow) {
        // Reached only when called with an index past the end, since the callbacks check for a
        // later endpoint before recursing.
        if (index >= endpoints.length) {
            setLoading(false);
            showToast(getString(R.string.something_went_try));
            return;
        }

        AsyncHttpClient client = HttpClientProvider.newClient();
        RequestParams params = new RequestParams();

        // The body starts from the fields of a fresh API object serialized with Gson, then adds
        // user, plan and code; plan id and code each go under two key names, and verify_only
        // carries which flow this is.
        JsonObject parameters = (JsonObject) new Gson().toJsonTree(new API());
        parameters.addProperty("user_id", myApplication.getUserId_2());
        parameters.addProperty("plan_id", planId);
        parameters.addProperty("subscription_plan_id", planId);
        parameters.addProperty("gift_code", code);
        parameters.addProperty("code", code);
        parameters.addProperty("verify_only", verifyFlow);

        String sendData = parameters.toString();
        // The whole JSON text is sent base64-encoded in a single form field named data.
        params.put("data", API.toBase64(sendData));

        client.post(endpoints[index], params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String strResponse = new String(response);
                try {
                    JSONObject rootObject = new JSONObject(strResponse);
                    JSONObject payload = extractPayload(rootObject);

                    // A reply that parses but does not report success is retried only when its
                    // message looks like a missing endpoint and a later URL exists; e.g. "Endpoint
                    // Not Found" lowercases to contain "not found" and moves on, while "Code
                    // expired" is shown to the user.
                    boolean success = isSuccess(rootObject, payload);
                    if (!success) {
                        if (shouldRetryEndpoint(rootObject, payload) && index < endpoints.length - 1) {
                            postGiftRequest(endpoints, index + 1, code, verifyFlow);
                            return;
                        }
                        setLoading(false);
                        showToast(messageFrom(rootObject, payload));
                        return;
                    }

                    // Verify ends loading once the details are shown; redeem keeps the spinner
                    // until the app details request returns.
                    if (verifyFlow) {
                        applyVerifiedDetails(code, payload, messageFrom(rootObject, payload));
                        setLoading(false);
                    } else {
                        applySubscriptionState(rootObject, payload);
                        refreshAppDetailsAndFinish(messageFrom(rootObject, payload));
                    }

                } catch (JSONException e) {
                    // A reply that is not a JSON object is handled like a network failure and
                    // falls through to the next endpoint.
                    if (index < endpoints.length - 1) {
                        postGiftRequest(endpoints, index + 1, code, verifyFlow);
                    } else {
                        setLoading(false);
                        showToast(getString(R.string.something_went_try));
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // HTTP errors and connection failures also try the next endpoint; only the last
                // one shows the generic error toast.
                if (index < endpoints.length - 1) {
                    postGiftRequest(endpoints, index + 1, code, verifyFlow);
                } else {
                    setLoading(false);
                    showToast(getString(R.string.something_went_try));
                }
            }
        });
    }

    /**
     * Marks the code as verified before filling the panel, so activation is allowed from here on.
     * Each row takes the first non-empty payload field among several server key names, then falls
     * back to the plan extras, then to the n/a string; the server message is toasted last.
     */
    private void applyVerifiedDetails(String verifiedCodeValue, JSONObject payload, String message) {
        isCodeVerified = true;
        verifiedCode = verifiedCodeValue;

        lytVerifiedInfo.setVisibility(View.VISIBLE);

        String status = pickFirstNonEmpty(payload, "code_status", "status_text", "message");
        if (TextUtils.isEmpty(status)) {
            status = getString(R.string.gift_code_valid);
        }
        tvGiftStatus.setText(getString(R.string.gift_status_value, status));

        String type = pickFirstNonEmpty(payload, "plan_name", "subscription_type", "plan_type", "gift_plan", "type");
        if (TextUtils.isEmpty(type)) {
            type = TextUtils.isEmpty(planName) ? getString(R.string.n_a) : planName;
        }
        tvGiftType.setText(getString(R.string.gift_type_value, type));

        String validTill = pickFirstNonEmpty(
                payload,
                "valid_till",
                "valid_until",
                "expires_at",
                "expire_date",
                "validity",
                "duration_text",
                "subscription_valid_until"
        );
        if (TextUtils.isEmpty(validTill)) {
            // E.g. no expiry key in the payload and planDuration "30" gives the days-format string
            // with 30; an empty duration gives n/a.
            validTill = TextUtils.isEmpty(planDuration) ? getString(R.string.n_a) : getString(R.string.gift_duration_days, planDuration);
        }
        tvGiftValidity.setText(getString(R.string.gift_validity_value, validTill));

        showToast(message);
    }

    /**
     * Posts only the user id to the app detail URL to pick up fresh plan and ad flags after a
     * redeem. This call never blocks completion: both callbacks clear loading and open the
     * dashboard with the redeem message, and a malformed reply just skips saving.
     */
    private void refreshAppDetailsAndFinish(String successMessage) {
        AsyncHttpClient client = HttpClientProvider.newClient();
        RequestParams params = new RequestParams();
        JsonObject parameters = (JsonObject) new Gson().toJsonTree(new API());
        parameters.addProperty("user_id", myApplication.getUserId_2());
        params.put("data", API.toBase64(parameters.toString()));

        client.post(Constant.APP_DETAIL_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                setLoading(false);
                try {
                    JSONObject object = new JSONObject(new String(response));
                    boolean userPlanStatus = MyApplication.parseServerBoolean(object, "user_plan_status", true);
                    boolean userAdStatus = MyApplication.parseServerBoolean(object, "user_ad_status", false);

                    myApplication.saveUserPlanStatus(userPlanStatus);
                    myApplication.saveUserAdStatus(userAdStatus);

                    // Constant.isBanner and Constant.isInterstitial are static, so switching them
                    // off here affects ad display across the app.
                    if (!myApplication.shouldShowAds()) {
                        Constant.isBanner = false;
                        Constant.isInterstitial = false;
                    }
                } catch (JSONException ignored) {
                }

                goToDashboard(successMessage);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                setLoading(false);
                goToDashboard(successMessage);
            }
        });
    }

    /**
     * A missing plan status key reads as true, so the plan is saved inactive only when both
     * payload and root carry a falsy user_plan_status; without a wrapper array they are the same
     * object.
     */
    private void applySubscriptionState(JSONObject rootObject, JSONObject payload) {
        boolean userPlanStatus = readBoolean(payload, "user_plan_status", true) || readBoolean(rootObject, "user_plan_status", true);

        boolean userAdStatus;
        // Ad status prefers the payload, then the root; with neither key it is the inverse of the
        // plan status, e.g. an active plan saves ads off.
        if (payload.has("user_ad_status")) {
            userAdStatus = readBoolean(payload, "user_ad_status", false);
        } else if (rootObject.has("user_ad_status")) {
            userAdStatus = readBoolean(rootObject, "user_ad_status", false);
        } else {
            userAdStatus = !userPlanStatus;
        }

        myApplication.saveUserPlanStatus(userPlanStatus);
        myApplication.saveUserAdStatus(userAdStatus);

        if (!myApplication.shouldShowAds()) {
            Constant.isBanner = false;
            Constant.isInterstitial = false;
        }
    }

    /**
     * Tries WhatsApp, then Telegram, then the website; a builder that returns "", such as a
     * WhatsApp setting with no digits, lets the next source be tried. The prefilled message with
     * the plan name is used only for WhatsApp.
     */
    private void openRepresentativeContact() {
        String encodedPlanName = Uri.encode(
                getString(R.string.gift_contact_default_message, TextUtils.isEmpty(planName) ? getString(R.string.subscription_plan) : planName)
        );

        String contactUrl = "";
        String whatsapp = myApplication.getSupportWhatsapp();
        if (!TextUtils.isEmpty(whatsapp)) {
            contactUrl = buildWhatsAppUrl(whatsapp, encodedPlanName);
        }

        if (TextUtils.isEmpty(contactUrl)) {
            String telegram = myApplication.getSupportTelegram();
            if (!TextUtils.isEmpty(telegram)) {
                contactUrl = buildTelegramUrl(telegram);
            }
        }

        if (TextUtils.isEmpty(contactUrl)) {
            String website = myApplication.getSupportWebsite();
            if (!TextUtils.isEmpty(website)) {
                contactUrl = normalizeWebsite(website);
            }
        }

        if (TextUtils.isEmpty(contactUrl)) {
            showToast(getString(R.string.gift_contact_unavailable));
            return;
        }

        openExternalLink(contactUrl);
    }

    /**
     * An empty message falls back to the purchased string; CLEAR_TOP with NEW_TASK brings an
     * existing dashboard forward and drops activities above it, and the launch carries isPurchased
     * true.
     */
    private void goToDashboard(String message) {
        showToast(TextUtils.isEmpty(message) ? getString(R.string.plan_purchased_message) : message);

        Intent intent = new Intent(this, DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("isPurchased", true);
        startActivity(intent);
        finish();
    }

    /**
     * Returns the first element of the array under VIDEO_STREAMING_APP when that array is present
     * and non-empty, or an empty object if that element is not an object; otherwise the root
     * itself, so payload and root can be one instance.
     */
    private JSONObject extractPayload(JSONObject rootObject) {
        if (rootObject == null) {
            return new JSONObject();
        }

        JSONObject payload = rootObject;
        JSONArray jsonArray = rootObject.optJSONArray("VIDEO_STREAMING_APP");
        if (jsonArray != null && jsonArray.length() > 0) {
            payload = jsonArray.optJSONObject(0) == null ? new JSONObject() : jsonArray.optJSONObject(0);
        }
        return payload;
    }

    /**
     * Success if any of these flags reads true, payload keys first; e.g. {"status":"success"} or
     * {"valid":1} pass, while {"status":2} does not.
     */
    private boolean isSuccess(JSONObject rootObject, JSONObject payload) {
        return readBoolean(payload, "success", false)
                || readBoolean(payload, "status", false)
                || readBoolean(payload, "is_valid", false)
                || readBoolean(payload, "valid", false)
                || readBoolean(payload, "active", false)
                || readBoolean(rootObject, "success", false)
                || readBoolean(rootObject, "status", false);
    }

    /**
     * Locale.US keeps lowercasing independent of the device language.
     */
    private boolean shouldRetryEndpoint(JSONObject rootObject, JSONObject payload) {
        String message = messageFrom(rootObject, payload).toLowerCase(Locale.US);
        return message.contains("not found")
                || message.contains("404")
                || message.contains("invalid endpoint");
    }

    /**
     * Payload message keys win over root ones; with neither, the generic error string is returned,
     * so callers always get text to show.
     */
    private String messageFrom(JSONObject rootObject, JSONObject payload) {
        String message = pickFirstNonEmpty(payload, "msg", "message", "response_msg", "error");
        if (!TextUtils.isEmpty(message)) {
            return message;
        }

        message = pickFirstNonEmpty(rootObject, "msg", "message", "response_msg", "error");
        if (!TextUtils.isEmpty(message)) {
            return message;
        }

        return getString(R.string.something_went_try);
    }

    /**
     * Skips keys that are absent, JSON null, blank after trimming, or the literal text "null" in
     * any case; non-string values come back in their string form.
     */
    private String pickFirstNonEmpty(JSONObject object, String... keys) {
        if (object == null || keys == null) {
            return "";
        }

        for (String key : keys) {
            if (TextUtils.isEmpty(key) || !object.has(key) || object.isNull(key)) {
                continue;
            }
            String value = object.optString(key, "").trim();
            if (!TextUtils.isEmpty(value) && !"null".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Booleans pass through; numbers are true only when their int value is 1, so 2 is false and
     * 1.9 truncates to 1 and is true. Anything else is compared as trimmed text against 1, true,
     * yes, active and success, ignoring case.
     */
    private boolean readBoolean(JSONObject object, String key, boolean defaultValue) {
        if (object == null || TextUtils.isEmpty(key) || !object.has(key) || object.isNull(key)) {
            return defaultValue;
        }

        Object value = object.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }

        if (value instanceof Number) {
            return ((Number) value).intValue() == 1;
        }

        String text = String.valueOf(value).trim();
        return "1".equals(text)
                || "true".equalsIgnoreCase(text)
                || "yes".equalsIgnoreCase(text)
                || "active".equalsIgnoreCase(text)
                || "success".equalsIgnoreCase(text);
    }

    /**
     * A full http or https value is used as is; otherwise every non-digit is stripped, e.g. "+12
     * 345-67" becomes 1234567, and input with no digits yields "" so the caller falls through.
     */
    private String buildWhatsAppUrl(String value, String encodedPlanName) {
        String trimmed = value.trim();
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return trimmed;
        }

        String phone = trimmed.replaceAll("[^0-9]", "");
        if (TextUtils.isEmpty(phone)) {
            return "";
        }

        return "https://wa.me/" + phone + "?text=" + encodedPlanName;
    }

    /**
     * Accepts a full URL or a handle with or without a leading @, and returns "" when nothing
     * remains, e.g. for "@".
     */
    private String buildTelegramUrl(String value) {
        String trimmed = value.trim();
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return trimmed;
        }

        if (trimmed.startsWith("@")) {
            trimmed = trimmed.substring(1);
        }

        if (TextUtils.isEmpty(trimmed)) {
            return "";
        }

        return "https://t.me/" + trimmed;
    }

    /**
     * Anything without an http or https scheme gets https prefixed; the value is not otherwise
     * checked.
     */
    private String normalizeWebsite(String value) {
        String trimmed = value.trim();
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return trimmed;
        }
        return "https://" + trimmed;
    }

    /**
     * ACTION_VIEW throws ActivityNotFoundException when no installed app handles the URI; that is
     * reported as the generic error.
     */
    private void openExternalLink(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            showToast(getString(R.string.something_went_try));
        }
    }

    /**
     * Trimmed, so a code typed with surrounding spaces verifies and matches the same as without
     * them.
     */
    private String safeCode() {
        return etGiftCode.getText() == null ? "" : etGiftCode.getText().toString().trim();
    }

    private String safeExtra(Intent intent, String key) {
        if (intent == null) {
            return "";
        }
        String value = intent.getStringExtra(key);
        return value == null ? "" : value.trim();
    }

    private void setLoading(boolean isLoading) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        btnVerifyCode.setEnabled(!isLoading);
        btnActivateGift.setEnabled(!isLoading);
        btnRepresentative.setEnabled(!isLoading);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
