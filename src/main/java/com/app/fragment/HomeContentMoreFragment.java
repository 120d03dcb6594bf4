/*
 * Shows every item of one home section in a grid, fetching page after page from HOME_MORE_URL.
 * onCreateView reads the section id and type from the arguments. It sets up a grid where banner
 * cards fill a whole row, and a scroll listener that requests the next page while the server
 * reports more and no request is running. Each reply is searched for the section with the matching
 * id. Its items are read through lenient key lookups into ItemHomeContent objects and appended to
 * contentList, which both the span lookup and the adapter read. displayData then creates the
 * adapter or refreshes it, and a tap opens a details screen chosen by the item's normalized type.
 */
package com.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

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
import com.app.util.EndlessRecyclerViewScrollListener;
import com.app.util.HttpClientProvider;
import com.app.util.NetworkUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The whole content of one section ("more" on a section row), paged from HOME_MORE_URL.
 */
public class HomeContentMoreFragment extends Fragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private LinearLayout lyt_not_found;
    private HomeContentAdapter adapter;
    private final ArrayList<ItemHomeContent> contentList = new ArrayList<>();
    private EndlessRecyclerViewScrollListener endlessRecyclerViewScrollListener;
    private MyApplication myApplication;
    private String homeId = "";
    private String homeType = "";
    /**
     * The page last requested; it starts at 1 and is rolled back when a later page fails.
     */
    private int pageIndex = 1;
    /**
     * Set from the reply's load_more flag; while false, scrolling to the end fetches nothing.
     */
    private boolean isLoadMore = false;
    /**
     * Set in onStart and cleared in both callbacks, so scrolling fast cannot start a second
     * request for the same page.
     */
    private boolean isRequestRunning = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home_content_more, container, false);
        myApplication = MyApplication.getInstance();
        if (getArguments() != null) {
            homeId = safe(getArguments().getString("Id"));
            homeType = safe(getArguments().getString("Type"));
        }

        recyclerView = rootView.findViewById(R.id.recyclerView);
        progressBar = rootView.findViewById(R.id.progressBar);
        lyt_not_found = rootView.findViewById(R.id.lyt_not_found);

        final int spanCount = getResources().getInteger(R.integer.showColumn);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), spanCount);
        // Banner cards are wide, so they take the whole row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A position outside the list takes the full row instead of throwing.
                if (position < 0 || position >= contentList.size()) return spanCount;
                ItemHomeContent item = contentList.get(position);
                return "banner".equalsIgnoreCase(item.getCardStyle()) ? spanCount : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);
        endlessRecyclerViewScrollListener = new EndlessRecyclerViewScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The page is incremented before the request; onFailure undoes it so the next
                // scroll retries the same page.
                if (isLoadMore && !isRequestRunning) {
                    pageIndex++;
                    getSection();
                }
            }
        };
        recyclerView.addOnScrollListener(endlessRecyclerViewScrollListener);

        // When offline only a toast is shown and nothing is requested; scrolling cannot load
        // anything either, because isLoadMore is still false.
        if (NetworkUtils.isConnected(getActivity())) {
            getSection();
        } else {
            Toast.makeText(getActivity(), getString(R.string.conne_msg1), Toast.LENGTH_SHORT).show();
        }
        return rootView;
    }

    private void getSection() {
        AsyncHttpClient client = HttpClientProvider.newClient();
        RequestParams params = new RequestParams();
        // The base request fields come from serializing an API object. The section id and user id
        // are added, the JSON is Base64-encoded under "data", and the page number travels as a
        // separate plain parameter.
        JsonObject jsObj = (JsonObject) new Gson().toJsonTree(new API());
        jsObj.addProperty("id", homeId);
        // A guest sends an empty user_id.
        jsObj.addProperty("user_id", myApplication.getIsLogin() ? myApplication.getUserId_2() : "");
        params.put("data", API.toBase64(jsObj.toString()));
        params.put("page", pageIndex);

        client.post(Constant.HOME_MORE_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                isRequestRunning = true;
                // The spinner and the empty-state reset apply only to the first page, so loading
                // more pages does not hide the list already shown.
                if (pageIndex == 1) {
                    progressBar.setVisibility(View.VISIBLE);
                    lyt_not_found.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Cleared before the isAdded check so that a reply arriving after the view is gone
                // cannot leave paging locked.
                isRequestRunning = false;
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject mainJson = new JSONObject(new String(responseBody));
                    JSONObject streaming = mainJson.optJSONObject("VIDEO_STREAMING_APP");
                    // A reply without VIDEO_STREAMING_APP, or without a matching section, appends
                    // nothing, but load_more is still read below.
                    JSONObject section = streaming == null ? null : findSection(streaming);
                    if (section != null) {
                        String type = firstNonEmpty(section, "section_type", "home_type", "content_type");
                        String cardStyle = firstNonEmpty(section, "card_style", "image_type");
                        applyItems(firstArray(section, "section_content", "home_content", "items", "content"),
                                TextUtils.isEmpty(type) ? homeType : type, cardStyle);
                    }
                    // The top-level load_more is preferred, then the one inside
                    // VIDEO_STREAMING_APP, then false; for example, {"load_more":true} keeps
                    // paging on.
                    isLoadMore = mainJson.optBoolean("load_more", streaming != null && streaming.optBoolean("load_more", false));
                } catch (Exception e) {
                    e.printStackTrace();
                    // A reply that cannot be parsed stops further paging.
                    isLoadMore = false;
                }
                displayData();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                isRequestRunning = false;
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                // Rolls back to the failed page so it is requested again; page 1 is never rolled
                // back below 1.
                if (pageIndex > 1) {
                    pageIndex--;
                }
                displayData();
            }
        });
    }

    /**
     * The section whose id is the one asked for, among the section arrays of the reply.
     */
    private JSONObject findSection(JSONObject streaming) {
        // Array keys are tried in this order, and the first section with a matching id wins.
        String[] keys = {"page_sections", "sections"};
        for (String key : keys) {
            JSONArray sections = streaming.optJSONArray(key);
            if (sections == null) continue;
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.optJSONObject(i);
                // The id is compared as text; because firstNonEmpty returns "" when no key is
                // present, an empty homeId matches a section with no id keys.
                if (section != null && homeId.equals(firstNonEmpty(section, "section_id", "home_id", "id"))) {
                    return section;
                }
            }
        }
        return null;
    }

    private void applyItems(JSONArray array, String sectionType, String cardStyle) {
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) continue;
            // An explicit type key is normalized; only when none is usable is the type inferred
            // from id keys or the section type.
            String videoType = normalizeType(firstNonEmpty(object, "video_type", "home_type", "content_type"));
            if (TextUtils.isEmpty(videoType)) {
                videoType = inferType(object, sectionType);
            }
            String videoId = firstNonEmpty(object, "video_id", "movie_id", "show_id", "sport_id", "tv_id", "id");
            // Items without any id are skipped, because a details screen could not be opened for
            // them.
            if (TextUtils.isEmpty(videoId)) continue;
            // The card style belongs to the section, so every item in one reply gets the same
            // style.
            boolean banner = "banner".equalsIgnoreCase(cardStyle);

            ItemHomeContent item = new ItemHomeContent();
            item.setVideoId(videoId);
            item.setVideoType(videoType);
            item.setHomeType(videoType);
            // Stored on the item so that getSpanSize gives banner items the full row.
            item.setCardStyle(banner ? "banner" : "poster");
            item.setVideoTitle(firstNonEmpty(object, "video_title", "movie_title", "show_title", "sport_title", "tv_title", "title"));
            // Banners look for wide images first and posters for tall ones; each falls back
            // through the other image keys.
            item.setVideoImage(banner
                    ? firstNonEmpty(object, "video_banner_image", "video_image", "movie_banner", "show_banner", "sport_image", "tv_logo", "video_poster")
                    : firstNonEmpty(object, "video_poster", "movie_poster", "show_poster", "sport_poster", "video_image", "tv_logo"));
            item.setVideoLogo(firstNonEmpty(object, "video_logo", "movie_logo", "show_logo", "tv_logo", "logo_url"));
            item.setVideoBadge(firstNonEmpty(object, "content_rating"));
            item.setVideoMeta(firstNonEmpty(object, "movie_duration", "release_date"));
            // An item is premium only when its access text equals "Paid", ignoring case; a missing
            // key counts as free.
            item.setPremium("Paid".equalsIgnoreCase(firstNonEmpty(object,
                    "video_access", "movie_access", "show_access", "sport_access", "tv_access")));
            contentList.add(item);
        }
    }

    private void displayData() {
        // The not-found view is shown only while nothing at all has loaded; a failed later page
        // keeps the existing list.
        if (contentList.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            lyt_not_found.setVisibility(View.VISIBLE);
            return;
        }
        recyclerView.setVisibility(View.VISIBLE);
        lyt_not_found.setVisibility(View.GONE);
        // The adapter is created once; later pages hand the same, now longer, list to submitData.
        if (adapter == null) {
            adapter = new HomeContentAdapter(getActivity(), contentList, true);
            adapter.setOnItemClickListener(position -> {
                if (position < 0 || position >= contentList.size()) return;
                openDetails(contentList.get(position));
            });
            recyclerView.setAdapter(adapter);
        } else {
            adapter.submitData(contentList);
        }
    }

    private void openDetails(ItemHomeContent item) {
        Class<?> detailsClass;
        // A null type becomes "", and any type not listed falls through to movie details.
        switch (safe(item.getVideoType())) {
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
        Intent intent = new Intent(requireActivity(), detailsClass);
        intent.putExtra("Id", item.getVideoId());
        intent.putExtra("pref_image", item.getVideoImage());
        intent.putExtra("pref_logo", item.getVideoLogo());
        startActivity(intent);
    }

    private String normalizeType(String type) {
        // Substrings are tested in this order, so "tv_series" becomes Shows (it matches "serie"
        // before "tv") and "sports_live" becomes Sports; any other non-empty text becomes Movie.
        String value = safe(type).trim().toLowerCase();
        if (value.isEmpty()) return "";
        if (value.contains("sport")) return "Sports";
        if (value.contains("show") || value.contains("serie")) return "Shows";
        if (value.contains("tv") || value.contains("live") || value.contains("channel")) return "LiveTV";
        return "Movie";
    }

    private String inferType(JSONObject object, String sectionType) {
        // Id keys are checked in this order, so an object with both show_id and movie_id is
        // treated as a show. Only when none is present does the section type decide, with Movie as
        // the last default.
        if (object.has("show_id")) return "Shows";
        if (object.has("movie_id")) return "Movie";
        if (object.has("sport_id")) return "Sports";
        if (object.has("tv_id")) return "LiveTV";
        String type = normalizeType(sectionType);
        return TextUtils.isEmpty(type) ? "Movie" : type;
    }

    /**
     * Returns the first key whose value is an array, or null so that applyItems adds nothing.
     */
    private JSONArray firstArray(JSONObject object, String... keys) {
        for (String key : keys) {
            JSONArray array = object.optJSONArray(key);
            if (array != null) return array;
        }
        return null;
    }

    /**
     * Values are trimmed, and the text "null" in any case counts as missing. optString turns
     * numbers into text, so {"id": 42} yields "42".
     */
    private String firstNonEmpty(JSONObject object, String... keys) {
        for (String key : keys) {
            String value = object.optString(key, "").trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) return value;
        }
        return "";
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }
}
