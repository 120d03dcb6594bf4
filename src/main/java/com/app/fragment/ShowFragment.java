/*
 * Builds the series catalog screen: a tall hero slider with dots and a text block, a row of
 * category pills, a genre shortcut strip, and a list that is either a vertical feed of show
 * sections or a paged poster grid. On creation it paints from cached payloads, then posts to the
 * shows endpoint. The first page goes through applyShowsPayload, which fills slider items,
 * sections and grid items, then starts a home-endpoint request (once per first-page load) and a
 * bounded batch of per-section requests for sections that the cached submenu names but the feed
 * lacks. All these paths write the same instance lists and flags, and each ends by reapplying the
 * active pill filter and calling displayData. displayData shows the feed when any section exists
 * and the grid otherwise. Slider entries are filled from matching show or section objects; if a
 * logo or synopsis is still missing, a details request keyed by type and id fills them, or a title
 * search runs first when no id is known.
 */
package com.app.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.adapter.GenreShortcutAdapter;
import com.app.adapter.HomeAdapter;
import com.app.adapter.SeriesSliderAdapter;
import com.app.adapter.ShowAdapter;
import com.app.item.CatalogSubmenuItem;
import com.app.item.ItemHome;
import com.app.item.ItemHomeContent;
import com.app.item.ItemShow;
import com.app.item.ItemSlider;
import com.app.truefutv.GenreCatalogActivity;
import com.app.truefutv.MainActivity;
import com.app.truefutv.MyApplication;
import com.app.truefutv.NotificationHistoryActivity;
import com.app.truefutv.R;
import com.app.truefutv.ShowDetailsActivity;
import com.app.util.API;
import com.app.util.AppStartupWarmup;
import com.app.util.Constant;
import com.app.util.EnchantedViewPager;
import com.app.util.EndlessRecyclerViewScrollListener;
import com.app.util.HttpClientProvider;
import com.app.util.ImageLoader;
import com.app.util.LogoViewBinder;
import com.app.util.NetworkUtils;
import com.app.util.TopNavigationComponent;
import com.google.android.material.appbar.AppBarLayout;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in instance fields shared by the UI code and the HTTP callbacks. Most callbacks
 * check isAdded() before they touch views, so a response that arrives after the fragment is
 * detached only clears its bookkeeping flags.
 */
public class ShowFragment extends Fragment {

    /**
     * Cap on how many per-section requests fetchSupplementalShowSections keeps in flight at once.
     * With 10 candidates, six start at once and the other four start one by one as earlier
     * requests finish.
     */
    private static final int SUPPLEMENTAL_SECTION_CONCURRENCY = 6;
    /**
     * Cap on how many page_section candidates appendMissingShowSectionCandidates collects from the
     * submenu. Collection stops as soon as the list holds this many.
     */
    private static final int MAX_SUPPLEMENTAL_SECTION_REQUESTS = 160;
    /**
     * Fades and shrinks hero pages as they move away from the centre. The offset is clamped to 1,
     * so position 0 gives alpha 1 and scale 1, position 0.5 gives alpha 0.775 and scale 0.98, and
     * position -2 gives alpha 0.55 and scale 0.96.
     */
    private static final ViewPager.PageTransformer HERO_FADE_TRANSFORMER = (view, position) -> {
        float absoluteOffset = Math.min(1f, Math.abs(position));
        view.setAlpha(1f - (0.45f * absoluteOffset));
        float scale = 1f - (0.04f * absoluteOffset);
        view.setScaleX(scale);
        view.setScaleY(scale);
    };

    private LinearLayout lytNotFound;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private RelativeLayout lytSlider;
    private AppBarLayout appBarSlider;
    private EnchantedViewPager viewPager;
    private LinearLayout llSliderIndicator;
    private LinearLayout llCategoryFilter;
    private HorizontalScrollView hsCategoryFilter;
    private RecyclerView rvGenreShortcuts;
    private ImageView ivCatalogHeroLogo;
    private TextView tvCatalogHeroMeta;
    private TextView tvCatalogHeroTitle;
    private TextView tvCatalogHeroDescription;
    /**
     * Kept as a field so displayShowGrid can put the grid layout back after displaySectionFeed has
     * swapped in a vertical LinearLayoutManager.
     */
    private GridLayoutManager gridLayoutManager;
    /**
     * Paging listener for the grid only. displaySectionFeed detaches it and displayShowGrid
     * reattaches it, so the section feed never triggers page requests.
     */
    private EndlessRecyclerViewScrollListener endlessRecyclerViewScrollListener;
    private TopNavigationComponent topNavigation;

    private ShowAdapter adapter;
    /**
     * Created once for the section feed and reused; later refreshes only reattach it and call
     * notifyDataSetChanged.
     */
    private HomeAdapter sectionAdapter;
    private SeriesSliderAdapter sliderAdapter;
    private GenreShortcutAdapter genreShortcutAdapter;

