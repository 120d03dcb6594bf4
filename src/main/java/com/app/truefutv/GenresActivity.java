/*
 * Shows a list of genres that the user can open as either movies or series. On create it first
 * shows any cached genre payload. If the device is online it then posts a request to the genre
 * endpoint, and a response that parses into genres replaces the list and is saved back to the
 * cache. The parser accepts several JSON layouts and merges the genres it finds. Tapping a genre
 * goes through the interstitial ad flow and then starts GenreCatalogActivity with the chosen
 * content type, the numeric id and the name.
 */
package com.app.truefutv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.adapter.GenreMenuAdapter;
import com.app.item.ItemGenre;
import com.app.util.API;
import com.app.util.Constant;
import com.app.util.HttpClientProvider;
import com.app.util.IsRTL;
import com.app.util.NetworkUtils;
import com.app.util.PopUpAds;
import com.app.util.StatusBarUtil;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GenresActivity extends BaseActivity {

    private static final String CONTENT_MOVIES = "movies";
    private static final String CONTENT_SERIES = "series";

    /**
     * One client is used for every request, so the cancelAllRequests calls in onStop and onDestroy
     * reach any request still in flight.
     */
    private final AsyncHttpClient client = HttpClientProvider.newClient();
    /**
     * The adapter receives this list when it is built, and applyGenrePayload refills it in place.
     * Whether it is empty decides between keeping the old list and showing the empty state.
     */
    private final ArrayList<ItemGenre> genreItems = new ArrayList<>();

    private MyApplication myApplication;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private LinearLayout lytNotFound;
    private TextView tvNoGenresMessage;
    private MaterialButton btnGenresMovies;
    private MaterialButton btnGenresSeries;
    private GenreMenuAdapter adapter;
    /**
     * Set in onStart and cleared in onSuccess or onFailure, so fetchGenres returns early while a
     * request is pending.
     */
    private boolean isLoading;
    /**
     * Holds only CONTENT_MOVIES or CONTENT_SERIES and is sent as the content_type extra.
     */
    private String selectedContentType = CONTENT_MOVIES;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBarUtil.setStatusBarGradiant(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genres);
        IsRTL.ifSupported(this);

        myApplication = MyApplication.getInstance();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.menu_genres));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        recyclerView = findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.progressBar);
        lytNotFound = findViewById(R.id.lyt_not_found);
        tvNoGenresMessage = findViewById(R.id.tvNoGenresMessage);
        btnGenresMovies = findViewById(R.id.btnGenresMovies);
        btnGenresSeries = findViewById(R.id.btnGenresSeries);

        // Must run before the cached payload is applied, because applyGenrePayload calls
        // adapter.setItems.
        setupRecycler();
        setupContentTypeToggle();

        // The cached list is shown at once so the screen works offline, and the network fetch
        // below refreshes it.
        String cachedPayload = myApplication.getGenresPayload();
        if (!TextUtils.isEmpty(cachedPayload)) {
            applyGenrePayload(cachedPayload);
        }

        if (NetworkUtils.isConnected(this)) {
            fetchGenres();
        } else if (genreItems.isEmpty()) {
            showEmptyState(getString(R.string.conne_msg1));
        }
    }

    private void setupRecycler() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setItemViewCacheSize(12);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setInitialPrefetchItemCount(8);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new GenreMenuAdapter(this, genreItems);
        recyclerView.setAdapter(adapter);
        // The click waits for PopUpAds to finish with the tapped position. Its callback ignores
        // nextPosition and opens the clicked genre.
        adapter.setOnGenreClickListener((genre, position) ->
                PopUpAds.showInterstitialAds(this, position, nextPosition -> openGenreContent(genre)));
    }

    private void setupContentTypeToggle() {
        if (btnGenresMovies != null) {
            btnGenresMovies.setOnClickListener(view -> switchContentType(CONTENT_MOVIES));
        }
        if (btnGenresSeries != null) {
            btnGenresSeries.setOnClickListener(view -> switchContentType(CONTENT_SERIES));
        }
        // Sets the default to movies and syncs the checked state of both buttons.
        switchContentType(CONTENT_MOVIES);
    }

    private void switchContentType(String contentType) {
        // Any value other than "series", in any case, maps to movies. For example, "Series"
        // becomes series, while "tv" or null becomes movies.
        selectedContentType = CONTENT_SERIES.equalsIgnoreCase(contentType) ? CONTENT_SERIES : CONTENT_MOVIES;
        if (btnGenresMovies != null) {
            btnGenresMovies.setChecked(CONTENT_MOVIES.equals(selectedContentType));
        }
        if (btnGenresSeries != null) {
            btnGenresSeries.setChecked(CONTENT_SERIES.equals(selectedContentType));
        }
    }

    private void fetchGenres() {
        if (isLoading) {
            return;
        }

        RequestParams requestParams = new RequestParams();
        // The request body is the API object serialised by Gson, plus user_id, which is an empty
        // string when not logged in. The whole JSON is Base64-encoded into the "data" parameter.
        JsonObject jsonObject = new Gson().toJsonTree(new API()).getAsJsonObject();
        jsonObject.addProperty("user_id", myApplication != null && myApplication.getIsLogin() ? myApplication.getUserId_2() : "");
        requestParams.put("data", API.toBase64(jsonObject.toString()));

        client.post(Constant.GENRE_URL, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                isLoading = true;
                // The spinner replaces the list only when there is nothing to show, so a refresh
                // over a cached list leaves the list visible.
                if (genreItems.isEmpty()) {
                    progressBar.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    lytNotFound.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                isLoading = false;
                progressBar.setVisibility(View.GONE);

                // A null body becomes an empty string, which parses to no genres.
                String response = responseBody == null ? "" : new String(responseBody, StandardCharsets.UTF_8);
                boolean parsed = applyGenrePayload(response);
                // Only a response that yields at least one genre is cached. A bad response leaves
                // both the stored cache and any list on screen unchanged.
                if (parsed) {
                    myApplication.saveGenresPayload(response);
                } else if (genreItems.isEmpty()) {
                    showEmptyState(getString(R.string.genres_empty));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                isLoading = false;
                progressBar.setVisibility(View.GONE);
                // On failure, an existing list stays visible and the error shows only as a toast.
                if (!genreItems.isEmpty()) {
                    recyclerView.setVisibility(View.VISIBLE);
                    lytNotFound.setVisibility(View.GONE);
                    Toast.makeText(GenresActivity.this, getString(R.string.conne_msg1), Toast.LENGTH_SHORT).show();
                } else {
                    showEmptyState(getString(R.string.conne_msg1));
                }
            }
        });
    }

    /**
     * Returns false, with the current list untouched, when nothing usable was parsed.
     */
    private boolean applyGenrePayload(String response) {
        ArrayList<ItemGenre> parsedGenres = parseGenreList(response);
        if (parsedGenres.isEmpty()) {
            return false;
        }

        genreItems.clear();
        genreItems.addAll(parsedGenres);
        // The ad flag is worked out again on every apply, so it reflects the current ad settings.
        adapter.setItems(genreItems, shouldShowInlineAds());
        recyclerView.setVisibility(View.VISIBLE);
        lytNotFound.setVisibility(View.GONE);
        return true;
    }

    // Accepts several response layouts and merges every genre found, de-duplicated by key.
    private ArrayList<ItemGenre> parseGenreList(String response) {
        ArrayList<ItemGenre> parsed = new ArrayList<>();
        if (TextUtils.isEmpty(response)) {
            return parsed;
        }

        try {
            // A root that is not a JSON object, such as a top-level array, throws here. Since
            // values are copied only at the end, any exception yields an empty list.
            JSONObject root = new JSONObject(response);
            // LinkedHashMap keeps first-seen order. A later genre with the same key replaces the
            // stored object but keeps its position: if key "5" appears in
            // VIDEO_STREAMING_APP.genre and again in root.genre, the second object wins but stays
            // first.
            Map<String, ItemGenre> genreMap = new LinkedHashMap<>();

            collectGenresFromNode(genreMap, root.optJSONObject("VIDEO_STREAMING_APP"));
            // The root is also checked as a node, so a root with its own genre_name or name
            // becomes a genre entry.
            collectGenresFromNode(genreMap, root);
            collectGenresFromArray(genreMap, root.optJSONArray("VIDEO_STREAMING_APP"));
            collectGenresFromArray(genreMap, root.optJSONArray("genre"));
            collectGenresFromArray(genreMap, root.optJSONArray("genres"));
            collectGenresFromArray(genreMap, root.optJSONArray("genre_list"));
            collectGenresFromArray(genreMap, root.optJSONArray("data"));
            collectGenresFromArray(genreMap, root.optJSONArray("items"));

            parsed.addAll(genreMap.values());
        } catch (Exception ignored) {
        }

        return parsed;
    }

    private void collectGenresFromNode(Map<String, ItemGenre> genreMap, JSONObject node) {
        if (node == null) {
            return;
        }
        collectGenresFromArray(genreMap, node.optJSONArray("genre"));
        collectGenresFromArray(genreMap, node.optJSONArray("genres"));
        collectGenresFromArray(genreMap, node.optJSONArray("genre_list"));
        collectGenresFromArray(genreMap, node.optJSONArray("data"));
        collectGenresFromArray(genreMap, node.optJSONArray("items"));

        // The node object itself is tried as a genre after its arrays. A wrapper with a "name" or
        // "title" field is therefore added too.
        ItemGenre genre = parseGenreObject(node);
        if (genre != null) {
            genreMap.put(buildGenreKey(genre), genre);
        }
    }

    private void collectGenresFromArray(Map<String, ItemGenre> genreMap, JSONArray array) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            // Elements that are not objects give null and are skipped.
            ItemGenre genre = parseGenreObject(array.optJSONObject(i));
            if (genre != null) {
                genreMap.put(buildGenreKey(genre), genre);
            }
        }
    }

    private ItemGenre parseGenreObject(JSONObject object) {
        if (object == null) {
            return null;
        }

        // Keys are tried in order, and the first non-empty value other than "null" wins.
        String genreId = firstAvailable(object, "genre_id", "id", "genreid", "category_id");
        String genreName = firstAvailable(object, "genre_name", "name", "title", "category_name");
        // A name is required and an id is optional.
        if (TextUtils.isEmpty(genreName)) {
            return null;
        }

        ItemGenre itemGenre = new ItemGenre();
        // A missing id is stored as "0". buildGenreKey treats that as no id, and openGenreContent
        // refuses to open it.
        itemGenre.setGenreId(TextUtils.isEmpty(genreId) ? "0" : genreId);
        itemGenre.setGenreName(genreName);
        itemGenre.setGenreImage(firstAvailable(object, "genre_image", "genre_poster", "image", "image_url", "genre_image"));
        return itemGenre;
    }

    // Uses the id when present, otherwise the lower-cased name.
    private String buildGenreKey(ItemGenre genre) {
        // For example, id "12" gives key "12", while id "0" with name " Drama " gives "drama". A
        // genre with id 3 and another with no id but the same name are both kept.
        if (!TextUtils.isEmpty(genre.getGenreId()) && !"0".equals(genre.getGenreId())) {
            return genre.getGenreId().trim();
        }
        return genre.getGenreName().trim().toLowerCase();
    }

    private String firstAvailable(JSONObject object, String... keys) {
        for (String key : keys) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            // optString turns non-string values such as a numeric 12 into "12". A JSON null comes
            // back as the text "null", which the next check rejects.
            String value = object.optString(key, "").trim();
            if (!TextUtils.isEmpty(value) && !"null".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return "";
    }

    private void openGenreContent(ItemGenre genre) {
        if (genre == null || TextUtils.isEmpty(genre.getGenreName())) {
            return;
        }

        // The id must parse as a positive int. "12" opens id 12, while "0", "-1" or "abc" only
        // shows the no-item toast.
        int genreId = parseGenreId(genre.getGenreId());
        if (genreId <= 0) {
            Toast.makeText(this, getString(R.string.no_item_found), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, GenreCatalogActivity.class);
        intent.putExtra("content_type", selectedContentType);
        intent.putExtra("genre_id", genreId);
        intent.putExtra("title", genre.getGenreName());
        startActivity(intent);
    }

    private int parseGenreId(String rawValue) {
        if (TextUtils.isEmpty(rawValue)) {
            return 0;
        }
        try {
            return Integer.parseInt(rawValue.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    private boolean shouldShowInlineAds() {
        // Inline ads need both the application's ad setting and the global banner flag.
        return myApplication != null && myApplication.shouldShowAds() && Constant.isBanner;
    }

    private void showEmptyState(String message) {
        recyclerView.setVisibility(View.GONE);
        lytNotFound.setVisibility(View.VISIBLE);
        // A null or empty message keeps whatever text the view already shows.
        if (tvNoGenresMessage != null && !TextUtils.isEmpty(message)) {
            tvNoGenresMessage.setText(message);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // With the true argument, requests already running may be interrupted. Their handlers then
        // do not clear isLoading, which onRestart relies on.
        client.cancelAllRequests(true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A request cancelled in onStop leaves isLoading set, so it is sent again here.
        if (isLoading) {
            isLoading = false;
            fetchGenres();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels before super.onDestroy so no handler updates views of a destroyed activity.
        client.cancelAllRequests(true);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
