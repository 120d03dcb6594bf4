/*
 * Sends a completed payment to the server with its plan, payment id, gateway and coupon, then acts
 * on the reply. On success it stores the new plan and ad status and opens the dashboard; any other
 * outcome shows a toast. Each call builds its own client and request, and the Activity given to
 * the constructor supplies strings, toasts and navigation.
 */
package com.app.truefutv;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.app.util.API;
import com.app.util.Constant;
import com.app.util.HttpClientProvider;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records a paid checkout with the server. On success the plan and ad status from the reply are
 * saved and the dashboard opens in place of the payment screen.
 */
public class Transaction {

    private final Activity activity;
    private final MyApplication myApplication;

    public Transaction(Activity activity) {
        this.activity = activity;
        this.myApplication = MyApplication.getInstance();
    }

    /**
     * couponCode and couponPercentage are sent as given, so null values go out as JSON nulls.
     */
    public void purchasedItem(String planId, String paymentId, String gateway, String couponCode, String couponPercentage) {
        AsyncHttpClient client = HttpClientProvider.newClient();
        RequestParams params = new RequestParams();
        JsonObject jsObj = (JsonObject) new Gson().toJsonTree(new API());
        jsObj.addProperty("user_id", myApplication.getUserId_2());
        jsObj.addProperty("plan_id", planId);
        jsObj.addProperty("payment_id", paymentId);
        jsObj.addProperty("payment_gateway", gateway);
        jsObj.addProperty("coupon_code", couponCode);
        jsObj.addProperty("coupon_percentage", couponPercentage);
        // The request carries the JSON only as a Base64 field named data.
        params.put("data", API.toBase64(jsObj.toString()));

        client.post(Constant.TRANSACTION_ADD_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject root = new JSONObject(new String(responseBody));
                    JSONArray jsonArray = root.optJSONArray("VIDEO_STREAMING_APP");
                    // The reply may hold an array under VIDEO_STREAMING_APP, whose first item is
                    // used. When that array is missing or empty, the root object itself is read.
                    JSONObject objJson = jsonArray == null || jsonArray.length() == 0 ? root : jsonArray.getJSONObject(0);
                    String message = objJson.optString("msg", "");
                    // optInt also accepts the string "1"; a missing or different value counts as a
                    // refusal, shown with the server's msg when there is one.
                    if (objJson.optInt("success", 0) != 1) {
                        showToast(message.isEmpty() ? activity.getString(R.string.payment_failed) : message);
                        return;
                    }
                    myApplication.saveUserPlanStatus(MyApplication.parseServerBoolean(objJson, "user_plan_status", true));
                    myApplication.saveUserAdStatus(MyApplication.parseServerBoolean(objJson, "user_ad_status", false));
                    showToast(message.isEmpty() ? activity.getString(R.string.plan_purchased_message) : message);

                    Intent intent = new Intent(activity, DashboardActivity.class);
                    // CLEAR_TOP removes screens above an existing dashboard, and the payment
                    // activity is finished afterwards so it is not left behind the dashboard.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("isPurchased", true);
                    activity.startActivity(intent);
                    activity.finish();
                } catch (JSONException e) {
                    // A reply that is not JSON is reported as a failed payment, the same as a
                    // network failure.
                    showToast(activity.getString(R.string.payment_failed));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showToast(activity.getString(R.string.payment_failed));
            }
        });
    }

    private void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
