/*
 * Runs the live TV tab. It loads categories, then the channels of the selected category, shows
 * them in a two-column grid under a now-playing card, and plays a tapped channel in an inline
 * child player fragment. Server replies go through lenient JSON parsers that try many key names
 * and nesting shapes, and then fill LiveChannelItem objects with stream and guide data. Two
 * request serials tag the network callbacks so that replies for an older load, or for a destroyed
 * view, are dropped. A handler loop refreshes program timing every fifteen seconds, and an event
 * bus subscription moves the player section into and out of fullscreen.
 */
package com.app.fragment;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.adapter.LiveCategoryPillAdapter;
import com.app.adapter.LiveChannelRowAdapter;
import com.app.item.ItemPlayer;
import com.app.item.LiveCategoryItem;
import com.app.item.LiveChannelItem;
import com.app.truefutv.MainActivity;
import com.app.truefutv.MyApplication;
import com.app.truefutv.R;
import com.app.util.API;
import com.app.util.Constant;
import com.app.util.Events;
import com.app.util.GlobalBus;
import com.app.util.HttpClientProvider;
import com.app.util.ImageLoader;
import com.app.util.LiveEpgService;
import com.app.util.NetworkUtils;
import com.app.util.StreamVariantUtil;
import com.app.util.TopNavigationComponent;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment owns both data lists and hands the same list instances to the adapters. Those lists
 * are cleared and refilled in place, never replaced, so anything that indexes them must run on the
 * main thread and must look the item up again by id instead of keeping an index across a reload.
 */
public class TVFragment extends Fragment {

    private static final String TAG = "TVFragment";
    /**
     * Delay between ticks of epgRefreshRunnable. The runnable reposts itself with this delay at
     * the end of each tick, so the first refresh comes fifteen seconds after startEpgRefreshLoop
     * and later ones follow at the same spacing.
     */
    private static final long EPG_REFRESH_INTERVAL_MS = 15_000L;
    /**
     * Budget for the list-order pass in requestMissingEpgData. Only calls that actually start a
     * details or guide request count against it, and requests made for the active channel and the
     * visible window just before that pass are not counted at all.
     */
    private static final int MAX_INITIAL_EPG_HYDRATION = 10;
    /**
     * Extra adapter positions on each side of the visible range that count as visible for guide
     * hydration and expiry refresh. With the two-column grid, three positions are about one and a
     * half rows.
     */
    private static final int VISIBLE_EPG_PREFETCH = 3;
    /**
     * Matches an hour from 0 to 23, then "h" or ":" with optional spaces, then a two-digit minute
     * from 00 to 59, on word boundaries and in any case. For a name ending in "21h30" group one is
     * "21" and group two is "30"; "9:05" gives "9" and "05".
     */
    private static final Pattern GAMES_DAY_KICKOFF_PATTERN =
            Pattern.compile("\\b([01]?\\d|2[0-3])\\s*(?:h|:)\\s*([0-5]\\d)\\b", Pattern.CASE_INSENSITIVE);

    private LinearLayout liveMainContainer;
    private LinearLayout channelPanel;
    private FrameLayout playerSection;
    private ImageView ivInlineBackdrop;
    private RecyclerView rvCategoryPills;
    private RecyclerView rvLiveChannels;
    private MaterialCardView cardNowPlaying;
    private FrameLayout inlinePlayerContainer;
    private ProgressBar progressInlinePlayer;
    private View tvInlinePlayerHint;
    private ProgressBar progressBar;
    private LinearLayout lytNotFound;
    private View lytLoadingSkeleton;
    private MaterialButton btnRetryLoadChannels;
    private TextView tvNotFoundMessage;
    private View viewNowPlayingScrim;
    private View lytNowPlayingOverlayInfo;

    private ImageView ivNowPlayingBackdrop;
    private TextView tvNowPlayingLabel;
    private TextView tvNowPlayingCategory;
    private TextView tvNowPlayingChannel;
    private TextView tvNowPlayingProgram;
    private TextView tvNowPlayingSchedule;
    private TextView tvNowPlayingLive;
    private TextView tvNowPlayingRemaining;
    private TextView tvNowPlayingNext;
    private TextView tvChannelCount;
    private ProgressBar progressNowPlaying;

    /**
     * Category pills in display order. After a successful category load this holds either the
     * parsed enabled categories or the single fallback entry, and ensureVisibleCategoryPills may
     * later rebuild it from the channels' own categories.
     */
    private final ArrayList<LiveCategoryItem> categoryItems = new ArrayList<>();
    /**
     * Channels of the current category in display order. bindChannels replaces its contents on
     * each successful load. Guide and details replies write into these entries through
     * resolveMutableChannelTarget.
     */
    private final ArrayList<LiveChannelItem> channelItems = new ArrayList<>();

    private LiveCategoryPillAdapter categoryAdapter;
    private LiveChannelRowAdapter channelAdapter;
    /**
     * Fetches and parses guide schedules. Its callback reports a full schedule plus a snapshot of
     * the current program, and both are applied through applyScheduleToChannel.
     */
    private final LiveEpgService liveEpgService = new LiveEpgService();
    /**
     * Bound to the main looper, so epgRefreshRunnable runs on the UI thread and can touch views
     * and the shared lists without locking.
     */
    private final Handler epgRefreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Empty means no category chosen yet. Because findCategoryIndex treats an empty id as not
     * found, the fallback category with an empty id is never matched by id, and callers fall back
     * to index 0.
     */
    private String selectedCategoryId = "";
    /**
     * Id of the channel the user last chose to play. It can differ from inlineChannelId while a
     * details request for a newly tapped channel is still pending, and it is reset to empty when
     * playback of the chosen channel fails.
     */
    private String activeChannelId = "";
    /**
     * Id of the channel whose player fragment is currently mounted. It is set in
     * renderInlinePlayer and cleared in clearInlinePlayer.
     */
    private String inlineChannelId = "";

    /**
     * Every load pre-increments its serial and captures the new value, and each callback compares
     * the captured value with the current field. A later load, or onDestroyView, bumps the field
     * so that older replies find a mismatch and return without touching the lists or views.
     */
    private int categoryRequestSerial = 0;
    private int channelRequestSerial = 0;
    private int heroFadeRangePx = 1;
    private int defaultPlayerHeightPx = 0;
    /**
     * Last aspect ratio reported by the player, as width over height. resolveInlinePlayerHeight
     * ignores values of one or less and uses 16:9 in their place.
     */
    private float currentInlineAspectRatio = 16f / 9f;
    private boolean isInlineFullscreen = false;
    /**
     * Top inset of the status bar and display cutout, taken from the insets listener. It becomes
     * the player section's top padding outside fullscreen.
     */
    private int statusBarInsetTopPx = 0;
    /**
     * Paddings recorded from the layout before any insets arrive, so that the insets listener and
     * exitInlineFullscreen add to these base values instead of stacking onto padding they set
     * earlier.
     */
    private int channelPanelBaseTopPaddingPx = 0;
    private int channelPanelBaseBottomPaddingPx = 0;
    /**
     * First visible grid position and its top offset, saved on entering fullscreen and restored on
     * leaving it. NO_POSITION means nothing has been saved.
     */
    private int savedFirstVisiblePosition = RecyclerView.NO_POSITION;
    private int savedFirstVisibleTopOffset = 0;
    /**
     * The exact item object handed to the mounted player. Details and guide replies prefer this
     * object, so updates reach what the player shows even after a category switch has replaced the
     * list entries.
     */
    private LiveChannelItem currentInlineChannelItem;

    /**
     * Each tick refreshes the timing state of every channel, re-requests guide data for visible or
     * active channels whose single current program has ended, refreshes the now-playing card and
     * rebinds the timing of visible rows, then schedules the next tick.
     */
    private final Runnable epgRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Returning here skips the repost, so the loop stops once the fragment is detached and
            // only resumes through startEpgRefreshLoop.
            if (!isAdded()) {
                return;
            }

            long now = System.currentTimeMillis();
            for (LiveChannelItem channel : channelItems) {
                channel.updateRuntimeState(now);
                if (isChannelVisibleOrActive(channel) && shouldRefreshExpiredProgram(channel, now)) {
                    // Passes force true, so requestEpgFromSource ignores the earlier attempt flag
                    // and fetches again. An in-flight request still blocks a second one.
                    requestEpgFromSource(channel, channelRequestSerial, true);
                }
            }

            // The active item may be the mounted inline item from a previously selected category,
            // which is not in channelItems, so the loop above did not cover it and it gets the
            // same expiry check here.
            LiveChannelItem activeChannel = findActiveChannelItem();
            if (activeChannel != null && !containsChannel(activeChannel.getChannelId())) {
                activeChannel.updateRuntimeState(now);
                if (shouldRefreshExpiredProgram(activeChannel, now)) {
                    requestEpgFromSource(activeChannel, channelRequestSerial, true);
                }
            }

