/*
 * Fetches one series' details and fills the header, season chips, episode list, cast and related
 * rows, then plays a chosen episode in the player area above them. getDetails parses the reply
 * into fields that the adapters share. displayData builds the views and selects the first season,
 * and each season change reloads the episodes through a separate HTTP client. A tap on Play or on
 * an episode goes through playEpisode, which checks access and either holds the episode until
 * onPremiumUnlockedByReward fires or passes it to setPlayer. Full-screen and portrait player modes
 * switch on events from the shared bus, and onBackPressed posts the events that leave them.
 */
package com.app.truefutv;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.adapter.ActorDirectorAdapter;
import com.app.adapter.HomeShowAdapter;
import com.app.adapter.InfoAdapter;
import com.app.fragment.EmbeddedImageFragment;
import com.app.fragment.ExoPlayerFragment;
import com.app.fragment.PremiumContentFragment;
import com.app.item.ItemActor;
import com.app.item.ItemPlayer;
import com.app.item.ItemShow;
import com.app.item.ItemSubTitle;
import com.app.util.API;
import com.app.util.Constant;
import com.app.util.Events;
import com.app.util.GlobalBus;
import com.app.util.HttpClientProvider;
import com.app.util.ImageLoader;
import com.app.util.IsRTL;
import com.app.util.LogoViewBinder;
import com.app.util.NetworkUtils;
import com.app.util.StatusBarUtil;
import com.app.util.StreamVariantUtil;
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

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details screen for one series, loaded by the "Id" extra: its seasons, the episodes of the chosen
 * season, and inline playback of an episode with its progress kept per episode.
 */
public class ShowDetailsActivity extends BaseActivity implements PremiumContentFragment.PremiumUnlockListener {

