/*
 * Loads one live channel by the id in the intent and fills the header, the now-playing block and
 * the upcoming programme rows. It then either starts the inline player or leaves the channel logo
 * in the player area. Control runs from onCreate to getDetails to displayData, which fills
 * itemPlayer, calls bindProgramme and, when access allows, calls setPlayer. The access flags
 * isPremium, isPurchased and isRewardUnlocked are shared by displayData, initPlayer and the reward
 * callback, so the Play button and a reward unlock both reuse the same filled itemPlayer.
 * Full-screen switching arrives as an event on GlobalBus, where this activity stays registered
 * from onCreate until onDestroy.
 */
package com.app.truefutv;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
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
import androidx.fragment.app.FragmentManager;

import com.app.fragment.EmbeddedImageFragment;
import com.app.fragment.PremiumContentFragment;
import com.app.fragment.TVExoPlayerFragment;
import com.app.item.ItemPlayer;
import com.app.util.API;
import com.app.util.Constant;
import com.app.util.Events;
import com.app.util.GlobalBus;
import com.app.util.HttpClientProvider;
import com.app.util.ImageLoader;
import com.app.util.IsRTL;
import com.app.util.LiveEpgService;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details screen for one live channel, loaded by the "Id" extra: it plays the channel inline and
 * shows what is on now and next from the channel's programme guide.
 */
public class TVDetailsActivity extends BaseActivity implements PremiumContentFragment.PremiumUnlockListener {

    /**
     * Cap on rows in the upcoming list; schedule entries after the eighth still-running one are
     * skipped.
     */
    private static final int MAX_UPCOMING_PROGRAMMES = 8;

