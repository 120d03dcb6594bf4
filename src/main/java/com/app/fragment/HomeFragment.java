/*
 * Builds and drives the home screen: a hero slider, a row of category pills, a genre shortcut
 * strip and a vertical list of content sections. Content comes first from a cached warm payload
 * and then from a POST to the home endpoint; applyHomePayload parses either one into slides and
 * sections, merges in sections kept from earlier loads, and displayData binds them. After a
 * payload applies, sections listed in the movie and show catalog menus but absent from the home
 * data are fetched up to six at a time and merged, with the UI refresh deferred until the whole
 * batch ends. Slides missing a description or logo are completed from a details endpoint, and the
 * hero text is rebound when the visible slide's data arrives. allHomeList holds every section
 * while homeList holds those passing the active pill, and scroll position drives the fade of the
 * top bar and the bottom navigation.
 */
package com.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.adapter.GenreShortcutAdapter;
import com.app.adapter.HomeAdapter;
import com.app.adapter.SliderAdapter;
import com.app.item.CatalogSubmenuItem;
import com.app.item.ItemHome;
import com.app.item.ItemHomeContent;
import com.app.item.ItemSlider;
import com.app.truefutv.GenreCatalogActivity;
import com.app.truefutv.MainActivity;
import com.app.truefutv.MyApplication;
import com.app.truefutv.NotificationHistoryActivity;
import com.app.truefutv.R;
import com.app.util.API;
import com.app.util.AppStartupWarmup;
import com.app.util.Constant;
import com.app.util.EnchantedViewPager;
import com.app.util.HttpClientProvider;
import com.app.util.ImageLoader;
import com.app.util.LogoViewBinder;
import com.app.util.NetworkUtils;
import com.app.util.TopNavigationComponent;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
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
 * Navigation, chrome and scroll callbacks check that the host is a MainActivity before casting to
 * it, and do nothing otherwise. allHomeList and activeCategoryFilter are not reset in
 * onCreateView, so they carry over when the view is rebuilt. View references and adapters are
 * replaced there.
 */
public class HomeFragment extends Fragment {

    private RecyclerView rvHome, rvGenreShortcuts;
    private NestedScrollView nestedScrollView;
    private EnchantedViewPager viewPager;
    private RelativeLayout lytSlider;
    private LinearLayout llSliderIndicator;
    private ImageView ivHeroLogo;
    private TextView tvHeroTitle;
    private TextView tvHeroRating;
    private TextView tvHeroYear;
    private TextView tvHeroMeta;
    private TextView tvHeroDescription;
    private LinearLayout llCategoryFilter;
    private HorizontalScrollView hsCategoryFilter;
    /**
     * homeList is handed to HomeAdapter and after onCreateView is only cleared and refilled, never
     * reassigned. It holds the subset of allHomeList that passes the active pill's filter.
     */
    private ArrayList<ItemHome> homeList;
    /**
     * Items behind the hero pager, replaced in place by applyHomePayload. Its size decides whether
     * the pager, the dots and auto-advance are shown at all.
     */
    private ArrayList<ItemSlider> sliderList;
    /**
     * Every parsed and merged section, unfiltered. It is the source for filtering, for the anchor
     * pills built in buildHomeSectionAnchors, and for the token sets that stop duplicate merges.
     * Because onCreateView does not clear it, sections from an earlier view are carried into the
     * next payload by mergePreservedHomeSections.
     */
    private final ArrayList<ItemHome> allHomeList = new ArrayList<>();
    private SliderAdapter sliderAdapter;
    private HomeAdapter homeAdapter;
    /**
     * Number of slides the current SliderAdapter was built with, or -1 for none. displayData
     * builds a new adapter when this differs from sliderList's size and only notifies the existing
     * one otherwise.
     */
    private int boundSliderCount = -1;
    /**
     * Pills from the home catalog submenu that are not genre shortcuts. They always lead
     * categoryFilters, ahead of the per-section anchor pills.
     */
    private final ArrayList<CatalogSubmenuItem> configuredCategoryFilters = new ArrayList<>();
    /**
     * The pill list currently rendered. Child i of llCategoryFilter corresponds to entry i, and
     * refreshCategoryPillSelection relies on that pairing.
     */
    private ArrayList<CatalogSubmenuItem> categoryFilters = new ArrayList<>();
    /**
     * Home submenu items flagged as genre shortcuts. They are shown in the horizontal strip
     * instead of as pills, and the strip's adapter is given this list.
     */
    private final ArrayList<CatalogSubmenuItem> genreShortcuts = new ArrayList<>();
    private GenreShortcutAdapter genreShortcutAdapter;
    /**
     * The pill whose filter homeList reflects. It is kept across pill rebuilds while a pill of the
     * same type and value still exists; otherwise the first pill takes its place.
     */
    private CatalogSubmenuItem activeCategoryFilter;
    private TopNavigationComponent topNavigation;
    /**
     * Only hideTopNavigation sets this and only showTopNavigation clears it. The scroll-driven
     * fade in updateNavigationChrome moves the bar directly without touching the flag.
     */
    private boolean isTopNavHidden = false;
    private ProgressBar mProgressBar;
    private LinearLayout lyt_not_found;
    private MyApplication myApplication;
    /**
     * Scroll distance in pixels over which the top bar and bottom navigation fade out.
     * applyHeroSliderHeight sets it, and updateNavigationChrome floors it at 1 so the division can
     * never be by zero.
     */
    private int heroFadeRangePx = 1;

    /**
     * One view per indicator dot, at most six. updateSliderIndicator maps slide positions onto
     * this list by modulo.
     */
    private final ArrayList<View> indicatorViews = new ArrayList<>();
    /**
     * Keys of the form type_id for slide detail requests in flight, so the same slide is never
     * requested twice at once.
     */
    private final HashSet<String> pendingSliderHydrationKeys = new HashSet<>();
    /**
     * Keys whose details were applied or whose request succeeded. A key here is not requested
     * again until applyHomePayload or onDestroyView clears the set.
     */
    private final HashSet<String> loadedSliderHydrationKeys = new HashSet<>();
    /**
     * True while the batch of extra section requests runs. displayData keeps the list visible
     * instead of showing the empty state during it.
     */
    private boolean supplementalHomeSectionsLoading = false;
    /**
     * Set once a batch finishes or finds nothing to fetch, so maybeLoadSupplementalHomeSections
     * runs at most once per home load. getHome's onStart resets it for the next load.
     */
    private boolean supplementalHomeSectionsLoaded = false;
    /**
     * While true, mergeSupplementalSections only records pendingUiRefreshAfterSupplementalLoad
     * instead of redrawing. A batch of up to 160 responses therefore causes one refresh, in
     * finishSupplementalHomeSectionsLoading.
     */
    private boolean deferUiRefreshDuringSupplementalLoad = false;
    private boolean pendingUiRefreshAfterSupplementalLoad = false;
    
    /**
     * At most six section requests are in flight at once.
     */
    private static final int SUPPLEMENTAL_SECTION_CONCURRENCY = 6;
    /**
     * Cap on queued section requests for the movie and show menus together, since both append to
     * the same candidate list.
     */
    private static final int MAX_SUPPLEMENTAL_SECTION_REQUESTS = 160;
    /**
     * Applied to each hero page as it scrolls. At position 0 the page is opaque and full size. At
     * 0.5 alpha is 1 - 0.225 = 0.775 and scale is 0.98. At 1 or beyond, alpha bottoms out at 0.55
     * and scale at 0.96.
     */
    private static final ViewPager.PageTransformer HERO_FADE_TRANSFORMER = (page, position) -> {
        float absPosition = Math.min(1f, Math.abs(position));
        page.setAlpha(1f - (absPosition * 0.45f));
        float scale = 1f - (absPosition * 0.04f);
        page.setScaleX(scale);
        page.setScaleY(scale);
    };