    /**
     * Sent as show_id with the details and episode requests. It is also the content id for the
     * watchlist, the reward check and the premium dialog.
     */
    String Id;
    TextView textTitle, textSynopsis, tvGenreTag;
    ImageView imageTitleLogo, imgActionWatchList;
    LinearLayout lyt_not_found, lytActors, sectionSeasons, sectionRelated, actionWatchList;
    RecyclerView rvInfo, rvSeason, rvEpisode, rvActor, rvRelated;
    MaterialButton btnPlayNow;
    ProgressBar mProgressBar, progressEpisodes;
    RelativeLayout lytParent;
    NestedScrollView nestedScrollView;
    Toolbar toolbar;
    FrameLayout frameLayout;
    MyApplication myApplication;
    private FragmentManager fragmentManager;
    /**
     * Filled once by getDetails, then read by displayData, playEpisode and the hero preview.
     */
    private final ItemShow itemShow = new ItemShow();
    /**
     * Image for the hero preview: show_banner, else the poster that getDetails already resolved.
     */
    private String showBanner = "";
    private final ArrayList<String> mListInfo = new ArrayList<>();
    private final ArrayList<String> genreList = new ArrayList<>();
    private final ArrayList<JSONObject> mListSeason = new ArrayList<>();
    private final ArrayList<JSONObject> mListEpisode = new ArrayList<>();
    private final ArrayList<ItemActor> mListActor = new ArrayList<>();
    private final ArrayList<ItemShow> mListRelated = new ArrayList<>();
    private SeasonAdapter seasonAdapter;
    private EpisodeAdapter episodeAdapter;
    /**
     * Index into mListSeason of the highlighted season. The season adapter compares each row's
     * position against it.
     */
    private int selectedSeason = 0;
    /**
     * Episode held while the premium dialog is open. It is played and cleared when a reward unlock
     * is reported.
     */
    private JSONObject pendingEpisode;
    /**
     * Images passed in by the opening screen. They are used only when the reply's poster or logo
     * is empty or "null".
     */
    private String preferredPosterFromIntent = "";
    private String preferredLogoFromIntent = "";
    boolean isFromNotification = false;
    /**
     * Plan status read from the details reply. Together with the reward unlocks it decides whether
     * premium episodes play.
     */
    boolean isPurchased = false;
    boolean isWatchList = false;
    /**
     * An upcoming series blocks playback in setPlayer even when an episode has a URL.
     */
    boolean isUpcoming = false;
    boolean isRewardUnlocked = false;
    /**
     * isFullScreen and isPortraitPlayerMode track the two player modes and are both false when the
     * player is inline. Each mode's handler clears the other mode's flag.
     */
    boolean isFullScreen = false;
    boolean isPortraitPlayerMode = false;
    /**
     * Separate clients let a season change cancel the pending episode request without cancelling
     * the details request. onDestroy cancels both.
     */
    private final AsyncHttpClient detailsClient = HttpClientProvider.newClient();
    private final AsyncHttpClient episodeClient = HttpClientProvider.newClient();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBarUtil.setStatusBarTransparent(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_details);
        // Registered before any request starts and unregistered in onDestroy, so the @Subscribe
        // methods below receive player-mode events only while the screen exists.
        GlobalBus.getBus().register(this);
        IsRTL.ifSupported(this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        myApplication = MyApplication.getInstance();
        fragmentManager = getSupportFragmentManager();
        Intent intent = getIntent();
        Id = intent.getStringExtra("Id");
        // A missing extra becomes "", so firstNonEmpty can fall back to it without a null check.
        preferredPosterFromIntent = intent.getStringExtra("pref_image") == null ? "" : intent.getStringExtra("pref_image");
        preferredLogoFromIntent = intent.getStringExtra("pref_logo") == null ? "" : intent.getStringExtra("pref_logo");
        if (intent.hasExtra("isNotification")) {
            isFromNotification = true;
        }

        frameLayout = findViewById(R.id.playerSection);
        lytParent = findViewById(R.id.lytParent);
        nestedScrollView = findViewById(R.id.nestedScrollView);
        mProgressBar = findViewById(R.id.progressBar1);
        lyt_not_found = findViewById(R.id.lyt_not_found);
        textTitle = findViewById(R.id.textTitle);
        imageTitleLogo = findViewById(R.id.imageTitleLogo);
        textSynopsis = findViewById(R.id.textSynopsis);
        tvGenreTag = findViewById(R.id.tvGenreTag);
        btnPlayNow = findViewById(R.id.btnPlayNow);
        actionWatchList = findViewById(R.id.actionWatchList);
        imgActionWatchList = findViewById(R.id.imgActionWatchList);
        sectionSeasons = findViewById(R.id.sectionSeasons);
        progressEpisodes = findViewById(R.id.progressEpisodes);
        lytActors = findViewById(R.id.lytActors);
        sectionRelated = findViewById(R.id.sectionRelated);
        rvInfo = findViewById(R.id.rv_info);
        rvSeason = findViewById(R.id.rv_season);
        rvEpisode = findViewById(R.id.rv_episode);
        rvActor = findViewById(R.id.rv_actor);
        rvRelated = findViewById(R.id.rv_related);
        applyPlayerSectionSize(frameLayout);

        rvInfo.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rvSeason.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rvEpisode.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // With nested scrolling off, the episode list moves with the page's NestedScrollView
        // instead of scrolling on its own.
        rvEpisode.setNestedScrollingEnabled(false);
        rvActor.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rvRelated.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

        if (NetworkUtils.isConnected(this)) {
            getDetails();
        } else {
            showToast(getString(R.string.conne_msg1));
        }
    }

