/*
 * Fetches one sport event by id, then fills in the title, meta line, teams, synopsis, hero image,
 * watch-list toggle, related events and an embedded chat room. The reply's VIDEO_STREAMING_APP
 * object is kept in objSport, which all later steps read, and the Play Now and related-item
 * handlers are wired only in displayData after a successful load. Play Now replaces the hero image
 * in the shared playerSection container with an embed or ExoPlayer fragment, or with the premium
 * panel for a paid event that has no plan or reward unlock. Full-screen and portrait-player events
 * from the global bus resize the player and hide or restore the chat. Back leaves those modes
 * first, before it closes the screen.
 */
package com.app.truefutv;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.adapter.HomeSportAdapter;
import com.app.fragment.EmbeddedImageFragment;
import com.app.fragment.ExoPlayerFragment;
import com.app.fragment.LiveChatFragment;
import com.app.fragment.PremiumContentFragment;
import com.app.item.ItemPlayer;
import com.app.item.ItemSport;
import com.app.util.API;
import com.app.util.Constant;
import com.app.util.Events;
import com.app.util.GlobalBus;
import com.app.util.HttpClientProvider;
import com.app.util.IsRTL;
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
 * Details screen for one sport event, loaded by the "Id" extra: the event plays inline beside its
 * live chat room.
 */
