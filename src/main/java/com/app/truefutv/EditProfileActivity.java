/*
 * Edits the user's name, email, phone and optionally password, and posts them as one update
 * request. The fields start from the locally stored profile. saveProfile checks the input and
 * connectivity before sending anything. On success the stored login is replaced with the reply's
 * values and the screen closes; on any failure the form stays as typed.
 */
package com.app.truefutv;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the profile and, when a new one is typed, the password.
 */
public class EditProfileActivity extends AppCompatActivity {

    private MyApplication myApplication;
    /**
     * Created once and reused for each save; it is shown in onStart and dismissed in both response
     * paths.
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
        setContentView(R.layout.activity_edit_profile);

        myApplication = MyApplication.getInstance();
        pDialog = new ProgressDialog(this);

        edtName = findViewById(R.id.editText_name);
        edtEmail = findViewById(R.id.editText_email);
        edtPhone = findViewById(R.id.editText_phone);
        edtPassword = findViewById(R.id.editText_password);
        edtConfirmPassword = findViewById(R.id.editText_confirm_password);

        edtName.setText(myApplication.getUserName());
        edtEmail.setText(myApplication.getUserEmail());
        edtPhone.setText(myApplication.getUserPhone());

        findViewById(R.id.button_save).setOnClickListener(v -> saveProfile());
    }

    private void saveProfile() {
        // Name, email and phone are trimmed, but the passwords are not, so leading or trailing
        // spaces count as part of them.
        String name = edtName.getText().toString().trim();
        String email = edtEmail.getText().toString().trim();
        String phone = edtPhone.getText().toString().trim();
        String password = edtPassword.getText().toString();
        String confirmPassword = edtConfirmPassword.getText().toString();
        // Only name and email are required; an empty phone is sent as is.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(email)) {
            showToast(getString(R.string.verification_missing_data));
            return;
        }
        // Two empty fields pass this check. A trailing space in only one field fails it, for
        // example "abc" against "abc ".
        if (!password.equals(confirmPassword)) {
            showToast(getString(R.string.confirm_password));
            return;
        }
        if (!NetworkUtils.isConnected(this)) {
            showToast(getString(R.string.conne_msg1));
            return;
        }

        // Built the same way as the app's other requests: the common API fields plus user data,
        // encoded in Base64 into one "data" field.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        JsonObject jsonObject = (JsonObject) new Gson().toJsonTree(new API());
        jsonObject.addProperty("user_id", myApplication.getUserId_2());
        jsonObject.addProperty("name", name);
        jsonObject.addProperty("email", email);
        jsonObject.addProperty("phone", phone);
        // An empty password leaves the current one as it is.
        jsonObject.addProperty("password", password);
        params.put("data", API.toBase64(jsonObject.toString()));

        client.post(Constant.PROFILE_UPDATE_URL, params, new AsyncHttpResponseHandler() {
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
                    // Shown before the success check, so the server's message appears on both
                    // outcomes.
                    showToast(object.optString("msg", getString(R.string.something_went_try)));
                    if (object.optInt("success", 0) == 0) {
                        return;
                    }
                    // Each stored value comes from the reply when the key is present. Otherwise it
                    // falls back to what was typed, or, for the user id, to the stored id.
                    myApplication.saveLogin(
                            object.optString("user_id", myApplication.getUserId_2()),
                            object.optString("name", name),
                            object.optString("email", email),
                            object.optString("phone", phone));
                    // Closes only after a successful save; on failure the user can correct the
                    // form and retry.
                    finish();
                } catch (JSONException e) {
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
     * Returns null for a missing or empty "VIDEO_STREAMING_APP" array. It throws when the body is
     * not JSON or the first element is not an object.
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
        // The dialog cannot be dismissed by the user, so the form cannot be changed or saved again
        // until the response arrives.
        pDialog.setCancelable(false);
        pDialog.show();
    }

    private void dismissProgressDialog() {
        // Guarded so a dismiss when the dialog is not showing does nothing.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