    /**
     * Sends show_id and user_id (empty when logged out). An object carrying "status", or a reply
     * that can't be read, shows the not-found view.
     */
    private void getDetails() {
        RequestParams params = new RequestParams();
        JsonObject json = (JsonObject) new Gson().toJsonTree(new API());
        json.addProperty("show_id", Id);
        // When logged out, an empty user_id is sent.
        json.addProperty("user_id", myApplication.getIsLogin() ? myApplication.getUserId_2() : "");
        params.put("data", API.toBase64(json.toString()));

        detailsClient.post(Constant.SHOW_DETAILS_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                mProgressBar.setVisibility(View.VISIBLE);
                lytParent.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A reply that arrives after the screen started closing is dropped before any view
                // is touched.
                if (!isActivityAlive()) {
                    return;
                }
                mProgressBar.setVisibility(View.GONE);
                try {
                    JSONObject objJson = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
                    // Read before the series object is checked, so the plan status is set even
                    // when the series turns out missing.
                    isPurchased = readPlanStatus(myApplication, objJson);
                    JSONObject objShow = objJson.getJSONObject("VIDEO_STREAMING_APP");
                    // lytParent stays hidden from onStart, so only the not-found view shows.
                    if (objShow.length() == 0 || objShow.has("status")) {
                        lyt_not_found.setVisibility(View.VISIBLE);
                        return;
                    }
                    // getString throws when show_id is missing, which shows the not-found view
                    // just as an unreadable reply does.
                    itemShow.setShowId(objShow.getString("show_id"));
                    itemShow.setShowName(objShow.optString("show_title"));
                    itemShow.setShowDescription(objShow.optString("show_info"));
                    itemShow.setShowImage(firstNonEmpty(objShow.optString("show_poster"), preferredPosterFromIntent));
                    itemShow.setShowLogo(firstNonEmpty(objShow.optString("show_logo"), preferredLogoFromIntent));
                    itemShow.setShowLanguage(objShow.optString("show_lang"));
                    itemShow.setShowContentRating(objShow.optString("content_rating"));
                    // Only show_access equal to "Paid", in any letter case, marks the series
                    // premium.
                    itemShow.setPremium("Paid".equalsIgnoreCase(objShow.optString("show_access")));
                    showBanner = firstNonEmpty(objShow.optString("show_banner"), itemShow.getShowImage());
                    isWatchList = objShow.optBoolean("in_watchlist", false);
                    isUpcoming = objShow.optBoolean("upcoming", false);

                    mListInfo.clear();
                    // Info chips come in this order: rating or the default rating text, then the
                    // release date and language when present. Example: content_rating "PG", no
                    // release date and language "Hindi" give ["PG", "Hindi"].
                    mListInfo.add(firstNonEmpty(objShow.optString("content_rating"), getString(R.string.home_rating_default)));
                    if (!TextUtils.isEmpty(objShow.optString("release_date"))) {
                        mListInfo.add(objShow.optString("release_date"));
                    }
                    if (!TextUtils.isEmpty(itemShow.getShowLanguage())) {
                        mListInfo.add(itemShow.getShowLanguage());
                    }

                    // A missing season_list throws and shows not-found. The lists are appended to
                    // without clearing, because getDetails runs only from onCreate.
                    JSONArray seasons = objShow.getJSONArray("season_list");
                    for (int i = 0; i < seasons.length(); i++) {
                        mListSeason.add(seasons.getJSONObject(i));
                    }
                    JSONArray actors = objShow.optJSONArray("actor_list");
                    // The cast list is optional, but each entry needs ad_id and ad_name. A missing
                    // one throws and hides the whole series behind the not-found view.
                    for (int i = 0; actors != null && i < actors.length(); i++) {
                        JSONObject objActor = actors.getJSONObject(i);
                        ItemActor itemActor = new ItemActor();
                        itemActor.setActorId(objActor.getString("ad_id"));
                        itemActor.setActorName(objActor.getString("ad_name"));
                        itemActor.setActorImage(objActor.optString("ad_image"));
                        mListActor.add(itemActor);
                    }
                    JSONArray genres = objShow.optJSONArray("genre_list");
                    for (int i = 0; genres != null && i < genres.length(); i++) {
                        // Only the first genre is displayed, in tvGenreTag.
                        genreList.add(genres.getJSONObject(i).optString("genre_name"));
                    }
                    JSONArray related = objShow.optJSONArray("related_shows");
                    for (int i = 0; related != null && i < related.length(); i++) {
                        mListRelated.add(parseShowCard(related.getJSONObject(i)));
                    }
                    lytParent.setVisibility(View.VISIBLE);
                    displayData();
                } catch (JSONException e) {
                    e.printStackTrace();
                    lyt_not_found.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (!isActivityAlive()) {
                    return;
                }
                mProgressBar.setVisibility(View.GONE);
                lyt_not_found.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * A series card from a list inside a details reply.
     */
    static ItemShow parseShowCard(JSONObject objShow) throws JSONException {
        // Only show_id is required here; optString turns the other missing fields into "".
        ItemShow itemShow = new ItemShow();
        itemShow.setShowId(objShow.getString("show_id"));
        itemShow.setShowName(objShow.optString("show_title"));
        itemShow.setShowImage(objShow.optString("show_poster"));
        itemShow.setShowLogo(objShow.optString("show_logo"));
        itemShow.setPremium("Paid".equalsIgnoreCase(objShow.optString("show_access")));
        return itemShow;
    }

    private void displayData() {
        LogoViewBinder.bind(imageTitleLogo, textTitle, itemShow.getShowLogo(), itemShow.getShowName(), true);
        rvInfo.setAdapter(new InfoAdapter(mListInfo));
        // The synopsis HTML is turned into plain text and trimmed, so neither markup nor
        // surrounding blank lines show.
        textSynopsis.setText(Html.fromHtml(itemShow.getShowDescription(), Html.FROM_HTML_MODE_LEGACY).toString().trim());
        tvGenreTag.setText(genreList.isEmpty() ? getString(R.string.show_genre_default) : genreList.get(0));
        // The player area shows the banner until an episode starts.
        showHeroPreview();

        updateWatchListActionIcon();
        actionWatchList.setOnClickListener(v -> toggleWatchListState());
        // Play resolves its episode when tapped, using the season shown at that moment. Before
        // that season's episodes load, it finds none and shows the stream-not-found toast.
        btnPlayNow.setOnClickListener(v -> playEpisode(resolveResumeEpisode()));

        // With no seasons, both the season section and Play are hidden. The adapters exist only
        // when there are seasons, and selectSeason and getEpisodes rely on them.
        if (mListSeason.isEmpty()) {
            sectionSeasons.setVisibility(View.GONE);
            btnPlayNow.setVisibility(View.GONE);
        } else {
            seasonAdapter = new SeasonAdapter();
            rvSeason.setAdapter(seasonAdapter);
            episodeAdapter = new EpisodeAdapter();
            rvEpisode.setAdapter(episodeAdapter);
            selectSeason(0);
        }

        if (mListActor.isEmpty()) {
            lytActors.setVisibility(View.GONE);
        } else {
            ActorDirectorAdapter actorAdapter = new ActorDirectorAdapter(this, mListActor);
            actorAdapter.setOnItemClickListener(position -> {
                Intent intent = new Intent(ShowDetailsActivity.this, ActorDirectorDetailActivity.class);
                // CLEAR_TOP removes any screens above an existing instance of the target activity
                // in this task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("adId", mListActor.get(position).getActorId());
                intent.putExtra("adName", mListActor.get(position).getActorName());
                intent.putExtra("isActor", true);
                startActivity(intent);
            });
            rvActor.setAdapter(actorAdapter);
        }

        if (mListRelated.isEmpty()) {
            sectionRelated.setVisibility(View.GONE);
        } else {
            HomeShowAdapter relatedAdapter = new HomeShowAdapter(this, mListRelated);
            relatedAdapter.setOnItemClickListener(position -> {
                Intent intent = new Intent(ShowDetailsActivity.this, ShowDetailsActivity.class);
                // A related series opens another instance of this screen with its id in "Id".
                // CLEAR_TOP removes the screens above an existing instance, if one is in the task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("Id", mListRelated.get(position).getShowId());
                startActivity(intent);
            });
            rvRelated.setAdapter(relatedAdapter);
        }
    }

    private void selectSeason(int position) {
        // The highlight is redrawn before the fetch, so the chip changes at once.
        selectedSeason = position;
        seasonAdapter.notifyDataSetChanged();
        getEpisodes(mListSeason.get(position).optString("season_id"));
    }

    /**
     * Sends show_id, season_id and user_id. The list replaces the shown episodes; a failed call
     * leaves the list empty.
     */
    private void getEpisodes(String seasonId) {
        // Cancelling first keeps a late reply for the previous season out of the list. Clearing
        // and notifying leaves the list empty while the new season loads.
        episodeClient.cancelAllRequests(true);
        mListEpisode.clear();
        episodeAdapter.notifyDataSetChanged();

        RequestParams params = new RequestParams();
        JsonObject json = (JsonObject) new Gson().toJsonTree(new API());
        json.addProperty("show_id", Id);
        json.addProperty("season_id", seasonId);
        json.addProperty("user_id", myApplication.getIsLogin() ? myApplication.getUserId_2() : "");
        params.put("data", API.toBase64(json.toString()));

        episodeClient.post(Constant.EPISODE_LIST_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progressEpisodes.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (!isActivityAlive()) {
                    return;
                }
                progressEpisodes.setVisibility(View.GONE);
                try {
                    JSONObject objJson = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
                    JSONArray episodes = objJson.getJSONArray("VIDEO_STREAMING_APP");
                    for (int i = 0; i < episodes.length(); i++) {
                        JSONObject objEpisode = episodes.getJSONObject(i);
                        // Entries carrying "status" are skipped, so a reply that holds only a
                        // status object yields an empty list.
                        if (!objEpisode.has("status")) {
                            mListEpisode.add(objEpisode);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The adapter is notified even after a parse error, so it shows whatever episodes
                // were added before the error.
                episodeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (!isActivityAlive()) {
                    return;
                }
                // On failure the list stays empty, as getEpisodes left it.
                progressEpisodes.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Play resumes the first started but unfinished episode of the shown season, else its first
     * episode.
     */
    private JSONObject resolveResumeEpisode() {
        for (JSONObject episode : mListEpisode) {
            int percent = episodeProgressPercent(episode);
            // Unfinished means 1 to 94 percent. Example: progress 100, 40, 0 returns the second
            // episode. Progress 0, 96, 0 has none in range, so the first episode is returned.
            if (percent > 0 && percent < 95) {
                return episode;
            }
        }
        return mListEpisode.isEmpty() ? null : mListEpisode.get(0);
    }

    private int episodeProgressPercent(JSONObject episode) {
        // Takes the larger of the server percent and the percent stored on the device under
        // "show_ep_" plus the episode id. For example, server 30 and device 55 give 55.
        return Math.max(episode.optInt("progress_percent", 0),
                myApplication.getPlaybackProgressPercent("show_ep_" + episode.optString("episode_id")));
    }

    /**
     * A paid series or episode plays only with a plan or a reward unlock; otherwise the premium
     * dialog opens and the episode waits for the unlock.
     */
    private void playEpisode(JSONObject episode) {
        if (episode == null) {
            showToast(getString(R.string.stream_not_found));
            return;
        }
        // A free episode of a paid series still counts as premium. A "Paid" episode counts as
        // premium even when the series is free.
        boolean isPremium = itemShow.isPremium() || "Paid".equalsIgnoreCase(episode.optString("video_access"));
        if (isPremium && !isPurchased && !hasRewardUnlockForCurrentShow()) {
            // Only the last locked episode tapped waits. A second tap while the dialog applies
            // replaces it.
            pendingEpisode = episode;
            openPremiumContentDialog(myApplication, Id, "Shows");
            return;
        }
        setPlayer(episode);
    }

    private void setPlayer(JSONObject episode) {
        String episodeId = episode.optString("episode_id");
        String videoUrl = episode.optString("video_url");
        // This check comes before the progress is seeded, so a blocked episode doesn't change the
        // stored progress.
        if (TextUtils.isEmpty(videoUrl) || isUpcoming) {
            showToast(getString(R.string.stream_not_found));
            return;
        }
        // The server reports seconds and the player store takes milliseconds, under the same
        // "show_ep_" key the player saves to.
        myApplication.seedPlaybackProgress(
                "show_ep_" + episodeId,
                episode.optLong("playback_position_seconds", 0L) * 1000L,
                episode.optLong("playback_duration_seconds", 0L) * 1000L,
                episode.optInt("progress_percent", 0)
        );
        // Embed episodes show EmbeddedImageFragment with the URL and episode image, and don't
        // switch to full screen. Every other type goes to the player fragment.
        if ("Embed".equals(episode.optString("video_type"))) {
            fragmentManager.beginTransaction()
                    .replace(R.id.playerSection, EmbeddedImageFragment.newInstance(videoUrl, episode.optString("episode_image"), true))
                    .commitAllowingStateLoss();
            return;
        }
        ExoPlayerFragment exoPlayerFragment = ExoPlayerFragment.newInstance(getPlayerData(episode));
        // runOnCommit calls openPlayerInFullscreen once the replace is applied, so the full-screen
        // event follows the new player. commitAllowingStateLoss lets the change go through after
        // the state is saved.
        fragmentManager.beginTransaction()
                .replace(R.id.playerSection, exoPlayerFragment)
                .runOnCommit(this::openPlayerInFullscreen)
                .commitAllowingStateLoss();
    }

    private ItemPlayer getPlayerData(JSONObject episode) {
        String episodeId = episode.optString("episode_id");
        ItemPlayer objPlayer = new ItemPlayer();
        objPlayer.setDefaultUrl(episode.optString("video_url"));
        objPlayer.setBackupUrl2(episode.optString("video_url2"));
        objPlayer.setBackupUrl3(episode.optString("video_url3"));
        objPlayer.setPlaybackKey("show_ep_" + episodeId);
        objPlayer.setPlaybackContentType("Shows");
        objPlayer.setPlaybackContentId(episodeId);
        // The ad tag is passed only when shouldShowAds is true; otherwise it is empty.
        objPlayer.setVastTagUrl(myApplication.shouldShowAds() ? episode.optString("vast_tag_url") : "");
        StreamVariantUtil.parseInto(objPlayer, episode);
        objPlayer.setQuality480(episode.optString("video_url_480"));
        objPlayer.setQuality720(episode.optString("video_url_720"));
        objPlayer.setQuality1080(episode.optString("video_url_1080"));
        // The quality choice is offered when any fixed-quality URL or parsed stream variant
        // exists.
        objPlayer.setQuality(!objPlayer.getQuality480().isEmpty() || !objPlayer.getQuality720().isEmpty()
                || !objPlayer.getQuality1080().isEmpty() || objPlayer.hasStreamVariants());

        ArrayList<ItemSubTitle> listSubtitle = new ArrayList<>();
        // An "Off" entry with id "0" always comes first. Slots 1 to 3 are added only when their
        // language is set, with the slot number as id. Example: only subtitle_language2 set gives
        // ids "0" and "2", so the size is 2 and subtitles are on.
        listSubtitle.add(new ItemSubTitle("0", getString(R.string.off_sub_title), ""));
        for (int i = 1; i <= 3; i++) {
            String language = episode.optString("subtitle_language" + i);
            if (!language.isEmpty()) {
                listSubtitle.add(new ItemSubTitle(String.valueOf(i), language, episode.optString("subtitle_url" + i)));
            }
        }
        objPlayer.setSubTitles(listSubtitle);
        objPlayer.setSubTitle(listSubtitle.size() > 1);
        return objPlayer;
    }

    private void showHeroPreview() {
        fragmentManager.beginTransaction()
                .replace(R.id.playerSection, EmbeddedImageFragment.newInstance("", showBanner, false))
                .commitAllowingStateLoss();
    }

    private boolean hasRewardUnlockForCurrentShow() {
        // Any one of these three unlocks suffices: the flag set by the reward callback, a
        // platform-wide unlock, or an unlock stored for this series.
        return isRewardUnlocked
                || myApplication.isPlatformRewardUnlocked()
                || myApplication.isContentRewardUnlocked(Id, "Shows");
    }

    private void toggleWatchListState() {
        toggleWatchList(myApplication, Id, "Shows", isWatchList, (status, message) -> {
            // The callback's status becomes the new state, and the icon is redrawn from it.
            isWatchList = status;
            updateWatchListActionIcon();
        });
    }

    private void updateWatchListActionIcon() {
        bindWatchListIcon(imgActionWatchList, isWatchList);
    }

    @Subscribe
    public void getFullScreen(Events.FullScreen fullScreen) {
        // Entering full screen drops the portrait flag, and leaving it returns the player inline.
        isFullScreen = fullScreen.isFullScreen();
        if (isFullScreen) {
            isPortraitPlayerMode = false;
            gotoFullScreen();
        } else {
            gotoPortraitScreen();
        }
    }

    @Subscribe
    public void onPortraitPlayerMode(Events.PortraitPlayerMode playerModeEvent) {
        if (playerModeEvent == null) {
            return;
        }
        if (playerModeEvent.isEnabled()) {
            isPortraitPlayerMode = true;
            isFullScreen = false;
            toolbar.setVisibility(View.GONE);
            enterImmersivePlayerMode();
        } else if (isPortraitPlayerMode) {
            gotoPortraitScreen();
        }
    }

    private void gotoFullScreen() {
        showPlayerFullScreen(nestedScrollView, toolbar, frameLayout, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private void gotoPortraitScreen() {
        isPortraitPlayerMode = false;
        showPlayerInline(nestedScrollView, toolbar, frameLayout);
    }

    private void openPlayerInFullscreen() {
        // Posted to the player view's queue so it runs on a later pass of the main thread, and
        // skipped if the screen is closing by then.
        frameLayout.post(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            isFullScreen = true;
            Events.FullScreen fullScreen = new Events.FullScreen();
            fullScreen.setFullScreen(true);
            GlobalBus.getBus().post(fullScreen);
        });
    }

    @Override
    public void onBackPressed() {
        // Back leaves full screen first, then portrait mode. Only then does a launch from a
        // notification go to MainActivity, or the default back run. The events posted here reach
        // this activity's own subscribers, which restore the inline player.
        if (isFullScreen) {
            Events.FullScreen fullScreen = new Events.FullScreen();
            fullScreen.setFullScreen(false);
            GlobalBus.getBus().post(fullScreen);
        } else if (isPortraitPlayerMode) {
            Events.PortraitPlayerMode playerModeEvent = new Events.PortraitPlayerMode();
            playerModeEvent.setEnabled(false);
            GlobalBus.getBus().post(playerModeEvent);
        } else if (isFromNotification) {
            Intent intent = new Intent(ShowDetailsActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPremiumUnlockedByReward(String contentId, String contentType) {
        // The flag also unlocks later taps on this screen. The held episode goes straight to
        // setPlayer without a new access check. contentId and contentType are not compared.
        isRewardUnlocked = true;
        if (pendingEpisode != null) {
            JSONObject episode = pendingEpisode;
            pendingEpisode = null;
            setPlayer(episode);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling both clients keeps late callbacks from reaching views after this point. The
        // callbacks also check isActivityAlive.
        detailsClient.cancelAllRequests(true);
        episodeClient.cancelAllRequests(true);
        GlobalBus.getBus().unregister(this);
        super.onDestroy();
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private boolean isActivityAlive() {
        return !isFinishing() && !isDestroyed();
    }

    private static String firstNonEmpty(String value, String fallback) {
        // Example: firstNonEmpty("null", "a.jpg") returns "a.jpg", and so does firstNonEmpty("",
        // "a.jpg").
        return TextUtils.isEmpty(value) || "null".equalsIgnoreCase(value) ? fallback : value;
    }

    private class SeasonAdapter extends RecyclerView.Adapter<SeasonAdapter.SeasonHolder> {

        @NonNull
        @Override
        public SeasonHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new SeasonHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_season_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull SeasonHolder holder, int position) {
            holder.textSeason.setText(mListSeason.get(position).optString("season_name"));
            // The selected state together with alpha 1 versus 0.6 marks the current season.
            holder.textSeason.setSelected(position == selectedSeason);
            holder.textSeason.setAlpha(position == selectedSeason ? 1f : 0.6f);
            holder.itemView.setOnClickListener(v -> {
                int adapterPosition = holder.getBindingAdapterPosition();
                // The position is read at tap time, not at bind time. Tapping the season already
                // shown does nothing, so its episodes are not fetched again.
                if (adapterPosition != RecyclerView.NO_POSITION && adapterPosition != selectedSeason) {
                    selectSeason(adapterPosition);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mListSeason.size();
        }

        class SeasonHolder extends RecyclerView.ViewHolder {
            final TextView textSeason;

            SeasonHolder(View itemView) {
                super(itemView);
                textSeason = itemView.findViewById(R.id.textSeason);
            }
        }
    }

    private class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeHolder> {

        @NonNull
        @Override
        public EpisodeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new EpisodeHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_episode_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull EpisodeHolder holder, int position) {
            JSONObject episode = mListEpisode.get(position);
            ImageLoader.loadBanner(holder.imageEpisode, episode.optString("episode_image"), R.drawable.place_holder_show);
            holder.textEpisodeTitle.setText(getString(R.string.show_episode_title,
                    episode.optString("episode_number"), episode.optString("episode_title")));
            holder.textEpisodeDuration.setText(episode.optString("episode_duration"));
            holder.textEpisodeDescription.setText(episode.optString("description"));
            // Uses the same percent as resolveResumeEpisode. At 0, the bar is INVISIBLE, so the
            // row keeps its height.
            int percent = episodeProgressPercent(episode);
            holder.progressEpisode.setProgress(percent);
            holder.progressEpisode.setVisibility(percent > 0 ? View.VISIBLE : View.INVISIBLE);
            holder.itemView.setOnClickListener(v -> {
                int adapterPosition = holder.getBindingAdapterPosition();
                // The position is read at tap time, and a row no longer bound to a position is
                // ignored.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    playEpisode(mListEpisode.get(adapterPosition));
                }
            });
        }

        @Override
        public int getItemCount() {
            return mListEpisode.size();
        }

        class EpisodeHolder extends RecyclerView.ViewHolder {
            final ImageView imageEpisode;
            final TextView textEpisodeTitle, textEpisodeDuration, textEpisodeDescription;
            final ProgressBar progressEpisode;

            EpisodeHolder(View itemView) {
                super(itemView);
                imageEpisode = itemView.findViewById(R.id.imageEpisode);
                textEpisodeTitle = itemView.findViewById(R.id.textEpisodeTitle);
                textEpisodeDuration = itemView.findViewById(R.id.textEpisodeDuration);
                textEpisodeDescription = itemView.findViewById(R.id.textEpisodeDescription);
                progressEpisode = itemView.findViewById(R.id.progressEpisode);
            }
        }
    }
}