            updateNowPlayingCard(activeChannel);
            if (channelAdapter != null
                    && rvLiveChannels != null
                    && !channelItems.isEmpty()) {
                RecyclerView.LayoutManager layoutManager = rvLiveChannels != null
                        ? rvLiveChannels.getLayoutManager()
                        : null;
                // GridLayoutManager extends LinearLayoutManager, so with the grid set up in
                // onCreateView this branch runs and only rows between the first and last visible
                // positions are rebound.
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    int first = linearLayoutManager.findFirstVisibleItemPosition();
                    int last = linearLayoutManager.findLastVisibleItemPosition();
                    channelAdapter.notifyTimingUpdated(first, last);
                } else {
                    channelAdapter.notifyTimingUpdated();
                }
            }
            // Reposting at the end keeps at most one pending tick, as long as every other start
            // first removes the runnable, which startEpgRefreshLoop does.
            epgRefreshHandler.postDelayed(this, EPG_REFRESH_INTERVAL_MS);
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tv_live, container, false);
        // Registration is tied to the view lifecycle and undone in onDestroyView, so fullscreen
        // events only arrive while the views they change exist.
        GlobalBus.getBus().register(this);

        liveMainContainer = view.findViewById(R.id.liveMainContainer);
        channelPanel = view.findViewById(R.id.channelPanel);
        playerSection = view.findViewById(R.id.playerSection);
        ivInlineBackdrop = view.findViewById(R.id.ivInlineBackdrop);
        rvCategoryPills = view.findViewById(R.id.rvCategoryPills);
        rvLiveChannels = view.findViewById(R.id.rvLiveChannels);
        inlinePlayerContainer = view.findViewById(R.id.inlinePlayerContainer);
        progressInlinePlayer = view.findViewById(R.id.progressInlinePlayer);
        tvInlinePlayerHint = view.findViewById(R.id.tvInlinePlayerHint);
        progressBar = view.findViewById(R.id.progressBar);
        lytNotFound = view.findViewById(R.id.lyt_not_found);
        lytLoadingSkeleton = view.findViewById(R.id.lytLoadingSkeleton);
        btnRetryLoadChannels = view.findViewById(R.id.btnRetryLoadChannels);
        tvNotFoundMessage = view.findViewById(R.id.tvNotFoundMessage);
        viewNowPlayingScrim = view.findViewById(R.id.viewNowPlayingScrim);
        lytNowPlayingOverlayInfo = view.findViewById(R.id.lytNowPlayingOverlayInfo);

        cardNowPlaying = view.findViewById(R.id.cardNowPlaying);
        ivNowPlayingBackdrop = view.findViewById(R.id.ivNowPlayingBackdrop);
        tvNowPlayingLabel = view.findViewById(R.id.tvNowPlayingLabel);
        tvNowPlayingCategory = view.findViewById(R.id.tvNowPlayingCategory);
        tvNowPlayingChannel = view.findViewById(R.id.tvNowPlayingChannel);
        tvNowPlayingProgram = view.findViewById(R.id.tvNowPlayingProgram);
        tvNowPlayingSchedule = view.findViewById(R.id.tvNowPlayingSchedule);
        tvNowPlayingLive = view.findViewById(R.id.tvNowPlayingLive);
        tvNowPlayingRemaining = view.findViewById(R.id.tvNowPlayingRemaining);
        tvNowPlayingNext = view.findViewById(R.id.tvNowPlayingNext);
        tvChannelCount = view.findViewById(R.id.tvChannelCount);
        progressNowPlaying = view.findViewById(R.id.progressNowPlaying);
        updateChannelCount(0);
        heroFadeRangePx = Math.max(dp(220), Math.round(getResources().getDisplayMetrics().heightPixels * 0.34f));
        // Initial player height as the larger of 210dp and a 16:9 frame across the screen width; a
        // 1080 px wide screen gives 1080 × 9 / 16 = 607.5, rounded to 608.
        // resolveInlinePlayerHeight overwrites this value later.
        defaultPlayerHeightPx = Math.max(dp(210), Math.round(getResources().getDisplayMetrics().widthPixels * 9f / 16f));
        // Read before applySystemInsets installs its listener, which rewrites the bottom padding;
        // the 10dp value is used only when the panel is missing.
        channelPanelBaseTopPaddingPx = channelPanel != null ? channelPanel.getPaddingTop() : dp(10);
        channelPanelBaseBottomPaddingPx = channelPanel != null ? channelPanel.getPaddingBottom() : dp(10);
        // Posted so the section has been measured; until then resolveInlinePlayerHeight uses the
        // screen width instead of the section width.
        playerSection.post(this::updateInlinePlayerSectionHeight);
        applySystemInsets(view);

        View topNavigationContainer = view.findViewById(R.id.topNavigationContainer);
        if (topNavigationContainer != null) {
            topNavigationContainer.setVisibility(View.GONE);
        }

        rvCategoryPills.setHasFixedSize(false);
        rvCategoryPills.setNestedScrollingEnabled(false);
        // Horizontal pills. Tapping a pill selects it with scrollRow set, which also resets and
        // fades the channel grid, while selections made by a load pass false.
        rvCategoryPills.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        rvCategoryPills.setItemViewCacheSize(8);
        rvCategoryPills.setItemAnimator(null);
        categoryAdapter = new LiveCategoryPillAdapter();
        rvCategoryPills.setAdapter(categoryAdapter);
        categoryAdapter.setOnCategoryClickListener((item, position) -> selectCategory(position, true));
        rvCategoryPills.setVisibility(View.VISIBLE);

        rvLiveChannels.setHasFixedSize(true);
        rvLiveChannels.setNestedScrollingEnabled(true);
        // Two-column grid. Every scroll, visibility and save or restore helper checks for
        // LinearLayoutManager, and the grid manager passes that check.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        rvLiveChannels.setLayoutManager(gridLayoutManager);
        rvLiveChannels.setItemViewCacheSize(8);
        rvLiveChannels.setItemAnimator(null);
        channelAdapter = new LiveChannelRowAdapter();
        rvLiveChannels.setAdapter(channelAdapter);
        // A row tap and its watch-now button both go through playChannelInline, so the plan gate,
        // details refresh and player reuse rules apply the same way to either.
        channelAdapter.setOnChannelActionListener(new LiveChannelRowAdapter.OnChannelActionListener() {
            @Override
            public void onChannelClick(LiveChannelItem item) {
                playChannelInline(item);
            }

            @Override
            public void onWatchNowClick(LiveChannelItem item) {
                playChannelInline(item);
            }
        });

        if (cardNowPlaying != null) {
            // Tapping the card plays the active channel, or the first channel when none is active.
            cardNowPlaying.setOnClickListener(v -> {
                LiveChannelItem item = findActiveChannelItem();
                if (item == null && !channelItems.isEmpty()) {
                    item = channelItems.get(0);
                }
                if (item != null) {
                    playChannelInline(item);
                }
            });
        }

        // Any scroll re-evaluates the navigation chrome and requests guide data for newly visible
        // rows, using the current channel serial so requests are tied to the loaded list.
        rvLiveChannels.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                updateNavigationChrome(recyclerView.computeVerticalScrollOffset());
                hydrateVisibleChannels(channelRequestSerial);
            }
        });

        if (btnRetryLoadChannels != null) {
            // A retry starts over from loadCategories, because the category reply decides which
            // channel list is requested next; with no connection the error view stays and a toast
            // explains why.
            btnRetryLoadChannels.setOnClickListener(v -> {
                Context retryContext = getContext();
                if (retryContext != null && NetworkUtils.isConnected(retryContext)) {
                    showNotFound(false);
                    loadCategories();
                } else {
                    showNotFound(true);
                    if (retryContext != null) {
                        Toast.makeText(retryContext, getString(R.string.conne_msg1), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        Context context = getContext();
        // The first load runs only when a connection is reported; otherwise the screen starts in
        // its error state with the retry button showing.
        if (context != null && NetworkUtils.isConnected(context)) {
            loadCategories();
        } else {
            showLoading(false);
            showNotFound(true);
            if (context != null) {
                Toast.makeText(context, getString(R.string.conne_msg1), Toast.LENGTH_SHORT).show();
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Puts the host activity into this tab's chrome. Then it restarts the refresh loop that
        // onPause stopped.
        if (requireActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) requireActivity();
            mainActivity.setHomeChrome(true);
            mainActivity.showBottomNavigation();
            mainActivity.setCurrentTopTab(TopNavigationComponent.Tab.CHANNELS);
        }
        updateNavigationChrome(rvLiveChannels != null ? rvLiveChannels.computeVerticalScrollOffset() : 0);
        startEpgRefreshLoop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing removes the inline player entirely, so playback does not continue off screen and
        // returning to the tab needs a new tap to play.
        stopEpgRefreshLoop();
        stopSkeletonPulse();
        clearInlinePlayer();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!isAdded()) {
            return;
        }
        // Show and hide transactions do not pause the fragment, so this repeats the onPause and
        // onResume work, and it also leaves fullscreen when the tab is hidden.
        if (hidden) {
            stopEpgRefreshLoop();
            clearInlinePlayer();
            if (isInlineFullscreen) {
                exitInlineFullscreen();
            }
        } else {
            updateNavigationChrome(rvLiveChannels != null ? rvLiveChannels.computeVerticalScrollOffset() : 0);
            startEpgRefreshLoop();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopEpgRefreshLoop();
        stopSkeletonPulse();
        // Bumping both serials makes every pending category, channel, details and guide success
        // callback fail its serial check after the views are gone.
        categoryRequestSerial++;
        channelRequestSerial++;
        clearInlinePlayer();
        if (isInlineFullscreen) {
            exitInlineFullscreen();
        }
        // Any exception from unregistering is swallowed so that view teardown finishes.
        try {
            GlobalBus.getBus().unregister(this);
        } catch (Exception ignored) {}
    }

    private void loadCategories() {
        showLoading(true);

        // The new id also invalidates any category reply still in flight from an earlier load or
        // retry.
        final int requestId = ++categoryRequestSerial;
        AsyncHttpClient client = HttpClientProvider.newClient();

        RequestParams params = new RequestParams();
        // The request body is the JSON of a new API object plus user id and session name, which
        // are empty strings when not logged in. It is Base64-encoded by API.toBase64 and sent as
        // the single "data" form field; the channel, fallback and details requests build their
        // bodies the same way.
        JsonObject shell = (JsonObject) new Gson().toJsonTree(new API());
        MyApplication app = MyApplication.getInstance();
        shell.addProperty("user_id", app.getIsLogin() ? app.getUserId_2() : "");
        shell.addProperty("user_session_name", app.getIsLogin() ? app.getUserSession() : "");
        params.put("data", API.toBase64(shell.toString()));

        client.post(Constant.TV_CATEGORY_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (!isAdded() || requestId != categoryRequestSerial) {
                    return;
                }
                ArrayList<LiveCategoryItem> parsedItems = parseCategoryList(responseBody);
                // An empty or unparseable reply falls back to the single featured category with an
                // empty id, so a channel request still goes out, with an empty cat_id.
                if (parsedItems.isEmpty()) {
                    parsedItems = defaultCategoryList();
                }

                categoryItems.clear();
                categoryItems.addAll(parsedItems);
                categoryAdapter.setItems(categoryItems);

                if (!categoryItems.isEmpty()) {
                    // After a reload the previously selected category keeps its selection if its
                    // id still exists. Otherwise the first pill is selected, and selecting it
                    // starts the channel load.
                    int selectedIndex = findCategoryIndex(selectedCategoryId);
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    }
                    selectCategory(selectedIndex, false);
                } else {
                    showLoading(false);
                    showNotFound(true);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (!isAdded() || requestId != categoryRequestSerial) {
                    return;
                }
                // A failed category request is handled like an empty reply: the featured fallback
                // is shown and its channels are loaded.
                categoryItems.clear();
                categoryItems.addAll(defaultCategoryList());
                categoryAdapter.setItems(categoryItems);
                if (!categoryItems.isEmpty()) {
                    selectCategory(0, false);
                } else {
                    showLoading(false);
                    showNotFound(true);
                }
            }
        });
    }

    /**
     * Out-of-range positions are ignored, which also covers an empty category list.
     */
    private void selectCategory(int position, boolean scrollRow) {
        if (position < 0 || position >= categoryItems.size()) {
            return;
        }

        LiveCategoryItem item = categoryItems.get(position);
        selectedCategoryId = item.getCategoryId();
        categoryAdapter.setSelectedIndex(position);
        if (channelAdapter != null) {
            // Games-day mode depends on the category name and is set before the load, so rows
            // bound from the new list already use the matching layout.
            channelAdapter.setGamesDayMode(isGamesDayCategory(item.getCategoryName()));
        }

        if (rvCategoryPills != null) {
            rvCategoryPills.smoothScrollToPosition(position);
        }

        // Only user taps reset the grid to the top and dim it to 0.42 alpha for 110 ms, then fade
        // it back to full over 180 ms; bindChannels runs its own fade when the data arrives.
        if (scrollRow && rvLiveChannels != null) {
            rvLiveChannels.scrollToPosition(0);
            rvLiveChannels.animate().cancel();
            rvLiveChannels.animate()
                    .alpha(0.42f)
                    .setDuration(110L)
                    .withEndAction(() -> {
                        if (rvLiveChannels != null) {
                            rvLiveChannels.animate().alpha(1f).setDuration(180L).start();
                        }
                    })
                    .start();
        }

        loadChannelsForCategory(selectedCategoryId);
    }

    /**
     * Requests channels for one category id. If the reply is empty, unreadable or failed, it falls
     * back once to the filter endpoint with the same request id.
     */
    private void loadChannelsForCategory(final String categoryId) {
        showLoading(true);

        // Pre-incrementing here invalidates every pending channel, fallback, details and guide
        // reply of the previous list, because all of them compare against channelRequestSerial.
        final int requestId = ++channelRequestSerial;
        AsyncHttpClient client = HttpClientProvider.newClient();

        RequestParams params = new RequestParams();
        JsonObject shell = (JsonObject) new Gson().toJsonTree(new API());
        MyApplication app = MyApplication.getInstance();
        shell.addProperty("user_id", app.getIsLogin() ? app.getUserId_2() : "");
        shell.addProperty("user_session_name", app.getIsLogin() ? app.getUserSession() : "");
        shell.addProperty("cat_id", categoryId != null ? categoryId : "");
        params.put("data", API.toBase64(shell.toString()));

        client.post(Constant.TV_BY_CATEGORY_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (!isAdded() || requestId != channelRequestSerial) {
                    return;
                }
                JSONArray channels = parseChannelArray(responseBody);
                // The fallback reuses this request id instead of taking a new one, so its reply
                // still passes the serial check unless another load has started in the meantime.
                if (channels.length() == 0) {
                    loadChannelsWithFilterFallback(categoryId, requestId);
                    return;
                }
                bindChannels(channels, requestId);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (!isAdded() || requestId != channelRequestSerial) {
                    return;
                }
                loadChannelsWithFilterFallback(categoryId, requestId);
            }
        });
    }

    /**
     * Second channel source: posts the category id with filter "new" and page 1. Unlike the first
     * source, an empty reply here is bound as an empty list, which shows the not-found state.
     */
    private void loadChannelsWithFilterFallback(final String categoryId, final int requestId) {
        AsyncHttpClient client = HttpClientProvider.newClient();

        RequestParams params = new RequestParams();
        JsonObject shell = (JsonObject) new Gson().toJsonTree(new API());
        MyApplication app = MyApplication.getInstance();
        if (categoryId == null) {
            shell.addProperty("cat_id", "");
        } else {
            shell.addProperty("cat_id", categoryId);
        }
        shell.addProperty("user_id", app.getIsLogin() ? app.getUserId_2() : "");
        shell.addProperty("user_session_name", app.getIsLogin() ? app.getUserSession() : "");
        shell.addProperty("filter", "new");
        params.put("data", API.toBase64(shell.toString()));
        params.put("page", 1);

        client.post(Constant.TV_FILTER_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (!isAdded() || requestId != channelRequestSerial) {
                    return;
                }
                JSONArray channels = parseChannelArray(responseBody);
                bindChannels(channels, requestId);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (!isAdded() || requestId != channelRequestSerial) {
                    return;
                }
                // With both sources failed, the grid is emptied and the count reset to zero before
                // the error view appears.
                channelItems.clear();
                channelAdapter.setItems(channelItems);
                updateChannelCount(0);
                showLoading(false);
                showNotFound(true);
            }
        });
    }

    /**
     * Turns a raw channel array into the displayed list and starts guide hydration and the refresh
     * loop; both channel sources end here.
     */
    private void bindChannels(JSONArray channelArray, int requestId) {
        // Parsing comes before the serial check. It reads the selected category to decide on
        // games-day sorting and schedule fallback, so it must run while selectedCategoryId still
        // belongs to this request.
        ArrayList<LiveChannelItem> parsedItems = parseChannelList(channelArray);
        if (!isAdded() || requestId != channelRequestSerial) {
            return;
        }

        // Runs before the list swap. When only the fallback pill is present, it rebuilds the pills
        // from the categories named on the parsed channels.
        ensureVisibleCategoryPills(parsedItems);
        channelItems.clear();
        channelItems.addAll(parsedItems);
        updateChannelCount(channelItems.size());
        updateSelectedCategoryCount(channelItems.size());
        showLoading(false);
        if (channelItems.isEmpty()) {
            channelAdapter.setItems(channelItems);
            showNotFound(true);
            return;
        }
        showNotFound(false);
        channelAdapter.setItems(channelItems);
        // The active channel id is reapplied so its highlight survives a reload when the same
        // channel appears in the new list.
        channelAdapter.setActiveChannelId(activeChannelId);
        if (rvLiveChannels != null) {
            rvLiveChannels.animate().cancel();
            // Alpha is reset to zero first, so the list always fades in from blank over 220 ms,
            // even if the tap fade from selectCategory is still running.
            rvLiveChannels.setAlpha(0f);
            rvLiveChannels.animate().alpha(1f).setDuration(220L).start();
        }
        LiveChannelItem activeChannel = findActiveChannelItem();
        updateNowPlayingCard(activeChannel);
        updateInlineBackdrop(activeChannel);
        // The overlay shows only while no player fragment is mounted; a player kept across the
        // reload stays uncovered.
        setNowPlayingOverlayVisible(!hasInlinePlayerAttached());
        requestMissingEpgData(requestId);
        // Restarted here because startEpgRefreshLoop posts nothing while the list is empty, as it
        // was when the loop was last started.
        startEpgRefreshLoop();
    }

    private void updateChannelCount(int count) {
        if (tvChannelCount == null) {
            return;
        }
        // The singular string is used only for exactly one channel; zero and larger counts use the
        // plural form.
        int resId = count == 1
                ? R.string.live_channels_count_one
                : R.string.live_channels_count_many;
        tvChannelCount.setText(getString(resId, count));
    }

    /**
     * Writes the loaded count onto the selected pill, and refreshes that pill only when the number
     * changed. Nothing happens when the selected id is empty or not found, as with the fallback
     * category.
     */
    private void updateSelectedCategoryCount(int count) {
        int categoryIndex = findCategoryIndex(selectedCategoryId);
        if (categoryIndex < 0 || categoryIndex >= categoryItems.size() || categoryAdapter == null) {
            return;
        }
        LiveCategoryItem categoryItem = categoryItems.get(categoryIndex);
        if (categoryItem.getChannelCount() == count) {
            return;
        }
        categoryItem.setChannelCount(count);
        categoryAdapter.notifyItemChanged(categoryIndex);
    }

    /**
     * The active channel goes first, then the visible window, then the list in order until
     * MAX_INITIAL_EPG_HYDRATION new requests have started. Channels that start nothing do not use
     * up the budget, so this loop may scan the whole list.
     */
    private void requestMissingEpgData(int requestId) {
        requestChannelEpgIfNeeded(findActiveChannelItem(), requestId, false);
        hydrateVisibleChannels(requestId);
        int requestedCount = 0;
        for (LiveChannelItem channel : channelItems) {
            if (requestedCount >= MAX_INITIAL_EPG_HYDRATION) {
                break;
            }
            if (requestChannelEpgIfNeeded(channel, requestId, false)) {
                requestedCount++;
            }
        }
    }

    /**
     * Requests guide data for the visible range widened by VISIBLE_EPG_PREFETCH on both sides.
     * With first 4, last 9 and 30 channels it covers indexes 1 to 12; with 8 channels it stops at
     * index 7.
     */
    private void hydrateVisibleChannels(int requestId) {
        if (!isAdded() || requestId != channelRequestSerial || rvLiveChannels == null || channelItems.isEmpty()) {
            return;
        }

        RecyclerView.LayoutManager layoutManager = rvLiveChannels.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int first = linearLayoutManager.findFirstVisibleItemPosition();
        int last = linearLayoutManager.findLastVisibleItemPosition();
        // Before the first layout pass no positions exist, so nothing is requested yet; the scroll
        // listener and later calls pick this up.
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) {
            return;
        }

        int fromIndex = Math.max(0, first - VISIBLE_EPG_PREFETCH);
        int toIndex = Math.min(channelItems.size() - 1, last + VISIBLE_EPG_PREFETCH);
        for (int index = fromIndex; index <= toIndex; index++) {
            requestChannelEpgIfNeeded(channelItems.get(index), requestId, false);
        }
    }

    /**
     * Returns true only when it started a details fetch or a guide fetch, which is what
     * requestMissingEpgData counts. A stale request id or a detached fragment starts nothing.
     */
    private boolean requestChannelEpgIfNeeded(LiveChannelItem channelItem, int requestId, boolean force) {
        if (channelItem == null || !isAdded() || requestId != channelRequestSerial) {
            return false;
        }

        // Details come first for a channel with no schedule window that was never detail-fetched,
        // because the details reply may supply a guide source or times, and its handler then
        // starts the guide request itself.
        boolean needsDetails = !channelItem.hasScheduleWindow()
                && !channelItem.isDetailsFetchAttempted()
                && !channelItem.isEpgRequestInProgress();
        if (needsDetails) {
            fetchChannelDetails(channelItem, false, requestId);
            return true;
        }

        if (channelItem.isEpgRequestInProgress()) {
            return false;
        }

        // Without force, one attempt per channel is enough, and a channel that already has a
        // schedule window is left alone.
        if (!force && (channelItem.isEpgFetchAttempted() || channelItem.hasScheduleWindow())) {
            return false;
        }

        if (!channelItem.hasEpgSource()) {
            return false;
        }

        requestEpgFromSource(channelItem, requestId, force);
        return true;
    }

    /**
     * Starts one guide fetch for a channel. Both flags are set before the call, so a second call
     * made while this fetch is in flight returns early, and without force no later call repeats
     * it.
     */
    private void requestEpgFromSource(LiveChannelItem channelItem, int requestId, boolean force) {
        if (!channelItem.hasEpgSource()) {
            return;
        }
        if (channelItem.isEpgRequestInProgress()) {
            return;
        }
        if (!force && channelItem.isEpgFetchAttempted()) {
            return;
        }

        channelItem.setEpgFetchAttempted(true);
        channelItem.setEpgRequestInProgress(true);
        long now = System.currentTimeMillis();
        liveEpgService.fetchScheduleFromSource(channelItem.getEpgSourceUrl(), now, channelItem.getChannelId(), channelItem.getXmltvChannelId(), force, new LiveEpgService.ScheduleCallback() {
            @Override
            public void onSuccess(ArrayList<LiveEpgService.ProgramSnapshot> schedule, LiveEpgService.ProgramSnapshot snapshot) {
                // A stale reply only clears the in-progress flag on the object that made the
                // request, so a later forced refresh of that object is not blocked.
                if (!isAdded() || requestId != channelRequestSerial) {
                    channelItem.setEpgRequestInProgress(false);
                    return;
                }
                // The schedule goes to the object the player uses, or else to the current list
                // entry for the id, because a reload may have replaced the object that made the
                // request.
                LiveChannelItem targetChannel = resolveMutableChannelTarget(channelItem);
                applyScheduleToChannel(targetChannel, schedule, snapshot);
                // Returns the row index for the id, or -1 when the channel is not in the list.
                // When the list entry is another object, it gets the same schedule too.
                int targetIndex = mirrorScheduleToVisibleChannel(targetChannel, schedule, snapshot);
                if (targetIndex >= 0) {
                    // The "time" payload asks the adapter for a partial rebind of the row's timing
                    // instead of a full bind.
                    channelAdapter.notifyItemChanged(targetIndex, "time");
                }
                if (TextUtils.equals(activeChannelId, targetChannel.getChannelId())) {
                    updateNowPlayingCard(targetChannel);
                }
            }

            @Override
            public void onFailure() {
                // Both the resolved target and the list entry have their flag cleared, since they
                // can be different objects. The attempt flag stays set, so only forced calls, such
                // as the expiry refresh, will try again.
                resolveMutableChannelTarget(channelItem).setEpgRequestInProgress(false);
                int targetIndex = findChannelIndex(channelItem.getChannelId());
                if (targetIndex >= 0 && targetIndex < channelItems.size()) {
                    channelItems.get(targetIndex).setEpgRequestInProgress(false);
                }
            }
        });
    }

    /**
     * True only for a channel with a guide source, no request in flight and no program schedule,
     * whose known program end has passed. An end of 10:00:00 seen at a tick at 10:00:10 qualifies;
     * an unknown end of 0 never does.
     */
    private boolean shouldRefreshExpiredProgram(LiveChannelItem channelItem, long now) {
        if (channelItem == null || !channelItem.hasEpgSource() || channelItem.isEpgRequestInProgress()) {
            return false;
        }
        if (channelItem.hasProgramSchedule()) {
            return false;
        }
        long programEndMs = channelItem.getCurrentProgramEndMs();
        return programEndMs > 0 && now >= programEndMs;
    }

    /**
     * The active channel always counts, even when it is not in the list. Other channels count when
     * their index lies in the same widened window that hydrateVisibleChannels uses.
     */
    private boolean isChannelVisibleOrActive(LiveChannelItem channelItem) {
        if (channelItem == null) {
            return false;
        }
        if (TextUtils.equals(activeChannelId, channelItem.getChannelId())) {
            return true;
        }
        if (rvLiveChannels == null) {
            return false;
        }
        RecyclerView.LayoutManager layoutManager = rvLiveChannels.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return false;
        }
        int targetIndex = findChannelIndex(channelItem.getChannelId());
        if (targetIndex < 0) {
            return false;
        }
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int first = linearLayoutManager.findFirstVisibleItemPosition();
        int last = linearLayoutManager.findLastVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) {
            return false;
        }
        return targetIndex >= Math.max(0, first - VISIBLE_EPG_PREFETCH)
                && targetIndex <= Math.min(channelItems.size() - 1, last + VISIBLE_EPG_PREFETCH);
    }

    /**
     * Copies only fields the snapshot actually carries; empty titles and zero or negative times
     * leave the earlier values in place.
     */
    private void applySnapshot(LiveChannelItem channelItem, LiveEpgService.ProgramSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        if (!TextUtils.isEmpty(snapshot.title)) {
            channelItem.setCurrentProgramTitle(snapshot.title);
        }
        if (!TextUtils.isEmpty(snapshot.nextTitle)) {
            channelItem.setNextProgramTitle(snapshot.nextTitle);
        }
        if (!TextUtils.isEmpty(snapshot.contentRating)) {
            channelItem.setContentRating(snapshot.contentRating);
        }
        if (snapshot.startMs > 0L) {
            channelItem.setCurrentProgramStartMs(snapshot.startMs);
        }
        if (snapshot.endMs > 0L) {
            channelItem.setCurrentProgramEndMs(snapshot.endMs);
        }
    }

    /**
     * Priority: the mounted player's item, then the list entry with the same id, then the
     * candidate itself.
     */
    private LiveChannelItem resolveMutableChannelTarget(LiveChannelItem candidate) {
        if (currentInlineChannelItem != null
                && TextUtils.equals(currentInlineChannelItem.getChannelId(), candidate.getChannelId())) {
            return currentInlineChannelItem;
        }
        int targetIndex = findChannelIndex(candidate.getChannelId());
        if (targetIndex < 0 || targetIndex >= channelItems.size()) {
            return candidate;
        }
        return channelItems.get(targetIndex);
    }

    /**
     * When details were applied to the player's item, the list entry with the same id is a
     * separate object, so it is filled from the same payload to keep the row in step. Returns -1
     * when the id is not listed.
     */
    private int mirrorDetailsToVisibleChannel(LiveChannelItem candidate, JSONObject payload, long now) {
        int targetIndex = findChannelIndex(candidate.getChannelId());
        if (targetIndex < 0 || targetIndex >= channelItems.size()) {
            return -1;
        }
        LiveChannelItem visibleItem = channelItems.get(targetIndex);
        if (visibleItem == candidate) {
            return targetIndex;
        }
        enrichChannelFromJson(visibleItem, payload, now);
        visibleItem.updateRuntimeState(now);
        return targetIndex;
    }

    /**
     * Clears the in-progress flag and stores the schedule, then lets the snapshot set current and
     * next program fields, and finally recomputes timing state for the present moment.
     */
    private void applyScheduleToChannel(LiveChannelItem channelItem,
                                        ArrayList<LiveEpgService.ProgramSnapshot> schedule,
                                        LiveEpgService.ProgramSnapshot snapshot) {
        channelItem.setEpgRequestInProgress(false);
        channelItem.setProgramSchedule(schedule);
        if (snapshot != null) {
            applySnapshot(channelItem, snapshot);
        }
        channelItem.updateRuntimeState(System.currentTimeMillis());
    }

    private int mirrorScheduleToVisibleChannel(LiveChannelItem candidate,
                                               ArrayList<LiveEpgService.ProgramSnapshot> schedule,
                                               LiveEpgService.ProgramSnapshot snapshot) {
        int targetIndex = findChannelIndex(candidate.getChannelId());
        if (targetIndex < 0 || targetIndex >= channelItems.size()) {
            return -1;
        }
        LiveChannelItem visibleItem = channelItems.get(targetIndex);
        if (visibleItem == candidate) {
            return targetIndex;
        }
        applyScheduleToChannel(visibleItem, schedule, snapshot);
        return targetIndex;
    }

    /**
     * Builds enabled categories from a reply of any known shape. Each field is read from the first
     * key in its list that holds a value. A parse exception keeps the items added before it, and
     * the result is sorted by order.
     */
    private ArrayList<LiveCategoryItem> parseCategoryList(byte[] responseBody) {
        ArrayList<LiveCategoryItem> items = new ArrayList<>();
        if (responseBody == null) {
            return items;
        }

        try {
            JSONObject root = new JSONObject(new String(responseBody));
            JSONArray array = resolveCategoryArray(root);
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.optJSONObject(index);
                if (object == null || isStatusEnvelope(object)) {
                    continue;
                }
                String categoryId = firstAvailableValue(object,
                        "category_id",
                        "cat_id",
                        "tv_category_id",
                        "livetv_category_id",
                        "channel_category_id",
                        "category",
                        "id");
                String categoryName = firstAvailableValue(object,
                        "category_name",
                        "cat_name",
                        "cat_title",
                        "category_title",
                        "tv_category",
                        "channel_category",
                        "title",
                        "name");
                if (TextUtils.isEmpty(categoryName)) {
                    continue;
                }

                LiveCategoryItem item = new LiveCategoryItem();
                // A category without an id gets its array index as text, so the third element
                // becomes "2"; a category without a name was skipped above.
                item.setCategoryId(!TextUtils.isEmpty(categoryId) ? categoryId : String.valueOf(index));
                item.setCategoryName(categoryName);
                item.setChannelCount(parseOptionalCount(firstAvailableValue(object,
                        "channel_count",
                        "channels_count",
                        "total_channels",
                        "total",
                        "count")));
                // Disabled categories are read in full but never added to the list.
                item.setEnabled(parseEnabledValue(object));
                item.setOrder(parsePositiveInt(firstAvailableValue(object,
                        "category_order",
                        "cat_order",
                        "tv_category_order",
                        "sort_order",
                        "order",
                        "position")));
                if (item.isEnabled()) {
                    items.add(item);
                }
            }
        } catch (Exception ignored) {
        }

        // Missing or invalid orders become Integer.MAX_VALUE and sort last. The sort is stable, so
        // categories with equal orders keep their order from the reply.
        Collections.sort(items, Comparator.comparingInt(LiveCategoryItem::getOrder));
        return items;
    }

    /**
     * Always one entry: the featured category with an empty id, a count of -1 for unknown and
     * order 0. Its empty id makes the channel request send an empty cat_id.
     */
    private ArrayList<LiveCategoryItem> defaultCategoryList() {
        ArrayList<LiveCategoryItem> items = new ArrayList<>();
        LiveCategoryItem item = new LiveCategoryItem();
        item.setCategoryId("");
        item.setCategoryName(getString(R.string.live_category_featured));
        item.setChannelCount(-1);
        item.setEnabled(true);
        item.setOrder(0);
        items.add(item);
        return items;
    }

    /**
     * A null body or invalid JSON yields an empty array, which sends loadChannelsForCategory to
     * the fallback source.
     */
    private JSONArray parseChannelArray(byte[] responseBody) {
        if (responseBody == null) {
            return new JSONArray();
        }
        try {
            return resolveChannelArray(new JSONObject(new String(responseBody)));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * Builds channel items; elements without tv_id, channel_id or id are skipped. In a games-day
     * category the list is sorted by rank, then by start time with unscheduled channels last, then
     * by order. Otherwise it is sorted by order alone.
     */
    private ArrayList<LiveChannelItem> parseChannelList(JSONArray array) {
        ArrayList<LiveChannelItem> items = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int index = 0; index < array.length(); index++) {
            JSONObject object = array.optJSONObject(index);
            if (object == null || isStatusEnvelope(object)) {
                continue;
            }
            String channelId = firstAvailableValue(object, "tv_id", "channel_id", "id");
            if (TextUtils.isEmpty(channelId)) {
                continue;
            }

            LiveChannelItem item = new LiveChannelItem();
            item.setChannelId(channelId);
            item.setChannelName(firstAvailableValue(object, "tv_title", "channel_name", "name", "title"));
            item.setLogoUrl(firstAvailableValue(object, "tv_logo", "tv_poster", "video_poster", "poster", "image", "video_image"));
            item.setCategoryId(firstAvailableValue(object, "category_id", "cat_id", "category_id"));
            item.setCategoryName(firstAvailableValue(object, "category_name", "category_name", "category"));
            // A channel is premium only when its access value equals "Paid" in any case; any other
            // or missing value means free.
            item.setPremium("Paid".equalsIgnoreCase(firstAvailableValue(object, "tv_access", "video_access")));
            item.setOrder(parsePositiveInt(firstAvailableValue(object,
                    "channel_order",
                    "tv_order",
                    "sort_order",
                    "order",
                    "position")));
            enrichChannelFromJson(item, object, now);
            applyGamesDayScheduleFallback(item, now);
            item.updateRuntimeState(now);
            items.add(item);
        }
        // Reads the category selected at parse time, which is why bindChannels parses before it
        // checks the request serial.
        if (isSelectedGamesDayCategory()) {
            Collections.sort(items, (left, right) -> {
                int leftPriority = resolveGamesDaySortRank(left, now);
                int rightPriority = resolveGamesDaySortRank(right, now);
                if (leftPriority != rightPriority) {
                    return Integer.compare(leftPriority, rightPriority);
                }
                long leftStart = left.hasScheduleWindow() ? left.getCurrentProgramStartMs() : Long.MAX_VALUE;
                long rightStart = right.hasScheduleWindow() ? right.getCurrentProgramStartMs() : Long.MAX_VALUE;
                if (leftStart != rightStart) {
                    return Long.compare(leftStart, rightStart);
                }
                return Integer.compare(left.getOrder(), right.getOrder());
            });
        } else {
            Collections.sort(items, Comparator.comparingInt(LiveChannelItem::getOrder));
        }
        return items;
    }

    // 0 = live or starting within 20 minutes, 1 = upcoming or unscheduled, 2 = already past
    private int resolveGamesDaySortRank(LiveChannelItem item, long now) {
        // With a window from 20:00 to 22:00, now at 19:45 gives 0, 19:30 gives 1 and 22:05 gives
        // 2.
        if (!item.hasScheduleWindow()) {
            return 1;
        }
        long startMs = item.getCurrentProgramStartMs();
        long endMs = item.getCurrentProgramEndMs();
        if (now >= startMs - (20L * 60L * 1000L) && now <= endMs) {
            return 0;
        }
        if (startMs > now) {
            return 1;
        }
        return 2;
    }

    /**
     * Fills a channel from a list or details payload. Most fields are written only when the
     * payload has a value, so a later, sparser payload keeps earlier data. The event flag can only
     * turn on, never off.
     */
    private void enrichChannelFromJson(LiveChannelItem item, JSONObject object, long now) {
        item.setTvEvent(item.isTvEvent()
                || parseBooleanField(object,
                    "is_tv_event",
                    "tv_event",
                    "is_event"));

        String eventBannerUrl = firstAvailableValue(object,
                "event_banner",
                "event_player_image",
                "tv_logo",
                "channel_thumb",
                "channel_image",
                "tv_poster",
                "video_poster",
                "poster",
                "image");
        if (!TextUtils.isEmpty(eventBannerUrl)) {
            item.setEventBannerUrl(eventBannerUrl);
        }

        String championshipName = firstAvailableValue(object,
                "event_championship_name",
                "championship_name",
                "event_league_name",
                "league_name");
        if (!TextUtils.isEmpty(championshipName)) {
            item.setChampionshipName(championshipName);
        }

        String championshipLogo = firstAvailableValue(object,
                "event_championship_logo",
                "championship_logo",
                "event_league_logo",
                "league_logo");
        if (!TextUtils.isEmpty(championshipLogo)) {
            item.setChampionshipLogoUrl(championshipLogo);
        }

        String homeTeamName = firstAvailableValue(object,
                "event_home_team_name",
                "home_team_name",
                "home_name");
        if (!TextUtils.isEmpty(homeTeamName)) {
            item.setHomeTeamName(homeTeamName);
        }

        String homeTeamLogo = firstAvailableValue(object,
                "event_home_team_logo",
                "home_team_logo",
                "home_logo");
        if (!TextUtils.isEmpty(homeTeamLogo)) {
            item.setHomeTeamLogoUrl(homeTeamLogo);
        }

        String awayTeamName = firstAvailableValue(object,
                "event_away_team_name",
                "away_team_name",
                "away_name");
        if (!TextUtils.isEmpty(awayTeamName)) {
            item.setAwayTeamName(awayTeamName);
        }

        String awayTeamLogo = firstAvailableValue(object,
                "event_away_team_logo",
                "away_team_logo",
                "away_logo");
        if (!TextUtils.isEmpty(awayTeamLogo)) {
            item.setAwayTeamLogoUrl(awayTeamLogo);
        }

        String streamUrl = resolveStreamUrl(object,
                "tv_url",
                "video_url",
                "stream_url",
                "stream",
                "stream_link",
                "url",
                "play_url",
                "playback_url",
                "live_url",
                "channel_url",
                "channel_link",
                "playlist_url",
                "redirect_url",
                "resolved_url",
                "hls",
                "hls_url",
                "m3u8_url",
                "m3u8_link",
                "m3u8",
                "file",
                "src",
                "source",
                "link",
                "embed_url",
                "final_url");
        // Unlike the fields above, the three stream URLs and the stream type are always assigned,
        // so a payload without them leaves them empty on this item.
        item.setStreamUrl(streamUrl);
        item.setStreamUrl2(resolveStreamUrl(object,
                "tv_url2",
                "video_url2",
                "stream_url2",
                "stream2",
                "stream_link2",
                "url2",
                "play_url2",
                "playback_url2",
                "live_url2",
                "channel_url2",
                "channel_link2",
                "hls_url2",
                "m3u8_url2",
                "backup_url",
                "file2",
                "src2",
                "source2",
                "link2"));
        item.setStreamUrl3(resolveStreamUrl(object,
                "tv_url3",
                "video_url3",
                "stream_url3",
                "stream3",
                "stream_link3",
                "url3",
                "play_url3",
                "playback_url3",
                "live_url3",
                "channel_url3",
                "channel_link3",
                "hls_url3",
                "m3u8_url3",
                "backup_url_2",
                "file3",
                "src3",
                "source3",
                "link3"));
        item.setStreamType(firstAvailableValue(object,
                "tv_url_type",
                "video_type",
                "url_type"));
        // StreamVariantUtil reads the variant data from the same object; renderInlinePlayer later
        // copies it into the player item.
        StreamVariantUtil.parseInto(item, object);

        // "channel_id" comes last among these keys, so the channel's own id can serve as the guide
        // channel id when no dedicated key is present.
        item.setXmltvChannelId(firstAvailableValue(object,
                "xmltv_channel_id",
                "xmltv_id",
                "channel_xmltv_id",
                "tv_xmltv_id",
                "tv_epg_id",
                "guide_channel_id",
                "epg_channel_id",
                "epg_id",
                "channel_id"));
        item.setEpgSourceUrl(firstAvailableValue(object,
                "epg_source_url",
                "epg_url",
                "epg_source",
                "tv_epg_url",
                "tv_epg",
                "guide_url",
                "guide_api_url",
                "epg_feed_url",
                "xmltv_url",
                "xmltv_source",
                "xmltv",
                "schedule_url",
                "programs_url",
                "epg_link"));

        // A schedule embedded in the payload replaces the stored one only when it is not empty.
        ArrayList<LiveEpgService.ProgramSnapshot> inlineSchedule =
                liveEpgService.extractScheduleFromChannelJson(object, item.getChannelId(), item.getXmltvChannelId());
        if (!inlineSchedule.isEmpty()) {
            item.setProgramSchedule(inlineSchedule);
        }

        LiveEpgService.ProgramSnapshot inlineSnapshot =
                liveEpgService.parseFromChannelJson(object, now, item.getChannelId(), item.getXmltvChannelId());
        if (inlineSnapshot != null) {
            applySnapshot(item, inlineSnapshot);
        }

        // Title, next title and rating keys are consulted only when the embedded snapshot left
        // these fields empty.
        if (TextUtils.isEmpty(item.getCurrentProgramTitle())) {
            item.setCurrentProgramTitle(firstAvailableValue(object,
                    "current_program_title",
                    "program_title",
                    "current_title",
                    "now_program",
                    "program_now",
                    "epg_now_title",
                    "epg_current_title"));
        }
        if (TextUtils.isEmpty(item.getNextProgramTitle())) {
            item.setNextProgramTitle(firstAvailableValue(object,
                    "next_program_title",
                    "next_title",
                    "program_next",
                    "epg_next_title"));
        }
        if (TextUtils.isEmpty(item.getContentRating())) {
            item.setContentRating(firstAvailableValue(object,
                    "content_rating",
                    "age_rating",
                    "rating",
                    "epg_rating",
                    "censorship"));
        }

        // Numeric values may be seconds or milliseconds. For example "1700000000" becomes
        // 1700000000000, and the end keys are read in the same way.
        if (item.getCurrentProgramStartMs() <= 0L) {
            item.setCurrentProgramStartMs(parseTimeToMillis(firstAvailableValue(object,
                    "current_program_start",
                    "program_start",
                    "start_time",
                    "epg_start",
                    "epg_start_time",
                    "current_program_start_at",
                    "start_at",
                    "start_ts",
                    "start_timestamp")));
        }

        if (item.getCurrentProgramEndMs() <= 0L) {
            item.setCurrentProgramEndMs(parseTimeToMillis(firstAvailableValue(object,
                    "current_program_end",
                    "program_end",
                    "end_time",
                    "epg_end",
                    "epg_end_time",
                    "current_program_end_at",
                    "stop_at",
                    "stop_ts",
                    "end_at",
                    "end_ts",
                    "end_timestamp")));
        }

        // Event kickoff keys are a second choice for the start time, after the program start keys
        // above.
        if (item.getCurrentProgramStartMs() <= 0L) {
            item.setCurrentProgramStartMs(parseTimeToMillis(firstAvailableValue(object,
                    "event_scheduled_at",
                    "scheduled_at_brasilia",
                    "scheduled_at",
                    "event_start_at")));
        }
        // Without a known end, a program is assumed to run two hours, so a start of S gives an end
        // of S + 7,200,000 ms.
        if (item.getCurrentProgramEndMs() <= 0L && item.getCurrentProgramStartMs() > 0L) {
            item.setCurrentProgramEndMs(item.getCurrentProgramStartMs() + (2L * 60L * 60L * 1000L));
        }

        // The channel name is the last fallback, so the current program title is empty only when
        // the name is empty too.
        if (TextUtils.isEmpty(item.getCurrentProgramTitle())) {
            item.setCurrentProgramTitle(item.getChannelName());
        }
    }

    /**
     * Lower-cases the name with Locale.US and looks for the text "jogos do dia" anywhere in it.
     */
    private boolean isGamesDayCategory(String categoryName) {
        return categoryName != null && categoryName.toLowerCase(Locale.US).contains("jogos do dia");
    }

    // Derives a two-hour schedule window from a kickoff time embedded in the channel name
    private void applyGamesDayScheduleFallback(LiveChannelItem item, long now) {
        // Applies when either the channel's own category or the selected category matches. Event
        // channels and channels that already have a window keep their data.
        if (!isGamesDayCategory(item.getCategoryName()) && !isSelectedGamesDayCategory()) {
            return;
        }
        if (item.isTvEvent() || item.hasScheduleWindow()) {
            return;
        }

        String channelName = item.getChannelName();
        if (TextUtils.isEmpty(channelName)) {
            return;
        }

        Matcher matcher = GAMES_DAY_KICKOFF_PATTERN.matcher(channelName);
        if (!matcher.find()) {
            return;
        }

        try {
            int hour = Integer.parseInt(matcher.group(1));
            int minute = Integer.parseInt(matcher.group(2));
            // Uses today's date in America/Sao_Paulo as seen at now. A name with "21h30" gives
            // 21:30 to 23:30 there. A kickoff time earlier than now stays on today and is not
            // moved to the next day.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("America/Sao_Paulo"), Locale.US);
            calendar.setTimeInMillis(now);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            long startMs = calendar.getTimeInMillis();
            item.setCurrentProgramStartMs(startMs);
            item.setCurrentProgramEndMs(startMs + (2L * 60L * 60L * 1000L));
        } catch (Exception ignored) {
        }
    }

    private boolean isSelectedGamesDayCategory() {
        int selectedIndex = findCategoryIndex(selectedCategoryId);
        return selectedIndex >= 0
                && selectedIndex < categoryItems.size()
                && isGamesDayCategory(categoryItems.get(selectedIndex).getCategoryName());
    }

    /**
     * The first key whose value is a boolean or a known word decides. "1", "true", "yes" and "on"
     * mean true, "0", "false", "no" and "off" mean false, and other text moves on to the next key.
     * For {"tv_event":"maybe","is_event":1} the second key gives true; with no match the result is
     * false.
     */
    private boolean parseBooleanField(JSONObject object, String... keys) {
        for (String key : keys) {
            Object value = object.opt(key);
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            if (value == null) {
                continue;
            }
            String rawValue = String.valueOf(value).trim();
            if ("1".equals(rawValue) || "true".equalsIgnoreCase(rawValue) || "yes".equalsIgnoreCase(rawValue) || "on".equalsIgnoreCase(rawValue)) {
                return true;
            }
            if ("0".equals(rawValue) || "false".equalsIgnoreCase(rawValue) || "no".equalsIgnoreCase(rawValue) || "off".equalsIgnoreCase(rawValue)) {
                return false;
            }
        }
        return false;
    }

    /**
     * Tries shapes in this order: a top-level array that looks like categories, then arrays or a
     * single category inside a wrapper object, then a wrapper array of categories or of objects
     * holding them, and finally a search up to depth four.
     */
    private JSONArray resolveCategoryArray(JSONObject root) {
        JSONArray direct = firstAvailableArray(root,
                "tv_category",
                "tv_categories",
                "livetv_category",
                "livetv_categories",
                "live_tv_category",
                "live_tv_categories",
                "channel_categories",
                "categories",
                "cats",
                "category",
                "data",
                "result");
        // firstAvailableArray returns only the first non-empty key, so if that array fails this
        // check the later keys in the list are not tried.
        if (direct != null && arrayLooksLikeCategoryPayload(direct)) {
            return direct;
        }

        JSONObject nestedObject = firstAvailableObject(root, "VIDEO_STREAMING_APP", "data", "result", "payload", "response");
        if (nestedObject != null) {
            JSONArray nestedArray = firstAvailableArray(nestedObject,
                    "tv_category",
                    "tv_categories",
                    "livetv_category",
                    "livetv_categories",
                    "live_tv_category",
                    "live_tv_categories",
                    "channel_categories",
                    "categories",
                    "cats",
                    "category");
            if (nestedArray != null) {
                return nestedArray;
            }
            // A wrapper object that is itself one category is returned as a one-element array.
            if (looksLikeCategoryPayload(nestedObject)) {
                JSONArray single = new JSONArray();
                single.put(nestedObject);
                return single;
            }
        }

        // The first wrapper array is accepted whole when its first element looks like a category.
        // Otherwise each element that is not a status envelope is searched for a category array,
        // and the first one found wins.
        JSONArray appArray = firstAvailableArray(root, "VIDEO_STREAMING_APP", "payload", "response");
        if (appArray != null && appArray.length() > 0) {
            JSONObject firstEntry = appArray.optJSONObject(0);
            if (firstEntry != null && looksLikeCategoryPayload(firstEntry)) {
                return appArray;
            }
            for (int i = 0; i < appArray.length(); i++) {
                JSONObject entryObject = appArray.optJSONObject(i);
                if (entryObject == null || isStatusEnvelope(entryObject)) {
                    continue;
                }
                JSONArray entryArray = firstAvailableArray(entryObject,
                        "tv_category",
                        "tv_categories",
                        "livetv_category",
                        "livetv_categories",
                        "live_tv_category",
                        "live_tv_categories",
                        "channel_categories",
                        "categories",
                        "cats",
                        "category");
                if (entryArray != null) {
                    return entryArray;
                }
            }
        }

        // As a last resort the whole tree is searched; an empty array means nothing matched, and
        // parseCategoryList then returns no items.
        JSONArray nested = findNestedPayloadArray(root, true, 0);
        return nested != null ? nested : new JSONArray();
    }

    /**
     * Same ladder for channels: a top-level array that looks like channels, then a wrapper array
     * whose first element is a channel, then channel arrays inside a wrapper object, then the
     * depth-limited search.
     */
    private JSONArray resolveChannelArray(JSONObject root) {
        JSONArray direct = firstAvailableArray(root,
                "livetv",
                "live_tv",
                "tv",
                "channels",
                "channel_list",
                "channel",
                "items",
                "records",
                "results",
                "data");
        if (direct != null && arrayLooksLikeChannelPayload(direct)) {
            return direct;
        }

        JSONArray appArray = root.optJSONArray("VIDEO_STREAMING_APP");
        if (appArray != null && appArray.length() > 0) {
            JSONObject firstEntry = appArray.optJSONObject(0);
            if (firstEntry != null && looksLikeChannelPayload(firstEntry)) {
                return appArray;
            }
        }

        JSONObject nestedObject = root.optJSONObject("VIDEO_STREAMING_APP");
        if (nestedObject != null) {
            JSONArray nestedArray = firstAvailableArray(nestedObject,
                    "livetv",
                    "live_tv",
                    "tv",
                    "channels",
                    "channel_list",
                    "channel",
                    "items",
                    "records",
                    "results",
                    "data");
            if (nestedArray != null && arrayLooksLikeChannelPayload(nestedArray)) {
                return nestedArray;
            }
        }

        JSONArray nested = findNestedPayloadArray(root, false, 0);
        return nested != null ? nested : new JSONArray();
    }

    /**
     * Depth-first search in key order for the first array that passes the category or channel
     * check. Arrays that fail are searched through their object elements.
     */
    private JSONArray findNestedPayloadArray(JSONObject node, boolean categoryMode, int depth) {
        // Depths 0 through 4 are searched, five levels in all, which bounds the recursion on
        // deeply nested replies.
        if (node == null || depth > 4) {
            return null;
        }

        Iterator<String> keys = node.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = node.opt(key);
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                if (categoryMode ? arrayLooksLikeCategoryPayload(array) : arrayLooksLikeChannelPayload(array)) {
                    return array;
                }
                for (int index = 0; index < array.length(); index++) {
                    JSONObject item = array.optJSONObject(index);
                    JSONArray nested = findNestedPayloadArray(item, categoryMode, depth + 1);
                    if (nested != null) {
                        return nested;
                    }
                }
            } else if (value instanceof JSONObject) {
                JSONArray nested = findNestedPayloadArray((JSONObject) value, categoryMode, depth + 1);
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }

    /**
     * Samples the first five elements. One element with category fields and no channel fields is
     * enough, because names and titles alone also appear on channel objects.
     */
    private boolean arrayLooksLikeCategoryPayload(JSONArray array) {
        if (array == null || array.length() == 0) {
            return false;
        }
        for (int index = 0; index < Math.min(array.length(), 5); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item == null) {
                continue;
            }
            if (looksLikeCategoryPayload(item) && !looksLikeChannelPayload(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One of the first five elements carrying any channel field makes the whole array count as a
     * channel list.
     */
    private boolean arrayLooksLikeChannelPayload(JSONArray array) {
        if (array == null || array.length() == 0) {
            return false;
        }
        for (int index = 0; index < Math.min(array.length(), 5); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item == null) {
                continue;
            }
            if (looksLikeChannelPayload(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first array under the given keys that has at least one element; empty arrays are
     * skipped.
     */
    private JSONArray firstAvailableArray(JSONObject root, String... keys) {
        for (String key : keys) {
            JSONArray array = root.optJSONArray(key);
            if (array != null && array.length() > 0) {
                return array;
            }
        }
        return null;
    }

    /**
     * Returns the first object found under the given keys, without checking its contents.
     */
    private JSONObject firstAvailableObject(JSONObject root, String... keys) {
        for (String key : keys) {
            JSONObject object = root.optJSONObject(key);
            if (object != null) {
                return object;
            }
        }
        return null;
    }

    /**
     * Precedence is "enabled", then "is_active", then "status". The first two accept a boolean or
     * the text "true" or "false" and otherwise count as enabled. A status of "0", "false" or
     * "inactive" disables the category, and a missing status enables it.
     */
    private boolean parseEnabledValue(JSONObject object) {
        if (object.has("enabled")) {
            return object.optBoolean("enabled", true);
        }
        if (object.has("is_active")) {
            return object.optBoolean("is_active", true);
        }
        String status = firstAvailableValue(object, "status");
        if (TextUtils.isEmpty(status)) {
            return true;
        }
        return !"0".equals(status) && !"false".equalsIgnoreCase(status) && !"inactive".equalsIgnoreCase(status);
    }

    /**
     * Zero and above are kept. Empty, negative or non-numeric values become Integer.MAX_VALUE, so
     * such items sort after every ordered one: " 3 " gives 3 and "-1" gives the maximum.
     */
    private int parsePositiveInt(String value) {
        if (TextUtils.isEmpty(value)) {
            return Integer.MAX_VALUE;
        }
        try {
            int parsed = Integer.parseInt(value.trim());
            return parsed >= 0 ? parsed : Integer.MAX_VALUE;
        } catch (Exception ignored) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * -1 marks an unknown count; " 12 " gives 12, while "-5" or "abc" give -1.
     */
    private int parseOptionalCount(String value) {
        if (TextUtils.isEmpty(value)) {
            return -1;
        }
        try {
            int parsed = Integer.parseInt(value.trim());
            return parsed >= 0 ? parsed : -1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Accepts epoch numbers or date text and returns 0 when nothing parses, which the callers
     * treat as an unknown time.
     */
    private long parseTimeToMillis(String rawTime) {
        if (TextUtils.isEmpty(rawTime)) {
            return 0L;
        }
        try {
            long value = Long.parseLong(rawTime.trim());
            // Values above ten digits are already milliseconds; shorter ones are seconds
            return value > 9999999999L ? value : value * 1000L;
        } catch (Exception ignored) {
        }

        String normalizedTime = rawTime.trim();
        // A trailing "Z" becomes "+0000", because the Z pattern letter of SimpleDateFormat expects
        // a numeric offset.
        if (normalizedTime.endsWith("Z")) {
            normalizedTime = normalizedTime.substring(0, normalizedTime.length() - 1) + "+0000";
        }
        // The colon in an ISO offset is removed, so a value ending in "-03:00" ends in "-0300" and
        // fits the Z patterns.
        if (normalizedTime.matches("^\\d{4}-\\d{2}-\\d{2}T.*[+-]\\d{2}:\\d{2}$")) {
            normalizedTime = normalizedTime.substring(0, normalizedTime.length() - 3)
                    + normalizedTime.substring(normalizedTime.length() - 2);
        }

        // Patterns are tried in this order and the first that parses wins, so a value with seconds
        // matches the day-first pattern with seconds before the shorter one.
        String[] supportedPatterns = new String[] {
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                "yyyy-MM-dd'T'HH:mm:ssZ",
                "yyyy-MM-dd HH:mm:ss",
                "dd/MM/yyyy HH:mm:ss",
                "dd/MM/yyyy HH:mm"
        };
        for (String pattern : supportedPatterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                // Patterns without an offset are read as America/Sao_Paulo local time; patterns
                // with one use the offset in the text.
                if (pattern.indexOf('Z') < 0) {
                    format.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
                }
                Date parsed = format.parse(normalizedTime);
                if (parsed != null) {
                    return parsed.getTime();
                }
            } catch (Exception ignored) {
            }
        }
        return 0L;
    }

    /**
     * Returns the trimmed text of the first key with a value, or an empty string. Numbers are
     * returned as their text, and the literal "null", which a JSON null can produce through
     * optString, counts as missing.
     */
    private String firstAvailableValue(JSONObject object, String... keys) {
        for (String key : keys) {
            String value = object.optString(key, "").trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * A plain value under any key wins. Only when no key yields one are structured values under
     * the same keys searched, then the "sources" field and finally the "source" field. An object
     * or array is never taken as a plain value, since its text is JSON and not a URL.
     */
    private String resolveStreamUrl(JSONObject object, String... keys) {
        for (String key : keys) {
            Object rawValue = object.opt(key);
            String directValue = rawValue instanceof JSONObject || rawValue instanceof JSONArray
                    ? "" : firstAvailableValue(object, key);
            if (!TextUtils.isEmpty(directValue)) {
                return directValue;
            }
        }

        for (String key : keys) {
            String value = extractStreamUrl(object.opt(key));
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }

        String arrayValue = extractStreamUrl(object.opt("sources"));
        if (!TextUtils.isEmpty(arrayValue)) {
            return arrayValue;
        }

        return extractStreamUrl(object.opt("source"));
    }

    /**
     * Strings are trimmed and a literal "null" becomes empty. In arrays the first element that
     * yields a URL wins, and objects are searched by URL keys and then by nested "sources" and
     * "source". Numbers and booleans yield an empty string.
     */
    private String extractStreamUrl(Object value) {
        if (value instanceof String) {
            String stringValue = ((String) value).trim();
            return "null".equalsIgnoreCase(stringValue) ? "" : stringValue;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                String arrayValue = extractStreamUrl(array.opt(i));
                if (!TextUtils.isEmpty(arrayValue)) {
                    return arrayValue;
                }
            }
            return "";
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            String directValue = firstAvailableValue(object,
                    "url",
                    "src",
                    "file",
                    "link",
                    "stream",
                    "stream_url",
                    "video_url",
                    "play_url",
                    "playback_url",
                    "redirect_url",
                    "resolved_url",
                    "hls_url",
                    "m3u8_url",
                    "m3u8");
            if (!TextUtils.isEmpty(directValue)) {
                return directValue;
            }

            String nestedSources = extractStreamUrl(object.opt("sources"));
            if (!TextUtils.isEmpty(nestedSources)) {
                return nestedSources;
            }

            return extractStreamUrl(object.opt("source"));
        }
        return "";
    }

    /**
     * The plan gate runs before any state changes, so a blocked tap leaves the current selection
     * and player untouched.
     */
    private void playChannelInline(LiveChannelItem item) {
        if (TextUtils.isEmpty(item.getChannelId())) {
            return;
        }
        if (requiresPlanForChannel(item)) {
            showPremiumContentDialog(item.getChannelId());
            return;
        }
        Log.d(TAG, "playChannelInline id=" + item.getChannelId()
                + " title=" + safeLogText(item.getChannelName())
                + " stream=" + maskStreamForLog(item.getStreamUrl())
                + " variants=" + item.hasStreamVariants()
                + " detailsAttempted=" + item.isDetailsFetchAttempted());
        String previousChannelId = activeChannelId;
        activeChannelId = item.getChannelId();
        channelAdapter.setActiveChannelId(activeChannelId);
        updateNowPlayingCard(item);
        updateInlineBackdrop(item);
        // The first tap on a channel that already has a stream still fetches details and plays
        // from the fresh reply; later taps play from the stored data.
        if (shouldFetchFreshChannelDetailsForPlayback(item)) {
            fetchChannelDetails(item, true, channelRequestSerial);
            return;
        }
        if (!item.hasPrimaryStream() && !item.hasStreamVariants()) {
            fetchChannelDetails(item, true, channelRequestSerial);
            return;
        }
        // Tapping the channel that is already mounted only uncovers the player; the fragment is
        // not rebuilt.
        if (hasInlinePlayerAttached() && TextUtils.equals(inlineChannelId, activeChannelId)) {
            setNowPlayingOverlayVisible(false);
            applyInlinePlayerChrome(true);
            return;
        }
        // When switching channels, the old playback stops at once; the fragment itself is swapped
        // by the replace transaction in renderInlinePlayer.
        if (hasInlinePlayerAttached() && !TextUtils.equals(previousChannelId, activeChannelId)) {
            stopInlinePlayerPlaybackOnly();
        }
        renderInlinePlayer(item);
    }

    /**
     * A premium channel needs an active plan, a platform-wide reward unlock, or an unlock for this
     * channel id under "LiveTV". A free channel, or a missing application instance, never needs
     * one.
     */
    private boolean requiresPlanForChannel(LiveChannelItem item) {
        MyApplication app = MyApplication.getInstance();
        return item.isPremium() && app != null
                && !app.hasActivePlan()
                && !app.isPlatformRewardUnlocked()
                && !app.isContentRewardUnlocked(item.getChannelId(), "LiveTV");
    }

    private void showPremiumContentDialog(String channelId) {
        if (!isAdded()) {
            return;
        }
        // The tag check stops repeated taps from stacking several dialogs.
        if (getParentFragmentManager().findFragmentByTag("PremiumContentDialog") != null) {
            return;
        }
        PremiumContentDialogFragment
                .newInstance(channelId, "LiveTV")
                .show(getParentFragmentManager(), "PremiumContentDialog");
    }

    /**
     * True only before the first details attempt for a channel that already has a stream; the case
     * with no stream is handled by the check that follows in playChannelInline.
     */
    private boolean shouldFetchFreshChannelDetailsForPlayback(LiveChannelItem item) {
        return !item.isDetailsFetchAttempted()
                && (item.hasPrimaryStream() || item.hasStreamVariants());
    }

    /**
     * Loads the details of one channel, merges them into the current object for that id and its
     * list row, starts a forced guide fetch when needed, and plays the channel when playAfterLoad
     * is set and it is still the active one.
     */
    private void fetchChannelDetails(final LiveChannelItem item, final boolean playAfterLoad, final int requestSerial) {
        if (!isAdded()) {
            return;
        }
        // Marked before the request goes out, so requestChannelEpgIfNeeded does not start a second
        // details fetch for the channel while this one is pending.
        item.setDetailsFetchAttempted(true);
        if (progressInlinePlayer != null && playAfterLoad) {
            progressInlinePlayer.setVisibility(View.VISIBLE);
        }

        AsyncHttpClient client = HttpClientProvider.newClient();
        RequestParams params = new RequestParams();
        JsonObject shell = (JsonObject) new Gson().toJsonTree(new API());
        MyApplication app = MyApplication.getInstance();
        shell.addProperty("tv_id", item.getChannelId());
        shell.addProperty("user_id", app.getIsLogin() ? app.getUserId_2() : "");
        shell.addProperty("user_session_name", app.getIsLogin() ? app.getUserSession() : "");
        params.put("data", API.toBase64(shell.toString()));

        client.post(Constant.TV_DETAILS_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (!isAdded() || requestSerial != channelRequestSerial || responseBody == null) {
                    return;
                }
                try {
                    JSONObject root = new JSONObject(new String(responseBody));
                    JSONObject payload = resolveDetailsPayload(root);
                    // A payload that still carries "status" is treated as an error reply and
                    // follows the failure path.
                    if (payload == null || payload.has("status")) {
                        onDetailsFetchFailed(playAfterLoad, item);
                        return;
                    }

                    LiveChannelItem targetItem = resolveMutableChannelTarget(item);
                    long now = System.currentTimeMillis();
                    enrichChannelFromJson(targetItem, payload, now);
                    Log.d(TAG, "detailsLoaded id=" + targetItem.getChannelId()
                            + " stream=" + maskStreamForLog(targetItem.getStreamUrl())
                            + " backup2=" + maskStreamForLog(targetItem.getStreamUrl2())
                            + " backup3=" + maskStreamForLog(targetItem.getStreamUrl3())
                            + " variants=" + targetItem.hasStreamVariants());
                    targetItem.updateRuntimeState(now);

                    // The returned index refreshes the whole row, since details can change its
                    // logo, titles and event data, not only its timing.
                    int targetIndex = mirrorDetailsToVisibleChannel(targetItem, payload, now);
                    if (targetIndex >= 0) {
                        channelAdapter.notifyItemChanged(targetIndex);
                    }
                    if (TextUtils.equals(activeChannelId, targetItem.getChannelId())) {
                        updateNowPlayingCard(targetItem);
                        updateInlineBackdrop(targetItem);
                    }

                    // The attempt flag is reset and the fetch forced, so a guide source that only
                    // the details supplied is fetched even if an earlier attempt ran without one.
                    if (!targetItem.hasScheduleWindow() && targetItem.hasEpgSource()) {
                        targetItem.setEpgFetchAttempted(false);
                        requestEpgFromSource(targetItem, requestSerial, true);
                    }

                    // Plays only if the user has not chosen another channel while the request ran.
                    if (playAfterLoad) {
                        if (!TextUtils.equals(activeChannelId, targetItem.getChannelId())) {
                            return;
                        }
                        // The gate is checked again against the app's current plan and unlock
                        // state before playback starts.
                        if (requiresPlanForChannel(targetItem)) {
                            if (progressInlinePlayer != null) {
                                progressInlinePlayer.setVisibility(View.GONE);
                            }
                            showPremiumContentDialog(targetItem.getChannelId());
                            setNowPlayingOverlayVisible(true);
                            return;
                        }
                        if (!targetItem.hasPrimaryStream() && !targetItem.hasStreamVariants()) {
                            onDetailsFetchFailed(true, item);
                            return;
                        }
                        renderInlinePlayer(targetItem);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "details parse failed id=" + item.getChannelId(), e);
                    onDetailsFetchFailed(playAfterLoad, item);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.w(TAG, "details request failed id=" + item.getChannelId()
                        + " status=" + statusCode
                        + " error=" + (error == null ? "" : error.getClass().getSimpleName()));
                onDetailsFetchFailed(playAfterLoad, item);
            }
        });
    }

    /**
     * When playing was requested for the still-active channel and it already had a stream from the
     * list, that stream is played anyway. Without a stream the selection is cleared, so no row
     * stays marked as playing.
     */
    private void onDetailsFetchFailed(boolean playAfterLoad, LiveChannelItem channelItem) {
        if (!isAdded()) {
            return;
        }
        if (progressInlinePlayer != null) {
            progressInlinePlayer.setVisibility(View.GONE);
        }
        if (playAfterLoad
                && channelItem != null
                && TextUtils.equals(activeChannelId, channelItem.getChannelId())
                && (channelItem.hasPrimaryStream() || channelItem.hasStreamVariants())) {
            Log.d(TAG, "detailsFallback id=" + channelItem.getChannelId()
                    + " stream=" + maskStreamForLog(channelItem.getStreamUrl()));
            renderInlinePlayer(channelItem);
            return;
        }
        if (playAfterLoad
                && channelItem != null
                && TextUtils.equals(activeChannelId, channelItem.getChannelId())) {
            activeChannelId = "";
            currentInlineChannelItem = null;
            if (channelAdapter != null) {
                channelAdapter.setActiveChannelId("");
            }
        }
        setNowPlayingOverlayVisible(!hasInlinePlayerAttached());
    }

    private void renderInlinePlayer(LiveChannelItem item) {
        if (!isAdded() || inlinePlayerContainer == null || item == null) {
            return;
        }
        if (progressInlinePlayer != null) {
            progressInlinePlayer.setVisibility(View.GONE);
        }
        // A details reply that lands while the tab is paused or hidden mounts no player; as after
        // onPause, the overlay stays and a new tap plays.
        if (!isResumed() || isHidden()) {
            return;
        }
        if (tvInlinePlayerHint != null) {
            tvInlinePlayerHint.setVisibility(View.GONE);
        }
        setNowPlayingOverlayVisible(false);
        applyInlinePlayerChrome(true);

        // The player receives the main stream plus two backups, a playback key of "live_" plus the
        // channel id, the channel name or a fallback title, and the current program or the
        // category as subtitle.
        ItemPlayer itemPlayer = new ItemPlayer();
        itemPlayer.setDefaultUrl(item.getStreamUrl());
        itemPlayer.setBackupUrl2(item.getStreamUrl2());
        itemPlayer.setBackupUrl3(item.getStreamUrl3());
        itemPlayer.setPlaybackKey("live_" + item.getChannelId());
        itemPlayer.setPlaybackTitle(!TextUtils.isEmpty(item.getChannelName())
                ? item.getChannelName()
                : getString(R.string.live_channels_program_fallback));
        itemPlayer.setPlaybackSubtitle(!TextUtils.isEmpty(item.getCurrentProgramTitle())
                ? item.getCurrentProgramTitle()
                : resolveNowPlayingCategory(item));
        itemPlayer.setPlaybackSchedule(item.getScheduleWindowText());
        itemPlayer.setPlaybackProgressPercent(item.getProgressPercent());
        itemPlayer.setLive(true);
        itemPlayer.setStreamType(item.getStreamType());
        itemPlayer.copyStreamVariantDataFrom(item);
        // The ids are recorded before the commit, so hasInlinePlayerAttached,
        // findActiveChannelItem and the program sync treat this channel as mounted from here on.
        inlineChannelId = item.getChannelId();
        currentInlineChannelItem = item;
        Log.d(TAG, "renderInlinePlayer id=" + item.getChannelId()
                + " default=" + maskStreamForLog(itemPlayer.getDefaultUrl())
                + " backup2=" + maskStreamForLog(itemPlayer.getBackupUrl2())
                + " backup3=" + maskStreamForLog(itemPlayer.getBackupUrl3()));

        TVExoPlayerFragment fragment = TVExoPlayerFragment.newInstance(itemPlayer);
        // Ignored if another channel has since been mounted. Otherwise the active selection is
        // cleared, while the fragment stays mounted.
        fragment.setOnPlaybackFailureListener(() -> {
            if (!isAdded() || !TextUtils.equals(inlineChannelId, item.getChannelId())) {
                return;
            }
            activeChannelId = "";
            if (channelAdapter != null) {
                channelAdapter.setActiveChannelId("");
            }
            setNowPlayingOverlayVisible(false);
        });
        // Non-positive ratios are ignored. The height update is posted so it runs after the
        // current layout pass.
        fragment.setOnVideoAspectRatioChangedListener(aspectRatio -> {
            if (!isAdded() || playerSection == null || aspectRatio <= 0f) {
                return;
            }
            currentInlineAspectRatio = aspectRatio;
            playerSection.post(this::updateInlinePlayerSectionHeight);
        });
        // The tag "live_inline_player" is how every other method finds the player. Allowing state
        // loss lets a reply that arrives after the state was saved still commit without an
        // exception.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.inlinePlayerContainer, fragment, "live_inline_player")
                .commitAllowingStateLoss();
    }

    /**
     * Stops playback, then removes the fragment, resets both inline fields and shows the hint and
     * the overlay again; the pause, hide and destroy paths all use this.
     */
    private void clearInlinePlayer() {
        Fragment existingFragment = getChildFragmentManager().findFragmentByTag("live_inline_player");
        if (existingFragment instanceof TVExoPlayerFragment) {
            ((TVExoPlayerFragment) existingFragment).stopPlayback();
        }
        if (existingFragment != null) {
            getChildFragmentManager().beginTransaction()
                    .remove(existingFragment)
                    .commitAllowingStateLoss();
        }
        inlineChannelId = "";
        currentInlineChannelItem = null;
        if (tvInlinePlayerHint != null) {
            tvInlinePlayerHint.setVisibility(View.VISIBLE);
        }
        applyInlinePlayerChrome(false);
        setNowPlayingOverlayVisible(true);
    }

    /**
     * Stops the current player but keeps it mounted, for the moment before another channel
     * replaces it.
     */
    private void stopInlinePlayerPlaybackOnly() {
        Fragment existingFragment = getChildFragmentManager().findFragmentByTag("live_inline_player");
        if (existingFragment instanceof TVExoPlayerFragment) {
            ((TVExoPlayerFragment) existingFragment).stopPlayback();
        }
    }

    /**
     * An empty id always gives -1, even if a category has an empty id, and duplicate ids resolve
     * to the first match.
     */
    private int findCategoryIndex(String categoryId) {
        if (TextUtils.isEmpty(categoryId)) {
            return -1;
        }
        for (int i = 0; i < categoryItems.size(); i++) {
            if (categoryId.equals(categoryItems.get(i).getCategoryId())) {
                return i;
            }
        }
        return -1;
    }

    private int findChannelIndex(String channelId) {
        if (TextUtils.isEmpty(channelId)) {
            return -1;
        }
        for (int i = 0; i < channelItems.size(); i++) {
            if (channelId.equals(channelItems.get(i).getChannelId())) {
                return i;
            }
        }
        return -1;
    }

    private boolean containsChannel(String channelId) {
        return findChannelIndex(channelId) >= 0;
    }

    /**
     * Priority: the mounted player's item, then the list entry for the active id, then the first
     * channel, and null only for an empty list. So the card shows the first channel when nothing
     * has been chosen.
     */
    private LiveChannelItem findActiveChannelItem() {
        if (currentInlineChannelItem != null
                && !TextUtils.isEmpty(inlineChannelId)
                && TextUtils.equals(inlineChannelId, currentInlineChannelItem.getChannelId())) {
            return currentInlineChannelItem;
        }
        int index = findChannelIndex(activeChannelId);
        if (index >= 0 && index < channelItems.size()) {
            return channelItems.get(index);
        }
        if (!channelItems.isEmpty()) {
            return channelItems.get(0);
        }
        return null;
    }

    /**
     * Fills the card from one channel, or with placeholder text when the item is null; without its
     * core text views it does nothing. Timing is recomputed first so the schedule, remaining time
     * and live badge match the current moment.
     */
    private void updateNowPlayingCard(@Nullable LiveChannelItem item) {
        if (!isAdded() || tvNowPlayingCategory == null || tvNowPlayingChannel == null || tvNowPlayingProgram == null || tvNowPlayingSchedule == null || tvNowPlayingLive == null) {
            return;
        }

        if (item == null) {
            tvNowPlayingCategory.setText(getString(R.string.live_category_featured));
            tvNowPlayingChannel.setText(getString(R.string.live_channels_program_fallback));
            tvNowPlayingProgram.setText(getString(R.string.live_channels_no_synopsis));
            tvNowPlayingSchedule.setText("");
            tvNowPlayingSchedule.setVisibility(View.GONE);
            tvNowPlayingLive.setVisibility(View.GONE);
            if (tvNowPlayingRemaining != null) {
                tvNowPlayingRemaining.setVisibility(View.GONE);
                tvNowPlayingRemaining.setText("");
            }
            if (tvNowPlayingNext != null) {
                tvNowPlayingNext.setVisibility(View.GONE);
                tvNowPlayingNext.setText("");
            }
            if (progressNowPlaying != null) {
                progressNowPlaying.setVisibility(View.GONE);
                progressNowPlaying.setProgress(0);
            }
            if (ivNowPlayingBackdrop != null) {
                ivNowPlayingBackdrop.setImageResource(R.drawable.place_holder_show);
            }
            return;
        }

        item.updateRuntimeState(System.currentTimeMillis());
        tvNowPlayingCategory.setText(resolveNowPlayingCategory(item));
        tvNowPlayingChannel.setText(!TextUtils.isEmpty(item.getChannelName()) ? item.getChannelName() : getString(R.string.live_channels_program_fallback));
        tvNowPlayingProgram.setText(!TextUtils.isEmpty(item.getCurrentProgramTitle()) ? item.getCurrentProgramTitle() : getString(R.string.live_channels_no_synopsis));

        if (item.hasScheduleWindow()) {
            tvNowPlayingSchedule.setVisibility(View.VISIBLE);
            tvNowPlayingSchedule.setText(item.getScheduleWindowText());
            if (tvNowPlayingRemaining != null) {
                tvNowPlayingRemaining.setVisibility(TextUtils.isEmpty(item.getRemainingTimeText()) ? View.GONE : View.VISIBLE);
                tvNowPlayingRemaining.setText(item.getRemainingTimeText());
            }
            // The progress value is kept up to date while the bar itself stays hidden.
            if (progressNowPlaying != null) {
                progressNowPlaying.setVisibility(View.GONE);
                progressNowPlaying.setProgress(item.getProgressPercent());
            }
        } else {
            tvNowPlayingSchedule.setVisibility(View.GONE);
            tvNowPlayingSchedule.setText("");
            if (tvNowPlayingRemaining != null) {
                tvNowPlayingRemaining.setVisibility(View.GONE);
                tvNowPlayingRemaining.setText("");
            }
            if (progressNowPlaying != null) {
                progressNowPlaying.setVisibility(View.GONE);
                progressNowPlaying.setProgress(0);
            }
        }

        // The live badge needs the program to be live now and either a mounted player or this
        // channel being the active one.
        boolean showLive = hasInlinePlayerAttached() || TextUtils.equals(activeChannelId, item.getChannelId());
        tvNowPlayingLive.setVisibility(item.isLiveNow() && showLive ? View.VISIBLE : View.GONE);
        if (tvNowPlayingNext != null) {
            boolean hasNextProgram = !TextUtils.isEmpty(item.getNextProgramTitle());
            tvNowPlayingNext.setVisibility(hasNextProgram ? View.VISIBLE : View.GONE);
            tvNowPlayingNext.setText(hasNextProgram ? getString(R.string.live_channels_next_program, item.getNextProgramTitle()) : "");
        }

        if (ivNowPlayingBackdrop != null) {
            ImageLoader.loadBanner(ivNowPlayingBackdrop, item.getLogoUrl(), R.drawable.place_holder_show);
        }
        syncInlinePlayerProgramInfo(item);
    }

    /**
     * Only acts when the item is the mounted channel. It then adopts the item as the mounted
     * object, so later lookups resolve to it, and pushes the program title, schedule and progress
     * to the player.
     */
    private void syncInlinePlayerProgramInfo(@Nullable LiveChannelItem item) {
        if (item == null || !TextUtils.equals(inlineChannelId, item.getChannelId())) {
            return;
        }
        currentInlineChannelItem = item;
        Fragment fragment = getChildFragmentManager().findFragmentByTag("live_inline_player");
        if (fragment instanceof TVExoPlayerFragment) {
            ((TVExoPlayerFragment) fragment).updateLiveProgramInfo(
                    item.getCurrentProgramTitle(),
                    item.getScheduleWindowText(),
                    item.getProgressPercent(),
                    item.getProgressPermille()
            );
        }
    }

    private boolean hasInlinePlayerAttached() {
        return getChildFragmentManager().findFragmentByTag("live_inline_player") != null;
    }

    /**
     * The scrim follows the argument, but the info block depends only on whether any channels are
     * loaded, and the label is always hidden.
     */
    private void setNowPlayingOverlayVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (viewNowPlayingScrim != null) {
            viewNowPlayingScrim.setVisibility(visibility);
        }
        if (lytNowPlayingOverlayInfo != null) {
            lytNowPlayingOverlayInfo.setVisibility(channelItems.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (tvNowPlayingLabel != null) {
            tvNowPlayingLabel.setVisibility(View.GONE);
        }
    }

    private String resolveNowPlayingCategory(LiveChannelItem item) {
        String categoryName = item.getCategoryName();
        if (!TextUtils.isEmpty(categoryName)) {
            return categoryName;
        }
        return getString(R.string.live_category_featured);
    }

    private void updateInlineBackdrop(@Nullable LiveChannelItem item) {
        if (ivInlineBackdrop == null) {
            return;
        }
        if (item == null || TextUtils.isEmpty(item.getLogoUrl())) {
            ivInlineBackdrop.setImageResource(R.drawable.place_holder_show);
            return;
        }
        ImageLoader.loadBanner(ivInlineBackdrop, item.getLogoUrl(), R.drawable.place_holder_show);
    }

    /**
     * Picks the channel object out of a details reply: first a wrapper object that is not a status
     * envelope, then the first usable element of a wrapper array, then the root itself if it looks
     * like a channel, and null otherwise.
     */
    @Nullable
    private JSONObject resolveDetailsPayload(JSONObject root) {
        JSONObject nestedObject = firstAvailableObject(root, "VIDEO_STREAMING_APP", "data", "result", "channel", "live_tv", "livetv");
        if (nestedObject != null && !isStatusEnvelope(nestedObject)) {
            return nestedObject;
        }

        JSONArray nestedArray = firstAvailableArray(root, "VIDEO_STREAMING_APP", "data", "result", "channels", "channel", "live_tv", "livetv");
        if (nestedArray != null) {
            for (int index = 0; index < nestedArray.length(); index++) {
                JSONObject object = nestedArray.optJSONObject(index);
                if (object != null && !isStatusEnvelope(object)) {
                    return object;
                }
            }
        }

        return looksLikeChannelPayload(root) ? root : null;
    }

    /**
     * Any non-empty id, stream, guide source or embedded schedule key marks an object as a
     * channel.
     */
    private boolean looksLikeChannelPayload(JSONObject object) {
        return !TextUtils.isEmpty(firstAvailableValue(object,
                "tv_id",
                "tv_url",
                "stream_url",
                "video_url",
                "epg_source_url",
                "epg_url",
                "tv_epg_url",
                "xmltv_url",
                "guide_url",
                "epg_programs",
                "epg_schedule"));
    }

    // Reduces a stream URL to scheme, host and last path segment so tokens stay out of logs
    private String maskStreamForLog(@Nullable String streamUrl) {
        // Query strings and inner path segments are dropped. An empty input logs "empty", a
        // missing host "unknown-host", and a parse exception "unparseable".
        if (TextUtils.isEmpty(streamUrl)) {
            return "empty";
        }
        try {
            Uri uri = Uri.parse(streamUrl);
            String host = uri.getHost();
            String scheme = uri.getScheme();
            String lastSegment = "";
            List<String> segments = uri.getPathSegments();
            if (segments != null && !segments.isEmpty()) {
                lastSegment = segments.get(segments.size() - 1);
            }
            return (TextUtils.isEmpty(scheme) ? "" : scheme + "://")
                    + (TextUtils.isEmpty(host) ? "unknown-host" : host)
                    + (TextUtils.isEmpty(lastSegment) ? "" : "/.../" + lastSegment);
        } catch (Exception ignored) {
            return "unparseable";
        }
    }

    /**
     * Carriage returns and line feeds become spaces, so each logged value stays on one log line.
     */
    private String safeLogText(@Nullable String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        return value.replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * True for any non-empty name-style or category id key. Because "title" and "name" qualify
     * too, channel objects can also pass this check.
     */
    private boolean looksLikeCategoryPayload(JSONObject object) {
        return !TextUtils.isEmpty(firstAvailableValue(object,
                "category_name",
                "cat_name",
                "cat_title",
                "category_title",
                "channel_category",
                "title",
                "name")) || !TextUtils.isEmpty(firstAvailableValue(object,
                "category_id",
                "cat_id",
                "tv_category_id",
                "livetv_category_id",
                "channel_category_id"));
    }

    /**
     * An object counts as a bare status reply only when it has "status" and no category fields,
     * channel fields or wrapper arrays or objects. {"status":"0","msg":"x"} counts;
     * {"status":1,"tv_id":"5"} does not.
     */
    private boolean isStatusEnvelope(JSONObject object) {
        if (!object.has("status")) {
            return false;
        }
        if (looksLikeCategoryPayload(object) || looksLikeChannelPayload(object)) {
            return false;
        }
        if (firstAvailableArray(object, "VIDEO_STREAMING_APP", "data", "result", "tv_category", "livetv_category", "live_tv_category", "categories", "category", "channels", "channel_list", "live_tv", "livetv") != null) {
            return false;
        }
        return firstAvailableObject(object, "VIDEO_STREAMING_APP", "data", "result", "channel", "live_tv", "livetv") == null;
    }

    /**
     * With content already loaded, loading shows only the small progress bar. With nothing loaded,
     * the grid goes invisible but keeps its space, and the skeleton pulses while there are no
     * channels.
     */
    private void showLoading(boolean isLoading) {
        boolean hasContent = !channelItems.isEmpty() || !categoryItems.isEmpty();

        if (progressBar != null) {
            progressBar.setVisibility(isLoading && hasContent ? View.VISIBLE : View.GONE);
        }
        if (liveMainContainer != null) {
            liveMainContainer.setVisibility(View.VISIBLE);
        }
        if (rvLiveChannels != null) {
            rvLiveChannels.setVisibility(isLoading && !hasContent ? View.INVISIBLE : View.VISIBLE);
        }
        if (lytLoadingSkeleton != null) {
            boolean showSkeleton = isLoading && channelItems.isEmpty();
            lytLoadingSkeleton.setVisibility(showSkeleton ? View.VISIBLE : View.GONE);
            if (showSkeleton) {
                startSkeletonPulse();
            } else {
                stopSkeletonPulse();
            }
        }
        // Only entering the loading state hides the error view; ending it leaves the error view to
        // showNotFound.
        if (isLoading && lytNotFound != null) {
            lytNotFound.setVisibility(View.GONE);
        }
    }

    /**
     * The message is chosen by connectivity at the moment of the call, so an empty reply while
     * online reads as empty and not as an error.
     */
    private void showNotFound(boolean notFound) {
        if (lytNotFound != null) {
            lytNotFound.setVisibility(notFound ? View.VISIBLE : View.GONE);
        }
        if (tvNotFoundMessage != null) {
            Context context = getContext();
            boolean connected = context != null && NetworkUtils.isConnected(context);
            tvNotFoundMessage.setText(connected
                    ? R.string.live_channels_empty_message
                    : R.string.live_channels_error_message);
        }
        if (btnRetryLoadChannels != null) {
            btnRetryLoadChannels.setVisibility(notFound ? View.VISIBLE : View.GONE);
        }
        if (notFound) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (lytLoadingSkeleton != null) {
                lytLoadingSkeleton.setVisibility(View.GONE);
            }
            stopSkeletonPulse();
            if (rvLiveChannels != null) {
                rvLiveChannels.setVisibility(View.GONE);
            }
        } else if (rvLiveChannels != null) {
            rvLiveChannels.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pulses between 0.52 and full alpha every 520 ms by chaining end actions. The chain ends when
     * the skeleton is hidden or its animation is cancelled, since end actions do not run after a
     * cancel.
     */
    private void startSkeletonPulse() {
        if (lytLoadingSkeleton == null || lytLoadingSkeleton.getVisibility() != View.VISIBLE) {
            return;
        }
        lytLoadingSkeleton.animate().cancel();
        lytLoadingSkeleton.setAlpha(0.52f);
        lytLoadingSkeleton.animate()
                .alpha(1f)
                .setDuration(520L)
                .withEndAction(() -> {
                    if (lytLoadingSkeleton == null || lytLoadingSkeleton.getVisibility() != View.VISIBLE) {
                        return;
                    }
                    lytLoadingSkeleton.animate()
                            .alpha(0.52f)
                            .setDuration(520L)
                            .withEndAction(this::startSkeletonPulse)
                            .start();
                })
                .start();
    }

    /**
     * Cancelling also drops the pending end actions, and alpha is reset to full for the next time
     * the skeleton appears.
     */
    private void stopSkeletonPulse() {
        if (lytLoadingSkeleton == null) {
            return;
        }
        lytLoadingSkeleton.animate().cancel();
        lytLoadingSkeleton.setAlpha(1f);
    }

    /**
     * Any pending tick is removed first so the loop is never posted twice, and nothing is posted
     * while no channels are loaded.
     */
    private void startEpgRefreshLoop() {
        stopEpgRefreshLoop();
        if (!channelItems.isEmpty()) {
            epgRefreshHandler.postDelayed(epgRefreshRunnable, EPG_REFRESH_INTERVAL_MS);
        }
    }

    private void stopEpgRefreshLoop() {
        epgRefreshHandler.removeCallbacks(epgRefreshRunnable);
    }

    /**
     * Called through the event bus registration made in onCreateView; each flag change maps to
     * entering or leaving fullscreen.
     */
    @Subscribe
    public void onFullScreenChanged(Events.FullScreen event) {
        if (event == null || !isAdded()) {
            return;
        }
        if (event.isFullScreen()) {
            enterInlineFullscreen();
        } else {
            exitInlineFullscreen();
        }
    }

    /**
     * The flag makes repeated enter events harmless. The scroll position is saved before the
     * channel panel is hidden, while the grid still has visible positions.
     */
    private void enterInlineFullscreen() {
        if (isInlineFullscreen) {
            return;
        }
        isInlineFullscreen = true;
        applyInlinePlayerChrome(hasInlinePlayerAttached());
        saveChannelScrollPosition();
        if (channelPanel != null) {
            channelPanel.setVisibility(View.GONE);
        }
        View overlayInfo = lytNowPlayingOverlayInfo;
        if (overlayInfo != null) {
            overlayInfo.setVisibility(View.GONE);
        }
        setPlayerSectionFullscreen(true);
        applyActivityFullscreenFlags(true);
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        if (requireActivity() instanceof MainActivity) {
            ((MainActivity) requireActivity()).hideBottomNavigation();
        }
    }

    /**
     * The top padding is reset to the recorded base value. The scroll position is restored after
     * the panel is visible again, and the restore itself is posted to run after layout.
     */
    private void exitInlineFullscreen() {
        if (!isInlineFullscreen) {
            return;
        }
        isInlineFullscreen = false;
        applyInlinePlayerChrome(hasInlinePlayerAttached());
        if (channelPanel != null) {
            channelPanel.setVisibility(View.VISIBLE);
            channelPanel.setPadding(
                    channelPanel.getPaddingLeft(),
                    channelPanelBaseTopPaddingPx,
                    channelPanel.getPaddingRight(),
                    channelPanel.getPaddingBottom()
            );
        }
        setNowPlayingOverlayVisible(!hasInlinePlayerAttached());
        setPlayerSectionFullscreen(false);
        applyActivityFullscreenFlags(false);
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        restoreChannelScrollPosition();
        if (requireActivity() instanceof MainActivity) {
            ((MainActivity) requireActivity()).showBottomNavigation();
            updateNavigationChrome(rvLiveChannels != null ? rvLiveChannels.computeVerticalScrollOffset() : 0);
        }
    }

    /**
     * Fullscreen makes the section fill its parent, and leaving fullscreen sets the computed
     * inline height. Layouts whose parameters are not LinearLayout parameters are left unchanged.
     */
    private void setPlayerSectionFullscreen(boolean fullscreen) {
        if (playerSection == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = playerSection.getLayoutParams();
        if (!(layoutParams instanceof LinearLayout.LayoutParams)) {
            return;
        }
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;
        if (fullscreen) {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.weight = 0f;
        } else {
            params.height = resolveInlinePlayerHeight();
            params.weight = 0f;
        }
        playerSection.setLayoutParams(params);
    }

    /**
     * Skipped while fullscreen, where the section fills its parent. The height is set only when it
     * differs, which avoids needless relayouts from repeated aspect updates.
     */
    private void updateInlinePlayerSectionHeight() {
        if (isInlineFullscreen || playerSection == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = playerSection.getLayoutParams();
        if (layoutParams == null) {
            return;
        }
        int targetHeight = resolveInlinePlayerHeight();
        if (layoutParams.height != targetHeight) {
            layoutParams.height = targetHeight;
            playerSection.setLayoutParams(layoutParams);
        }
    }

    /**
     * Outside fullscreen the player section is padded by the status bar inset and in fullscreen it
     * has none; the card gets the same flat styling in both cases.
     */
    private void applyInlinePlayerChrome(boolean hasInlinePlayer) {
        if (playerSection != null) {
            playerSection.setPadding(
                    0,
                    isInlineFullscreen ? 0 : Math.max(0, statusBarInsetTopPx),
                    0,
                    0
            );
        }
        if (cardNowPlaying != null) {
            cardNowPlaying.setRadius(0f);
            cardNowPlaying.setStrokeWidth(0);
            cardNowPlaying.setStrokeColor(ContextCompat.getColor(requireContext(), android.R.color.transparent));
            cardNowPlaying.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.live_player_card_bg));
        }
    }

    // Height follows the video aspect ratio, bounded by a device-dependent minimum and a share of the screen
    private int resolveInlinePlayerHeight() {
        // Before measurement the width is 0, so the screen width is used in its place.
        int availableWidth = playerSection != null ? playerSection.getWidth() : 0;
        if (availableWidth <= 0) {
            availableWidth = getResources().getDisplayMetrics().widthPixels;
        }
        int horizontalPadding = playerSection != null
                ? playerSection.getPaddingLeft() + playerSection.getPaddingRight()
                : 0;
        int contentWidth = Math.max(1, availableWidth - horizontalPadding);

        // Ratios of one or less, which are square or portrait video, use 16:9, so the section
        // never grows taller than it is wide.
        float aspectRatio = currentInlineAspectRatio > 1f ? currentInlineAspectRatio : 16f / 9f;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int aspectHeight = Math.round(contentWidth / aspectRatio);
        boolean compactDevice = screenHeight < dp(700);
        int minPlayerHeight = dp(compactDevice ? 158 : 188);
        int maxHeightFromScreen = Math.round(screenHeight * (compactDevice ? 0.47f : 0.56f));
        int screenCappedHeight = maxHeightFromScreen < minPlayerHeight ? minPlayerHeight : maxHeightFromScreen;
        // Example at density 2.75 with a 1080 × 2340 px screen: 700dp is 1925 px, so the device is
        // not compact, the minimum is 188dp, or 517 px, and the cap is 0.56 × 2340 ≈ 1310. A 16:9
        // video gives 608, which lies between them, so 608 is used.
        defaultPlayerHeightPx = Math.max(minPlayerHeight, Math.min(screenCappedHeight, aspectHeight));
        return defaultPlayerHeightPx;
    }

    /**
     * Fullscreen hides both system bars in sticky immersive mode and lays content under them.
     * Leaving fullscreen clears those flags and keeps only the stable layout flag.
     */
    private void applyActivityFullscreenFlags(boolean fullscreen) {
        if (!isAdded()) {
            return;
        }
        if (fullscreen) {
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            requireActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        } else {
            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            requireActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
        }
    }

    /**
     * The offset is measured from the grid's top padding, so the restore lands the row at the same
     * visual spot.
     */
    private void saveChannelScrollPosition() {
        if (rvLiveChannels == null) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = rvLiveChannels.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int first = linearLayoutManager.findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) {
            return;
        }
        View firstView = linearLayoutManager.findViewByPosition(first);
        savedFirstVisiblePosition = first;
        savedFirstVisibleTopOffset = firstView != null ? firstView.getTop() - rvLiveChannels.getPaddingTop() : 0;
    }

    /**
     * Posted so the scroll runs after the panel has been laid out again.
     */
    private void restoreChannelScrollPosition() {
        if (rvLiveChannels == null || savedFirstVisiblePosition == RecyclerView.NO_POSITION) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = rvLiveChannels.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        final int target = savedFirstVisiblePosition;
        final int offset = savedFirstVisibleTopOffset;
        rvLiveChannels.post(() -> linearLayoutManager.scrollToPositionWithOffset(target, offset));
    }

    /**
     * In fullscreen the bottom navigation progress is set to 1. Otherwise the bar is shown with a
     * progress of 0, whatever the scroll offset.
     */
    private void updateNavigationChrome(int scrollY) {
        if (!isAdded() || !(requireActivity() instanceof MainActivity)) {
            return;
        }
        MainActivity mainActivity = (MainActivity) requireActivity();
        if (isInlineFullscreen) {
            mainActivity.setBottomNavigationScrollProgress(1f);
            return;
        }
        mainActivity.showBottomNavigation();
        mainActivity.setBottomNavigationScrollProgress(0f);
    }

    /**
     * The insets are returned unchanged so child views still receive them. requestApplyInsets
     * makes the first callback happen without waiting for an inset change.
     */
    private void applySystemInsets(View root) {
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets navigationInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

            // Chrome is reapplied only when the top inset changes, so the player padding follows
            // cutouts and status bar changes.
            if (statusBarInsetTopPx != statusInsets.top) {
                statusBarInsetTopPx = statusInsets.top;
                applyInlinePlayerChrome(hasInlinePlayerAttached());
            }

            if (channelPanel != null) {
                // The bottom padding is always rebuilt from the recorded base plus the navigation
                // inset and 66dp, so repeated callbacks do not make it grow.
                int extraBottomPadding = dp(66);
                channelPanel.setPadding(
                        channelPanel.getPaddingLeft(),
                        channelPanel.getPaddingTop(),
                        channelPanel.getPaddingRight(),
                        channelPanelBaseBottomPaddingPx + navigationInsets.bottom + extraBottomPadding
                );
            }
            return insets;
        });
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * Keeps the pills visible, and when only the fallback pill exists, rebuilds them as the
     * featured pill followed by the categories found on the channels, numbered from 1. The
     * selection stays on the same id if it still exists, and otherwise moves to the first pill.
     */
    private void ensureVisibleCategoryPills(ArrayList<LiveChannelItem> channels) {
        if (rvCategoryPills == null || categoryAdapter == null) {
            return;
        }

        rvCategoryPills.setVisibility(View.VISIBLE);
        if (!shouldInferCategoriesFromChannels()) {
            return;
        }

        ArrayList<LiveCategoryItem> inferredCategories = inferCategoriesFromChannels(channels);
        if (inferredCategories.isEmpty()) {
            return;
        }

        ArrayList<LiveCategoryItem> mergedCategories = new ArrayList<>();
        mergedCategories.addAll(defaultCategoryList());

        int order = 1;
        for (LiveCategoryItem inferred : inferredCategories) {
            inferred.setOrder(order++);
            mergedCategories.add(inferred);
        }

        categoryItems.clear();
        categoryItems.addAll(mergedCategories);
        categoryAdapter.setItems(categoryItems);
        int selectedIndex = findCategoryIndex(selectedCategoryId);
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        categoryAdapter.setSelectedIndex(selectedIndex);
    }

    /**
     * True for an empty list or for a single pill with an empty id or the featured name; two or
     * more pills mean the server categories are kept.
     */
    private boolean shouldInferCategoriesFromChannels() {
        if (categoryItems.isEmpty()) {
            return true;
        }
        if (categoryItems.size() > 1) {
            return false;
        }

        LiveCategoryItem onlyCategory = categoryItems.get(0);
        if (onlyCategory == null) {
            return true;
        }

        String fallbackName = getString(R.string.live_category_featured);
        return TextUtils.isEmpty(onlyCategory.getCategoryId())
                || TextUtils.equals(fallbackName, onlyCategory.getCategoryName());
    }

    /**
     * Groups channels by category id, or by the lower-cased name when the id is empty, and counts
     * them in first-seen order. Channels (7, Sports), ("", News) and (7, Sports) give pill "7"
     * with 2 channels and pill "news" with 1.
     */
    private ArrayList<LiveCategoryItem> inferCategoriesFromChannels(ArrayList<LiveChannelItem> channels) {
        LinkedHashMap<String, LiveCategoryItem> discovered = new LinkedHashMap<>();
        for (LiveChannelItem channel : channels) {
            if (channel == null || TextUtils.isEmpty(channel.getCategoryName())) {
                continue;
            }

            String categoryName = channel.getCategoryName().trim();
            if (categoryName.isEmpty()) {
                continue;
            }

            String categoryId = channel.getCategoryId();
            if (TextUtils.isEmpty(categoryId)) {
                categoryId = categoryName.toLowerCase(Locale.US);
            }

            if (discovered.containsKey(categoryId)) {
                LiveCategoryItem existing = discovered.get(categoryId);
                if (existing != null) {
                    existing.setChannelCount(existing.getChannelCount() + 1);
                }
                continue;
            }

            LiveCategoryItem item = new LiveCategoryItem();
            item.setCategoryId(categoryId);
            item.setCategoryName(categoryName);
            item.setChannelCount(1);
            item.setEnabled(true);
            discovered.put(categoryId, item);
        }

        return new ArrayList<>(discovered.values());
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(66) is 181.5, rounded to 182.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
