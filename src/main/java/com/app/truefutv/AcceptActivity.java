/*
 * Fetches one server page by id and shows its title and HTML body. onCreate reads the pageId
 * extra, substituting "" for null, and calls loadPage, which checks connectivity, posts a
 * Base64-encoded JSON request and lets the response handler fill the two TextViews or show a
 * toast. The progress bar is shown from the request's start until success or failure.
 */
package com.app.truefutv;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.app.util.API;
import com.app.util.Constant;
import com.app.util.NetworkUtils;
import com.app.util.StatusBarUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a legal page from the server: "pageId" "1" is the terms of use, "2" the privacy policy.
 */
public class AcceptActivity extends AppCompatActivity {

    private TextView tvTitle;
    private TextView tvContent;
    private ProgressBar progressBar;

    /**
     * Wraps the context with ViewPump so its interceptors apply to views this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setStatusBarBlack(this);
        setContentView(R.layout.activity_accept);

        tvTitle = findViewById(R.id.text_page_title);
        tvContent = findViewById(R.id.text_page_content);
        progressBar = findViewById(R.id.progressBar);
        findViewById(R.id.text_page_back).setOnClickListener(v -> finish());

        String pageId = getIntent().getStringExtra("pageId");
        loadPage(pageId == null ? "" : pageId);
    }

    private void loadPage(String pageId) {
        // Without a connection only a toast appears; no request is made and the progress bar keeps
        // its layout state.
        if (!NetworkUtils.isConnected(this)) {
            showToast(getString(R.string.conne_msg1));
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // Serialises a fresh API object with Gson, adds page_id, then Base64-encodes the whole
        // JSON text into the single "data" form field.
        JsonObject jsonObject = (JsonObject) new Gson().toJsonTree(new API());
        jsonObject.addProperty("page_id", pageId);
        params.put("data", API.toBase64(jsonObject.toString()));

        client.post(Constant.PAGE_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressBar.setVisibility(View.GONE);
                try {
                    // A reply without the VIDEO_STREAMING_APP object gives null here rather than
                    // throwing and lands in the generic toast below; a body that is not JSON at
                    // all throws JSONException instead.
                    JSONObject object = new JSONObject(new String(responseBody)).optJSONObject("VIDEO_STREAMING_APP");
                    // The not-found reply carries "status" instead of a page.
                    if (object == null || object.has("status")) {
                        // Shows the server's msg when present, else the generic message.
                        showToast(object == null ? getString(R.string.something_went_try)
                                : object.optString("msg", getString(R.string.something_went_try)));
                        return;
                    }
                    tvTitle.setText(object.optString("page_title", ""));
                    // FROM_HTML_MODE_COMPACT separates block elements with single line breaks.
                    tvContent.setText(Html.fromHtml(object.optString("page_content", ""), Html.FROM_HTML_MODE_COMPACT));
                } catch (JSONException e) {
                    showToast(getString(R.string.something_went_try));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Any non-2xx status or transport error ends here with the generic toast.
                progressBar.setVisibility(View.GONE);
                showToast(getString(R.string.something_went_try));
            }
        });
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
