/*
 * Shows one genre's movies or series as a paged two-column grid, with the genre, title and content
 * type taken from intent extras. onCreate sets up the grid and its endless-scroll listener, then
 * loadPage posts the page request to the movie or show endpoint. Each reply is parsed into
 * movieItems or showItems through firstAvailable, and bindMovies or bindShows then attach or
 * refresh an adapter. In auto mode the screen starts as movies, and if the first page is empty it
 * switches to series once and reloads. pageIndex, totalRecords and isLoading are shared by the
 * scroll listener, the HTTP callbacks and the lifecycle methods.
 */
package com.app.truefutv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.adapter.MovieAdapter;
import com.app.adapter.ShowAdapter;
import com.app.item.ItemMovie;
import com.app.item.ItemShow;
import com.app.util.API;
import com.app.util.Constant;
import com.app.util.EndlessRecyclerViewScrollListener;
import com.app.util.HttpClientProvider;
import com.app.util.IsRTL;
import com.app.util.StatusBarUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GenreCatalogActivity extends BaseActivity {

    /**
     * Keys for the intent extras read in onCreate; callers put the content type, genre id and
     * toolbar title under these.
     */
    public static final String EXTRA_CONTENT_TYPE = "content_type";
    public static final String EXTRA_GENRE_ID = "genre_id";
    public static final String EXTRA_TITLE = "title";
    private static final String CONTENT_SERIES = "series";
    private static final String CONTENT_MOVIES = "movies";
    /**
     * Auto starts as a movie request and may switch contentType to series after an empty first
     * page.
     */
    private static final String CONTENT_AUTO = "auto";

    /**
     * Final lists that are only cleared and appended, never reassigned; the adapters are built
     * over them and refreshed with notifyDataSetChanged.
     */
    private final ArrayList<ItemMovie> movieItems = new ArrayList<>();
    private final ArrayList<ItemShow> showItems = new ArrayList<>();
    private final AsyncHttpClient client = HttpClientProvider.newClient();

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private LinearLayout lytNotFound;
    private MovieAdapter movieAdapter;
    private ShowAdapter showAdapter;
    private GridLayoutManager gridLayoutManager;
    private EndlessRecyclerViewScrollListener scrollListener;

    /**
     * Always one of the three content constants after normalizeContentType; the series fallback is
     * the only place it changes after onCreate.
     */
    private String contentType = CONTENT_MOVIES;
    private int genreId = 0;
    /**
     * One-based page sent with each request; onLoadMore raises it before loading and onFailure
     * lowers it again.
     */
    private int pageIndex = 1;
    /**
     * Server-reported total for the genre, compared with the loaded count by hasMorePages; 0 until
     * the first successful reply.
     */
    private int totalRecords = 0;
    private boolean isLoading = false;
    /**
     * Limits the auto-mode series fallback to one try; a reset load clears it.
     */
    private boolean autoFallbackAttempted = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its inflation interceptors apply to this
        // activity's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBarUtil.setStatusBarGradiant(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genre_catalog);
        IsRTL.ifSupported(this);

        // A missing or unknown value yields movies, because normalizeContentType falls back to
        // that.
        contentType = normalizeContentType(getIntent().getStringExtra(EXTRA_CONTENT_TYPE));
        // A missing extra gives 0, which the check below treats as no genre.
        genreId = getIntent().getIntExtra(EXTRA_GENRE_ID, 0);
        String title = getIntent().getStringExtra(EXTRA_TITLE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // A null or empty title falls back to the default genre title string.
        toolbar.setTitle(TextUtils.isEmpty(title) ? getString(R.string.genre_shortcut_default_title) : title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        recyclerView = findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.progressBar);
        lytNotFound = findViewById(R.id.lyt_not_found);

        setupRecycler();
        // Without a valid genre id no request is sent and only the not-found layout shows; the
        // grid is already set up but has no adapter.
        if (genreId <= 0) {
            lytNotFound.setVisibility(View.VISIBLE);
            return;
        }
        loadPage(true);
    }

    private void setupRecycler() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);
        recyclerView.setClipToPadding(false);
        recyclerView.setItemViewCacheSize(10);

        // Two columns; the span lookup below lets full-width rows take both.
        gridLayoutManager = new GridLayoutManager(this, 2);
        gridLayoutManager.setInitialPrefetchItemCount(8);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Before an adapter is attached every position spans the whole row.
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter == null) {
                    return 2;
                }
                // View type 0 spans the full row; content items take one column
                return adapter.getItemViewType(position) == 0 ? 2 : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);

        scrollListener = new EndlessRecyclerViewScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Nothing is requested while a page is in flight or once every record is loaded;
                // the adapter's extra row is hidden instead.
                if (isLoading || !hasMorePages()) {
                    hideFooter();
                    return;
                }
                // Advanced before the request so loadPage sends the next page; if that page fails,
                // onFailure steps back, for example from 3 to 2, so the next scroll asks for 3
                // again.
                pageIndex++;
                loadPage(false);
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
    }

    private void loadPage(final boolean reset) {
        // Only one request runs at a time. isLoading is set in onStart and cleared in both result
        // callbacks, or in onRestart for a request that onStop cancelled.
        if (isLoading) {
            return;
        }

        // A reset starts over from page 1 and clears items, totals, the fallback flag and the
        // scroll listener's own paging state.
        if (reset) {
            pageIndex = 1;
            totalRecords = 0;
            autoFallbackAttempted = false;
            movieItems.clear();
            showItems.clear();
            if (scrollListener != null) {
                scrollListener.resetState();
            }
        }

        RequestParams params = new RequestParams();
        // The request body is the serialized API object plus genre_id, sent base64-encoded as
        // data, with the page number as a separate parameter.
        JsonObject json = (JsonObject) new Gson().toJsonTree(new API());
        json.addProperty("genre_id", genreId);
        params.put("data", API.toBase64(json.toString()));
        params.put("page", pageIndex);

        // Chosen per call from contentType, so a request made after the series fallback goes to
        // the show endpoint.
        String endpoint = resolveEndpoint();
        client.post(endpoint, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                isLoading = true;
                // Only the first page hides the grid behind the progress bar; later pages load
                // while the current items stay visible.
                if (pageIndex == 1) {
                    progressBar.setVisibility(View.VISIBLE);
                    lytNotFound.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Cleared first so a loadPage call started from this callback, such as the series
                // fallback, is not ignored by its isLoading guard.
                isLoading = false;
                progressBar.setVisibility(View.GONE);
                try {
                    // A null body becomes an empty string, which JSONObject rejects, so it ends in
                    // the catch branch below.
                    String json = responseBody == null ? "" : new String(responseBody, StandardCharsets.UTF_8);
                    JSONObject jsonObject = new JSONObject(json);
                    // A missing total counts as 0, which makes hasMorePages false and stops
                    // further paging.
                    totalRecords = jsonObject.optInt("total_records", 0);
                    JSONArray contentArray = jsonObject.optJSONArray("VIDEO_STREAMING_APP");
                    if (contentArray == null) {
                        contentArray = new JSONArray();
                    }

                    if (isSeriesMode()) {
                        appendShows(contentArray);
                        bindShows();
                    } else {
                        // Taken before appending: the page counts as empty only when the array has
                        // no entries and the total is not positive.
                        boolean noMovieResults = contentArray.length() == 0 && totalRecords <= 0;
                        appendMovies(contentArray);

                        // The check runs before bindMovies, so an empty first page in auto mode
                        // never shows the movie empty state before switching.
                        if (shouldAutoFallbackToSeries(noMovieResults)) {
                            switchToSeriesFallback();
                            return;
                        }

                        bindMovies();
                    }
                } catch (Exception e) {
                    // An unreadable reply counts as empty for the auto fallback; otherwise
                    // whatever is already loaded is bound, which shows the empty state if nothing
                    // is.
                    if (shouldAutoFallbackToSeries(true)) {
                        switchToSeriesFallback();
                        return;
                    }
                    if (isSeriesMode()) {
                        bindShows();
                    } else {
                        bindMovies();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                isLoading = false;
                // Page 1 is never lowered; later pages step back so the failed page can be asked
                // for again.
                if (pageIndex > 1) {
                    pageIndex--;
                }
                progressBar.setVisibility(View.GONE);
                if (isSeriesMode()) {
                    if (showItems.isEmpty()) {
                        showEmptyState();
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        lytNotFound.setVisibility(View.GONE);
                        // Items already shown stay visible and the failure only raises a short
                        // message.
                        Toast.makeText(GenreCatalogActivity.this, getString(R.string.conne_msg1), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A failed first movie request in auto mode with nothing loaded also leads to
                    // the series fallback.
                    if (shouldAutoFallbackToSeries(movieItems.isEmpty())) {
                        switchToSeriesFallback();
                        return;
                    }
                    if (movieItems.isEmpty()) {
                        showEmptyState();
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        lytNotFound.setVisibility(View.GONE);
                        Toast.makeText(GenreCatalogActivity.this, getString(R.string.conne_msg1), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Each entry becomes an ItemMovie using the first usable value among the listed keys; entries
     * that are not objects or have no id are dropped.
     */
    private void appendMovies(JSONArray contentArray) {
        for (int index = 0; index < contentArray.length(); index++) {
            JSONObject itemObject = contentArray.optJSONObject(index);
            if (itemObject == null) {
                continue;
            }

            ItemMovie itemMovie = new ItemMovie();
            itemMovie.setMovieId(firstAvailable(itemObject, "movie_id", "id", "video_id"));
            itemMovie.setMovieName(firstAvailable(itemObject, "movie_title", "title", "video_title"));
            itemMovie.setMovieImage(firstAvailable(itemObject, "movie_poster", "movie_poster", "movie_image", "movie_image", "video_poster", "video_image"));
            itemMovie.setMovieDuration(firstAvailable(itemObject, "movie_duration", "duration", "runtime"));
            // Premium only when the access value is Paid in any letter case; a missing value gives
            // an empty string and so false.
            itemMovie.setPremium("Paid".equalsIgnoreCase(firstAvailable(itemObject, "movie_access", "video_access")));
            if (!TextUtils.isEmpty(itemMovie.getMovieId())) {
                movieItems.add(itemMovie);
            }
        }
    }

    /**
     * Same parsing as appendMovies, with show keys and the extra series_access key for the premium
     * flag.
     */
    private void appendShows(JSONArray contentArray) {
        for (int index = 0; index < contentArray.length(); index++) {
            JSONObject itemObject = contentArray.optJSONObject(index);
            if (itemObject == null) {
                continue;
            }

            ItemShow itemShow = new ItemShow();
            itemShow.setShowId(firstAvailable(itemObject, "show_id", "id", "video_id"));
            itemShow.setShowName(firstAvailable(itemObject, "show_title", "title", "video_title"));
            itemShow.setShowImage(firstAvailable(itemObject, "show_poster", "show_poster", "show_image", "video_poster", "video_image"));
            itemShow.setPremium("Paid".equalsIgnoreCase(firstAvailable(itemObject, "show_access", "series_access", "video_access")));
            if (!TextUtils.isEmpty(itemShow.getShowId())) {
                showItems.add(itemShow);
            }
        }
    }

    /**
     * The adapter is created and attached on the first bind only; later pages just refresh it over
     * the same growing list.
     */
    private void bindMovies() {
        if (movieItems.isEmpty()) {
            showEmptyState();
            return;
        }

        recyclerView.setVisibility(View.VISIBLE);
        lytNotFound.setVisibility(View.GONE);

        if (movieAdapter == null) {
            movieAdapter = new MovieAdapter(this, movieItems);
            recyclerView.setAdapter(movieAdapter);
            movieAdapter.setOnItemClickListener(position -> {
                // Positions outside the current list are ignored, so a click reported after the
                // list changes cannot index out of range.
                if (position < 0 || position >= movieItems.size()) {
                    return;
                }
                Intent intent = new Intent(GenreCatalogActivity.this, MovieDetailsActivity.class);
                intent.putExtra("Id", movieItems.get(position).getMovieId());
                startActivity(intent);
            });
        } else {
            movieAdapter.notifyDataSetChanged();
        }

        hideFooterIfComplete();
    }

    private void bindShows() {
        if (showItems.isEmpty()) {
            showEmptyState();
            return;
        }

        recyclerView.setVisibility(View.VISIBLE);
        lytNotFound.setVisibility(View.GONE);

        if (showAdapter == null) {
            showAdapter = new ShowAdapter(this, showItems);
            recyclerView.setAdapter(showAdapter);
            showAdapter.setOnItemClickListener(position -> {
                if (position < 0 || position >= showItems.size()) {
                    return;
                }
                Intent intent = new Intent(GenreCatalogActivity.this, ShowDetailsActivity.class);
                intent.putExtra("Id", showItems.get(position).getShowId());
                startActivity(intent);
            });
        } else {
            showAdapter.notifyDataSetChanged();
        }

        hideFooterIfComplete();
    }

    /**
     * Called after each bind so the adapter's extra row goes once the last page is in.
     */
    private void hideFooterIfComplete() {
        if (!hasMorePages()) {
            hideFooter();
        }
    }

    private void hideFooter() {
        if (isSeriesMode()) {
            if (showAdapter != null) {
                showAdapter.hideHeader();
            }
        } else if (movieAdapter != null) {
            movieAdapter.hideHeader();
        }
    }

    /**
     * For example, with totalRecords 25 it is true at 20 loaded and false at 25; with no total
     * reported it is always false.
     */
    private boolean hasMorePages() {
        int loadedCount = isSeriesMode() ? showItems.size() : movieItems.size();
        return totalRecords > loadedCount;
    }

    private void showEmptyState() {
        recyclerView.setVisibility(View.GONE);
        lytNotFound.setVisibility(View.VISIBLE);
        hideFooter();
    }

    private boolean isSeriesMode() {
        return CONTENT_SERIES.equals(contentType);
    }

    private boolean isAutoMode() {
        return CONTENT_AUTO.equals(contentType);
    }

    private String resolveEndpoint() {
        return isSeriesMode() ? Constant.SHOW_BY_GENRE_URL : Constant.MOVIE_BY_GENRE_URL;
    }

    // In auto mode, retry once as series when the first movie page comes back empty
    private boolean shouldAutoFallbackToSeries(boolean noResults) {
        // All five must hold; for example a second movie page that comes back empty does not
        // switch, because pageIndex is 2.
        return isAutoMode() && !autoFallbackAttempted && pageIndex == 1 && movieItems.isEmpty() && noResults;
    }

    /**
     * Clears all paging state by hand and drops the movie adapter, so bindShows attaches a fresh
     * show adapter to the emptied grid.
     */
    private void switchToSeriesFallback() {
        autoFallbackAttempted = true;
        contentType = CONTENT_SERIES;
        pageIndex = 1;
        totalRecords = 0;
        movieItems.clear();
        showItems.clear();

        if (movieAdapter != null) {
            movieAdapter.hideHeader();
            movieAdapter = null;
        }
        if (showAdapter != null) {
            showAdapter.hideHeader();
        }

        recyclerView.setAdapter(null);
        if (scrollListener != null) {
            scrollListener.resetState();
        }
        // reset is false because the state was already cleared above and a reset would also clear
        // autoFallbackAttempted.
        loadPage(false);
    }

    /**
     * Matching ignores case, so SERIES maps to series; null matches neither constant and maps to
     * movies.
     */
    private String normalizeContentType(String rawValue) {
        if (CONTENT_SERIES.equalsIgnoreCase(rawValue)) {
            return CONTENT_SERIES;
        }
        if (CONTENT_AUTO.equalsIgnoreCase(rawValue)) {
            return CONTENT_AUTO;
        }
        return CONTENT_MOVIES;
    }

    /**
     * Returns the first value that is non-empty after trimming and not the text null, else an
     * empty string; for example {"movie_id": "", "id": " 42 "} with keys movie_id, id gives "42".
     */
    private String firstAvailable(JSONObject itemObject, String... keys) {
        for (String key : keys) {
            if (key == null) {
                continue;
            }
            String value = itemObject.optString(key, "").trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return "";
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cancels any page still in flight when the activity goes away.
        client.cancelAllRequests(true);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        client.cancelAllRequests(true);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A page cancelled in onStop leaves isLoading set, so it is requested again here.
        if (isLoading) {
            // Cleared before the call because loadPage returns at once while isLoading is set; the
            // same pageIndex is requested again.
            isLoading = false;
            loadPage(false);
        }
    }
}