    /**
     * Grid items after the active pill filter. applyShowFilter clears and refills this same list
     * from allShowItems, and it is this list instance that ShowAdapter receives and that the grid
     * click handler indexes into.
     */
    private final ArrayList<ItemShow> showItems = new ArrayList<>();
    /**
     * Every grid item parsed so far, across all loaded pages. It is the unfiltered source for
     * applyShowFilter, and resolveLoadMore compares its size to total_records.
     */
    private final ArrayList<ItemShow> allShowItems = new ArrayList<>();
    /**
     * Hero entries, deduplicated by addSliderIfUnique. parseSliderData clears the list each time
     * it runs, together with all hydration bookkeeping.
     */
    private final ArrayList<ItemSlider> sliderItems = new ArrayList<>();
    /**
     * Rows of the section feed. While this list is non-empty, displayData shows the feed instead
     * of the grid, and rebuildShowFilters adds one pill per section.
     */
    private final ArrayList<ItemHome> showSections = new ArrayList<>();
    /**
     * One dot view per slider item, in slider order. setupSliderIndicators rebuilds it, and
     * updateSliderIndicator indexes into it.
     */
    private final ArrayList<View> indicatorViews = new ArrayList<>();
    /**
     * Runs on the main looper, so the auto-slide runnable can touch the ViewPager directly.
     */
    private final Handler sliderHandler = new Handler(Looper.getMainLooper());
    /**
     * Moves the hero one page forward every 6000 ms and wraps at the end; with 3 items on index 2,
     * the next index is (2+1)%3 = 0. It reposts itself until stopAutoSlide removes it, and it
     * stops on its own once the fragment is detached or fewer than two items remain.
     */
    private final Runnable sliderRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAdded() || viewPager == null || sliderItems.size() < 2) {
                return;
            }
            int nextIndex = (viewPager.getCurrentItem() + 1) % sliderItems.size();
            viewPager.setCurrentItem(nextIndex, true);
            sliderHandler.postDelayed(this, 6000);
        }
    };

    /**
     * True until the first render. While it is true, requests show the progress bar, and
     * displayShowGrid builds a new ShowAdapter instead of reusing the attached one.
     */
    private boolean isFirst = true;
    /**
     * Result of resolveLoadMore for the latest page. The endless scroll listener requests the next
     * page only while this is true.
     */
    private boolean isLoadMore = false;
    /**
     * Set in onStart and cleared in both result callbacks, so the scroll listener cannot start a
     * second page request while one is in flight.
     */
    private boolean isRequestRunning = false;
    private boolean isSectionFeedMode = false;
    /**
     * True only while the home-endpoint request is in flight. It keeps a page-1 restart from
     * resetting hasRequestedHomeSectionFallback under a running request.
     */
    private boolean isHomeSectionFallbackRunning = false;
    /**
     * Limits the home-endpoint request to one per first-page load. getShow resets it when page 1
     * starts and nothing else is in flight.
     */
    private boolean hasRequestedHomeSectionFallback = false;
    /**
     * True while fetchSupplementalShowSections has requests outstanding. displayData also reads it
     * so the not-found view stays hidden while sections may still arrive.
     */
    private boolean isSupplementalShowSectionsLoading = false;
    /**
     * Set once the supplemental batch has finished or found nothing to fetch. It blocks further
     * batches until a fresh page-1 load resets it.
     */
    private boolean supplementalShowSectionsLoaded = false;
    /**
     * While true, mergeSupplementalShowSections only records that a refresh is owed, so a batch of
     * many section responses causes one UI rebuild instead of one per response.
     */
    private boolean deferUiRefreshDuringSupplementalLoad = false;
    /**
     * Records that at least one supplemental merge added sections while refreshes were deferred.
     * finishSupplementalShowSectionsLoading then refreshes once.
     */
    private boolean pendingUiRefreshAfterSupplementalLoad = false;
    /**
     * 1-based page for the shows endpoint. The scroll listener increments it; a failed later page
     * decrements it so the next scroll retries the same page.
     */
    private int pageIndex = 1;
    /**
     * Slider size when sliderAdapter was last created. -1 means no adapter is bound, and any
     * change in count makes displayData build a new adapter.
     */
    private int boundSliderCount = -1;
    /**
     * Scroll distance over which the top navigation fades out. applyHeroSliderHeight sets a first
     * value; the app bar listener replaces it with the bar's total scroll range, never below 1.
     */
    private int heroFadeRangePx = 1;
    /**
     * Hydration keys of the form type_id, for example Shows_123. A key is pending while its
     * details request runs and loaded after a successful apply; a key in either set is not
     * requested again.
     */
    private final HashSet<String> pendingSliderHydrationKeys = new HashSet<>();
    private final HashSet<String> loadedSliderHydrationKeys = new HashSet<>();
    /**
     * Same pending and loaded bookkeeping for title searches, keyed as Shows_title_ followed by
     * the normalized title. A key moves to loaded after any response, so each title is searched at
     * most once per slider parse.
     */
    private final HashSet<String> pendingSliderTitleResolveKeys = new HashSet<>();
    private final HashSet<String> loadedSliderTitleResolveKeys = new HashSet<>();
    /**
     * Maps a title-search key to the show id found for it, so a later hydration for the same title
     * skips the search.
     */
    private final HashMap<String, String> resolvedSliderIdsByTitle = new HashMap<>();

    /**
     * Submenu entries that are not genre shortcuts. rebuildShowFilters always starts from this
     * list, so it has to be filled before any payload is applied.
     */
    private final ArrayList<CatalogSubmenuItem> configuredCategoryFilters = new ArrayList<>();
    private final ArrayList<CatalogSubmenuItem> genreShortcuts = new ArrayList<>();
    /**
     * Pills currently on screen. rebuildShowFilters replaces the reference instead of mutating it,
     * and refreshCategoryPillState relies on this list matching the pill views index by index.
     */
    private ArrayList<CatalogSubmenuItem> categoryFilters = new ArrayList<>();
    /**
     * Pill whose filter is applied. It survives a rebuild only while a pill with the same value
     * still exists; otherwise the first pill takes over.
     */
    private CatalogSubmenuItem activeCategoryFilter;
    /**
     * Root of the most recent shows payload. enrichExistingSlidersWithSectionSource reads its show
     * array; getShow sets it back to null when page 1 starts.
     */
    private JSONObject lastShowPayloadRoot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only this view is inflated; every view field below comes from it, so all of them are
        // null until this method runs.
        View rootView = inflater.inflate(R.layout.fragment_show_streaming, container, false);

        lytNotFound = rootView.findViewById(R.id.lyt_not_found);
        progressBar = rootView.findViewById(R.id.progressBar);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        lytSlider = rootView.findViewById(R.id.lytSlider);
        appBarSlider = rootView.findViewById(R.id.appBarSlider);
        viewPager = rootView.findViewById(R.id.viewPager);
        llSliderIndicator = rootView.findViewById(R.id.llSliderIndicator);
        llCategoryFilter = rootView.findViewById(R.id.llCategoryFilter);
        hsCategoryFilter = rootView.findViewById(R.id.hsCategoryFilter);
        rvGenreShortcuts = rootView.findViewById(R.id.rvGenreShortcuts);
        ivCatalogHeroLogo = rootView.findViewById(R.id.ivCatalogHeroLogo);
        tvCatalogHeroMeta = rootView.findViewById(R.id.tvCatalogHeroMeta);
        tvCatalogHeroTitle = rootView.findViewById(R.id.tvCatalogHeroTitle);
        tvCatalogHeroDescription = rootView.findViewById(R.id.tvCatalogHeroDescription);
        topNavigation = new TopNavigationComponent(rootView.findViewById(R.id.topNavigationContainer));

        // The ViewPager's own scale and alpha effects are turned off so that only
        // HERO_FADE_TRANSFORMER shapes the pages. The offscreen limit of 2 keeps two pages on each
        // side built for smoother swipes.
        viewPager.removeScale();
        viewPager.removeAlpha();
        viewPager.setPageTransformer(false, HERO_FADE_TRANSFORMER);
        viewPager.setOffscreenPageLimit(2);
        // setupCategoryFilters must run here, before any cached payload is applied:
        // rebuildShowFilters copies configuredCategoryFilters, and an empty copy at that point
        // would produce pills without the configured entries.
        applyTopInset();
        applyBottomContentInset();
        applyHeroSliderHeight();
        setupTopNavigation();
        setupGenreShortcutStrip();
        setupCategoryFilters();
        topNavigation.setActiveTab(TopNavigationComponent.Tab.SERIES, false);

        // The animator is removed so that the frequent notifyDataSetChanged calls swap content
        // without cross-fades. The view cache of 12 keeps recently scrolled rows bound.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(12);
        recyclerView.setItemAnimator(null);

        // Column count comes from a resource, so it can differ by screen size. The prefetch count
        // is twice that with a floor of 4; 3 columns give 6.
        final int spanCount = getResources().getInteger(R.integer.showColumn);
        gridLayoutManager = new GridLayoutManager(getContext(), spanCount);
        gridLayoutManager.setInitialPrefetchItemCount(Math.max(4, spanCount * 2));
        recyclerView.setLayoutManager(gridLayoutManager);
        // View type 0 fills the whole row and every other type takes one column. Before the
        // adapter exists, every position spans the full width.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter == null) {
                    return spanCount;
                }
                return adapter.getItemViewType(position) == 0 ? spanCount : 1;
            }
        });
        // Fetches the next page only when the last response allowed more and no request is
        // running. Otherwise it asks the adapter to hide its header. The listener is attached only
        // in grid mode.
        endlessRecyclerViewScrollListener = new EndlessRecyclerViewScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (isLoadMore && !isRequestRunning) {
                    pageIndex++;
                    getShow();
                } else if (adapter != null) {
                    adapter.hideHeader();
                }
            }
        };
        recyclerView.addOnScrollListener(endlessRecyclerViewScrollListener);
        setupScrollChrome();

        // Connected: paint from cache first, then always fetch. A successful cache hit clears
        // isFirst, so the network request that follows does not cover the cached content with the
        // progress bar.
        if (NetworkUtils.isConnected(getActivity())) {
            // applyWarmShowsCache already parses, renders and starts the follow-up requests
            // itself. The cached home payload is tried only when no warm shows payload gives any
            // content.
            boolean hydratedFromCache = applyWarmShowsCache();
            if (!hydratedFromCache) {
                hydratedFromCache = applyCachedHomeFallback();
            }
            if (hydratedFromCache) {
                applyShowFilter(activeCategoryFilter, false);
                displayData();
                isFirst = false;
            } else {
                // INVISIBLE rather than GONE keeps the hero's height in the layout while the first
                // response is awaited.
                lytSlider.setVisibility(View.INVISIBLE);
            }
            getShow();
        } else {
            // Offline: the same cache hydration runs, but no request is made. The toast appears
            // only when neither cache gives content.
            boolean hydratedFromCache = applyWarmShowsCache();
            if (!hydratedFromCache) {
                hydratedFromCache = applyCachedHomeFallback();
            }
            if (hydratedFromCache) {
                applyShowFilter(activeCategoryFilter, false);
                displayData();
            } else {
                Toast.makeText(getActivity(), getString(R.string.conne_msg1), Toast.LENGTH_SHORT).show();
            }
        }
        return rootView;
    }

    private void getShow() {
        // The request body is the API object serialized by Gson with filter set to "new", encoded
        // by API.toBase64 into the data field; the page number travels as a separate parameter.
        AsyncHttpClient client = HttpClientProvider.newClient();
        RequestParams params = new RequestParams();
        API apiObj = new API();
        JsonObject requestJson = (JsonObject) new Gson().toJsonTree(apiObj);
        requestJson.addProperty("filter", "new");
        params.put("data", API.toBase64(requestJson.toString()));
        params.put("page", pageIndex);

        client.post(Constant.SHOWS_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                isRequestRunning = true;
                // Page 1 starts a fresh load. Clearing these lets the home-section fallback and
                // the supplemental batch run again, and drops the previous payload used for slider
                // enrichment.
                // The flags are kept while an earlier request is in flight.
                if (pageIndex == 1) {
                    if (!isHomeSectionFallbackRunning && !isSupplementalShowSectionsLoading) {
                        hasRequestedHomeSectionFallback = false;
                        supplementalShowSectionsLoaded = false;
                        deferUiRefreshDuringSupplementalLoad = false;
                        pendingUiRefreshAfterSupplementalLoad = false;
                    }
                    lastShowPayloadRoot = null;
                }
                // The progress bar is shown only before the first render, so later pages and
                // refreshes keep the current content on screen.
                if (isFirst) {
                    showProgress(true);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The flag is cleared before the isAdded check, so a response that arrives after
                // detach still lets a later request run.
                isRequestRunning = false;
                if (!isAdded()) {
                    return;
                }
                if (isFirst) {
                    showProgress(false);
                }
                // A null body becomes an empty string. parseRootObject returns null for it, and
                // the throw below sends it down the error path.
                String response = responseBody == null ? "" : new String(responseBody);
                try {
                    JSONObject mainJson = parseRootObject(response);
                    if (mainJson == null) {
                        throw new JSONException("Invalid shows payload");
                    }

                    JSONArray showArray = resolveShowArray(mainJson);
                    // Page 1 hands the whole payload to applyShowsPayload, which clears and
                    // rebuilds the slider, sections and grid, renders them, and starts the home
                    // and supplemental requests. The early return skips the shared render steps at
                    // the end of this method.
                    if (pageIndex == 1) {
                        boolean hasPayload = applyShowsPayload(mainJson, true, true);
                        MyApplication warmCache = MyApplication.getInstance();
                        if (hasPayload && warmCache != null) {
                            // The raw response is stored through saveShowsPayload only when it has
                            // content and carries section arrays, so a payload with only a flat
                            // show list is not stored.
                            if (!TextUtils.isEmpty(response) && hasShowSectionPayload(mainJson)) {
                                warmCache.saveShowsPayload(response);
                            }
                        }
                        // Nothing usable came back, so both caches are tried. Each one rebuilds
                        // lists that applyShowsPayload has just cleared.
                        if (!hasPayload) {
                            applyWarmShowsCache();
                            applyCachedHomeFallback();
                            applyShowFilter(activeCategoryFilter, false);
                            displayData();
                        }
                        isFirst = false;
                        // The first page is fully rendered by applyShowsPayload.
                        return;
                    } else {
                        // Later pages only append. The size before the loop lets the number of new
                        // items be counted for resolveLoadMore.
                        int previousSize = showItems.size();
                        if (showArray.length() > 0) {
                            for (int i = 0; i < showArray.length(); i++) {
                                JSONObject jsonObject = showArray.optJSONObject(i);
                                // An object with a status key is a response marker, not a show,
                                // and is skipped, as in applyShowsPayload.
                                if (jsonObject == null || jsonObject.has("status")) {
                                    continue;
                                }
                                ItemShow item = new ItemShow();
                                item.setShowId(jsonObject.optString("show_id", ""));
                                item.setShowName(jsonObject.optString("show_title", ""));
                                item.setShowImage(resolveShowImage(jsonObject));
                                item.setShowLogo(resolveShowLogo(jsonObject));
                                item.setShowDescription(getFirstAvailableValue(jsonObject, "show_info", "description", "overview"));
                                item.setShowLanguage(getFirstAvailableValue(jsonObject, "show_lang", "language_name"));
                                item.setShowContentRating(getFirstAvailableValue(jsonObject, "content_rating", "tmdb_content_rating"));
                                // Premium when the first non-empty access field equals "Paid",
                                // ignoring case; a missing field means free.
                                item.setPremium("Paid".equalsIgnoreCase(getFirstAvailableValue(jsonObject, "show_access", "series_access", "video_access")));
                                showItems.add(item);
                                allShowItems.add(item);
                            }
                        }

                        // The appended count matters only when the response has neither load_more
                        // nor total_records. Then zero new items ends paging.
                        int appendedItems = showItems.size() - previousSize;
                        isLoadMore = resolveLoadMore(mainJson, appendedItems);
                        if (pageIndex == 1 && showItems.isEmpty() && showSections.isEmpty()) {
                            applyCachedHomeFallback();
                        }
                        prefetchVisibleImages();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    isLoadMore = false;
                    if (pageIndex == 1) {
                        showItems.clear();
                        allShowItems.clear();
                        sliderItems.clear();
                        boolean recovered = applyCachedHomeFallback();
                        if (!recovered) {
                            lytNotFound.setVisibility(View.VISIBLE);
                            Toast.makeText(getActivity(), getString(R.string.something_went_try), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                // Reached for later pages and for a page-1 parse error. The pill filter is
                // reapplied before rendering so appended items respect the active pill.
                applyShowFilter(activeCategoryFilter, false);
                displayData();
                if (pageIndex == 1) {
                    maybeLoadSupplementalShowSections();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The flag is cleared before the isAdded check, for the same reason as in
                // onSuccess.
                isRequestRunning = false;
                if (!isAdded()) {
                    return;
                }
                showProgress(false);
                // A failed later page rolls pageIndex back, so the next scroll asks for the same
                // page again. Content already shown stays.
                if (pageIndex > 1) {
                    pageIndex--;
                    if (showSections.isEmpty() && showItems.isEmpty() && sliderItems.isEmpty()) {
                        lytNotFound.setVisibility(View.VISIBLE);
                    } else {
                        lytNotFound.setVisibility(View.GONE);
                        displayData();
                    }
                    return;
                }

                // A page-1 failure falls back to the warm shows cache and then the cached home
                // payload. The supplemental batch runs in both outcomes because it needs only the
                // cached submenu and the current sections.
                boolean recoveredFromWarmCache = applyWarmShowsCache();
                if (!recoveredFromWarmCache) {
                    recoveredFromWarmCache = applyCachedHomeFallback();
                }
                if (recoveredFromWarmCache) {
                    applyShowFilter(activeCategoryFilter, false);
                    displayData();
                    maybeLoadSupplementalShowSections();
                    return;
                }
                maybeLoadSupplementalShowSections();
                // The not-found view appears only when the slider, the sections and the grid are
                // all empty.
                if (showSections.isEmpty() && showItems.isEmpty() && sliderItems.isEmpty()) {
                    lytNotFound.setVisibility(View.VISIBLE);
                } else {
                    lytNotFound.setVisibility(View.GONE);
                    displayData();
                }
            }
        });
    }

    /**
     * Looks for a non-empty section array under any known key, first at the root and then under
     * VIDEO_STREAMING_APP. firstAvailableArray also accepts an object wrapping an array or a
     * string holding JSON.
     */
    private boolean hasShowSectionPayload(JSONObject mainJson) {
        JSONArray directSections = firstAvailableArray(mainJson,
                "show_page_sections", "shows_page_sections", "series_page_sections", "page_sections",
                "custom_sections", "show_sections", "shows_sections", "series_sections", "sections");
        if (directSections != null && directSections.length() > 0) {
            return true;
        }
        JSONObject videoStreamingObject = mainJson == null ? null : mainJson.optJSONObject("VIDEO_STREAMING_APP");
        JSONArray nestedSections = firstAvailableArray(videoStreamingObject,
                "show_page_sections", "shows_page_sections", "series_page_sections", "page_sections",
                "custom_sections", "show_sections", "shows_sections", "series_sections", "sections");
        return nestedSections != null && nestedSections.length() > 0;
    }

    /**
     * Asks the home endpoint for sections, at most once per first-page load and never while a
     * request is in flight. A missing slider is filled from the same response.
     */
    private void requestHomeSectionFallback() {
        if (!isAdded() || isHomeSectionFallbackRunning || hasRequestedHomeSectionFallback) {
            return;
        }

        isHomeSectionFallbackRunning = true;
        hasRequestedHomeSectionFallback = true;

        AsyncHttpClient client = HttpClientProvider.newClient();
        RequestParams params = new RequestParams();
        API apiObj = new API();
        JsonObject requestJson = (JsonObject) new Gson().toJsonTree(apiObj);
        params.put("data", API.toBase64(requestJson.toString()));

        client.post(Constant.HOME_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                isHomeSectionFallbackRunning = false;
                // The running flag is cleared before the guards, so a detached or empty response
                // does not block a later attempt.
                if (!isAdded() || responseBody == null) {
                    return;
                }
                try {
                    String response = new String(responseBody);
                    MyApplication warmCache = MyApplication.getInstance();
                    if (warmCache != null && !TextUtils.isEmpty(response)) {
                        // The home payload is stored before parsing, so the store happens even if
                        // parsing below fails.
                        warmCache.saveHomePayload(response);
                    }

                    JSONObject root = parseRootObject(response);
                    if (root == null) {
                        return;
                    }

                    boolean addedContent = false;
                    // With no slider yet, slider items are built from the home payload, with no
                    // show array passed in. An existing slider is only enriched, so the hero does
                    // not reset while on screen.
                    if (sliderItems.isEmpty()) {
                        parseSliderData(root, null);
                        addedContent = !sliderItems.isEmpty();
                    } else if (enrichExistingSlidersWithSectionSource(root)) {
                        addedContent = true;
                    }

                    // resolveShowSections clears showSections. The copy lets sections that came
                    // from earlier sources be added back if the rebuild does not recreate them by
                    // id or title.
                    ArrayList<ItemHome> preservedSections = new ArrayList<>(showSections);
                    resolveShowSections(root);
                    mergePreservedShowSections(preservedSections);

                    // The UI is rebuilt only when this response produced sections or slider
                    // changes.
                    if (!showSections.isEmpty() || addedContent) {
                        rebuildShowFilters();
                        applyShowFilter(activeCategoryFilter, false);
                        prefetchVisibleImages();
                        displayData();
                    }
                    // Called after the merge so that collectMissingShowSectionCandidates sees the
                    // sections the home payload just supplied and skips them.
                    maybeLoadSupplementalShowSections();
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                isHomeSectionFallbackRunning = false;
                maybeLoadSupplementalShowSections();
            }
        });
    }

    /**
     * Runs both enrichers on every slider item and reports whether any of id, title, image, logo
     * or description changed. Comparing trimmed snapshots means an enricher that fills nothing new
     * does not count as a change.
     */
    private boolean enrichExistingSlidersWithSectionSource(JSONObject root) {
        if (root == null || sliderItems.isEmpty()) {
            return false;
        }

        // Prefers the show array of the last shows payload, since the home root given here may not
        // contain one.
        JSONArray fallbackShowArray = resolveShowArray(lastShowPayloadRoot == null ? root : lastShowPayloadRoot);
        boolean changed = false;
        for (ItemSlider sliderItem : sliderItems) {
            if (sliderItem == null) {
                continue;
            }
            String previousId = safeValue(sliderItem.getId());
            String previousTitle = safeValue(sliderItem.getSliderTitle());
            String previousImage = safeValue(sliderItem.getSliderImage());
            String previousLogo = safeValue(sliderItem.getSliderLogo());
            String previousDescription = safeValue(sliderItem.getSliderDescription());

            enrichSliderWithSectionData(sliderItem, root);
            enrichSliderWithShowData(sliderItem, fallbackShowArray);

            if (!TextUtils.equals(previousId, safeValue(sliderItem.getId()))
                    || !TextUtils.equals(previousTitle, safeValue(sliderItem.getSliderTitle()))
                    || !TextUtils.equals(previousImage, safeValue(sliderItem.getSliderImage()))
                    || !TextUtils.equals(previousLogo, safeValue(sliderItem.getSliderLogo()))
                    || !TextUtils.equals(previousDescription, safeValue(sliderItem.getSliderDescription()))) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Starts the supplemental batch at most once per first-page load. When offline it returns
     * without marking anything, so a later call can still start the batch.
     */
    private void maybeLoadSupplementalShowSections() {
        if (!isAdded() || isSupplementalShowSectionsLoading || supplementalShowSectionsLoaded) {
            return;
        }

        if (!NetworkUtils.isConnected(getActivity())) {
            return;
        }

        ArrayList<SectionFetchCandidate> sectionIdsToFetch = collectMissingShowSectionCandidates();
        // No missing sections: the batch counts as done and any deferral is cleared, so later
        // merges refresh the UI right away.
        if (sectionIdsToFetch.isEmpty()) {
            supplementalShowSectionsLoaded = true;
            deferUiRefreshDuringSupplementalLoad = false;
            pendingUiRefreshAfterSupplementalLoad = false;
            return;
        }

        // Deferral is switched on before the first request so that every merge during the batch
        // only marks a refresh as pending.
        isSupplementalShowSectionsLoading = true;
        deferUiRefreshDuringSupplementalLoad = true;
        pendingUiRefreshAfterSupplementalLoad = false;
        fetchSupplementalShowSections(sectionIdsToFetch);
    }

    private void fetchSupplementalShowSections(ArrayList<SectionFetchCandidate> sectionIdsToFetch) {
        // Detached: the flags are cleared without marking the batch as loaded, so a later attach
        // can run it.
        if (!isAdded()) {
            isSupplementalShowSectionsLoading = false;
            deferUiRefreshDuringSupplementalLoad = false;
            return;
        }
        if (sectionIdsToFetch == null || sectionIdsToFetch.isEmpty()) {
            finishSupplementalShowSectionsLoading();
            return;
        }

        final int totalCount = sectionIdsToFetch.size();
        // Single-element arrays act as mutable counters that the lambdas below can update.
        // pendingStep lets each completion callback call the step that created it.
        final int[] nextIndex = {0};
        final int[] completedCount = {0};
        final int[] inFlightCount = {0};
        final Runnable[] pendingStep = new Runnable[1];

        // Keeps up to SUPPLEMENTAL_SECTION_CONCURRENCY requests running until all candidates are done.
        pendingStep[0] = () -> {
            // Once the fragment is detached, this step launches nothing more. Completion callbacks
            // for requests already in flight still count up.
            if (!isAdded()) {
                isSupplementalShowSectionsLoading = false;
                deferUiRefreshDuringSupplementalLoad = false;
                return;
            }

            while (inFlightCount[0] < SUPPLEMENTAL_SECTION_CONCURRENCY
                    && nextIndex[0] < totalCount) {
                final SectionFetchCandidate candidate = sectionIdsToFetch.get(nextIndex[0]);
                nextIndex[0] = nextIndex[0] + 1;
                inFlightCount[0] = inFlightCount[0] + 1;

                // Each candidate completes exactly once: on success through the finally block, or
                // after its second failed attempt. Trace for 10 candidates: requests 0 to 5 start;
                // each completion frees a slot and reruns the step, and the tenth completion calls
                // finish instead.
                requestShowSectionById(candidate, 0, () -> {
                    inFlightCount[0] = inFlightCount[0] - 1;
                    completedCount[0] = completedCount[0] + 1;
                    if (completedCount[0] >= totalCount) {
                        finishSupplementalShowSectionsLoading();
                        return;
                    }
                    if (pendingStep[0] != null) {
                        pendingStep[0].run();
                    }
                });
            }
        };
        pendingStep[0].run();
    }

    /**
     * Marks the batch done and ends deferral. Then one UI refresh runs, and only if a merge during
     * the batch added sections.
     */
    private void finishSupplementalShowSectionsLoading() {
        isSupplementalShowSectionsLoading = false;
        supplementalShowSectionsLoaded = true;
        deferUiRefreshDuringSupplementalLoad = false;
        if (!pendingUiRefreshAfterSupplementalLoad) {
            return;
        }

        pendingUiRefreshAfterSupplementalLoad = false;
        refreshShowCollectionsUi();
    }

    /**
     * Collects normalized ids and titles of the sections already in the feed, then turns the
     * cached shows submenu into fetch candidates for the page_section entries none of those tokens
     * match.
     */
    private ArrayList<SectionFetchCandidate> collectMissingShowSectionCandidates() {
        final HashSet<String> supportedSectionIds = new HashSet<>();
        for (ItemHome homeItem : showSections) {
            if (homeItem == null) {
                continue;
            }
            String normalizedSectionId = normalizeSectionToken(homeItem.getHomeId());
            String normalizedSectionTitle = normalizeSectionToken(homeItem.getHomeTitle());
            if (!TextUtils.isEmpty(normalizedSectionId)) {
                supportedSectionIds.add(normalizedSectionId);
            }
            if (!TextUtils.isEmpty(normalizedSectionTitle)) {
                supportedSectionIds.add(normalizedSectionTitle);
            }
        }

        ArrayList<SectionFetchCandidate> candidates = new ArrayList<>();
        String cachedSubmenuRaw = MyApplication.getInstance().getCatalogSubmenuRaw("shows");
        appendMissingShowSectionCandidates(candidates, cachedSubmenuRaw, supportedSectionIds);
        return candidates;
    }

    /**
     * Only text that starts with "[" is parsed; any other text is treated as an empty array. Parse
     * errors are swallowed, so a broken submenu yields no candidates rather than an error.
     */
    private void appendMissingShowSectionCandidates(ArrayList<SectionFetchCandidate> candidates,
                                                    String rawSubmenuJson,
                                                    HashSet<String> supportedSectionIds) {
        if (candidates == null || TextUtils.isEmpty(rawSubmenuJson) || supportedSectionIds == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(rawSubmenuJson.trim().startsWith("[")
                    ? rawSubmenuJson
                    : "[]");
            for (int i = 0; i < array.length(); i++) {
                if (candidates.size() >= MAX_SUPPLEMENTAL_SECTION_REQUESTS) {
                    return;
                }

                JSONObject itemObject = array.optJSONObject(i);
                // An entry without an enabled field counts as enabled; only an explicit false
                // drops it.
                if (itemObject == null || !itemObject.optBoolean("enabled", true)) {
                    continue;
                }

                // The type is matched after normalizeSectionToken, so "Page Section" and
                // "page-section" both become page_section.
                String filterType = normalizeSectionToken(getFirstAvailableValue(itemObject,
                        "type", "action", "filter_type", "kind"));
                if (!"page_section".equals(filterType)) {
                    continue;
                }

                // parsePositiveInt takes the first run of digits, so "sec_42" gives 42. Entries
                // without a digit are skipped.
                int sectionId = parsePositiveInt(getFirstAvailableValue(itemObject,
                        "section_id", "page_section_id", "id", "value", "target"));
                if (sectionId <= 0) {
                    continue;
                }

                // These tokens serve two purposes: they decide whether the section is already
                // shown, and later they pick the matching section out of the response. The id
                // token is never empty because sectionId is positive.
                HashSet<String> requiredTokens = new HashSet<>();
                String sectionIdToken = normalizeSectionToken(String.valueOf(sectionId));
                String sectionSlugToken = normalizeSectionToken(getFirstAvailableValue(itemObject,
                        "value", "section_slug", "slug", "target"));
                String sectionTitleToken = normalizeSectionToken(getFirstAvailableValue(itemObject,
                        "label", "title", "name", "text"));

                if (!TextUtils.isEmpty(sectionIdToken)) {
                    requiredTokens.add(sectionIdToken);
                }
                if (!TextUtils.isEmpty(sectionSlugToken)) {
                    requiredTokens.add(sectionSlugToken);
                }
                if (!TextUtils.isEmpty(sectionTitleToken)) {
                    requiredTokens.add(sectionTitleToken);
                }

                // A candidate is skipped if its id, slug or title token already appears in the
                // feed. Empty slug or title tokens cannot match, because empty strings never enter
                // supportedSectionIds.
                if (requiredTokens.isEmpty()
                        || supportedSectionIds.contains(sectionIdToken)
                        || supportedSectionIds.contains(sectionSlugToken)
                        || supportedSectionIds.contains(sectionTitleToken)) {
                    continue;
                }

                // Two submenu entries with the same numeric id give only one request. The first
                // entry's tokens are the ones kept.
                boolean duplicateCandidate = false;
                for (SectionFetchCandidate candidate : candidates) {
                    if (candidate != null && candidate.sectionId == sectionId) {
                        duplicateCandidate = true;
                        break;
                    }
                }
                if (duplicateCandidate) {
                    continue;
                }

                candidates.add(new SectionFetchCandidate(sectionId, requiredTokens));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Posts the section id, plus the user id when logged in, to the more-content endpoint.
     * Sections in the response that match the candidate's tokens are merged into the feed. One
     * failed attempt is retried once before onComplete runs.
     */
    private void requestShowSectionById(SectionFetchCandidate candidate,
                                        int attemptIndex,
                                        Runnable onComplete) {
        if (candidate == null || candidate.sectionId <= 0) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }

        final int sectionId = candidate.sectionId;
        AsyncHttpClient client = HttpClientProvider.newClient();
        RequestParams params = new RequestParams();
        API apiObj = new API();
        JsonObject requestJson = (JsonObject) new Gson().toJsonTree(apiObj);
        requestJson.addProperty("id", String.valueOf(sectionId));
        MyApplication application = MyApplication.getInstance();
        // Sends an empty user_id when nobody is logged in.
        requestJson.addProperty("user_id", application.getIsLogin() ? application.getUserId_2() : "");
        params.put("data", API.toBase64(requestJson.toString()));

        client.post(Constant.HOME_MORE_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // These returns still pass through the finally block, so onComplete runs for
                    // detached fragments and empty bodies too and the batch count stays correct.
                    if (!isAdded() || responseBody == null) {
                        return;
                    }

                    JSONObject root = parseRootObject(new String(responseBody));
                    if (root == null) {
                        return;
                    }

                    ArrayList<ItemHome> parsedSections = parseSupplementalShowSections(root, candidate.requiredTokens);
                    if (!parsedSections.isEmpty()) {
                        mergeSupplementalShowSections(parsedSections);
                    }
                } catch (Exception ignored) {
                } finally {
                    if (onComplete != null) {
                        onComplete.run();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Only the first failure retries. The retry carries the same onComplete, so the
                // candidate still completes only once.
                if (attemptIndex == 0) {
                    requestShowSectionById(candidate, 1, onComplete);
                    return;
                }
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        });
    }

    /**
     * Parses a per-section response the same way resolveShowSections does, but keeps only sections
     * whose id, slug or title token is in requiredTokens. Items must be of type Shows and have an
     * id. Without an explicit order, a section's display order is its index plus 300; the first
     * one here gets 300.
     */
    private ArrayList<ItemHome> parseSupplementalShowSections(JSONObject root, HashSet<String> requiredTokens) {
        ArrayList<ItemHome> parsedSections = new ArrayList<>();
        if (root == null) {
            return parsedSections;
        }

        String[] sectionKeys = new String[]{
                "show_page_sections", "shows_page_sections", "series_page_sections", "page_sections",
                "page_section", "custom_sections", "shows_sections", "show_sections", "series_sections", "sections"
        };

        ArrayList<JSONObject> sectionObjects = collectSectionObjects(root, sectionKeys);
        JSONObject nestedVideoStreamingObject = root.optJSONObject("VIDEO_STREAMING_APP");
        if (nestedVideoStreamingObject != null) {
            appendSectionObjects(sectionObjects, nestedVideoStreamingObject, sectionKeys);
        }

        for (int sectionIndex = 0; sectionIndex < sectionObjects.size(); sectionIndex++) {
            JSONObject itemHomeObject = sectionObjects.get(sectionIndex);
            if (itemHomeObject == null || !matchesRequiredSectionToken(itemHomeObject, requiredTokens)) {
                continue;
            }

            // The section's own type is used for items that carry no type of their own.
            // resolveShowSectionType maps it to Movie, Sports, LiveTV or Shows.
            String sectionType = resolveShowSectionType(itemHomeObject,
                    getFirstAvailableValue(itemHomeObject, "section_type", "home_type", "content_type", "video_type"));
            JSONArray contentArray = extractSectionContentArray(itemHomeObject);
            if (contentArray == null || contentArray.length() == 0) {
                continue;
            }

            ItemHome itemHome = new ItemHome();
            String sectionTitle = getFirstAvailableValue(itemHomeObject, "section_title", "home_title", "title", "name");
            itemHome.setHomeId(resolveSectionId(itemHomeObject, sectionIndex, sectionTitle));
            itemHome.setHomeTitle(sectionTitle);
            // Every section is tagged Shows; openShowSectionMore passes this type on to the detail
            // fragment.
            itemHome.setHomeType("Shows");
            itemHome.setDisplayOrder(parseDisplayOrder(itemHomeObject, sectionIndex + 300));

            String cardStyle = resolveCardStyle(itemHomeObject, "poster");
            ArrayList<ItemHomeContent> homeContents = new ArrayList<>();
            for (int index = 0; index < contentArray.length(); index++) {
                JSONObject contentObject = contentArray.optJSONObject(index);
                if (contentObject == null) {
                    continue;
                }

                ItemHomeContent itemHomeContent = new ItemHomeContent();
                String contentType = getFirstAvailableValue(contentObject, "video_type", "show_type", "home_type", "content_type");
                if (TextUtils.isEmpty(contentType)) {
                    contentType = sectionType;
                }
                // A recognized type is kept as is and anything else is inferred from the item's
                // fields. Only items that end up as Shows stay, so movies listed in a mixed
                // section are dropped.
                contentType = resolveShowSectionType(contentObject, contentType);

                if (!"Shows".equals(contentType)) {
                    continue;
                }

                // The id is required here before the item is filled; items without one never reach
                // the list.
                itemHomeContent.setVideoId(getFirstAvailableValue(contentObject, "video_id", "post_id", "content_id", "show_id", "movie_id", "id"));
                if (TextUtils.isEmpty(itemHomeContent.getVideoId())) {
                    continue;
                }
                itemHomeContent.setVideoType(contentType);
                itemHomeContent.setHomeType(contentType);
                itemHomeContent.setVideoTitle(getFirstAvailableValue(contentObject, "video_title", "show_title", "movie_title", "title"));

                String resolvedCardStyle = resolveCardStyle(contentObject, cardStyle);
                itemHomeContent.setCardStyle(resolvedCardStyle);
                itemHomeContent.setVideoImage(resolveSectionImage(contentObject, contentType, resolvedCardStyle));
                itemHomeContent.setVideoLogo(resolveSectionLogo(contentObject, contentType));
                itemHomeContent.setVideoBadge(resolveSectionBadge(contentObject, itemHomeObject, contentType));
                itemHomeContent.setVideoMeta(resolveSectionMeta(contentObject, contentType));
                itemHomeContent.setPremium("Paid".equalsIgnoreCase(getFirstAvailableValue(contentObject, "show_access", "movie_access", "series_access", "video_access")));
                homeContents.add(itemHomeContent);
            }

            if (!homeContents.isEmpty()) {
                itemHome.setItemHomeContents(homeContents);
                parsedSections.add(itemHome);
            }
        }
        return parsedSections;
    }

    /**
     * With no tokens every section matches. Otherwise the section's id, slug and title are
     * normalized and tried in that order; the first token found in the set is a match.
     */
    private boolean matchesRequiredSectionToken(JSONObject itemHomeObject, HashSet<String> requiredTokens) {
        if (requiredTokens == null || requiredTokens.isEmpty()) {
            return true;
        }

        String sectionId = normalizeSectionToken(getFirstAvailableValue(itemHomeObject, "section_id", "home_id", "id"));
        if (!TextUtils.isEmpty(sectionId) && requiredTokens.contains(sectionId)) {
            return true;
        }

        String sectionSlug = normalizeSectionToken(getFirstAvailableValue(itemHomeObject, "section_slug", "slug"));
        if (!TextUtils.isEmpty(sectionSlug) && requiredTokens.contains(sectionSlug)) {
            return true;
        }

        String sectionTitle = normalizeSectionToken(getFirstAvailableValue(itemHomeObject, "section_title", "home_title", "title", "name"));
        return !TextUtils.isEmpty(sectionTitle) && requiredTokens.contains(sectionTitle);
    }

    /**
     * Adds parsed sections whose id or title token is not already in the feed. Tokens of each
     * added section join the set, so two parsed sections with the same title keep only the first.
     */
    private void mergeSupplementalShowSections(ArrayList<ItemHome> parsedSections) {
        if (!isAdded() || parsedSections == null || parsedSections.isEmpty()) {
            return;
        }

        HashSet<String> existingSectionIds = new HashSet<>();
        for (ItemHome existingSection : showSections) {
            if (existingSection == null) {
                continue;
            }
            String id = normalizeSectionToken(existingSection.getHomeId());
            String title = normalizeSectionToken(existingSection.getHomeTitle());
            if (!TextUtils.isEmpty(id)) {
                existingSectionIds.add(id);
            }
            if (!TextUtils.isEmpty(title)) {
                existingSectionIds.add(title);
            }
        }

        boolean hasContent = false;
        for (ItemHome parsedSection : parsedSections) {
            if (parsedSection == null
                    || parsedSection.getItemHomeContents() == null
                    || parsedSection.getItemHomeContents().isEmpty()) {
                continue;
            }

            String sectionId = normalizeSectionToken(parsedSection.getHomeId());
            String sectionTitle = normalizeSectionToken(parsedSection.getHomeTitle());
            boolean alreadyExists = (!TextUtils.isEmpty(sectionId) && existingSectionIds.contains(sectionId))
                    || (!TextUtils.isEmpty(sectionTitle) && existingSectionIds.contains(sectionTitle));
            if (alreadyExists) {
                continue;
            }

            showSections.add(parsedSection);
            if (!TextUtils.isEmpty(sectionId)) {
                existingSectionIds.add(sectionId);
            }
            if (!TextUtils.isEmpty(sectionTitle)) {
                existingSectionIds.add(sectionTitle);
            }
            hasContent = true;
        }

        if (!hasContent) {
            return;
        }

        // During a batch the refresh is postponed and recorded;
        // finishSupplementalShowSectionsLoading performs it once at the end.
        if (deferUiRefreshDuringSupplementalLoad) {
            pendingUiRefreshAfterSupplementalLoad = true;
            return;
        }

        refreshShowCollectionsUi();
    }

    /**
     * Adds back sections from before a rebuild when the rebuild did not recreate them by id or
     * title. Only sections that still have items are kept. They are appended in their old order
     * after the rebuilt ones, with no re-sort here.
     */
    private void mergePreservedShowSections(ArrayList<ItemHome> preservedSections) {
        if (preservedSections == null || preservedSections.isEmpty()) {
            return;
        }

        HashSet<String> existingSectionKeys = new HashSet<>();
        for (ItemHome existingSection : showSections) {
            addShowSectionTokens(existingSectionKeys, existingSection);
        }

        for (ItemHome preservedSection : preservedSections) {
            if (preservedSection == null
                    || preservedSection.getItemHomeContents() == null
                    || preservedSection.getItemHomeContents().isEmpty()
                    || hasShowSectionToken(existingSectionKeys, preservedSection)) {
                continue;
            }

            showSections.add(preservedSection);
            addShowSectionTokens(existingSectionKeys, preservedSection);
        }
    }

    /**
     * Adds a section's normalized id and title to the set, skipping empty tokens so that empty
     * values never match.
     */
    private void addShowSectionTokens(HashSet<String> tokens, ItemHome itemHome) {
        if (itemHome == null) {
            return;
        }
        String sectionId = normalizeSectionToken(itemHome.getHomeId());
        String sectionTitle = normalizeSectionToken(itemHome.getHomeTitle());
        if (!TextUtils.isEmpty(sectionId)) {
            tokens.add(sectionId);
        }
        if (!TextUtils.isEmpty(sectionTitle)) {
            tokens.add(sectionTitle);
        }
    }

    /**
     * True when either of the section's non-empty normalized tokens is already in the set.
     */
    private boolean hasShowSectionToken(HashSet<String> tokens, ItemHome itemHome) {
        if (itemHome == null) {
            return false;
        }
        String sectionId = normalizeSectionToken(itemHome.getHomeId());
        String sectionTitle = normalizeSectionToken(itemHome.getHomeTitle());
        return (!TextUtils.isEmpty(sectionId) && tokens.contains(sectionId))
                || (!TextUtils.isEmpty(sectionTitle) && tokens.contains(sectionTitle));
    }

    /**
     * Re-sorts the sections, rebuilds the pills from them, reapplies the active filter, warms
     * image caches and re-renders, in that order.
     */
    private void refreshShowCollectionsUi() {
        HomeAdapter.sortSectionsForDisplay(showSections);
        rebuildShowFilters();
        applyShowFilter(activeCategoryFilter, false);
        prefetchVisibleImages();
        displayData();
    }

    /**
     * Rebuilds sections from the cached home payload and fills the slider from it only if the
     * slider is empty. It returns false when no section results, even if a slider was parsed. It
     * does not render; callers call displayData.
     */
    private boolean applyCachedHomeFallback() {
        JSONObject cachedRoot = resolveCachedHomeSectionObject();
        if (cachedRoot == null) {
            return false;
        }

        if (sliderItems.isEmpty()) {
            parseSliderData(cachedRoot, null);
        }

        ArrayList<ItemHome> preservedSections = new ArrayList<>(showSections);
        resolveShowSections(cachedRoot);
        mergePreservedShowSections(preservedSections);
        // A cache that yields only slider items still counts as a miss here, so callers go on to
        // other recovery steps.
        if (showSections.isEmpty()) {
            return false;
        }

        rebuildShowFilters();
        prefetchVisibleImages();
        return true;
    }

    /**
     * Parses the warm shows payload and applies it with both follow-up requests enabled. A missing
     * or unparseable payload returns false without touching any list.
     */
    private boolean applyWarmShowsCache() {
        String cachedPayload = AppStartupWarmup.getWarmShowsPayload(MyApplication.getInstance());
        if (TextUtils.isEmpty(cachedPayload)) {
            return false;
        }

        JSONObject cachedRoot = null;
        try {
            cachedRoot = parseRootObject(cachedPayload);
        } catch (Exception ignored) {
        }
        if (cachedRoot == null) {
            return false;
        }

        return applyShowsPayload(cachedRoot, true, true);
    }

    /**
     * Applies a full first-page payload. Order matters: the root is saved, the slider is rebuilt,
     * sections are rebuilt with old ones preserved, the home request starts, pills are rebuilt,
     * grid items are parsed, then the UI is filtered and rendered. Returns true if any of slider,
     * sections or grid ended non-empty.
     */
    private boolean applyShowsPayload(JSONObject mainJson, boolean loadFallback, boolean loadSupplemental) {
        if (mainJson == null) {
            return false;
        }

        JSONArray showArray = resolveShowArray(mainJson);
        // Saved before parsing so that a home response arriving later can enrich sliders from this
        // payload's show array.
        lastShowPayloadRoot = mainJson;
        parseSliderData(mainJson, showArray);

        ArrayList<ItemHome> preservedSections = new ArrayList<>(showSections);
        // Both grid lists are cleared because page 1 restarts the grid. Sections are instead
        // preserved and merged back.
        showItems.clear();
        allShowItems.clear();
        resolveShowSections(mainJson);
        mergePreservedShowSections(preservedSections);
        if (loadFallback) {
            // Called on every apply. It returns at once when a home request already ran or is
            // running for this load.
            requestHomeSectionFallback();
        }
        rebuildShowFilters();

        if (showArray.length() > 0) {
            for (int i = 0; i < showArray.length(); i++) {
                JSONObject jsonObject = showArray.optJSONObject(i);
                if (jsonObject == null || jsonObject.has("status")) {
                    continue;
                }

                ItemShow item = new ItemShow();
                item.setShowId(jsonObject.optString("show_id", ""));
                item.setShowName(jsonObject.optString("show_title", ""));
                item.setShowImage(resolveShowImage(jsonObject));
                item.setShowLogo(resolveShowLogo(jsonObject));
                item.setShowDescription(getFirstAvailableValue(jsonObject, "show_info", "description", "overview"));
                item.setShowLanguage(getFirstAvailableValue(jsonObject, "show_lang", "language_name"));
                item.setShowContentRating(getFirstAvailableValue(jsonObject, "content_rating", "tmdb_content_rating"));
                item.setPremium("Paid".equalsIgnoreCase(getFirstAvailableValue(jsonObject, "show_access", "series_access", "video_access")));
                showItems.add(item);
                allShowItems.add(item);
            }
        }

        // showItems still holds every parsed item at this point, since the filter runs later, so
        // its size equals allShowItems.
        isLoadMore = resolveLoadMore(mainJson, showItems.size());
        prefetchVisibleImages();
        applyShowFilter(activeCategoryFilter, false);
        displayData();
        if (loadSupplemental) {
            maybeLoadSupplementalShowSections();
        }

        return !showItems.isEmpty() || !showSections.isEmpty() || !sliderItems.isEmpty();
    }

    /**
     * Rebuilds the hero list from one payload. All hydration bookkeeping is cleared with it, so
     * the new items can be hydrated again. If the payload has no usable slider entries and a show
     * array was passed, up to the first 8 shows become hero items instead.
     */
    private void parseSliderData(JSONObject mainJson, JSONArray showArray) {
        sliderItems.clear();
        pendingSliderHydrationKeys.clear();
        loadedSliderHydrationKeys.clear();
        pendingSliderTitleResolveKeys.clear();
        loadedSliderTitleResolveKeys.clear();
        resolvedSliderIdsByTitle.clear();

        // With no show array passed in (the home-payload callers), the show array is looked up in
        // the payload itself for enrichment.
        JSONArray fallbackShowArray = (showArray != null && showArray.length() > 0) ? showArray : resolveShowArray(mainJson);
        JSONObject cachedHomeRoot = resolveCachedHomeSectionObject();
        // The slider array is taken from the root, or from the VIDEO_STREAMING_APP object when the
        // root has none.
        JSONArray sliderArray = mainJson.optJSONArray("slider");
        if (sliderArray == null) {
            JSONObject nestedVideoStreamingObject = mainJson.optJSONObject("VIDEO_STREAMING_APP");
            if (nestedVideoStreamingObject != null) {
                sliderArray = nestedVideoStreamingObject.optJSONArray("slider");
            }
        }

        if (sliderArray != null && sliderArray.length() > 0) {
            for (int i = 0; i < sliderArray.length(); i++) {
                JSONObject jsonObject = sliderArray.optJSONObject(i);
                if (jsonObject == null || !shouldIncludeShowSliderItem(jsonObject)) {
                    continue;
                }

                ItemSlider item = createSliderItem(jsonObject);
                enrichSliderWithShowData(item, fallbackShowArray);
                // Enrichment runs before dedupe, so two entries that share an id found only
                // through enrichment still count as duplicates.
                enrichSliderWithSectionData(item, mainJson, cachedHomeRoot);
                addSliderIfUnique(item);
            }
        }

        if (sliderItems.isEmpty() && showArray != null) {
            // Fallback entries skip shouldIncludeShowSliderItem and come straight from the show
            // list. With 20 shows, at most 8 are tried; those without an image or that duplicate
            // another are dropped.
            int fallbackCount = Math.min(8, showArray.length());
            for (int i = 0; i < fallbackCount; i++) {
                JSONObject jsonObject = showArray.optJSONObject(i);
                if (jsonObject == null) {
                    continue;
                }

                ItemSlider item = createSliderItem(jsonObject);
                enrichSliderWithShowData(item, fallbackShowArray);
                enrichSliderWithSectionData(item, mainJson, cachedHomeRoot);
                addSliderIfUnique(item);
            }
        }
    }

    /**
     * Clears and rebuilds showSections from the payload root, its VIDEO_STREAMING_APP object and
     * the cached home payload, with duplicate sections merged by fingerprint. Only sections that
     * still have at least one Shows item with an id are kept. Without an explicit order, a
     * section's display order is its index plus 100.
     */
    private void resolveShowSections(JSONObject mainJson) {
        showSections.clear();
        String[] sectionKeys = new String[]{
                "show_page_sections", "shows_page_sections", "series_page_sections", "page_sections",
                "page_section", "custom_sections", "shows_sections", "show_sections", "series_sections", "sections"
        };
        ArrayList<JSONObject> sectionObjects = collectSectionObjects(mainJson, sectionKeys);

        JSONObject nestedVideoStreamingObject = mainJson.optJSONObject("VIDEO_STREAMING_APP");
        if (nestedVideoStreamingObject != null) {
            appendSectionObjects(sectionObjects, nestedVideoStreamingObject, sectionKeys);
        }

        // The cached home sections are merged in on every rebuild, so sections from an earlier
        // home response stay visible when the current payload lacks them.
        JSONObject cachedHomeRoot = resolveCachedHomeSectionObject();
        appendSectionObjects(sectionObjects, cachedHomeRoot,
                "show_page_sections", "shows_page_sections", "series_page_sections", "page_sections",
                "page_section", "custom_sections", "show_sections", "shows_sections", "series_sections", "sections");

        if (sectionObjects.isEmpty()) {
            return;
        }

        for (int sectionIndex = 0; sectionIndex < sectionObjects.size(); sectionIndex++) {
            JSONObject itemHomeObject = sectionObjects.get(sectionIndex);
            if (itemHomeObject == null) {
                continue;
            }
            String sectionType = resolveShowSectionType(itemHomeObject,
                    getFirstAvailableValue(itemHomeObject, "section_type", "home_type", "content_type", "video_type"));
            JSONArray contentArray = extractSectionContentArray(itemHomeObject);
            if (contentArray == null || contentArray.length() == 0) {
                continue;
            }

            ItemHome itemHome = new ItemHome();
            String sectionTitle = getFirstAvailableValue(itemHomeObject, "section_title", "home_title", "title", "name");
            itemHome.setHomeId(resolveSectionId(itemHomeObject, sectionIndex, sectionTitle));
            itemHome.setHomeTitle(sectionTitle);
            itemHome.setHomeType("Shows");
            itemHome.setDisplayOrder(parseDisplayOrder(itemHomeObject, sectionIndex + 100));

            String cardStyle = resolveCardStyle(itemHomeObject, "poster");
            ArrayList<ItemHomeContent> homeContents = new ArrayList<>();
            for (int index = 0; index < contentArray.length(); index++) {
                JSONObject contentObject = contentArray.optJSONObject(index);
                if (contentObject == null) {
                    continue;
                }

                ItemHomeContent itemHomeContent = new ItemHomeContent();
                String contentType = getFirstAvailableValue(contentObject, "video_type", "show_type", "home_type", "content_type");
                if (TextUtils.isEmpty(contentType)) {
                    contentType = sectionType;
                }
                contentType = resolveShowSectionType(contentObject, contentType);

                if (!"Shows".equals(contentType)) {
                    continue;
                }

                itemHomeContent.setVideoId(getFirstAvailableValue(contentObject, "video_id", "post_id", "content_id", "show_id", "movie_id", "id"));
                itemHomeContent.setVideoType(contentType);
                itemHomeContent.setHomeType(contentType);
                itemHomeContent.setVideoTitle(getFirstAvailableValue(contentObject, "video_title", "show_title", "movie_title", "title"));

                String resolvedCardStyle = resolveCardStyle(contentObject, cardStyle);
                itemHomeContent.setCardStyle(resolvedCardStyle);
                itemHomeContent.setVideoImage(resolveSectionImage(contentObject, contentType, resolvedCardStyle));
                itemHomeContent.setVideoLogo(resolveSectionLogo(contentObject, contentType));
                itemHomeContent.setVideoBadge(resolveSectionBadge(contentObject, itemHomeObject, contentType));
                itemHomeContent.setVideoMeta(resolveSectionMeta(contentObject, contentType));
                itemHomeContent.setPremium("Paid".equalsIgnoreCase(getFirstAvailableValue(contentObject, "show_access", "movie_access", "series_access", "video_access")));

                // The id is checked only after the item is built. Items without one are dropped
                // here, so a section whose items all lack ids is skipped.
                if (!TextUtils.isEmpty(itemHomeContent.getVideoId())) {
                    homeContents.add(itemHomeContent);
                }
            }

            if (!homeContents.isEmpty()) {
                itemHome.setItemHomeContents(homeContents);
                showSections.add(itemHome);
            }
        }

        // Sorted here, but sections merged back by mergePreservedShowSections afterwards are not
        // re-sorted until refreshShowCollectionsUi runs.
        HomeAdapter.sortSectionsForDisplay(showSections);
    }

    /**
     * An item without an image is never added. Otherwise it is a duplicate when its trimmed id
     * equals an existing id, or its image or title equals an existing one ignoring case. The first
     * entry wins.
     */
    private void addSliderIfUnique(ItemSlider item) {
        if (item == null || TextUtils.isEmpty(item.getSliderImage())) {
            return;
        }

        String itemId = item.getId() == null ? "" : item.getId().trim();
        String itemImage = item.getSliderImage() == null ? "" : item.getSliderImage().trim();
        String itemTitle = item.getSliderTitle() == null ? "" : item.getSliderTitle().trim();

        for (ItemSlider existing : sliderItems) {
            if (existing == null) {
                continue;
            }
            String existingId = existing.getId() == null ? "" : existing.getId().trim();
            String existingImage = existing.getSliderImage() == null ? "" : existing.getSliderImage().trim();
            String existingTitle = existing.getSliderTitle() == null ? "" : existing.getSliderTitle().trim();

            if (!itemId.isEmpty() && !existingId.isEmpty() && itemId.equals(existingId)) {
                return;
            }
            if (!itemImage.isEmpty() && itemImage.equalsIgnoreCase(existingImage)) {
                return;
            }
            if (!itemTitle.isEmpty() && itemTitle.equalsIgnoreCase(existingTitle)) {
                return;
            }
        }

        sliderItems.add(item);
    }

    /**
     * Each field takes the first non-empty key in its list. The type is always Shows, so every
     * slider item built in this class is hydrated through the shows details endpoint.
     */
    private ItemSlider createSliderItem(JSONObject jsonObject) {
        ItemSlider item = new ItemSlider();
        item.setId(getFirstAvailableValue(jsonObject, "slider_post_id", "video_id", "post_id", "show_id", "show_id", "series_id", "id"));
        item.setSliderTitle(getFirstAvailableValue(jsonObject, "slider_title", "post_title", "video_title", "show_title", "show_title", "series_title", "title", "name"));
        item.setSliderImage(resolveShowSliderBanner(jsonObject));
        item.setSliderLogo(resolveSliderLogo(jsonObject));
        item.setSliderType("Shows");
        item.setSliderDescription(resolveSliderDescription(jsonObject));
        item.setSliderRating(resolveSliderRating(jsonObject));
        item.setSliderYear(extractYear(getFirstAvailableValue(jsonObject, "release_date", "first_air_date", "year")));
        item.setSliderMeta(resolveSliderMeta(jsonObject));
        item.setPremium("Paid".equalsIgnoreCase(getFirstAvailableValue(jsonObject, "video_access", "show_access", "post_access")));
        return item;
    }

    /**
     * Fills only fields that are empty or still hold a default resource string, so values given by
     * the slider entry itself are kept.
     */
    private void enrichSliderWithShowData(ItemSlider item, JSONArray showArray) {
        if (item == null || showArray == null || showArray.length() == 0) {
            return;
        }

        JSONObject matchedObject = findMatchingShowForSlider(item, showArray);
        if (matchedObject == null) {
            return;
        }

        if (TextUtils.isEmpty(item.getId())) {
            item.setId(getFirstAvailableValue(matchedObject, "show_id", "show_id", "series_id", "video_id", "post_id", "id"));
        }
        if (TextUtils.isEmpty(item.getSliderTitle())) {
            item.setSliderTitle(getFirstAvailableValue(matchedObject, "show_title", "show_title", "series_title", "video_title", "post_title", "title", "name"));
        }
        if (TextUtils.isEmpty(item.getSliderImage())) {
            item.setSliderImage(resolveShowSliderBanner(matchedObject));
        }
        // The description is compared after HTML is stripped. The default slider description
        // counts as missing and is replaced.
        String existingDescription = sanitizeSynopsis(item.getSliderDescription());
        if (TextUtils.isEmpty(existingDescription) || getString(R.string.home_slider_default_description).equals(existingDescription)) {
            item.setSliderDescription(resolveSliderDescription(matchedObject));
        }
        if (TextUtils.isEmpty(item.getSliderLogo())) {
            item.setSliderLogo(resolveSliderLogo(matchedObject));
        }
        if (TextUtils.isEmpty(item.getSliderRating()) || getString(R.string.home_rating_default).equals(item.getSliderRating())) {
            item.setSliderRating(resolveSliderRating(matchedObject));
        }
        if (TextUtils.isEmpty(item.getSliderYear())) {
            item.setSliderYear(extractYear(getFirstAvailableValue(matchedObject, "release_date", "first_air_date", "year")));
        }
        if (TextUtils.isEmpty(item.getSliderMeta()) || getString(R.string.home_meta_default).equals(item.getSliderMeta())) {
            item.setSliderMeta(resolveSliderMeta(matchedObject));
        }
    }

    /**
     * Fills empty fields from the first matching section item across the given sources. The image
     * is taken in banner style to suit the hero, and null sources are skipped.
     */
    private void enrichSliderWithSectionData(ItemSlider sliderItem, JSONObject... sources) {
        if (sliderItem == null) {
            return;
        }

        JSONObject matchedContent = findMatchingSectionContentForSlider(sliderItem, sources);
        if (matchedContent == null) {
            return;
        }

        if (TextUtils.isEmpty(sliderItem.getId())) {
            sliderItem.setId(getFirstAvailableValue(matchedContent, "video_id", "post_id", "content_id", "show_id", "show_id", "series_id", "id"));
        }
        if (TextUtils.isEmpty(sliderItem.getSliderTitle())) {
            sliderItem.setSliderTitle(getFirstAvailableValue(matchedContent, "video_title", "show_title", "show_title", "series_title", "title", "name"));
        }
        if (TextUtils.isEmpty(sliderItem.getSliderImage())) {
            sliderItem.setSliderImage(resolveSectionImage(matchedContent, "Shows", "banner"));
        }
        if (TextUtils.isEmpty(sliderItem.getSliderLogo())) {
            sliderItem.setSliderLogo(resolveSectionLogo(matchedContent, "Shows"));
        }
        if (TextUtils.isEmpty(sliderItem.getSliderDescription()) || getString(R.string.home_slider_default_description).equals(sliderItem.getSliderDescription())) {
            sliderItem.setSliderDescription(resolveSliderDescription(matchedContent));
        }
    }

    /**
     * Searches every section item in all sources. An equal id returns at once. Otherwise the first
     * title match is preferred over the first image match. An item with a missing or unrecognized
     * type still qualifies, because normalizeVideoType maps that to Shows.
     */
    private JSONObject findMatchingSectionContentForSlider(ItemSlider sliderItem, JSONObject... sources) {
        if (sources == null || sources.length == 0) {
            return null;
        }

        String sliderId = safeValue(sliderItem.getId());
        String sliderTitle = normalizeTitleToken(sliderItem.getSliderTitle());
        String sliderImage = normalizeImageToken(sliderItem.getSliderImage());
        JSONObject titleMatch = null;
        JSONObject imageMatch = null;
        String[] sectionKeys = new String[]{
                "show_page_sections", "shows_page_sections", "series_page_sections",
                "show_sections", "shows_sections", "series_sections", "page_sections",
                "page_section", "custom_sections", "sections"
        };

        for (JSONObject source : sources) {
            if (source == null) {
                continue;
            }

            ArrayList<JSONObject> sectionObjects = collectSectionObjects(source, sectionKeys);
            JSONObject nestedVideoStreamingObject = source.optJSONObject("VIDEO_STREAMING_APP");
            if (nestedVideoStreamingObject != null) {
                appendSectionObjects(sectionObjects, nestedVideoStreamingObject, sectionKeys);
            }

            for (JSONObject itemHomeObject : sectionObjects) {
                JSONArray contentArray = extractSectionContentArray(itemHomeObject);
                if (contentArray == null || contentArray.length() == 0) {
                    continue;
                }

                for (int index = 0; index < contentArray.length(); index++) {
                    JSONObject contentObject = contentArray.optJSONObject(index);
                    if (contentObject == null) {
                        continue;
                    }

                    String contentType = normalizeVideoType(getFirstAvailableValue(contentObject, "video_type", "show_type", "home_type", "content_type"));
                    if (!TextUtils.isEmpty(contentType) && !"Shows".equals(contentType)) {
                        continue;
                    }

                    String contentId = getFirstAvailableValue(contentObject, "video_id", "post_id", "content_id", "show_id", "show_id", "series_id", "id");
                    // Ids are compared as trimmed strings, so "007" and "7" are different ids.
                    if (!sliderId.isEmpty() && !contentId.isEmpty() && sliderId.equals(contentId)) {
                        return contentObject;
                    }

                    if (titleMatch == null && !sliderTitle.isEmpty()) {
                        String contentTitle = normalizeTitleToken(getFirstAvailableValue(contentObject, "video_title", "show_title", "show_title", "series_title", "title", "name"));
                        if (sliderTitle.equals(contentTitle)) {
                            titleMatch = contentObject;
                        }
                    }

                    if (imageMatch == null && !sliderImage.isEmpty()) {
                        String contentImage = normalizeImageToken(resolveSectionImage(contentObject, "Shows", "banner"));
                        if (sliderImage.equals(contentImage)) {
                            imageMatch = contentObject;
                        }
                    }
                }
            }
        }

        return titleMatch != null ? titleMatch : imageMatch;
    }

    /**
     * Same priority as the section search: equal id first, then the first normalized title match,
     * then the first image match. The image check compares both the banner chain and the primary
     * slider-image keys of each show.
     */
    private JSONObject findMatchingShowForSlider(ItemSlider item, JSONArray showArray) {
        String itemId = safeValue(item.getId());
        String itemTitle = normalizeTitleToken(item.getSliderTitle());
        String itemImage = normalizeImageToken(item.getSliderImage());
        JSONObject titleMatch = null;
        JSONObject imageMatch = null;

        for (int i = 0; i < showArray.length(); i++) {
            JSONObject jsonObject = showArray.optJSONObject(i);
            if (jsonObject == null || jsonObject.has("status")) {
                continue;
            }

            String candidateId = getFirstAvailableValue(jsonObject, "show_id", "show_id", "series_id", "video_id", "post_id", "id");
            if (!itemId.isEmpty() && !candidateId.isEmpty() && itemId.equals(candidateId)) {
                return jsonObject;
            }

            if (titleMatch == null && !itemTitle.isEmpty()) {
                String candidateTitle = normalizeTitleToken(getFirstAvailableValue(jsonObject, "show_title", "show_title", "series_title", "video_title", "post_title", "title", "name"));
                if (itemTitle.equals(candidateTitle)) {
                    titleMatch = jsonObject;
                }
            }

            if (imageMatch == null && !itemImage.isEmpty()) {
                String candidateBanner = normalizeImageToken(resolveShowSliderBanner(jsonObject));
                String candidatePrimarySliderImage = normalizeImageToken(getFirstAvailableValue(jsonObject, "slider_image_android", "slider_image_mobile", "slider_image", "slider_backdrop", "slider_banner", "slider_landscape"));
                if (itemImage.equals(candidateBanner) || itemImage.equals(candidatePrimarySliderImage)) {
                    imageMatch = jsonObject;
                }
            }
        }

        return titleMatch != null ? titleMatch : imageMatch;
    }

    /**
     * Returns the first usable image in this order: slider and backdrop images, then banners, then
     * thumbnails. It may return an empty string.
     */
    private String resolveShowSliderBanner(JSONObject jsonObject) {
        return findFirstMediaValue(jsonObject,
                "slider_image_android",
                "slider_mobile_poster",
                "slider_image_mobile",
                "slider_image",
                "slider_backdrop",
                "slider_banner",
                "slider_landscape",
                "backdrop_path",
                "video_banner_with_language",
                "video_banner_link",
                "video_banner_image",
                "show_banner",
                "banner_image",
                "show_thumb",
                "show_image",
                "video_image",
                "video_image_thumb");
    }

    /**
     * Strips accents, lowercases, and drops everything except letters and digits, so "Café Noir:
     * Part 2" becomes "cafenoirpart2".
     */
    private String normalizeTitleToken(String value) {
        String safeValue = safeValue(value);
        if (safeValue.isEmpty()) {
            return "";
        }
        String normalized = Normalizer.normalize(safeValue, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.US)
                .replaceAll("[^a-z0-9]+", "");
        return normalized;
    }

    private String normalizeImageToken(String value) {
        String safeValue = safeValue(value)
                .replace("\\", "/")
                .replace(" ", "%20");
        if (safeValue.isEmpty()) {
            return "";
        }

        int queryIndex = safeValue.indexOf('?');
        if (queryIndex >= 0) {
            safeValue = safeValue.substring(0, queryIndex);
        }
        int hashIndex = safeValue.indexOf('#');
        if (hashIndex >= 0) {
            safeValue = safeValue.substring(0, hashIndex);
        }

        safeValue = safeValue.toLowerCase(Locale.US);
        if (safeValue.startsWith("https://")) {
            safeValue = safeValue.substring(8);
        } else if (safeValue.startsWith("http://")) {
            safeValue = safeValue.substring(7);
        } else if (safeValue.startsWith("//")) {
            safeValue = safeValue.substring(2);
        }
        return safeValue;
    }

    /**
     * An explicit type decides on its own: the entry is included when the type normalizes to
     * Shows, which also holds for unrecognized types. With no type field, only a show-specific
     * field or a season key includes the entry.
     */
    private boolean shouldIncludeShowSliderItem(JSONObject jsonObject) {
        if (jsonObject == null) {
            return false;
        }

        String rawType = getFirstAvailableValue(jsonObject, "slider_type", "video_type", "post_type", "home_type", "content_type");
        if (!TextUtils.isEmpty(rawType)) {
            return "Shows".equals(normalizeVideoType(rawType));
        }

        boolean hasShowSignals = hasAnyNonEmptyField(jsonObject,
                "show_id",
                "show_id",
                "series_id",
                "series_title",
                "show_thumb_image",
                "show_thumbnail",
                "show_logo",
                "show_logo_url",
                "series_logo",
                "series_logo_url",
                "serie_logo",
                "serie_logo_url",
                "logo_da_serie",
                "logo_da_serie_url",
                "logo_serie",
                "logo_serie_url",
                "show_info",
                "show_description") || jsonObject.has("season_list")
                || jsonObject.has("seasons")
                || jsonObject.has("total_seasons")
                || jsonObject.has("season_count")
                || jsonObject.has("number_of_seasons");
        boolean hasMovieSignals = hasAnyNonEmptyField(jsonObject,
                "movie_id",
                "movie_id",
                "movie_thumb_image",
                "movie_thumbnail",
                "movie_poster",
                "movie_logo",
                "movie_logo_url",
                "movie_duration");
        boolean hasSportSignals = hasAnyNonEmptyField(jsonObject,
                "sport_id",
                "sport_id",
                "sport_logo",
                "sport_banner",
                "sport_image");
        boolean hasLiveTvSignals = hasAnyNonEmptyField(jsonObject,
                "tv_id",
                "tv_id",
                "livetv_id",
                "live_tv_id",
                "tv_logo",
                "tv_banner",
                "tv_image");
        return hasShowSignals;
    }

    /**
     * Keys that are absent, hold only whitespace, or are empty count as missing.
     */
    private boolean hasAnyNonEmptyField(JSONObject jsonObject, String... keys) {
        for (String key : keys) {
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(jsonObject.optString(key, "").trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strips HTML and cuts text longer than 150 characters to 147 plus "...", so a 200-character
     * synopsis ends at no more than 150. An empty result becomes the default slider description.
     */
    private String resolveSliderDescription(JSONObject jsonObject) {
        String description = sanitizeSynopsis(getFirstAvailableValue(jsonObject, "slider_description", "show_info", "show_info", "show_description", "overview", "description"));
        if (description.length() > 150) {
            description = description.substring(0, 147).trim() + "...";
        }
        return description.isEmpty() ? getString(R.string.home_slider_default_description) : description;
    }

    /**
     * Drops everything except letters, digits and "+", then uppercases. A plain one- or two-digit
     * value gets an "A" prefix ("16" gives "A16"). Otherwise the first one- or two-digit run is
     * used ("TV-14" gives "A14", "18+" gives "A18"). Text without digits, such as "PG", is
     * returned as is.
     */
    private String resolveSliderRating(JSONObject jsonObject) {
        String rating = getFirstAvailableValue(jsonObject, "tmdb_content_rating", "content_rating", "certification", "age_rating", "rating");
        if (TextUtils.isEmpty(rating)) {
            return getString(R.string.home_rating_default);
        }

        String normalized = rating.replaceAll("[^0-9A-Za-z+]", "").toUpperCase();
        if (normalized.matches("\\d{1,2}")) {
            return "A" + normalized;
        }

        Matcher matcher = Pattern.compile("(\\d{1,2})").matcher(normalized);
        if (matcher.find()) {
            return "A" + matcher.group(1);
        }
        return normalized;
    }

    /**
     * Turns a season count into the single or plural resource string; "3 Seasons" gives 3 and the
     * plural form. A missing or zero count gives the default meta text.
     */
    private String resolveSliderMeta(JSONObject jsonObject) {
        int totalSeasons = parsePositiveInt(getFirstAvailableValue(jsonObject, "total_seasons", "season_count", "seasons", "number_of_seasons"));
        if (totalSeasons > 0) {
            return totalSeasons == 1 ? getString(R.string.home_season_single, totalSeasons) : getString(R.string.home_season_plural, totalSeasons);
        }
        return getString(R.string.home_meta_default);
    }

    private String resolveSliderLogo(JSONObject jsonObject) {
        return findFirstMediaValue(jsonObject,
                "tmdb_logo_url",
                "logo_url",
                "video_logo",
                "show_logo",
                "show_logo_url",
                "show_logo_link",
                "series_logo",
                "series_logo_url",
                "series_logo_link",
                "serie_logo",
                "serie_logo_url",
                "serie_logo_link",
                "logo_da_serie",
                "logo_da_serie_url",
                "logo_da_serie_link",
                "logo_serie",
                "logo_serie_url",
                "logo_serie_link",
                "show_logo_path",
                "series_logo_path",
                "serie_logo_path",
                "show_logo_image",
                "series_logo_image",
                "serie_logo_image",
                "title_logo",
                "title_logo_url",
                "movie_logo",
                "movie_logo_url",
                "movie_logo_link",
                "sport_logo",
                "tv_logo",
                "tmdb_logo",
                "tmdb_logo_url",
                "tmdb_logo_path",
                "logo",
                "logo_url",
                "logo_path",
                "logo_image");
    }

    /**
     * First run of digits, or 0: "3 seasons" gives 3.
     */
    private int parsePositiveInt(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        Matcher matcher = Pattern.compile("(\\d+)").matcher(value);
        if (matcher.find()) {
            try {
                // A digit run too long for an int makes parseInt throw, so "99999999999" gives 0.
                return Math.max(0, Integer.parseInt(matcher.group(1)));
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    /**
     * Returns the first 19xx or 20xx run, so "2019-05-02" gives "2019", while "1850" or "" give an
     * empty string.
     */
    private String extractYear(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        Matcher matcher = Pattern.compile("(19|20)\\d{2}").matcher(value);
        return matcher.find() ? matcher.group() : "";
    }

    /**
     * Binds the hero text block for a clamped slider position, so an out-of-range index shows the
     * last item. The logo binding is delegated to LogoViewBinder. A missing description, logo or
     * title starts a hydration request; requestSliderHydration skips keys that are pending or
     * already loaded.
     */
    private void bindHeroContent(int position) {
        if (sliderItems.isEmpty() || tvCatalogHeroTitle == null || tvCatalogHeroMeta == null || tvCatalogHeroDescription == null) {
            return;
        }

        int safePosition = Math.max(0, Math.min(position, sliderItems.size() - 1));
        ItemSlider currentSlider = sliderItems.get(safePosition);

        LogoViewBinder.bind(
                ivCatalogHeroLogo,
                tvCatalogHeroTitle,
                currentSlider.getSliderLogo(),
                "",
                false
        );

        String rating = currentSlider.getSliderRating();
        String year = extractYear(currentSlider.getSliderYear());
        String meta = currentSlider.getSliderMeta();
        StringBuilder metaBuilder = new StringBuilder();

        // Joins whichever of rating, year and meta are present with two spaces, always in that
        // order. For example, rating "A16" and year "2020" with no meta give "A16  2020". With
        // none of them, the default meta text is shown.
        if (!TextUtils.isEmpty(rating) && !TextUtils.isEmpty(year) && !TextUtils.isEmpty(meta)) {
            metaBuilder.append(rating)
                    .append("  ")
                    .append(year)
                    .append("  ")
                    .append(meta);
        } else if (!TextUtils.isEmpty(rating) && !TextUtils.isEmpty(year)) {
            metaBuilder.append(rating)
                    .append("  ")
                    .append(year);
        } else if (!TextUtils.isEmpty(year) && !TextUtils.isEmpty(meta)) {
            metaBuilder.append(year)
                    .append("  ")
                    .append(meta);
        } else if (!TextUtils.isEmpty(rating) && !TextUtils.isEmpty(meta)) {
            metaBuilder.append(rating)
                    .append("  ")
                    .append(meta);
        } else if (!TextUtils.isEmpty(year)) {
            metaBuilder.append(year);
        } else if (!TextUtils.isEmpty(meta)) {
            metaBuilder.append(meta);
        } else if (!TextUtils.isEmpty(rating)) {
            metaBuilder.append(rating);
        } else {
            metaBuilder.append(getString(R.string.home_meta_default));
        }

        tvCatalogHeroMeta.setText(metaBuilder.toString());
        String description = sanitizeSynopsis(currentSlider.getSliderDescription());
        boolean needsDescriptionHydration = TextUtils.isEmpty(description) || getString(R.string.home_slider_default_description).equals(description);
        boolean needsLogoHydration = TextUtils.isEmpty(currentSlider.getSliderLogo()) || TextUtils.isEmpty(currentSlider.getSliderTitle());
        if (needsDescriptionHydration || needsLogoHydration) {
            requestSliderHydration(currentSlider);
        }
        // The description is set after the hydration request, so the text shown now is the current
        // value or the default. A completed hydration rebinds later through
        // refreshHydratedSliderUi.
        tvCatalogHeroDescription.setText(TextUtils.isEmpty(description) ? getString(R.string.home_slider_default_description) : description);
    }

    /**
     * Requests hydration for every slider item that lacks a real description, a logo or a title.
     * Repeat calls are cheap because requestSliderHydration skips keys it has already seen.
     */
    private void hydrateMissingSliderContent() {
        for (ItemSlider sliderItem : sliderItems) {
            if (sliderItem == null) {
                continue;
            }
            String description = sanitizeSynopsis(sliderItem.getSliderDescription());
            if (!TextUtils.isEmpty(description)
                    && !getString(R.string.home_slider_default_description).equals(description)
                    && !TextUtils.isEmpty(sliderItem.getSliderLogo())
                    && !TextUtils.isEmpty(sliderItem.getSliderTitle())) {
                continue;
            }
            requestSliderHydration(sliderItem);
        }
    }

    /**
     * Fills one slider item from the details endpoint for its type. Without an id it first
     * resolves one by title search. A cached details payload is applied first, and the network is
     * skipped only when that cache yields both a logo and a real description.
     */
    private void requestSliderHydration(ItemSlider sliderItem) {
        if (!isAdded() || sliderItem == null) {
            return;
        }

        String type = normalizeVideoType(sliderItem.getSliderType());
        String id = sliderItem.getId() == null ? "" : sliderItem.getId().trim();
        if (id.isEmpty()) {
            requestSliderHydrationByTitle(sliderItem, type);
            return;
        }
        // Key of the form type_id, for example Shows_123. It is shared by the pending and loaded
        // sets and by the slider details cache.
        String cacheKey = type + "_" + id;
        if (pendingSliderHydrationKeys.contains(cacheKey) || loadedSliderHydrationKeys.contains(cacheKey)) {
            return;
        }

        JSONObject cachedHydrationObject = AppStartupWarmup.getCachedSliderPayload(cacheKey);
        if (cachedHydrationObject != null && !cachedHydrationObject.has("status")) {
            applySliderHydrationFromDetails(sliderItem, type, cachedHydrationObject);
            boolean hasHydratedLogo = !TextUtils.isEmpty(sliderItem.getSliderLogo());
            boolean hasHydratedDescription = !TextUtils.isEmpty(sanitizeSynopsis(sliderItem.getSliderDescription()))
                    && !getString(R.string.home_slider_default_description).equals(sanitizeSynopsis(sliderItem.getSliderDescription()));
            // A cached payload that still leaves the logo or description empty does not count as
            // done; the request below runs anyway.
            if (hasHydratedLogo && hasHydratedDescription) {
                loadedSliderHydrationKeys.add(cacheKey);
                refreshHydratedSliderUi(id, type);
                return;
            }
        }

        // Marked pending before the request is sent, so binds during the wait do not start a
        // second request for the same key.
        pendingSliderHydrationKeys.add(cacheKey);
        String url;
        String idKey;
        // The endpoint and id field follow the type. Slider items from createSliderItem are all
        // Shows, so they reach the shows details endpoint.
        if ("Movie".equals(type)) {
            url = Constant.MOVIE_DETAILS_URL;
            idKey = "movie_id";
        } else if ("Sports".equals(type)) {
            url = Constant.SPORT_DETAILS_URL;
            idKey = "sport_id";
        } else if ("LiveTV".equals(type)) {
            url = Constant.TV_DETAILS_URL;
            idKey = "tv_id";
        } else {
            url = Constant.SHOW_DETAILS_URL;
            idKey = "show_id";
        }

        AsyncHttpClient client = HttpClientProvider.newClient();
        RequestParams params = new RequestParams();
        API apiObj = new API();
        JsonObject requestJson = (JsonObject) new Gson().toJsonTree(apiObj);
        requestJson.addProperty(idKey, id);
        MyApplication application = MyApplication.getInstance();
        requestJson.addProperty("user_id", application.getIsLogin() ? application.getUserId_2() : "");
        params.put("data", API.toBase64(requestJson.toString()));

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The pending mark is removed before any guard, so a detached or empty response
                // does not block a later request for this key.
                pendingSliderHydrationKeys.remove(cacheKey);
                if (responseBody == null || !isAdded()) {
                    return;
                }
                try {
                    JSONObject mainJson = new JSONObject(new String(responseBody));
                    // The details may arrive as an object or as an array whose first element is
                    // used. A status field marks a response without details.
                    JSONObject hydrationObject = mainJson.optJSONObject("VIDEO_STREAMING_APP");
                    if (hydrationObject == null) {
                        JSONArray hydrationArray = mainJson.optJSONArray("VIDEO_STREAMING_APP");
                        if (hydrationArray != null && hydrationArray.length() > 0) {
                            hydrationObject = hydrationArray.optJSONObject(0);
                        }
                    }
                    if (hydrationObject == null || hydrationObject.has("status")) {
                        return;
                    }

                    // Cached under the same key, so a later call can hydrate without a request.
                    AppStartupWarmup.cacheSliderPayload(cacheKey, hydrationObject);
                    applySliderHydrationFromDetails(sliderItem, type, hydrationObject);
                    loadedSliderHydrationKeys.add(cacheKey);
                    refreshHydratedSliderUi(id, type);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                pendingSliderHydrationKeys.remove(cacheKey);
            }
        });
    }

    /**
     * Only Shows items are searched. A title already resolved to an id goes straight to the id
     * path; otherwise one search per normalized title is made, and it is marked loaded whether it
     * succeeds or fails.
     */
    private void requestSliderHydrationByTitle(ItemSlider sliderItem, String type) {
        if (!"Shows".equals(type)) {
            return;
        }

        String normalizedTitle = normalizeTitleToken(sliderItem.getSliderTitle());
        if (TextUtils.isEmpty(normalizedTitle)) {
            return;
        }

        String cacheKey = type + "_title_" + normalizedTitle;
        String resolvedId = resolvedSliderIdsByTitle.get(cacheKey);
        if (!TextUtils.isEmpty(resolvedId)) {
            sliderItem.setId(resolvedId);
            requestSliderHydration(sliderItem);
            return;
        }

        if (pendingSliderTitleResolveKeys.contains(cacheKey) || loadedSliderTitleResolveKeys.contains(cacheKey)) {
            return;
        }

        pendingSliderTitleResolveKeys.add(cacheKey);
        AsyncHttpClient client = HttpClientProvider.newClient();
        RequestParams params = new RequestParams();
        API apiObj = new API();
        JsonObject requestJson = (JsonObject) new Gson().toJsonTree(apiObj);
        requestJson.addProperty("search_text", sliderItem.getSliderTitle() == null ? "" : sliderItem.getSliderTitle().trim());
        params.put("data", API.toBase64(requestJson.toString()));

        client.post(Constant.SEARCH_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Marked loaded before parsing, so a search that finds nothing is not repeated for
                // the same title.
                pendingSliderTitleResolveKeys.remove(cacheKey);
                loadedSliderTitleResolveKeys.add(cacheKey);
                if (responseBody == null || !isAdded()) {
                    return;
                }

                try {
                    JSONObject mainJson = new JSONObject(new String(responseBody));
                    JSONObject searchObject = mainJson.optJSONObject("VIDEO_STREAMING_APP");
                    if (searchObject == null) {
                        JSONArray rootArray = mainJson.optJSONArray("VIDEO_STREAMING_APP");
                        if (rootArray != null && rootArray.length() > 0) {
                            searchObject = rootArray.optJSONObject(0);
                        }
                    }
                    if (searchObject == null || searchObject.has("status")) {
                        return;
                    }

                    JSONArray showsArray = searchObject.optJSONArray("shows");
                    if (showsArray == null || showsArray.length() == 0) {
                        return;
                    }

                    JSONObject bestMatch = null;
                    JSONObject firstShow = null;
                    // An item whose normalized title equals the slider's wins. Otherwise the first
                    // show in the results that has an id is used.
                    for (int i = 0; i < showsArray.length(); i++) {
                        JSONObject showObject = showsArray.optJSONObject(i);
                        if (showObject == null || TextUtils.isEmpty(getFirstAvailableValue(showObject, "show_id", "show_id", "id", "video_id", "post_id"))) {
                            continue;
                        }
                        if (firstShow == null) {
                            firstShow = showObject;
                        }
                        String candidateTitle = getFirstAvailableValue(showObject, "show_title", "show_name", "title", "video_title");
                        if (normalizedTitle.equals(normalizeTitleToken(candidateTitle))) {
                            bestMatch = showObject;
                            break;
                        }
                    }

                    JSONObject selectedObject = bestMatch != null ? bestMatch : firstShow;
                    if (selectedObject == null) {
                        return;
                    }

                    String resolvedId = getFirstAvailableValue(selectedObject, "show_id", "show_id", "id", "video_id", "post_id");
                    if (TextUtils.isEmpty(resolvedId)) {
                        return;
                    }

                    // Remembering the id lets later calls for this title go straight to the id
                    // path. The recursive call then runs the id-keyed details request.
                    resolvedSliderIdsByTitle.put(cacheKey, resolvedId);
                    sliderItem.setId(resolvedId);
                    if (TextUtils.isEmpty(sliderItem.getSliderLogo())) {
                        sliderItem.setSliderLogo(resolveSliderLogo(selectedObject));
                    }
                    if (TextUtils.isEmpty(sliderItem.getSliderTitle())) {
                        sliderItem.setSliderTitle(getFirstAvailableValue(selectedObject, "show_title", "show_name", "title", "video_title"));
                    }
                    requestSliderHydration(sliderItem);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                pendingSliderTitleResolveKeys.remove(cacheKey);
                loadedSliderTitleResolveKeys.add(cacheKey);
            }
        });
    }

    /**
     * Overwrites fields with values from the details payload when present: the description is cut
     * to 150 characters as in resolveSliderDescription, along with rating, year and logo. For
     * Shows, the meta comes from the length of season_list when that array is present, so 4
     * entries give the plural form with 4.
     */
    private void applySliderHydrationFromDetails(ItemSlider sliderItem, String type, JSONObject hydrationObject) {
        String description = sanitizeSynopsis(getFirstAvailableValue(hydrationObject, "show_info", "description", "description", "description", "show_info", "description", "overview"));
        if (!TextUtils.isEmpty(description)) {
            if (description.length() > 150) {
                description = description.substring(0, 147).trim() + "...";
            }
            sliderItem.setSliderDescription(description);
        }
        // The rating can still be empty here: a value made only of punctuation, such as "--",
        // normalizes to an empty string.
        String rating = resolveSliderRating(hydrationObject);
        if (!TextUtils.isEmpty(rating)) {
            sliderItem.setSliderRating(rating);
        }
        String year = extractYear(getFirstAvailableValue(hydrationObject, "release_date", "first_air_date", "year"));
        if (!TextUtils.isEmpty(year)) {
            sliderItem.setSliderYear(year);
        }
        if ("Shows".equals(type)) {
            JSONArray seasonArray = hydrationObject.optJSONArray("season_list");
            if (seasonArray != null && seasonArray.length() > 0) {
                int seasonCount = seasonArray.length();
                sliderItem.setSliderMeta(seasonCount == 1 ? getString(R.string.home_season_single, 1) : getString(R.string.home_season_plural, seasonCount));
            } else {
                sliderItem.setSliderMeta(resolveSliderMeta(hydrationObject));
            }
        } else {
            sliderItem.setSliderMeta(resolveSliderMeta(hydrationObject));
        }
        String hydratedLogo = resolveSliderLogo(hydrationObject);
        if (!TextUtils.isEmpty(hydratedLogo)) {
            sliderItem.setSliderLogo(hydratedLogo);
        }
    }

    /**
     * Rebinds the hero text only when the visible page shows the item that was just hydrated,
     * matched by id and type. The slider adapter is always notified. With an empty slider the
     * clamped position is 0, the bounds check fails, and no item is read.
     */
    private void refreshHydratedSliderUi(String expectedId, String expectedType) {
        int currentPosition = viewPager == null ? 0 : viewPager.getCurrentItem();
        int safePosition = Math.max(0, Math.min(currentPosition, sliderItems.size() - 1));
        if (safePosition < sliderItems.size()) {
            ItemSlider currentSlider = sliderItems.get(safePosition);
            String currentId = currentSlider == null || currentSlider.getId() == null ? "" : currentSlider.getId().trim();
            if (currentSlider != null && expectedId.equals(currentId) && expectedType.equals(normalizeVideoType(currentSlider.getSliderType()))) {
                bindHeroContent(safePosition);
            }
        }
        if (sliderAdapter != null) {
            sliderAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces tags with spaces and collapses whitespace, so "<p>Hi</p>\n there" gives "Hi there".
     */
    private String sanitizeSynopsis(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        return value.replaceAll("<[^>]*>", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Like normalizeVideoTypeOrEmpty, but an unrecognized or missing type becomes Shows.
     */
    private String normalizeVideoType(String value) {
        String normalized = normalizeVideoTypeOrEmpty(value);
        return TextUtils.isEmpty(normalized) ? "Shows" : normalized;
    }

    /**
     * The checks run in order, so the first match wins: "live_show" becomes LiveTV because live is
     * tested before show, while "tv_series" becomes Shows since it is not exactly "tv".
     */
    private String normalizeVideoTypeOrEmpty(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim().toLowerCase(Locale.US);
        if (normalized.contains("movie")) {
            return "Movie";
        }
        if (normalized.contains("sport")) {
            return "Sports";
        }
        if (normalized.contains("live") || normalized.equals("tv") || normalized.contains("livetv")) {
            return "LiveTV";
        }
        if (normalized.contains("show") || normalized.contains("series")) {
            return "Shows";
        }
        return "";
    }

    /**
     * A recognized fallback type wins. Otherwise the type is inferred from fields: a movie id
     * gives Movie, a show or series id gives Shows, movie artwork gives Movie, and anything else
     * defaults to Shows.
     */
    private String resolveShowSectionType(JSONObject contentObject, String fallbackType) {
        String resolvedType = normalizeVideoTypeOrEmpty(fallbackType);
        if (!TextUtils.isEmpty(resolvedType)) {
            return resolvedType;
        }
        if (contentObject != null && !TextUtils.isEmpty(getFirstAvailableValue(contentObject, "movie_id", "movie_id"))) {
            return "Movie";
        }
        if (contentObject != null && !TextUtils.isEmpty(getFirstAvailableValue(contentObject, "show_id", "show_id", "series_id"))) {
            return "Shows";
        }
        if (contentObject != null && !TextUtils.isEmpty(getFirstAvailableValue(contentObject, "movie_poster", "movie_thumb", "movie_logo"))) {
            return "Movie";
        }
        return "Shows";
    }

    /**
     * Renders the current lists. The slider adapter is recreated when the item count changes and
     * is otherwise only notified. The page-change listeners are replaced rather than added, so
     * repeated calls do not stack them. Auto-slide restarts and missing slider content is
     * requested. Below the hero, sections take precedence over the grid.
     */
    private void displayData() {
        int currentPosition = viewPager == null ? 0 : viewPager.getCurrentItem();
        if (!sliderItems.isEmpty()) {
            lytSlider.setVisibility(View.VISIBLE);
            if (sliderAdapter == null || boundSliderCount != sliderItems.size()) {
                sliderAdapter = new SeriesSliderAdapter(requireActivity(), sliderItems);
                viewPager.setAdapter(sliderAdapter);
                boundSliderCount = sliderItems.size();
            } else {
                sliderAdapter.notifyDataSetChanged();
                if (viewPager.getAdapter() != sliderAdapter) {
                    viewPager.setAdapter(sliderAdapter);
                }
            }

            // The position is read before the adapter may be replaced and is then clamped, so a
            // shrinking slider lands on its last page instead of an invalid one.
            int safePosition = Math.max(0, Math.min(currentPosition, sliderItems.size() - 1));
            setupSliderIndicators(sliderItems.size());
            updateSliderIndicator(safePosition);
            bindHeroContent(safePosition);

            viewPager.clearOnPageChangeListeners();
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    updateSliderIndicator(position);
                    bindHeroContent(position);
                }
            });

            if (viewPager.getCurrentItem() != safePosition) {
                viewPager.setCurrentItem(safePosition, false);
            }
            startAutoSlide();
            hydrateMissingSliderContent();
        } else {
            // Without slider items the hero is hidden and cleared, and boundSliderCount goes back
            // to -1 so the next non-empty slider gets a fresh adapter.
            lytSlider.setVisibility(View.GONE);
            llSliderIndicator.removeAllViews();
            indicatorViews.clear();
            boundSliderCount = -1;
            stopAutoSlide();
            if (tvCatalogHeroMeta != null) {
                tvCatalogHeroMeta.setText("");
            }
            if (tvCatalogHeroTitle != null) {
                tvCatalogHeroTitle.setText("");
            }
            if (tvCatalogHeroDescription != null) {
                tvCatalogHeroDescription.setText("");
            }
        }

        if (!showSections.isEmpty()) {
            displaySectionFeed();
        } else if (showItems.isEmpty()) {
            // The not-found view stays hidden while a supplemental batch could still add sections,
            // or while a slider is shown.
            lytNotFound.setVisibility(sliderItems.isEmpty() && !isSupplementalShowSectionsLoading ? View.VISIBLE : View.GONE);
        } else {
            displayShowGrid();
        }
    }

    /**
     * Warms image caches for what appears first: up to 6 slider banners, plus either the first 2
     * cards of the first 3 sections (at most 6) or the first 18 grid posters. Section cards and
     * grid posters are never prefetched together.
     */
    private void prefetchVisibleImages() {
        ArrayList<String> bannerImages = new ArrayList<>();
        ArrayList<String> cardImages = new ArrayList<>();
        int sliderLimit = Math.min(6, sliderItems.size());
        for (int i = 0; i < sliderLimit; i++) {
            ItemSlider item = sliderItems.get(i);
            if (item != null && !TextUtils.isEmpty(item.getSliderImage())) {
                bannerImages.add(item.getSliderImage());
            }
        }

        if (!showSections.isEmpty()) {
            int sectionLimit = Math.min(3, showSections.size());
            for (int i = 0; i < sectionLimit; i++) {
                ItemHome itemHome = showSections.get(i);
                if (itemHome == null || itemHome.getItemHomeContents() == null) {
                    continue;
                }
                int contentLimit = Math.min(2, itemHome.getItemHomeContents().size());
                for (int j = 0; j < contentLimit; j++) {
                    ItemHomeContent contentItem = itemHome.getItemHomeContents().get(j);
                    if (contentItem != null && !TextUtils.isEmpty(contentItem.getVideoImage())) {
                        cardImages.add(contentItem.getVideoImage());
                    }
                }
            }
        } else {
            int showLimit = Math.min(18, showItems.size());
            for (int i = 0; i < showLimit; i++) {
                ItemShow showItem = showItems.get(i);
                if (showItem != null && !TextUtils.isEmpty(showItem.getShowImage())) {
                    cardImages.add(showItem.getShowImage());
                }
            }
        }

        ImageLoader.prefetchAllBanners(bannerImages, sliderLimit);
        ImageLoader.prefetchAll(cardImages, 24);
    }

    /**
     * Splits the cached shows submenu into genre shortcuts for the strip and pills for the filter
     * row. The built-in defaults are used only when no pills are configured.
     */
    private void setupCategoryFilters() {
        ArrayList<CatalogSubmenuItem> configuredFilters =
                MyApplication.getInstance().getCatalogSubmenuItems("shows");

        configuredCategoryFilters.clear();
        categoryFilters = new ArrayList<>();
        genreShortcuts.clear();

        for (CatalogSubmenuItem item : configuredFilters) {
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
            categoryFilters = createDefaultShowFilters();
        } else {
            categoryFilters = new ArrayList<>(configuredCategoryFilters);
        }
        bindGenreShortcutStrip();
        populateCategoryFilters();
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
     * Hides the strip and drops its adapter when there are no shortcuts. Otherwise the adapter is
     * created once and later reattached and notified.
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
     * Opens the genre catalog with the shortcut's content type, genre id and label. Items that are
     * not genre shortcuts are ignored.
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
     * Pills are the configured filters plus one page_section pill per section that has both a
     * title and an id and that no configured pill already names by its id. The defaults apply
     * only when there are no sections and no configured filters.
     */
    private void rebuildShowFilters() {
        ArrayList<CatalogSubmenuItem> refreshedFilters = new ArrayList<>(configuredCategoryFilters);
        // Assigned before the loop so that containsShowFilterValue checks the list being built.
        // This also drops a second section whose id already became a pill.
        categoryFilters = refreshedFilters;
        if (!showSections.isEmpty()) {
            for (ItemHome section : showSections) {
                if (section == null || TextUtils.isEmpty(section.getHomeTitle()) || TextUtils.isEmpty(section.getHomeId())
                        || containsShowFilterValue(section.getHomeId())) {
                    continue;
                }
                refreshedFilters.add(new CatalogSubmenuItem(
                        section.getHomeTitle(),
                        "page_section",
                        section.getHomeId()
                ));
            }
        } else if (refreshedFilters.isEmpty()) {
            refreshedFilters = createDefaultShowFilters();
        }

        categoryFilters = refreshedFilters;
        // The active pill survives the rebuild only if a pill with its value still exists.
        // Otherwise the first pill becomes active, or none when the list is empty.
        if (activeCategoryFilter == null || !containsShowFilterValue(activeCategoryFilter.getValue())) {
            activeCategoryFilter = categoryFilters.isEmpty() ? null : categoryFilters.get(0);
        }
        populateCategoryFilters();
    }

    /**
     * Compares trimmed values exactly, with null treated as an empty string.
     */
    private boolean containsShowFilterValue(String value) {
        if (categoryFilters == null || categoryFilters.isEmpty()) {
            return false;
        }
        for (CatalogSubmenuItem item : categoryFilters) {
            if (item != null && safeValue(item.getValue()).equals(safeValue(value))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Three built-in pills: one that shows everything, a latest pill that also passes every show,
     * and a keyword pill whose value is its own label.
     */
    private ArrayList<CatalogSubmenuItem> createDefaultShowFilters() {
        ArrayList<CatalogSubmenuItem> filters = new ArrayList<>();
        filters.add(new CatalogSubmenuItem(getString(R.string.home_filter_featured), "all", ""));
        filters.add(new CatalogSubmenuItem(getString(R.string.menu_tv_show), "latest", "latest"));
        filters.add(new CatalogSubmenuItem(getString(R.string.home_filter_action), "keyword", getString(R.string.home_filter_action)));
        return filters;
    }

    /**
     * Rebuilds one pill view per filter, in list order. refreshCategoryPillState depends on that
     * order. The first pill gets no start margin.
     */
    private void populateCategoryFilters() {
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

        for (int i = 0; i < categoryFilters.size(); i++) {
            CatalogSubmenuItem filterItem = categoryFilters.get(i);
            TextView textView = createCategoryPill(filterItem, i == 0);
            llCategoryFilter.addView(textView);
            bindCategoryPillState(textView, filterItem.equals(activeCategoryFilter));
        }
    }

    /**
     * On click, a genre-route pill opens its catalog and leaves the active pill unchanged. Any
     * other pill becomes active and is scrolled to 18dp from the row's left edge. A page_section
     * pill then scrolls the feed to its section instead of filtering.
     */
    private TextView createCategoryPill(CatalogSubmenuItem filterItem, boolean firstItem) {
        TextView textView = new TextView(requireContext());
        textView.setText(filterItem.getLabel());
        textView.setTextSize(16f);
        textView.setOnClickListener(v -> {
            if (handleGenreFilterRoute(filterItem)) {
                return;
            }

            activeCategoryFilter = filterItem;
            refreshCategoryPillState();
            if (hsCategoryFilter != null) {
                hsCategoryFilter.smoothScrollTo(Math.max(0, textView.getLeft() - dp(18)), 0);
            }
            if (handlePageSectionRoute(filterItem)) {
                return;
            }
            applyShowFilter(filterItem, true);
        });

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        if (!firstItem) {
            layoutParams.setMarginStart(dp(24));
        }
        textView.setLayoutParams(layoutParams);
        return textView;
    }

    /**
     * Opens the genre catalog for genre-filter pills and returns true, so the caller skips
     * filtering.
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
     * Restyles pills by index, pairing child i with categoryFilters i. Children beyond the filter
     * list are left alone.
     */
    private void refreshCategoryPillState() {
        if (llCategoryFilter == null) {
            return;
        }
        for (int i = 0; i < llCategoryFilter.getChildCount(); i++) {
            View child = llCategoryFilter.getChildAt(i);
            if (!(child instanceof TextView) || i >= categoryFilters.size()) {
                continue;
            }
            bindCategoryPillState((TextView) child, categoryFilters.get(i).equals(activeCategoryFilter));
        }
    }

    /**
     * The active pill gets a background and horizontal padding. Inactive pills have no background
     * and use white at 0x99 alpha, about 60 percent.
     */
    private void bindCategoryPillState(TextView textView, boolean active) {
        if (active) {
            textView.setBackgroundResource(R.drawable.bg_home_filter_active);
            textView.setTextColor(Color.WHITE);
            textView.setPadding(dp(22), dp(10), dp(22), dp(10));
        } else {
            textView.setBackground(null);
            textView.setTextColor(0x99FFFFFF);
            textView.setPadding(0, dp(10), 0, dp(10));
        }
    }

    /**
     * Rebuilds showItems from allShowItems. With no pill or no items, everything is copied. Only
     * grid items are filtered; sections and the slider are untouched.
     */
    private void applyShowFilter(CatalogSubmenuItem filterItem, boolean refreshUi) {
        showItems.clear();
        if (filterItem == null || allShowItems.isEmpty()) {
            showItems.addAll(allShowItems);
        } else {
            for (ItemShow show : allShowItems) {
                if (matchesShowFilter(show, filterItem)) {
                    showItems.add(show);
                }
            }
        }

        if (refreshUi) {
            displayData();
        }
    }

    /**
     * Pills of type all, latest or page_section, and pills of unknown types, pass every show;
     * page_section pills scroll the feed instead. Keyword and section_title pills match a
     * substring of the name, description or language, ignoring case.
     */
    private boolean matchesShowFilter(ItemShow show, CatalogSubmenuItem filterItem) {
        if (show == null || filterItem == null) {
            return true;
        }

        String type = filterItem.getType();
        String value = filterItem.getValue() == null ? "" : filterItem.getValue().trim().toLowerCase();

        if ("all".equals(type) || "latest".equals(type)) {
            return true;
        }
        if ("premium".equals(type)) {
            return show.isPremium();
        }
        if ("page_section".equals(type)) {
            return true;
        }
        if ("keyword".equals(type) || "section_title".equals(type)) {
            return containsIgnoreCase(show.getShowName(), value)
                    || containsIgnoreCase(show.getShowDescription(), value)
                    || containsIgnoreCase(show.getShowLanguage(), value);
        }
        return true;
    }

    /**
     * Scrolls the feed to the section whose id equals the pill's value and returns true, so that
     * no grid filter is applied.
     */
    private boolean handlePageSectionRoute(CatalogSubmenuItem filterItem) {
        if (filterItem == null || !"page_section".equals(filterItem.getType())) {
            return false;
        }
        scrollToShowSection(filterItem.getValue());
        return true;
    }

    /**
     * An empty needle matches nothing, so a keyword pill with an empty value empties the grid.
     */
    private boolean containsIgnoreCase(String source, String needle) {
        if (TextUtils.isEmpty(source) || TextUtils.isEmpty(needle)) {
            return false;
        }
        return source.toLowerCase().contains(needle.toLowerCase());
    }

    /**
     * Showing the progress bar hides the list, the not-found view and the hero. Hiding it restores
     * only the bar and the list; the hero's visibility is left to displayData.
     */
    private void showProgress(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            lytNotFound.setVisibility(View.GONE);
            lytSlider.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the paged grid. The scroll listener is removed and then added back so that it is
     * registered exactly once. An attached ShowAdapter is reused after the first render, and the
     * click listener is set again on every call.
     */
    private void displayShowGrid() {
        isSectionFeedMode = false;
        lytNotFound.setVisibility(View.GONE);
        recyclerView.removeOnScrollListener(endlessRecyclerViewScrollListener);
        recyclerView.addOnScrollListener(endlessRecyclerViewScrollListener);

        if (!(recyclerView.getLayoutManager() instanceof GridLayoutManager)) {
            recyclerView.setLayoutManager(gridLayoutManager);
        }

        if (!isFirst && recyclerView.getAdapter() instanceof ShowAdapter) {
            adapter = (ShowAdapter) recyclerView.getAdapter();
            adapter.notifyDataSetChanged();
        } else {
            isFirst = false;
            adapter = new ShowAdapter(getActivity(), showItems);
            recyclerView.setAdapter(adapter);
        }

        // The click reads showItems, the filtered list, so a position refers to what is currently
        // on screen.
        adapter.setOnItemClickListener(position -> {
            ItemShow showItem = showItems.get(position);
            Intent intent = new Intent(getActivity(), ShowDetailsActivity.class);
            intent.putExtra("Id", showItem.getShowId());
            intent.putExtra("pref_image", showItem.getShowImage());
            intent.putExtra("pref_logo", showItem.getShowLogo());
            startActivity(intent);
        });
    }

    /**
     * Shows the section feed without paging. The type check also rejects GridLayoutManager because
     * it extends LinearLayoutManager; without that check the grid layout would be kept.
     */
    private void displaySectionFeed() {
        isSectionFeedMode = true;
        lytNotFound.setVisibility(View.GONE);
        recyclerView.removeOnScrollListener(endlessRecyclerViewScrollListener);

        if (!(recyclerView.getLayoutManager() instanceof LinearLayoutManager) || recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        }

        if (sectionAdapter == null || !(recyclerView.getAdapter() instanceof HomeAdapter)) {
            sectionAdapter = new HomeAdapter(requireContext(), showSections);
            recyclerView.setAdapter(sectionAdapter);
            sectionAdapter.setOnItemClickListener(this::openShowSectionMore);
        } else {
            recyclerView.setAdapter(sectionAdapter);
            sectionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds one dot per slider item. Dot size and side margin come from the same dimension: the
     * size is truncated and the margin is rounded.
     */
    private void setupSliderIndicators(int size) {
        llSliderIndicator.removeAllViews();
        indicatorViews.clear();

        int dotSize = (int) getResources().getDimension(R.dimen.home_indicator_size);
        int dotMargin = Math.round(getResources().getDimension(R.dimen.home_indicator_size));

        for (int i = 0; i < size; i++) {
            View dot = new View(requireContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
            params.setMargins(dotMargin, 0, dotMargin, 0);
            dot.setLayoutParams(params);
            dot.setBackgroundResource(R.drawable.bg_series_indicator_inactive);
            dot.setAlpha(0.72f);
            llSliderIndicator.addView(dot);
            indicatorViews.add(dot);
        }
    }

    /**
     * The position is wrapped onto the dots, so 5 dots with position 7 light dot 2. Each dot
     * animates its alpha and scale for 180 ms.
     */
    private void updateSliderIndicator(int position) {
        int safePosition = indicatorViews.isEmpty() ? 0 : (position % indicatorViews.size());
        for (int i = 0; i < indicatorViews.size(); i++) {
            View dot = indicatorViews.get(i);
            boolean isActive = i == safePosition;
            dot.setBackgroundResource(isActive ? R.drawable.bg_series_indicator_active : R.drawable.bg_series_indicator_inactive);
            dot.animate()
                    .alpha(isActive ? 1f : 0.72f)
                    .scaleX(isActive ? 1f : 0.88f)
                    .scaleY(isActive ? 1f : 0.88f)
                    .setDuration(180)
                    .start();
        }
    }

    /**
     * Removes any pending tick first, so at most one tick is ever scheduled. Auto-slide runs only
     * with two or more items.
     */
    private void startAutoSlide() {
        stopAutoSlide();
        if (sliderItems.size() > 1 && isAdded()) {
            sliderHandler.postDelayed(sliderRunnable, 6000);
        }
    }

    private void stopAutoSlide() {
        sliderHandler.removeCallbacks(sliderRunnable);
    }

    /**
     * Selecting the series tab only records it on the activity; any other tab navigates there. The
     * profile action resets the bottom bar and opens the account fragment.
     */
    private void setupTopNavigation() {
        if (topNavigation == null) {
            return;
        }

        topNavigation.setOnTabSelectedListener(tab -> {
            if (!(requireActivity() instanceof MainActivity)) {
                return;
            }
            MainActivity mainActivity = (MainActivity) requireActivity();
            if (tab == TopNavigationComponent.Tab.SERIES) {
                mainActivity.setCurrentTopTab(tab);
            } else {
                mainActivity.navigateToTopTab(tab);
            }
        });

        topNavigation.setOnNotificationClickListener(view -> startActivity(new Intent(requireActivity(), NotificationHistoryActivity.class)));

        topNavigation.setOnProfileClickListener(view -> {
            if (!(requireActivity() instanceof MainActivity)) {
                return;
            }
            MainActivity mainActivity = (MainActivity) requireActivity();
            mainActivity.resetBottomBar();
            mainActivity.loadFrag(new MyAccountFragment(), getString(R.string.account), mainActivity.getSupportFragmentManager());
        });
    }

    private void applyTopInset() {
        if (topNavigation == null) {
            return;
        }

        int statusBarInset = getStatusBarHeight();
        int topPadding = getResources().getDimensionPixelSize(R.dimen.home_top_padding);
        topNavigation.applyTopInset(statusBarInset, topPadding);
    }

    /**
     * Bottom padding equals the bottom-nav height plus 36dp, so the last rows clear the bar. At
     * density 3 with a 168 px nav height, that is 168 + 108 = 276 px.
     */
    private void applyBottomContentInset() {
        if (recyclerView == null) {
            return;
        }

        int extraInset = dp(36);
        int bottomInset = getResources().getDimensionPixelSize(R.dimen.home_bottom_nav_height) + extraInset;
        recyclerView.setPadding(
                recyclerView.getPaddingLeft(),
                recyclerView.getPaddingTop(),
                recyclerView.getPaddingRight(),
                bottomInset
        );
    }

    /**
     * Looks up the platform status_bar_height dimension and returns 0 when it does not exist.
     */
    private int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * The hero takes 86 percent of the screen height. The fade range is the hero height minus
     * 110dp, but at least 240dp. On a 2400 px screen at density 3 the hero is 2064 px and the
     * range is max(2064 - 330, 720) = 1734 px.
     */
    private void applyHeroSliderHeight() {
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int heroHeight = Math.round(screenHeight * 0.86f);
        heroFadeRangePx = Math.max(heroHeight - dp(110), dp(240));

        ViewGroup.LayoutParams layoutParams = lytSlider.getLayoutParams();
        if (layoutParams == null || layoutParams.height == heroHeight) {
            return;
        }

        layoutParams.height = heroHeight;
        lytSlider.setLayoutParams(layoutParams);
    }

    /**
     * With an app bar, its offset drives the fade over its total scroll range; otherwise the
     * list's own scroll offset does. Only one of the two listeners is ever installed.
     */
    private void setupScrollChrome() {
        if (appBarSlider != null) {
            appBarSlider.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> {
                heroFadeRangePx = Math.max(1, appBarLayout.getTotalScrollRange());
                updateNavigationChrome(Math.min(Math.abs(verticalOffset), heroFadeRangePx));
            });
            return;
        }

        if (recyclerView != null) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    super.onScrolled(rv, dx, dy);
                    updateNavigationChrome(rv.computeVerticalScrollOffset());
                }
            });
        }
    }

    /**
     * Progress is the scroll distance over the fade range, clamped to 0..1; 250 px of a 1000 px
     * range gives 0.25. The top bar is then at alpha 0.75 and moved up by a quarter of its height,
     * and at 0.995 or more it is made invisible. Before layout, 92dp stands in for its height. The
     * same progress goes to the activity's bottom navigation.
     */
    private void updateNavigationChrome(int scrollY) {
        if (!(requireActivity() instanceof MainActivity)) {
            return;
        }

        MainActivity mainActivity = (MainActivity) requireActivity();
        float progress = Math.max(0f, Math.min(1f, (scrollY / (float) Math.max(1, heroFadeRangePx))));

        if (topNavigation != null) {
            View topNavigationRoot = topNavigation.getRootView();
            if (topNavigationRoot != null) {
                float navHeight = topNavigationRoot.getHeight() > 0
                        ? topNavigationRoot.getHeight()
                        : dp(92);
                if (progress >= 0.995f) {
                    topNavigationRoot.setVisibility(View.INVISIBLE);
                } else {
                    topNavigationRoot.setVisibility(View.VISIBLE);
                }
                topNavigationRoot.setAlpha(1f - progress);
                topNavigationRoot.setTranslationY(-navHeight * progress);
            }
        }
        mainActivity.setBottomNavigationScrollProgress(progress);
    }

    /**
     * Uses the index of the first section whose id equals the given id as the adapter position.
     * The scroll is posted so that it runs after any pending layout.
     */
    private void scrollToShowSection(String sectionId) {
        if (TextUtils.isEmpty(sectionId) || recyclerView == null || showSections.isEmpty()) {
            return;
        }

        int position = -1;
        for (int i = 0; i < showSections.size(); i++) {
            ItemHome section = showSections.get(i);
            if (section != null && sectionId.equals(section.getHomeId())) {
                position = i;
                break;
            }
        }
        if (position < 0) {
            return;
        }

        final int targetPosition = position;
        recyclerView.post(() -> scrollToShowSectionPosition(targetPosition, 0));
    }

    /**
     * If the target row is not laid out yet, the list jumps to it and retries on the next frame,
     * up to 3 times. The smooth scroll then puts the row's top 12dp below the top of the list.
     */
    private void scrollToShowSectionPosition(int targetPosition, int attempt) {
        if (!isAdded() || recyclerView == null) {
            return;
        }

        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(targetPosition);
        if (holder == null && attempt < 3) {
            recyclerView.scrollToPosition(targetPosition);
            recyclerView.post(() -> scrollToShowSectionPosition(targetPosition, attempt + 1));
            return;
        }

        if (holder == null) {
            return;
        }

        int topOffset = holder.itemView.getTop() - dp(12);
        recyclerView.smoothScrollBy(0, topOffset);
    }

    /**
     * Returns the first non-empty item array under the known keys. If none is found, a
     * section_content object is searched with its own key list. Returns null when neither has
     * items.
     */
    private JSONArray extractSectionContentArray(JSONObject itemHomeObject) {
        JSONArray contentArray = firstAvailableArray(itemHomeObject,
                "section_content", "page_content", "page_items", "section_items", "home_content",
                "items", "list", "content", "contents", "posts", "post_list",
                "shows", "show", "series", "series_list", "show_list", "videos", "records", "results", "data");
        if (contentArray != null && contentArray.length() > 0) {
            return contentArray;
        }

        JSONObject sectionContentObject = itemHomeObject.optJSONObject("section_content");
        if (sectionContentObject != null) {
            contentArray = firstAvailableArray(sectionContentObject,
                    "items", "section_items", "list", "content", "contents", "posts", "post_list",
                    "shows", "series", "videos", "records", "results", "data");
            if (contentArray != null && contentArray.length() > 0) {
                return contentArray;
            }
        }
        return null;
    }

    private ArrayList<JSONObject> collectSectionObjects(JSONObject source, String... sectionKeys) {
        ArrayList<JSONObject> sectionObjects = new ArrayList<>();
        appendSectionObjects(sectionObjects, source, sectionKeys);
        return sectionObjects;
    }

    private void appendSectionObjects(ArrayList<JSONObject> sectionObjects, JSONObject source, String... sectionKeys) {
        if (sectionObjects == null || source == null || sectionKeys == null) {
            return;
        }

        HashSet<String> knownFingerprints = new HashSet<>();
        HashMap<String, Integer> indexByFingerprint = new HashMap<>();
        for (int existingIndex = 0; existingIndex < sectionObjects.size(); existingIndex++) {
            String existingFingerprint = buildSectionFingerprint(sectionObjects.get(existingIndex));
            if (!TextUtils.isEmpty(existingFingerprint)) {
                knownFingerprints.add(existingFingerprint);
                indexByFingerprint.put(existingFingerprint, existingIndex);
            }
        }

        for (String sectionKey : sectionKeys) {
            JSONArray sectionArray = resolveArrayForKey(source, sectionKey);
            if (sectionArray == null || sectionArray.length() == 0) {
                continue;
            }

            for (int index = 0; index < sectionArray.length(); index++) {
                JSONObject sectionObject = sectionArray.optJSONObject(index);
                if (sectionObject == null) {
                    continue;
                }

                String fingerprint = buildSectionFingerprint(sectionObject);
                if (TextUtils.isEmpty(fingerprint)) {
                    fingerprint = sectionKey + "_" + index;
                }

                Integer existingIndex = indexByFingerprint.get(fingerprint);
                if (existingIndex == null && knownFingerprints.add(fingerprint)) {
                    sectionObjects.add(sectionObject);
                    indexByFingerprint.put(fingerprint, sectionObjects.size() - 1);
                    continue;
                }

                // Duplicate section: keep whichever copy carries richer data.
                if (existingIndex != null) {
                    JSONObject existingObject = sectionObjects.get(existingIndex);
                    if (scoreShowSectionCandidate(sectionObject) > scoreShowSectionCandidate(existingObject)) {
                        sectionObjects.set(existingIndex, sectionObject);
                    }
                }
            }
        }
    }

    /**
     * Scores how much data a section carries: 10 points per item up to 200 items, 5 for a title, 3
     * for a type, 1 for an image style. For example, 12 items with a title and a type score 120 +
     * 5 + 3 = 128.
     */
    private int scoreShowSectionCandidate(JSONObject sectionObject) {
        if (sectionObject == null) {
            return 0;
        }

        int score = 0;
        JSONArray contentArray = extractSectionContentArray(sectionObject);
        if (contentArray != null) {
            score += Math.min(contentArray.length(), 200) * 10;
        }

        if (!TextUtils.isEmpty(getFirstAvailableValue(sectionObject,
                "section_title", "home_title", "title", "name"))) {
            score += 5;
        }

        if (!TextUtils.isEmpty(getFirstAvailableValue(sectionObject,
                "section_type", "home_type", "content_type", "video_type"))) {
            score += 3;
        }

        if (!TextUtils.isEmpty(getFirstAvailableValue(sectionObject,
                "image_type", "section_image_type", "home_image_type", "card_style"))) {
            score += 1;
        }
        return score;
    }

    /**
     * Builds the key from the first of id, slug or title, then the type and display order when
     * present. An id "Top 10" with type shows and order 3 gives "top_10_shows_3". With no id, slug
     * or title it returns empty.
     */
    private String buildSectionFingerprint(JSONObject sectionObject) {
        if (sectionObject == null) {
            return "";
        }

        String sectionId = normalizeSectionToken(getFirstAvailableValue(
                sectionObject,
                "section_id",
                "home_id",
                "id",
                "section_slug",
                "slug",
                "home_title",
                "section_title",
                "title",
                "name"
        ));
        if (TextUtils.isEmpty(sectionId)) {
            return "";
        }

        String sectionType = normalizeSectionToken(getFirstAvailableValue(
                sectionObject,
                "section_type",
                "home_type",
                "content_type",
                "video_type"
        ));
        int displayOrder = parseDisplayOrder(sectionObject, -1);
        StringBuilder fingerprint = new StringBuilder(sectionId);
        if (!TextUtils.isEmpty(sectionType)) {
            fingerprint.append("_").append(sectionType);
        }
        if (displayOrder >= 0) {
            fingerprint.append("_").append(displayOrder);
        }
        return fingerprint.toString();
    }

    /**
     * Accepts a non-empty array under the key, an object wrapping one under a known key, or a
     * string holding JSON for either form. An empty string or the text "null" gives null.
     */
    private JSONArray resolveArrayForKey(JSONObject source, String key) {
        if (source == null || TextUtils.isEmpty(key)) {
            return null;
        }

        JSONArray directArray = source.optJSONArray(key);
        if (directArray != null && directArray.length() > 0) {
            return directArray;
        }

        JSONObject directObject = source.optJSONObject(key);
        if (directObject != null) {
            JSONArray nestedArray = firstAvailableArray(directObject,
                    "data", "items", "content", "section_content", "page_content",
                    "home_content", "sections", "page_sections", "custom_sections",
                    "show_sections", "shows_sections", "series_sections", "shows",
                    "show", "series", "videos");
            if (nestedArray != null && nestedArray.length() > 0) {
                return nestedArray;
            }
        }

        String rawValue = source.optString(key, "").trim();
        if (rawValue.isEmpty() || "null".equalsIgnoreCase(rawValue)) {
            return null;
        }

        try {
            if (rawValue.startsWith("[")) {
                JSONArray parsedArray = new JSONArray(rawValue);
                return parsedArray.length() > 0 ? parsedArray : null;
            }
            if (rawValue.startsWith("{")) {
                JSONArray nestedArray = firstAvailableArray(new JSONObject(rawValue),
                        "data", "items", "content", "section_content",
                        "page_content", "home_content", "sections");
                return nestedArray != null && nestedArray.length() > 0 ? nestedArray : null;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Re-reads and re-parses the stored home payload on every call, so it reflects the latest
     * save. Returns the VIDEO_STREAMING_APP object when present, otherwise the root, and null when
     * nothing is stored or parsing fails.
     */
    private JSONObject resolveCachedHomeSectionObject() {
        MyApplication application = MyApplication.getInstance();
        if (application == null) {
            return null;
        }
        String raw = application.getHomePayload();
        if (TextUtils.isEmpty(raw)) {
            return null;
        }
        try {
            JSONObject rootObject = new JSONObject(raw);
            JSONObject nestedRoot = rootObject.optJSONObject("VIDEO_STREAMING_APP");
            return nestedRoot != null ? nestedRoot : rootObject;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Tries each key in order. A key can match as a direct non-empty array, an object searched
     * again under a fixed key list, or a string holding a JSON array or object. The first
     * non-empty array found is returned; otherwise null.
     */
    private JSONArray firstAvailableArray(JSONObject source, String... keys) {
        if (source == null) {
            return null;
        }
        for (String key : keys) {
            JSONArray array = source.optJSONArray(key);
            if (array != null && array.length() > 0) {
                return array;
            }

            JSONObject nestedObject = source.optJSONObject(key);
            if (nestedObject != null) {
                JSONArray nestedArray = firstAvailableArray(nestedObject,
                        "data", "items", "content", "sections", "page_sections",
                        "shows", "show", "series", "custom_sections", "show_sections",
                        "shows_sections", "series_sections", "posts", "post_list",
                        "videos", "section_content");
                if (nestedArray != null && nestedArray.length() > 0) {
                    return nestedArray;
                }
            }

            String rawValue = source.optString(key, "").trim();
            if (!rawValue.isEmpty()
                    && !"null".equalsIgnoreCase(rawValue)
                    && rawValue.startsWith("[")) {
                try {
                    JSONArray parsedArray = new JSONArray(rawValue);
                    if (parsedArray.length() > 0) {
                        return parsedArray;
                    }
                } catch (Exception ignored) {
                }
            }

            if (!rawValue.isEmpty()
                    && !"null".equalsIgnoreCase(rawValue)
                    && rawValue.startsWith("{")) {
                try {
                    JSONArray nestedArray = firstAvailableArray(new JSONObject(rawValue),
                            "data", "items", "content", "section_content", "page_content",
                            "home_content", "sections", "page_sections", "shows", "show", "series",
                            "custom_sections", "show_sections", "shows_sections", "series_sections",
                            "posts", "post_list", "videos");
                    if (nestedArray != null && nestedArray.length() > 0) {
                        return nestedArray;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Takes the first order key that contains a digit and reads up to four leading digits. "order
     * 12" gives 12 and "12345" gives 1234. With no such key the fallback is returned.
     */
    private int parseDisplayOrder(JSONObject jsonObject, int fallback) {
        String[] orderKeys = new String[]{
                "display_order",
                "home_order",
                "section_order",
                "sort_order",
                "position",
                "home_position"
        };
        for (String orderKey : orderKeys) {
            String rawValue = getFirstAvailableValue(jsonObject, orderKey);
            if (TextUtils.isEmpty(rawValue)) {
                continue;
            }
            Matcher matcher = Pattern.compile("(\\d{1,4})").matcher(rawValue);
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
     * Text containing banner, landscape or horizontal gives banner, other text gives poster, and
     * an empty value gives the fallback. So "Landscape" becomes banner.
     */
    private String resolveCardStyle(JSONObject jsonObject, String fallbackStyle) {
        String rawStyle = getFirstAvailableValue(jsonObject, "card_style", "image_type", "section_image_type", "home_image_type", "display_image", "thumbnail_type");
        if (TextUtils.isEmpty(rawStyle)) {
            return fallbackStyle;
        }
        String normalized = rawStyle.trim().toLowerCase();
        if (normalized.contains("banner") || normalized.contains("landscape") || normalized.contains("horizontal")) {
            return "banner";
        }
        return "poster";
    }

    /**
     * Picks an image key chain by content type and card style. For Shows and Movie, the banner
     * chain puts landscape artwork first and the poster chain puts posters first; other types get
     * a short generic chain. The result may be empty.
     */
    private String resolveSectionImage(JSONObject contentObject, String contentType, String cardStyle) {
        boolean wantsBanner = "banner".equalsIgnoreCase(cardStyle);
        if ("Shows".equals(contentType)) {
            if (wantsBanner) {
                return findFirstMediaValue(contentObject,
                        "video_banner_with_language",
                        "video_banner_link",
                        "show_banner",
                        "video_banner_image",
                        "banner_image",
                        "slider_image_android",
                        "slider_mobile_poster",
                        "slider_image",
                        "slider_image_mobile",
                        "slider_backdrop",
                        "slider_banner",
                        "slider_landscape",
                        "backdrop_path",
                        "show_thumb",
                        "show_image",
                        "video_image",
                        "video_image_thumb");
            }
            return findFirstMediaValue(contentObject,
                    "show_poster_pt_br",
                    "show_poster_ptbr",
                    "show_poster_pt-br",
                    "show_poster_br",
                    "show_poster_brasil",
                    "show_poster_portugues",
                    "show_poster_portuguese",
                    "show_poster_pt",
                    "poster_pt_br",
                    "poster_ptbr",
                    "poster_pt-br",
                    "poster_br",
                    "poster_brasil",
                    "poster_portugues",
                    "poster_portuguese",
                    "poster_pt",
                    "show_poster_sem_idioma",
                    "show_poster_semidioma",
                    "show_poster_no_language",
                    "show_poster_without_language",
                    "video_poster_no_language",
                    "video_poster_sem_idioma",
                    "video_poster_semidioma",
                    "poster_sem_idioma",
                    "poster_semidioma",
                    "poster_no_language",
                    "poster_without_language",
                    "show_poster",
                    "show_poster",
                    "show_poster_link",
                    "video_poster",
                    "video_poster_link",
                    "poster",
                    "season_poster",
                    "show_thumb_image",
                    "show_thumb",
                    "show_thumbnail",
                    "show_thumb_url",
                    "show_thumbnail_url",
                    "show_thumb_android",
                    "show_thumb_image_android",
                    "video_image_thumb",
                    "video_thumb_image",
                    "video_thumbnail",
                    "thumbnail_image",
                    "thumbnail_url",
                    "thumb_image_android",
                    "thumb_url",
                    "thumb_image",
                    "thumbnail",
                    "thumb",
                    "show_clean_poster",
                    "clean_poster",
                    "show_image",
                    "video_image");
        }
        if ("Movie".equals(contentType)) {
            if (wantsBanner) {
                return findFirstMediaValue(contentObject,
                        "video_banner_with_language",
                        "video_banner_link",
                        "movie_banner",
                        "video_banner_image",
                        "banner_image",
                        "slider_image_android",
                        "slider_mobile_poster",
                        "slider_image",
                        "slider_image_mobile",
                        "slider_backdrop",
                        "slider_banner",
                        "slider_landscape",
                        "backdrop_path",
                        "movie_image",
                        "movie_image",
                        "video_image",
                        "video_image_thumb");
            }
            return findFirstMediaValue(contentObject,
                    "movie_poster_pt_br",
                    "movie_poster_ptbr",
                    "movie_poster_pt-br",
                    "movie_poster_br",
                    "movie_poster_brasil",
                    "movie_poster_portugues",
                    "movie_poster_portuguese",
                    "movie_poster_pt",
                    "poster_pt_br",
                    "poster_ptbr",
                    "poster_pt-br",
                    "poster_br",
                    "poster_brasil",
                    "poster_portugues",
                    "poster_portuguese",
                    "poster_pt",
                    "movie_poster_sem_idioma",
                    "movie_poster_semidioma",
                    "movie_poster_no_language",
                    "movie_poster_without_language",
                    "video_poster_no_language",
                    "video_poster_sem_idioma",
                    "video_poster_semidioma",
                    "poster_sem_idioma",
                    "poster_semidioma",
                    "poster_no_language",
                    "poster_without_language",
                    "movie_poster",
                    "movie_poster",
                    "movie_poster_link",
                    "video_poster",
                    "video_poster_link",
                    "poster",
                    "movie_thumb_image",
                    "movie_thumb",
                    "movie_thumbnail",
                    "movie_thumb_url",
                    "movie_thumbnail_url",
                    "movie_thumb_android",
                    "movie_thumb_image_android",
                    "video_image_thumb",
                    "video_thumb_image",
                    "video_thumbnail",
                    "thumbnail_image",
                    "thumbnail_url",
                    "thumb_image_android",
                    "thumb_url",
                    "thumb_image",
                    "thumbnail",
                    "thumb",
                    "movie_clean_poster",
                    "clean_poster",
                    "movie_image",
                    "movie_image",
                    "video_image");
        }
        if (wantsBanner) {
            return findFirstMediaValue(contentObject,
                    "video_banner_with_language",
                    "video_banner_link",
                    "video_banner_image",
                    "banner_image",
                    "video_image",
                    "video_image_thumb");
        }
        return findFirstMediaValue(contentObject,
                "video_poster_no_language",
                "video_poster",
                "video_poster_link",
                "poster",
                "video_image_thumb",
                "video_thumb_image",
                "thumbnail_image",
                "video_image");
    }

    /**
     * Uses an explicit id or slug when present. Otherwise it builds one from the title and index,
     * so "Top Picks!" at index 2 gives "show_section_Top_Picks__2", and an empty title gives
     * "show_section_2".
     */
    private String resolveSectionId(JSONObject jsonObject, int index, String title) {
        String explicitId = getFirstAvailableValue(jsonObject, "home_id", "section_id", "id", "home_section_id", "section_slug", "slug");
        if (!TextUtils.isEmpty(explicitId)) {
            return explicitId;
        }
        String normalized = safeValue(title).replaceAll("[^A-Za-z0-9_]+", "_");
        return TextUtils.isEmpty(normalized) ? "show_section_" + index : "show_section_" + normalized + "_" + index;
    }

    /**
     * An explicit badge wins, then a content rating. Otherwise a new-content tag is used for
     * sections whose name marks them as new.
     */
    private String resolveSectionBadge(JSONObject jsonObject, JSONObject sectionObject, String contentType) {
        String badge = getFirstAvailableValue(jsonObject, "badge", "badge_text", "video_badge", "video_tag", "tag", "tag_text", "content_tag", "new_tag");
        if (!TextUtils.isEmpty(badge)) {
            return badge;
        }

        String contentRating = getFirstAvailableValue(jsonObject, "content_rating", "video_content_rating", "age_rating", "certification", "rating");
        if (!TextUtils.isEmpty(contentRating)) {
            return contentRating;
        }

        return resolveDefaultNewTag(sectionObject, contentType);
    }

    private String resolveDefaultNewTag(JSONObject sectionObject, String contentType) {
        if (!isNewSection(sectionObject)) {
            return "";
        }

        if ("Shows".equalsIgnoreCase(contentType)) {
            return getString(R.string.home_tag_new_episode);
        }
        if ("Movie".equalsIgnoreCase(contentType)) {
            return getString(R.string.home_tag_new_movie);
        }
        return getString(R.string.home_tag_new_content);
    }

    /**
     * Matches the normalized section title or slug against fixed words by substring, so a word
     * only has to appear somewhere inside the text.
     */
    private boolean isNewSection(JSONObject sectionObject) {
        if (sectionObject == null) {
            return false;
        }

        String sectionText = normalizeForMatch(getFirstAvailableValue(sectionObject,
                "section_title",
                "home_title",
                "title",
                "name",
                "section_slug",
                "slug"));
        if (TextUtils.isEmpty(sectionText)) {
            return false;
        }

        return sectionText.contains("novo")
                || sectionText.contains("nova")
                || sectionText.contains("new")
                || sectionText.contains("estreia")
                || sectionText.contains("lancamento")
                || sectionText.contains("lancamentos")
                || sectionText.contains("chegou")
                || sectionText.contains("recem");
    }

    /**
     * Strips accents and lowercases, then turns each run of other characters into one space;
     * "Série-Nova!" becomes "serie nova".
     */
    private String normalizeForMatch(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.US)
                .replaceAll("[^a-z0-9]+", " ")
                .trim();
    }

    /**
     * A year found in any date field wins. For Shows, the season count comes next. Otherwise the
     * result is empty.
     */
    private String resolveSectionMeta(JSONObject jsonObject, String contentType) {
        String releaseDate = getFirstAvailableValue(jsonObject, "release_date", "release_year", "year", "first_air_date", "video_date");
        String year = extractYear(releaseDate);
        if (!TextUtils.isEmpty(year)) {
            return year;
        }

        if ("Shows".equals(contentType)) {
            int totalSeasons = parsePositiveInt(getFirstAvailableValue(jsonObject, "total_seasons", "season_count", "seasons", "number_of_seasons"));
            if (totalSeasons > 0) {
                return totalSeasons == 1 ? getString(R.string.home_season_single, totalSeasons) : getString(R.string.home_season_plural, totalSeasons);
            }
        }

        return "";
    }

    private String safeValue(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Lowercases, turns "&" into "and", joins the rest with underscores and trims underscores at
     * the ends. "Top 10 & More!" becomes "top_10_and_more".
     */
    private String normalizeSectionToken(String value) {
        String safeValue = safeValue(value).toLowerCase(Locale.US);
        if (safeValue.isEmpty()) {
            return "";
        }
        return safeValue.replace("&", "and")
                .replaceAll("[^a-z0-9]+", "_")
                .replaceAll("^_+|_+$", "");
    }

    /**
     * Converts dp to pixels with rounding; 24 at density 2.75 gives 66.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Opens the more-content screen for the section at this feed index, passing its id and type.
     * Bad indexes and sections without an id are ignored.
     */
    private void openShowSectionMore(int position) {
        if (position < 0 || position >= showSections.size()) {
            return;
        }

        ItemHome itemHome = showSections.get(position);
        if (itemHome == null || TextUtils.isEmpty(itemHome.getHomeId())) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("Id", itemHome.getHomeId());
        bundle.putString("Type", itemHome.getHomeType());
        HomeContentMoreFragment homeContentMoreFragment = new HomeContentMoreFragment();
        homeContentMoreFragment.setArguments(bundle);
        changeFragment(homeContentMoreFragment, itemHome.getHomeTitle());
    }

    /**
     * Hides this fragment instead of replacing it and adds the new one to the back stack, so going
     * back shows this screen with its state kept.
     */
    private void changeFragment(Fragment fragment, String title) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null || fragment == null || !isAdded()) {
            return;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.hide(this);
        fragmentTransaction.add(R.id.Container, fragment, title);
        fragmentTransaction.addToBackStack(title);
        fragmentTransaction.commit();
        if (requireActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) requireActivity();
            mainActivity.setHomeChrome(false);
            mainActivity.setToolbarTitle(title);
        }
    }

    /**
     * Restores the home chrome and the series tab, recomputes the fade from the current scroll
     * position, and restarts auto-slide, which onPause stopped.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (requireActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) requireActivity();
            mainActivity.setHomeChrome(true);
            mainActivity.showBottomNavigation();
            mainActivity.setCurrentTopTab(TopNavigationComponent.Tab.SERIES);
        }
        if (topNavigation != null) {
            topNavigation.setActiveTab(TopNavigationComponent.Tab.SERIES, false);
        }
        int scrollY = 0;
        if (appBarSlider != null) {
            scrollY = Math.abs(appBarSlider.getTop());
        } else if (recyclerView != null) {
            scrollY = recyclerView.computeVerticalScrollOffset();
        }
        updateNavigationChrome(scrollY);
        startAutoSlide();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAutoSlide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes any pending tick so the runnable does not run against a destroyed view
        // hierarchy.
        stopAutoSlide();
    }

    /**
     * Poster-first chain for grid cards; thumbnails and plain images come last. The result may be
     * empty.
     */
    private String resolveShowImage(JSONObject jsonObject) {
        return findFirstMediaValue(
                jsonObject,
                "show_poster_pt_br",
                "show_poster_ptbr",
                "show_poster_pt-br",
                "show_poster_br",
                "show_poster_brasil",
                "show_poster_portugues",
                "show_poster_portuguese",
                "show_poster_pt",
                "poster_pt_br",
                "poster_ptbr",
                "poster_pt-br",
                "poster_br",
                "poster_brasil",
                "poster_portugues",
                "poster_portuguese",
                "poster_pt",
                "show_poster_sem_idioma",
                "show_poster_semidioma",
                "show_poster_no_language",
                "show_poster_without_language",
                "video_poster_no_language",
                "video_poster_sem_idioma",
                "video_poster_semidioma",
                "poster_sem_idioma",
                "poster_semidioma",
                "poster_no_language",
                "poster_without_language",
                "show_poster",
                "show_poster",
                "show_poster_link",
                "season_poster",
                "video_poster",
                "video_poster_link",
                "poster",
                "show_thumb_image",
                "show_thumb",
                "show_thumbnail",
                "show_thumb_url",
                "show_thumbnail_url",
                "show_thumb_android",
                "show_thumb_image_android",
                "video_image_thumb",
                "video_thumb_image",
                "video_thumbnail",
                "thumbnail_image",
                "thumbnail_url",
                "thumb_image_android",
                "thumb_url",
                "thumb_image",
                "thumbnail",
                "thumb",
                "show_clean_poster",
                "clean_poster",
                "show_image",
                "video_image",
                "video_image_thumb"
        );
    }

    /**
     * Logo chain for shows. Each key may hold a string, object or array, which findFirstMediaValue
     * unwraps.
     */
    private String resolveShowLogo(JSONObject jsonObject) {
        return findFirstMediaValue(
                jsonObject,
                "tmdb_logo_url",
                "show_logo",
                "show_logo_url",
                "show_logo_link",
                "series_logo",
                "series_logo_url",
                "series_logo_link",
                "serie_logo",
                "serie_logo_url",
                "serie_logo_link",
                "logo_da_serie",
                "logo_da_serie_url",
                "logo_da_serie_link",
                "logo_serie",
                "logo_serie_url",
                "logo_serie_link",
                "show_logo_path",
                "series_logo_path",
                "serie_logo_path",
                "show_logo_image",
                "series_logo_image",
                "serie_logo_image",
                "title_logo",
                "title_logo_url",
                "tmdb_logo",
                "tmdb_logo_url",
                "tmdb_logo_path",
                "logo",
                "logo_url",
                "logo_path",
                "logo_image",
                "logo_url",
                "video_logo"
        );
    }

    /**
     * Shows use the full show logo chain, movies a movie chain, and other types a generic logo
     * chain.
     */
    private String resolveSectionLogo(JSONObject jsonObject, String contentType) {
        if ("Shows".equals(contentType)) {
            return resolveShowLogo(jsonObject);
        }
        if ("Movie".equals(contentType)) {
            return findFirstMediaValue(
                    jsonObject,
                    "tmdb_logo_url",
                    "movie_logo",
                    "movie_logo_url",
                    "tmdb_logo",
                    "tmdb_logo_url",
                    "tmdb_logo_path",
                    "logo",
                    "logo_url",
                    "logo_path",
                    "logo_image",
                    "logo_url",
                    "video_logo"
            );
        }
        return findFirstMediaValue(
                jsonObject,
                "tmdb_logo_url",
                "logo",
                "logo_url",
                "logo_path",
                "logo_image",
                "logo_url",
                "video_logo"
        );
    }

    /**
     * Tries the keys in order and returns the first usable media value. Missing keys are skipped
     * and a null object gives an empty string.
     */
    private String findFirstMediaValue(JSONObject jsonObject, String... keys) {
        if (jsonObject == null) {
            return "";
        }

        for (String key : keys) {
            if (TextUtils.isEmpty(key) || !jsonObject.has(key)) {
                continue;
            }

            String value = extractMediaCandidate(jsonObject.opt(key), 0);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Unwraps a media value up to depth 4. A string holding JSON is parsed again; objects try
     * known keys and then any key; arrays use their first usable element. A show_logo holding
     * [{"url":"a.png"}] gives "a.png" at depth 2. Placeholder-like strings are rejected.
     */
    private String extractMediaCandidate(Object candidate, int depth) {
        if (candidate == null || depth > 4) {
            return "";
        }

        if (candidate instanceof String) {
            String value = ((String) candidate).trim();
            if (TextUtils.isEmpty(value) || "null".equalsIgnoreCase(value)) {
                return "";
            }

            if (value.startsWith("{")) {
                try {
                    return extractMediaCandidate(new JSONObject(value), depth + 1);
                } catch (Exception ignored) {
                }
            } else if (value.startsWith("[")) {
                try {
                    return extractMediaCandidate(new JSONArray(value), depth + 1);
                } catch (Exception ignored) {
                }
            }

            // Text that starts like JSON but fails to parse ends up here and is returned as plain
            // text unless it looks like a placeholder.
            return isInvalidImageCandidate(value) ? "" : value;
        }

        if (candidate instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) candidate;
            String[] nestedKeys = new String[]{
                    "logo_url",
                    "url",
                    "image_url",
                    "image",
                    "src",
                    "path",
                    "file",
                    "value",
                    "tmdb_logo_url",
                    "tmdb_logo_path",
                    "show_logo",
                    "series_logo",
                    "serie_logo",
                    "movie_logo",
                    "video_logo",
                    "logo_da_serie",
                    "logo_serie",
                    "series_logo_url",
                    "serie_logo_url",
                    "show_logo_path",
                    "series_logo_path",
                    "serie_logo_path",
                    "show_logo_image",
                    "series_logo_image",
                    "serie_logo_image",
                    "title_logo",
                    "title_logo_url",
                    "logo",
                    "logo_path",
                    "logo_image"
            };
            for (String nestedKey : nestedKeys) {
                if (jsonObject.has(nestedKey)) {
                    String nestedValue = extractMediaCandidate(jsonObject.opt(nestedKey), depth + 1);
                    if (!TextUtils.isEmpty(nestedValue)) {
                        return nestedValue;
                    }
                }
            }

            Iterator<String> keyIterator = jsonObject.keys();
            while (keyIterator.hasNext()) {
                String nestedValue = extractMediaCandidate(jsonObject.opt(keyIterator.next()), depth + 1);
                if (!TextUtils.isEmpty(nestedValue)) {
                    return nestedValue;
                }
            }
            return "";
        }

        if (candidate instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) candidate;
            for (int index = 0; index < jsonArray.length(); index++) {
                String nestedValue = extractMediaCandidate(jsonArray.opt(index), depth + 1);
                if (!TextUtils.isEmpty(nestedValue)) {
                    return nestedValue;
                }
            }
        }

        return "";
    }

    /**
     * Rejects empty values, the text "null", and paths that contain common placeholder or
     * missing-image markers, ignoring case.
     */
    private boolean isInvalidImageCandidate(String value) {
        if (TextUtils.isEmpty(value)) {
            return true;
        }

        String normalized = value.trim().toLowerCase(Locale.US);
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

    /**
     * optString turns numbers into text, so 42 becomes "42". Blank values and the text "null" are
     * skipped. The object must not be null.
     */
    private String getFirstAvailableValue(JSONObject jsonObject, String... keys) {
        for (String key : keys) {
            String value = jsonObject.optString(key, "").trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Checks a root VIDEO_STREAMING_APP array first, then show keys at the root, then show keys
     * inside a VIDEO_STREAMING_APP object. Never returns null; an empty array means no shows.
     */
    private JSONArray resolveShowArray(JSONObject mainJson) {
        JSONArray showArray = mainJson.optJSONArray("VIDEO_STREAMING_APP");
        if (showArray != null) {
            return showArray;
        }

        JSONArray rootShowArray = firstAvailableArray(mainJson, "shows", "series", "show");
        if (rootShowArray != null) {
            return rootShowArray;
        }

        JSONObject nestedVideoStreamingObject = mainJson.optJSONObject("VIDEO_STREAMING_APP");
        if (nestedVideoStreamingObject == null) {
            return new JSONArray();
        }

        JSONArray nestedShowArray = firstAvailableArray(nestedVideoStreamingObject, "shows", "series", "show");
        return nestedShowArray == null ? new JSONArray() : nestedShowArray;
    }

    /**
     * Empty input gives null. For an array root, the first element is used if it is an object, and
     * null otherwise. Malformed JSON throws, which callers handle as a bad payload.
     */
    private JSONObject parseRootObject(String response) throws JSONException {
        if (TextUtils.isEmpty(response)) {
            return null;
        }

        String trimmedResponse = response.trim();
        if (trimmedResponse.startsWith("[")) {
            JSONArray rootArray = new JSONArray(trimmedResponse);
            if (rootArray.length() == 0) {
                return null;
            }
            return rootArray.optJSONObject(0);
        }
        return new JSONObject(trimmedResponse);
    }

    /**
     * An explicit load_more flag at the root, then under VIDEO_STREAMING_APP, decides first. Next,
     * total_records is compared with all items so far, so 45 records with 40 loaded allow another
     * page. Without either, paging continues only if this page added items.
     */
    private boolean resolveLoadMore(JSONObject mainJson, int appendedItems) {
        if (mainJson.has("load_more")) {
            return mainJson.optBoolean("load_more", false);
        }

        JSONObject nestedVideoStreamingObject = mainJson.optJSONObject("VIDEO_STREAMING_APP");
        if (nestedVideoStreamingObject != null && nestedVideoStreamingObject.has("load_more")) {
            return nestedVideoStreamingObject.optBoolean("load_more", false);
        }

        int totalRecords = mainJson.optInt("total_records", -1);
        if (totalRecords < 0 && nestedVideoStreamingObject != null) {
            totalRecords = nestedVideoStreamingObject.optInt("total_records", -1);
        }

        if (totalRecords >= 0) {
            return allShowItems.size() < totalRecords;
        }
        return appendedItems > 0;
    }

    /**
     * One supplemental request: the numeric section id is sent to the server and used to skip
     * duplicate candidates, and the tokens select the matching section out of the response.
     */
    private static class SectionFetchCandidate {
        final int sectionId;
        final HashSet<String> requiredTokens;

        SectionFetchCandidate(int sectionId, HashSet<String> requiredTokens) {
            this.sectionId = sectionId;
            this.requiredTokens = requiredTokens;
        }
    }
}
