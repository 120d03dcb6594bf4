/*
 * Shows the signed-in user's saved titles in a three-column grid, loading them from WATCHLIST_URL
 * on every onResume. loadWatchList first checks sign-in and network and shows a message through
 * showMessage when either is missing. A reply is parsed into mListItem, and displayData either
 * shows the grid or an empty message. All requests go through one shared client, which
 * onDestroyView cancels so that callbacks do not reach views that are gone. Tapping a card opens a
 * details screen chosen by the item's type.
 */
package com.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.adapter.HomeContentAdapter;
import com.app.item.ItemHomeContent;
import com.app.truefutv.MovieDetailsActivity;
import com.app.truefutv.MyApplication;
import com.app.truefutv.R;
import com.app.truefutv.ShowDetailsActivity;
import com.app.truefutv.SportDetailsActivity;
import com.app.truefutv.TVDetailsActivity;
import com.app.util.API;
import com.app.util.Constant;
import com.app.util.HttpClientProvider;
import com.app.util.NetworkUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The watch-list tab: the signed-in user's saved titles, loaded again each time the tab shows so
 * changes made on a details screen appear on return.
 */
public class WatchListFragment extends Fragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private LinearLayout lytNotFound;
    private TextView tvNotFound;
    private MyApplication myApplication;
    private final ArrayList<ItemHomeContent> mListItem = new ArrayList<>();
    /**
     * One client for the fragment's lifetime, so that onDestroyView can cancel exactly the
     * requests this tab started.
     */
    private final AsyncHttpClient client = HttpClientProvider.newClient();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_watch_list, container, false);
        myApplication = MyApplication.getInstance();
        recyclerView = rootView.findViewById(R.id.recyclerView);
        progressBar = rootView.findViewById(R.id.progressBar);
        lytNotFound = rootView.findViewById(R.id.lyt_not_found);
        tvNotFound = rootView.findViewById(R.id.tvNotFound);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadWatchList();
    }

    @Override
    public void onDestroyView() {
        // Cancels this client's requests before the views are released, so their callbacks do not
        // run against a torn-down layout.
        client.cancelAllRequests(true);
        super.onDestroyView();
    }

    private void loadWatchList() {
        // The sign-in check comes first, so a guest sees the sign-in message even when offline.
        if (!myApplication.getIsLogin()) {
            showMessage(getString(R.string.login_first_watch_list));
            return;
        }
        if (!NetworkUtils.isConnected(getActivity())) {
            showMessage(getString(R.string.conne_msg1));
            return;
        }
        RequestParams params = new RequestParams();
        JsonObject json = (JsonObject) new Gson().toJsonTree(new API());
        json.addProperty("user_id", myApplication.getUserId_2());
        params.put("data", API.toBase64(json.toString()));

        client.post(Constant.WATCHLIST_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // Runs on every load, hiding any earlier message while the spinner shows.
                progressBar.setVisibility(View.VISIBLE);
                lytNotFound.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (!isAdded()) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                // Cleared before parsing, so a reload replaces the list instead of appending to
                // it, and a parse error leaves it empty.
                mListItem.clear();
                try {
                    JSONObject root = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
                    // getJSONArray throws when the key is missing or is not an array; the catch
                    // then leaves the list empty, so the empty message is shown.
                    JSONArray items = root.getJSONArray("VIDEO_STREAMING_APP");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject object = items.getJSONObject(i);
                        // An entry carrying a status key is not turned into a card.
                        if (object.has("status")) {
                            continue;
                        }
                        ItemHomeContent item = new ItemHomeContent();
                        String type = object.optString("post_type");
                        item.setVideoId(object.optString("post_id"));
                        item.setVideoType(type);
                        item.setHomeType(type);
                        item.setVideoTitle(object.optString("post_title"));
                        item.setVideoImage(object.optString("post_image"));
                        item.setCardStyle("poster");
                        // A title is premium only when post_access equals "Paid", ignoring case.
                        item.setPremium("Paid".equalsIgnoreCase(object.optString("post_access")));
                        mListItem.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                displayData();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (!isAdded()) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                // showMessage also clears the list and detaches the adapter, so no old cards stay
                // visible behind the message.
                showMessage(getString(R.string.conne_msg1));
            }
        });
    }

    private void displayData() {
        if (mListItem.isEmpty()) {
            showMessage(getString(R.string.watch_list_empty));
            return;
        }
        lytNotFound.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // A fresh adapter is built on every successful load, holding the same list object that was
        // just refilled.
        HomeContentAdapter adapter = new HomeContentAdapter(getActivity(), mListItem, true);
        adapter.setOnItemClickListener(position -> {
            if (position >= 0 && position < mListItem.size()) {
                openDetails(mListItem.get(position));
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void showMessage(String message) {
        // Emptying the list and removing the adapter keeps stale items from showing or being
        // tapped while the message is visible.
        mListItem.clear();
        recyclerView.setAdapter(null);
        recyclerView.setVisibility(View.GONE);
        tvNotFound.setText(message);
        lytNotFound.setVisibility(View.VISIBLE);
    }

    private void openDetails(ItemHomeContent item) {
        Class<?> detailsClass;
        // Types are matched exactly as the server sends them; any other value opens movie details.
        switch (item.getVideoType()) {
            case "Shows":
                detailsClass = ShowDetailsActivity.class;
                break;
            case "Sports":
                detailsClass = SportDetailsActivity.class;
                break;
            case "LiveTV":
                detailsClass = TVDetailsActivity.class;
                break;
            default:
                detailsClass = MovieDetailsActivity.class;
                break;
        }
        Intent intent = new Intent(getActivity(), detailsClass);
        intent.putExtra("Id", item.getVideoId());
        intent.putExtra("pref_image", item.getVideoImage());
        startActivity(intent);
    }
}
