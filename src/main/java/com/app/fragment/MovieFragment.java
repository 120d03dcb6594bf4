/*
 * Drives the movie tab: it loads a movies payload, turns it into a flat movie list plus
 * server-defined sections, and renders either section rows or a Top 10 row with two poster grids.
 * A warm cached payload is drawn first, and then getMovies refreshes it from the network. Both
 * paths meet in applyMoviesPayload, which resolves the Top 10, sections and filters, then calls
 * distributeMovieSections and bindAdapters. Sections missing from the payload are filled in later,
 * first from the home endpoint and then by per-section requests with bounded concurrency. A set of
 * boolean flags coordinates those follow-up loads and batches their UI refreshes. Filter pills,
 * genre shortcuts and a scroll-driven fade of the top navigation make up the rest of the screen
 * chrome.
 */
package com.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.adapter.GenreShortcutAdapter;
import com.app.adapter.HomeAdapter;
import com.app.adapter.MoviePosterAdapter;
import com.app.adapter.MovieTop10Adapter;
import com.app.item.CatalogSubmenuItem;
import com.app.item.ItemHome;
import com.app.item.ItemHomeContent;
import com.app.item.ItemMovie;
import com.app.truefutv.GenreCatalogActivity;
import com.app.truefutv.MainActivity;
import com.app.truefutv.MovieDetailsActivity;
import com.app.truefutv.MyApplication;
import com.app.truefutv.NotificationHistoryActivity;
import com.app.truefutv.R;
import com.app.truefutv.WatchList;
import com.app.util.API;
import com.app.util.AppStartupWarmup;
import com.app.util.CatalogSliderSupport;
import com.app.util.Constant;
import com.app.util.HttpClientProvider;
import com.app.util.ImageLoader;
import com.app.util.NetworkUtils;
import com.app.util.TopNavigationComponent;
import com.app.util.WatchListClickListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovieFragment extends Fragment {
    private static final String TAG = "MovieFragment";

    /**
     * Caps how many page_section rows appendMissingMovieSectionCandidates queues for one load, so
     * a catalog with more rows than this gets only its first 160 missing sections requested.
     */
    private static final int MAX_SUPPLEMENTAL_SECTION_REQUESTS = 160;
    /**
     * Largest number of HOME_MORE_URL requests fetchSupplementalMovieSections keeps in flight at
     * the same time.
     */
    private static final int SUPPLEMENTAL_SECTION_CONCURRENCY = 6;
    /**
     * One section to fetch by numeric id, plus the normalized id, slug and title tokens from its
     * catalog row. A section object in the response must carry one of these tokens, checked in
     * matchesRequiredSectionToken, before it is accepted.
     */
    private static class SectionFetchCandidate {
        final int sectionId;
        final HashSet<String> requiredTokens;

        SectionFetchCandidate(int sectionId, HashSet<String> requiredTokens) {
            this.sectionId = sectionId;
            this.requiredTokens = requiredTokens;
        }
    }

    private NestedScrollView nestedScrollMovies;
    private RecyclerView rvTop10;
    private RecyclerView rvForYou;
    private RecyclerView rvFeatured;
    private RecyclerView rvMovieSections;
    private ProgressBar progressBar;
    private LinearLayout lytNotFound;
    private View lytSlider;
    private LinearLayout llCategoryFilter;
    private HorizontalScrollView hsCategoryFilter;
    private RecyclerView rvGenreShortcuts;
    private TextView tvTop10SectionTitle;
    private TextView tvForYouSectionTitle;
    private TextView tvFeaturedSectionTitle;

    private MyApplication myApplication;
    private CatalogSliderSupport sliderSupport;
    private MovieTop10Adapter top10Adapter;
    private MoviePosterAdapter forYouAdapter;
    private MoviePosterAdapter featuredAdapter;
    private GenreShortcutAdapter genreShortcutAdapter;
    private HomeAdapter movieSectionsAdapter;

    /**
     * Movies from allMovieList that pass the active filter. distributeMovieSections reads this
     * list, not the unfiltered one.
     */
    private final ArrayList<ItemMovie> movieList = new ArrayList<>();
    /**
     * Every movie parsed from the last applied payload, in payload order. The "top10" filter type
     * uses a movie's index in this list.
     */
    private final ArrayList<ItemMovie> allMovieList = new ArrayList<>();
    /**
     * The lists from here down to movieSections are final: each load clears and refills them in
     * place, and bindAdapters then calls notifyDataSetChanged on the adapters that were built with
     * these same instances.
     */
    private final ArrayList<ItemMovie> top10List = new ArrayList<>();
    /**
     * Up to ten movies taken from an explicit Top 10 array or the configured source section. This
     * is the only source of top10List.
     */
    private final ArrayList<ItemMovie> configuredTop10Items = new ArrayList<>();
    private final ArrayList<ItemMovie> forYouList = new ArrayList<>();
    private final ArrayList<ItemMovie> featuredList = new ArrayList<>();
    /**
     * Server sections rendered by HomeAdapter. They come from the payload, the cached home
     * payload, sections kept from the previous render, and supplemental fetches, and are
     * deduplicated by normalized id and title tokens.
     */
    private final ArrayList<ItemHome> movieSections = new ArrayList<>();
    private JSONObject lastMoviePayloadRoot;
    private TopNavigationComponent topNavigation;
    /**
     * Scroll distance over which the top navigation fades out. It starts at 1 so the division in
     * updateNavigationChrome is safe before the slider has been measured.
     */
    private int heroFadeRangePx = 1;
    /**
     * Currently highlighted pill. After a rebuild it is re-resolved by value, so it always points
     * at an entry of the current categoryFilters.
     */
    private CatalogSubmenuItem activeCategoryFilter;
    /**
     * Non-genre pills from the catalog config. rebuildMovieFilters starts every rebuild from this
     * list.
     */
    private final ArrayList<CatalogSubmenuItem> configuredCategoryFilters = new ArrayList<>();
    /**
     * Pills actually shown: the configured ones plus generated section pills, or the defaults.
     * Each child index of llCategoryFilter lines up with an index in this list.
     */
    private ArrayList<CatalogSubmenuItem> categoryFilters = new ArrayList<>();
    private final ArrayList<CatalogSubmenuItem> genreShortcuts = new ArrayList<>();
    /**
     * True only while the HOME_URL request is in flight. hasRequestedHomeSectionFallback limits
     * that request to one per load cycle, and getMovies.onStart resets it when nothing is running.
     */
    private boolean isHomeSectionFallbackRunning = false;
    private boolean hasRequestedHomeSectionFallback = false;
    /**
     * True from the start of the per-section batch until the last request completes.
     * supplementalMovieSectionsLoaded then stops further batches until the next load cycle resets
     * it.
     */
    private boolean isSupplementalMovieSectionsLoading = false;
    private boolean supplementalMovieSectionsLoaded = false;
    /**
     * While a supplemental batch runs, each merge only sets pendingUiRefreshAfterSupplementalLoad.
     * finishSupplementalMovieSectionsLoading then does one refresh, instead of one per response.
     */
    private boolean deferUiRefreshDuringSupplementalLoad = false;
    private boolean pendingUiRefreshAfterSupplementalLoad = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_movie_premium, container, false);
        myApplication = MyApplication.getInstance();

        nestedScrollMovies = root.findViewById(R.id.nestedScrollMovies);
        rvTop10 = root.findViewById(R.id.rvTop10);
        rvForYou = root.findViewById(R.id.rvForYou);
        rvFeatured = root.findViewById(R.id.rvFeatured);
        rvMovieSections = root.findViewById(R.id.rvMovieSections);
        progressBar = root.findViewById(R.id.progressBar);
        lytNotFound = root.findViewById(R.id.lyt_not_found);
        lytSlider = root.findViewById(R.id.lytSlider);
        llCategoryFilter = root.findViewById(R.id.llCategoryFilter);
        hsCategoryFilter = root.findViewById(R.id.hsCategoryFilter);
        rvGenreShortcuts = root.findViewById(R.id.rvGenreShortcuts);
        tvTop10SectionTitle = root.findViewById(R.id.tvTop10SectionTitle);
        tvForYouSectionTitle = root.findViewById(R.id.tvForYouSectionTitle);
        tvFeaturedSectionTitle = root.findViewById(R.id.tvFeaturedSectionTitle);
        topNavigation = new TopNavigationComponent(root.findViewById(R.id.topNavigationContainer));

        // The slider helper gets the root view and is fed the raw payload in applyMoviesPayload.
        // onResume, onPause and onDestroyView forward the lifecycle to it.
        sliderSupport = new CatalogSliderSupport(this, root);
        sliderSupport.setShowHeroIdentity(true);
        // Order matters: the genre strip's layout manager must exist before setupFilterRow,
        // because setupFilterRow calls bindGenreShortcutStrip, which attaches the adapter.
        setupTopNavigation();
        applyTopInset();
        applyBottomContentInset();
        setupMovieLists();
        setupGenreShortcutStrip();
        setupFilterRow();
        setupScrollChrome();

        if (lytSlider != null) {
            // Posted so the slider has been laid out and getHeight is real. Example at density 2
            // with a 900px slider: max(900 - 220, 480) = 680px of fade range. An unmeasured height
            // of 0 gives dp(320) = 640px.
            lytSlider.post(() -> {
                int h = lytSlider.getHeight();
                heroFadeRangePx = h > 0 ? Math.max(h - dp(110), dp(240)) : dp(320);
                int y = nestedScrollMovies != null ? nestedScrollMovies.getScrollY() : 0;
                updateNavigationChrome(y);
            });
        }
        // The cached payload is drawn first. When it rendered anything, the network refresh runs
        // without the blocking loader, so the cached content stays on screen.
        if (NetworkUtils.isConnected(getActivity())) {
            boolean warmRendered = applyWarmMovieCache();
            getMovies(!warmRendered);
        } else {
            // When offline, only the cached payload can fill the screen. The toast and the
            // not-found layout appear only when it produced no movies and no sections.
            boolean warmRendered = applyWarmMovieCache();
            if (!warmRendered) {
                Toast.makeText(getActivity(), getString(R.string.conne_msg1), Toast.LENGTH_SHORT).show();
                lytNotFound.setVisibility(View.VISIBLE);
            }
        }
        return root;
    }

    private void setupMovieLists() {
        // Each list sits inside the NestedScrollView, so its own nested scrolling is off and the
        // outer view scrolls. Item animators are removed because every refresh goes through
        // notifyDataSetChanged.
        rvTop10.setHasFixedSize(true);
        rvTop10.setNestedScrollingEnabled(false);
        rvTop10.setItemViewCacheSize(10);
        rvTop10.setItemAnimator(null);
        rvTop10.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));

        rvForYou.setHasFixedSize(true);
        rvForYou.setNestedScrollingEnabled(false);
        rvForYou.setItemViewCacheSize(12);
        rvForYou.setItemAnimator(null);
        // Two-column grid. The prefetch count of 4 covers the first two rows.
        GridLayoutManager forYouLayoutManager = new GridLayoutManager(getContext(), 2);
        forYouLayoutManager.setInitialPrefetchItemCount(4);
        rvForYou.setLayoutManager(forYouLayoutManager);

        rvFeatured.setHasFixedSize(true);
        rvFeatured.setNestedScrollingEnabled(false);
        rvFeatured.setItemViewCacheSize(12);
        rvFeatured.setItemAnimator(null);
        GridLayoutManager featuredLayoutManager = new GridLayoutManager(getContext(), 2);
        featuredLayoutManager.setInitialPrefetchItemCount(4);
        rvFeatured.setLayoutManager(featuredLayoutManager);

        rvMovieSections.setHasFixedSize(true);
        rvMovieSections.setNestedScrollingEnabled(false);
        rvMovieSections.setItemViewCacheSize(8);
        rvMovieSections.setItemAnimator(null);
        rvMovieSections.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
    }

    /**
     * Splits the configured "movies" submenu entries: genre shortcuts go to the strip, all others
     * become pills, and null entries are dropped. With no pill entries the three default filters
     * are used.
     */
    private void setupFilterRow() {
        ArrayList<CatalogSubmenuItem> configured = myApplication.getCatalogSubmenuItems("movies");
        configuredCategoryFilters.clear();
        categoryFilters = new ArrayList<>();
        genreShortcuts.clear();
        for (CatalogSubmenuItem item : configured) {
            if (item == null) {
                continue;
            }
            if (item.isGenreShortcut()) {
                genreShortcuts.add(item);
            } else {
                configuredCategoryFilters.add(item);
            }
        }
        if (configuredCategoryFilters.isEmpty()) {
            categoryFilters = createDefaultMovieFilters();
        } else {
            categoryFilters = new ArrayList<>(configuredCategoryFilters);
        }

        populateFilterRow();
        bindGenreShortcutStrip();
    }

    private void setupGenreShortcutStrip() {
        if (rvGenreShortcuts == null) {
            return;
        }
        rvGenreShortcuts.setHasFixedSize(true);
        rvGenreShortcuts.setNestedScrollingEnabled(false);
        rvGenreShortcuts.setItemViewCacheSize(8);
        rvGenreShortcuts.setItemAnimator(null);
        rvGenreShortcuts.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
    }

    /**
     * Hides the strip and detaches the adapter when there are no shortcuts. Otherwise it creates
     * the adapter once over genreShortcuts, or re-attaches and notifies it, since setupFilterRow
     * refills that list in place.
     */
    private void bindGenreShortcutStrip() {
        if (rvGenreShortcuts == null) {
            return;
        }
        if (genreShortcuts.isEmpty()) {
            rvGenreShortcuts.setVisibility(View.GONE);
            rvGenreShortcuts.setAdapter(null);
            genreShortcutAdapter = null;
            return;
        }
        rvGenreShortcuts.setVisibility(View.VISIBLE);
        if (genreShortcutAdapter == null) {
            genreShortcutAdapter = new GenreShortcutAdapter(requireContext(), genreShortcuts);
            rvGenreShortcuts.setAdapter(genreShortcutAdapter);
            genreShortcutAdapter.setOnShortcutClickListener(this::openGenreShortcut);
        } else {
            rvGenreShortcuts.setAdapter(genreShortcutAdapter);
            genreShortcutAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the genre catalog screen with the same extras as handleGenreFilterRoute. Items that
     * are not genre shortcuts are ignored.
     */
    private void openGenreShortcut(CatalogSubmenuItem item) {
        if (item == null || !item.isGenreShortcut()) {
            return;
        }
        Intent intent = new Intent(requireActivity(), GenreCatalogActivity.class);
        intent.putExtra("content_type", item.getContentType());
        intent.putExtra("genre_id", item.getGenreId());
        intent.putExtra("title", item.getLabel());
        startActivity(intent);
    }

    /**
     * Rebuilds the pill list from the configured filters and, when sections exist, adds a Top 10
     * pill and one pill per titled section, then restores the selection and redraws the row.
     */
    private void rebuildMovieFilters() {
        ArrayList<CatalogSubmenuItem> newFilters = new ArrayList<>(configuredCategoryFilters);
        // Assigned before the loop so that findFilterByValue below searches newFilters as it
        // grows. That way a section id already used by a configured pill or an earlier section
        // pill is not added twice.
        categoryFilters = newFilters;
        if (!movieSections.isEmpty()) {
            // The Top 10 pill is a page_section pointing at "top10" and is added only when server
            // sections exist. handlePageSectionRoute turns a tap on it into a scroll. A section
            // that a configured pill already names by its id gets no second pill.
            newFilters.add(new CatalogSubmenuItem(getString(R.string.movies_top10_title), "page_section", "top10"));
            for (ItemHome section : movieSections) {
                if (section == null || TextUtils.isEmpty(section.getHomeTitle()) || TextUtils.isEmpty(section.getHomeId())
                        || findFilterByValue(section.getHomeId()) != null) {
                    continue;
                }
                newFilters.add(new CatalogSubmenuItem(section.getHomeTitle(), "page_section", section.getHomeId()));
            }
        } else if (newFilters.isEmpty()) {
            newFilters = createDefaultMovieFilters();
        }
        // Assigned again because the branch above may have replaced newFilters with a fresh
        // default list.
        categoryFilters = newFilters;
        // The selection survives a rebuild when a filter with the same trimmed value still exists,
        // and then moves to that rebuilt filter. Otherwise the first pill becomes active.
        CatalogSubmenuItem sameFilter = activeCategoryFilter == null ? null : findFilterByValue(activeCategoryFilter.getValue());
        activeCategoryFilter = sameFilter != null ? sameFilter : (categoryFilters.isEmpty() ? null : categoryFilters.get(0));
        populateFilterRow();
    }

    /**
     * Linear search returning the first filter whose trimmed value equals the trimmed argument. A
     * null value therefore matches a filter whose value is blank.
     */
    private CatalogSubmenuItem findFilterByValue(String value) {
        if (categoryFilters == null || categoryFilters.isEmpty()) {
            return null;
        }
        for (CatalogSubmenuItem filter : categoryFilters) {
            if (filter != null && safeValue(filter.getValue()).equals(safeValue(value))) {
                return filter;
            }
        }
        return null;
    }

    /**
     * Recreates every pill from categoryFilters in order. isAdded is checked because
     * createFilterPill needs requireContext. When nothing is selected the first pill becomes
     * active.
     */
    private void populateFilterRow() {
        if (llCategoryFilter == null || !isAdded()) {
            return;
        }
        llCategoryFilter.removeAllViews();
        if (hsCategoryFilter != null) {
            hsCategoryFilter.setVisibility(categoryFilters.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (categoryFilters.isEmpty()) {
            return;
        }
        if (activeCategoryFilter == null) {
            activeCategoryFilter = categoryFilters.get(0);
        }
        for (int index = 0; index < categoryFilters.size(); index++) {
            CatalogSubmenuItem item = categoryFilters.get(index);
            TextView pill = createFilterPill(item, index == 0);
            llCategoryFilter.addView(pill);
            bindFilterState(pill, item.equals(activeCategoryFilter));
        }
    }

    private TextView createFilterPill(CatalogSubmenuItem item, boolean first) {
        TextView pill = new TextView(requireContext());
        pill.setText(item.getLabel());
        pill.setTextSize(16);
        // Click order: a genre-filter pill only opens its catalog and leaves the selection alone.
        // Any other pill becomes active, is restyled, and the row scrolls so it sits 18dp from the
        // left. A page_section pill then scrolls the page, and every other type refilters and
        // rebinds.
        pill.setOnClickListener(v -> {
            if (handleGenreFilterRoute(item)) {
                return;
            }
            activeCategoryFilter = item;
            refreshFilterSelection();
            if (hsCategoryFilter != null) {
                // Example at density 2: a pill whose left edge is at 300px scrolls the row to 300
                // - 36 = 264px. Values below zero are clamped to 0.
                hsCategoryFilter.smoothScrollTo(Math.max(0, pill.getLeft() - dp(18)), 0);
            }
            if (handlePageSectionRoute(item)) {
                return;
            }
            applyMovieFilter(item, true);
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Pills after the first get a 24dp start margin, and the first sits flush.
        if (!first) {
            params.setMarginStart(dp(24));
        }
        pill.setLayoutParams(params);
        return pill;
    }

    /**
     * Returns true only when it started GenreCatalogActivity, which tells the click handler to
     * stop there.
     */
    private boolean handleGenreFilterRoute(CatalogSubmenuItem item) {
        if (item == null || !item.isGenreFilter()) {
            return false;
        }
        Intent intent = new Intent(requireActivity(), GenreCatalogActivity.class);
        intent.putExtra("content_type", item.getContentType());
        intent.putExtra("genre_id", item.getGenreId());
        intent.putExtra("title", item.getLabel());
        startActivity(intent);
        return true;
    }

    /**
     * Restyles existing pills without rebuilding them. It relies on child i of llCategoryFilter
     * being the pill for categoryFilters[i], and skips any child past the end of the list.
     */
    private void refreshFilterSelection() {
        if (llCategoryFilter == null) {
            return;
        }
        for (int index = 0; index < llCategoryFilter.getChildCount(); index++) {
            View child = llCategoryFilter.getChildAt(index);
            if (!(child instanceof TextView) || index >= categoryFilters.size()) {
                continue;
            }
            bindFilterState((TextView) child, categoryFilters.get(index).equals(activeCategoryFilter));
        }
    }

    /**
     * The active pill gets the filled background, white text and 22dp side padding. Inactive pills
     * lose the background and side padding and use white at alpha 0x99 (153 of 255, about 60%).
     */
    private void bindFilterState(TextView pill, boolean active) {
        if (active) {
            pill.setBackgroundResource(R.drawable.bg_home_filter_active);
            pill.setTextColor(0xFFFFFFFF);
            pill.setPadding(dp(22), dp(10), dp(22), dp(10));
        } else {
            pill.setBackground(null);
            pill.setTextColor(0x99FFFFFF);
            pill.setPadding(0, dp(10), 0, dp(10));
        }
    }

    /**
     * The default pills and how matchesMovieFilter treats them: "all" and "latest" let every movie
     * through, and "top10" keeps the first ten of allMovieList.
     */
    private ArrayList<CatalogSubmenuItem> createDefaultMovieFilters() {
        ArrayList<CatalogSubmenuItem> items = new ArrayList<>();
        items.add(new CatalogSubmenuItem(getString(R.string.home_filter_featured), "all", ""));
        items.add(new CatalogSubmenuItem(getString(R.string.movies_top10_title), "top10", "top10"));
        items.add(new CatalogSubmenuItem(getString(R.string.movies_for_you), "latest", "latest"));
        return items;
    }

    /**
     * A null filter or an empty allMovieList copies the list unchanged. Callers pass false when
     * they will call distributeMovieSections and bindAdapters themselves right after.
     */
    private void applyMovieFilter(CatalogSubmenuItem item, boolean refreshCollections) {
        movieList.clear();
        if (item == null || allMovieList.isEmpty()) {
            movieList.addAll(allMovieList);
        } else {
            for (ItemMovie movie : allMovieList) {
                if (matchesMovieFilter(movie, item)) {
                    movieList.add(movie);
                }
            }
        }
        if (refreshCollections) {
            distributeMovieSections();
            bindAdapters();
        }
    }

    /**
     * A null movie or filter passes. Types not handled here pass everything, and "page_section"
     * passes everything because those pills scroll the page instead of filtering.
     */
    private boolean matchesMovieFilter(ItemMovie movie, CatalogSubmenuItem item) {
        if (movie == null || item == null) {
            return true;
        }
        String type = item.getType();
        String value = item.getValue() == null ? "" : item.getValue().trim().toLowerCase();
        if ("all".equals(type) || "latest".equals(type)) {
            return true;
        }
        if ("premium".equals(type)) {
            return movie.isPremium();
        }
        if ("top10".equals(type)) {
            // Position in the unfiltered list as found by indexOf. Example: the twelfth movie has
            // index 11 and is excluded, while index 9 is kept.
            int index = allMovieList.indexOf(movie);
            return index >= 0 && index < 10;
        }
        if ("page_section".equals(type)) {
            return true;
        }
        // Matches the lowercased value against name, description or date. An empty value makes
        // containsIgnoreCase return false for all three, so no movie passes.
        if ("keyword".equals(type) || "section_title".equals(type)) {
            return containsIgnoreCase(movie.getMovieName(), value)
                    || containsIgnoreCase(movie.getMovieDescription(), value)
                    || containsIgnoreCase(movie.getMovieDate(), value);
        }
        return true;
    }

    /**
     * An empty query returns false rather than matching everything.
     */
    private boolean containsIgnoreCase(String source, String query) {
        if (source == null || query == null || query.isEmpty()) {
            return false;
        }
        return source.toLowerCase().contains(query.toLowerCase());
    }

    /**
     * Returns true only when a cached payload exists, parses to an object, and yields movies or
     * sections. The cached render is also allowed to start the home fallback and the supplemental
     * load.
     */
    private boolean applyWarmMovieCache() {
        String payload = AppStartupWarmup.getWarmMoviesPayload(myApplication);
        if (TextUtils.isEmpty(payload)) {
            return false;
        }
        JSONObject root = parseRootObject(payload);
        if (root == null) {
            return false;
        }
        return applyMoviesPayload(root, true, true);
    }

    /**
     * Clears movieSections too, so callers that want to keep the previous sections must copy them
     * first, as applyMoviesPayload does.
     */
    private void clearMovieCollections() {
        movieList.clear();
        allMovieList.clear();
        top10List.clear();
        configuredTop10Items.clear();
        forYouList.clear();
        featuredList.clear();
        movieSections.clear();
    }

    /**
     * Central render path for any movies payload. It parses movies and sections, carries over
     * earlier sections, optionally starts the home fallback, rebuilds filters, distributes and
     * binds. Returns whether anything is renderable.
     */
    private boolean applyMoviesPayload(JSONObject root, boolean allowLegacyHomeFallback, boolean startSupplementalLoad) {
        if (root == null) {
            return false;
        }
        lastMoviePayloadRoot = root;
        JSONArray movieArray = resolveMovieArray(root);
        if (sliderSupport != null) {
            // The slider receives the raw root and the resolved movie array before any lists are
            // rebuilt.
            sliderSupport.update(root, movieArray, "Movie");
        }
        // Snapshot taken before clearMovieCollections, so a section drawn from a previous payload
        // survives when the new one lacks it.
        ArrayList<ItemHome> previousSections = new ArrayList<>(movieSections);
        clearMovieCollections();
        for (int index = 0; index < movieArray.length(); index++) {
            JSONObject item = movieArray.optJSONObject(index);
            // Entries that carry a "status" key are skipped, as are non-object entries.
            if (item == null || item.has("status")) {
                continue;
            }
            movieList.add(parseMovieItem(item));
        }

        // Filled before the filter runs, because applyMovieFilter rebuilds movieList from this
        // copy.
        allMovieList.addAll(movieList);
        resolveConfiguredTop10Items(root);
        resolveMovieSections(root);
        mergePreservedMovieSections(previousSections);

        if (allowLegacyHomeFallback) {
            requestHomeSectionFallback();
        }
        // Filters are rebuilt before filtering because rebuildMovieFilters is what re-resolves
        // activeCategoryFilter against the new pills.
        rebuildMovieFilters();
        applyMovieFilter(activeCategoryFilter, false);
        distributeMovieSections();
        prefetchMovieImages();
        bindAdapters();
        if (startSupplementalLoad) {
            maybeLoadSupplementalMovieSections();
        }
        // True when either the flat list or the sections have content. A payload with only
        // sections still counts as rendered.
        return !movieList.isEmpty() || !movieSections.isEmpty();
    }

    private void getMovies(boolean showBlockingLoader) {
        AsyncHttpClient client = HttpClientProvider.newClient();

        RequestParams params = new RequestParams();
        API api = new API();
        Gson gson = new Gson();
        // The request body is the API object serialized by Gson with "filter": "new" added, then
        // base64-encoded into the "data" param, with page fixed at 1.
        JsonObject jsObj = (JsonObject) gson.toJsonTree(api);
        jsObj.addProperty("filter", "new");
        params.put("data", API.toBase64(jsObj.toString()));
        params.put("page", 1);

        client.post(Constant.MOVIES_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // The blocking loader shows when the caller asked for it or nothing is on screen.
                // With cached content visible, the progress bar stays hidden and the scroll view
                // stays up.
                boolean hasVisibleContent = !movieList.isEmpty() || !movieSections.isEmpty();
                boolean showBlockingNow = showBlockingLoader || !hasVisibleContent;
                progressBar.setVisibility(showBlockingNow ? View.VISIBLE : View.GONE);
                nestedScrollMovies.setVisibility(showBlockingNow ? View.GONE : View.VISIBLE);
                lytNotFound.setVisibility(View.GONE);
                // Resetting the per-load flags lets the new response trigger the home fallback and
                // the supplemental load again. They are kept while an earlier request is in flight.
                if (!isHomeSectionFallbackRunning && !isSupplementalMovieSectionsLoading) {
                    hasRequestedHomeSectionFallback = false;
                    supplementalMovieSectionsLoaded = false;
                    deferUiRefreshDuringSupplementalLoad = false;
                    pendingUiRefreshAfterSupplementalLoad = false;
                }
                // Once the blocking loader is up and both primary collections are empty, the
                // derived lists (Top 10, grids) are cleared too.
                lastMoviePayloadRoot = null;
                if (showBlockingNow && movieSections.isEmpty() && movieList.isEmpty()) {
                    clearMovieCollections();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The progress bar is hidden before the isAdded check.
                progressBar.setVisibility(View.GONE);
                if (!isAdded()) {
                    return;
                }
                try {
                    String payload = response == null ? "" : new String(response);
                    JSONObject root = parseRootObject(payload);
                    // The response is cached only when it rendered something and contains a
                    // section array somewhere. A movies-only response is therefore never saved as
                    // the warm payload.
                    boolean hasRenderableContent = applyMoviesPayload(root, true, true);
                    if (hasRenderableContent
                            && myApplication != null
                            && !TextUtils.isEmpty(payload)
                            && hasMovieSectionPayload(root)) {
                        myApplication.saveMoviesPayload(payload);
                    }
                    if (!hasRenderableContent) {
                        lytNotFound.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "movies parse failure", e);
                    lytNotFound.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                // On failure, sections can still come from the home endpoint and per-section
                // fetches. The current collections are kept and rebound if non-empty.
                progressBar.setVisibility(View.GONE);
                if (!isAdded()) {
                    return;
                }
                requestHomeSectionFallback();
                maybeLoadSupplementalMovieSections();
                if (movieSections.isEmpty() && movieList.isEmpty()) {
                    lytNotFound.setVisibility(View.VISIBLE);
                } else {
                    bindAdapters();
                }
            }

        });
    }

    /**
     * Looks for a non-empty section array under the known keys, first on the root and then inside
     * a VIDEO_STREAMING_APP object. firstAvailableArray also accepts wrapper objects and JSON
     * strings.
     */
    private boolean hasMovieSectionPayload(JSONObject root) {
        JSONArray sectionArray = firstAvailableArray(
                root,
                "movie_page_sections",
                "movies_page_sections",
                "filmes_page_sections",
                "page_sections",
                "custom_sections",
                "movie_sections",
                "movies_sections",
                "sections"
        );
        if (sectionArray != null && sectionArray.length() > 0) {
            return true;
        }
        JSONObject nestedObject = (root == null)
                ? null
                : root.optJSONObject("VIDEO_STREAMING_APP");
        sectionArray = firstAvailableArray(
                nestedObject,
                "movie_page_sections",
                "movies_page_sections",
                "filmes_page_sections",
                "page_sections",
                "custom_sections",
                "movie_sections",
                "movies_sections",
                "sections"
        );
        return sectionArray != null && sectionArray.length() > 0;
    }

    /**
     * Fetches the home payload once per load cycle to borrow its sections. Both flags are set
     * before the request, so the warm-cache render and the network render cannot start it twice.
     */
    private void requestHomeSectionFallback() {
        if (!isAdded() || isHomeSectionFallbackRunning || hasRequestedHomeSectionFallback) {
            return;
        }
        isHomeSectionFallbackRunning = true;
        hasRequestedHomeSectionFallback = true;
        AsyncHttpClient client = HttpClientProvider.newClient();

        RequestParams params = new RequestParams();
        API api = new API();
        Gson gson = new Gson();
        JsonObject jsObj = (JsonObject) gson.toJsonTree(api);
        params.put("data", API.toBase64(jsObj.toString()));

        client.post(Constant.HOME_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Cleared first so that every outcome below, including early returns, releases the
                // running state.
                isHomeSectionFallbackRunning = false;
                if (!isAdded() || response == null) {
                    return;
                }
                try {
                    String payload = new String(response);
                    if (myApplication != null && !TextUtils.isEmpty(payload)) {
                        // The raw home payload is saved before parsing, whether or not it turns
                        // out to contain movie sections.
                        myApplication.saveHomePayload(payload);
                    }
                    JSONObject root = parseRootObject(payload);
                    if (root == null) {
                        return;
                    }
                    // resolveMovieSections clears movieSections, so the current list is
                    // snapshotted and merged back. Sections from the movies payload that are
                    // absent from the home response survive.
                    ArrayList<ItemHome> previousSections = new ArrayList<>(movieSections);
                    resolveMovieSections(root);
                    mergePreservedMovieSections(previousSections);
                    // Re-render only when the merge left sections. A home response without movie
                    // sections changes nothing on screen.
                    if (!movieSections.isEmpty()) {
                        rebuildMovieFilters();
                        applyMovieFilter(activeCategoryFilter, false);
                        distributeMovieSections();
                        prefetchMovieImages();
                        bindAdapters();
                    }
                    // The supplemental batch is tried only after the fallback settles, whether it
                    // succeeded or failed. A parse exception skips this call, but other callers
                    // can still start the batch.
                    maybeLoadSupplementalMovieSections();
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                isHomeSectionFallbackRunning = false;
                maybeLoadSupplementalMovieSections();
            }

        });
    }

    /**
     * Entry point for the per-section batch. Several callers reach it, and the flags let only the
     * first eligible call in a cycle start it. With nothing missing, the cycle is marked loaded
     * and the deferral flags are cleared.
     */
    private void maybeLoadSupplementalMovieSections() {
        if (!isAdded() || myApplication == null || isSupplementalMovieSectionsLoading || supplementalMovieSectionsLoaded) {
            return;
        }
        if (!NetworkUtils.isConnected(getActivity())) {
            return;
        }
        ArrayList<SectionFetchCandidate> missingSectionCandidates = collectMissingMovieSectionCandidates();
        if (missingSectionCandidates.isEmpty()) {
            supplementalMovieSectionsLoaded = true;
            deferUiRefreshDuringSupplementalLoad = false;
            pendingUiRefreshAfterSupplementalLoad = false;
            return;
        }

        isSupplementalMovieSectionsLoading = true;
        // From here until finishSupplementalMovieSectionsLoading, merged sections wait for one
        // combined refresh.
        deferUiRefreshDuringSupplementalLoad = true;
        pendingUiRefreshAfterSupplementalLoad = false;
        fetchSupplementalMovieSections(missingSectionCandidates);
    }

    /**
     * Runs candidates through a bounded queue. The counters are single-element arrays so the
     * lambdas can change them, and each completion both frees a slot and starts the next request.
     */
    private void fetchSupplementalMovieSections(ArrayList<SectionFetchCandidate> candidates) {
        if (!isAdded()) {
            isSupplementalMovieSectionsLoading = false;
            deferUiRefreshDuringSupplementalLoad = false;
            return;
        }
        if (candidates == null || candidates.isEmpty()) {
            finishSupplementalMovieSectionsLoading();
            return;
        }

        final int totalCount = candidates.size();
        final int[] nextIndex = new int[]{0};
        final int[] completedCount = new int[]{0};
        final int[] inFlightCount = new int[]{0};
        final Runnable[] requestNextBatch = new Runnable[1];
        // Keeps at most SUPPLEMENTAL_SECTION_CONCURRENCY requests running; each completion starts the next one.
        requestNextBatch[0] = () -> {
            // If the fragment is gone, no more requests are sent and the loading flags are
            // dropped. supplementalMovieSectionsLoaded stays false.
            if (!isAdded()) {
                isSupplementalMovieSectionsLoading = false;
                deferUiRefreshDuringSupplementalLoad = false;
                return;
            }
            // Example with 14 candidates: the first run starts requests 0 through 5. Each
            // completion starts one more until nextIndex reaches 14, and the fourteenth completion
            // finishes the load.
            while (inFlightCount[0] < SUPPLEMENTAL_SECTION_CONCURRENCY && nextIndex[0] < totalCount) {
                SectionFetchCandidate candidate = candidates.get(nextIndex[0]);
                nextIndex[0]++;
                inFlightCount[0]++;
                requestMovieSectionById(candidate, 0, () -> {
                    inFlightCount[0]--;
                    completedCount[0]++;
                    // Each request reports completion exactly once, on success or after its single
                    // retry fails, so this reaches totalCount only on the last one.
                    if (completedCount[0] >= totalCount) {
                        finishSupplementalMovieSectionsLoading();
                    } else if (requestNextBatch[0] != null) {
                        requestNextBatch[0].run();
                    }
                });
            }
        };
        requestNextBatch[0].run();
    }

    /**
     * Marks the cycle loaded and stops deferring. If any merge happened meanwhile, it does one
     * refresh for all of them.
     */
    private void finishSupplementalMovieSectionsLoading() {
        isSupplementalMovieSectionsLoading = false;
        supplementalMovieSectionsLoaded = true;
        deferUiRefreshDuringSupplementalLoad = false;
        if (pendingUiRefreshAfterSupplementalLoad) {
            pendingUiRefreshAfterSupplementalLoad = false;
            refreshMovieCollectionsUi();
        }
    }

    /**
     * Collects the normalized ids and titles of sections already present, then turns the cached
     * movie catalog submenu JSON into fetch candidates for page sections not among them.
     */
    private ArrayList<SectionFetchCandidate> collectMissingMovieSectionCandidates() {
        HashSet<String> loadedTokens = new HashSet<>();
        for (ItemHome section : movieSections) {
            if (section == null) {
                continue;
            }
            String id = normalizeSectionToken(section.getHomeId());
            String title = normalizeSectionToken(section.getHomeTitle());
            if (!TextUtils.isEmpty(id)) {
                loadedTokens.add(id);
            }
            if (!TextUtils.isEmpty(title)) {
                loadedTokens.add(title);
            }
        }

        ArrayList<SectionFetchCandidate> candidates = new ArrayList<>();
        String cachedCatalogSections = myApplication.getCatalogSubmenuRaw("movies");
        appendMissingMovieSectionCandidates(candidates, cachedCatalogSections, loadedTokens);
        return candidates;
    }

    private void appendMissingMovieSectionCandidates(
            ArrayList<SectionFetchCandidate> candidates,
            String rawJson,
            HashSet<String> loadedTokens
    ) {
        // Missing input leaves the candidate list unchanged.
        if (candidates == null || TextUtils.isEmpty(rawJson) || loadedTokens == null) {
            return;
        }
        try {
            // Text that does not start with "[" is parsed as an empty array, so nothing is queued.
            JSONArray rows = new JSONArray(rawJson.trim().startsWith("[") ? rawJson : "[]");
            for (int index = 0; index < rows.length(); index++) {
                if (candidates.size() >= MAX_SUPPLEMENTAL_SECTION_REQUESTS) {
                    break;
                }
                JSONObject row = rows.optJSONObject(index);
                // Rows without an "enabled" key count as enabled.
                if (row == null || !row.optBoolean("enabled", true)) {
                    continue;
                }
                String type = normalizeSectionToken(firstAvailable(row, "type", "action", "filter_type", "kind"));
                if (!"page_section".equals(type)) {
                    continue;
                }

                // The id is the first digit run of the first present key. Example: "section-42"
                // gives 42, and rows without a positive id are skipped.
                int sectionId = parsePositiveInt(firstAvailable(row, "section_id", "page_section_id", "id", "value", "target"));
                if (sectionId <= 0) {
                    continue;
                }

                HashSet<String> requiredTokens = new HashSet<>();
                String sectionIdToken = normalizeSectionToken(String.valueOf(sectionId));
                String slugToken = normalizeSectionToken(firstAvailable(row, "value", "section_slug", "slug", "target"));
                String titleToken = normalizeSectionToken(firstAvailable(row, "label", "title", "name", "text"));
                if (!TextUtils.isEmpty(sectionIdToken)) {
                    requiredTokens.add(sectionIdToken);
                }
                if (!TextUtils.isEmpty(slugToken)) {
                    requiredTokens.add(slugToken);
                }
                if (!TextUtils.isEmpty(titleToken)) {
                    requiredTokens.add(titleToken);
                }
                if (requiredTokens.isEmpty()) {
                    continue;
                }
                // loadedTokens never holds an empty string, so an empty slug or title token here
                // cannot match. A match on any one of the three tokens means the section is
                // already shown.
                if (loadedTokens.contains(sectionIdToken)
                        || loadedTokens.contains(slugToken)
                        || loadedTokens.contains(titleToken)) {
                    continue;
                }

                // Two rows naming the same numeric id produce only one request.
                boolean alreadyQueued = false;
                for (SectionFetchCandidate candidate : candidates) {
                    if (candidate != null && candidate.sectionId == sectionId) {
                        alreadyQueued = true;
                        break;
                    }
                }
                if (alreadyQueued) {
                    continue;
                }
                candidates.add(new SectionFetchCandidate(sectionId, requiredTokens));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks HOME_MORE_URL for one section by id, sending the user id only when logged in. A failed
     * request is retried once with retryCount 1, and onComplete is handed along so it still runs
     * once.
     */
    private void requestMovieSectionById(SectionFetchCandidate candidate, int retryCount, Runnable onComplete) {
        if (candidate == null || candidate.sectionId <= 0) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        final int sectionId = candidate.sectionId;

        AsyncHttpClient client = HttpClientProvider.newClient();
        RequestParams params = new RequestParams();
        API api = new API();
        Gson gson = new Gson();
        JsonObject jsonObject = (JsonObject) gson.toJsonTree(api);
        jsonObject.addProperty("id", String.valueOf(sectionId));
        jsonObject.addProperty("user_id", myApplication.getIsLogin() ? myApplication.getUserId_2() : "");
        params.put("data", API.toBase64(jsonObject.toString()));

        client.post(Constant.HOME_MORE_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    if (!isAdded() || response == null) {
                        return;
                    }
                    JSONObject root = parseRootObject(new String(response));
                    if (root == null) {
                        return;
                    }
                    // Only section objects carrying one of the candidate's tokens are parsed.
                    // Other sections in the response are ignored.
                    ArrayList<ItemHome> supplementalSections = parseSupplementalMovieSections(root, candidate.requiredTokens);
                    if (!supplementalSections.isEmpty()) {
                        mergeSupplementalMovieSections(supplementalSections);
                    }
                } catch (Exception ignored) {
                } finally {
                    // Runs in finally so an early return or a parse exception still advances the
                    // batch.
                    if (onComplete != null) {
                        onComplete.run();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                if (retryCount == 0) {
                    requestMovieSectionById(candidate, 1, onComplete);
                    return;
                }
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        });
    }

    /**
     * Builds sections the same way as resolveMovieSections, but only from this response (no cached
     * home payload) and only for objects matching the tokens. It uses index + 300 instead of index
     * + 100 as the fallback display order.
     */
    private ArrayList<ItemHome> parseSupplementalMovieSections(JSONObject root, HashSet<String> requiredTokens) {
        ArrayList<ItemHome> sections = new ArrayList<>();
        if (root == null) {
            return sections;
        }
        String[] supportedSectionKeys = new String[]{
                "movie_page_sections",
                "movies_page_sections",
                "filmes_page_sections",
                "page_sections",
                "page_section",
                "custom_sections",
                "movie_sections",
                "movies_sections",
                "sections"
        };
        ArrayList<JSONObject> sectionObjects = collectSectionObjects(root, supportedSectionKeys);
        JSONObject nestedRoot = root.optJSONObject("VIDEO_STREAMING_APP");
        if (nestedRoot != null) {
            appendSectionObjects(sectionObjects, nestedRoot, supportedSectionKeys);
        }
        for (int index = 0; index < sectionObjects.size(); index++) {
            JSONObject sectionObject = sectionObjects.get(index);
            if (sectionObject == null || !matchesRequiredSectionToken(sectionObject, requiredTokens)) {
                continue;
            }
            String sectionType = resolveMovieSectionType(
                    sectionObject,
                    firstAvailable(sectionObject, "section_type", "home_type", "content_type", "video_type")
            );
            JSONArray sectionContent = extractSectionContentArray(sectionObject);
            if (sectionContent == null || sectionContent.length() == 0) {
                continue;
            }

            ItemHome homeSection = new ItemHome();
            String homeTitle = firstAvailable(sectionObject, "section_title", "home_title", "title", "name");
            homeSection.setHomeId(resolveSectionId(sectionObject, index, homeTitle));
            homeSection.setHomeTitle(homeTitle);
            homeSection.setHomeType("Movie");
            homeSection.setDisplayOrder(parseDisplayOrder(sectionObject, index + 300));

            String sectionCardStyle = resolveCardStyle(sectionObject, "poster");
            ArrayList<ItemHomeContent> contents = new ArrayList<>();
            for (int contentIndex = 0; contentIndex < sectionContent.length(); contentIndex++) {
                JSONObject contentItem = sectionContent.optJSONObject(contentIndex);
                if (contentItem == null) {
                    continue;
                }
                ItemHomeContent content = new ItemHomeContent();
                String rawVideoType = firstAvailable(contentItem, "video_type", "home_type", "content_type", "show_type");
                if (TextUtils.isEmpty(rawVideoType)) {
                    rawVideoType = sectionType;
                }
                String videoType = resolveMovieSectionType(contentItem, rawVideoType);
                // Items whose resolved type is not Movie are dropped, as are items without an id.
                // The id check comes before any other field is set.
                if (!"Movie".equals(videoType)) {
                    continue;
                }
                content.setVideoId(firstAvailable(
                        contentItem,
                        "video_id",
                        "post_id",
                        "content_id",
                        "movie_id",
                        "show_id",
                        "id"
                ));
                if (TextUtils.isEmpty(content.getVideoId())) {
                    continue;
                }
                content.setVideoType(videoType);
                content.setHomeType(videoType);
                content.setVideoTitle(firstAvailable(contentItem, "video_title", "movie_title", "show_title", "title"));
                String itemCardStyle = resolveCardStyle(contentItem, sectionCardStyle);
                content.setCardStyle(itemCardStyle);
                content.setVideoImage(resolveSectionImage(contentItem, videoType, itemCardStyle));
                content.setVideoLogo(resolveSectionLogo(contentItem, videoType));
                content.setVideoBadge(resolveSectionBadge(contentItem, sectionObject, videoType));
                content.setVideoMeta(resolveSectionMeta(contentItem, videoType));
                content.setPremium("Paid".equalsIgnoreCase(firstAvailable(contentItem, "movie_access", "show_access", "series_access", "video_access", "movie_access")));
                contents.add(content);
            }

            if (!contents.isEmpty()) {
                homeSection.setItemHomeContents(contents);
                sections.add(homeSection);
            }
        }
        return sections;
    }

    /**
     * An empty token set accepts every section. Otherwise the id, then the slug, then the title is
     * normalized and looked up. Example: the title "Action & Adventure" becomes the token
     * action_and_adventure.
     */
    private boolean matchesRequiredSectionToken(JSONObject sectionObject, HashSet<String> requiredTokens) {
        if (requiredTokens == null || requiredTokens.isEmpty()) {
            return true;
        }
        String homeId = normalizeSectionToken(firstAvailable(sectionObject, "section_id", "home_id", "id"));
        if (!TextUtils.isEmpty(homeId) && requiredTokens.contains(homeId)) {
            return true;
        }
        String sectionSlug = normalizeSectionToken(firstAvailable(sectionObject, "section_slug", "slug"));
        if (!TextUtils.isEmpty(sectionSlug) && requiredTokens.contains(sectionSlug)) {
            return true;
        }
        String homeTitle = normalizeSectionToken(firstAvailable(sectionObject, "section_title", "home_title", "title", "name"));
        return !TextUtils.isEmpty(homeTitle) && requiredTokens.contains(homeTitle);
    }

    /**
     * Appends incoming sections whose normalized id and title are both new, adding their tokens as
     * it goes, so two incoming sections with one title keep only the first. Order is restored
     * later by refreshMovieCollectionsUi.
     */
    private void mergeSupplementalMovieSections(ArrayList<ItemHome> supplementalSections) {
        if (!isAdded() || supplementalSections == null || supplementalSections.isEmpty()) {
            return;
        }
        HashSet<String> existingTokens = new HashSet<>();
        for (ItemHome section : movieSections) {
            if (section == null) {
                continue;
            }
            String id = normalizeSectionToken(section.getHomeId());
            String title = normalizeSectionToken(section.getHomeTitle());
            if (!TextUtils.isEmpty(id)) {
                existingTokens.add(id);
            }
            if (!TextUtils.isEmpty(title)) {
                existingTokens.add(title);
            }
        }

        boolean changed = false;
        for (ItemHome incoming : supplementalSections) {
            if (incoming == null || incoming.getItemHomeContents() == null || incoming.getItemHomeContents().isEmpty()) {
                continue;
            }
            String id = normalizeSectionToken(incoming.getHomeId());
            String title = normalizeSectionToken(incoming.getHomeTitle());
            boolean known = (!TextUtils.isEmpty(id) && existingTokens.contains(id))
                    || (!TextUtils.isEmpty(title) && existingTokens.contains(title));
            if (known) {
                continue;
            }
            movieSections.add(incoming);
            if (!TextUtils.isEmpty(id)) {
                existingTokens.add(id);
            }
            if (!TextUtils.isEmpty(title)) {
                existingTokens.add(title);
            }
            changed = true;
        }

        if (!changed) {
            return;
        }
        // During a batch the refresh is only recorded. finishSupplementalMovieSectionsLoading
        // performs it once.
        if (deferUiRefreshDuringSupplementalLoad) {
            pendingUiRefreshAfterSupplementalLoad = true;
            return;
        }
        refreshMovieCollectionsUi();
    }

    /**
     * Re-adds earlier sections that have content and share no id or title token with the new list.
     * They go after the already sorted new sections and are not sorted again here.
     */
    private void mergePreservedMovieSections(ArrayList<ItemHome> previousSections) {
        if (previousSections == null || previousSections.isEmpty()) {
            return;
        }
        HashSet<String> existingTokens = new HashSet<>();
        for (ItemHome section : movieSections) {
            addMovieSectionTokens(existingTokens, section);
        }
        for (ItemHome previous : previousSections) {
            if (previous == null || previous.getItemHomeContents() == null || previous.getItemHomeContents().isEmpty()) {
                continue;
            }
            if (hasMovieSectionToken(existingTokens, previous)) {
                continue;
            }
            movieSections.add(previous);
            addMovieSectionTokens(existingTokens, previous);
        }
    }

    /**
     * Adds the section's non-empty normalized id and title to the set.
     */
    private void addMovieSectionTokens(HashSet<String> tokens, ItemHome section) {
        if (section == null) {
            return;
        }
        String id = normalizeSectionToken(section.getHomeId());
        String title = normalizeSectionToken(section.getHomeTitle());
        if (!TextUtils.isEmpty(id)) {
            tokens.add(id);
        }
        if (!TextUtils.isEmpty(title)) {
            tokens.add(title);
        }
    }

    /**
     * True when either normalized token of the section is already in the set. Empty tokens never
     * match.
     */
    private boolean hasMovieSectionToken(HashSet<String> tokens, ItemHome section) {
        if (section == null) {
            return false;
        }
        String id = normalizeSectionToken(section.getHomeId());
        String title = normalizeSectionToken(section.getHomeTitle());
        return (!TextUtils.isEmpty(id) && tokens.contains(id))
                || (!TextUtils.isEmpty(title) && tokens.contains(title));
    }

    /**
     * Sorting comes first because merges append at the end. The rest repeats the render sequence
     * of applyMoviesPayload.
     */
    private void refreshMovieCollectionsUi() {
        HomeAdapter.sortSectionsForDisplay(movieSections);
        rebuildMovieFilters();
        applyMovieFilter(activeCategoryFilter, false);
        distributeMovieSections();
        prefetchMovieImages();
        bindAdapters();
    }

    /**
     * Fills the three display lists from movieList. Top 10 comes only from configuredTop10Items,
     * capped at ten. The movies outside it are split in half between the For You grid and the
     * Featured grid.
     */
    private void distributeMovieSections() {
        top10List.clear();
        forYouList.clear();
        featuredList.clear();

        int size = movieList.size();
        if (!configuredTop10Items.isEmpty()) {
            int configuredTop10Count = Math.min(10, configuredTop10Items.size());
            top10List.addAll(configuredTop10Items.subList(0, configuredTop10Count));
        }

        HashSet<String> top10Ids = new HashSet<>();
        for (ItemMovie top10Item : top10List) {
            if (top10Item != null && top10Item.getMovieId() != null) {
                top10Ids.add(top10Item.getMovieId());
            }
        }

        ArrayList<ItemMovie> remainingMovies = new ArrayList<>();
        for (int index = 0; index < size; index++) {
            ItemMovie item = movieList.get(index);
            if (item == null) {
                continue;
            }
            if (top10Ids.contains(item.getMovieId())) {
                continue;
            }
            remainingMovies.add(item);
        }
        // If every movie is in the Top 10, the grids show the whole filtered list instead of
        // nothing.
        if (remainingMovies.isEmpty()) {
            remainingMovies.addAll(movieList);
        }

        // Example: 7 remaining movies give forYouCount = max(1, 3) = 3, so For You gets 3 and
        // Featured 4. With 1 movie, For You takes it and Featured copies it below.
        int forYouCount = Math.max(1, remainingMovies.size() / 2);
        for (int index = 0; index < remainingMovies.size(); index++) {
            if (index < forYouCount) {
                forYouList.add(remainingMovies.get(index));
            } else {
                featuredList.add(remainingMovies.get(index));
            }
        }

        if (featuredList.isEmpty()) {
            featuredList.addAll(forYouList);
        }
    }

    /**
     * Reads only the first ten entries of the Top 10 array. Entries skipped for a "status" key or
     * an empty id are not replaced by later ones: 12 entries with one skipped among the first ten
     * give 9 items.
     */
    private void resolveConfiguredTop10Items(JSONObject root) {
        configuredTop10Items.clear();
        // The source is the configured Top 10 section identifier, used only when no explicit Top
        // 10 array exists.
        JSONArray top10Array = resolveTop10Array(root, myApplication.getMovieTop10Source());
        if (top10Array == null || top10Array.length() == 0) {
            return;
        }

        int topItemLimit = Math.min(10, top10Array.length());
        for (int index = 0; index < topItemLimit; index++) {
            JSONObject item = top10Array.optJSONObject(index);
            if (item == null || item.has("status")) {
                continue;
            }
            ItemMovie movie = parseMovieItem(item);
            if (movie != null && !movie.getMovieId().isEmpty()) {
                configuredTop10Items.add(movie);
            }
        }
    }

    /**
     * Rebuilds movieSections from the payload root, its VIDEO_STREAMING_APP object and the cached
     * home payload. appendSectionObjects merges duplicates between those three sources. root must
     * be non-null, and both callers check that.
     */
    private void resolveMovieSections(JSONObject root) {
        movieSections.clear();
        String[] supportedSectionKeys = new String[]{
                "movie_page_sections",
                "movies_page_sections",
                "filmes_page_sections",
                "page_sections",
                "page_section",
                "custom_sections",
                "movie_sections",
                "movies_sections",
                "sections"
        };
        ArrayList<JSONObject> sectionObjects = collectSectionObjects(root, supportedSectionKeys);
        JSONObject nestedRoot = root.optJSONObject("VIDEO_STREAMING_APP");
        if (nestedRoot != null) {
            appendSectionObjects(sectionObjects, nestedRoot, supportedSectionKeys);
        }
        appendSectionObjects(
                sectionObjects,
                resolveCachedHomeSectionObject(),
                "movie_page_sections",
                "movies_page_sections",
                "filmes_page_sections",
                "page_sections",
                "page_section",
                "custom_sections",
                "movie_sections",
                "movies_sections",
                "sections"
        );
        if (sectionObjects.isEmpty()) {
            return;
        }

        for (int index = 0; index < sectionObjects.size(); index++) {
            JSONObject sectionObject = sectionObjects.get(index);
            if (sectionObject == null) {
                continue;
            }

            String sectionType = resolveMovieSectionType(
                    sectionObject,
                    firstAvailable(sectionObject, "section_type", "home_type", "content_type", "video_type")
            );
            JSONArray sectionContent = extractSectionContentArray(sectionObject);
            // Sections with no content array are dropped before an ItemHome is made.
            if (sectionContent == null || sectionContent.length() == 0) {
                continue;
            }

            ItemHome homeSection = new ItemHome();
            String homeTitle = firstAvailable(sectionObject, "section_title", "home_title", "title", "name");
            homeSection.setHomeId(resolveSectionId(sectionObject, index, homeTitle));
            homeSection.setHomeTitle(homeTitle);
            homeSection.setHomeType("Movie");
            // Sections without an explicit order get their position plus 100.
            homeSection.setDisplayOrder(parseDisplayOrder(sectionObject, index + 100));

            String sectionCardStyle = resolveCardStyle(sectionObject, "poster");
            ArrayList<ItemHomeContent> contents = new ArrayList<>();
            for (int contentIndex = 0; contentIndex < sectionContent.length(); contentIndex++) {
                JSONObject contentItem = sectionContent.optJSONObject(contentIndex);
                if (contentItem == null) {
                    continue;
                }

                ItemHomeContent content = new ItemHomeContent();
                String rawVideoType = firstAvailable(contentItem, "video_type", "home_type", "content_type", "show_type");
                if (TextUtils.isEmpty(rawVideoType)) {
                    rawVideoType = sectionType;
                }
                String videoType = resolveMovieSectionType(contentItem, rawVideoType);
                if (!"Movie".equals(videoType)) {
                    continue;
                }
                content.setVideoId(firstAvailable(
                        contentItem,
                        "video_id",
                        "post_id",
                        "content_id",
                        "movie_id",
                        "show_id",
                        "id"
                ));
                content.setVideoType(videoType);
                content.setHomeType(videoType);
                content.setVideoTitle(firstAvailable(contentItem, "video_title", "movie_title", "show_title", "title"));
                String itemCardStyle = resolveCardStyle(contentItem, sectionCardStyle);
                content.setCardStyle(itemCardStyle);
                content.setVideoImage(resolveSectionImage(contentItem, videoType, itemCardStyle));
                content.setVideoLogo(resolveSectionLogo(contentItem, videoType));
                content.setVideoBadge(resolveSectionBadge(contentItem, sectionObject, videoType));
                content.setVideoMeta(resolveSectionMeta(contentItem, videoType));
                content.setPremium("Paid".equalsIgnoreCase(firstAvailable(contentItem, "movie_access", "show_access", "series_access", "video_access", "movie_access")));

                // Unlike the supplemental parser, the id is checked after the fields are filled.
                // Items without one are still dropped.
                if (!TextUtils.isEmpty(content.getVideoId())) {
                    contents.add(content);
                }
            }

            if (!contents.isEmpty()) {
                homeSection.setItemHomeContents(contents);
                movieSections.add(homeSection);
            }
        }
        // Sorted here, before mergePreservedMovieSections appends any carried-over sections.
        HomeAdapter.sortSectionsForDisplay(movieSections);
    }

    /**
     * Explicit Top 10 arrays win, first on the root and then on the nested object. Otherwise it
     * looks for the section whose first present identifier key normalizes to the configured
     * source, searching the nested object before the root.
     */
    private JSONArray resolveTop10Array(JSONObject root, String source) {
        JSONObject nestedRoot = root.optJSONObject("VIDEO_STREAMING_APP");
        JSONArray direct = firstAvailableArray(root, "top10_movies", "top_10_movies", "movies_top10", "top10_section", "top_10_section");
        if (direct != null && direct.length() > 0) {
            return direct;
        }

        JSONArray nestedDirect = firstAvailableArray(nestedRoot, "top10_movies", "top_10_movies", "movies_top10", "top10_section", "top_10_section");
        if (nestedDirect != null && nestedDirect.length() > 0) {
            return nestedDirect;
        }

        if (source == null || source.trim().isEmpty()) {
            return null;
        }

        String requestedSource = normalizeSectionToken(source);
        JSONArray sectionArray = firstAvailableArray(
                nestedRoot,
                "movie_page_sections",
                "movies_page_sections",
                "filmes_page_sections",
                "page_sections",
                "page_section",
                "custom_sections",
                "movie_sections",
                "movies_sections",
                "sections"
        );
        if (sectionArray == null) {
            sectionArray = firstAvailableArray(
                    root,
                    "movie_page_sections",
                    "movies_page_sections",
                    "filmes_page_sections",
                    "page_sections",
                    "page_section",
                    "custom_sections",
                    "movie_sections",
                    "movies_sections",
                    "sections"
            );
        }
        if (sectionArray == null) {
            return null;
        }

        for (int index = 0; index < sectionArray.length(); index++) {
            JSONObject sectionObject = sectionArray.optJSONObject(index);
            if (sectionObject == null) {
                continue;
            }
            // Only the first non-empty key counts, so a section that has an id can be matched only
            // by that id, not by its slug or title.
            String sectionId = normalizeSectionToken(firstAvailable(sectionObject, "section_id", "home_id", "id", "section_slug", "slug", "home_title", "section_title", "title"));
            if (!requestedSource.equals(sectionId)) {
                continue;
            }
            JSONArray content = extractSectionContentArray(sectionObject);
            if (content != null && content.length() > 0) {
                return content;
            }
        }
        return null;
    }

    private ArrayList<JSONObject> collectSectionObjects(JSONObject root, String... keys) {
        ArrayList<JSONObject> sections = new ArrayList<>();
        appendSectionObjects(sections, root, keys);
        return sections;
    }

    /**
     * Appends section objects found under each key, deduplicated by fingerprint against both the
     * existing target entries and new ones. A duplicate that scores higher replaces the kept
     * object at its original position.
     */
    private void appendSectionObjects(ArrayList<JSONObject> target, JSONObject sourceRoot, String... keys) {
        if (target == null || sourceRoot == null || keys == null) {
            return;
        }
        HashSet<String> seenFingerprints = new HashSet<>();
        HashMap<String, Integer> fingerprintToIndex = new HashMap<>();
        for (int index = 0; index < target.size(); index++) {
            String fingerprint = buildSectionFingerprint(target.get(index));
            if (!TextUtils.isEmpty(fingerprint)) {
                seenFingerprints.add(fingerprint);
                fingerprintToIndex.put(fingerprint, index);
            }
        }
        for (String key : keys) {
            JSONArray array = resolveArrayForKey(sourceRoot, key);
            if (array == null || array.length() == 0) {
                continue;
            }
            for (int index = 0; index < array.length(); index++) {
                JSONObject section = array.optJSONObject(index);
                if (section == null) {
                    continue;
                }
                String fingerprint = buildSectionFingerprint(section);
                if (TextUtils.isEmpty(fingerprint)) {
                    // Sections without a fingerprint get a key-and-index one, so they are never
                    // merged with each other within one key.
                    fingerprint = key + "_" + index;
                }
                Integer existingIndex = fingerprintToIndex.get(fingerprint);
                // Example: "sections" and "movie_sections" both list id 7 of type movie at order
                // 2, giving fingerprint 7_movie_2. The second copy replaces the first only when
                // its score is higher.
                if (existingIndex == null && seenFingerprints.add(fingerprint)) {
                    target.add(section);
                    fingerprintToIndex.put(fingerprint, target.size() - 1);
                    continue;
                }
                if (existingIndex != null) {
                    JSONObject existingSection = target.get(existingIndex);
                    if (scoreMovieSectionCandidate(section) > scoreMovieSectionCandidate(existingSection)) {
                        target.set(existingIndex, section);
                    }
                }
            }
        }
    }

    /**
     * Richness score for choosing between duplicates: 10 per content item, counting at most 200
     * items, plus 5 for a title, 3 for a type and 1 for an image style. Example: 12 items and a
     * title give 125.
     */
    private int scoreMovieSectionCandidate(JSONObject section) {
        if (section == null) {
            return 0;
        }
        int score = 0;
        JSONArray sectionContent = extractSectionContentArray(section);
        if (sectionContent != null) {
            score += Math.min(sectionContent.length(), 200) * 10;
        }
        if (!TextUtils.isEmpty(firstAvailable(section, "section_title", "home_title", "title", "name"))) {
            score += 5;
        }
        if (!TextUtils.isEmpty(firstAvailable(section, "section_type", "home_type", "content_type", "video_type"))) {
            score += 3;
        }
        if (!TextUtils.isEmpty(firstAvailable(section, "image_type", "section_image_type", "home_image_type", "card_style"))) {
            score += 1;
        }
        return score;
    }

    /**
     * Identity used for deduplication: the first present id, slug or title, plus type and display
     * order when present. Example: id "12", type "Movie", order "3" give 12_movie_3. No identifier
     * yields "".
     */
    private String buildSectionFingerprint(JSONObject section) {
        if (section == null) {
            return "";
        }
        String id = normalizeSectionToken(firstAvailable(section, "section_id", "home_id", "id", "section_slug", "slug", "home_title", "section_title", "title", "name"));
        if (TextUtils.isEmpty(id)) {
            return "";
        }
        String type = normalizeSectionToken(firstAvailable(section, "section_type", "home_type", "content_type", "video_type"));
        int order = parseDisplayOrder(section, -1);
        StringBuilder fingerprint = new StringBuilder(id);
        if (!TextUtils.isEmpty(type)) {
            fingerprint.append("_").append(type);
        }
        if (order >= 0) {
            fingerprint.append("_").append(order);
        }
        return fingerprint.toString();
    }

    /**
     * Resolves one key to a non-empty array, whether stored directly, wrapped in an object under a
     * content-like key, or serialized as a JSON string. Empty arrays and parse failures give null.
     */
    private JSONArray resolveArrayForKey(JSONObject root, String key) {
        if (root == null || TextUtils.isEmpty(key)) {
            return null;
        }

        JSONArray directArray = root.optJSONArray(key);
        if (directArray != null && directArray.length() > 0) {
            return directArray;
        }

        JSONObject objectValue = root.optJSONObject(key);
        if (objectValue != null) {
            JSONArray nested = firstAvailableArray(
                    objectValue,
                    "data",
                    "items",
                    "content",
                    "section_content",
                    "page_content",
                    "home_content",
                    "sections",
                    "page_sections",
                    "movies",
                    "movie",
                    "movie_sections",
                    "movies_sections",
                    "custom_sections",
                    "videos"
            );
            if (nested != null && nested.length() > 0) {
                return nested;
            }
        }

        String rawValue = root.optString(key, "").trim();
        if (rawValue.isEmpty() || "null".equalsIgnoreCase(rawValue)) {
            return null;
        }
        try {
            if (rawValue.startsWith("[")) {
                JSONArray parsed = new JSONArray(rawValue);
                return parsed.length() > 0 ? parsed : null;
            }
            if (rawValue.startsWith("{")) {
                JSONObject parsedObject = new JSONObject(rawValue);
                JSONArray nested = firstAvailableArray(
                        parsedObject,
                        "data",
                        "items",
                        "content",
                        "section_content",
                        "page_content",
                        "home_content",
                        "sections"
                );
                return nested != null && nested.length() > 0 ? nested : null;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Parses the stored home payload and returns its VIDEO_STREAMING_APP object when present,
     * otherwise the root. A missing or unparsable payload gives null.
     */
    private JSONObject resolveCachedHomeSectionObject() {
        if (myApplication == null) {
            return null;
        }
        String homePayload = myApplication.getHomePayload();
        if (TextUtils.isEmpty(homePayload)) {
            return null;
        }
        try {
            JSONObject homeRoot = new JSONObject(homePayload);
            JSONObject nestedRoot = homeRoot.optJSONObject("VIDEO_STREAMING_APP");
            return nestedRoot != null ? nestedRoot : homeRoot;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * For each key in order, returns the first non-empty array it can find: a direct array, an
     * array inside a wrapper object (searched recursively), or a JSON array or object stored as a
     * string. Empty results fall through to the next key.
     */
    private JSONArray firstAvailableArray(JSONObject object, String... keys) {
        if (object == null) {
            return null;
        }
        for (String key : keys) {
            JSONArray array = object.optJSONArray(key);
            if (array != null && array.length() > 0) {
                return array;
            }
            JSONObject objectValue = object.optJSONObject(key);
            if (objectValue != null) {
                JSONArray nested = firstAvailableArray(
                        objectValue,
                        "data",
                        "items",
                        "content",
                        "section_content",
                        "page_content",
                        "home_content",
                        "sections",
                        "page_sections",
                        "movie_sections",
                        "movies_sections",
                        "custom_sections",
                        "movies",
                        "movie",
                        "videos"
                );
                if (nested != null && nested.length() > 0) {
                    return nested;
                }
            }
            // optString is used here because payloads sometimes carry arrays and objects
            // serialized as strings. The literal "null" is treated as absent.
            String rawValue = object.optString(key, "").trim();
            if (!rawValue.isEmpty() && !"null".equalsIgnoreCase(rawValue) && rawValue.startsWith("[")) {
                try {
                    JSONArray parsed = new JSONArray(rawValue);
                    if (parsed.length() > 0) {
                        return parsed;
                    }
                } catch (Exception ignored) {
                }
            }
            if (!rawValue.isEmpty() && !"null".equalsIgnoreCase(rawValue) && rawValue.startsWith("{")) {
                try {
                    JSONObject parsedObject = new JSONObject(rawValue);
                    JSONArray nested = firstAvailableArray(
                            parsedObject,
                            "data",
                            "items",
                            "content",
                            "section_content",
                            "page_content",
                            "home_content",
                            "sections",
                            "page_sections",
                            "movies",
                            "movie",
                            "movie_sections",
                            "movies_sections",
                            "custom_sections",
                            "posts",
                            "post_list",
                            "videos"
                    );
                    if (nested != null && nested.length() > 0) {
                        return nested;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Finds a section's item array under the many content key names.
     */
    private JSONArray extractSectionContentArray(JSONObject sectionObject) {
        JSONArray direct = firstAvailableArray(
                sectionObject,
                "section_content", "page_content", "page_items", "section_items", "home_content", "items", "list", "content",
                "contents", "data", "records", "results", "posts", "post_list",
                "movies", "movie", "movie_list", "videos"
        );
        if (direct != null && direct.length() > 0) {
            return direct;
        }

        // Second pass: firstAvailableArray's wrapper search does not try keys such as "list",
        // "records" or "results", so a section_content object holding those is unwrapped here.
        JSONObject sectionContent = sectionObject.optJSONObject("section_content");
        if (sectionContent != null) {
            JSONArray nested = firstAvailableArray(
                    sectionContent,
                    "items", "section_items", "list", "content", "contents", "data", "records", "results",
                    "posts", "post_list", "movies", "movie", "videos"
            );
            if (nested != null && nested.length() > 0) {
                return nested;
            }
        }
        return null;
    }

    /**
     * Canonical token for comparing ids, slugs and titles. Example: "  Top 10 & More!  " becomes
     * top_10_and_more. Characters outside a-z and 0-9 collapse to single underscores.
     */
    private String normalizeSectionToken(String value) {
        if (value == null) {
            return "";
        }
        return value.trim()
                .toLowerCase(Locale.US)
                .replace("&", "and")
                .replaceAll("[^a-z0-9]+", "_")
                .replaceAll("^_+|_+$", "");
    }

    private String normalizeVideoType(String value) {
        String normalized = normalizeVideoTypeOrEmpty(value);
        return TextUtils.isEmpty(normalized) ? "Movie" : normalized;
    }

    /**
     * Maps known type synonyms to Movie, Shows, Sports or LiveTV, ignoring case and whitespace.
     * Anything else gives "", which lets callers fall back.
     */
    private String normalizeVideoTypeOrEmpty(String value) {
        if (value == null) {
            return "";
        }
        switch (value.trim().toLowerCase(Locale.US)) {
            case "series":
            case "show":
            case "shows":
                return "Shows";
            case "sports":
            case "sport":
                return "Sports";
            case "livetv":
            case "live_tv":
            case "tv":
                return "LiveTV";
            case "movie":
            case "movies":
                return "Movie";
            default:
                return "";
        }
    }

    /**
     * A recognized explicit type wins. Otherwise the type is inferred from show ids, then movie
     * ids, then show artwork. An object with none of these counts as Movie.
     */
    private String resolveMovieSectionType(JSONObject sectionObject, String fallbackType) {
        String normalizedFallback = normalizeVideoTypeOrEmpty(fallbackType);
        if (!TextUtils.isEmpty(normalizedFallback)) {
            return normalizedFallback;
        }
        if (sectionObject != null && !TextUtils.isEmpty(firstAvailable(sectionObject, "show_id", "show_id", "series_id"))) {
            return "Shows";
        }
        if (sectionObject != null && !TextUtils.isEmpty(firstAvailable(sectionObject, "movie_id", "movie_id"))) {
            return "Movie";
        }
        if (sectionObject != null && !TextUtils.isEmpty(firstAvailable(sectionObject, "show_poster", "show_thumb", "series_logo", "show_logo"))) {
            return "Shows";
        }
        return "Movie";
    }

    /**
     * Builds an ItemMovie from the first present key for each field. Missing fields become "", and
     * premium is set only when the access value equals "Paid" ignoring case.
     */
    private ItemMovie parseMovieItem(JSONObject jsonObject) {
        ItemMovie movie = new ItemMovie();
        movie.setMovieId(firstAvailable(jsonObject, "movie_id", "id", "video_id"));
        movie.setMovieName(firstAvailable(jsonObject, "movie_title", "title", "video_title"));
        movie.setMovieImage(resolveMovieImage(jsonObject));
        movie.setMovieLogo(resolveMovieLogo(jsonObject));
        movie.setMovieDate(firstAvailable(jsonObject, "release_date", "release_date", "year"));
        movie.setMovieDuration(firstAvailable(jsonObject, "movie_duration", "duration", "runtime"));
        movie.setMovieContentRating(firstAvailable(jsonObject, "content_rating", "content_rating", "tmdb_content_rating"));
        movie.setMovieShareLink(firstAvailable(jsonObject, "share_url", "share_url"));
        movie.setPremium("Paid".equalsIgnoreCase(firstAvailable(jsonObject, "movie_access", "video_access")));
        return movie;
    }

    /**
     * Warms the image cache for what appears first: up to 10 Top 10 posters, plus either the first
     * 2 items of the first 3 sections or 8 posters from each grid. At most 24 URLs are passed on.
     */
    private void prefetchMovieImages() {
        ArrayList<String> imageUrls = new ArrayList<>();
        collectMovieImages(top10List, imageUrls, 10);
        if (!movieSections.isEmpty()) {
            for (int index = 0; index < Math.min(3, movieSections.size()); index++) {
                ItemHome section = movieSections.get(index);
                if (section == null || section.getItemHomeContents() == null) {
                    continue;
                }
                int sectionLimit = Math.min(2, section.getItemHomeContents().size());
                for (int contentIndex = 0; contentIndex < sectionLimit; contentIndex++) {
                    ItemHomeContent content = (ItemHomeContent) section.getItemHomeContents().get(contentIndex);
                    if (content != null && !TextUtils.isEmpty(content.getVideoImage())) {
                        imageUrls.add(content.getVideoImage());
                    }
                }
            }
        } else {
            collectMovieImages(forYouList, imageUrls, 8);
            collectMovieImages(featuredList, imageUrls, 8);
        }
        ImageLoader.prefetchAllPosters(imageUrls, 24);
    }

    /**
     * The limit counts list positions, not URLs added, so null or blank images among the first
     * positions reduce the total.
     */
    private void collectMovieImages(ArrayList<ItemMovie> source, ArrayList<String> target, int limit) {
        int prefetchLimit = Math.min(limit, source.size());
        for (int i = 0; i < prefetchLimit; i++) {
            if (source.get(i) == null || source.get(i).getMovieImage() == null || source.get(i).getMovieImage().trim().isEmpty()) {
                continue;
            }
            target.add(source.get(i).getMovieImage());
        }
    }

    /**
     * Shows either the empty state or the content. The Top 10 row is independent, and server
     * sections replace both grids entirely. Adapters are created once, re-attached if the
     * RecyclerView lost them, and otherwise just notified.
     */
    private void bindAdapters() {
        if (movieList.isEmpty() && movieSections.isEmpty()) {
            nestedScrollMovies.setVisibility(View.GONE);
            // While a supplemental batch is running the not-found layout stays hidden, since
            // sections may still arrive.
            lytNotFound.setVisibility(isSupplementalMovieSectionsLoading ? View.GONE : View.VISIBLE);
            return;
        }

        nestedScrollMovies.setVisibility(View.VISIBLE);
        lytNotFound.setVisibility(View.GONE);

        if (!top10List.isEmpty()) {
            rvTop10.setVisibility(View.VISIBLE);
            if (tvTop10SectionTitle != null) {
                tvTop10SectionTitle.setVisibility(View.VISIBLE);
            }
            if (top10Adapter == null) {
                top10Adapter = new MovieTop10Adapter(requireContext(), top10List);
                rvTop10.setAdapter(top10Adapter);
                // The click listeners read the list at click time, so after a refill a position
                // maps to the current content.
                top10Adapter.setOnItemClickListener(position -> openMovieDetails(top10List, position));
                top10Adapter.setOnOverflowClickListener((view, position) -> showMovieOverflow(view, top10List, position));
            } else {
                if (rvTop10.getAdapter() != top10Adapter) {
                    rvTop10.setAdapter(top10Adapter);
                }
                top10Adapter.notifyDataSetChanged();
            }
        } else {
            rvTop10.setVisibility(View.GONE);
            if (tvTop10SectionTitle != null) {
                tvTop10SectionTitle.setVisibility(View.GONE);
            }
        }

        if (!movieSections.isEmpty()) {
            rvMovieSections.setVisibility(View.VISIBLE);
            tvForYouSectionTitle.setVisibility(View.GONE);
            rvForYou.setVisibility(View.GONE);
            tvFeaturedSectionTitle.setVisibility(View.GONE);
            rvFeatured.setVisibility(View.GONE);
            if (movieSectionsAdapter == null) {
                movieSectionsAdapter = new HomeAdapter(requireContext(), movieSections);
                rvMovieSections.setAdapter(movieSectionsAdapter);
                movieSectionsAdapter.setOnItemClickListener(this::openMovieSectionMore);
            } else {
                if (rvMovieSections.getAdapter() != movieSectionsAdapter) {
                    rvMovieSections.setAdapter(movieSectionsAdapter);
                }
                movieSectionsAdapter.notifyDataSetChanged();
            }
        } else {
            rvMovieSections.setVisibility(View.GONE);
            tvForYouSectionTitle.setVisibility(View.VISIBLE);
            rvForYou.setVisibility(View.VISIBLE);
            tvFeaturedSectionTitle.setVisibility(View.VISIBLE);
            rvFeatured.setVisibility(View.VISIBLE);
            if (forYouAdapter == null) {
                forYouAdapter = new MoviePosterAdapter(forYouList, R.layout.row_movie_grid_item_premium, true, false);
                rvForYou.setAdapter(forYouAdapter);
                forYouAdapter.setOnItemClickListener(position -> openMovieDetails(forYouList, position));
                forYouAdapter.setOnOverflowClickListener((view, position) -> showMovieOverflow(view, forYouList, position));
            } else {
                if (rvForYou.getAdapter() != forYouAdapter) {
                    rvForYou.setAdapter(forYouAdapter);
                }
                forYouAdapter.notifyDataSetChanged();
            }

            if (featuredAdapter == null) {
                featuredAdapter = new MoviePosterAdapter(featuredList, R.layout.row_movie_grid_item_premium, false, false);
                rvFeatured.setAdapter(featuredAdapter);
                featuredAdapter.setOnItemClickListener(position -> openMovieDetails(featuredList, position));
                featuredAdapter.setOnOverflowClickListener((view, position) -> showMovieOverflow(view, featuredList, position));
            } else {
                if (rvFeatured.getAdapter() != featuredAdapter) {
                    rvFeatured.setAdapter(featuredAdapter);
                }
                featuredAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ignores stale positions outside the list. The image and logo are passed along as the
     * "pref_image" and "pref_logo" extras.
     */
    private void openMovieDetails(ArrayList<ItemMovie> source, int position) {
        if (position < 0 || position >= source.size()) {
            return;
        }
        ItemMovie item = source.get(position);
        Intent intent = new Intent(getActivity(), MovieDetailsActivity.class);
        intent.putExtra("Id", item.getMovieId());
        intent.putExtra("pref_image", item.getMovieImage());
        intent.putExtra("pref_logo", item.getMovieLogo());
        startActivity(intent);
    }

    /**
     * The movie is captured when the menu opens, so a later list refresh does not change what the
     * menu acts on.
     */
    private void showMovieOverflow(View anchor, ArrayList<ItemMovie> source, int position) {
        if (position < 0 || position >= source.size()) {
            return;
        }
        ItemMovie item = source.get(position);
        PopupMenu popupMenu = new PopupMenu(requireContext(), anchor);
        popupMenu.getMenuInflater().inflate(R.menu.menu_movie_card_actions, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(menuItem -> handleOverflowAction(menuItem, item));
        popupMenu.show();
    }

    private boolean handleOverflowAction(MenuItem menuItem, ItemMovie item) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_movie_card_watchlist) {
            addMovieToWatchList(item);
            return true;
        }
        if (itemId == R.id.action_movie_card_share) {
            shareMovie(item);
            return true;
        }
        return false;
    }

    /**
     * A logged-out user only gets a toast. Otherwise the WatchList helper is called with the movie
     * id and the "Movies" type, and its message is shown.
     */
    private void addMovieToWatchList(ItemMovie item) {
        if (!myApplication.getIsLogin()) {
            Toast.makeText(requireContext(), getString(R.string.login_first_watch_list), Toast.LENGTH_SHORT).show();
            return;
        }
        new WatchList(requireActivity()).applyWatch(false, item.getMovieId(), "Movies", new WatchListClickListener() {
            @Override
            public void onItemClick(boolean isAdded, String message) {
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void shareMovie(ItemMovie item) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String deepLink = "utvneo://movie/" + item.getMovieId();
        // Uses the movie's share link when it has one, otherwise the app deep link built from the
        // movie id.
        String body = item.getMovieName() + "\n" + (item.getMovieShareLink().isEmpty() ? deepLink : item.getMovieShareLink());
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.getMovieName());
        shareIntent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
    }

    /**
     * Opens the "more" screen for the tapped section, passing its id and type. Sections without an
     * id do nothing.
     */
    private void openMovieSectionMore(int position) {
        if (position < 0 || position >= movieSections.size()) {
            return;
        }
        ItemHome item = movieSections.get(position);
        if (item == null || TextUtils.isEmpty(item.getHomeId())) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("Id", item.getHomeId());
        bundle.putString("Type", item.getHomeType());

        Fragment fragment = new HomeContentMoreFragment();
        fragment.setArguments(bundle);
        changeFragment(fragment, item.getHomeTitle());
    }

    /**
     * The new fragment is added on top and this one hidden, not replaced, so this screen's views
     * and scroll position stay in memory. The back stack entry is named by the section title.
     */
    private void changeFragment(Fragment fragment, String title) {
        FragmentManager manager = getFragmentManager();
        if (manager == null || fragment == null || !isAdded()) {
            return;
        }

        FragmentTransaction transaction = manager.beginTransaction();
        transaction.hide(this);
        transaction.add(R.id.Container, fragment, title);
        transaction.addToBackStack(title);
        transaction.commit();

        if (requireActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) requireActivity();
            activity.setHomeChrome(false);
            activity.setToolbarTitle(title);
        }
    }

    /**
     * Finds the flat movie list. A VIDEO_STREAMING_APP array, even an empty one, wins. Otherwise
     * the movie keys are tried on the root and then on the nested object. Never returns null.
     */
    private JSONArray resolveMovieArray(JSONObject root) {
        JSONArray direct = root.optJSONArray("VIDEO_STREAMING_APP");
        if (direct != null) {
            return direct;
        }

        JSONArray fallback = firstAvailableArray(root, "movies", "movie", "videos", "posts");
        if (fallback != null) {
            return fallback;
        }

        JSONObject nestedRoot = root.optJSONObject("VIDEO_STREAMING_APP");
        if (nestedRoot == null) {
            return new JSONArray();
        }

        JSONArray nestedFallback = firstAvailableArray(nestedRoot, "movies", "movie", "videos", "posts");
        return nestedFallback != null ? nestedFallback : new JSONArray();
    }

    /**
     * Accepts an object or an array payload, in which case its first element is used. Empty input,
     * an empty array, a non-object first element or malformed JSON all give null.
     */
    private JSONObject parseRootObject(String payload) {
        if (TextUtils.isEmpty(payload)) {
            return null;
        }
        try {
            String trimmed = payload.trim();
            if (trimmed.startsWith("[")) {
                JSONArray array = new JSONArray(trimmed);
                return array.length() == 0 ? null : array.optJSONObject(0);
            }
            return new JSONObject(trimmed);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Poster URL for flat movies. The key order is the priority order, and findFirstMediaValue
     * skips values that look like placeholders.
     */
    private String resolveMovieImage(JSONObject item) {
        return findFirstMediaValue(
                item,
                "movie_poster_pt_br", "movie_poster_ptbr", "movie_poster_pt-br", "movie_poster_br", "movie_poster_brasil",
                "movie_poster_portugues", "movie_poster_portuguese", "movie_poster_pt",
                "poster_pt_br", "poster_ptbr", "poster_pt-br", "poster_br", "poster_brasil",
                "poster_portugues", "poster_portuguese", "poster_pt",
                "movie_poster_sem_idioma", "movie_poster_semidioma", "movie_poster_no_language",
                "movie_poster_without_language", "video_poster_no_language", "video_poster_sem_idioma",
                "video_poster_semidioma", "poster_sem_idioma", "poster_semidioma",
                "poster_no_language", "poster_without_language",
                "movie_poster", "movie_poster", "movie_poster_link", "video_poster", "video_poster_link", "poster",
                "movie_thumb_image", "movie_thumb", "movie_thumbnail", "movie_thumb_url", "movie_thumbnail_url",
                "movie_thumb_android", "movie_thumb_image_android", "video_image_thumb", "video_thumb_image", "video_thumbnail",
                "thumbnail_image", "thumbnail_url", "thumb_image_android", "thumb_url", "thumb_image", "thumbnail",
                "thumb", "movie_clean_poster", "clean_poster",
                "movie_image", "movie_image", "video_image", "video_image_thumb"
        );
    }

    private String resolveMovieLogo(JSONObject item) {
        return findFirstMediaValue(
                item,
                "tmdb_logo_url",
                "movie_logo", "movie_logo_url", "movie_logo_link",
                "title_logo", "title_logo_url",
                "tmdb_logo", "tmdb_logo_url", "tmdb_logo_path",
                "logo", "logo_url", "logo_path", "logo_image", "logo_url",
                "video_logo"
        );
    }

    /**
     * Movie items use the movie logo keys and Shows items the show and series keys. Any other type
     * gets a short generic logo list.
     */
    private String resolveSectionLogo(JSONObject item, String videoType) {
        if ("Movie".equals(videoType)) {
            return resolveMovieLogo(item);
        }
        if ("Shows".equals(videoType)) {
            return findFirstMediaValue(
                    item,
                    "tmdb_logo_url",
                    "show_logo", "show_logo_url", "show_logo_link",
                    "series_logo", "series_logo_url", "series_logo_link",
                    "serie_logo", "serie_logo_url", "serie_logo_link",
                    "logo_da_serie", "logo_da_serie_url", "logo_da_serie_link",
                    "logo_serie", "logo_serie_url", "logo_serie_link",
                    "show_logo_path", "series_logo_path", "serie_logo_path",
                    "show_logo_image", "series_logo_image", "serie_logo_image",
                    "title_logo", "title_logo_url",
                    "tmdb_logo", "tmdb_logo_url", "tmdb_logo_path",
                    "logo", "logo_url", "logo_path", "logo_image", "logo_url",
                    "video_logo"
            );
        }
        return findFirstMediaValue(
                item,
                "tmdb_logo_url",
                "logo", "logo_url", "logo_path", "logo_image",
                "tmdb_logo", "tmdb_logo_url", "tmdb_logo_path",
                "logo_url", "video_logo"
        );
    }

    /**
     * Returns the first trimmed value that is neither empty nor the text "null", the latter being
     * what optString gives for a JSON null. object must not be null.
     */
    private String firstAvailable(JSONObject object, String... keys) {
        for (String key : keys) {
            String value = object.optString(key, "").trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Tries only keys that are present and returns the first usable media string, with nested
     * structures unwrapped by extractMediaCandidate.
     */
    private String findFirstMediaValue(JSONObject object, String... keys) {
        if (object == null) {
            return "";
        }
        for (String key : keys) {
            if (TextUtils.isEmpty(key) || !object.has(key)) {
                continue;
            }
            String resolved = extractMediaCandidate(object.opt(key), 0);
            if (!TextUtils.isEmpty(resolved)) {
                return resolved;
            }
        }
        return "";
    }

    /**
     * Digs a usable image string out of strings, JSON objects, arrays or JSON held in strings,
     * stopping below depth 4. Numbers and booleans give "".
     */
    private String extractMediaCandidate(Object value, int depth) {
        if (value == null || depth > 4) {
            return "";
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (TextUtils.isEmpty(text) || "null".equalsIgnoreCase(text)) {
                return "";
            }
            if (text.startsWith("{")) {
                try {
                    // A string that parses as JSON but yields nothing returns "" and does not fall
                    // back to the raw text. A string that fails to parse is treated as a plain URL
                    // below.
                    return extractMediaCandidate(new JSONObject(text), depth + 1);
                } catch (Exception ignored) {
                }
            } else if (text.startsWith("[")) {
                try {
                    return extractMediaCandidate(new JSONArray(text), depth + 1);
                } catch (Exception ignored) {
                }
            }
            return isInvalidImageCandidate(text) ? "" : text;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            // Preferred keys are tried first. Then every other key is tried in iteration order.
            // Example: ["", {"path": "/a.jpg"}] resolves to "/a.jpg".
            String[] preferredKeys = new String[]{
                    "logo_url", "url", "image_url", "image", "src", "path", "file", "value",
                    "tmdb_logo_url", "tmdb_logo_path",
                    "show_logo", "series_logo", "serie_logo", "movie_logo", "video_logo",
                    "logo_da_serie", "logo_serie",
                    "series_logo_url", "serie_logo_url",
                    "show_logo_path", "series_logo_path", "serie_logo_path",
                    "show_logo_image", "series_logo_image", "serie_logo_image",
                    "title_logo", "title_logo_url",
                    "movie_poster", "show_poster", "poster", "thumbnail", "thumb",
                    "logo", "logo_path", "logo_image"
            };
            for (String key : preferredKeys) {
                if (!object.has(key)) {
                    continue;
                }
                String resolved = extractMediaCandidate(object.opt(key), depth + 1);
                if (!TextUtils.isEmpty(resolved)) {
                    return resolved;
                }
            }
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                String resolved = extractMediaCandidate(object.opt(iterator.next()), depth + 1);
                if (!TextUtils.isEmpty(resolved)) {
                    return resolved;
                }
            }
            return "";
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++) {
                String resolved = extractMediaCandidate(array.opt(index), depth + 1);
                if (!TextUtils.isEmpty(resolved)) {
                    return resolved;
                }
            }
        }
        return "";
    }

    /**
     * Rejects empty strings, the text "null", and URLs containing common placeholder or
     * default-image fragments, matched as lowercase substrings.
     */
    private boolean isInvalidImageCandidate(String url) {
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        String normalized = url.trim().toLowerCase(Locale.US);
        return normalized.isEmpty()
                || "null".equals(normalized)
                || normalized.contains("placeholder.png")
                || normalized.contains("/placeholder")
                || normalized.contains("noimage")
                || normalized.contains("no-image")
                || normalized.contains("image-not-found")
                || normalized.contains("notfound")
                || normalized.contains("default-poster")
                || normalized.contains("default_image");
    }

    private void setupTopNavigation() {
        if (topNavigation == null) {
            return;
        }
        // Tapping Movies only records the current tab, while any other tab asks MainActivity to
        // navigate. All top navigation actions need MainActivity as host.
        topNavigation.setOnTabSelectedListener(tab -> {
            if (!(requireActivity() instanceof MainActivity)) {
                return;
            }
            MainActivity activity = (MainActivity) requireActivity();
            if (tab == TopNavigationComponent.Tab.MOVIES) {
                activity.setCurrentTopTab(tab);
            } else {
                activity.navigateToTopTab(tab);
            }
        });
        topNavigation.setOnNotificationClickListener(v -> startActivity(new Intent(requireActivity(), NotificationHistoryActivity.class)));
        topNavigation.setOnProfileClickListener(v -> {
            if (!(requireActivity() instanceof MainActivity)) {
                return;
            }
            MainActivity activity = (MainActivity) requireActivity();
            activity.resetBottomBar();
            activity.loadFrag(
                    new MyAccountFragment(),
                    getString(R.string.account),
                    activity.getSupportFragmentManager()
            );
        });
    }

    private void applyTopInset() {
        if (topNavigation == null) {
            return;
        }
        // The top navigation is pushed down by the status bar height plus the home top padding.
        int statusBarHeight = getStatusBarHeight();
        topNavigation.applyTopInset(statusBarHeight, getResources().getDimensionPixelSize(R.dimen.home_top_padding));
    }

    private void applyBottomContentInset() {
        if (nestedScrollMovies == null) {
            return;
        }
        // The bottom padding is set to the bottom navigation height plus 36dp, replacing any
        // bottom padding from the layout, so the last rows can scroll clear of the bar.
        int extraBottomSpace = getResources().getDimensionPixelSize(R.dimen.home_bottom_nav_height) + dp(36);
        nestedScrollMovies.setPadding(
                nestedScrollMovies.getPaddingLeft(),
                nestedScrollMovies.getPaddingTop(),
                nestedScrollMovies.getPaddingRight(),
                extraBottomSpace
        );
    }

    /**
     * Reads the platform's status_bar_height dimension and uses 0 when the resource does not
     * exist.
     */
    private int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    private void setupScrollChrome() {
        // The cast selects NestedScrollView's listener type, because View has a
        // setOnScrollChangeListener overload that would make the lambda ambiguous.
        nestedScrollMovies.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (!(requireActivity() instanceof MainActivity)) {
                return;
            }
            updateNavigationChrome(scrollY);
        });
    }

    /**
     * Fades and slides the top navigation with scroll and passes the same progress to the bottom
     * navigation. Example: a range of 680px at scrollY 340 gives progress 0.5, so alpha is 0.5 and
     * the bar moves up half its height.
     */
    private void updateNavigationChrome(int scrollY) {
        if (!(requireActivity() instanceof MainActivity)) {
            return;
        }
        MainActivity activity = (MainActivity) requireActivity();
        float progress = Math.max(0f, Math.min(1f, scrollY / (float) Math.max(1, heroFadeRangePx)));
        if (topNavigation != null) {
            View topRoot = topNavigation.getRootView();
            if (topRoot != null) {
                float menuHeight = topRoot.getHeight() > 0 ? topRoot.getHeight() : dp(92);
                // Near full fade the bar is made INVISIBLE, so it no longer receives touches even
                // though it is still laid out.
                topRoot.setVisibility(progress >= 0.995f ? View.INVISIBLE : View.VISIBLE);
                topRoot.setAlpha(1f - progress);
                topRoot.setTranslationY(-menuHeight * progress);
            }
        }
        activity.setBottomNavigationScrollProgress(progress);
    }

    /**
     * Rounds to the nearest pixel. Example at density 2.625: dp(10) = 26.25, which rounds to 26.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Handles page_section pills. "top10" scrolls to the Top 10 title with 12dp of margin and
     * returns false if those views are missing, which lets the pill filter instead. Any other
     * value scrolls to its section and returns true, even if no section matches.
     */
    private boolean handlePageSectionRoute(CatalogSubmenuItem item) {
        if (item == null || !"page_section".equals(item.getType())) {
            return false;
        }
        String targetId = safeValue(item.getValue());
        if ("top10".equalsIgnoreCase(targetId)) {
            if (tvTop10SectionTitle == null || nestedScrollMovies == null) {
                return false;
            }
            nestedScrollMovies.post(() -> nestedScrollMovies.smoothScrollTo(0,
                    Math.max(0, tvTop10SectionTitle.getTop() - dp(12))));
            return true;
        }
        scrollToMovieSection(item.getValue());
        return true;
    }

    /**
     * Matches the pill value against each section's home id exactly, without trimming or
     * normalizing. Unknown ids do nothing.
     */
    private void scrollToMovieSection(String targetId) {
        if (TextUtils.isEmpty(targetId) || rvMovieSections == null || nestedScrollMovies == null || movieSections.isEmpty()) {
            return;
        }
        int targetIndex = -1;
        for (int index = 0; index < movieSections.size(); index++) {
            ItemHome section = movieSections.get(index);
            if (section != null && targetId.equals(section.getHomeId())) {
                targetIndex = index;
                break;
            }
        }
        if (targetIndex < 0) {
            return;
        }
        final int resolvedTargetIndex = targetIndex;
        rvMovieSections.post(() -> scrollToMovieSectionPosition(resolvedTargetIndex, 0));
    }

    /**
     * The section list does not scroll itself, so the outer view scrolls to the item's position.
     * If the row has no view holder yet, the list is asked to bring it in and the lookup is
     * retried on the next frame, up to 3 times.
     */
    private void scrollToMovieSectionPosition(int targetIndex, int attempt) {
        if (!isAdded() || rvMovieSections == null || nestedScrollMovies == null) {
            return;
        }
        RecyclerView.ViewHolder holder = rvMovieSections.findViewHolderForAdapterPosition(targetIndex);
        if (holder == null && attempt < 3) {
            rvMovieSections.scrollToPosition(targetIndex);
            rvMovieSections.post(() -> scrollToMovieSectionPosition(targetIndex, attempt + 1));
            return;
        }
        if (holder == null) {
            return;
        }
        int headerOffset = topNavigation != null && topNavigation.getRootView() != null
                ? topNavigation.getRootView().getHeight()
                : 0;
        // Example at density 2: list top 1200, item top 800 and header 250 give 1200 + 800 - 250 -
        // 20 = 1730.
        int targetY = rvMovieSections.getTop() + holder.itemView.getTop() - headerOffset - dp(10);
        nestedScrollMovies.smoothScrollTo(0, Math.max(0, targetY));
    }

    /**
     * Uses the first key whose value has a digit run of 1 to 4 digits. Example: "Order 12" gives
     * 12, and "12345" gives 1234. A value with no digits moves on to the next key. The result is
     * never negative.
     */
    private int parseDisplayOrder(JSONObject item, int fallback) {
        String[] keys = new String[]{"display_order", "home_order", "section_order", "sort_order", "position", "home_position"};
        for (String key : keys) {
            String raw = firstAvailable(item, key);
            if (TextUtils.isEmpty(raw)) {
                continue;
            }
            Matcher matcher = Pattern.compile("(\\d{1,4})").matcher(raw);
            if (matcher.find()) {
                try {
                    return Integer.parseInt(matcher.group(1));
                } catch (Exception ignored) {
                }
            }
        }
        return fallback;
    }

    /**
     * Any style text containing banner, landscape or horizontal means "banner", and any other
     * non-empty text means "poster". Without a style key the fallback is used, which is the
     * section style or "poster".
     */
    private String resolveCardStyle(JSONObject item, String fallback) {
        String raw = firstAvailable(item, "card_style", "image_type", "section_image_type", "home_image_type", "display_image", "thumbnail_type");
        if (TextUtils.isEmpty(raw)) {
            return fallback;
        }
        String normalized = raw.trim().toLowerCase(Locale.US);
        if (normalized.contains("banner") || normalized.contains("landscape") || normalized.contains("horizontal")) {
            return "banner";
        }
        return "poster";
    }

    /**
     * Picks the image for a section card from banner keys or poster keys, depending on the card
     * style, with separate key lists for Movie, Shows and other types.
     */
    private String resolveSectionImage(JSONObject item, String videoType, String cardStyle) {
        boolean isBannerCard = "banner".equalsIgnoreCase(cardStyle);
        if ("Movie".equals(videoType)) {
            return isBannerCard
                    ? findFirstMediaValue(
                    item,
                    "video_banner_with_language", "video_banner_link", "movie_banner", "video_banner_image", "banner_image",
                    "slider_image_android", "slider_mobile_poster", "slider_image", "slider_image_mobile", "slider_backdrop", "slider_banner", "slider_landscape", "backdrop_path",
                    "movie_image", "movie_image", "video_image", "video_image_thumb")
                    : findFirstMediaValue(
                    item,
                    "movie_poster_pt_br", "movie_poster_ptbr", "movie_poster_pt-br", "movie_poster_br", "movie_poster_brasil",
                    "movie_poster_portugues", "movie_poster_portuguese", "movie_poster_pt",
                    "poster_pt_br", "poster_ptbr", "poster_pt-br", "poster_br", "poster_brasil",
                    "poster_portugues", "poster_portuguese", "poster_pt",
                    "movie_poster_sem_idioma", "movie_poster_semidioma", "movie_poster_no_language",
                    "movie_poster_without_language", "video_poster_no_language", "video_poster_sem_idioma",
                    "video_poster_semidioma", "poster_sem_idioma", "poster_semidioma",
                    "poster_no_language", "poster_without_language",
                    "movie_poster", "movie_poster", "movie_poster_link", "video_poster", "video_poster_link", "poster",
                    "movie_thumb_image", "movie_thumb", "movie_thumbnail", "movie_thumb_url", "movie_thumbnail_url",
                    "movie_thumb_android", "movie_thumb_image_android", "video_image_thumb", "video_thumb_image", "video_thumbnail",
                    "thumbnail_image", "thumbnail_url", "thumb_image_android", "thumb_url", "thumb_image", "thumbnail",
                    "thumb", "movie_clean_poster", "clean_poster",
                    "movie_image", "movie_image", "video_image");
        }
        if ("Shows".equals(videoType)) {
            return isBannerCard
                    ? findFirstMediaValue(item,
                    "video_banner_with_language", "video_banner_link", "show_banner", "video_banner_image", "banner_image",
                    "slider_image_android", "slider_mobile_poster", "slider_image", "slider_image_mobile", "slider_backdrop", "slider_banner", "slider_landscape", "backdrop_path",
                    "show_thumb", "show_image", "video_image", "video_image_thumb")
                    : findFirstMediaValue(item,
                    "show_poster_pt_br", "show_poster_ptbr", "show_poster_pt-br", "show_poster_br", "show_poster_brasil",
                    "show_poster_portugues", "show_poster_portuguese", "show_poster_pt",
                    "poster_pt_br", "poster_ptbr", "poster_pt-br", "poster_br", "poster_brasil",
                    "poster_portugues", "poster_portuguese", "poster_pt",
                    "show_poster_sem_idioma", "show_poster_semidioma", "show_poster_no_language",
                    "show_poster_without_language", "video_poster_no_language", "video_poster_sem_idioma",
                    "video_poster_semidioma", "poster_sem_idioma", "poster_semidioma",
                    "poster_no_language", "poster_without_language",
                    "show_poster", "show_poster", "show_poster_link", "video_poster", "video_poster_link", "poster", "season_poster",
                    "show_thumb_image", "show_thumb", "show_thumbnail", "show_thumb_url", "show_thumbnail_url",
                    "show_thumb_android", "show_thumb_image_android", "video_image_thumb", "video_thumb_image", "video_thumbnail",
                    "thumbnail_image", "thumbnail_url", "thumb_image_android", "thumb_url", "thumb_image", "thumbnail",
                    "thumb", "show_clean_poster", "clean_poster", "show_image", "video_image");
        }
        return isBannerCard
                ? findFirstMediaValue(item,
                "video_banner_with_language", "video_banner_link", "video_banner_image", "banner_image",
                "video_image", "video_image_thumb")
                : findFirstMediaValue(item,
                "video_poster_no_language", "video_poster", "video_poster_link", "poster",
                "video_image_thumb", "video_thumb_image", "thumbnail_image", "video_image");
    }

    /**
     * Uses an explicit id or slug when present. Otherwise it builds one from the title and the
     * list position. Example: title "Top Picks!" at index 4 becomes movie_section_Top_Picks__4, so
     * that id depends on the section's position.
     */
    private String resolveSectionId(JSONObject item, int index, String title) {
        String explicitId = firstAvailable(item, "home_id", "section_id", "id", "home_section_id", "section_slug", "slug");
        if (!TextUtils.isEmpty(explicitId)) {
            return explicitId;
        }
        String safeTitle = safeValue(title).replaceAll("[^A-Za-z0-9_]+", "_");
        return TextUtils.isEmpty(safeTitle) ? "movie_section_" + index : "movie_section_" + safeTitle + "_" + index;
    }

    /**
     * Badge priority: an explicit tag, then a content rating, then a "new" label when the section
     * title looks like a new-release section.
     */
    private String resolveSectionBadge(JSONObject item, JSONObject sectionObject, String videoType) {
        String explicitTag = firstAvailable(item, "badge", "badge_text", "video_badge", "video_tag", "tag", "tag_text", "content_tag", "new_tag");
        if (!TextUtils.isEmpty(explicitTag)) {
            return explicitTag;
        }
        String contentRating = firstAvailable(item, "content_rating", "video_content_rating", "age_rating", "certification", "rating");
        if (!TextUtils.isEmpty(contentRating)) {
            return contentRating;
        }
        return resolveDefaultNewTag(sectionObject, videoType);
    }

    /**
     * Returns "" unless the section title marks it as new. The label is chosen by video type, with
     * a generic one for types other than Shows and Movie.
     */
    private String resolveDefaultNewTag(JSONObject sectionObject, String videoType) {
        if (!isNewSection(sectionObject)) {
            return "";
        }
        if ("Shows".equalsIgnoreCase(videoType)) {
            return getString(R.string.home_tag_new_episode);
        }
        if ("Movie".equalsIgnoreCase(videoType)) {
            return getString(R.string.home_tag_new_movie);
        }
        return getString(R.string.home_tag_new_content);
    }

    /**
     * Substring match on the accent-stripped title, so words that merely contain a listed fragment
     * also count. Slug keys are used when no title is present.
     */
    private boolean isNewSection(JSONObject sectionObject) {
        if (sectionObject == null) {
            return false;
        }
        String sectionTitle = firstAvailable(sectionObject,
                "section_title", "home_title", "title", "name", "section_slug", "slug");
        if (TextUtils.isEmpty(sectionTitle)) {
            return false;
        }
        String normalizedTitle = normalizeForMatch(sectionTitle);
        return normalizedTitle.contains("novo")
                || normalizedTitle.contains("nova")
                || normalizedTitle.contains("new")
                || normalizedTitle.contains("estreia")
                || normalizedTitle.contains("lancamento")
                || normalizedTitle.contains("lancamentos")
                || normalizedTitle.contains("chegou")
                || normalizedTitle.contains("recem");
    }

    /**
     * NFD decomposition followed by removal of combining marks strips accents, so "Lançamentos"
     * becomes "lancamentos". Non-alphanumerics become spaces.
     */
    private String normalizeForMatch(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFD);
        return normalized.replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.US)
                .replaceAll("[^a-z0-9]+", " ")
                .trim();
    }

    /**
     * A release year wins. Shows without a year fall back to a season count text, singular for
     * exactly one season. Anything else gives "".
     */
    private String resolveSectionMeta(JSONObject item, String videoType) {
        String year = extractYear(firstAvailable(item, "release_date", "release_year", "year", "video_date"));
        if (!TextUtils.isEmpty(year)) {
            return year;
        }
        if ("Shows".equals(videoType)) {
            int totalSeasons = parsePositiveInt(firstAvailable(item, "total_seasons", "season_count", "seasons", "number_of_seasons"));
            if (totalSeasons > 0) {
                return totalSeasons == 1
                        ? getString(R.string.home_season_single, totalSeasons)
                        : getString(R.string.home_season_plural, totalSeasons);
            }
        }
        return "";
    }

    /**
     * Takes the first run of digits, so "1234" gives 1234. Input with no digits gives 0.
     */
    private int parsePositiveInt(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        Matcher matcher = Pattern.compile("(\\d+)").matcher(value);
        if (!matcher.find()) {
            return 0;
        }
        // Digit runs beyond int range make parseInt throw, and that case returns 0.
        try {
            return Math.max(0, Integer.parseInt(matcher.group(1)));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Returns the first 19xx or 20xx run anywhere in the text. Example: "2021-05-03" gives "2021".
     * Text without such a run gives "".
     */
    private String extractYear(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        java.util.regex.Matcher matcher = Pattern.compile("(19|20)\\d{2}").matcher(value);
        return matcher.find() ? matcher.group() : "";
    }

    /**
     * null becomes "" and other values are trimmed, so null and blank values compare equal in
     * findFilterByValue.
     */
    private String safeValue(String value) {
        return value == null ? "" : value.trim();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the tab returns, the home chrome, the bottom navigation and the Movies tab are
        // restored on MainActivity, and the fade is applied again for the current scroll position.
        if (requireActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) requireActivity();
            activity.setHomeChrome(true);
            activity.showBottomNavigation();
            activity.setCurrentTopTab(TopNavigationComponent.Tab.MOVIES);
        }
        if (topNavigation != null) {
            topNavigation.setActiveTab(TopNavigationComponent.Tab.MOVIES, false);
        }
        updateNavigationChrome(nestedScrollMovies != null ? nestedScrollMovies.getScrollY() : 0);
        if (sliderSupport != null) {
            sliderSupport.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (sliderSupport != null) {
            sliderSupport.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The slider is released with the view and nulled, so later null checks skip it.
        if (sliderSupport != null) {
            sliderSupport.onDestroyView();
            sliderSupport = null;
        }
    }
}
