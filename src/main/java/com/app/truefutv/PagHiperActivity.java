/*
 * Runs a plan checkout in one of two modes. onCreate reads the plan and coupon extras, sets up the
 * WebView and calls getPaymentUrl, which posts a Base64-wrapped request to a create endpoint
 * chosen by provider. For a PixGo provider, a successful reply switches to a native Pix panel with
 * a QR image and a copyable code, checks the status once and then polls every 8 seconds. Otherwise
 * the reply's checkout URL loads in the WebView. Status checks can come from polling, the check
 * button, success URLs seen in the WebView or bus events, and a paid reply passes the purchase to
 * Transaction. The flags nativePixMode, paymentCompleted and paymentStatusChecked decide which
 * view is visible and stop repeated work, and showError stops polling and finishes the activity
 * once the dialog is confirmed.
 */
package com.app.truefutv;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.app.util.API;
import com.app.util.Constant;
import com.app.util.Events;
import com.app.util.GlobalBus;
import com.app.util.IsRTL;
import com.app.util.PaymentWebAppInterface;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagHiperActivity extends AppCompatActivity {

    MyApplication myApplication;
    WebView webView;
    ProgressBar progressBar;
    /**
     * paymentOrderId stays null until a create reply succeeds, and getPaymentStatus sends it under
     * several key names.
     */
    String planId, planGateway, paymentUrl, paymentOrderId;
    String couponCode, couponPercentage;
    /**
     * Default provider, replaced in onCreate by the checkout_provider extra when that extra is
     * non-empty.
     */
    String checkoutProvider = "paghiper";
    /**
     * One-shot guard read by triggerPaymentStatusOnce so that URL callbacks and bus events
     * together start at most one status request.
     */
    boolean paymentStatusChecked = false;
    /**
     * Set once a paid status is seen, and checked by the poll runnable so a tick already queued
     * does nothing.
     */
    boolean paymentCompleted = false;
    /**
     * True only after a successful create reply for a PixGo provider, and from then on it keeps
     * the WebView hidden behind the native panel.
     */
    boolean nativePixMode = false;
    String pixCode = "";

    /**
     * Any of these views may be absent from the layout, so every use below checks for null first.
     */
    View pixNativeContainer;
    ImageView pixQrImage;
    TextView pixStatusText;
    TextView pixCodeValue;
    Button pixCopyButton;
    Button pixCheckButton;

    /**
     * Bound to the main looper so poll ticks run on the UI thread, and the runnable is a single
     * final instance so removeCallbacks can cancel it.
     */
    private final Handler pixStatusPollHandler = new Handler(Looper.getMainLooper());
    private final Runnable pixStatusPollRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop ends without rescheduling once native mode is off, payment is confirmed or
            // the activity is closing.
            if (!nativePixMode || paymentCompleted || isFinishing() || isDestroyed()) {
                return;
            }
            getPaymentStatus();
            // Reschedules itself 8000 ms after each tick whether or not the previous status
            // request has answered, so slow replies can overlap.
            pixStatusPollHandler.postDelayed(this, 8000);
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coingate);
        // Registration lets the CoinGateSuccess and CoinGateFailed handlers below receive events,
        // and onDestroy undoes it.
        GlobalBus.getBus().register(this);
        IsRTL.ifSupported(this);

        Intent intent = getIntent();
        planId = intent.getStringExtra("planId");
        planGateway = intent.getStringExtra("planGateway");
        couponCode = intent.getStringExtra("couponCode");
        couponPercentage = intent.getStringExtra("couponPercentage");
        String providerExtra = intent.getStringExtra("checkout_provider");
        // A missing or empty extra falls back to "paghiper", which sends the PagHiper endpoints to
        // resolve unless planGateway names PixGo.
        checkoutProvider = (providerExtra == null || providerExtra.isEmpty()) ? "paghiper" : providerExtra;

        myApplication = MyApplication.getInstance();

        pixNativeContainer = findViewById(R.id.pixNativeContainer);
        pixQrImage = findViewById(R.id.pixNativeQrImage);
        pixStatusText = findViewById(R.id.pixNativeStatus);
        pixCodeValue = findViewById(R.id.pixNativeCodeValue);
        pixCopyButton = findViewById(R.id.pixNativeCopyButton);
        pixCheckButton = findViewById(R.id.pixNativeCheckButton);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.load);
        // Hides the native panel until a create reply decides which mode to use.
        setupNativePixViews();

        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Pages in the WebView can call PaymentWebAppInterface through the JavaScript object named
        // Android.
        webView.addJavascriptInterface(new PaymentWebAppInterface(PagHiperActivity.this), "Android");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Hides the spinner when a page finishes loading, but shows the WebView only
                // outside native mode so it never covers the Pix panel.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                    if (!nativePixMode) {
                        webView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Checks the URL first and then returns false, so the WebView still loads the link
                // itself.
                handleCheckoutUrl(url);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Also checks on page finish, because a URL given to loadUrl does not pass through
                // shouldOverrideUrlLoading.
                handleCheckoutUrl(url);
            }
        });
        // Runs after both clients are installed, so the later loadUrl of the checkout page is seen
        // by them.
        getPaymentUrl();
    }

    private void setupNativePixViews() {
        if (pixNativeContainer != null) {
            pixNativeContainer.setVisibility(View.GONE);
        }
        if (pixCopyButton != null) {
            pixCopyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copyPixCodeToClipboard();
                }
            });
        }
        if (pixCheckButton != null) {
            pixCheckButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPaymentStatus();
                }
            });
        }
    }

    private void getPaymentUrl() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // Fields of a new API object, serialised by Gson, form the base of the body; plan, user
        // and coupon fields are added and the whole JSON is sent Base64-encoded as "data".
        JsonObject responseData = (JsonObject) new Gson().toJsonTree(new API());
        responseData.addProperty("plan_id", planId);
        responseData.addProperty("user_id", myApplication.getUserId_2());
        responseData.addProperty("coupon_code", couponCode);
        responseData.addProperty("coupon_percentage", couponPercentage);
        params.put("data", API.toBase64(responseData.toString()));
        // isPixGoProvider picks the endpoint, so the same provider check later decides how the
        // reply is handled.
        client.post(resolvePaymentCreateEndpoint(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String str = new String(responseBody);
                try {
                    JSONObject root = new JSONObject(str);
                    // Without isSuccess, which accepts 1, "1" or true, the reply is treated as a
                    // token error.
                    JSONObject payload = extractPayloadObject(root);
                    if (payload != null && isSuccess(payload)) {
                        // Keys are tried in order and the first non-empty one wins. For example, a
                        // payload with payment_id "A" and order_id "B" but no pixgo_payment_id
                        // gives "A".
                        paymentOrderId = firstNonEmpty(payload,
                                "pixgo_payment_id",
                                "payment_id",
                                "paghiper_order_id",
                                "order_id",
                                "payment_order_id",
                                "cg_order_id");
                        paymentUrl = firstNonEmpty(payload,
                                "payment_url",
                                "checkout_url",
                                "invoice_url",
                                "redirect_url",
                                "url");
                        // The PixGo branch does not require a checkout URL, because payment
                        // happens through the QR code or copied code shown natively.
                        if (isPixGoProvider()) {
                            nativePixMode = true;
                            String qrImageUrl = firstNonEmpty(payload,
                                    "qr_image_url",
                                    "qrcode_image_url",
                                    "pix_qr_image");
                            pixCode = firstNonEmpty(payload,
                                    "qr_code",
                                    "pix_copy_paste",
                                    "pix_code",
                                    "emv",
                                    "brcode");
                            // Builds a URL from the order id only when the reply gave none, and it
                            // is stored but not loaded in native mode.
                            if (paymentUrl.isEmpty() && !paymentOrderId.isEmpty()) {
                                paymentUrl = "https://payments.example/pixgo/checkout/" + paymentOrderId;
                            }
                            showNativePixCheckout(qrImageUrl, pixCode);
                            // Checks the status at once, then polls every 8 seconds until paid, a
                            // dialog appears or the activity closes.
                            getPaymentStatus();
                            startPixStatusPolling();
                            progressBar.setVisibility(View.GONE);
                        } else if (paymentUrl.isEmpty()) {
                            showError(getString(R.string.payment_token_error));
                        } else {
                            webView.loadUrl(paymentUrl);
                        }
                    } else {
                        showError(getString(R.string.payment_token_error));
                    }
                } catch (JSONException e) {
                    showError(getString(R.string.payment_token_error));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressBar.setVisibility(View.GONE);
                // A 404 gets its own message, which separates a missing create endpoint from other
                // failures.
                if (statusCode == 404) {
                    showError("Checkout Pix indisponivel no servidor (endpoint nao encontrado).");
                    return;
                }
                showError(getString(R.string.payment_token_error));
            }
        });
    }

    private void getPaymentStatus() {
        // Outside native mode the WebView is hidden while the status is checked, and a failure
        // then ends in a dialog.
        if (!nativePixMode) {
            webView.setVisibility(View.GONE);
        }
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        JsonObject responseData = (JsonObject) new Gson().toJsonTree(new API());
        // The same id goes under every key name either backend might read.
        responseData.addProperty("pixgo_payment_id", paymentOrderId);
        responseData.addProperty("paghiper_order_id", paymentOrderId);
        responseData.addProperty("order_id", paymentOrderId);
        responseData.addProperty("payment_id", paymentOrderId);
        responseData.addProperty("payment_order_id", paymentOrderId);
        params.put("data", API.toBase64(responseData.toString()));
        client.post(resolvePaymentStatusEndpoint(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String str = new String(responseBody);
                try {
                    JSONObject root = new JSONObject(str);
                    JSONObject payload = extractPayloadObject(root);
                    if (payload != null) {
                        String paymentStatus = normalizePaymentStatus(payload);
                        // Paid means a known paid word, or no status field at all with a success
                        // flag. For example, {"success":1} is paid, while
                        // {"status":"Pending","success":1} becomes "pending" and is not.
                        boolean isPaid = isPaidStatus(paymentStatus) || (paymentStatus.isEmpty() && isSuccess(payload));
                        if (isPaid) {
                            String paymentId = firstNonEmpty(payload,
                                    "payment_id",
                                    "pixgo_payment_id",
                                    "transaction_id",
                                    "paghiper_transaction_id");
                            // Falls back to the order id when the reply names no payment or
                            // transaction id.
                            if (paymentId.isEmpty()) {
                                paymentId = paymentOrderId;
                            }
                            // The flag is set and pending ticks are removed before the purchase is
                            // handed on, so polling cannot start a second purchase.
                            paymentCompleted = true;
                            stopPixStatusPolling();
                            if (pixStatusText != null) {
                                pixStatusText.setText("Pagamento confirmado. Liberando assinatura...");
                            }
                            // Passes plan, payment id, gateway and coupon data to Transaction,
                            // which takes over from here.
                            new Transaction(PagHiperActivity.this).purchasedItem(planId, paymentId, planGateway, couponCode, couponPercentage);
                            return;
                        }
                        // A pending status keeps the activity open with no dialog, and polling
                        // continues.
                        if (isPendingStatus(paymentStatus)) {
                            if (nativePixMode && pixStatusText != null) {
                                pixStatusText.setText("Pagamento pendente. Aguardando confirmacao...");
                            }
                            progressBar.setVisibility(View.GONE);
                            return;
                        }
                    }
                    // An unknown status or a missing payload leaves a retry message in native
                    // mode, while the hosted mode shows a dialog that finishes the activity.
                    if (nativePixMode && pixStatusText != null) {
                        pixStatusText.setText("Nao foi possivel confirmar o pagamento agora. Tente novamente.");
                        progressBar.setVisibility(View.GONE);
                    } else {
                        showError(getString(R.string.payment_failed));
                    }
                } catch (JSONException e) {
                    if (nativePixMode && pixStatusText != null) {
                        pixStatusText.setText("Falha ao verificar pagamento. Tente novamente.");
                        progressBar.setVisibility(View.GONE);
                    } else {
                        showError(getString(R.string.payment_failed));
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressBar.setVisibility(View.GONE);
                if (nativePixMode && pixStatusText != null) {
                    pixStatusText.setText("Falha de conexao ao verificar pagamento.");
                } else {
                    showError(getString(R.string.payment_failed));
                }
            }
        });
    }

    private String normalizePaymentStatus(JSONObject payload) {
        // Trimming and lower-casing let values such as " PAID " match the word lists below.
        String status = firstNonEmpty(payload, "payment_status", "status", "transaction_status");
        return status == null ? "" : status.trim().toLowerCase();
    }

    private boolean isPaidStatus(String status) {
        return "paid".equals(status) || "completed".equals(status) || "approved".equals(status) || "success".equals(status);
    }

    private boolean isPendingStatus(String status) {
        return "pending".equals(status) || "waiting".equals(status) || "processing".equals(status);
    }

    /**
     * Shows the Pix panel and hides the WebView. Picasso scales the QR image into the view, and an
     * empty image URL clears it so no earlier image stays.
     */
    private void showNativePixCheckout(String qrImageUrl, String pixCodeRaw) {
        if (pixNativeContainer != null) {
            pixNativeContainer.setVisibility(View.VISIBLE);
        }
        webView.setVisibility(View.GONE);
        if (pixStatusText != null) {
            pixStatusText.setText("Aguardando pagamento via Pix...");
        }
        if (pixCodeValue != null) {
            pixCodeValue.setText(pixCodeRaw == null ? "" : pixCodeRaw);
        }
        if (pixQrImage != null && !TextUtils.isEmpty(qrImageUrl)) {
            Picasso.get()
                    .load(qrImageUrl)
                    .fit()
                    .centerInside()
                    .into(pixQrImage);
        } else if (pixQrImage != null) {
            pixQrImage.setImageDrawable(null);
        }
    }

    private void copyPixCodeToClipboard() {
        // Falls back to the text on screen when no code was kept from the create reply.
        if (TextUtils.isEmpty(pixCode)) {
            pixCode = pixCodeValue == null ? "" : String.valueOf(pixCodeValue.getText());
        }
        if (TextUtils.isEmpty(pixCode)) {
            Toast.makeText(this, "Codigo Pix indisponivel.", Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null) {
            Toast.makeText(this, "Nao foi possivel copiar o codigo.", Toast.LENGTH_SHORT).show();
            return;
        }
        ClipData clip = ClipData.newPlainText("pix_code", pixCode);
        clipboardManager.setPrimaryClip(clip);
        Toast.makeText(this, "Codigo Pix copiado.", Toast.LENGTH_SHORT).show();
    }

    private void startPixStatusPolling() {
        // Cancelling first means calling this twice never queues two loops.
        stopPixStatusPolling();
        pixStatusPollHandler.postDelayed(pixStatusPollRunnable, 8000);
    }

    private void stopPixStatusPolling() {
        pixStatusPollHandler.removeCallbacks(pixStatusPollRunnable);
    }

    private boolean isSuccess(JSONObject jsonObject) {
        // Accepts 1, "1" or true. For example, {"success":true} gives 0 from optInt and is not
        // "1", but optBoolean returns true.
        if (jsonObject.optInt("success", 0) == 1) {
            return true;
        }
        return "1".equals(jsonObject.optString("success")) || jsonObject.optBoolean("success", false);
    }

    private String firstNonEmpty(JSONObject jsonObject, String... keys) {
        for (String key : keys) {
            // optString turns non-string values into text, so a numeric id 42 comes back as "42".
            String value = jsonObject.optString(key, "");
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    private JSONObject extractPayloadObject(JSONObject root) {
        if (root == null) {
            return null;
        }
        // Replies wrapped in a VIDEO_STREAMING_APP array use their first element, which is null
        // when that element is not an object, and callers treat null as failure. A missing or
        // empty array uses the root.
        JSONArray videoStreamingApp = root.optJSONArray("VIDEO_STREAMING_APP");
        if (videoStreamingApp != null && videoStreamingApp.length() > 0) {
            return videoStreamingApp.optJSONObject(0);
        }
        return root;
    }

    private boolean isPixGoProvider() {
        // Matching is a case-insensitive substring test on either the provider or the gateway, so
        // a gateway of "PixGo Pix" selects PixGo.
        String provider = checkoutProvider == null ? "" : checkoutProvider.toLowerCase();
        String gateway = planGateway == null ? "" : planGateway.toLowerCase();
        return provider.contains("pixgo")
                || provider.contains("pix go")
                || gateway.contains("pixgo")
                || gateway.contains("pix go");
    }

    private String resolvePaymentCreateEndpoint() {
        return isPixGoProvider() ? Constant.PIX_GO_PAYMENT_URL : Constant.PAG_HIPER_PAYMENT_URL;
    }

    private String resolvePaymentStatusEndpoint() {
        return isPixGoProvider() ? Constant.PIX_GO_PAYMENT_STATUS_URL : Constant.PAG_HIPER_PAYMENT_STATUS_URL;
    }

    private void handleCheckoutUrl(String url) {
        // A lower-cased copy makes the path checks below case-insensitive.
        String lowerUrl = url == null ? "" : url.toLowerCase();
        if (lowerUrl.isEmpty()) {
            return;
        }

        if (lowerUrl.contains("/app_coingate_success")
                || lowerUrl.contains("/paghiper/success")
                || lowerUrl.contains("/pixgo/success")) {
            // Success paths only start a status check, so payment is confirmed by the server reply
            // and not by the URL alone.
            triggerPaymentStatusOnce();
            return;
        }

        if (lowerUrl.contains("/app_coingate_failed")
                || lowerUrl.contains("/paghiper/fail")
                || lowerUrl.contains("/pixgo/fail")) {
            // A failure path shows the dialog every time it is seen, because this branch has no
            // one-shot guard.
            showError(getString(R.string.payment_failed));
        }
    }

    private void triggerPaymentStatusOnce() {
        // Polling and the check button call getPaymentStatus directly and do not pass this guard.
        if (paymentStatusChecked) {
            return;
        }
        paymentStatusChecked = true;
        getPaymentStatus();
    }

    private void showError(String message) {
        // Polling stops before the dialog so no background checks change the status text behind
        // it, and confirming closes the activity.
        stopPixStatusPolling();
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.checkout_title));
        alert.setMessage(message);
        alert.setIcon(R.mipmap.ic_launcher);
        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alert.show();
    }

    @Subscribe
    public void onEvent(Events.CoinGateSuccess event) {
        // greenrobot EventBus delivers on the posting thread by default, so the work is moved to
        // the main thread before touching views.
        findUiHandler().post(new Runnable() {
            @Override
            public void run() {
                triggerPaymentStatusOnce();
            }
        });
    }

    @Subscribe
    public void onEvent(Events.CoinGateFailed event) {
        // Posted to the main thread for the same reason, because showError builds a dialog.
        findUiHandler().post(new Runnable() {
            @Override
            public void run() {
                showError(getString(R.string.payment_failed));
            }
        });
    }

    private Handler findUiHandler() {
        // A new Handler is made on each call, always tied to the main looper.
        return new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending tick keeps the poll runnable from outliving the activity, and the
        // bus registration from onCreate is released here.
        stopPixStatusPolling();
        GlobalBus.getBus().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // In native mode, or with no WebView history, Back closes the activity; otherwise it goes
        // back one page in the checkout.
        if (nativePixMode || !webView.canGoBack()) {
            super.onBackPressed();
        } else {
            webView.goBack();
        }
    }
}
