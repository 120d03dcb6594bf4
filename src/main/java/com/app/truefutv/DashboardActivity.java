/*
 * Fills the signed-in user's dashboard from one server request made when the screen is created.
 * The name and email stored on the device are shown first, and the reply then overwrites them and
 * fills the plan, expiry and last-invoice lines. The request is the common API fields plus the
 * user id, sent as JSON encoded in Base64 in one "data" form field, and the reply is read from the
 * first element of its "VIDEO_STREAMING_APP" array. The "isPurchased" extra is read once in
 * onCreate and decides what back does.
 */
package com.app.truefutv;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.app.util.API;
import com.app.util.Constant;
import com.app.util.NetworkUtils;
import com.app.util.PurchaseRedirectHelper;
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
 * The signed-in user's plan and last payment. Opened with "isPurchased" right after a purchase,
 * when nothing is left behind it: back then opens the main screen.
 */
public class DashboardActivity extends AppCompatActivity {

    private MyApplication myApplication;
    /**
     * Defaults to false, so back behaves normally when the extra is missing.
     */
    private boolean isPurchased = false;

    private TextView tvName;
    private TextView tvEmail;
    private TextView tvPlan;
    private TextView tvExpiry;
    private TextView tvLastInvoice;
    private ProgressBar progressBar;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setStatusBarBlack(this);
        setContentView(R.layout.activity_dashboard);

        myApplication = MyApplication.getInstance();
        isPurchased = getIntent().getBooleanExtra("isPurchased", false);

        TextView tvTitle = findViewById(R.id.text_dashboard_title);
        TextView tvSubtitle = findViewById(R.id.text_dashboard_subtitle);
        tvName = findViewById(R.id.text_dashboard_name);
        tvEmail = findViewById(R.id.text_dashboard_email);
        tvPlan = findViewById(R.id.text_dashboard_plan);
        tvExpiry = findViewById(R.id.text_dashboard_expiry);
        tvLastInvoice = findViewById(R.id.text_dashboard_last_invoice);
        progressBar = findViewById(R.id.progressBar);

        // Filled from local values at once so the screen is not blank while the request runs; name
        // and email are replaced when the reply succeeds.
        tvTitle.setText(myApplication.getAuthDashboardTitle());
        tvSubtitle.setText(myApplication.getAuthDashboardSubtitle());
        tvName.setText(myApplication.getUserName());
        tvEmail.setText(myApplication.getUserEmail());

        findViewById(R.id.button_dashboard_plans).setOnClickListener(v ->
                PurchaseRedirectHelper.openPurchaseFlow(this, myApplication));

        // Runs only here, so the data does not refresh when the user comes back from the plans
        // flow.
        loadDashboard();
    }

    private void loadDashboard() {
        // Offline there is no request and no retry: the locally stored name and email stay, and
        // the plan lines keep their layout values.
        if (!NetworkUtils.isConnected(this)) {
            showToast(getString(R.string.conne_msg1));
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // Gson turns the API object's fields into a JSON tree, and the user id is added to that
        // same object before it is encoded.
        JsonObject jsonObject = (JsonObject) new Gson().toJsonTree(new API());
        jsonObject.addProperty("user_id", myApplication.getUserId_2());
        params.put("data", API.toBase64(jsonObject.toString()));

        client.post(Constant.DASHBOARD_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The progress bar is hidden first in both success and failure, so no return path
                // leaves it spinning.
                progressBar.setVisibility(View.GONE);
                try {
                    JSONArray jsonArray = new JSONObject(new String(responseBody)).optJSONArray("VIDEO_STREAMING_APP");
                    // A missing or empty array counts as an unreadable reply and shows the generic
                    // error.
                    JSONObject object = jsonArray == null || jsonArray.length() == 0 ? null : jsonArray.getJSONObject(0);
                    if (object == null) {
                        showToast(getString(R.string.something_went_try));
                        return;
                    }
                    // A missing "success" key counts as 0, so the call is treated as failed and
                    // the server's message is shown when there is one.
                    if (object.optInt("success", 0) == 0) {
                        showToast(object.optString("msg", getString(R.string.something_went_try)));
                        return;
                    }
                    tvName.setText(object.optString("name", ""));
                    tvEmail.setText(object.optString("email", ""));
                    String plan = object.optString("current_plan", "");
                    boolean active = object.optBoolean("user_plan_status", false);
                    // The plan name shows only when the plan is active and named. For example,
                    // active with an empty "current_plan" shows the no-plan text.
                    tvPlan.setText(active && !TextUtils.isEmpty(plan) ? plan : getString(R.string.dashboard_no_plan));
                    // When the plan is inactive the expiry line is emptied. When it is active but
                    // "expires_on" is missing, the string is formatted with an empty date.
                    tvExpiry.setText(active
                            ? getString(R.string.dashboard_expires_on, object.optString("expires_on", ""))
                            : "");
                    String invoiceDate = object.optString("last_invoice_date", "");
                    // The invoice line needs a date; plan and amount fall back to empty strings
                    // inside the formatted text.
                    tvLastInvoice.setText(TextUtils.isEmpty(invoiceDate) ? ""
                            : getString(R.string.dashboard_last_invoice, invoiceDate,
                            object.optString("last_invoice_plan", ""), object.optString("last_invoice_amount", "")));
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

    @Override
    public void onBackPressed() {
        // After a purchase no screen is left behind this one, so the main screen opens as the root
        // and this one finishes instead of closing the app.
        if (isPurchased) {
            startActivity(MainActivity.createRootIntent(this));
            finish();
            return;
        }
        super.onBackPressed();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