public class SportDetailsActivity extends BaseActivity implements PremiumContentFragment.PremiumUnlockListener,
        LiveChatFragment.ChatHost {

    /**
     * Event id from the "Id" extra. It serves as sport_id in the request, the suffix of the
     * playback key, the default chat room id and the content id for watch list, premium and reward
     * checks.
     */
    String Id;
    TextView textTitle, textMeta, textTeams, textSynopsis;
    ImageView imgActionWatchList;
    LinearLayout lyt_not_found, actionWatchList, sectionRelated;
    MaterialButton btnPlayNow, btnOpenChat;
    ProgressBar mProgressBar;
    RelativeLayout lytParent;
    NestedScrollView nestedScrollView;
    Toolbar toolbar;
    /**
     * frameLayout is the playerSection container, whose content is replaced by hero image, player
     * or premium panel. chatContainer holds the LiveChatFragment.
     */
    FrameLayout frameLayout, chatContainer;
    RecyclerView rvRelated;
    MyApplication myApplication;
    private FragmentManager fragmentManager;
    /**
     * Null until a details reply passes the not-found checks.
     */
    private JSONObject objSport;
    /**
     * Filled from related_sports. The adapter and its click handler both index this list, so a
     * clicked position maps directly to a sport id.
     */
    private final ArrayList<ItemSport> mListRelated = new ArrayList<>();
    /**
     * Poster passed in the pref_image extra, or empty; used as the last fallback for the hero
     * image.
     */
    private String preferredPosterFromIntent = "";
    private boolean isPremium = false;
    boolean isFromNotification = false;
    /**
     * Replaced by readPlanStatus on each details reply.
     */
    boolean isPurchased = false;
    boolean isWatchList = false;
    /**
     * Set when the premium panel reports a reward unlock; it lasts only for this activity
     * instance.
     */
    boolean isRewardUnlocked = false;
    /**
     * Entering full screen clears isPortraitPlayerMode, and entering portrait player mode clears
     * isFullScreen, so at most one of the two is set at a time.
     */
    boolean isFullScreen = false;
    boolean isPortraitPlayerMode = false;
    /**
     * A client owned by this screen, so onDestroy cancels only this screen's requests.
     */
    private final AsyncHttpClient detailsClient = HttpClientProvider.newClient();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBarUtil.setStatusBarTransparent(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sport_details);
        // Registration lets the @Subscribe methods below receive bus events; it is undone in
        // onDestroy.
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
        // A missing extra becomes an empty string, so later TextUtils checks never see null.
        preferredPosterFromIntent = intent.getStringExtra("pref_image") == null ? "" : intent.getStringExtra("pref_image");
        // Only the presence of isNotification matters; its value is never read.
        if (intent.hasExtra("isNotification")) {
            isFromNotification = true;
        }

        frameLayout = findViewById(R.id.playerSection);
        chatContainer = findViewById(R.id.chatContainer);
        lytParent = findViewById(R.id.lytParent);
        nestedScrollView = findViewById(R.id.nestedScrollView);
        mProgressBar = findViewById(R.id.progressBar1);
        lyt_not_found = findViewById(R.id.lyt_not_found);
        textTitle = findViewById(R.id.textTitle);
        textMeta = findViewById(R.id.textMeta);
        textTeams = findViewById(R.id.textTeams);
        textSynopsis = findViewById(R.id.textSynopsis);
        btnPlayNow = findViewById(R.id.btnPlayNow);
        btnOpenChat = findViewById(R.id.btnOpenChat);
        actionWatchList = findViewById(R.id.actionWatchList);
        imgActionWatchList = findViewById(R.id.imgActionWatchList);
        sectionRelated = findViewById(R.id.sectionRelated);
        rvRelated = findViewById(R.id.rv_related);
        rvRelated.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // Sizes the player container before any fragment is placed in it.
        applyPlayerSectionSize(frameLayout);

        if (NetworkUtils.isConnected(this)) {
            getDetails();
        } else {
            // Offline, only a toast appears; the progress bar and the not-found view are left
            // untouched.
            showToast(getString(R.string.conne_msg1));
        }
    }

    /**
     * Sends sport_id and user_id (empty when logged out). An object carrying "status", or a reply
     * that can't be read, shows the not-found view.
     */
    private void getDetails() {
        RequestParams params = new RequestParams();
        JsonObject json = (JsonObject) new Gson().toJsonTree(new API());
        json.addProperty("sport_id", Id);
        // Logged-out users send an empty user_id.
        json.addProperty("user_id", myApplication.getIsLogin() ? myApplication.getUserId_2() : "");
        params.put("data", API.toBase64(json.toString()));

        detailsClient.post(Constant.SPORT_DETAILS_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                mProgressBar.setVisibility(View.VISIBLE);
                // The content is hidden while loading and shown again only after a successful
                // parse.
                lytParent.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The reply can arrive after the screen has started closing, so view updates are
                // skipped then.
                if (!isActivityAlive()) {
                    return;
                }
                mProgressBar.setVisibility(View.GONE);
                try {
                    JSONObject objJson = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
                    // The plan status is read from the whole reply before the details are checked,
                    // so even a not-found reply updates isPurchased.
                    isPurchased = readPlanStatus(myApplication, objJson);
                    // Throws when the key is missing or is not an object, which leads to the catch
                    // and the not-found view.
                    JSONObject objDetails = objJson.getJSONObject("VIDEO_STREAMING_APP");
                    if (objDetails.length() == 0 || objDetails.has("status")) {
                        lyt_not_found.setVisibility(View.VISIBLE);
                        return;
                    }
                    objSport = objDetails;
                    JSONArray related = objSport.optJSONArray("related_sports");
                    // The null check in the loop condition lets a reply without related_sports add
                    // nothing. An entry without sport_id makes getString throw, which fails the
                    // whole load.
                    for (int i = 0; related != null && i < related.length(); i++) {
                        JSONObject objRelated = related.getJSONObject(i);
                        ItemSport itemSport = new ItemSport();
                        itemSport.setSportId(objRelated.getString("sport_id"));
                        itemSport.setSportName(objRelated.optString("sport_title"));
                        itemSport.setSportImage(objRelated.optString("sport_poster"));
                        // "Paid" in any letter case marks the item as premium; every other value
                        // counts as free.
                        itemSport.setPremium("Paid".equalsIgnoreCase(objRelated.optString("sport_access")));
                        mListRelated.add(itemSport);
                    }
                    lytParent.setVisibility(View.VISIBLE);
                    displayData();
                } catch (JSONException e) {
                    e.printStackTrace();
                    lytParent.setVisibility(View.GONE);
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
     * Reads objSport into the views. The meta line joins only non-empty fields with " · ". With
     * championship "Cup", an empty category, no date and duration "90 min", it shows "Cup · 90
     * min".
     */
    private void displayData() {
        isPremium = "Paid".equalsIgnoreCase(objSport.optString("sport_access"));
        isWatchList = objSport.optBoolean("in_watchlist", false);
        textTitle.setText(objSport.optString("sport_title"));

        ArrayList<String> meta = new ArrayList<>();
        for (String key : new String[]{"championship_name", "category_name", "date", "sport_duration"}) {
            if (!TextUtils.isEmpty(objSport.optString(key))) {
                meta.add(objSport.optString(key));
            }
        }
        textMeta.setText(TextUtils.join(" · ", meta));
        String homeTeam = objSport.optString("home_team_name");
        String awayTeam = objSport.optString("away_team_name");
        // The teams line appears only when both team names are present.
        if (TextUtils.isEmpty(homeTeam) || TextUtils.isEmpty(awayTeam)) {
            textTeams.setVisibility(View.GONE);
        } else {
            textTeams.setText(getString(R.string.sport_teams, homeTeam, awayTeam));
        }
        // The HTML description is turned into plain text, so its markup is dropped.
        textSynopsis.setText(Html.fromHtml(objSport.optString("description"), Html.FROM_HTML_MODE_LEGACY).toString().trim());

        // The hero image fills the player section until Play Now is tapped.
        // commitAllowingStateLoss lets the commit go through even if the activity state has
        // already been saved, at the risk of losing the change on restore.
        fragmentManager.beginTransaction()
                .replace(R.id.playerSection, EmbeddedImageFragment.newInstance("", resolveHeroImage(), false))
                .commitAllowingStateLoss();

        updateWatchListActionIcon();
        actionWatchList.setOnClickListener(v -> toggleWatchListState());
        btnPlayNow.setOnClickListener(v -> initPlayer());

        // The event's chat room; the details name it, else the room is the event itself.
        String roomType = objSport.optString("live_chat_room_type", "sport");
        String roomId = objSport.optString("live_chat_room_id", Id);
        // The chat is added under LiveChatFragment.TAG so openChat can find it again.
        fragmentManager.beginTransaction()
                .replace(R.id.chatContainer, LiveChatFragment.newInstance(roomType, roomId), LiveChatFragment.TAG)
                .commitAllowingStateLoss();
        // The chat starts visible and the button hidden; the button returns only when the chat
        // asks to close.
        btnOpenChat.setVisibility(View.GONE);
        btnOpenChat.setOnClickListener(v -> openChat());

        if (mListRelated.isEmpty()) {
            sectionRelated.setVisibility(View.GONE);
        } else {
            HomeSportAdapter relatedAdapter = new HomeSportAdapter(this, mListRelated);
            relatedAdapter.setOnItemClickListener(position -> {
                Intent intent = new Intent(SportDetailsActivity.this, SportDetailsActivity.class);
                // This activity is already in the task, so CLEAR_TOP without SINGLE_TOP finishes
                // this instance and starts a fresh one for the related id instead of stacking
                // details screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("Id", mListRelated.get(position).getSportId());
                startActivity(intent);
            });
            rvRelated.setAdapter(relatedAdapter);
        }
    }

    /**
     * Fallback order is sport_image, then sport_poster, then the intent poster; the result is
     * empty if all three are missing.
     */
    private String resolveHeroImage() {
        String image = objSport.optString("sport_image");
        if (TextUtils.isEmpty(image)) {
            image = objSport.optString("sport_poster");
        }
        return TextUtils.isEmpty(image) ? preferredPosterFromIntent : image;
    }

    /**
     * A paid event plays only with a plan or a reward unlock; otherwise the premium panel takes the player's place.
     */
    private void initPlayer() {
        if (isPremium && !isPurchased && !hasRewardUnlockForCurrentSport()) {
            showPremiumContentPanel();
        } else {
            setPlayer();
        }
    }

    /**
     * Without video_url, a toast appears and the player section keeps its current content. Saved
     * progress is seeded first; a position of 95 seconds becomes 95000 ms, and progress_percent is
     * passed on unchanged.
     */
    private void setPlayer() {
        String videoUrl = objSport.optString("video_url");
        if (TextUtils.isEmpty(videoUrl)) {
            showToast(getString(R.string.stream_not_found));
            return;
        }
        // The server reports seconds and the player store takes milliseconds.
        myApplication.seedPlaybackProgress(
                "sport_" + Id,
                objSport.optLong("playback_position_seconds", 0L) * 1000L,
                objSport.optLong("playback_duration_seconds", 0L) * 1000L,
                objSport.optInt("progress_percent", 0)
        );
        Fragment playerFragment;
        // "Embed" must match exactly, unlike the case-insensitive sport_access check.
        if ("Embed".equals(objSport.optString("video_type"))) {
            playerFragment = EmbeddedImageFragment.newInstance(videoUrl, resolveHeroImage(), true);
        } else {
            playerFragment = ExoPlayerFragment.newInstance(getPlayerData());
        }
        fragmentManager.beginTransaction()
                .replace(R.id.playerSection, playerFragment)
                .commitAllowingStateLoss();
    }

    /**
     * Missing backup URLs become empty strings. The VAST tag is blanked when ads are off, and the
     * quality option is enabled only when StreamVariantUtil finds stream variants.
     */
    private ItemPlayer getPlayerData() {
        ItemPlayer objPlayer = new ItemPlayer();
        objPlayer.setDefaultUrl(objSport.optString("video_url"));
        objPlayer.setBackupUrl2(objSport.optString("video_url2"));
        objPlayer.setBackupUrl3(objSport.optString("video_url3"));
        objPlayer.setPlaybackKey("sport_" + Id);
        objPlayer.setPlaybackContentType("Sports");
        objPlayer.setPlaybackContentId(Id);
        objPlayer.setPlaybackTitle(objSport.optString("sport_title"));
        objPlayer.setVastTagUrl(myApplication.shouldShowAds() ? objSport.optString("vast_tag_url") : "");
        objPlayer.setSubTitles(new ArrayList<>());
        StreamVariantUtil.parseInto(objPlayer, objSport);
        objPlayer.setQuality(objPlayer.hasStreamVariants());
        return objPlayer;
    }

    private void showPremiumContentPanel() {
        // When the offer is blocked, nothing is replaced and the hero image stays.
        if (isPremiumOfferBlocked(myApplication)) {
            return;
        }
        fragmentManager.beginTransaction()
                .replace(R.id.playerSection, PremiumContentFragment.newInstance(Id, "Sports"))
                .commitAllowingStateLoss();
    }

    /**
     * Any one of the three unlocks is enough: this screen's reward, a platform-wide reward, or a
     * reward stored for this event.
     */
    private boolean hasRewardUnlockForCurrentSport() {
        return isRewardUnlocked
                || myApplication.isPlatformRewardUnlocked()
                || myApplication.isContentRewardUnlocked(Id, "Sports");
    }

    private void toggleWatchListState() {
        // The current state is passed in; the callback stores the new status and redraws the icon,
        // and its message is not used.
        toggleWatchList(myApplication, Id, "Sports", isWatchList, (status, message) -> {
            isWatchList = status;
            updateWatchListActionIcon();
        });
    }

    private void updateWatchListActionIcon() {
        bindWatchListIcon(imgActionWatchList, isWatchList);
    }

    private void openChat() {
        chatContainer.setVisibility(View.VISIBLE);
        btnOpenChat.setVisibility(View.GONE);
        // The chat fragment is looked up by tag rather than held in a field, so it is found again
        // after fragment changes.
        Fragment chatFragment = fragmentManager.findFragmentByTag(LiveChatFragment.TAG);
        if (chatFragment instanceof LiveChatFragment) {
            ((LiveChatFragment) chatFragment).showChat();
        }
    }

    @Override
    public void onChatCloseRequested() {
        // Hiding the chat and showing the button is also what gotoPortraitScreen later reads to
        // decide whether the chat should come back.
        chatContainer.setVisibility(View.GONE);
        btnOpenChat.setVisibility(View.VISIBLE);
    }

    @Subscribe
    public void getFullScreen(Events.FullScreen fullScreen) {
        // Leaving full screen goes through gotoPortraitScreen, which also clears portrait player
        // mode.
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
            // The toolbar is hidden here because this mode does not go through
            // showPlayerFullScreen.
            toolbar.setVisibility(View.GONE);
            enterImmersivePlayerMode();
        } else if (isPortraitPlayerMode) {
            gotoPortraitScreen();
        }
    }

    private void gotoFullScreen() {
        chatContainer.setVisibility(View.GONE);
        showPlayerFullScreen(nestedScrollView, toolbar, frameLayout, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private void gotoPortraitScreen() {
        isPortraitPlayerMode = false;
        // The chat returns only if the user had not closed it; a visible Open Chat button means it
        // was closed.
        chatContainer.setVisibility(btnOpenChat.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        showPlayerInline(nestedScrollView, toolbar, frameLayout);
    }

    @Override
    public void onBackPressed() {
        // Back unwinds in order: full screen, then portrait player mode, then a notification
        // launch, then the normal back action.
        if (isFullScreen) {
            Events.FullScreen fullScreen = new Events.FullScreen();
            fullScreen.setFullScreen(false);
            // The exit goes through the bus, so this screen's own handler and any other subscriber
            // react to the same event.
            GlobalBus.getBus().post(fullScreen);
        } else if (isPortraitPlayerMode) {
            Events.PortraitPlayerMode playerModeEvent = new Events.PortraitPlayerMode();
            playerModeEvent.setEnabled(false);
            GlobalBus.getBus().post(playerModeEvent);
        } else if (isFromNotification) {
            // Opened from a notification, Back goes to MainActivity instead of whatever lies below
            // in the task.
            Intent intent = new Intent(SportDetailsActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPremiumUnlockedByReward(String contentId, String contentType) {
        // The flag is set before the player starts, so later Play Now taps skip the premium panel.
        isRewardUnlocked = true;
        setPlayer();
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending details request; the isActivityAlive checks still guard any callback
        // that was already running.
        detailsClient.cancelAllRequests(true);
        GlobalBus.getBus().unregister(this);
        super.onDestroy();
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private boolean isActivityAlive() {
        return !isFinishing() && !isDestroyed();
    }
}