    private final Handler sliderHandler = new Handler(Looper.getMainLooper());
    /**
     * Advances the hero every six seconds and reschedules itself while at least two slides exist.
     * Once the fragment is detached or fewer than two slides remain it stops without rescheduling,
     * and only startAutoSlide arms it again.
     */
    private final Runnable sliderRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAdded() || sliderList == null || sliderList.size() < 2 || viewPager == null) return;
            // Wraps to the first slide: with 3 slides at index 2, (2 + 1) % 3 = 0.
            int nextIndex = (viewPager.getCurrentItem() + 1) % sliderList.size();
            viewPager.setCurrentItem(nextIndex, true);
            sliderHandler.postDelayed(this, 6000L);
        }
    };

    /**
     * Inflates the view and resets per-view state, wires layout and listeners, then shows any
     * cached content before asking the network for fresh data.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        myApplication = MyApplication.getInstance();

        // The lists and adapters are recreated because any earlier adapters belonged to the
        // destroyed view. Setting boundSliderCount to -1 forces displayData to attach a new
        // SliderAdapter.
        homeList = new ArrayList<>();
        sliderList = new ArrayList<>();
        homeAdapter = null;
        sliderAdapter = null;
        boundSliderCount = -1;

        mProgressBar = root.findViewById(R.id.progressBar1);
        lyt_not_found = root.findViewById(R.id.lyt_not_found);
        nestedScrollView = root.findViewById(R.id.nestedScrollView);
        viewPager = root.findViewById(R.id.viewPager);
        viewPager.removeScale();
        viewPager.removeAlpha();
        viewPager.setPageTransformer(false, HERO_FADE_TRANSFORMER);
        // Keeps two pages on each side of the current hero page created while swiping.
        viewPager.setOffscreenPageLimit(2);
        lytSlider = root.findViewById(R.id.lytSlider);
        rvHome = root.findViewById(R.id.rv_home);
        llSliderIndicator = root.findViewById(R.id.llSliderIndicator);
        ivHeroLogo = root.findViewById(R.id.ivHeroLogo);
        tvHeroTitle = root.findViewById(R.id.tvHeroTitle);
        tvHeroRating = root.findViewById(R.id.tvHeroRating);
        tvHeroYear = root.findViewById(R.id.tvHeroYear);
        tvHeroMeta = root.findViewById(R.id.tvHeroMeta);
        tvHeroDescription = root.findViewById(R.id.tvHeroDescription);
        llCategoryFilter = root.findViewById(R.id.llCategoryFilter);
        hsCategoryFilter = root.findViewById(R.id.hsCategoryFilter);
        rvGenreShortcuts = root.findViewById(R.id.rvGenreShortcuts);
        topNavigation = new TopNavigationComponent(root.findViewById(R.id.topNavigationContainer));

        // The order matters here. applyHeroSliderHeight sets heroFadeRangePx before
        // setupScrollChrome installs the listener that reads it. setupCategoryFilters needs the
        // pill and strip views found above.
        recyclerViewProperty(rvHome);
        setupGenreShortcutStrip();
        applyTopInset();
        applyBottomContentInset();
        applyHeroSliderHeight();
        setupTopNavigation();
        setupCategoryFilters();
        setupScrollChrome();

        // A home payload captured during app startup, if present, is applied first so content
        // appears without waiting for the network. Its supplemental sections can start loading
        // straight away.
        String warmHomePayload = AppStartupWarmup.getWarmHomePayload(myApplication);
        if (!TextUtils.isEmpty(warmHomePayload)) {
            applyHomePayload(warmHomePayload);
            maybeLoadSupplementalHomeSections();
        }

        // The network refresh runs even when cached content is already shown. The offline toast
        // appears only when nothing at all could be displayed.
        if (NetworkUtils.isConnected(getActivity())) {
            getHome();
        } else if (sliderList.isEmpty() && homeList.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.conne_msg1), Toast.LENGTH_SHORT).show();
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the home chrome on the host each time the fragment resumes, because other
        // screens loaded into the same container change the bottom bar, toolbar and tab.
        if (requireActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) requireActivity();
            mainActivity.setHomeChrome(true);
            mainActivity.showBottomNavigation();
            mainActivity.setCurrentTopTab(TopNavigationComponent.Tab.HOME);
        }
        // The bar is first reset to fully visible, then updateNavigationChrome reapplies the fade
        // for the current scroll. Returning while scrolled down therefore keeps the bar faded.
        showTopNavigation(false);
        int currentScroll = nestedScrollView != null ? nestedScrollView.getScrollY() : 0;
        updateNavigationChrome(currentScroll);
        if (topNavigation != null) {
            topNavigation.setActiveTab(TopNavigationComponent.Tab.HOME, false);
        }

        // Rebinding the current slide shows hero text that a detail request may have filled in
        // while the fragment was paused.
        if (!sliderList.isEmpty() && viewPager != null) {
            bindHeroContent(viewPager.getCurrentItem());
        }
        startAutoSlide();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The slide timer stops whenever the fragment leaves the foreground, so it never advances
        // a hidden pager.
        stopAutoSlide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopAutoSlide();
        // Hydration bookkeeping belongs to the view, so clearing it lets the next view request
        // details again. Replies still in flight check isAdded before touching views.
        pendingSliderHydrationKeys.clear();
        loadedSliderHydrationKeys.clear();
    }

    /**
     * Wires the top bar. Choosing HOME only records the tab, and any other tab is handed to the
     * host's navigation. The bell opens notification history, and the profile button resets the
     * bottom bar and loads the account screen.
     */
    private void setupTopNavigation() {
        if (topNavigation == null) return;

        topNavigation.setOnTabSelectedListener(tab -> {
            if (!(requireActivity() instanceof MainActivity)) return;
            MainActivity mainActivity = (MainActivity) requireActivity();
            if (tab == TopNavigationComponent.Tab.HOME) {
                mainActivity.setCurrentTopTab(tab);
                return;
            }
            mainActivity.navigateToTopTab(tab);
        });

        topNavigation.setOnNotificationClickListener(v -> 
            startActivity(new Intent(requireActivity(), NotificationHistoryActivity.class))
        );

        topNavigation.setOnProfileClickListener(v -> {
            if (!(requireActivity() instanceof MainActivity)) return;
            MainActivity mainActivity = (MainActivity) requireActivity();
            mainActivity.resetBottomBar();
            mainActivity.loadFrag(new MyAccountFragment(), getString(R.string.account), mainActivity.getSupportFragmentManager());
        });
    }

    private void setupCategoryFilters() {
        // Splits the home submenu into genre shortcuts and pill filters, dropping null entries.
        // All three lists are cleared first, so calling this again does not duplicate items.
        ArrayList<CatalogSubmenuItem> homeSubmenus = myApplication.getCatalogSubmenuItems("home");
        configuredCategoryFilters.clear();
        categoryFilters.clear();
        genreShortcuts.clear();
        for (CatalogSubmenuItem item : homeSubmenus) {
            if (item == null) continue;
            if (item.isGenreShortcut()) {
                genreShortcuts.add(item);
            } else {
                configuredCategoryFilters.add(item);
            }
        }
        // categoryFilters starts as the configured pills only. buildHomeSectionAnchors appends
        // per-section pills once sections are known.
        categoryFilters.addAll(configuredCategoryFilters);
        populateCategoryFilters();
        bindGenreShortcutStrip();
    }

    /**
     * Sets the strip up as a horizontal list with nested scrolling off, an 8-view cache and no
     * item animator, so notifyDataSetChanged redraws without change animations.
     */
    private void setupGenreShortcutStrip() {
        if (rvGenreShortcuts == null) return;
        rvGenreShortcuts.setHasFixedSize(true);
        rvGenreShortcuts.setNestedScrollingEnabled(false);
        rvGenreShortcuts.setItemViewCacheSize(8);
        rvGenreShortcuts.setItemAnimator(null);
        rvGenreShortcuts.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
    }

    /**
     * Hides and detaches the strip when there are no shortcuts. Otherwise it reuses one adapter
     * over genreShortcuts, reattaching and notifying it, because setupCategoryFilters refills that
     * same list in place.
     */
    private void bindGenreShortcutStrip() {
        if (rvGenreShortcuts == null) return;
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
     * Opens the genre catalog with the item's content type, genre id and label as extras. Items
     * that are not genre shortcuts are ignored. handleGenreFilterRoute sends the same extras for
     * genre filter pills.
     */
    private void openGenreShortcut(CatalogSubmenuItem item) {
        if (item == null || !item.isGenreShortcut()) return;
        Intent intent = new Intent(requireActivity(), GenreCatalogActivity.class);
        intent.putExtra("content_type", item.getContentType());
        intent.putExtra("genre_id", item.getGenreId());
        intent.putExtra("title", item.getLabel());
        startActivity(intent);
    }

    /**
     * Pads the top bar by the status bar height plus the home_top_padding dimension. It is skipped
     * when the fragment has no context yet.
     */
    private void applyTopInset() {
        if (topNavigation == null || getContext() == null) return;
        int statusBarHeight = getStatusBarHeight();
        int topNavExtra = getResources().getDimensionPixelSize(R.dimen.home_top_padding);
        topNavigation.applyTopInset(statusBarHeight, topNavExtra);
    }

    /**
     * The scroll view and the list both get bottom padding equal to the bottom navigation height
     * plus 36dp, so the last section can scroll clear of the bar. For example, a 168px bar at
     * density 3 gives 168 + 108 = 276px.
     */
    private void applyBottomContentInset() {
        if (nestedScrollView == null || rvHome == null) return;
        int bottomNavHeight = getResources().getDimensionPixelSize(R.dimen.home_bottom_nav_height);
        int itemGap = dp(36);
        int safeExtra = bottomNavHeight + itemGap;
        nestedScrollView.setPadding(
                nestedScrollView.getPaddingLeft(),
                nestedScrollView.getPaddingTop(),
                nestedScrollView.getPaddingRight(),
                safeExtra
        );
        rvHome.setPadding(
                rvHome.getPaddingLeft(),
                rvHome.getPaddingTop(),
                rvHome.getPaddingRight(),
                safeExtra
        );
    }

    /**
     * Reads the platform's status_bar_height dimension by name. The result is 0 when the resource
     * is not found, which shows up as identifier 0.
     */
    private int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * The cast selects NestedScrollView's own listener type for the lambda. Each scroll change
     * feeds the vertical offset into updateNavigationChrome.
     */
    private void setupScrollChrome() {
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (!(requireActivity() instanceof MainActivity)) return;
            updateNavigationChrome(scrollY);
        });
    }

    /**
     * Maps the scroll offset to a progress value from 0 to 1 over heroFadeRangePx. With a range of
     * 1000px and scrollY 250, progress is 0.25: the bar is at alpha 0.75 and moved up by a quarter
     * of its height, and the host receives 0.25 for the bottom navigation.
     */
    private void updateNavigationChrome(int scrollY) {
        if (!(requireActivity() instanceof MainActivity)) return;
        MainActivity mainActivity = (MainActivity) requireActivity();
        float progress = (float) scrollY / Math.max(1, heroFadeRangePx);
        progress = Math.max(0f, Math.min(1f, progress));

        if (topNavigation != null) {
            View navView = topNavigation.getRootView();
            if (navView != null) {
                // Before layout the bar's height reads 0, so 92dp is used in its place. At
                // progress 0.995 or more the bar is set INVISIBLE, so it stops receiving touches
                // while faded out.
                float navHeight = navView.getHeight() > 0 ? navView.getHeight() : dp(92);
                navView.setVisibility(progress >= 0.995f ? View.INVISIBLE : View.VISIBLE);
                navView.setAlpha(1f - progress);
                navView.setTranslationY(-navHeight * progress);
            }
        }
        mainActivity.setBottomNavigationScrollProgress(progress);
    }

    /**
     * Slides the bar up by its own height and fades it out over 220 ms. The flag makes repeated
     * calls do nothing until showTopNavigation clears it.
     */
    private void hideTopNavigation() {
        if (topNavigation == null || isTopNavHidden) return;

        isTopNavHidden = true;
        View navView = topNavigation.getRootView();
        navView.animate()
                .translationY(-navView.getHeight())
                .alpha(0f)
                .setDuration(220)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /**
     * Returns early only when the flag is clear and the bar is already fully opaque and unshifted.
     * Otherwise it clears the flag and restores the bar, either animated over 220 ms or at once.
     */
    private void showTopNavigation(boolean animate) {
        if (topNavigation == null) return;

        View navView = topNavigation.getRootView();
        boolean alreadyVisible = !isTopNavHidden && navView.getAlpha() == 1f && navView.getTranslationY() == 0f;
        if (alreadyVisible) return;

        isTopNavHidden = false;
        if (animate) {
            navView.animate()
                    .translationY(0f)
                    .alpha(1f)
                    .setDuration(220)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        } else {
            navView.setTranslationY(0f);
            navView.setAlpha(1f);
        }
    }

    /**
     * Rebuilds the pill row from categoryFilters, hiding the scroller when the list is empty. If
     * no pill is active, the first one becomes active, so activeCategoryFilter is non-null after
     * this call whenever pills exist.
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

        for (int i = 0; i < categoryFilters.size(); i++) {
            CatalogSubmenuItem item = categoryFilters.get(i);
            // Only the first pill lacks a start margin. The selected look is chosen by equals
            // against the active filter, so CatalogSubmenuItem equality decides which pill appears
            // selected.
            TextView pill = createCategoryPill(item, i == 0);
            llCategoryFilter.addView(pill);
            bindCategoryPillState(pill, item.equals(activeCategoryFilter));
        }
    }

    /**
     * Each pill is a plain TextView with 16sp text that wraps its label. Its click behaviour is
     * described above the listener.
     */
    private TextView createCategoryPill(CatalogSubmenuItem item, boolean isFirst) {
        TextView pill = new TextView(requireContext());
        pill.setText(item.getLabel());
        pill.setTextSize(16f);
        // Genre filter pills open the catalog and leave the selection unchanged. Other pills
        // become active, filter the sections, scroll the strip so the pill sits 18dp from the left
        // edge, and scroll the list to the section whose id equals the pill value.
        pill.setOnClickListener(v -> {
            if (handleGenreFilterRoute(item)) return;
            activeCategoryFilter = item;
            refreshCategoryPillSelection();
            applyHomeFilter(item);
            if (hsCategoryFilter != null) {
                hsCategoryFilter.smoothScrollTo(Math.max(0, pill.getLeft() - dp(18)), 0);
            }
            scrollToHomeSection(item.getValue());
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pills after the first are spaced 24dp apart.
        if (!isFirst) {
            params.setMarginStart(dp(24));
        }
        pill.setLayoutParams(params);
        return pill;
    }

    /**
     * Returns true when the item is a genre filter and the catalog screen was started. The caller
     * then skips selection, filtering and scrolling.
     */
    private boolean handleGenreFilterRoute(CatalogSubmenuItem item) {
        if (item == null || !item.isGenreFilter()) return false;
        Intent intent = new Intent(requireActivity(), GenreCatalogActivity.class);
        intent.putExtra("content_type", item.getContentType());
        intent.putExtra("genre_id", item.getGenreId());
        intent.putExtra("title", item.getLabel());
        startActivity(intent);
        return true;
    }

    /**
     * Restyles existing pills without rebuilding them. It pairs child i with categoryFilters entry
     * i and skips any child beyond the list.
     */
    private void refreshCategoryPillSelection() {
        if (llCategoryFilter == null) return;
        for (int i = 0; i < llCategoryFilter.getChildCount(); i++) {
            View child = llCategoryFilter.getChildAt(i);
            if (!(child instanceof TextView) || i >= categoryFilters.size()) continue;
            CatalogSubmenuItem item = categoryFilters.get(i);
            bindCategoryPillState((TextView) child, item.equals(activeCategoryFilter));
        }
    }

    /**
     * The active pill gets a background drawable, opaque white text and 22dp side padding so the
     * background surrounds the label. Inactive pills drop the background, use translucent white
     * with alpha 0x99 and have no side padding, so only the text shows.
     */
    private void bindCategoryPillState(TextView pill, boolean selected) {
        if (pill == null) return;
        if (selected) {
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
     * Filters and redraws in one step.
     */
    private void applyHomeFilter(CatalogSubmenuItem filter) {
        applyHomeFilter(filter, true);
    }

    /**
     * Rebuilds homeList from allHomeList. A null filter or an empty source copies everything;
     * otherwise each section is kept when matchesHomeFilter accepts it, in allHomeList's order.
     * Passing refreshUi false lets a caller finish other updates before a single displayData call.
     */
    private void applyHomeFilter(CatalogSubmenuItem filter, boolean refreshUi) {
        homeList.clear();
        if (filter == null || allHomeList.isEmpty()) {
            homeList.addAll(allHomeList);
        } else {
            for (ItemHome itemHome : allHomeList) {
                if (matchesHomeFilter(itemHome, filter)) {
                    homeList.add(itemHome);
                }
            }
        }
        if (refreshUi) {
            displayData();
        }
    }

    /**
     * Decides whether a section passes a pill. The value is trimmed and lower-cased. An empty or
     * all type, or any type not listed here such as the page_section anchors, passes every
     * section. For a content_type pill with value movie, a section whose home type is Movie
     * passes, because the test is a case-insensitive contains.
     */
    private boolean matchesHomeFilter(ItemHome itemHome, CatalogSubmenuItem filter) {
        if (itemHome == null || filter == null) return true;

        String type = filter.getType();
        String value = filter.getValue() == null ? "" : filter.getValue().trim().toLowerCase();

        if ("all".equals(type) || TextUtils.isEmpty(type)) return true;
        // A recent pill passes the built-in recently watched row, or any section whose title
        // contains the pill value.
        if ("recent".equals(type)) {
            return "Recent".equalsIgnoreCase(itemHome.getHomeType())
                    || containsIgnoreCase(itemHome.getHomeTitle(), value);
        }
        if ("content_type".equals(type)) {
            return containsIgnoreCase(itemHome.getHomeType(), value);
        }
        // A premium pill keeps a section when at least one of its items is paid.
        if ("premium".equals(type)) {
            return sectionHasPremiumContent(itemHome);
        }
        // Title and keyword pills match on the section title or on any item title that contains
        // the value.
        if ("section_title".equals(type) || "keyword".equals(type)) {
            return containsIgnoreCase(itemHome.getHomeTitle(), value) || sectionContainsKeyword(itemHome, value);
        }
        return true;
    }

    /**
     * True when any non-null item in the section is marked premium. A section with no item list
     * gives false.
     */
    private boolean sectionHasPremiumContent(ItemHome itemHome) {
        if (itemHome == null || itemHome.getItemHomeContents() == null) return false;
        for (ItemHomeContent content : itemHome.getItemHomeContents()) {
            if (content != null && content.isPremium()) return true;
        }
        return false;
    }

    /**
     * True when any item title contains the keyword, ignoring case. An empty keyword matches
     * nothing.
     */
    private boolean sectionContainsKeyword(ItemHome itemHome, String keyword) {
        if (itemHome == null || itemHome.getItemHomeContents() == null || TextUtils.isEmpty(keyword)) return false;
        for (ItemHomeContent content : itemHome.getItemHomeContents()) {
            if (content != null && containsIgnoreCase(content.getVideoTitle(), keyword)) return true;
        }
        return false;
    }

    /**
     * Case-insensitive substring test. If either side is empty the result is false, so an empty
     * query never matches.
     */
    private boolean containsIgnoreCase(String value, String query) {
        return !TextUtils.isEmpty(value)
                && !TextUtils.isEmpty(query)
                && value.toLowerCase().contains(query.toLowerCase());
    }

    /**
     * Sets up the section list with a fixed size, a 12-view cache and no item animator. It is not
     * focusable and has nested scrolling off, so the enclosing NestedScrollView does the
     * scrolling.
     */
    private void recyclerViewProperty(RecyclerView recyclerView) {
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(12);
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setFocusable(false);
        recyclerView.setNestedScrollingEnabled(false);
    }


    // ===== NETWORK =====

    private void getHome() {

        // Request body: a new API object is serialized to JSON by Gson, and user_id is added
        // (empty when logged out). The result goes through API.toBase64 and is sent as the single
        // form field data. requestHomeCollectionById and requestSliderHydration build their bodies
        // the same way with an extra id field.
        AsyncHttpClient client = HttpClientProvider.newClient();
        RequestParams params = new RequestParams();
        API api = new API();
        JsonObject json = (JsonObject) new Gson().toJsonTree(api);

        json.addProperty("user_id", myApplication.getIsLogin() ? myApplication.getUserId_2() : "");

        params.put("data", API.toBase64(json.toString()));

        client.post(Constant.HOME_URL, params, new AsyncHttpResponseHandler() {

            // Each home fetch resets all four supplemental flags, so the extra section pass can
            // run again for the new payload. Existing content stays visible under the spinner;
            // with nothing to show, the scroll view is hidden.
            @Override
            public void onStart() {
                super.onStart();
                supplementalHomeSectionsLoading = false;
                supplementalHomeSectionsLoaded = false;
                deferUiRefreshDuringSupplementalLoad = false;
                pendingUiRefreshAfterSupplementalLoad = false;
                mProgressBar.setVisibility(View.VISIBLE);
                lyt_not_found.setVisibility(View.GONE);
                if (hasHomeContent()) {
                    nestedScrollView.setVisibility(View.VISIBLE);
                } else {
                    nestedScrollView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // The reply can arrive after the fragment has left the screen, and then nothing is
                // touched.
                if (!isAdded() || getContext() == null || getView() == null) return;

                mProgressBar.setVisibility(View.GONE);

                // The body is decoded with the platform default charset. A payload that applies
                // and yields content goes to saveHomePayload and triggers the supplemental pass.
                // If it yields nothing and nothing was shown before, the empty state appears. If
                // earlier content remains, that content stays and the supplemental pass still runs
                // for it.
                String payload = responseBody == null ? "" : new String(responseBody);
                boolean hasHomeContent = applyHomePayload(payload);
                if (hasHomeContent) {
                    myApplication.saveHomePayload(payload);
                    maybeLoadSupplementalHomeSections();
                } else if (!hasHomeContent()) {
                    nestedScrollView.setVisibility(View.GONE);
                    lyt_not_found.setVisibility(View.VISIBLE);
                } else {
                    maybeLoadSupplementalHomeSections();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // On failure the spinner goes away and anything already shown, such as the warm
                // payload, stays. The empty state appears only when nothing is displayed.
                if (!isAdded() || getContext() == null || getView() == null) return;

                mProgressBar.setVisibility(View.GONE);

                if (hasHomeContent()) {
                    nestedScrollView.setVisibility(View.VISIBLE);
                    lyt_not_found.setVisibility(View.GONE);
                } else {
                    nestedScrollView.setVisibility(View.GONE);
                    lyt_not_found.setVisibility(View.VISIBLE);
                }

            }

        });

    }

    /**
     * Starts the extra section pass at most once per home load. It returns while a pass runs or
     * after one finished, when detached, or when offline. With no missing sections it marks the
     * pass done at once; otherwise it defers UI refreshes and starts the request pool.
     */
    private void maybeLoadSupplementalHomeSections() {
        if (!isAdded() || myApplication == null) return;
        if (supplementalHomeSectionsLoading || supplementalHomeSectionsLoaded) return;
        if (!NetworkUtils.isConnected(getActivity())) return;

        ArrayList<SectionFetchCandidate> missingSections = collectMissingCatalogSectionCandidates();

        if (missingSections.isEmpty()) {
            supplementalHomeSectionsLoaded = true;
            deferUiRefreshDuringSupplementalLoad = false;
            pendingUiRefreshAfterSupplementalLoad = false;
            return;
        }

        supplementalHomeSectionsLoading = true;
        deferUiRefreshDuringSupplementalLoad = true;
        pendingUiRefreshAfterSupplementalLoad = false;
        fetchSupplementalHomeSections(missingSections);
    }

    /**
     * Runs the candidates through a pool of at most SUPPLEMENTAL_SECTION_CONCURRENCY requests. The
     * counters live in one-element arrays so the lambdas can change them, and runNextTaskRef lets
     * the completion callback re-enter the same launcher.
     */
    private void fetchSupplementalHomeSections(final ArrayList<SectionFetchCandidate> missingSections) {
        if (!isAdded()) {
            supplementalHomeSectionsLoading = false;
            deferUiRefreshDuringSupplementalLoad = false;
            return;
        }
        if (missingSections == null || missingSections.isEmpty()) {
            finishSupplementalHomeSectionsLoading();
            return;
        }

        final int totalTasks = missingSections.size();
        final int[] nextIndex = {0};
        final int[] completedTasks = {0};
        final int[] inFlightRequests = {0};
        final Runnable[] runNextTaskRef = new Runnable[1];

        runNextTaskRef[0] = () -> {
            // If the fragment detaches during the pass, the flags are cleared and no further
            // requests start. The loaded flag stays false.
            if (!isAdded()) {
                supplementalHomeSectionsLoading = false;
                deferUiRefreshDuringSupplementalLoad = false;
                return;
            }
            // Example with 10 candidates: the first run starts 6, leaving nextIndex at 6 and
            // inFlight at 6. Each completion lowers inFlight and reruns this loop, which starts
            // one more request until nextIndex reaches 10. The tenth completion calls
            // finishSupplementalHomeSectionsLoading instead of rerunning the loop.
            while (inFlightRequests[0] < SUPPLEMENTAL_SECTION_CONCURRENCY && nextIndex[0] < totalTasks) {
                SectionFetchCandidate candidate = missingSections.get(nextIndex[0]);
                nextIndex[0]++;
                inFlightRequests[0]++;
                // requestHomeCollectionById runs this callback exactly once per candidate,
                // whatever the outcome, which keeps completedTasks in step with totalTasks.
                requestHomeCollectionById(candidate, 0, () -> {
                    inFlightRequests[0]--;
                    completedTasks[0]++;
                    if (completedTasks[0] >= totalTasks) {
                        finishSupplementalHomeSectionsLoading();
                    } else {
                        Runnable nextTask = runNextTaskRef[0];
                        if (nextTask != null) {
                            nextTask.run();
                        }
                    }
                });
            }
        };

        runNextTaskRef[0].run();
    }

    /**
     * Ends the pass: it marks the pass loaded, lifts the deferral and, if any merge happened
     * meanwhile, performs the single deferred refresh with image prefetch. The empty-state layout
     * is then hidden and the list shown whenever there is content.
     */
    private void finishSupplementalHomeSectionsLoading() {
        supplementalHomeSectionsLoading = false;
        supplementalHomeSectionsLoaded = true;
        deferUiRefreshDuringSupplementalLoad = false;
        if (!isAdded()) return;
        if (pendingUiRefreshAfterSupplementalLoad) {
            pendingUiRefreshAfterSupplementalLoad = false;
            refreshHomeContentUi(true);
        }
        if (hasHomeContent()) {
            nestedScrollView.setVisibility(View.VISIBLE);
            lyt_not_found.setVisibility(View.GONE);
        }
    }

    /**
     * One section to fetch. It holds the numeric id, the type (Movie or Shows) its items must
     * have, and the normalized id, value and label tokens that a returned section must match.
     */
    private static class SectionFetchCandidate {
        final int sectionId;
        final String expectedType;
        final HashSet<String> requiredTokens;

        SectionFetchCandidate(int sectionId, String expectedType, HashSet<String> requiredTokens) {
            this.sectionId = sectionId;
            this.expectedType = expectedType;
            this.requiredTokens = requiredTokens;
        }
    }

    /**
     * Collects the normalized ids and titles already loaded, then lists catalog menu sections that
     * none of those tokens cover, movies first and then shows.
     */
    private ArrayList<SectionFetchCandidate> collectMissingCatalogSectionCandidates() {
        HashSet<String> loadedTokens = new HashSet<>();
        for (ItemHome itemHome : allHomeList) {
            if (itemHome == null) continue;
            String id = normalizeSectionToken(itemHome.getHomeId());
            String title = normalizeSectionToken(itemHome.getHomeTitle());
            // Built-in rows use id -1, which normalizeSectionToken turns into 1. Skipping it keeps
            // those rows from hiding a real section whose id is 1.
            if (!TextUtils.isEmpty(id) && !"-1".equals(itemHome.getHomeId())) loadedTokens.add(id);
            if (!TextUtils.isEmpty(title)) loadedTokens.add(title);
        }

        ArrayList<SectionFetchCandidate> candidates = new ArrayList<>();
        appendMissingCatalogCandidates(
                candidates,
                myApplication.getCatalogSubmenuRaw("movies"),
                "Movie",
                loadedTokens
        );
        appendMissingCatalogCandidates(
                candidates,
                myApplication.getCatalogSubmenuRaw("shows"),
                "Shows",
                loadedTokens
        );
        return candidates;
    }

    /**
     * Parses one catalog submenu JSON array. It appends a candidate for each enabled page_section
     * entry whose id is positive, whose tokens are not already loaded, and whose id and type are
     * not queued yet. Text that does not start with [ is treated as an empty array. A parse error
     * stops the scan but keeps the candidates added so far.
     */
    private void appendMissingCatalogCandidates(
            ArrayList<SectionFetchCandidate> out,
            String rawMenus,
            String expectedType,
            HashSet<String> loadedTokens
    ) {
        if (out == null || TextUtils.isEmpty(rawMenus) || TextUtils.isEmpty(expectedType) || loadedTokens == null) return;
        try {
            JSONArray menus = new JSONArray(rawMenus.trim().startsWith("[") ? rawMenus : "[]");
            for (int i = 0; i < menus.length(); i++) {
                // The limit counts candidates from both menus together, so shows only get the
                // slots that movies left.
                if (out.size() >= MAX_SUPPLEMENTAL_SECTION_REQUESTS) {
                    return;
                }
                JSONObject menu = menus.optJSONObject(i);
                // A missing enabled flag counts as enabled.
                if (menu == null || !menu.optBoolean("enabled", true)) continue;

                // The action comes from the first filled of four keys and is normalized, so Page
                // Section or page-section both become page_section.
                String action = normalizeSectionToken(getFirstAvailable(menu, "type", "action", "filter_type", "kind"));
                if (!"page_section".equals(action)) continue;

                // parsePositiveInt keeps the first run of digits. "1234" yields 1234,
                // and text with no digits yields 0, which is skipped below.
                int sectionId = parsePositiveInt(getFirstAvailable(
                        menu,
                        "section_id",
                        "page_section_id",
                        "id",
                        "value",
                        "target"
                ));
                if (sectionId <= 0) continue;

                // These are the tokens a returned section must match in
                // matchesRequiredSectionToken. The entry is skipped if any one of them is already
                // loaded.
                HashSet<String> requiredTokens = new HashSet<>();
                String idToken = normalizeSectionToken(String.valueOf(sectionId));
                String value = normalizeSectionToken(getFirstAvailable(menu, "value", "section_slug", "slug", "target"));
                String label = normalizeSectionToken(getFirstAvailable(menu, "label", "title", "name", "text"));

                if (!TextUtils.isEmpty(idToken)) requiredTokens.add(idToken);
                if (!TextUtils.isEmpty(value)) requiredTokens.add(value);
                if (!TextUtils.isEmpty(label)) requiredTokens.add(label);

                if (requiredTokens.isEmpty()) continue;
                if (loadedTokens.contains(idToken) || loadedTokens.contains(value) || loadedTokens.contains(label)) continue;

                // Duplicates are judged by id and type only, so the same id can be queued once as
                // Movie and once as Shows.
                boolean duplicate = false;
                for (SectionFetchCandidate candidate : out) {
                    if (candidate != null && candidate.sectionId == sectionId && expectedType.equals(candidate.expectedType)) {
                        duplicate = true;
                        break;
                    }
                }
                if (duplicate) continue;

                out.add(new SectionFetchCandidate(sectionId, expectedType, requiredTokens));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Posts the section id to Constant.HOME_MORE_URL and merges the sections parsed from the
     * reply. A failed request is retried once with attempt 1. onComplete runs once per call chain,
     * either from the finally block on success or after the second failure.
     */
    private void requestHomeCollectionById(final SectionFetchCandidate candidate, final int attempt, final Runnable onComplete) {
        if (candidate == null || candidate.sectionId <= 0) {
            if (onComplete != null) onComplete.run();
            return;
        }

        final int sectionId = candidate.sectionId;
        AsyncHttpClient client = HttpClientProvider.newClient();

        RequestParams params = new RequestParams();
        API api = new API();
        JsonObject json = (JsonObject) new Gson().toJsonTree(api);
        json.addProperty("id", String.valueOf(sectionId));
        json.addProperty("user_id", myApplication.getIsLogin() ? myApplication.getUserId_2() : "");
        params.put("data", API.toBase64(json.toString()));

        client.post(Constant.HOME_MORE_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // Every early return here still reaches the finally block, so the pool's
                    // counters advance even for empty or unparsable replies.
                    if (!isAdded() || responseBody == null) return;
                    JSONObject root = parseRootObjectSafely(new String(responseBody));
                    if (root == null) return;

                    ArrayList<ItemHome> sections = parseSupplementalSections(root, candidate.expectedType, candidate.requiredTokens);
                    if (sections.isEmpty()) return;
                    mergeSupplementalSections(sections);
                } catch (Exception ignored) {
                } finally {
                    if (onComplete != null) onComplete.run();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (attempt == 0) {
                    requestHomeCollectionById(candidate, 1, onComplete);
                    return;
                }
                if (onComplete != null) onComplete.run();
            }
        });
    }

    /**
     * Accepts either an object, or an array whose first element is the object. Empty text, an
     * empty array or invalid JSON give null.
     */
    private JSONObject parseRootObjectSafely(String payload) {
        if (TextUtils.isEmpty(payload)) return null;
        try {
            String normalized = payload.trim();
            if (normalized.startsWith("[")) {
                JSONArray rootArray = new JSONArray(normalized);
                if (rootArray.length() == 0) return null;
                return rootArray.optJSONObject(0);
            }
            return new JSONObject(normalized);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Extracts from one reply the sections that match the candidate's tokens and type. Section
     * lists are looked for under type-specific keys, first in the VIDEO_STREAMING_APP object and
     * then at the root, and are deduplicated by appendHomeSectionCandidates. Items must resolve to
     * the expected type and carry an id, and sections left with no items are dropped.
     */
    private ArrayList<ItemHome> parseSupplementalSections(JSONObject root, String expectedType, HashSet<String> requiredTokens) {
        ArrayList<ItemHome> supplemental = new ArrayList<>();
        if (root == null || TextUtils.isEmpty(expectedType)) return supplemental;

        JSONObject homeData = root.optJSONObject("VIDEO_STREAMING_APP");
        if (homeData == null) {
            homeData = root;
        }

        // Shows and movies search different key lists. Both start with the generic home keys and
        // end with plain sections.
        String[] preferredKeys = "Shows".equals(expectedType)
                ? new String[]{
                "home_page_sections",
                "inicio_page_sections",
                "home_sections",
                "show_page_sections",
                "shows_page_sections",
                "series_page_sections",
                "page_sections",
                "page_section",
                "custom_sections",
                "show_sections",
                "shows_sections",
                "series_sections",
                "sections"
        }
                : new String[]{
                "home_page_sections",
                "inicio_page_sections",
                "home_sections",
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

        ArrayList<JSONObject> rawSections = new ArrayList<>();
        appendHomeSectionCandidates(rawSections, homeData, preferredKeys);
        if (homeData != root) {
            appendHomeSectionCandidates(rawSections, root, preferredKeys);
        }

        for (int index = 0; index < rawSections.size(); index++) {
            JSONObject section = rawSections.get(index);
            if (section == null) continue;
            if (!matchesRequiredSectionToken(section, requiredTokens)) continue;
            String rawType = getFirstAvailable(section, "section_type", "home_type", "content_type", "video_type");
            // A section with no explicit or inferable type takes the expected type, so untyped
            // sections are accepted.
            String currentType = resolveBestVideoType(section, rawType, expectedType);
            if (!expectedType.equals(currentType)) continue;

            JSONArray arrayContent = extractHomeSectionContentArray(section);
            if (arrayContent == null || arrayContent.length() == 0) continue;

            String title = getFirstAvailable(section, "home_title", "section_title", "title", "name");
            ItemHome itemHome = new ItemHome();
            // A section without its own display order falls back to index + 300. The main
            // payload's custom sections fall back to index + 100.
            itemHome.setHomeId(resolveHomeSectionId(section, index, title));
            itemHome.setHomeTitle(title);
            itemHome.setHomeType(expectedType);
            itemHome.setDisplayOrder(parseDisplayOrder(section, index + 300));
            String sectionCardStyle = resolveCardStyle(section, "poster");
            ArrayList<ItemHomeContent> itemHomeContentList = new ArrayList<>();

            for (int j = 0; j < arrayContent.length(); j++) {
                JSONObject contentObj = arrayContent.optJSONObject(j);
                if (contentObj == null) continue;

                String videoType = resolveBestVideoType(contentObj, getFirstAvailable(
                        contentObj,
                        "video_type",
                        "home_type",
                        "content_type",
                        "show_type"
                ), expectedType);
                // Items are filtered by their own resolved type as well, so a mixed section keeps
                // only items of the requested type.
                if (!expectedType.equals(videoType)) continue;

                ItemHomeContent itemHomeContent = new ItemHomeContent();
                itemHomeContent.setVideoId(getFirstAvailable(
                        contentObj,
                        "video_id",
                        "post_id",
                        "content_id",
                        "movie_id",
                        "show_id",
                        "sport_id",
                        "tv_id",
                        "id"
                ));
                // Items without any id are skipped here. The main payload parse keeps them.
                if (TextUtils.isEmpty(itemHomeContent.getVideoId())) continue;

                itemHomeContent.setVideoType(videoType);
                itemHomeContent.setHomeType(videoType);
                itemHomeContent.setVideoTitle(getFirstAvailable(
                        contentObj,
                        "video_title",
                        "movie_title",
                        "show_title",
                        "sport_title",
                        "tv_title",
                        "title",
                        "name"
                ));
                // An item-level card style overrides the section's style, which defaults to
                // poster.
                String contentCardStyle = resolveCardStyle(contentObj, sectionCardStyle);
                itemHomeContent.setCardStyle(contentCardStyle);
                itemHomeContent.setVideoImage(resolveHomeSectionImage(contentObj, videoType, contentCardStyle));
                itemHomeContent.setVideoLogo(resolveHomeLogo(contentObj, videoType));
                itemHomeContent.setVideoBadge(resolveHomeSectionBadge(contentObj, section, videoType));
                itemHomeContent.setVideoMeta(resolveHomeSectionMeta(contentObj, videoType));

                String access = getFirstAvailable(
                        contentObj,
                        "video_access",
                        "movie_access",
                        "show_access",
                        "series_access",
                        "sport_access",
                        "tv_access"
                );
                // Only an access value equal to Paid, ignoring case, marks the item premium. Any
                // other or missing value counts as free.
                itemHomeContent.setPremium("Paid".equalsIgnoreCase(access));
                itemHomeContentList.add(itemHomeContent);
            }

            if (!itemHomeContentList.isEmpty()) {
                itemHome.setItemHomeContents(itemHomeContentList);
                supplemental.add(itemHome);
            }
        }

        return supplemental;
    }

    /**
     * With no required tokens, any section is accepted. Otherwise the section's normalized id,
     * slug or title must equal one of them. For example, a candidate built from the label Top
     * Picks carries top_picks and matches a section titled TOP PICKS!.
     */
    private boolean matchesRequiredSectionToken(JSONObject section, HashSet<String> requiredTokens) {
        if (requiredTokens == null || requiredTokens.isEmpty()) return true;
        String idToken = normalizeSectionToken(getFirstAvailable(section, "section_id", "home_id", "id"));
        if (!TextUtils.isEmpty(idToken) && requiredTokens.contains(idToken)) return true;

        String slugToken = normalizeSectionToken(getFirstAvailable(section, "section_slug", "slug"));
        if (!TextUtils.isEmpty(slugToken) && requiredTokens.contains(slugToken)) return true;

        String titleToken = normalizeSectionToken(getFirstAvailable(section, "section_title", "home_title", "title", "name"));
        return !TextUtils.isEmpty(titleToken) && requiredTokens.contains(titleToken);
    }

    /**
     * Appends supplemental sections whose normalized id or title is not yet in allHomeList. Each
     * new section's tokens are added at once, so duplicates within the same batch are dropped too.
     * When anything was added, it either flags the deferred refresh or refreshes now.
     */
    private void mergeSupplementalSections(ArrayList<ItemHome> supplementalSections) {
        if(!isAdded()) { return; }
        if (supplementalSections == null || supplementalSections.isEmpty()) return;

        HashSet<String> loadedTokens = new HashSet<>();
        for (ItemHome itemHome : allHomeList) {
            if (itemHome == null) continue;
            String id = normalizeSectionToken(itemHome.getHomeId());
            String title = normalizeSectionToken(itemHome.getHomeTitle());
            if (!TextUtils.isEmpty(id) && !"-1".equals(itemHome.getHomeId())) loadedTokens.add(id);
            if (!TextUtils.isEmpty(title)) loadedTokens.add(title);
        }

        boolean changed = false;
        for (ItemHome section : supplementalSections) {
            if (section == null || section.getItemHomeContents() == null || section.getItemHomeContents().isEmpty()) continue;

            String id = normalizeSectionToken(section.getHomeId());
            String title = normalizeSectionToken(section.getHomeTitle());
            boolean duplicate = !TextUtils.isEmpty(id) && loadedTokens.contains(id)
                    || !TextUtils.isEmpty(title) && loadedTokens.contains(title);
            if (duplicate) continue;

            allHomeList.add(section);
            if (!TextUtils.isEmpty(id)) loadedTokens.add(id);
            if (!TextUtils.isEmpty(title)) loadedTokens.add(title);
            changed = true;
        }

        if (!changed) return;
        // During the pooled pass only the flag is set, and finishSupplementalHomeSectionsLoading
        // redraws once at the end.
        if (deferUiRefreshDuringSupplementalLoad) {
            pendingUiRefreshAfterSupplementalLoad = true;
            return;
        }
        refreshHomeContentUi(true);
    }

    /**
     * Full redraw after allHomeList changes: reorder, refilter with the current pill without
     * drawing, rebuild the pill row, then draw once. The order matters because displayData reads
     * homeList and the anchor pills follow allHomeList's order.
     */
    private void refreshHomeContentUi(boolean schedulePrefetch) {
        sortHomeSections(allHomeList);
        applyHomeFilter(activeCategoryFilter, false);
        buildHomeSectionAnchors();
        displayData();
        if (schedulePrefetch) {
            scheduleHomeImagePrefetch();
        }
    }

    /**
     * True when either the hero or the filtered list has something. An active filter that hides
     * every section, with no slides, counts as no content.
     */
    private boolean hasHomeContent() {
        return (sliderList != null && !sliderList.isEmpty()) || (homeList != null && !homeList.isEmpty());
    }

    /**
     * Appends to targetSections the non-empty source sections whose normalized id or title is not
     * in the target yet. applyHomePayload uses it so sections from the previous load, supplemental
     * ones included, survive a new payload that lacks them.
     */
    private void mergePreservedHomeSections(ArrayList<ItemHome> targetSections, ArrayList<ItemHome> sourceSections) {
        if (sourceSections == null || sourceSections.isEmpty()) return;

        HashSet<String> existingTokens = new HashSet<>();
        for (ItemHome itemHome : targetSections) {
            addHomeSectionTokens(existingTokens, itemHome);
        }

        for (ItemHome itemHome : sourceSections) {
            if (itemHome == null || itemHome.getItemHomeContents() == null || itemHome.getItemHomeContents().isEmpty()) continue;
            if (hasHomeSectionToken(existingTokens, itemHome)) continue;

            targetSections.add(itemHome);
            addHomeSectionTokens(existingTokens, itemHome);
        }
    }

    /**
     * Adds the section's normalized id and title to the set, skipping empty ones.
     */
    private void addHomeSectionTokens(HashSet<String> outTokens, ItemHome itemHome) {
        if (itemHome == null) return;
        String id = normalizeSectionToken(itemHome.getHomeId());
        String title = normalizeSectionToken(itemHome.getHomeTitle());
        if (!TextUtils.isEmpty(id)) outTokens.add(id);
        if (!TextUtils.isEmpty(title)) outTokens.add(title);
    }

    /**
     * True when the section's normalized id or title is already in the set.
     */
    private boolean hasHomeSectionToken(HashSet<String> tokens, ItemHome itemHome) {
        if (itemHome == null) return false;
        String id = normalizeSectionToken(itemHome.getHomeId());
        String title = normalizeSectionToken(itemHome.getHomeTitle());
        return !TextUtils.isEmpty(id) && tokens.contains(id)
                || !TextUtils.isEmpty(title) && tokens.contains(title);
    }

    /**
     * Parses a home payload into slides and sections. Only if parsing reaches the end does it
     * replace sliderList, allHomeList and homeList and redraw. It returns whether anything is now
     * shown. Empty text, a detached fragment, an empty array, no recognizable data object or a
     * JSONException all return false and leave the previous state as it was.
     */
    private boolean applyHomePayload(String payload) {
        if (TextUtils.isEmpty(payload) || !isAdded()) return false;

        ArrayList<ItemSlider> sliderSection = new ArrayList<>();
        ArrayList<ItemHome> parsedHomeSections = new ArrayList<>();

        try {
            String normalizedPayload = payload.trim();
            JSONObject rootObj;

            // The root may be an object, or an array whose first element is the object.
            if (normalizedPayload.startsWith("[")) {
                JSONArray rootArr = new JSONArray(normalizedPayload);
                if (rootArr.length() == 0) return false;
                rootObj = rootArr.optJSONObject(0);
                if (rootObj == null) return false;
            } else {
                rootObj = new JSONObject(normalizedPayload);
            }

            // The data object is looked up under VIDEO_STREAMING_APP as an object, then as an
            // array's first element. Failing both, the root itself is used if it has any known
            // home key.
            JSONObject homeData = rootObj.optJSONObject("VIDEO_STREAMING_APP");
            if (homeData == null) {
                JSONArray vidApp = rootObj.optJSONArray("VIDEO_STREAMING_APP");
                if (vidApp != null && vidApp.length() > 0) {
                    homeData = vidApp.optJSONObject(0);
                }
            }
            if (homeData == null && looksLikeHomePayload(rootObj)) {
                // The payload may already be unwrapped.
                homeData = rootObj;
            }
            if (homeData == null) {
                return false;
            }

            // Slides come from the first non-empty of slider, sliders or hero_slider. When the
            // data object is nested, the root is tried as a fallback.
            JSONArray sliderArray = firstAvailableArray(homeData, "slider", "sliders", "hero_slider");
            if ((sliderArray == null || sliderArray.length() == 0) && homeData != rootObj) {
                sliderArray = firstAvailableArray(rootObj, "slider", "sliders", "hero_slider");
            }
            if (sliderArray != null) {
                for (int i = 0; i < sliderArray.length(); i++) {
                    JSONObject sliderObj = sliderArray.optJSONObject(i);
                    if (sliderObj == null) continue;

                    ItemSlider itemSlider = new ItemSlider();
                    itemSlider.setId(sliderObj.optString("slider_post_id", ""));
                    itemSlider.setSliderTitle(resolveSliderTitle(sliderObj));
                    // The slide image is the first usable value across these keys, in this order.
                    // findFirstMediaValue skips placeholder URLs and unwraps JSON wrappers.
                    itemSlider.setSliderImage(findFirstMediaValue(sliderObj,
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
                            "banner_image",
                            "movie_banner",
                            "show_banner",
                            "video_image",
                            "movie_image",
                            "show_image",
                            "movie_image",
                            "movie_thumb",
                            "show_thumb",
                            "video_image_thumb"));
                    itemSlider.setSliderLogo(resolveSliderLogo(sliderObj));
                    itemSlider.setSliderType(sliderObj.optString("slider_type", ""));
                    itemSlider.setSliderDescription(resolveSliderDescription(sliderObj));
                    itemSlider.setSliderRating(resolveSliderRating(sliderObj));
                    itemSlider.setSliderYear(resolveSliderYear(sliderObj));
                    itemSlider.setSliderMeta(resolveSliderMeta(sliderObj, itemSlider.getSliderType(), itemSlider.getSliderYear()));
                    // A slide is premium only when video_access equals Paid, ignoring case.
                    itemSlider.setPremium("Paid".equalsIgnoreCase(sliderObj.optString("video_access")));
                    sliderSection.add(itemSlider);
                }
            }

            // Built-in rows get id -1, so they receive no anchor pill and their id is not counted
            // when deciding which catalog sections are missing. Their fallback display orders are
            // 0, 10 and 20.
            JSONArray recentWatchedArr = homeData.optJSONArray("recently_watched");
            if (recentWatchedArr != null && recentWatchedArr.length() > 0) {
                ItemHome item = new ItemHome();
                item.setHomeId("-1");
                item.setHomeTitle(getString(R.string.home_recently_watched));
                item.setHomeType("Recent");
                // The recent row's order may be given on the data object under these extra keys;
                // otherwise it is 0.
                item.setDisplayOrder(parseDisplayOrder(homeData, 0, "recently_watched_order", "recently_watched_position", "recent_order"));
                ArrayList<ItemHomeContent> contentList = new ArrayList<>();

                for (int j = 0; j < recentWatchedArr.length(); j++) {
                    JSONObject obj = recentWatchedArr.optJSONObject(j);
                    if (obj == null) continue;

                    ItemHomeContent itemContent = new ItemHomeContent();
                    itemContent.setVideoId(obj.optString("video_id", ""));
                    itemContent.setVideoImage(resolveRecentBannerImage(obj));
                    itemContent.setVideoType(normalizeVideoType(obj.optString("video_type", "")));
                    itemContent.setHomeType("Recent");
                    itemContent.setCardStyle("banner");
                    itemContent.setVideoTitle(resolveRecentTitle(obj));
                    itemContent.setVideoLogo(resolveRecentLogo(obj));
                    itemContent.setVideoBadge(resolveRecentBadge(obj));
                    itemContent.setVideoMeta(resolveRecentMeta(obj));
                    itemContent.setSeasonId(obj.optString("season_id", ""));
                    itemContent.setEpisodeId(obj.optString("episode_id", ""));
                    itemContent.setPremium("Paid".equalsIgnoreCase(obj.optString("video_access")));
                    // The progress shown is the larger of the server's value and the percent
                    // myApplication holds for the same playback key.
                    itemContent.setWatchProgress(Math.max(resolveRecentProgress(obj), myApplication.getPlaybackProgressPercent(buildRecentPlaybackKey(itemContent))));
                    contentList.add(itemContent);
                }

                item.setItemHomeContents(contentList);
                if (!contentList.isEmpty()) {
                    parsedHomeSections.add(item);
                }
            }

            // Upcoming rows read fixed movie_ and show_ keys directly and always use poster cards.
            JSONArray upcomingMoviesArr = homeData.optJSONArray("upcoming_movies");
            if (upcomingMoviesArr != null && upcomingMoviesArr.length() > 0) {
                ItemHome item = new ItemHome();
                item.setHomeId("-1");
                item.setHomeTitle(getString(R.string.home_upcoming_movie));
                item.setHomeType("Movie");
                item.setDisplayOrder(parseDisplayOrder(homeData, 10, "upcoming_movies_order", "upcoming_movies_position", "upcoming_movie_order"));
                ArrayList<ItemHomeContent> contentList = new ArrayList<>();

                for (int j = 0; j < upcomingMoviesArr.length(); j++) {
                    JSONObject obj = upcomingMoviesArr.optJSONObject(j);
                    if (obj == null) continue;

                    ItemHomeContent itemContent = new ItemHomeContent();
                    itemContent.setVideoId(obj.optString("movie_id", ""));
                    itemContent.setVideoTitle(obj.optString("movie_title", ""));
                    itemContent.setVideoImage(obj.optString("movie_poster", ""));
                    itemContent.setVideoLogo(resolveHomeLogo(obj, "Movie"));
                    itemContent.setVideoType("Movie");
                    itemContent.setHomeType("Movie");
                    itemContent.setCardStyle("poster");
                    itemContent.setPremium("Paid".equalsIgnoreCase(obj.optString("movie_access")));
                    contentList.add(itemContent);
                }

                item.setItemHomeContents(contentList);
                if (!contentList.isEmpty()) {
                    parsedHomeSections.add(item);
                }
            }

            JSONArray upcomingSeriesArr = homeData.optJSONArray("upcoming_series");
            if (upcomingSeriesArr != null && upcomingSeriesArr.length() > 0) {
                ItemHome item = new ItemHome();
                item.setHomeId("-1");
                item.setHomeTitle(getString(R.string.home_upcoming_show));
                item.setHomeType("Shows");
                item.setDisplayOrder(parseDisplayOrder(homeData, 20, "upcoming_series_order", "upcoming_series_position", "upcoming_show_order"));
                ArrayList<ItemHomeContent> contentList = new ArrayList<>();

                for (int j = 0; j < upcomingSeriesArr.length(); j++) {
                    JSONObject obj = upcomingSeriesArr.optJSONObject(j);
                    if (obj == null) continue;

                    ItemHomeContent itemContent = new ItemHomeContent();
                    itemContent.setVideoId(obj.optString("show_id", ""));
                    itemContent.setVideoTitle(obj.optString("show_title", ""));
                    itemContent.setVideoImage(obj.optString("show_poster", ""));
                    itemContent.setVideoLogo(resolveHomeLogo(obj, "Shows"));
                    itemContent.setVideoType("Shows");
                    itemContent.setHomeType("Shows");
                    itemContent.setCardStyle("poster");
                    itemContent.setPremium("Paid".equalsIgnoreCase(obj.optString("show_access")));
                    contentList.add(itemContent);
                }

                item.setItemHomeContents(contentList);
                if (!contentList.isEmpty()) {
                    parsedHomeSections.add(item);
                }
            }

            // Custom sections are gathered from several keys, first in the data object and then at
            // the root. They are deduplicated by fingerprint, keeping the richer copy.
            ArrayList<JSONObject> customSections = new ArrayList<>();
            appendHomeSectionCandidates(
                    customSections,
                    homeData,
                    "home_page_sections",
                    "inicio_page_sections",
                    "page_sections",
                    "page_section",
                    "home_sections",
                    "custom_sections",
                    "sections");
            if (homeData != rootObj) {
                appendHomeSectionCandidates(
                        customSections,
                        rootObj,
                        "home_page_sections",
                        "inicio_page_sections",
                        "page_sections",
                        "page_section",
                        "home_sections",
                        "custom_sections",
                        "sections");
            }

            if (!customSections.isEmpty()) {

                for (int sectionIndex = 0; sectionIndex < customSections.size(); sectionIndex++) {
                    JSONObject sectionObj = customSections.get(sectionIndex);
                    if (sectionObj == null) continue;

                    ItemHome itemHome = new ItemHome();
                    String homeTitle = getFirstAvailable(sectionObj, "home_title", "section_title", "title", "name");
                    itemHome.setHomeId(resolveHomeSectionId(sectionObj, sectionIndex, homeTitle));
                    itemHome.setHomeTitle(homeTitle);
                    // The section type falls back to Movie when neither an explicit nor an
                    // inferable type exists. Items then default to the section's type.
                    itemHome.setHomeType(resolveBestVideoType(
                            sectionObj,
                            getFirstAvailable(sectionObj, "home_type", "section_type", "content_type", "video_type"),
                            "Movie"
                    ));
                    // A section without its own order falls back to index + 100.
                    itemHome.setDisplayOrder(parseDisplayOrder(sectionObj, sectionIndex + 100));
                    String sectionCardStyle = resolveCardStyle(sectionObj, "poster");
                    JSONArray homeContentArray = extractHomeSectionContentArray(sectionObj);
                    ArrayList<ItemHomeContent> itemHomeContentList = new ArrayList<>();

                    if (homeContentArray != null) {
                        for (int j = 0; j < homeContentArray.length(); j++) {
                            JSONObject contentObj = homeContentArray.optJSONObject(j);
                            if (contentObj == null) continue;

                            ItemHomeContent itemHomeContent = new ItemHomeContent();

                            String videoType = resolveBestVideoType(contentObj, getFirstAvailable(contentObj, "video_type", "home_type", "content_type", "show_type"), itemHome.getHomeType());
                            // Unlike the supplemental parse, items here are kept even without an
                            // id and whatever type they resolve to.
                            itemHomeContent.setVideoId(getFirstAvailable(contentObj, "video_id", "movie_id", "show_id", "sport_id", "tv_id", "id"));
                            itemHomeContent.setVideoTitle(getFirstAvailable(contentObj, "video_title", "movie_title", "show_title", "sport_title", "tv_title", "title", "name"));
                            String contentCardStyle = resolveCardStyle(contentObj, sectionCardStyle);
                            itemHomeContent.setCardStyle(contentCardStyle);
                            itemHomeContent.setVideoImage(resolveHomeSectionImage(contentObj, videoType, contentCardStyle));
                            itemHomeContent.setVideoLogo(resolveHomeLogo(contentObj, videoType));
                            itemHomeContent.setVideoType(videoType);
                            itemHomeContent.setHomeType(videoType);
                            itemHomeContent.setVideoBadge(resolveHomeSectionBadge(contentObj, sectionObj, videoType));
                            itemHomeContent.setVideoMeta(resolveHomeSectionMeta(contentObj, videoType));

                            String access = getFirstAvailable(contentObj, "video_access", "movie_access", "show_access", "series_access", "sport_access", "tv_access");
                            itemHomeContent.setPremium("Paid".equalsIgnoreCase(access));
                            itemHomeContentList.add(itemHomeContent);
                        }
                    }

                    itemHome.setItemHomeContents(itemHomeContentList);
                    if (!itemHomeContentList.isEmpty()) {
                        parsedHomeSections.add(itemHome);
                    }
                }
            }

            // Sections from the previous allHomeList that the new payload lacks are carried over
            // before sorting.
            mergePreservedHomeSections(parsedHomeSections, allHomeList);
            sortHomeSections(parsedHomeSections);

            // The slides are being replaced, so the hydration keys are reset; the new ItemSlider
            // objects have not been completed yet.
            pendingSliderHydrationKeys.clear();
            loadedSliderHydrationKeys.clear();
            sliderList.clear();
            sliderList.addAll(sliderSection);
            allHomeList.clear();
            allHomeList.addAll(parsedHomeSections);
            homeList.clear();
            // homeList starts as every section. The active pill's filter applies again on the next
            // pill click or refreshHomeContentUi call.
            homeList.addAll(parsedHomeSections);
            buildHomeSectionAnchors();
            displayData();
            scheduleHomeImagePrefetch();
            // hasHomeContent checks the new lists, so a payload that parses but contains nothing
            // returns false.
            return hasHomeContent();

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The hero is 86% of the screen height. The fade range is that height less 110dp, with a floor
     * of 240dp. On a 2000px screen at density 3, the hero is 1720px and the range is max(1720 -
     * 330, 720) = 1390px. The pager and its container get the height only when it differs.
     */
    private void applyHeroSliderHeight() {
        if (!isAdded() || viewPager == null) return;

        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int heroHeight = Math.round(screenHeight * 0.86f);
        heroFadeRangePx = Math.max(heroHeight - dp(110), dp(240));

        ViewGroup.LayoutParams pagerParams = viewPager.getLayoutParams();
        if (pagerParams != null && pagerParams.height != heroHeight) {
            pagerParams.height = heroHeight;
            viewPager.setLayoutParams(pagerParams);
        }

        ViewGroup.LayoutParams rootParams = lytSlider.getLayoutParams();
        if (rootParams != null && rootParams.height != heroHeight) {
            rootParams.height = heroHeight;
            lytSlider.setLayoutParams(rootParams);
        }
    }

    /**
     * Strips tags and collapses whitespace. Text over 150 characters keeps its first 147, trimmed,
     * plus ..., so a 200-character synopsis becomes at most 150 characters.
     */
    private String resolveSliderDescription(JSONObject sliderObj) {
        String direct = sanitizeSynopsis(getFirstAvailable(sliderObj, "slider_description", "slider_desc", "description"));
        if (direct.length() > 150) direct = direct.substring(0, 147).trim() + "...";
        return direct;
    }

    /**
     * The title comes from the first filled of these keys, or is empty.
     */
    private String resolveSliderTitle(JSONObject sliderObj) {
        return getFirstAvailable(
                sliderObj,
                "slider_title",
                "post_title",
                "video_title",
                "movie_title",
                "show_title",
                "series_title",
                "sport_title",
                "tv_title",
                "title",
                "name"
        );
    }

    /**
     * Keeps only letters, digits and plus signs, upper-cased, and puts an A before a bare one- or
     * two-digit number. So 16 becomes A16, pg-13 becomes PG13 and 18+ stays 18+. A missing value
     * gives the default rating string.
     */
    private String resolveSliderRating(JSONObject sliderObj) {
        String rating = getFirstAvailable(
                sliderObj,
                "slider_rating",
                "content_rating",
                "certification",
                "age_rating"
        );
        if (TextUtils.isEmpty(rating)) return getString(R.string.home_rating_default);
        String normalized = rating.replaceAll("[^0-9A-Za-z+]", "").toUpperCase();
        if (normalized.matches("\\d{1,2}")) {
            return "A" + normalized;
        }
        return normalized;
    }

    /**
     * Only the year is kept from the first filled date-like key.
     */
    private String resolveSliderYear(JSONObject sliderObj) {
        return extractYear(getFirstAvailable(
                sliderObj,
                "slider_year",
                "year",
                "release_year",
                "release_date",
                "date",
                "first_air_date"
        ));
    }

    /**
     * Picks the hero's secondary text in priority order: a season count, then a duration, then an
     * explicit meta or year, then a label for the normalized type, then the default meta string.
     * Three seasons give the plural season string with 3. An explicit meta that contains the
     * slide's year returns the default string, which bindHeroContent hides when a year is shown.
     */
    private String resolveSliderMeta(JSONObject sliderObj, String sliderType, String sliderYear) {
        int seasonCount = parsePositiveInt(getFirstAvailable(
                sliderObj,
                "total_seasons",
                "season_count",
                "seasons",
                "number_of_seasons",
                "total_season"
        ));
        if (seasonCount > 0) {
            return seasonCount == 1
                    ? getString(R.string.home_season_single, seasonCount)
                    : getString(R.string.home_season_plural, seasonCount);
        }

        String duration = getFirstAvailable(sliderObj, "movie_duration", "duration", "runtime");
        if (!TextUtils.isEmpty(duration)) return duration;

        String explicitMeta = getFirstAvailable(sliderObj, "slider_meta", "slider_year", "year", "release_year");
        if (!TextUtils.isEmpty(explicitMeta)) {
            return !TextUtils.isEmpty(sliderYear) && explicitMeta.contains(sliderYear)
                    ? getString(R.string.home_meta_default)
                    : explicitMeta;
        }

        String normalizedType = normalizeVideoType(sliderType);
        if ("Shows".equals(normalizedType)) return getString(R.string.menu_tv_show);
        if ("Movie".equals(normalizedType)) return getString(R.string.menu_movie);
        if ("Sports".equals(normalizedType)) return getString(R.string.menu_sport);
        if ("LiveTV".equals(normalizedType)) return getString(R.string.menu_tv);
        return getString(R.string.home_meta_default);
    }

    /**
     * The logo is the first usable value among these keys, in order.
     */
    private String resolveSliderLogo(JSONObject sliderObj) {
        return findFirstMediaValue(
                sliderObj,
                "tmdb_logo_url",
                "logo_url",
                "video_logo",
                "movie_logo",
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
                "show_logo_path",
                "series_logo_path",
                "serie_logo_path",
                "show_logo_image",
                "series_logo_image",
                "serie_logo_image",
                "title_logo",
                "title_logo_url",
                "sport_logo",
                "tv_logo",
                "tmdb_logo",
                "tmdb_logo_url",
                "tmdb_logo_path",
                "logo",
                "logo_url",
                "logo_path",
                "logo_image"
        );
    }

    /**
     * Returns the first key present whose value yields a usable media string, or empty. Keys
     * absent from the object are skipped without a lookup.
     */
    private String findFirstMediaValue(JSONObject source, String... keys) {
        if (source == null) return "";
        for (String key : keys) {
            if (TextUtils.isEmpty(key) || !source.has(key)) continue;
            String candidate = extractMediaCandidate(source.opt(key), 0);
            if (!TextUtils.isEmpty(candidate)) {
                return candidate;
            }
        }
        return "";
    }

    /**
     * Digs a media string out of a value that may be text, JSON held in text, an object or an
     * array, and gives up beyond depth 4. For {"logo": {"url": "a.png"}} it returns a.png. A
     * number or boolean yields empty.
     */
    private String extractMediaCandidate(Object value, int depth) {
        if (value == null || depth > 4) return "";

        if (value instanceof String) {
            String candidate = ((String) value).trim();
            if (candidate.isEmpty() || "null".equalsIgnoreCase(candidate)) return "";
            // Text that starts with { or [ is parsed and searched. If it is not valid JSON, the
            // text itself is tested as a candidate.
            if (candidate.startsWith("{")) {
                try {
                    return extractMediaCandidate(new JSONObject(candidate), depth + 1);
                } catch (Exception ignored) {
                }
            }
            if (candidate.startsWith("[")) {
                try {
                    return extractMediaCandidate(new JSONArray(candidate), depth + 1);
                } catch (Exception ignored) {
                }
            }
            return isInvalidImageCandidate(candidate) ? "" : candidate;
        }

        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            String[] nestedKeys = {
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
            // Known keys are tried first. Only if none of them yields a value are all keys
            // searched, in iteration order.
            for (String key : nestedKeys) {
                if (!object.has(key)) continue;
                String nested = extractMediaCandidate(object.opt(key), depth + 1);
                if (!TextUtils.isEmpty(nested)) return nested;
            }
            Iterator<String> keysIterator = object.keys();
            while (keysIterator.hasNext()) {
                String key = keysIterator.next();
                String nested = extractMediaCandidate(object.opt(key), depth + 1);
                if (!TextUtils.isEmpty(nested)) return nested;
            }
            return "";
        }

        // For an array, the first element that yields a value wins.
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                String nested = extractMediaCandidate(array.opt(i), depth + 1);
                if (!TextUtils.isEmpty(nested)) return nested;
            }
        }

        return "";
    }

    /**
     * Treats empty text, the word null, and URLs containing common placeholder or not-found
     * markers as no image, so the lookup moves on to the next key.
     */
    private boolean isInvalidImageCandidate(String value) {
        if (TextUtils.isEmpty(value)) return true;
        String normalized = value.trim().toLowerCase(Locale.US);
        if (normalized.isEmpty() || "null".equals(normalized)) return true;
        return normalized.contains("placeholder.png")
                || normalized.contains("/placeholder")
                || normalized.contains("noimage")
                || normalized.contains("no-image")
                || normalized.contains("image-not-found")
                || normalized.contains("notfound")
                || normalized.contains("default-poster")
                || normalized.contains("default_image");
    }

    /**
     * Returns the first four-digit run starting with 19 or 20, anywhere in the text. 2019-05-01
     * gives 2019, Released 1998 gives 1998, and 1899 gives empty.
     */
    private String extractYear(String raw) {
        if (TextUtils.isEmpty(raw)) return "";
        Matcher matcher = Pattern.compile("(19|20)\\d{2}").matcher(raw);
        if (matcher.find()) {
            return matcher.group();
        }
        return "";
    }

    /**
     * Takes the first run of digits and is never negative. "S03" gives 3, "1500" gives
     * 1500, "-4" gives 4, and text with no digits gives 0.
     */
    private int parsePositiveInt(String raw) {
        // A digit run too long for an int, such as 99999999999, makes parseInt throw, and the
        // result is 0.
        if (TextUtils.isEmpty(raw)) return 0;
        Matcher matcher = Pattern.compile("(\\d+)").matcher(raw);
        if (!matcher.find()) return 0;
        try {
            return Math.max(Integer.parseInt(matcher.group(1)), 0);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Binds both areas from the current lists. The previous pager index is clamped to the new
     * slide count, so the page is kept when possible. Listeners are cleared before one is added,
     * so only one page listener ever exists. The empty state shows only when both lists are empty
     * and no supplemental pass is running, and the auto-advance timer restarts on every call.
     */
    private void displayData() {
        int preservedSliderIndex = viewPager != null ? viewPager.getCurrentItem() : 0;

        if (!sliderList.isEmpty()) {
            lytSlider.setVisibility(View.VISIBLE);
            // A change in slide count needs a new adapter. Otherwise notifying the existing one is
            // enough, reattaching it if the pager lost it.
            if (sliderAdapter == null || boundSliderCount != sliderList.size()) {
                sliderAdapter = new SliderAdapter(requireActivity(), sliderList);
                viewPager.setAdapter(sliderAdapter);
                boundSliderCount = sliderList.size();
            } else {
                sliderAdapter.notifyDataSetChanged();
                if (viewPager.getAdapter() != sliderAdapter) {
                    viewPager.setAdapter(sliderAdapter);
                }
            }
            // With 4 slides and a stored index of 7, the index is clamped to 3.
            int safeSliderIndex = Math.max(0, Math.min(preservedSliderIndex, sliderList.size() - 1));
            // At most six dots are drawn, however many slides there are.
            setupSliderIndicators(Math.min(6, sliderList.size()));
            updateSliderIndicator(safeSliderIndex, false);
            bindHeroContent(safeSliderIndex);
            viewPager.clearOnPageChangeListeners();
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    updateSliderIndicator(position, true);
                    bindHeroContent(position);
                }
            });
            // The page is moved without animation, and only when it differs from the target.
            if (viewPager.getCurrentItem() != safeSliderIndex) {
                viewPager.setCurrentItem(safeSliderIndex, false);
            }
            // Requests missing details for the visible slide and for the next one.
            hydrateMissingSliderContent();
        } else {
            lytSlider.setVisibility(View.GONE);
            llSliderIndicator.removeAllViews();
            indicatorViews.clear();
            boundSliderCount = -1;
        }

        if (!homeList.isEmpty()) {
            rvHome.setVisibility(View.VISIBLE);
            // The click listener is set once, together with the adapter. It reads homeList at
            // click time, so positions refer to the filtered list, and it opens
            // HomeContentMoreFragment with the section's id and type.
            if (homeAdapter == null) {
                homeAdapter = new HomeAdapter(getActivity(), homeList);
                rvHome.setAdapter(homeAdapter);
                homeAdapter.setOnItemClickListener(position -> {
                    ItemHome clickedHome = homeList.get(position);
                    Bundle bundle = new Bundle();
                    bundle.putString("Id", clickedHome.getHomeId());
                    bundle.putString("Type", clickedHome.getHomeType());
                    HomeContentMoreFragment moreFragment = new HomeContentMoreFragment();
                    moreFragment.setArguments(bundle);
                    changeFragment(moreFragment, clickedHome.getHomeTitle());
                });
            } else {
                if (rvHome.getAdapter() != homeAdapter) {
                    rvHome.setAdapter(homeAdapter);
                }
                homeAdapter.notifyDataSetChanged();
            }
        } else {
            rvHome.setVisibility(View.GONE);
        }

        if (sliderList.isEmpty() && homeList.isEmpty() && !supplementalHomeSectionsLoading) {
            nestedScrollView.setVisibility(View.GONE);
            lyt_not_found.setVisibility(View.VISIBLE);
        } else {
            nestedScrollView.setVisibility(View.VISIBLE);
            lyt_not_found.setVisibility(View.GONE);
        }
        startAutoSlide();
    }

    /**
     * Finds the first section in homeList whose raw id equals the pill value and scrolls to it in
     * a posted task. An unknown id does nothing.
     */
    private void scrollToHomeSection(String sectionId) {
        if (TextUtils.isEmpty(sectionId) || rvHome == null || nestedScrollView == null) return;

        int position = -1;
        for (int i = 0; i < homeList.size(); i++) {
            ItemHome itemHome = homeList.get(i);
            if (itemHome != null && sectionId.equals(itemHome.getHomeId())) {
                position = i;
                break;
            }
        }
        if (position < 0) return;

        int finalPosition = position;
        rvHome.post(() -> scrollToHomeSectionPosition(finalPosition, 0));
    }

    /**
     * Scrolls the outer NestedScrollView so the section's top sits 10dp below the top bar. If the
     * row has no view holder yet, it asks the list to scroll there and retries in a posted task,
     * up to three times, then gives up.
     */
    private void scrollToHomeSectionPosition(int position, int attempt) {
        if (!isAdded() || rvHome == null || nestedScrollView == null) return;
        RecyclerView.ViewHolder viewHolder = rvHome.findViewHolderForAdapterPosition(position);
        if (viewHolder == null && attempt < 3) {
            rvHome.scrollToPosition(position);
            rvHome.post(() -> scrollToHomeSectionPosition(position, attempt + 1));
            return;
        }
        if (viewHolder == null) return;

        int navHeight = topNavigation != null && topNavigation.getRootView() != null
                ? topNavigation.getRootView().getHeight()
                : 0;
        // The row's offset in the scroll content is the list's top plus the row's top inside the
        // list. A negative target is clamped to 0.
        int targetY = rvHome.getTop() + viewHolder.itemView.getTop() - navHeight - dp(10);
        nestedScrollView.smoothScrollTo(0, Math.max(0, targetY));
    }

    /**
     * Ordering is left to HomeAdapter.sortSectionsForDisplay.
     */
    private void sortHomeSections(ArrayList<ItemHome> sections) {
        HomeAdapter.sortSectionsForDisplay(sections);
    }

    /**
     * The pills are the configured filters followed by one "page_section" pill per titled section
     * with content, whose value is the section id; that type filters no section out. Built-in
     * rows with id "-1" get no pill. The active filter is kept when a pill with the same type and
     * value still exists; otherwise the first pill becomes active.
     */
    private void buildHomeSectionAnchors() {
        categoryFilters.clear();
        categoryFilters.addAll(configuredCategoryFilters);
        for (ItemHome itemHome : allHomeList) {
            if (itemHome == null || itemHome.getItemHomeContents() == null || itemHome.getItemHomeContents().isEmpty()) continue;
            if ("-1".equals(itemHome.getHomeId()) || TextUtils.isEmpty(itemHome.getHomeTitle())) continue;
            categoryFilters.add(new CatalogSubmenuItem(
                    itemHome.getHomeTitle(),
                    "page_section",
                    itemHome.getHomeId()
            ));
        }
        // The active pill is matched by trimmed type and value, because anchor pills are rebuilt
        // as new objects on every call. When a match exists, the existing active filter object is
        // kept as it is.
        if (activeCategoryFilter != null) {
            String activeType = safeValue(activeCategoryFilter.getType());
            String activeValue = safeValue(activeCategoryFilter.getValue());
            for (CatalogSubmenuItem item : categoryFilters) {
                if (item == null) continue;
                if (!activeType.equals(safeValue(item.getType()))) continue;
                if (!activeValue.equals(safeValue(item.getValue()))) continue;
                populateCategoryFilters();
                return;
            }
        }
        activeCategoryFilter = categoryFilters.isEmpty() ? null : categoryFilters.get(0);
        populateCategoryFilters();
    }

    /**
     * Prefetches a few images shortly after content appears. Hero images come from the first
     * slides, up to the loader's limit for 2. Card images are the first two item images from each
     * of the first three sections that have an item list, capped by the loader's limit for 6.
     * Nothing happens when detached or when ImageLoader reports that prefetching is not allowed
     * now.
     */
    private void prefetchHeroAndSectionImages() {
        if (!isAdded() || !ImageLoader.canPrefetchNow()) return;

        ArrayList<String> heroImages = new ArrayList<>();
        int maxHero = Math.min(ImageLoader.getSafePrefetchLimit(2), sliderList.size());
        for (int i = 0; i < maxHero; i++) {
            ItemSlider itemSlider = sliderList.get(i);
            if (itemSlider != null && !TextUtils.isEmpty(itemSlider.getSliderImage())) {
                heroImages.add(itemSlider.getSliderImage());
            }
        }
        ImageLoader.prefetchAllBanners(heroImages, maxHero);

        ArrayList<String> cardImages = new ArrayList<>();
        int maxCardRows = 0;
        for (ItemHome itemHome : homeList) {
            if (itemHome == null || itemHome.getItemHomeContents() == null) continue;
            int maxRowContent = Math.min(2, itemHome.getItemHomeContents().size());
            for (int i = 0; i < maxRowContent; i++) {
                ItemHomeContent content = itemHome.getItemHomeContents().get(i);
                if (content != null && !TextUtils.isEmpty(content.getVideoImage())) {
                    cardImages.add(content.getVideoImage());
                }
            }
            maxCardRows++;
            if (maxCardRows >= 3) break;
        }
        ImageLoader.prefetchAll(cardImages, ImageLoader.getSafePrefetchLimit(6));
    }

    /**
     * Runs the prefetch 350 ms later on the scroll view's queue, after the first binding. Nothing
     * is scheduled when there is no scroll view.
     */
    private void scheduleHomeImagePrefetch() {
        if (nestedScrollView == null) return;
        nestedScrollView.postDelayed(this::prefetchHeroAndSectionImages, 350L);
    }

    /**
     * Recreates the dots. Each one is a square of home_indicator_size with side margins equal to
     * that size, and starts inactive at alpha 0.72.
     */
    private void setupSliderIndicators(int count) {
        llSliderIndicator.removeAllViews();
        indicatorViews.clear();
        if (count <= 0) return;

        for (int i = 0; i < count; i++) {
            View indicator = new View(requireContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) getResources().getDimension(R.dimen.home_indicator_size),
                    (int) getResources().getDimension(R.dimen.home_indicator_size));
            int margin = Math.round(getResources().getDimension(R.dimen.home_indicator_size));
            params.setMargins(margin, 0, margin, 0);
            indicator.setLayoutParams(params);
            indicator.setBackgroundResource(R.drawable.bg_home_indicator_inactive);
            indicator.setAlpha(0.72f);
            llSliderIndicator.addView(indicator);
            indicatorViews.add(indicator);
        }
    }

    /**
     * Marks the dot for a slide: with 8 slides and 6 dots, slide 7 lights dot 1. The active dot
     * gets full alpha and scale 1, the others 0.72 and 0.88, animated over 180 ms on page changes
     * and set at once when binding.
     */
    private void updateSliderIndicator(int activeIndex, boolean animate) {
        if (indicatorViews.isEmpty()) return;

        int safeIndex = activeIndex % indicatorViews.size();
        for (int i = 0; i < indicatorViews.size(); i++) {
            View indicator = indicatorViews.get(i);
            boolean active = i == safeIndex;
            indicator.setBackgroundResource(active ? R.drawable.bg_home_indicator_active : R.drawable.bg_home_indicator_inactive);
            float targetAlpha = active ? 1f : 0.72f;
            float targetScale = active ? 1f : 0.88f;
            if (animate) {
                indicator.animate()
                        .alpha(targetAlpha)
                        .scaleX(targetScale)
                        .scaleY(targetScale)
                        .setDuration(180)
                        .start();
            } else {
                indicator.setAlpha(targetAlpha);
                indicator.setScaleX(targetScale);
                indicator.setScaleY(targetScale);
            }
        }
    }

    /**
     * Fills the hero text for a slide, clamping the position to the list. The rating falls back to
     * the default string, and the year view hides when the year is empty.
     */
    private void bindHeroContent(int position) {
        if (sliderList.isEmpty() || tvHeroTitle == null) return;

        int safePosition = Math.max(0, Math.min(position, sliderList.size() - 1));
        ItemSlider itemSlider = sliderList.get(safePosition);

        LogoViewBinder.bind(ivHeroLogo, tvHeroTitle, itemSlider.getSliderLogo(), itemSlider.getSliderTitle(), false);

        String rating = itemSlider.getSliderRating();
        tvHeroRating.setText(TextUtils.isEmpty(rating) ? getString(R.string.home_rating_default) : rating);

        String year = itemSlider.getSliderYear();
        tvHeroYear.setText(year);
        tvHeroYear.setVisibility(TextUtils.isEmpty(year) ? View.GONE : View.VISIBLE);

        // The year is not repeated in the meta line. A meta equal to the year is dropped, and
        // Drama 2021 Action with year 2021 becomes Drama Action.
        String meta = itemSlider.getSliderMeta();
        if (!TextUtils.isEmpty(year) && year.equals(meta)) {
            meta = "";
        } else if (!TextUtils.isEmpty(year) && !TextUtils.isEmpty(meta) && meta.contains(year)) {
            meta = meta.replace(year, "").replaceAll("\\s{2,}", " ").trim();
        }
        // The default meta string is hidden when a year is already shown.
        if (getString(R.string.home_meta_default).equals(meta) && !TextUtils.isEmpty(year)) {
            meta = "";
        }
        tvHeroMeta.setText(meta);
        tvHeroMeta.setVisibility(TextUtils.isEmpty(meta) ? View.GONE : View.VISIBLE);

        String description = sanitizeSynopsis(itemSlider.getSliderDescription());
        boolean hasLogo = !TextUtils.isEmpty(safeValue(itemSlider.getSliderLogo()));
        // With no description, the view is made INVISIBLE so it keeps its space, and details are
        // requested. A slide that has text but no logo also requests details to get the logo.
        // Requests are keyed, so repeated binds do not repeat them.
        if (TextUtils.isEmpty(description)) {
            tvHeroDescription.setText("");
            tvHeroDescription.setVisibility(View.INVISIBLE);
            requestSliderHydration(itemSlider);
        } else {
            tvHeroDescription.setVisibility(View.VISIBLE);
            tvHeroDescription.setText(description);
            if (!hasLogo) {
                requestSliderHydration(itemSlider);
            }
        }
    }

    /**
     * Covers the current slide and the next one, wrapping to 0 after the last, so the details for
     * the next page are asked for before it appears.
     */
    private void hydrateMissingSliderContent() {
        if (sliderList.isEmpty()) return;

        int currentIndex = 0;
        if (viewPager != null) {
            currentIndex = Math.max(0, Math.min(viewPager.getCurrentItem(), sliderList.size() - 1));
        }
        hydrateSliderIfMissing(currentIndex);
        if (sliderList.size() > 1) {
            hydrateSliderIfMissing((currentIndex + 1) % sliderList.size());
        }
    }

    /**
     * Requests details when the slide lacks a description after tag stripping, or lacks a logo.
     */
    private void hydrateSliderIfMissing(int index) {
        if (index < 0 || index >= sliderList.size()) return;
        ItemSlider itemSlider = sliderList.get(index);
        if (itemSlider == null) return;
        boolean missingDescription = TextUtils.isEmpty(sanitizeSynopsis(itemSlider.getSliderDescription()));
        boolean missingLogo = TextUtils.isEmpty(safeValue(itemSlider.getSliderLogo()));
        if (missingDescription || missingLogo) {
            requestSliderHydration(itemSlider);
        }
    }

    /**
     * Completes a slide's description, rating, year, meta and logo from its details endpoint. The
     * key is the normalized type and the id, for example Shows_42. A cached payload without a
     * status key is applied at most once per key. Otherwise one request per key runs at a time,
     * and a successful reply marks the key loaded even if it carried nothing usable.
     */
    private void requestSliderHydration(ItemSlider itemSlider) {
        if (itemSlider == null) return;

        String sliderType = normalizeVideoType(itemSlider.getSliderType());
        String sliderId = safeValue(itemSlider.getId());
        // Slides with no id cannot be looked up and are left as they are.
        if (TextUtils.isEmpty(sliderId)) return;

        String hydrationKey = sliderType + "_" + sliderId;
        JSONObject cachedPayload = AppStartupWarmup.getCachedSliderPayload(hydrationKey);
        if (cachedPayload != null && !cachedPayload.has("status")) {
            // Already applied; rebinding would call back into this method without end
            if (loadedSliderHydrationKeys.contains(hydrationKey)) return;
            applySliderHydrationFromDetails(itemSlider, sliderType, cachedPayload);
            loadedSliderHydrationKeys.add(hydrationKey);
            if (isAdded() && viewPager != null && !sliderList.isEmpty()) {
                int visibleIndex = Math.max(0, Math.min(viewPager.getCurrentItem(), sliderList.size() - 1));
                ItemSlider visibleSlider = sliderList.get(visibleIndex);
                if (safeValue(visibleSlider.getId()).equals(sliderId)
                        && normalizeVideoType(visibleSlider.getSliderType()).equals(sliderType)) {
                    bindHeroContent(visibleIndex);
                }
            }
            return;
        }

        if (pendingSliderHydrationKeys.contains(hydrationKey) || loadedSliderHydrationKeys.contains(hydrationKey)) return;
        pendingSliderHydrationKeys.add(hydrationKey);

        String url;
        String idParam;
        // Unknown or empty types have already been normalized to Movie, so they use the movie
        // endpoint.
        switch (sliderType) {
            case "Shows":
                url = Constant.SHOW_DETAILS_URL;
                idParam = "show_id";
                break;
            case "LiveTV":
                url = Constant.TV_DETAILS_URL;
                idParam = "tv_id";
                break;
            case "Sports":
                url = Constant.SPORT_DETAILS_URL;
                idParam = "sport_id";
                break;
            case "Movie":
            default:
                url = Constant.MOVIE_DETAILS_URL;
                idParam = "movie_id";
                break;
        }

        AsyncHttpClient client = HttpClientProvider.newClient();
        RequestParams params = new RequestParams();
        API api = new API();
        JsonObject json = (JsonObject) new Gson().toJsonTree(api);
        json.addProperty(idParam, sliderId);
        json.addProperty("user_id", myApplication.getIsLogin() ? myApplication.getUserId_2() : "");
        params.put("data", API.toBase64(json.toString()));

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The key is marked loaded before parsing, so a reply that fails to parse or
                // carries a status key is not requested again until the keys are cleared.
                pendingSliderHydrationKeys.remove(hydrationKey);
                loadedSliderHydrationKeys.add(hydrationKey);
                if (responseBody == null || !isAdded() || getContext() == null) return;
                try {
                    JSONObject root = new JSONObject(new String(responseBody));
                    JSONObject details = extractPayloadObject(root);
                    if (details == null || details.has("status")) return;
                    // Usable details are cached under the key, so later binds and rebuilt views
                    // apply them without a request.
                    AppStartupWarmup.cacheSliderPayload(hydrationKey, details);
                    applySliderHydrationFromDetails(itemSlider, sliderType, details);

                    // The hero is rebound only if the visible slide is still this one. The slide
                    // object was updated either way and shows the new text when reached.
                    if (isAdded() && viewPager != null) {
                        int visibleIndex = Math.max(0, Math.min(viewPager.getCurrentItem(), sliderList.size() - 1));
                        ItemSlider visibleSlider = sliderList.get(visibleIndex);
                        if (safeValue(visibleSlider.getId()).equals(sliderId)
                                && normalizeVideoType(visibleSlider.getSliderType()).equals(sliderType)) {
                            bindHeroContent(visibleIndex);
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Only the pending mark is removed, so the next bind of this slide tries again.
                pendingSliderHydrationKeys.remove(hydrationKey);
            }
        });
    }

    /**
     * Returns the VIDEO_STREAMING_APP object, or its first element when it is an array. Returns
     * null when neither is present.
     */
    private JSONObject extractPayloadObject(JSONObject source) {
        JSONObject data = source.optJSONObject("VIDEO_STREAMING_APP");
        if (data != null) return data;
        JSONArray dataArray = source.optJSONArray("VIDEO_STREAMING_APP");
        if (dataArray != null && dataArray.length() > 0) {
            return dataArray.optJSONObject(0);
        }
        return null;
    }

    /**
     * Reads per-type fields from a details payload and writes only the non-empty ones onto the
     * slide, so existing values stay when the details lack them. For shows, the number of
     * season_list entries becomes the meta; without that list, resolveSliderMeta decides. The type
     * passed in is already normalized, so one of the four cases always applies.
     */
    private void applySliderHydrationFromDetails(ItemSlider itemSlider, String sliderType, JSONObject details) {
        String description = "";
        String rating = "";
        String year = "";
        String meta = "";

        switch (sliderType) {
            case "Shows":
                description = sanitizeSynopsis(getFirstAvailable(details, "show_info", "show_info", "description"));
                rating = resolveSliderRating(details);
                year = extractYear(getFirstAvailable(details, "release_date", "date", "first_air_date", "year"));
                JSONArray seasons = details.optJSONArray("season_list");
                if (seasons != null && seasons.length() > 0) {
                    meta = seasons.length() == 1
                            ? getString(R.string.home_season_single, 1)
                            : getString(R.string.home_season_plural, seasons.length());
                } else {
                    meta = resolveSliderMeta(details, sliderType, year);
                }
                break;
            case "Movie":
            default:
                description = sanitizeSynopsis(getFirstAvailable(details, "description", "description", "overview"));
                rating = resolveSliderRating(details);
                year = extractYear(getFirstAvailable(details, "release_date", "release_date", "year"));
                meta = getFirstAvailable(details, "movie_duration", "movie_duration", "duration", "runtime");
                break;
            case "Sports":
                description = sanitizeSynopsis(getFirstAvailable(details, "description", "description"));
                rating = resolveSliderRating(details);
                year = extractYear(getFirstAvailable(details, "date", "date", "release_date"));
                meta = getFirstAvailable(details, "sport_duration", "sport_duration", "category_name", "category_name");
                break;
            case "LiveTV":
                description = sanitizeSynopsis(getFirstAvailable(details, "description", "description"));
                rating = resolveSliderRating(details);
                year = extractYear(getFirstAvailable(details, "release_date", "date", "year"));
                meta = getFirstAvailable(details, "category_name", "category_name");
                break;
        }

        if (!TextUtils.isEmpty(description)) itemSlider.setSliderDescription(description);
        if (!TextUtils.isEmpty(rating)) itemSlider.setSliderRating(rating);
        if (!TextUtils.isEmpty(year)) itemSlider.setSliderYear(year);
        if (!TextUtils.isEmpty(meta)) itemSlider.setSliderMeta(meta);

        // A logo from the details replaces the slide's logo only when one is found.
        String detailLogo = resolveSliderLogo(details);
        if (!TextUtils.isEmpty(detailLogo)) {
            itemSlider.setSliderLogo(detailLogo);
        }
    }

    /**
     * Adds the section objects from each key's array to outCandidates, skipping any whose
     * fingerprint is already present. When a fingerprint repeats, the copy with the higher score
     * replaces the earlier one at its position, so order follows first appearance. A section with
     * no id, slug or title gets the fingerprint key_index, so such sections are not merged with
     * one another within a call.
     */
    private void appendHomeSectionCandidates(ArrayList<JSONObject> outCandidates, JSONObject root, String... keys) {
        if (outCandidates == null || root == null || keys == null) return;

        HashSet<String> seenFingerprint = new HashSet<>();
        HashMap<String, Integer> fingerprintToIndex = new HashMap<>();
        for (int i = 0; i < outCandidates.size(); i++) {
            String fingerprint = buildHomeSectionFingerprint(outCandidates.get(i));
            if (!TextUtils.isEmpty(fingerprint)) {
                seenFingerprint.add(fingerprint);
                fingerprintToIndex.put(fingerprint, i);
            }
        }

        for (String key : keys) {
            JSONArray values = resolveArrayForKey(root, key);
            if (values == null || values.length() == 0) continue;
            for (int i = 0; i < values.length(); i++) {
                JSONObject section = values.optJSONObject(i);
                if (section == null) continue;
                String fingerprint = buildHomeSectionFingerprint(section);
                if (TextUtils.isEmpty(fingerprint)) {
                    fingerprint = key + "_" + i;
                }
                Integer existingIndex = fingerprintToIndex.get(fingerprint);
                if (existingIndex == null && seenFingerprint.add(fingerprint)) {
                    outCandidates.add(section);
                    fingerprintToIndex.put(fingerprint, outCandidates.size() - 1);
                } else if (existingIndex != null) {
                    JSONObject existingSection = outCandidates.get(existingIndex);
                    if (scoreHomeSectionCandidate(section) > scoreHomeSectionCandidate(existingSection)) {
                        outCandidates.set(existingIndex, section);
                    }
                }
            }
        }
    }

    /**
     * Richness score used to choose between duplicates: 10 per content item up to 200 items, plus
     * 5 for a title, 3 for a type and 1 for an image type. A titled, typed section with 30 items
     * and no image type scores 300 + 5 + 3 = 308.
     */
    private int scoreHomeSectionCandidate(JSONObject section) {
        if (section == null) return 0;
        int score = 0;
        JSONArray content = extractHomeSectionContentArray(section);
        if (content != null) {
            score += Math.min(content.length(), 200) * 10;
        }
        String title = getFirstAvailable(section, "section_title", "home_title", "title", "name");
        if (!TextUtils.isEmpty(title)) score += 5;
        String sectionType = getFirstAvailable(section, "section_type", "home_type", "content_type", "video_type");
        if (!TextUtils.isEmpty(sectionType)) score += 3;
        String imageType = getFirstAvailable(section, "image_type", "section_image_type", "home_image_type", "card_style");
        if (!TextUtils.isEmpty(imageType)) score += 1;
        return score;
    }

    /**
     * Identity of a section: the normalized id, else the slug, else the title, followed by the
     * normalized type and any non-negative display order. Id 12 with type Movie and display_order
     * 3 gives 12_movie_3, and the same id with a different order counts as a different section.
     * The result is empty when there is no id, slug or title.
     */
    private String buildHomeSectionFingerprint(JSONObject section) {
        if (section == null) return "";
        String id = getFirstAvailable(section, "section_id", "home_id", "id");
        String slug = getFirstAvailable(section, "section_slug", "slug");
        String title = getFirstAvailable(section, "home_title", "section_title", "title", "name");
        String sectionType = normalizeSectionToken(getFirstAvailable(section, "section_type", "home_type", "content_type", "video_type"));
        int displayOrder = parseDisplayOrder(section, -1);

        String idToken = normalizeSectionToken(id);
        String slugToken = normalizeSectionToken(slug);
        String titleToken = normalizeSectionToken(title);
        StringBuilder key = new StringBuilder();
        if (!TextUtils.isEmpty(idToken)) {
            key.append(idToken);
        } else if (!TextUtils.isEmpty(slugToken)) {
            key.append(slugToken);
        } else if (!TextUtils.isEmpty(titleToken)) {
            key.append(titleToken);
        }
        if (key.length() == 0) return "";
        if (!TextUtils.isEmpty(sectionType)) {
            key.append("_").append(sectionType);
        }
        if (displayOrder >= 0) {
            key.append("_").append(displayOrder);
        }
        return key.toString();
    }

    /**
     * Lower-cases the text, turns & into and, replaces each run of other non-alphanumeric
     * characters with _, and trims underscores from both ends. Action & Drama! becomes
     * action_and_drama, -1 becomes 1, and null becomes empty.
     */
    private String normalizeSectionToken(String token) {
        if (token == null) return "";
        return token.trim().toLowerCase(Locale.US)
                .replace("&", "and")
                .replaceAll("[^a-z0-9]+", "_")
                .replaceAll("^_+|_+$", "");
    }

    /**
     * Finds a non-empty array under key: directly, inside an object at that key, or inside JSON
     * text stored at that key. For page_sections the nested lookup tries home first; other keys
     * try generic containers such as data and items. Returns null when nothing non-empty is found.
     */
    private JSONArray resolveArrayForKey(JSONObject root, String key) {
        if (root == null || TextUtils.isEmpty(key)) return null;

        JSONArray direct = root.optJSONArray(key);
        if (direct != null && direct.length() > 0) {
            return direct;
        }

        JSONObject nested = root.optJSONObject(key);
        if (nested != null) {
            JSONArray nestedArray;
            if ("page_sections".equals(key)) {
                nestedArray = firstAvailableArray(
                        nested,
                        "home",
                        "home_page_sections",
                        "inicio_page_sections",
                        "home_sections",
                        "data",
                        "items",
                        "sections"
                );
            } else {
                nestedArray = firstAvailableArray(
                        nested,
                        "data",
                        "items",
                        "content",
                        "section_content",
                        "page_content",
                        "home_content",
                        "sections",
                        "page_sections",
                        "home",
                        "home_sections",
                        "custom_sections",
                        "videos"
                );
            }
            if (nestedArray != null && nestedArray.length() > 0) {
                return nestedArray;
            }
        }

        String rawValue = root.optString(key, "").trim();
        if (rawValue.isEmpty() || "null".equalsIgnoreCase(rawValue)) return null;
        try {
            if (rawValue.startsWith("[")) {
                JSONArray parsed = new JSONArray(rawValue);
                return parsed.length() > 0 ? parsed : null;
            }
            if (rawValue.startsWith("{")) {
                JSONObject parsedObject = new JSONObject(rawValue);
                JSONArray nestedArray;
                if ("page_sections".equals(key)) {
                    nestedArray = firstAvailableArray(
                            parsedObject,
                            "home",
                            "home_page_sections",
                            "inicio_page_sections",
                            "home_sections",
                            "data",
                            "items",
                            "sections"
                    );
                } else {
                    nestedArray = firstAvailableArray(
                            parsedObject,
                            "data",
                            "items",
                            "content",
                            "section_content",
                            "page_content",
                            "home_content",
                            "sections",
                            "page_sections",
                            "home",
                            "home_sections",
                            "custom_sections",
                            "videos"
                    );
                }
                if (nestedArray != null && nestedArray.length() > 0) {
                    return nestedArray;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Replaces HTML tags with spaces and collapses whitespace, so <p>Hello</p> followed by a
     * newline and <b>World</b> becomes Hello World.
     */
    private String sanitizeSynopsis(String raw) {
        if (TextUtils.isEmpty(raw)) return "";
        return raw.replaceAll("<[^>]*>", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Cancels any pending tick before scheduling, so at most one timer callback is ever queued.
     * Fewer than two slides or a detached fragment leaves the timer stopped.
     */
    private void startAutoSlide() {
        stopAutoSlide();
        if (sliderList == null || sliderList.size() < 2 || !isAdded()) return;
        sliderHandler.postDelayed(sliderRunnable, 6000L);
    }

    private void stopAutoSlide() {
        sliderHandler.removeCallbacks(sliderRunnable);
    }

    /**
     * Returns the first value among the keys that is not empty after trimming and is not the text
     * null in any case; numbers come back as their text. Returns empty when no key has such a
     * value.
     */
    private String getFirstAvailable(JSONObject source, String... keys) {
        for (String key : keys) {
            String value = source.optString(key, "").trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * For each key in order, returns the first non-empty array found directly, inside an object at
     * that key (searched again with generic container keys), or parsed from JSON text at that key.
     * Invalid JSON text is skipped and the next key tried.
     */
    private JSONArray firstAvailableArray(JSONObject source, String... keys) {
        if (source == null) return null;
        for (String key : keys) {
            JSONArray array = source.optJSONArray(key);
            if (array != null && array.length() > 0) {
                return array;
            }
            JSONObject nestedObject = source.optJSONObject(key);
            if (nestedObject != null) {
                JSONArray nestedArray = firstAvailableArray(
                        nestedObject,
                        "data",
                        "items",
                        "content",
                        "section_content",
                        "page_content",
                        "home_content",
                        "sections",
                        "page_sections",
                        "home",
                        "home_sections",
                        "custom_sections",
                        "videos"
                );
                if (nestedArray != null && nestedArray.length() > 0) {
                    return nestedArray;
                }
            }
            String rawValue = source.optString(key, "").trim();
            if (!rawValue.isEmpty() && !"null".equalsIgnoreCase(rawValue)) {
                if (rawValue.startsWith("[")) {
                    try {
                        JSONArray parsedArray = new JSONArray(rawValue);
                        if (parsedArray.length() > 0) return parsedArray;
                    } catch (JSONException ignored) {
                    }
                }
                if (rawValue.startsWith("{")) {
                    try {
                        JSONObject parsedObject = new JSONObject(rawValue);
                        JSONArray parsedArray = firstAvailableArray(
                                parsedObject,
                                "data",
                                "items",
                                "content",
                                "section_content",
                                "page_content",
                                "home_content",
                                "sections",
                                "page_sections",
                                "home",
                                "home_sections",
                                "custom_sections",
                                "posts",
                                "post_list",
                                "videos"
                        );
                        if (parsedArray != null && parsedArray.length() > 0) {
                            return parsedArray;
                        }
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Looks for a section's item array under many names, then tries a separate key list on a
     * section_content object. Returns null when no non-empty array is found.
     */
    private JSONArray extractHomeSectionContentArray(JSONObject sectionObj) {
        JSONArray directArray = firstAvailableArray(
                sectionObj,
                "home_content",
                "section_content",
                "page_content",
                "page_items",
                "section_items",
                "items",
                "list",
                "lists",
                "content",
                "contents",
                "data",
                "records",
                "results",
                "posts",
                "post_list",
                "videos",
                "shows",
                "show",
                "series",
                "sports",
                "sport",
                "livetv",
                "live_tv",
                "tv",
                "movies",
                "movie"
        );
        if (directArray != null && directArray.length() > 0) {
            return directArray;
        }

        JSONObject homeContentObj = sectionObj.optJSONObject("section_content");
        if (homeContentObj != null) {
            JSONArray nestedArray = firstAvailableArray(
                    homeContentObj,
                    "items",
                    "section_items",
                    "list",
                    "content",
                    "contents",
                    "data",
                    "records",
                    "results",
                    "posts",
                    "post_list",
                    "videos",
                    "shows",
                    "series",
                    "sports",
                    "sport",
                    "livetv",
                    "live_tv",
                    "tv",
                    "movies",
                    "movie"
            );
            if (nestedArray != null && nestedArray.length() > 0) {
                return nestedArray;
            }
        }
        return null;
    }

    /**
     * Recognizes an unwrapped home payload by the presence of any known top-level home key, even
     * one whose value is empty.
     */
    private boolean looksLikeHomePayload(JSONObject rootObj) {
        if (rootObj == null) return false;
        return rootObj.has("home_sections")
                || rootObj.has("home_page_sections")
                || rootObj.has("inicio_page_sections")
                || rootObj.has("page_sections")
                || rootObj.has("page_section")
                || rootObj.has("custom_sections")
                || rootObj.has("sections")
                || rootObj.has("slider")
                || rootObj.has("recently_watched")
                || rootObj.has("upcoming_movies")
                || rootObj.has("upcoming_series");
    }

    /**
     * Same as normalizeVideoTypeOrEmpty, except that unknown or empty types become Movie.
     */
    private String normalizeVideoType(String videoType) {
        String normalized = normalizeVideoTypeOrEmpty(videoType);
        return TextUtils.isEmpty(normalized) ? "Movie" : normalized;
    }

    /**
     * Maps spelling variants, ignoring case, to Shows, Movie, Sports or LiveTV. Anything else,
     * null included, gives empty.
     */
    private String normalizeVideoTypeOrEmpty(String videoType) {
        if (videoType == null) return "";
        switch (videoType.trim().toLowerCase(Locale.US)) {
            case "show":
            case "shows":
            case "series":
                return "Shows";
            case "movie":
            case "movies":
                return "Movie";
            case "sports":
            case "sport":
                return "Sports";
            case "livetv":
            case "tv":
            case "live_tv":
                return "LiveTV";
            default:
                return "";
        }
    }

    /**
     * Type resolution order: an explicit recognized type, then a type inferred from the object's
     * fields, then the normalized fallback, which itself becomes Movie when unknown.
     */
    private String resolveBestVideoType(JSONObject itemObj, String rawType, String fallbackType) {
        String explicitType = normalizeVideoTypeOrEmpty(rawType);
        if (!TextUtils.isEmpty(explicitType)) return explicitType;

        String inferredType = inferVideoTypeFromObject(itemObj);
        if (!TextUtils.isEmpty(inferredType)) return inferredType;

        return normalizeVideoType(fallbackType);
    }

    /**
     * Infers a type from which fields exist, checking ids and titles before images. An item with
     * both show_id and movie_id is Shows, one with only channel_id is LiveTV, and one with only
     * sport_poster is Sports. Returns empty when nothing matches.
     */
    private String inferVideoTypeFromObject(JSONObject itemObj) {
        if (itemObj == null) return "";

        String showId = getFirstAvailable(itemObj, "show_id", "series_id", "show_id");
        String showTitle = getFirstAvailable(itemObj, "show_title", "show_name", "series_name");
        if (!TextUtils.isEmpty(showId) || !TextUtils.isEmpty(showTitle)) {
            return "Shows";
        }

        String movieId = getFirstAvailable(itemObj, "movie_id", "movie_id");
        String movieTitle = getFirstAvailable(itemObj, "movie_title", "movie_name");
        if (!TextUtils.isEmpty(movieId) || !TextUtils.isEmpty(movieTitle)) {
            return "Movie";
        }

        String sportId = getFirstAvailable(itemObj, "sport_id", "sport_id", "match_id");
        if (!TextUtils.isEmpty(sportId)) {
            return "Sports";
        }

        String liveTvId = getFirstAvailable(itemObj, "tv_id", "tv_id", "channel_id");
        if (!TextUtils.isEmpty(liveTvId)) {
            return "LiveTV";
        }

        String showPoster = getFirstAvailable(itemObj, "show_poster", "show_thumb", "show_thumbnail", "series_logo", "show_logo");
        if (!TextUtils.isEmpty(showPoster)) {
            return "Shows";
        }

        String moviePoster = getFirstAvailable(itemObj, "movie_poster", "movie_thumb", "movie_thumbnail", "movie_logo");
        if (!TextUtils.isEmpty(moviePoster)) {
            return "Movie";
        }

        String tvImage = getFirstAvailable(itemObj, "tv_poster", "tv_logo", "tv_image");
        if (!TextUtils.isEmpty(tvImage)) {
            return "LiveTV";
        }

        String sportImage = getFirstAvailable(itemObj, "sport_poster", "sport_logo", "sport_image");
        if (!TextUtils.isEmpty(sportImage)) {
            return "Sports";
        }

        return "";
    }

    /**
     * The recent-row image comes from the first filled of these keys; recent cards always use the
     * banner style.
     */
    private String resolveRecentBannerImage(JSONObject obj) {
        return getFirstAvailable(
                obj,
                "video_banner_image",
                "video_image",
                "video_thumb_image",
                "episode_image",
                "show_image",
                "movie_image"
        );
    }

    /**
     * The logo is chosen by the recent item's normalized video_type, which is Movie when missing.
     */
    private String resolveRecentLogo(JSONObject obj) {
        return resolveHomeLogo(obj, normalizeVideoType(obj.optString("video_type", "")));
    }
    
    /**
     * Each type searches its own logo keys before the generic ones. Types other than Shows and
     * Movie use only the generic keys.
     */
    private String resolveHomeLogo(JSONObject source, String type) {
        switch (type) {
            case "Shows":
                return findFirstMediaValue(
                        source,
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
            case "Movie":
                return findFirstMediaValue(
                        source,
                        "tmdb_logo_url",
                        "movie_logo",
                        "movie_logo_url",
                        "movie_logo_link",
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
            default:
                return findFirstMediaValue(
                        source,
                        "tmdb_logo_url",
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
    }

    /**
     * Appends season and episode when both are positive: a base title X with season 2 and episode
     * 5 gives X T2 Ep.5.
     */
    private String resolveRecentTitle(JSONObject obj) {
        String baseTitle = getFirstAvailable(
                obj,
                "show_title",
                "series_title",
                "movie_title",
                "tv_title",
                "video_title",
                "video_name",
                "title",
                "post_title"
        );
        int season = parseRecentNumber(obj, "season_number", "season_no", "season", "current_season");
        int episode = parseRecentNumber(obj, "episode_number", "episode_no", "episode", "current_episode");
        if (season > 0 && episode > 0) {
            return baseTitle + " T" + season + " Ep." + episode;
        }
        return baseTitle;
    }

    /**
     * The badge is the first filled rating-like field, or empty.
     */
    private String resolveRecentBadge(JSONObject obj) {
        return getFirstAvailable(
                obj,
                "content_rating",
                "video_content_rating",
                "age_rating",
                "censor_rating",
                "certification",
                "rating"
        );
    }

    /**
     * Builds the recent card's second line from a duration, taken from the text fields or from
     * playback_duration_seconds. The duration is joined with the episode name (prefixed by T and a
     * two-digit season when the season is known), else the release year, else whatever date text
     * is present. Duration 45m, season 1 and episode Pilot give 45m  •  T01 - Pilot.
     */
    private String resolveRecentMeta(JSONObject obj) {
        String durationLabel = getFirstAvailable(
                obj,
                "duration_text",
                "video_duration",
                "movie_duration",
                "sport_duration",
                "duration"
        );
        if (TextUtils.isEmpty(durationLabel)) {
            int durationSeconds = obj.optInt("playback_duration_seconds", 0);
            if (durationSeconds > 0) {
                durationLabel = formatDurationLabel(durationSeconds);
            }
        }
        String episodeName = getFirstAvailable(
                obj,
                "episode_title",
                "episode_name",
                "current_episode_title",
                "video_episode_title"
        );
        int season = parseRecentNumber(obj, "season_number", "season_no", "season", "current_season");
        if (!TextUtils.isEmpty(episodeName) && season > 0) {
            return appendRecentDuration(durationLabel, String.format("T%02d - %s", season, episodeName));
        }
        if (!TextUtils.isEmpty(episodeName)) {
            return appendRecentDuration(durationLabel, episodeName);
        }
        String year = getFirstAvailable(
                obj,
                "release_year",
                "year",
                "video_year",
                "release_date",
                "video_date",
                "video_release"
        );
        if (year.isEmpty()) {
            return durationLabel;
        }
        Matcher matcher = Pattern.compile("(19|20)\\d{2}").matcher(year);
        if (matcher.find()) {
            return appendRecentDuration(durationLabel, matcher.group());
        }
        return appendRecentDuration(durationLabel, year);
    }

    /**
     * Turns seconds into whole minutes, at least 1. 3725s is 62 minutes and gives 1h 2m, 3600s
     * gives 1h, 30s gives 1m, and 0 or less gives empty.
     */
    private String formatDurationLabel(int seconds) {
        if (seconds <= 0) return "";
        int totalMinutes = Math.max(1, seconds / 60);
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        if (hours > 0 && minutes > 0) {
            return hours + "h " + minutes + "m";
        }
        if (hours > 0) {
            return hours + "h";
        }
        return totalMinutes + "m";
    }

    /**
     * Joins the two parts with a bullet padded by two spaces on each side. When either part is
     * empty, the other is returned alone.
     */
    private String appendRecentDuration(String durationLabel, String suffix) {
        if (TextUtils.isEmpty(durationLabel)) return suffix == null ? "" : suffix;
        if (TextUtils.isEmpty(suffix)) return durationLabel;
        return durationLabel + "  \u2022  " + suffix;
    }

    /**
     * Takes the first run of one to three digits from the first filled key: S03 gives 3 and 1234
     * gives 123. No digits give 0.
     */
    private int parseRecentNumber(JSONObject obj, String... keys) {
        String rawValue = getFirstAvailable(obj, keys);
        if (TextUtils.isEmpty(rawValue)) return 0;
        Matcher matcher = Pattern.compile("(\\d{1,3})").matcher(rawValue);
        if (!matcher.find()) return 0;
        try {
            return Math.max(0, Integer.parseInt(matcher.group(1)));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Returns the first parsable percent among these keys, rounded: 55.6 gives 56 and 150 gives
     * 100. A negative or unparsable value is skipped and the next key tried. Nothing usable gives
     * 0.
     */
    private int resolveRecentProgress(JSONObject obj) {
        String[] keys = new String[]{
                "watch_progress",
                "video_progress",
                "progress_percent",
                "progress",
                "watched_percent"
        };
        for (String key : keys) {
            String raw = obj.optString(key, "").trim();
            if (raw.isEmpty() || "null".equalsIgnoreCase(raw)) continue;
            try {
                int value = (int) Math.round(Double.parseDouble(raw));
                if (value >= 0 && value <= 100) return value;
                if (value > 100) return 100;
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    /**
     * Builds the key used to look up stored playback progress. For shows an episode id wins
     * (show_ep_77); otherwise the key is the type prefix and the id (movie_5). Unknown types use
     * the movie prefix.
     */
    private String buildRecentPlaybackKey(ItemHomeContent itemHomeContent) {
        if (itemHomeContent == null) return "";
        switch (itemHomeContent.getVideoType() == null ? "" : itemHomeContent.getVideoType()) {
            case "Shows":
                if (itemHomeContent.getEpisodeId() != null && !itemHomeContent.getEpisodeId().trim().isEmpty()) {
                    return "show_ep_" + itemHomeContent.getEpisodeId().trim();
                }
                return "show_" + safeValue(itemHomeContent.getVideoId());
            case "Movie":
                return "movie_" + safeValue(itemHomeContent.getVideoId());
            case "Sports":
                return "sport_" + safeValue(itemHomeContent.getVideoId());
            case "LiveTV":
                return "tv_" + safeValue(itemHomeContent.getVideoId());
            default:
                return "movie_" + safeValue(itemHomeContent.getVideoId());
        }
    }

    /**
     * Null-safe trim.
     */
    private String safeValue(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Reads an order from the standard keys, then from any extra keys, taking the first run of up
     * to four digits: #07 gives 7 and 12345 gives 1234. With no usable key, the fallback is
     * returned.
     */
    private int parseDisplayOrder(JSONObject source, int fallback, String... extraKeys) {
        ArrayList<String> keys = new ArrayList<>();
        keys.add("display_order");
        keys.add("home_order");
        keys.add("section_order");
        keys.add("sort_order");
        keys.add("position");
        keys.add("home_position");
        if (extraKeys != null) {
            Collections.addAll(keys, extraKeys);
        }

        for (String key : keys) {
            String raw = getFirstAvailable(source, key);
            if (TextUtils.isEmpty(raw)) continue;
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
     * Style text containing banner, landscape or horizontal means banner, any other non-empty text
     * means poster, and no text keeps the fallback.
     */
    private String resolveCardStyle(JSONObject source, String fallback) {
        String rawStyle = getFirstAvailable(source, "card_style", "image_type", "section_image_type", "home_image_type", "display_image", "thumbnail_type");
        if (TextUtils.isEmpty(rawStyle)) return fallback;
        String normalized = rawStyle.trim().toLowerCase();
        if (normalized.contains("banner") || normalized.contains("landscape") || normalized.contains("horizontal")) {
            return "banner";
        }
        return "poster";
    }

    /**
     * Picks a card image by type and style. Banner cards prefer wide images, poster cards prefer
     * posters, and both end with generic image fields.
     */
    private String resolveHomeSectionImage(JSONObject sourceObj, String videoType, String cardStyle) {
        boolean bannerStyle = "banner".equalsIgnoreCase(cardStyle);
        return resolveHomeSectionImageInternal(sourceObj, videoType, bannerStyle);
    }

    /**
     * The lists are in priority order, and unrecognized types use the generic lists.
     */
    private String resolveHomeSectionImageInternal(JSONObject sourceObj, String videoType, boolean bannerStyle) {
        switch (videoType) {
            case "Shows":
                return bannerStyle
                        ? findFirstMediaValue(sourceObj,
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
                        "video_image_thumb")
                        : findFirstMediaValue(sourceObj,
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
            case "Movie":
                return bannerStyle
                        ? findFirstMediaValue(sourceObj,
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
                        "video_image_thumb")
                        : findFirstMediaValue(sourceObj,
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
            case "Sports":
                return bannerStyle
                        ? findFirstMediaValue(sourceObj,
                        "video_banner_with_language",
                        "video_banner_link",
                        "video_banner_image",
                        "sport_banner",
                        "banner_image",
                        "sport_image",
                        "video_image",
                        "video_image_thumb")
                        : findFirstMediaValue(sourceObj,
                        "video_poster_no_language",
                        "sport_poster",
                        "video_poster",
                        "video_poster_link",
                        "poster",
                        "video_image_thumb",
                        "video_thumb_image",
                        "thumbnail_image",
                        "sport_image",
                        "video_image");
            case "LiveTV":
                return bannerStyle
                        ? findFirstMediaValue(sourceObj,
                        "video_banner_with_language",
                        "video_banner_link",
                        "video_banner_image",
                        "tv_banner",
                        "banner_image",
                        "tv_logo",
                        "tv_image",
                        "video_image",
                        "video_image_thumb")
                        : findFirstMediaValue(sourceObj,
                        "video_poster_no_language",
                        "tv_poster",
                        "video_poster",
                        "video_poster_link",
                        "poster",
                        "video_image_thumb",
                        "video_thumb_image",
                        "thumbnail_image",
                        "tv_logo",
                        "tv_image",
                        "video_image");
            default:
                return bannerStyle
                        ? findFirstMediaValue(sourceObj,
                        "video_banner_with_language",
                        "video_banner_link",
                        "video_banner_image",
                        "banner_image",
                        "video_image",
                        "video_image_thumb")
                        : findFirstMediaValue(sourceObj,
                        "video_poster_no_language",
                        "video_poster",
                        "video_poster_link",
                        "poster",
                        "video_image_thumb",
                        "video_thumb_image",
                        "thumbnail_image",
                        "video_image");
        }
    }

    /**
     * Prefers an explicit id or slug. Otherwise it builds an id from the title, with non-word runs
     * replaced by _, plus the index: Top 10! at index 3 gives home_section_Top_10__3, and no title
     * gives home_section_3. The id is returned raw, not normalized.
     */
    private String resolveHomeSectionId(JSONObject sectionObj, int index, String title) {
        String directId = getFirstAvailable(
                sectionObj,
                "home_id",
                "section_id",
                "id",
                "home_section_id",
                "section_slug",
                "slug"
        );
        if (!TextUtils.isEmpty(directId)) return directId;

        String safeTitle = safeValue(title).replaceAll("[^A-Za-z0-9_]+", "_");
        if (!TextUtils.isEmpty(safeTitle)) {
            return "home_section_" + safeTitle + "_" + index;
        }
        return "home_section_" + index;
    }

    /**
     * Badge priority: an explicit tag, then a content rating, then a new tag when the section
     * title looks like a new-content section.
     */
    private String resolveHomeSectionBadge(JSONObject obj, JSONObject sectionObj, String videoType) {
        String explicitBadge = getFirstAvailable(
                obj,
                "badge",
                "badge_text",
                "video_badge",
                "video_tag",
                "tag",
                "tag_text",
                "content_tag",
                "new_tag"
        );
        if (!TextUtils.isEmpty(explicitBadge)) {
            return explicitBadge;
        }

        String rating = getFirstAvailable(
                obj,
                "content_rating",
                "video_content_rating",
                "age_rating",
                "certification",
                "rating"
        );
        if (!TextUtils.isEmpty(rating)) {
            return rating;
        }

        return resolveDefaultNewTag(sectionObj, videoType);
    }

    /**
     * The wording of the new tag depends on the type: one string for shows, one for movies, and a
     * generic one otherwise.
     */
    private String resolveDefaultNewTag(JSONObject sectionObj, String videoType) {
        if (!isNewSection(sectionObj)) return "";
        if ("Shows".equalsIgnoreCase(videoType)) return getString(R.string.home_tag_new_episode);
        if ("Movie".equalsIgnoreCase(videoType)) return getString(R.string.home_tag_new_movie);
        return getString(R.string.home_tag_new_content);
    }

    /**
     * Checks the title, or the slug when there is no title, after accent stripping and
     * lower-casing, against the listed words by substring.
     */
    private boolean isNewSection(JSONObject sectionObj) {
        if (sectionObj == null) return false;
        String title = getFirstAvailable(sectionObj, "home_title", "section_title", "title", "name", "section_slug", "slug");
        if (TextUtils.isEmpty(title)) return false;

        String normalized = normalizeForMatch(title);
        return normalized.contains("novo")
                || normalized.contains("nova")
                || normalized.contains("new")
                || normalized.contains("estreia")
                || normalized.contains("lancamento")
                || normalized.contains("lancamentos")
                || normalized.contains("chegou")
                || normalized.contains("recem");
    }

    /**
     * Decomposes accented letters and drops the marks, lower-cases, and turns other character runs
     * into single spaces, so Lançamentos! becomes lancamentos.
     */
    private String normalizeForMatch(String value) {
        if (TextUtils.isEmpty(value)) return "";
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.US)
                .replaceAll("[^a-z0-9]+", " ")
                .trim();
        return normalized;
    }

    /**
     * Returns the year first. For shows without a year, it returns a season count from the listed
     * keys. Otherwise it returns empty.
     */
    private String resolveHomeSectionMeta(JSONObject itemObj, String videoType) {
        String year = extractYear(getFirstAvailable(itemObj, "release_date", "release_year", "year", "first_air_date", "video_date"));
        if (!TextUtils.isEmpty(year)) return year;

        if ("Shows".equals(videoType)) {
            int seasons = parsePositiveInt(getFirstAvailable(itemObj, "total_seasons", "season_count", "seasons", "number_of_seasons"));
            if (seasons > 0) {
                return seasons == 1
                        ? getString(R.string.home_season_single, seasons)
                        : getString(R.string.home_season_plural, seasons);
            }
        }

        return "";
    }

    /**
     * Converts dp to pixels with the display density; 24dp at density 2.75 is 66px. When the
     * fragment is detached, the input is returned unchanged.
     */
    private int dp(int value) {
        if (!isAdded()) return value;
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Hides this fragment and adds the new one on top in R.id.Container under the title tag, on
     * the back stack, so back returns here with the home view kept. The home chrome is then turned
     * off and the title shown.
     */
    private void changeFragment(Fragment fragment, String title) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.hide(this);
        ft.add(R.id.Container, fragment, title);
        ft.addToBackStack(title);
        ft.commit();
        MainActivity mainActivity = (MainActivity) requireActivity();
        mainActivity.setHomeChrome(false);
        mainActivity.setToolbarTitle(title);
    }

}