    String Id;
    TextView textTitle, tvCategory, textDescription, textNowTitle, textNowSchedule;
    ImageView imageChannelLogo, imgActionWatchList;
    LinearLayout lyt_not_found, lytProgrammes, sectionNow, actionWatchList;
    MaterialButton btnPlayNow;
    ProgressBar mProgressBar, progressNow;
    RelativeLayout lytParent;
    NestedScrollView nestedScrollView;
    Toolbar toolbar;
    FrameLayout frameLayout;
    MyApplication myApplication;
    private FragmentManager fragmentManager;
    /**
     * Built once per screen and filled by displayData; setPlayer hands it to each new player
     * fragment, so it must be filled before the first setPlayer call.
     */
    private final ItemPlayer itemPlayer = new ItemPlayer();
    private String channelName = "";
    private String channelLogo = "";
    /**
     * True only when tv_access is "Paid" in any letter case; a missing or other value makes the
     * channel free.
     */
    private boolean isPremium = false;
    boolean isFromNotification = false;
    boolean isPurchased = false;
    boolean isWatchList = false;
    /**
     * Set only by the reward callback on this screen; the application-level unlocks are checked
     * separately in hasRewardUnlockForCurrentChannel.
     */
    boolean isRewardUnlocked = false;
    /**
     * Mirrors the last FullScreen event and decides what Back does.
     */
    boolean isFullScreen = false;
    /**
     * Kept as a field so onDestroy can cancel the details request if it is still in flight.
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
        setContentView(R.layout.activity_tv_details);
        // Registered before any request starts, so no FullScreen event is missed; onDestroy
        // unregisters it.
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
        // When the extra is absent this is null; it is then sent as a JSON null tv_id and used as
        // the content id as it stands.
        Id = intent.getStringExtra("Id");
        // Only the presence of the extra counts, not its value.
        if (intent.hasExtra("isNotification")) {
            isFromNotification = true;
        }

        frameLayout = findViewById(R.id.playerSection);
        lytParent = findViewById(R.id.lytParent);
        nestedScrollView = findViewById(R.id.nestedScrollView);
        mProgressBar = findViewById(R.id.progressBar1);
        lyt_not_found = findViewById(R.id.lyt_not_found);
        imageChannelLogo = findViewById(R.id.imageChannelLogo);
        textTitle = findViewById(R.id.textTitle);
        tvCategory = findViewById(R.id.tvCategory);
        textDescription = findViewById(R.id.textDescription);
        btnPlayNow = findViewById(R.id.btnPlayNow);
        actionWatchList = findViewById(R.id.actionWatchList);
        imgActionWatchList = findViewById(R.id.imgActionWatchList);
        sectionNow = findViewById(R.id.sectionNow);
        textNowTitle = findViewById(R.id.textNowTitle);
        textNowSchedule = findViewById(R.id.textNowSchedule);
        progressNow = findViewById(R.id.progressNow);
        lytProgrammes = findViewById(R.id.lytProgrammes);
        // Sizes the player area before any fragment is placed in it.
        applyPlayerSectionSize(frameLayout);

        // When offline, only a toast is shown and no request is made.
        if (NetworkUtils.isConnected(this)) {
            getDetails();
        } else {
            showToast(getString(R.string.conne_msg1));
        }
    }

    /**
     * Sends tv_id, user_id and the session name. An object carrying "status", or a reply that
     * can't be read, shows the not-found view.
     */
    private void getDetails() {
        RequestParams params = new RequestParams();
        JsonObject json = (JsonObject) new Gson().toJsonTree(new API());
        json.addProperty("tv_id", Id);
        // A logged-out user sends empty user and session values rather than leaving the keys out.
        json.addProperty("user_id", myApplication.getIsLogin() ? myApplication.getUserId_2() : "");
        json.addProperty("user_session_name", myApplication.getIsLogin() ? myApplication.getUserSession() : "");
        // The server receives the whole request as one Base64 field named data.
        params.put("data", API.toBase64(json.toString()));

        detailsClient.post(Constant.TV_DETAILS_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                mProgressBar.setVisibility(View.VISIBLE);
                lytParent.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A reply can arrive after the user has left, so view updates are skipped for a
                // finishing or destroyed activity.
                if (!isActivityAlive()) {
                    return;
                }
                mProgressBar.setVisibility(View.GONE);
                try {
                    JSONObject objJson = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
                    // Read from the top-level reply before the channel object, so it is set even
                    // when the channel turns out to be missing.
                    isPurchased = readPlanStatus(myApplication, objJson);
                    // getJSONObject throws when the key is missing or is not an object; that lands
                    // in the catch and shows the not-found view.
                    JSONObject objChannel = objJson.getJSONObject("VIDEO_STREAMING_APP");
                    // An empty object, or one carrying a status key, means the server sent no
                    // channel.
                    if (objChannel.length() == 0 || objChannel.has("status")) {
                        lyt_not_found.setVisibility(View.VISIBLE);
                        return;
                    }
                    lytParent.setVisibility(View.VISIBLE);
                    displayData(objChannel);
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

    private void displayData(JSONObject objChannel) throws JSONException {
        // tv_id is the only required field; every other field is read with opt and falls back to
        // empty or false.
        String channelId = objChannel.getString("tv_id");
        channelName = objChannel.optString("tv_title");
        channelLogo = objChannel.optString("tv_logo");
        isPremium = "Paid".equalsIgnoreCase(objChannel.optString("tv_access"));
        // Drives the watch-list icon and is the state toggleWatchListState sends to the server.
        isWatchList = objChannel.optBoolean("in_watchlist", false);

        textTitle.setText(channelName);
        tvCategory.setText(objChannel.optString("category_name"));
        textDescription.setText(objChannel.optString("description"));
        ImageLoader.loadLogo(imageChannelLogo, channelLogo);

        // One value of now is used to pick the current programme, the progress percent and the
        // upcoming rows, so all three agree.
        LiveEpgService liveEpgService = new LiveEpgService();
        long now = System.currentTimeMillis();
        LiveEpgService.ProgramSnapshot current = liveEpgService.parseFromChannelJson(objChannel, now, channelId, null);
        ArrayList<LiveEpgService.ProgramSnapshot> schedule = liveEpgService.extractScheduleFromChannelJson(objChannel, channelId, null);
        bindProgramme(current, schedule, now);

        // The player gets a default stream and two backups; the stream variants parsed below can
        // also make the channel playable when tv_url is empty.
        itemPlayer.setDefaultUrl(objChannel.optString("tv_url"));
        itemPlayer.setBackupUrl2(objChannel.optString("tv_url2"));
        itemPlayer.setBackupUrl3(objChannel.optString("tv_url3"));
        // For a tv_id of 42 the key is live_42.
        itemPlayer.setPlaybackKey("live_" + channelId);
        itemPlayer.setPlaybackTitle(channelName);
        // Without a current programme, the subtitle falls back to the category name, the schedule
        // to an empty string and the progress to zero.
        itemPlayer.setPlaybackSubtitle(current != null ? current.title : objChannel.optString("category_name"));
        itemPlayer.setPlaybackSchedule(current != null ? formatWindow(current) : "");
        itemPlayer.setPlaybackProgressPercent(current != null ? progressPercent(current, now) : 0);
        itemPlayer.setLive(true);
        itemPlayer.setStreamType(objChannel.optString("tv_url_type"));
        StreamVariantUtil.parseInto(itemPlayer, objChannel);

        updateWatchListActionIcon();
        // Listeners are attached only after a successful load, so both buttons do nothing before
        // then.
        actionWatchList.setOnClickListener(v -> toggleWatchListState());
        btnPlayNow.setOnClickListener(v -> initPlayer());

        // A channel the user may watch starts at once; a locked one shows its logo until Play.
        if (!isPremium || isPurchased || hasRewardUnlockForCurrentChannel()) {
            setPlayer();
        } else {
            // The logo fragment holds the player area until initPlayer or a reward unlock replaces
            // it with the player.
            fragmentManager.beginTransaction()
                    .replace(R.id.playerSection, EmbeddedImageFragment.newInstance("", channelLogo, false))
                    .commitAllowingStateLoss();
        }
    }

    private void bindProgramme(LiveEpgService.ProgramSnapshot current,
                               ArrayList<LiveEpgService.ProgramSnapshot> schedule,
                               long now) {
        // A programme without a title hides the now block, just as having none does.
        if (current == null || TextUtils.isEmpty(current.title)) {
            sectionNow.setVisibility(View.GONE);
        } else {
            textNowTitle.setText(getString(R.string.tv_now_playing, current.title));
            textNowSchedule.setText(formatWindow(current));
            progressNow.setProgress(progressPercent(current, now));
        }
        // Cleared first so that a second call does not append duplicate rows.
        lytProgrammes.removeAllViews();
        int added = 0;
        for (LiveEpgService.ProgramSnapshot programme : schedule) {
            // Rows follow schedule order: ended programmes are skipped, and once eight rows exist
            // every later entry is skipped. The list therefore shows the first eight entries that
            // have not yet ended.
            if (programme.endMs <= now || added >= MAX_UPCOMING_PROGRAMMES) {
                continue;
            }
            View row = getLayoutInflater().inflate(R.layout.row_programme_item, lytProgrammes, false);
            ((TextView) row.findViewById(R.id.textProgrammeTime)).setText(formatTime(programme.startMs));
            ((TextView) row.findViewById(R.id.textProgrammeTitle)).setText(programme.title);
            lytProgrammes.addView(row);
            added++;
        }
    }

    /**
     * Handler for the Play button: a locked channel opens the premium dialog instead of playing.
     */
    private void initPlayer() {
        if (isPremium && !isPurchased && !hasRewardUnlockForCurrentChannel()) {
            openPremiumContentDialog(myApplication, Id, "LiveTV");
        } else {
            setPlayer();
        }
    }

    private void setPlayer() {
        // An empty default URL with no variants leaves nothing to play; a toast is shown and the
        // player area keeps what it had.
        if (TextUtils.isEmpty(itemPlayer.getDefaultUrl()) && !itemPlayer.hasStreamVariants()) {
            showToast(getString(R.string.stream_not_found));
            return;
        }
        TVExoPlayerFragment fragment = TVExoPlayerFragment.newInstance(itemPlayer);
        // A failure during playback only shows a toast, and the fragment stays in place.
        fragment.setOnPlaybackFailureListener(() -> showToast(getString(R.string.stream_not_found)));
        // Replacing by container drops the logo fragment or an earlier player.
        // commitAllowingStateLoss lets this run from a network or reward callback even after the
        // state was saved.
        fragmentManager.beginTransaction()
                .replace(R.id.playerSection, fragment, "live_inline_player")
                .commitAllowingStateLoss();
    }

    /**
     * Any one of three sources unlocks the channel: this screen's reward flag, a platform-wide
     * reward, or a reward stored for this id under type LiveTV.
     */
    private boolean hasRewardUnlockForCurrentChannel() {
        return isRewardUnlocked
                || myApplication.isPlatformRewardUnlocked()
                || myApplication.isContentRewardUnlocked(Id, "LiveTV");
    }

    /**
     * Sends the current state; the callback stores whatever state comes back, which is unchanged
     * when the call fails.
     */
    private void toggleWatchListState() {
        toggleWatchList(myApplication, Id, "LiveTV", isWatchList, (status, message) -> {
            isWatchList = status;
            updateWatchListActionIcon();
        });
    }

    private void updateWatchListActionIcon() {
        bindWatchListIcon(imgActionWatchList, isWatchList);
    }

    /**
     * Returns empty when either time is zero or negative, so unknown times show no window.
     */
    private String formatWindow(LiveEpgService.ProgramSnapshot programme) {
        if (programme.startMs <= 0 || programme.endMs <= 0) {
            return "";
        }
        return formatTime(programme.startMs) + " - " + formatTime(programme.endMs);
    }

    /**
     * Formats a 24-hour clock time in the device's default time zone and locale.
     */
    private String formatTime(long timeMs) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(timeMs));
    }

    /**
     * An empty or reversed window returns zero, which avoids dividing by zero or by a negative
     * length.
     */
    private int progressPercent(LiveEpgService.ProgramSnapshot programme, long now) {
        if (programme.endMs <= programme.startMs) {
            return 0;
        }
        // Elapsed time is clamped to the programme length. For a one-hour programme that started
        // 15 minutes ago, 900000 * 100 / 3600000 gives 25; before the start it gives 0, and after
        // the end it gives 100.
        long elapsed = Math.max(0, Math.min(programme.endMs - programme.startMs, now - programme.startMs));
        return (int) (elapsed * 100 / (programme.endMs - programme.startMs));
    }

    /**
     * Receives FullScreen events from any sender on GlobalBus, including the one onBackPressed
     * posts.
     */
    @Subscribe
    public void getFullScreen(Events.FullScreen fullScreen) {
        isFullScreen = fullScreen.isFullScreen();
        if (isFullScreen) {
            showPlayerFullScreen(nestedScrollView, toolbar, frameLayout, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            showPlayerInline(nestedScrollView, toolbar, frameLayout);
        }
    }

    @Override
    public void onBackPressed() {
        // In full screen, Back posts a leave-full-screen event instead of closing; this activity's
        // own subscriber receives it and restores the inline layout.
        if (isFullScreen) {
            Events.FullScreen fullScreen = new Events.FullScreen();
            fullScreen.setFullScreen(false);
            GlobalBus.getBus().post(fullScreen);
        } else if (isFromNotification) {
            Intent intent = new Intent(TVDetailsActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPremiumUnlockedByReward(String contentId, String contentType) {
        isRewardUnlocked = true;
        setPlayer();
    }

    @Override
    protected void onDestroy() {
        // Cancels the details request, interrupting it if it is running, and then leaves the bus.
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
