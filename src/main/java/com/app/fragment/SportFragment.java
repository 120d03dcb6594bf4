/*
 * Shows a paged, filterable sports catalog: it posts a Base64-encoded JSON filter to the sports
 * endpoint, parses each page into ItemSport rows and shows them in a grid plus a horizontal strip.
 * Parsed rows pile up in allSportItems. mListItem is rebuilt from them by the active category pill
 * after every response and every pill tap. pageIndex, isLoadMore, isRequestRunning and
 * requestGeneration are shared between the scroll listener, getSport and applyFilter. The
 * generation counter makes any response from before the latest applyFilter be dropped. Scrolling
 * also fades the top navigation and passes the same progress to MainActivity's bottom bar.
 */
package com.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.adapter.SportAdapter;
import com.app.adapter.SportLiveEventAdapter;
import com.app.item.CatalogSubmenuItem;
import com.app.item.ItemSport;
import com.app.truefutv.MainActivity;
import com.app.truefutv.MyApplication;
import com.app.truefutv.NotificationHistoryActivity;
import com.app.truefutv.R;
import com.app.truefutv.SportDetailsActivity;
import com.app.util.API;
import com.app.util.CatalogSliderSupport;
import com.app.util.Constant;
import com.app.util.EndlessRecyclerViewScrollListener;
import com.app.util.FilterUtil;
import com.app.util.NetworkUtils;
import com.app.util.TopNavigationComponent;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SportFragment extends Fragment {

    private RecyclerView recyclerView;
    private LinearLayout lyt_not_found;
    private SportAdapter adapter;
    /**
     * Every row parsed since the last page-1 request, which clears it in onStart; the source for
     * pill filtering and for the total_records comparison.
     */
    private final ArrayList<ItemSport> allSportItems = new ArrayList<>();
    /**
     * The rows actually shown; rebuilt from allSportItems on each response and pill tap, and the
     * grid click handler looks rows up in it by position.
     */
    private ArrayList<ItemSport> mListItem;
    private EndlessRecyclerViewScrollListener endlessRecyclerViewScrollListener;
    private ProgressBar progressBar;
    /**
     * isFirst stays true until an adapter is built from non-empty data and gates the full-screen
     * spinner; isRequestRunning spans onStart to success or failure and blocks overlapping page
     * loads.
     */
    private boolean isFirst = true, isLoadMore = false, isRequestRunning = false;
    /**
     * One-based page number sent as "page"; value 1 also clears accumulated rows and refreshes the
     * slider.
     */
    private int pageIndex = 1;
    /**
     * Each request captures this value, and applyFilter increments it, so callbacks from requests
     * sent before a filter change return without touching state.
     */
    private int requestGeneration = 0;
    private CatalogSliderSupport sliderSupport;
    private TopNavigationComponent topNavigation;
    private LinearLayout liveSection;
    private LinearLayout llCategoryFilter;
    private HorizontalScrollView hsCategoryFilter;
    private RecyclerView rvLiveEvents;
    private TextView tvLiveSectionTitle;
    /**
     * Scroll distance over which the top navigation fades out; starts at 1 so progress math never
     * divides by zero before onCreateView sizes it.
     */
    private int heroFadeRangePx = 1;
    private SportLiveEventAdapter liveEventAdapter;
    private final ArrayList<ItemSport> liveEventList = new ArrayList<>();
    private ArrayList<CatalogSubmenuItem> categoryFilters = new ArrayList<>();
    private CatalogSubmenuItem activeCategoryFilter;

    public SportFragment() {
    }

    /**
     * Serialized selection from the filter sheet; empty means the default request with an empty
     * cat_id and the "new" filter.
     */
    String filterData = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View f = inflater.inflate(R.layout.fragment_catalog_recyclerview, container, false);
        // The fragment can outlive its view, so adapters are dropped here; displayData and
        // bindLiveEvents then build new ones for the new RecyclerViews even if isFirst is already
        // false.
        mListItem = new ArrayList<>();
        adapter = null;
        liveEventAdapter = null;
        pageIndex = 1;

        lyt_not_found = f.findViewById(R.id.lyt_not_found);
        progressBar = f.findViewById(R.id.progressBar);
        recyclerView = f.findViewById(R.id.recyclerView);
        liveSection = f.findViewById(R.id.liveSection);
        llCategoryFilter = f.findViewById(R.id.llCategoryFilter);
        hsCategoryFilter = f.findViewById(R.id.hsCategoryFilter);
        rvLiveEvents = f.findViewById(R.id.rvLiveEvents);
        tvLiveSectionTitle = f.findViewById(R.id.tvLiveSectionTitle);
        // The navigation component must exist before applyTopInset and setupTopNavigation, which
        // both return early when it is null.
        topNavigation = new TopNavigationComponent(f.findViewById(R.id.topNavigationContainer));
        sliderSupport = new CatalogSliderSupport(this, f);
        applyTopInset();
        setupTopNavigation();
        setupCategoryFilters();
        topNavigation.setActiveTab(TopNavigationComponent.Tab.SPORTS, false);
        // Fade range is 80% of screen height minus 110dp, never below 240dp; for example height
        // 800px at density 2 gives 640 - 220 = 420, so the 480px floor wins.
        heroFadeRangePx = Math.max(
                Math.round(getResources().getDisplayMetrics().heightPixels * 0.80f) - dp(110),
                dp(240)
        );
        if (tvLiveSectionTitle != null)
            tvLiveSectionTitle.setText(getString(R.string.home_live_events_title));
        if (rvLiveEvents != null) {
            rvLiveEvents.setHasFixedSize(true);
            rvLiveEvents.setNestedScrollingEnabled(false);
            rvLiveEvents.setItemViewCacheSize(8);
            rvLiveEvents.setItemAnimator(null);
            rvLiveEvents.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        }
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(12);
        recyclerView.setItemAnimator(null);

        // Prefetch is twice the column count but at least 4; for example 3 columns prefetch 6 and
        // 1 column prefetches 4.
        final int spanCount = getResources().getInteger(R.integer.showColumn);
        GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), spanCount);
        mLayoutManager.setInitialPrefetchItemCount(Math.max(4, spanCount * 2));
        recyclerView.setLayoutManager(mLayoutManager);

        // Rows of view type 0 fill the whole row and all other types take one cell; before any
        // adapter exists every position is treated as full width.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter == null) return spanCount;
                switch (adapter.getItemViewType(position)) {
                    case 0:
                        return spanCount;
                    default:
                        return 1;
                }
            }
        });

        // Only the first page is requested here; when offline nothing loads until applyFilter runs
        // again.
        if (NetworkUtils.isConnected(getActivity())) {
            getSport();
        } else {
            Toast.makeText(getActivity(), getString(R.string.conne_msg1), Toast.LENGTH_SHORT).show();
        }

        endlessRecyclerViewScrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Pages are fetched only when the last response allowed more and no request is in
                // flight; pageIndex rises inside the delayed runnable, just before the request.
                // Otherwise the adapter's header row is hidden.
                if (isLoadMore && !isRequestRunning) {
                    new Handler().postDelayed(() -> {
                        pageIndex = pageIndex + 1;
                        getSport();
                    }, 160);
                } else {
                    if (adapter != null) adapter.hideHeader();
                }
            }
        };

        recyclerView.addOnScrollListener(endlessRecyclerViewScrollListener);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Navigation chrome exists only inside MainActivity, so scrolling elsewhere
                // changes nothing.
                if (!(requireActivity() instanceof MainActivity)) return;
                updateNavigationChrome(recyclerView.computeVerticalScrollOffset());
            }
        });
        return f;
    }

    /**
     * Builds the payload by turning a new API object into a Gson tree, adding filter fields and
     * sending it Base64-encoded as "data" with "page"; 15 s timeout and one retry after 1000 ms.
     */
    private void getSport() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(15000);
        client.setMaxRetriesAndTimeout(1, 1000);

        RequestParams params = new RequestParams();
        API mApiInterface = new API();
        Gson gson = new Gson();
        JsonObject jsObj = (JsonObject) gson.toJsonTree(mApiInterface);
        if (filterData.isEmpty()) {
            jsObj.addProperty("cat_id", "");
            jsObj.addProperty("filter", "new");
        } else {
            // FilterUtil writes the saved selection into the payload for section type 4, the same
            // value the filter sheet receives as filterTypeSec.
            FilterUtil.jsonForParameter(FilterUtil.jsonToSelectList(filterData), jsObj, 4);
        }
        params.put("data", API.toBase64(jsObj.toString()));
        params.put("page", pageIndex);
        final int generation = requestGeneration;
        client.post(Constant.SPORT_FILTER_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                isRequestRunning = true;
                if (isFirst) showProgress(true);
                // Clearing on page 1 restarts accumulation, so the total_records check counts only
                // rows from this filter run.
                if (pageIndex == 1) allSportItems.clear();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A stale callback returns before clearing isRequestRunning, so the flag still
                // reflects the newer request in flight.
                if (generation != requestGeneration) return;
                isRequestRunning = false;
                // The flag is cleared before this check, so a detached fragment still frees the
                // next load.
                if (!isAdded()) return;
                if (isFirst) showProgress(false);
                String mainString = new String(responseBody);
                try {
                    JSONObject mainJson = new JSONObject(mainString);
                    JSONArray streamingJsonArray = resolveSportArray(mainJson);

                    // The slider only follows the first page of each run; later pages just add
                    // grid rows.
                    if (pageIndex == 1 && sliderSupport != null) {
                        sliderSupport.update(mainJson, streamingJsonArray, "Sports");
                    }
                    // Rows are added to mListItem below, so the size difference is the number of
                    // rows parsed from this page, used as the last fallback in resolveLoadMore.
                    final int initialSize = mListItem.size();
                    if (streamingJsonArray.length() > 0) {
                        for (int i = 0; i < streamingJsonArray.length(); i++) {
                            JSONObject objJson = streamingJsonArray.getJSONObject(i);
                            // Entries that carry a status key are skipped and do not count toward
                            // addedCount.
                            if (objJson.has("status")) continue;
                            ItemSport objItem = new ItemSport();
                            // getString throws when sport_id or sport_title is missing, which ends
                            // parsing of the rest of this page; isLoadMore then keeps its previous
                            // value, and the code after the catch still filters and displays.
                            objItem.setSportId(objJson.getString("sport_id"));
                            objItem.setSportName(objJson.getString("sport_title"));
                            objItem.setSportImage(resolveSportImage(objJson));
                            // Each field takes the first non-blank candidate key, else an empty
                            // string.
                            objItem.setSportDate(getFirstAvailableValue(objJson, "date", "event_date", "release_date"));
                            objItem.setSportCategory(getFirstAvailableValue(objJson, "category_name", "sport_category", "category"));
                            objItem.setSportDuration(getFirstAvailableValue(objJson, "sport_duration", "duration", "time"));
                            objItem.setSportDescription(getFirstAvailableValue(objJson, "description", "overview", "description"));
                            String paidState = getFirstAvailableValue(objJson, "sport_access", "video_access");
                            // Premium only when the access value equals "Paid" in any case; a
                            // missing key yields "" and so false.
                            objItem.setPremium("Paid".equalsIgnoreCase(paidState));
                            mListItem.add(objItem);
                            allSportItems.add(objItem);
                        }
                    }
                    int addedCount = mListItem.size() - initialSize;
                    isLoadMore = resolveLoadMore(mainJson, addedCount);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The visible list is rebuilt from all rows by the active pill without its own
                // redraw, so displayData runs only once per response.
                applySportFilter(activeCategoryFilter, false);
                displayData();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (generation != requestGeneration) return;
                isRequestRunning = false;
                // A failed request hides the spinner and shows the not-found view but leaves the
                // current list and pageIndex as they are.
                showProgress(false);
                lyt_not_found.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Empty data shows the not-found view unless the slider has slides, and an existing adapter
     * gets the empty list with load-more off. Non-empty data builds an adapter on the first load
     * or when none exists, otherwise submits the list. The live strip is then rebuilt from the
     * same list.
     */
    private void displayData() {
        boolean isEmpty = mListItem.isEmpty();
        final boolean hasCarouselItems = sliderSupport != null && sliderSupport.hasSlides();
        if (isEmpty) {
            lyt_not_found.setVisibility(hasCarouselItems ? View.GONE : View.VISIBLE);
            if (adapter != null) {
                adapter.submitData(mListItem);
                adapter.setLoadMoreEnabled(false);
            }
        } else {
            lyt_not_found.setVisibility(View.GONE);
            if (isFirst || adapter == null) {
                isFirst = false;
                adapter = new SportAdapter(getActivity(), mListItem);
                recyclerView.setAdapter(adapter);
                adapter.setOnItemClickListener(pos -> {
                    // Positions outside the current list are ignored, since the list can be
                    // rebuilt between layout and click.
                    if (pos < 0 || pos >= mListItem.size()) return;
                    String id = mListItem.get(pos).getSportId();
                    Intent intent = new Intent(getActivity(), SportDetailsActivity.class);
                    intent.putExtra("Id", id);
                    startActivity(intent);
                });
            } else {
                adapter.submitData(mListItem);
            }
            adapter.setLoadMoreEnabled(isLoadMore);
        }
        bindLiveEvents();
    }

    private void showProgress(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            lyt_not_found.setVisibility(View.GONE);
            if (liveSection != null) liveSection.setVisibility(View.GONE);
            // The slider is cleared only on a first load, so a spinner during a filter reset also
            // empties the hero area.
            if (sliderSupport != null && isFirst) sliderSupport.clear();
        } else {
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets paging and loader state before reloading from page 1. Bumping requestGeneration makes
     * any in-flight callback return early. isRequestRunning is forced false so the new request is
     * not blocked by one whose callback will now be ignored.
     */
    public void applyFilter() {
        endlessRecyclerViewScrollListener.resetState();
        mListItem.clear();
        isFirst = true;
        isLoadMore = false;
        isRequestRunning = false;
        requestGeneration++;
        pageIndex = 1;
        recyclerView.scrollToPosition(0);

        if (NetworkUtils.isConnected(getActivity())) {
            getSport();
        } else {
            Toast.makeText(getActivity(), getString(R.string.conne_msg1), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bound to the view lifecycle at RESUMED, so the filter menu exists only while this view
        // is resumed. The callback returns true for every item id, not just menu_filter.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.menu_filter, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.menu_filter) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("filterTypeSec", 4);
                    bundle.putString("filterData", filterData);
                    FilterBottomFragment filterBottomFragment = new FilterBottomFragment();
                    filterBottomFragment.setArguments(bundle);
                    filterBottomFragment.show(requireActivity().getSupportFragmentManager(), filterBottomFragment.getTag());
                    // A confirmed selection replaces filterData and restarts loading from page 1.
                    filterBottomFragment.setOnFilterButtonClickListener(filteredData -> {
                        filterData = filteredData;
                        applyFilter();
                    });
                }
                return true;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (requireActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) requireActivity();
            mainActivity.setHomeChrome(true);
            mainActivity.showBottomNavigation();
            mainActivity.setCurrentTopTab(TopNavigationComponent.Tab.SPORTS);
        }
        if (topNavigation != null)
            topNavigation.setActiveTab(TopNavigationComponent.Tab.SPORTS, false);
        // Reapplies the fade for the current scroll position, since MainActivity may have reset
        // its chrome while another screen was shown.
        if (recyclerView != null)
            updateNavigationChrome(recyclerView.computeVerticalScrollOffset());
        else
            updateNavigationChrome(0);
        if (sliderSupport != null) sliderSupport.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (sliderSupport != null) sliderSupport.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (sliderSupport != null) {
            sliderSupport.onDestroyView();
            // Nulling the helper makes the null checks in onStart, displayData and the lifecycle
            // callbacks skip it once the view is gone.
            sliderSupport = null;
        }
    }

    /**
     * Poster keys are tried in this order, so a sport_poster value wins over any video image.
     */
    private String resolveSportImage(JSONObject objJson) {
        return getFirstAvailableValue(
                objJson,
                "sport_poster",
                "sport_image",
                "video_poster",
                "poster",
                "video_image"
        );
    }

    /**
     * Values are trimmed, and both blank values and the literal text "null" count as missing; for
     * example {"date":"null","event_date":" Final "} gives "Final", and no match gives "".
     */
    private String getFirstAvailableValue(JSONObject objJson, String... keys) {
        for (String key : keys) {
            String value = objJson.optString(key, "").trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) return value;
        }
        return "";
    }

    /**
     * Fills the strip with up to 10 visible rows that have a non-blank image, in list order. With
     * no such row the section is hidden and its adapter is dropped, so the next call creates a new
     * one.
     */
    private void bindLiveEvents() {
        if (liveSection == null || rvLiveEvents == null) return;
        liveEventList.clear();
        for (ItemSport item : mListItem) {
            if (item == null || item.getSportImage() == null || item.getSportImage().trim().isEmpty()) continue;
            liveEventList.add(item);
            if (liveEventList.size() >= 10) break;
        }
        if (liveEventList.isEmpty()) {
            liveSection.setVisibility(View.GONE);
            rvLiveEvents.setAdapter(null);
            liveEventAdapter = null;
            return;
        }
        liveSection.setVisibility(View.VISIBLE);
        if (liveEventAdapter == null) {
            liveEventAdapter = new SportLiveEventAdapter(requireContext(), liveEventList);
            rvLiveEvents.setAdapter(liveEventAdapter);
            liveEventAdapter.setOnItemClickListener(pos -> {
                if (pos < 0 || pos >= liveEventList.size()) return;
                String id = liveEventList.get(pos).getSportId();
                Intent intent = new Intent(getActivity(), SportDetailsActivity.class);
                intent.putExtra("Id", id);
                startActivity(intent);
            });
        } else {
            liveEventAdapter.submitData(liveEventList);
        }
    }

    /**
     * Accepts the sports list as a top-level VIDEO_STREAMING_APP array, or as a "sports" or
     * "sport" array inside that object; any other shape yields an empty array and so no rows.
     */
    private JSONArray resolveSportArray(JSONObject mainJson) {
        JSONArray obj = mainJson.optJSONArray("VIDEO_STREAMING_APP");
        if (obj != null) return obj;
        JSONObject rootObject = mainJson.optJSONObject("VIDEO_STREAMING_APP");
        if (rootObject == null) return new JSONArray();
        JSONArray categoryArray = rootObject.optJSONArray("sports");
        if (categoryArray != null) return categoryArray;
        categoryArray = rootObject.optJSONArray("sport");
        if (categoryArray != null) return categoryArray;
        return new JSONArray();
    }

    /**
     * Resolves whether another page exists. Precedence: top-level load_more, then load_more under
     * VIDEO_STREAMING_APP, then total_records (top level first), then whether this page added any
     * rows. Example: total_records 45 and allSportItems holding 40 gives true.
     */
    private boolean resolveLoadMore(JSONObject mainJson, int addedCount) {
        if (mainJson.has("load_more")) return mainJson.optBoolean("load_more", false);
        JSONObject rootObject = mainJson.optJSONObject("VIDEO_STREAMING_APP");
        if (rootObject != null && rootObject.has("load_more"))
            return rootObject.optBoolean("load_more", false);
        int totalRecords = mainJson.optInt("total_records", -1);
        if (totalRecords < 0 && rootObject != null) totalRecords = rootObject.optInt("total_records", -1);
        if (totalRecords >= 0) return allSportItems.size() < totalRecords;
        return addedCount > 0;
    }

    private void setupTopNavigation() {
        if (topNavigation == null) return;
        topNavigation.setOnTabSelectedListener(tab -> {
            if (!(requireActivity() instanceof MainActivity)) return;
            MainActivity mainActivity = (MainActivity) requireActivity();
            // Choosing the already active Sports tab only records it and does not navigate.
            if (tab == TopNavigationComponent.Tab.SPORTS) {
                mainActivity.setCurrentTopTab(tab);
                return;
            }
            mainActivity.navigateToTopTab(tab);
        });
        topNavigation.setOnNotificationClickListener(v -> startActivity(new Intent(requireActivity(), NotificationHistoryActivity.class)));
        topNavigation.setOnProfileClickListener(v -> {
            if (!(requireActivity() instanceof MainActivity)) return;
            MainActivity mainActivity = (MainActivity) requireActivity();
            mainActivity.resetBottomBar();
            mainActivity.loadFrag(new MyAccountFragment(), getString(R.string.account), mainActivity.getSupportFragmentManager());
        });
    }

    /**
     * Pills come from the app's "sports" submenu; only an empty result falls back to the built-in
     * defaults.
     */
    private void setupCategoryFilters() {
        categoryFilters = MyApplication.getInstance().getCatalogSubmenuItems("sports");
        if (categoryFilters.isEmpty()) {
            categoryFilters = createDefaultSportFilters();
        }
        populateCategoryFilters();
    }

    private ArrayList<CatalogSubmenuItem> createDefaultSportFilters() {
        ArrayList<CatalogSubmenuItem> fallback = new ArrayList<>();
        // The "all" and "latest" defaults match every row, and the keyword default matches rows
        // whose text contains the menu_sport label.
        fallback.add(new CatalogSubmenuItem(getString(R.string.home_filter_featured), "all", ""));
        fallback.add(new CatalogSubmenuItem(getString(R.string.home_live_events_title), "latest", "latest"));
        fallback.add(new CatalogSubmenuItem(getString(R.string.menu_sport), "keyword", getString(R.string.menu_sport)));
        return fallback;
    }

    /**
     * Rebuilds every pill, hiding the scroller when there are no filters. The first filter becomes
     * active if none is, and pill order follows categoryFilters, which refreshCategorySelection
     * relies on.
     */
    private void populateCategoryFilters() {
        if (llCategoryFilter == null || !isAdded()) return;
        llCategoryFilter.removeAllViews();
        if (hsCategoryFilter != null) {
            hsCategoryFilter.setVisibility(categoryFilters.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (categoryFilters.isEmpty()) return;
        if (activeCategoryFilter == null) {
            activeCategoryFilter = categoryFilters.get(0);
        }
        for (int index = 0; index < categoryFilters.size(); index++) {
            CatalogSubmenuItem filter = categoryFilters.get(index);
            TextView pill = createCategoryPill(filter, index == 0);
            llCategoryFilter.addView(pill);
            bindCategoryPillState(pill, filter.equals(activeCategoryFilter));
        }
    }

    private TextView createCategoryPill(CatalogSubmenuItem filter, boolean first) {
        TextView pill = new TextView(requireContext());
        pill.setText(filter.getLabel());
        pill.setTextSize(16f);
        // A tap selects and restyles the pill and scrolls it to 18dp from the left edge. It then
        // refilters the loaded rows locally without a new request.
        pill.setOnClickListener(v -> {
            activeCategoryFilter = filter;
            refreshCategorySelection();
            if (hsCategoryFilter != null) {
                hsCategoryFilter.smoothScrollTo(Math.max(0, pill.getLeft() - dp(18)), 0);
            }
            if (handlePageSectionRoute(filter)) return;
            applySportFilter(filter, true);
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Only pills after the first get a 24dp leading gap, so the row starts flush.
        if (!first) params.setMarginStart(dp(24));
        pill.setLayoutParams(params);
        return pill;
    }

    private void refreshCategorySelection() {
        if (llCategoryFilter == null) return;
        for (int index = 0; index < llCategoryFilter.getChildCount(); index++) {
            View child = llCategoryFilter.getChildAt(index);
            // Child index i is matched to categoryFilters index i, so extra children beyond the
            // filter list keep their current style.
            if (!(child instanceof TextView) || index >= categoryFilters.size()) continue;
            bindCategoryPillState((TextView) child, categoryFilters.get(index).equals(activeCategoryFilter));
        }
    }

    private void bindCategoryPillState(TextView pill, boolean selected) {
        // The selected pill gets the active background, white text and 22dp side padding; the
        // others get no background, translucent white text and no side padding.
        if (selected) {
            pill.setBackgroundResource(R.drawable.bg_home_filter_active);
            pill.setTextColor(0xFFFFFFFF);
            pill.setPadding(dp(22), dp(10), dp(22), dp(10));
            return;
        }
        pill.setBackground(null);
        pill.setTextColor(0x99FFFFFF);
        pill.setPadding(0, dp(10), 0, dp(10));
    }

    private void applySportFilter(CatalogSubmenuItem filter, boolean updateUi) {
        mListItem.clear();
        // A null filter or no loaded rows copies everything, so the list is never filtered against
        // missing data.
        if (filter == null || allSportItems.isEmpty()) {
            mListItem.addAll(allSportItems);
        } else {
            for (ItemSport item : allSportItems) {
                if (!matchesSportFilter(item, filter)) continue;
                mListItem.add(item);
            }
        }
        if (updateUi) {
            displayData();
        }
    }

    /**
     * all, latest, page_section and unknown types match every row, and premium matches paid rows.
     * keyword and section_title do a case-insensitive substring test on name, category or
     * description; for example value " Tennis " becomes "tennis" and matches "Table Tennis Open".
     * An empty keyword value matches nothing.
     */
    private boolean matchesSportFilter(ItemSport item, CatalogSubmenuItem filter) {
        if (item == null || filter == null) return true;
        String type = filter.getType();
        String value = filter.getValue() == null ? "" : filter.getValue().trim().toLowerCase();
        if ("all".equals(type) || "latest".equals(type)) return true;
        if ("premium".equals(type)) return item.isPremium();
        if ("page_section".equals(type)) return true;
        if ("keyword".equals(type) || "section_title".equals(type)) {
            return containsIgnoreCase(item.getSportName(), value)
                    || containsIgnoreCase(item.getSportCategory(), value)
                    || containsIgnoreCase(item.getSportDescription(), value);
        }
        return true;
    }

    /**
     * Page-section routing is not handled here; always returns false so the
     * local filter is applied instead.
     */
    private boolean handlePageSectionRoute(CatalogSubmenuItem filter) {
        if (filter != null && "page_section".equals(filter.getType())) {
            return false;
        }
        return false;
    }

    private boolean containsIgnoreCase(String source, String query) {
        // A null or empty query returns false, so an empty keyword filter shows no rows instead of
        // all rows.
        if (source == null || query == null || query.isEmpty()) return false;
        return source.toLowerCase().contains(query.toLowerCase());
    }

    private void applyTopInset() {
        if (topNavigation == null) return;
        int statusBarHeight = getStatusBarHeight();
        topNavigation.applyTopInset(statusBarHeight, getResources().getDimensionPixelSize(R.dimen.home_top_padding));
    }

    private int getStatusBarHeight() {
        // Uses the platform's status_bar_height dimension, or 0 when the system does not define
        // it.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    private void updateNavigationChrome(int scrollOffset) {
        if (!(requireActivity() instanceof MainActivity)) return;
        MainActivity mainActivity = (MainActivity) requireActivity();
        // Progress is the scroll offset over the fade range, clamped to 0..1; for example an
        // offset of 240 with a range of 480 gives 0.5.
        float progress = Math.max(0f, Math.min(1f, scrollOffset / (float) Math.max(1, heroFadeRangePx)));
        if (topNavigation != null) {
            View root = topNavigation.getRootView();
            if (root != null) {
                // With progress 0.5 and a header not yet measured, the fallback is 92dp, so the
                // header shifts up 46dp at half opacity; from 0.995 on it becomes invisible.
                float distance = root.getHeight() > 0 ? root.getHeight() : dp(92);
                root.setVisibility(progress >= 0.995f ? View.INVISIBLE : View.VISIBLE);
                root.setAlpha(1f - progress);
                root.setTranslationY(-distance * progress);
            }
        }
        mainActivity.setBottomNavigationScrollProgress(progress);
    }

    private int dp(int value) {
        // Rounds to whole pixels; for example 10dp at density 2.75 is 27.5, which rounds to 28.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
