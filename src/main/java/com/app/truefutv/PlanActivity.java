/*
 * Lists subscription plans from the plan endpoint, and each row starts payment for its plan. One
 * reply fills both the plan rows and the list of payment gateways. choosePayment reads that
 * gateway list, and openPayment sends the plan either to the gift-code screen or to the checkout
 * activity. A coupon checked through applyCoupon is held in couponCode and couponPercentage and
 * read when a checkout opens, so it counts only if it is applied before a plan is tapped. The
 * screen needs a login; without one it opens sign-in and closes.
 */
package com.app.truefutv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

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

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plans from the server. A plan opens the checkout of the payment gateway the server names for it;
 * an accepted coupon travels along to that checkout.
 */
public class PlanActivity extends BaseActivity {

    /**
     * Gateway id, compared ignoring case, that sends a plan to code redemption instead of
     * checkout.
     */
    private static final String GATEWAY_GIFT_CODE = "gift_code";

    private MyApplication myApplication;
    private LinearLayout lytPlanList;
    private TextView tvPlanEmpty;
    private ProgressBar progressBar;
    private EditText etCouponCode;
    private Button btnApplyCoupon;
    private TextView tvCouponStatus;

    /**
     * Gateways from the plan reply that carry a non-empty "gateway" id, in reply order.
     * choosePayment offers them, and their list indices match the dialog items.
     */
    private final ArrayList<JSONObject> paymentGateways = new ArrayList<>();
    /**
     * Code and percentage of the last coupon the server accepted. Both are reset to "" when a code
     * is rejected, and checkout receives these empty strings when no coupon was accepted.
     */
    private String couponCode = "";
    private String couponPercentage = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBarUtil.setStatusBarBlack(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan);
        IsRTL.ifSupported(this);

