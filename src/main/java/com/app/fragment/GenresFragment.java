/*
 * Shows a two-column grid of genres on a tab inside MainActivity, filled first from a cached
 * payload and then from a network POST, and opens a catalog screen when a genre is tapped. Raw
 * JSON text from either source goes through applyGenrePayloadAsync, which parses it on one
 * background thread and posts the result to the main thread, where a version counter drops stale
 * results. Parsing searches several object and array keys and merges entries into an
 * insertion-ordered map keyed by id or lowercase name, so repeats collapse into one entry.
 * Scrolling fades and slides the top navigation and reports the same 0..1 progress to the
 * activity's bottom bar, while isLoading, fetchPending and parseRequestVersion coordinate fetches
 * across onStop, onResume and onDestroyView.
 */
package com.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.adapter.GenreMenuAdapter;
import com.app.item.ItemGenre;
import com.app.truefutv.GenreCatalogActivity;
import com.app.truefutv.MainActivity;
import com.app.truefutv.MyApplication;
import com.app.truefutv.NotificationHistoryActivity;
import com.app.truefutv.R;
import com.app.util.API;
import com.app.util.BannerAds;
import com.app.util.Constant;
import com.app.util.HttpClientProvider;
import com.app.util.NetworkUtils;
import com.app.util.PopUpAds;
import com.app.util.TopNavigationComponent;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class GenresFragment extends Fragment {

    /**
     * Sent as the "content_type" extra when a genre's catalog screen is opened.
     */
    private static final String CONTENT_AUTO = "auto";

    private MyApplication myApplication;
    /**
     * One client carries every request, so onStop and onDestroyView can cancel all of them with a
     * single call.
     */
    private final AsyncHttpClient client = HttpClientProvider.newClient();
    /**
     * A single thread runs parses one at a time in the order they were submitted.
     */
    private final ExecutorService parseExecutor = Executors.newSingleThreadExecutor();
    /**
     * Delivers parse results to the main thread; onDestroyView empties its queue.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private LinearLayout contentContainer;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private LinearLayout lytNotFound;
    private TextView tvNoGenresMessage;
    private LinearLayout adPageBanner;

    private GenreMenuAdapter adapter;
    private TopNavigationComponent topNavigation;

    /**
     * The same list instance is passed to the adapter constructor and to setItems, and it is
     * cleared and refilled rather than reassigned.
     */
    private final ArrayList<ItemGenre> genreItems = new ArrayList<>();
    /**
     * True from a request's onStart until its parsed result is applied or it fails; fetchGenres
     * returns early while it is set.
     */
    private boolean isLoading;
    /**
     * Scroll distance in pixels over which the chrome goes from fully shown to fully hidden; until
     * layout raises it to at least 180dp, a one-pixel scroll already gives full progress.
     */
    private int heroFadeRangePx = 1;
    /**
     * Raised by every parse request and by onDestroyView; a parse result is applied only if the
     * counter still equals the value captured when that parse was queued.
     */
    private int parseRequestVersion = 0;
    /**
     * Set when onStop interrupts a fetch, so that onResume starts it again.
     */
    private boolean fetchPending;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_genres, container, false);

        myApplication = MyApplication.getInstance();

        // The same chrome setup is repeated in onResume and in onHiddenChanged, because the
        // fragment can become visible again without its view being recreated.
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            mainActivity.setHomeChrome(true);
            mainActivity.showBottomNavigation();
            mainActivity.setCurrentTopTab(TopNavigationComponent.Tab.GENRES);
        }

        contentContainer = view.findViewById(R.id.contentContainer);
        recyclerView = view.findViewById(R.id.recyclerView);
        progressBar = view.findViewById(R.id.progressBar);
        lytNotFound = view.findViewById(R.id.lyt_not_found);
        tvNoGenresMessage = view.findViewById(R.id.tvNoGenresMessage);
        adPageBanner = view.findViewById(R.id.adPageBanner);
        topNavigation = new TopNavigationComponent(view.findViewById(R.id.topNavigationContainer));

        // setupRecycler must run before the cached payload is applied, since applyParsedGenres
        // returns false while the adapter is null.
        setupTopNavigation();
        setupRecycler();
        applyTopInset();
        applyBottomContentInset();
        setupScrollChrome();
        refreshPageBannerAds();

        // The cache is only displayed: it is not saved back, and a parse failure shows no empty
        // state, so a bad cache cannot hide the later network result.
        String cache = myApplication == null ? "" : myApplication.getGenresPayload();
        if (!TextUtils.isEmpty(cache)) {
            applyGenrePayloadAsync(cache, false, false);
        }

        // The network fetch runs even when a cache was found, refreshing it. genreItems is filled
        // only by a later main-thread post, so at this point it holds only items kept from an
        // earlier view of this fragment instance.
        Context context = getContext();
        if (context != null && NetworkUtils.isConnected(context)) {
            fetchGenres();
        } else if (genreItems.isEmpty()) {
            showEmptyState(getString(R.string.conne_msg1));
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            mainActivity.setHomeChrome(true);
            mainActivity.showBottomNavigation();
            mainActivity.setCurrentTopTab(TopNavigationComponent.Tab.GENRES);
        }

        if (topNavigation != null) {
            topNavigation.setActiveTab(TopNavigationComponent.Tab.GENRES, false);
            View root = topNavigation.getRootView();
            if (root != null) {
                // Posted so the root has been measured. Example: at density 3 with a 276px bar,
                // the range is max(540, 276) = 540.
                root.post(() -> {
                    heroFadeRangePx = Math.max(dp(180), root.getHeight());
                    updateNavigationChrome(getCurrentContentScrollY());
                });
            }
        }

        refreshPageBannerAds();
        updateNavigationChrome(getCurrentContentScrollY());

        // Restarts only a fetch that onStop cut off, and only while the view exists.
        if (fetchPending && isUiReady()) {
            fetchPending = false;
            fetchGenres();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        MainActivity mainActivity = getMainActivity();
        if (mainActivity == null) {
            return;
        }
        // When hidden, only the bottom navigation is restored; the tab and fade state are
        // reapplied when the fragment is shown again.
        if (hidden) {
            mainActivity.showBottomNavigation();
            return;
        }
        mainActivity.setHomeChrome(true);
        mainActivity.showBottomNavigation();
        mainActivity.setCurrentTopTab(TopNavigationComponent.Tab.GENRES);
        updateNavigationChrome(getCurrentContentScrollY());
    }

    @Override
    public void onStop() {
        super.onStop();
        // The request is cancelled just below, so isLoading is reset here rather than left to its
        // callbacks, and the pending flag lets onResume retry.
        if (isLoading) {
            isLoading = false;
            fetchPending = true;
        }
        client.cancelAllRequests(true);
    }

    @Override
    public void onDestroyView() {
        client.cancelAllRequests(true);
        // A parse may still be running on the executor and post after the queue is cleared; the
        // bumped version makes that late result a no-op.
        parseRequestVersion++;
        fetchPending = false;
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Stops the parse thread; after this no further parse can be submitted to it.
        parseExecutor.shutdownNow();
        super.onDestroy();
    }

    private void setupTopNavigation() {
        if (topNavigation == null) {
            return;
        }

        topNavigation.setOnTabSelectedListener(tab -> {
            MainActivity mainActivity = getMainActivity();
            if (mainActivity == null) {
                return;
            }
            // Choosing this fragment's own tab only records the selection, while any other tab is
            // handed to the activity for navigation.
            if (tab == TopNavigationComponent.Tab.GENRES) {
                mainActivity.setCurrentTopTab(tab);
                return;
            }
            mainActivity.navigateToTopTab(tab);
        });

        topNavigation.setOnNotificationClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            startActivity(new Intent(activity, NotificationHistoryActivity.class));
        });

        topNavigation.setOnProfileClickListener(v -> {
            MainActivity mainActivity = getMainActivity();
            if (mainActivity == null) {
                return;
            }
            mainActivity.resetBottomBar();
            // Resets the bottom bar and loads the account fragment through the activity's fragment
            // manager.
            mainActivity.loadFrag(new MyAccountFragment(), getString(R.string.account), mainActivity.getSupportFragmentManager());
        });
    }

    private void setupRecycler() {
        if (recyclerView == null) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(true);
        // With no item animator, updates to the list appear without change animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setItemViewCacheSize(10);

        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        layoutManager.setInitialPrefetchItemCount(6);
        // Inline ad positions take both columns and so fill a whole row, while each genre takes
        // one cell, giving two genres per row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter != null && adapter.isInlineAdPosition(position)) {
                    return 2;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        adapter = new GenreMenuAdapter(context, genreItems);
        recyclerView.setAdapter(adapter);
        // The interstitial call opens the genre in its callback; if the call throws, the genre
        // opens directly so the tap still works.
        adapter.setOnGenreClickListener((item, position) -> {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            try {
                PopUpAds.showInterstitialAds(activity, position, adsResponse -> openGenreContent(item));
            } catch (Throwable ignored) {
                openGenreContent(item);
            }
        });
    }

    private void fetchGenres() {
        // Prevents a second request while one is marked as loading.
        if (isLoading) {
            return;
        }

        RequestParams params = new RequestParams();
        // The body is the API object serialized by Gson, plus user_id (empty when not logged in),
        // Base64-encoded through API.toBase64 and sent as the form field "data".
        JsonObject apiJson = (JsonObject) new Gson().toJsonTree(new API());
        apiJson.addProperty("user_id", myApplication != null && myApplication.getIsLogin() ? myApplication.getUserId_2() : "");
        params.put("data", API.toBase64(apiJson.toString()));

        client.post(Constant.GENRE_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                if (!isUiReady()) {
                    return;
                }
                isLoading = true;
                // The spinner replaces the content only when nothing is shown yet; with cached
                // items the grid stays visible during the refresh.
                if (genreItems.isEmpty()) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    if (contentContainer != null) {
                        contentContainer.setVisibility(View.GONE);
                    }
                    if (lytNotFound != null) {
                        lytNotFound.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (!isUiReady()) {
                    return;
                }
                // A null body becomes "", which parses to an empty list. isLoading is cleared only
                // when the parse result is applied, not here.
                String content = responseBody == null ? "" : new String(responseBody, StandardCharsets.UTF_8);
                applyGenrePayloadAsync(content, true, true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (!isUiReady()) {
                    return;
                }
                isLoading = false;
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                // When items are already on screen, a failure keeps them and shows a short toast;
                // otherwise the empty state shows the conne_msg1 text.
                if (!genreItems.isEmpty()) {
                    if (contentContainer != null) {
                        contentContainer.setVisibility(View.VISIBLE);
                    }
                    if (lytNotFound != null) {
                        lytNotFound.setVisibility(View.GONE);
                    }
                    Context context = getContext();
                    if (context != null) {
                        Toast.makeText(context, getString(R.string.conne_msg1), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                showEmptyState(getString(R.string.conne_msg1));
            }
        });
    }

    private void applyGenrePayloadAsync(String payload, boolean saveToCache, boolean showEmptyOnError) {
        // Example: the cache parse takes version 1 and the network parse takes 2; because the
        // second request raises the counter before the first result is posted, the cache result is
        // dropped even though the network result has not yet arrived.
        final int requestVersion = ++parseRequestVersion;
        parseExecutor.execute(() -> {
            final ArrayList<ItemGenre> parsedItems = parseGenreList(payload);
            mainHandler.post(() -> {
                if (requestVersion != parseRequestVersion || !isUiReady()) {
                    return;
                }

                isLoading = false;
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                // The payload is cached only when it produced items, so an empty or unparsable
                // response never replaces a good cache.
                if (applyParsedGenres(parsedItems)) {
                    if (saveToCache && myApplication != null && !TextUtils.isEmpty(payload)) {
                        myApplication.saveGenresPayload(payload);
                    }
                    return;
                }

                // The empty state appears only when no earlier items are shown; otherwise the old
                // list stays.
                if (showEmptyOnError && genreItems.isEmpty()) {
                    showEmptyState(getString(R.string.genres_empty));
                }
            });
        });
    }

    private boolean applyParsedGenres(ArrayList<ItemGenre> parsedItems) {
        // On empty or missing input the current items are left untouched and false tells the
        // caller to decide on the empty state.
        if (adapter == null || contentContainer == null || lytNotFound == null || parsedItems == null || parsedItems.isEmpty()) {
            return false;
        }

        genreItems.clear();
        genreItems.addAll(parsedItems);
        // Whether inline ads appear is decided each time a list is applied.
        adapter.setItems(genreItems, shouldShowInlineAds());
        contentContainer.setVisibility(View.VISIBLE);
        lytNotFound.setVisibility(View.GONE);
        refreshPageBannerAds();
        return true;
    }

    private ArrayList<ItemGenre> parseGenreList(String response) {
        ArrayList<ItemGenre> parsed = new ArrayList<>();
        if (TextUtils.isEmpty(response)) {
            return parsed;
        }

        try {
            // Any JSON error skips the final addAll, so a malformed payload yields an empty list,
            // never a partial one.
            JSONObject root = new JSONObject(response);
            Map<String, ItemGenre> parsedMap = new LinkedHashMap<>();

            // The nested object is read first, then the root itself. The later top-level array
            // calls read the same arrays again; a put with an existing key replaces the value but
            // keeps the first position, so no duplicates appear.
            collectGenresFromNode(parsedMap, root.optJSONObject("VIDEO_STREAMING_APP"));
            collectGenresFromNode(parsedMap, root);

            collectGenresFromArray(parsedMap, root.optJSONArray("VIDEO_STREAMING_APP"));
            collectGenresFromArray(parsedMap, root.optJSONArray("genre"));
            collectGenresFromArray(parsedMap, root.optJSONArray("genres"));
            collectGenresFromArray(parsedMap, root.optJSONArray("genre_list"));
            collectGenresFromArray(parsedMap, root.optJSONArray("data"));
            collectGenresFromArray(parsedMap, root.optJSONArray("items"));

            parsed.addAll(parsedMap.values());
        } catch (Exception ignored) {
        }

        return parsed;
    }

    private void collectGenresFromNode(Map<String, ItemGenre> target, JSONObject node) {
        if (node == null) {
            return;
        }

        collectGenresFromArray(target, node.optJSONArray("genre"));
        collectGenresFromArray(target, node.optJSONArray("genres"));
        collectGenresFromArray(target, node.optJSONArray("genre_list"));
        collectGenresFromArray(target, node.optJSONArray("data"));
        collectGenresFromArray(target, node.optJSONArray("items"));

        // The node itself is also tried as a single genre; this adds nothing unless it carries one
        // of the name keys.
        ItemGenre item = parseGenreObject(node);
        if (item != null) {
            target.put(buildGenreKey(item), item);
        }
    }

    private void collectGenresFromArray(Map<String, ItemGenre> target, JSONArray list) {
        if (list == null) {
            return;
        }

        for (int i = 0; i < list.length(); i++) {
            // optJSONObject gives null for elements that are not objects, and parseGenreObject
            // skips them.
            ItemGenre item = parseGenreObject(list.optJSONObject(i));
            if (item != null) {
                target.put(buildGenreKey(item), item);
            }
        }
    }

    @Nullable
    private ItemGenre parseGenreObject(@Nullable JSONObject object) {
        if (object == null) {
            return null;
        }

        // Each field uses the first key in the list that has a value. Example:
        // {"id":"12","title":"Drama"} gives id "12" and name "Drama"; a missing id becomes "0".
        String genreId = firstAvailable(object, "genre_id", "id", "genreid", "category_id");
        String genreName = firstAvailable(object, "genre_name", "name", "title", "category_name");
        if (TextUtils.isEmpty(genreName)) {
            return null;
        }

        ItemGenre item = new ItemGenre();
        item.setGenreId(TextUtils.isEmpty(genreId) ? "0" : genreId);
        item.setGenreName(genreName);
        // The image also uses the first key in the list that has a value, or "" if none has one.
        item.setGenreImage(firstAvailable(object, "genre_image", "genre_poster", "image", "image_url", "genre_image"));
        return item;
    }

    private String buildGenreKey(ItemGenre item) {
        // Genres without a usable id are keyed by trimmed lowercase name, so "Drama" and " drama "
        // merge; otherwise the trimmed id is the key, so two names sharing an id keep only the
        // later one.
        if (TextUtils.isEmpty(item.getGenreId()) || "0".equals(item.getGenreId())) {
            return item.getGenreName().trim().toLowerCase();
        }
        return item.getGenreId().trim();
    }

    private String firstAvailable(JSONObject object, String... keys) {
        for (String key : keys) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            // optString turns numbers into text (12 becomes "12"). A JSON null, which optString
            // returns as the text "null", and the word "null" in any letter case both count as
            // missing.
            String value = object.optString(key, "").trim();
            if (!TextUtils.isEmpty(value) && !"null".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return "";
    }

    private void openGenreContent(@Nullable ItemGenre genre) {
        if (genre == null || TextUtils.isEmpty(genre.getGenreName())) {
            return;
        }

        Context context = getContext();
        FragmentActivity activity = getActivity();
        if (context == null || activity == null || !isAdded()) {
            return;
        }

        // Only positive integer ids open the catalog; the "0" given to missing ids and any
        // non-numeric id such as "abc" both show the no_item_found toast.
        int genreId = parseGenreId(genre.getGenreId());
        if (genreId <= 0) {
            Toast.makeText(context, getString(R.string.no_item_found), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(activity, GenreCatalogActivity.class);
        intent.putExtra("content_type", CONTENT_AUTO);
        // The id is passed as an int extra, together with the genre name as the title.
        intent.putExtra("genre_id", genreId);
        intent.putExtra("title", genre.getGenreName());
        startActivity(intent);
    }

    private int parseGenreId(@Nullable String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            // Text that cannot be parsed, including values beyond int range such as "99999999999",
            // throws and becomes 0.
            return Integer.parseInt(value.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    private boolean shouldShowInlineAds() {
        // Requires both the application's ad setting and the global banner flag; it also controls
        // the page banner.
        return myApplication != null && myApplication.shouldShowAds() && Constant.isBanner;
    }

    private void refreshPageBannerAds() {
        if (adPageBanner == null || !isAdded()) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            adPageBanner.removeAllViews();
            adPageBanner.setVisibility(View.GONE);
            return;
        }
        // The banner container is cleared and hidden when there is no context, when ads are off,
        // or when loading the banner throws.
        if (!shouldShowInlineAds()) {
            adPageBanner.removeAllViews();
            adPageBanner.setVisibility(View.GONE);
            return;
        }

        adPageBanner.setVisibility(View.VISIBLE);
        try {
            BannerAds.showBannerAds(context, adPageBanner);
        } catch (Throwable ignored) {
            adPageBanner.removeAllViews();
            adPageBanner.setVisibility(View.GONE);
        }
    }

    private void showEmptyState(String message) {
        if (contentContainer != null) {
            contentContainer.setVisibility(View.GONE);
        }
        if (lytNotFound != null) {
            lytNotFound.setVisibility(View.VISIBLE);
        }
        // An empty message leaves the previous text in place.
        if (tvNoGenresMessage != null && !TextUtils.isEmpty(message)) {
            tvNoGenresMessage.setText(message);
        }
    }

    private void applyTopInset() {
        if (topNavigation == null || getContext() == null) {
            return;
        }

        int statusBarInset = getStatusBarHeight();
        int extraPadding = getResources().getDimensionPixelSize(R.dimen.home_top_padding);
        // The status bar height plus home_top_padding is passed to the navigation component.
        topNavigation.applyTopInset(statusBarInset, extraPadding);
    }

    private void applyBottomContentInset() {
        if (recyclerView == null) {
            return;
        }

        int bottomNavHeight = getResources().getDimensionPixelSize(R.dimen.home_bottom_nav_height);
        int extraPadding = dp(36);
        // Example: if home_bottom_nav_height is 112px at density 2, the bottom padding is 112 + 72
        // = 184px.
        int bottomPadding = bottomNavHeight + extraPadding;

        recyclerView.setPadding(
                recyclerView.getPaddingLeft(),
                recyclerView.getPaddingTop(),
                recyclerView.getPaddingRight(),
                bottomPadding
        );

        if (topNavigation != null && topNavigation.getRootView() != null) {
            View root = topNavigation.getRootView();
            // Posted so the top padding is computed from the navigation root's measured height.
            root.post(() -> applyTopContentInset(root));
        }
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status bar dimension by name and gives 0 when it is not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void setupScrollChrome() {
        if (recyclerView == null) {
            return;
        }

        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull androidx.recyclerview.widget.RecyclerView recyclerView, int dx, int dy) {
                // Uses the absolute scroll offset rather than dy, so the chrome reflects the
                // list's position instead of a running sum of deltas.
                updateNavigationChrome(recyclerView.computeVerticalScrollOffset());
            }
        });
    }

    private void updateNavigationChrome(int scrollY) {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity == null) {
            return;
        }

        // Progress is scrollY divided by the fade range, clamped to 0..1. Example: a range of 540
        // and a scroll of 270 give 0.5, so the bar is at half alpha and shifted up by half its
        // height.
        float progress = Math.max(0f, Math.min(1f, scrollY / (float) Math.max(1, heroFadeRangePx)));
        if (topNavigation != null) {
            View root = topNavigation.getRootView();
            if (root != null) {
                // Before layout the height is 0, so 92dp is used for the slide distance.
                float navHeight = root.getHeight() > 0 ? root.getHeight() : dp(92);
                // Near the end of the fade the bar is made invisible, not just left at alpha 0.
                root.setVisibility(progress >= 0.995f ? View.INVISIBLE : View.VISIBLE);
                root.setAlpha(1f - progress);
                root.setTranslationY(-navHeight * progress);
            }
        }
        mainActivity.setBottomNavigationScrollProgress(progress);
    }

    private int dp(int value) {
        // Before the fragment is attached there are no resources, so the value comes back
        // unscaled, as if the density were 1.
        if (!isAdded()) {
            return value;
        }
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    private void applyTopContentInset(View navigationView) {
        if (contentContainer == null) {
            return;
        }

        // Top padding is the navigation height plus 4dp, at least 8dp. Example: density 3 with a
        // 276px bar gives 276 + 12 = 288px.
        int topInset = Math.max(dp(8), navigationView.getHeight() + dp(4));
        contentContainer.setPadding(
                contentContainer.getPaddingLeft(),
                topInset,
                contentContainer.getPaddingRight(),
                contentContainer.getPaddingBottom()
        );
        // Same range rule as in onResume, recomputed after the padding changes so the chrome
        // matches the current scroll.
        heroFadeRangePx = Math.max(dp(180), navigationView.getHeight());
        updateNavigationChrome(getCurrentContentScrollY());
    }

    private int getCurrentContentScrollY() {
        if (recyclerView == null) {
            return 0;
        }
        return recyclerView.computeVerticalScrollOffset();
    }

    private boolean isUiReady() {
        // Async callbacks check this so they never touch views after the fragment is detached or
        // its view is destroyed.
        return isAdded() && getView() != null;
    }

    @Nullable
    private MainActivity getMainActivity() {
        FragmentActivity activity = getActivity();
        // Null when the fragment is not attached or its host is another activity; callers then
        // skip the chrome updates.
        if (activity instanceof MainActivity) {
            return (MainActivity) activity;
        }
        return null;
    }
}
