/*
 * Shows the account tab as a single profile card in a RecyclerView, with buttons chosen by sign-in
 * state. onCreateView creates the adapter and buttons that onResume relies on. onResume re-reads
 * sign-in state every time the tab shows. A guest gets a placeholder card and only the sign-in
 * button. A signed-in user first sees a card built from values the app already holds. loadProfile
 * then posts to PROFILE_URL and, on a successful reply, replaces that card with the server's name,
 * email, plan badge and image.
 */
package com.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.adapter.ProfileCardAdapter;
import com.app.item.ProfileCardItem;
import com.app.truefutv.DashboardActivity;
import com.app.truefutv.EditProfileActivity;
import com.app.truefutv.MyApplication;
import com.app.truefutv.R;
import com.app.truefutv.SignInActivity;
import com.app.util.API;
import com.app.util.Constant;
import com.app.util.NetworkUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;

/**
 * The account tab: the signed-in user's card with links to the dashboard and the profile editor,
 * or a sign-in link for a guest.
 */
public class MyAccountFragment extends Fragment {

    private MyApplication myApplication;
    private ProfileCardAdapter adapter;
    private View btnDashboard;
    private View btnEditProfile;
    private View btnSignIn;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_my_account, container, false);
        myApplication = MyApplication.getInstance();

        RecyclerView rvProfileCard = root.findViewById(R.id.rvProfileCard);
        rvProfileCard.setLayoutManager(new LinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false));
        adapter = new ProfileCardAdapter();
        rvProfileCard.setAdapter(adapter);

        btnDashboard = root.findViewById(R.id.btnDashboard);
        btnEditProfile = root.findViewById(R.id.btnEditProfile);
        btnSignIn = root.findViewById(R.id.btnSignIn);
        btnDashboard.setOnClickListener(v -> startActivity(new Intent(requireActivity(), DashboardActivity.class)));
        btnEditProfile.setOnClickListener(v -> startActivity(new Intent(requireActivity(), EditProfileActivity.class)));
        btnSignIn.setOnClickListener(v -> startActivity(new Intent(requireActivity(), SignInActivity.class)));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so signing in or out on another screen updates the tab on
        // return.
        boolean loggedIn = myApplication.getIsLogin();
        btnDashboard.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        btnEditProfile.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        btnSignIn.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        if (!loggedIn) {
            showCard(getString(R.string.account_guest), getString(R.string.account_guest_meta), "", "");
            return;
        }
        // The card is filled at once from locally held values, so it is not blank while the
        // request runs; no image is shown until the server reply arrives.
        showCard(myApplication.getUserName(), myApplication.getUserEmail(), planBadge(myApplication.hasActivePlan()), "");
        loadProfile();
    }

    private void showCard(String name, String meta, String badge, String imageUrl) {
        // Replaces the whole list with exactly one card.
        adapter.submit(Collections.singletonList(new ProfileCardItem(name, meta, badge, imageUrl)));
    }

    private String planBadge(boolean hasPlan) {
        return getString(hasPlan ? R.string.account_badge_premium : R.string.account_badge_free);
    }

    private void loadProfile() {
        // When offline the locally built card simply stays.
        if (!NetworkUtils.isConnected(requireActivity())) {
            return;
        }
        // A new client is created for each call, and the request is never cancelled; the isAdded
        // check in onSuccess guards the view instead.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        JsonObject jsonObject = (JsonObject) new Gson().toJsonTree(new API());
        jsonObject.addProperty("user_id", myApplication.getUserId_2());
        params.put("data", API.toBase64(jsonObject.toString()));

        client.post(Constant.PROFILE_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (!isAdded()) {
                    return;
                }
                try {
                    JSONArray jsonArray = new JSONObject(new String(responseBody)).optJSONArray("VIDEO_STREAMING_APP");
                    JSONObject object = jsonArray == null || jsonArray.length() == 0 ? null : jsonArray.getJSONObject(0);
                    // A missing or empty array, or a success value of 0 or absent, leaves the
                    // locally built card as it is.
                    if (object == null || object.optInt("success", 0) == 0) {
                        return;
                    }
                    // The premium badge shows if either the server or the local state reports a
                    // plan, so a server "false" does not hide a plan held locally.
                    boolean hasPlan = object.optBoolean("user_plan_status", false) || myApplication.hasActivePlan();
                    showCard(object.optString("name", ""), object.optString("email", ""), planBadge(hasPlan),
                            object.optString("user_image", ""));
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }
}