        myApplication = MyApplication.getInstance();
        // This check runs before any view lookup. The return keeps the rest of onCreate from
        // running on an activity that is already finishing.
        if (!myApplication.getIsLogin()) {
            Toast.makeText(this, getString(R.string.login_first), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, SignInActivity.class));
            finish();
            return;
        }

        lytPlanList = findViewById(R.id.lytPlanList);
        tvPlanEmpty = findViewById(R.id.tvPlanEmpty);
        progressBar = findViewById(R.id.progressBar);
        etCouponCode = findViewById(R.id.etCouponCode);
        btnApplyCoupon = findViewById(R.id.btnApplyCoupon);
        tvCouponStatus = findViewById(R.id.tvCouponStatus);
        findViewById(R.id.imageClose).setOnClickListener(v -> finish());
        btnApplyCoupon.setOnClickListener(v -> applyCoupon());

        // Offline, plans are not requested and the empty view shows the connection message. The
        // coupon button still works and checks the connection again on each tap.
        if (NetworkUtils.isConnected(this)) {
            getPlans();
        } else {
            tvPlanEmpty.setText(getString(R.string.conne_msg1));
            tvPlanEmpty.setVisibility(View.VISIBLE);
        }
    }

    private void getPlans() {
        AsyncHttpClient client = HttpClientProvider.newClient();
        RequestParams params = new RequestParams();
        // The request body is the API defaults plus user_id, serialised to JSON and sent
        // Base64-encoded in the "data" field.
        JsonObject jsObj = (JsonObject) new Gson().toJsonTree(new API());
        jsObj.addProperty("user_id", myApplication.getUserId_2());
        params.put("data", API.toBase64(jsObj.toString()));

        client.post(Constant.PLAN_LIST_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject root = new JSONObject(new String(responseBody));
                    // Cleared before it is refilled, so the list holds only the gateways of this
                    // reply.
                    paymentGateways.clear();
                    JSONArray gateways = root.optJSONArray("payment_gateways");
                    if (gateways != null) {
                        for (int i = 0; i < gateways.length(); i++) {
                            JSONObject gateway = gateways.optJSONObject(i);
                            // An entry that is not an object, or that has an empty id, is skipped,
                            // so choosePayment never offers a gateway without a name.
                            if (gateway != null && !TextUtils.isEmpty(gateway.optString("gateway"))) {
                                paymentGateways.add(gateway);
                            }
                        }
                    }
                    lytPlanList.removeAllViews();
                    // getJSONArray throws when the plan array is missing, which shows the generic
                    // error. Gateways parsed before the throw are kept. An empty array shows the
                    // empty-list message instead.
                    JSONArray plans = root.getJSONArray("VIDEO_STREAMING_APP");
                    for (int i = 0; i < plans.length(); i++) {
                        addPlanRow(plans.getJSONObject(i));
                    }
                    if (plans.length() == 0) {
                        tvPlanEmpty.setText(getString(R.string.plan_list_empty));
                        tvPlanEmpty.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    tvPlanEmpty.setText(getString(R.string.something_went_try));
                    tvPlanEmpty.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressBar.setVisibility(View.GONE);
                tvPlanEmpty.setText(getString(R.string.something_went_try));
                tvPlanEmpty.setVisibility(View.VISIBLE);
            }
        });
    }

    private void addPlanRow(JSONObject plan) {
        View row = LayoutInflater.from(this).inflate(R.layout.row_plan_item, lytPlanList, false);
        TextView tvPlanName = row.findViewById(R.id.tvPlanName);
        TextView tvPlanDuration = row.findViewById(R.id.tvPlanDuration);
        TextView tvPlanPrice = row.findViewById(R.id.tvPlanPrice);

        // A missing duration reads as 0 days. The plural form is chosen by that count: in English,
        // 1 picks the "one" form and 30 the "other" form.
        int days = plan.optInt("plan_duration", 0);
        tvPlanName.setText(plan.optString("plan_name"));
        tvPlanDuration.setText(getResources().getQuantityString(R.plurals.plan_duration_days, days, days));
        // Example: plan_price "9.99" with currency_code "USD" shows as "9.99 USD".
        tvPlanPrice.setText(String.format(Locale.getDefault(), "%s %s", plan.optString("plan_price"), plan.optString("currency_code")));
        // Each lambda holds its own plan object, so a row always starts payment for the plan it
        // shows.
        row.setOnClickListener(v -> choosePayment(plan));
        lytPlanList.addView(row);
    }

    /**
     * One gateway opens at once; several are offered in a list.
     */
    private void choosePayment(JSONObject plan) {
        // With no usable gateway from the reply, tapping a plan only shows a toast.
        if (paymentGateways.isEmpty()) {
            Toast.makeText(this, getString(R.string.plan_payment_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        if (paymentGateways.size() == 1) {
            openPayment(plan, paymentGateways.get(0).optString("gateway"));
            return;
        }
        String[] titles = new String[paymentGateways.size()];
        for (int i = 0; i < titles.length; i++) {
            JSONObject gateway = paymentGateways.get(i);
            // A gateway without a "title" is listed by its id.
            titles[i] = gateway.optString("title", gateway.optString("gateway"));
        }
        // The "which" index follows the order in which titles were built, so it picks the matching
        // entry in paymentGateways.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.plan_choose_payment))
                .setItems(titles, (dialog, which) -> openPayment(plan, paymentGateways.get(which).optString("gateway")))
                .show();
    }

    private void openPayment(JSONObject plan, String gateway) {
        Intent intent;
        // The gift-code route gets the plan's id, name, price, duration and currency, but no
        // coupon. Any other gateway opens the checkout activity with the plan id, the gateway
        // (sent as both planGateway and checkout_provider) and the current coupon fields.
        if (GATEWAY_GIFT_CODE.equalsIgnoreCase(gateway)) {
            intent = new Intent(this, GiftCodeRedeemActivity.class);
            intent.putExtra("planId", plan.optString("plan_id"));
            intent.putExtra("planName", plan.optString("plan_name"));
            intent.putExtra("planPrice", plan.optString("plan_price"));
            intent.putExtra("planDuration", plan.optString("plan_duration"));
            intent.putExtra("planCurrency", plan.optString("currency_code"));
        } else {
            intent = new Intent(this, PagHiperActivity.class);
            intent.putExtra("planId", plan.optString("plan_id"));
            intent.putExtra("planGateway", gateway);
            intent.putExtra("couponCode", couponCode);
            intent.putExtra("couponPercentage", couponPercentage);
            intent.putExtra("checkout_provider", gateway);
        }
        startActivity(intent);
    }

    private void applyCoupon() {
        // The input is trimmed, so a code made only of spaces counts as empty and no request is
        // sent.
        String code = etCouponCode.getText() == null ? "" : etCouponCode.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, getString(R.string.coupon_code_required), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!NetworkUtils.isConnected(this)) {
            Toast.makeText(this, getString(R.string.conne_msg1), Toast.LENGTH_SHORT).show();
            return;
        }

        AsyncHttpClient client = HttpClientProvider.newClient();
        RequestParams params = new RequestParams();
        JsonObject jsObj = (JsonObject) new Gson().toJsonTree(new API());
        jsObj.addProperty("user_id", myApplication.getUserId_2());
        jsObj.addProperty("coupon_code", code);
        params.put("data", API.toBase64(jsObj.toString()));

        client.post(Constant.COUPON_CHECK_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // The button stays disabled while the request runs, so one code can't be sent
                // twice. Both callbacks enable it again.
                btnApplyCoupon.setEnabled(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                btnApplyCoupon.setEnabled(true);
                try {
                    JSONObject root = new JSONObject(new String(responseBody));
                    JSONArray jsonArray = root.optJSONArray("VIDEO_STREAMING_APP");
                    // The result may be the first element of the VIDEO_STREAMING_APP array or the
                    // root object itself. A missing or empty array falls back to the root.
                    JSONObject objJson = jsonArray == null || jsonArray.length() == 0 ? root : jsonArray.getJSONObject(0);
                    // Without "msg", the generic error text is shown, even for an accepted code.
                    String message = objJson.optString("msg", getString(R.string.something_went_try));
                    // Only "success" equal to 1 accepts, and the code stored is the trimmed text
                    // that was sent. Any other value also clears a coupon accepted earlier.
                    if (objJson.optInt("success", 0) == 1) {
                        couponCode = code;
                        couponPercentage = objJson.optString("coupon_percentage", "");
                    } else {
                        couponCode = "";
                        couponPercentage = "";
                    }
                    tvCouponStatus.setText(message);
                    tvCouponStatus.setVisibility(View.VISIBLE);
                    Toast.makeText(PlanActivity.this, message, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    // An unreadable reply leaves the coupon fields and the status line as they
                    // were.
                    Toast.makeText(PlanActivity.this, getString(R.string.something_went_try), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                btnApplyCoupon.setEnabled(true);
                // A failed call leaves any coupon accepted earlier in place.
                Toast.makeText(PlanActivity.this, getString(R.string.something_went_try), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
