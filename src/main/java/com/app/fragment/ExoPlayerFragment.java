/*
 * Plays one stream, sending each candidate URL either to an ExoPlayer (with an optional IMA ads
 * loader) or to a WebView page built by FluidPlayerUtil, and moves down the candidate list when a
 * source fails. loadSelected rebuilds the list from the chosen language and quality, and
 * loadCurrentSource plays the entry at currentSourceIndex. Player errors, the buffering timeout
 * and the page's JavaScript bridge all return through retryCurrentSource and tryNextSource; when
 * the list runs out, the retry button shows. Fullscreen and portrait mode travel as GlobalBus
 * events, and progress is saved on pause and destroy, then restored at the next READY state.
 */
package com.app.fragment;

import android.content.res.Configuration;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ima.ImaAdsLoader;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.TrackSelectionDialogBuilder;
import androidx.mediarouter.app.MediaRouteButton;

import com.app.item.ItemPlayer;
import com.app.item.ItemSubTitle;
import com.app.truefutv.MyApplication;
import com.app.truefutv.R;
import com.app.util.Events;
import com.app.util.ExoPlaybackUtil;
import com.app.util.FluidPlayerUtil;
import com.app.util.GlobalBus;
import com.app.util.PlaybackProgressSyncManager;
import com.app.util.StreamVariantUtil;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

public class ExoPlayerFragment extends Fragment {
    /**
     * Describes what to play; onCreateView builds it from the arguments and it is never null after
     * that, because a missing parcel is replaced by an item holding only the plain URL.
     */
    private ItemPlayer itemPlayer;

    /**
     * Mirrors the current fullscreen state; toggleFullscreen flips it and getFullScreen overwrites
     * it with whatever value the bus delivers.
     */
    private boolean isFullScr = false;
    /**
     * Index into itemPlayer's subtitle list. ensureInitialSelection and
     * syncSubtitleStateWithSelection reset it to 0 when out of range, and getSelectedSubtitle
     * rejects out-of-range values on its own.
     */
    private int mSubPosition = 0;
    private int mQualityPosition = 0;
    private int mSubPreviousPosition = 0;
    private int mQualityPreviousPosition = 0;

    private PlayerView exoPlayerView;

    private WebView webView;

    private ProgressBar progressBar;

    private Button btnTryAgain;

    private ImageView imgFull, imgSetting;
    private ImageView controllerFull;
    private ImageView controllerInfo;
    private ImageView controllerSetting;
    private ImageView controllerAudio;
    private ImageView controllerSubtitle;
    private View controllerTopBar;
    private View controllerBack;
    private TextView controllerQuality;
    private TextView controllerSpeed;
    private TextView controllerResize;
    private TextView controllerPortrait;
    private MediaRouteButton controllerCast;
    /**
     * Whether a subtitle is attached on the next load; forced false when the list is empty or the
     * selected entry is an off entry, and flipped by toggleSubtitleEnabled.
     */
    private boolean subtitleEnabled = true;
    /**
     * Survives player rebuilds because playWithExo applies it to every new player.
     */
    private float playbackSpeed = 1.0F;
    /**
     * true selects FIT and false selects ZOOM, but only while fullscreen or portrait mode is on;
     * otherwise applyResizeMode uses FIT regardless.
     */
    private boolean isVideoSizedFullscreen = true;
    private boolean isPortraitPlayerMode = false;

    /**
     * Null while the web path is active or after releasePlayer; most callers also check
     * exoPlayerView visibility before touching it.
     */
    private ExoPlayer exoPlayer;
    /**
     * Created only when an ad tag URL resolves to something non-empty, and released together with
     * the player.
     */
    private ImaAdsLoader imaAdsLoader;
    /**
     * Resume point read when each player is built and consumed at its first READY state with a
     * known duration; -1 means none. The millisecond position takes priority over the percentage
     * when both are set.
     */
    private int pendingSeekPercent = -1;
    private long pendingSeekPositionMs = -1;
    /**
     * Last values sent to PlaybackProgressSyncManager, -1 until the first sync; used to skip
     * remote syncs that moved less than five seconds.
     */
    private long lastSyncedPositionMs = -1;
    private long lastSyncedDurationMs = -1;
    /**
     * Bound to the main looper, so the timeout runnable can touch views and the player directly.
     */
    private final android.os.Handler sourceRetryHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Candidates for the current language and quality, tried in order; currentSourceIndex points
     * at the one being played and may sit past the end after the last failure.
     */
    private final java.util.ArrayList<String> currentSourceUrls = new java.util.ArrayList<>();
    private int currentSourceIndex = 0;
    /**
     * Sentinel values; hasLanguageOptions and hasExplicitQualityOptions compare against the same
     * strings to tell a lone default option from a real choice.
     */
    private String selectedLanguage = "PADRAO";
    private String selectedQuality = "AUTO";
    /**
     * Recomputed for each source URL; it suppresses the loading spinner and enables both the
     * one-time live reload and the behind-live-window recovery.
     */
    private boolean currentSourceIsLive = false;
    /**
     * In-place reloads of the current live source; reset on READY, on moving to the next candidate
     * and in every loadSelected.
     */
    private int currentSourceRetryAttempts = 0;
    /**
     * Set only by the page's onVideoPlaying callback and cleared on every new load, so
     * isPlaybackActivelyRunning can tell a playing web source from one still loading.
     */
    private boolean webPlaybackStarted = false;

    private static final String STREAM_URL = "streamUrl";
    private static final String PLAYER_DATA = "playerData";
    /**
     * Buffering that lasts this long, 15 seconds, without reaching READY abandons the source.
     */
    private static final long SOURCE_RETRY_TIMEOUT_MS = 15000;
    /**
     * Live sources get one in-place reload before falling through to the next candidate; non-live
     * sources get none.
     */
    private static final int MAX_CURRENT_SOURCE_RETRY_ATTEMPTS = 1;

    /**
     * Runs SOURCE_RETRY_TIMEOUT_MS after the latest scheduleSourceTimeout call; every schedule
     * removes the previous one first.
     */
    private final Runnable sourceTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // A player that is READY and set to play counts as healthy even though no state change
            // cancelled the timer, so the source is kept and only stale retry UI is cleared.
            if (isPlaybackActivelyRunning()) {
                clearRetryUiState();
                cancelSourceTimeout();
                return;
            }
            // Still stalled: move on without spending the live reload, since buffering is not an
            // error.
            tryNextSource();
        }
    };

    /**
     * Plain-URL entry point; onCreateView wraps the string in a fresh ItemPlayer with an empty
     * subtitle list.
     */
    public static ExoPlayerFragment newInstance(String streamUrl) {
        ExoPlayerFragment fragment = new ExoPlayerFragment();
        Bundle bundle = new Bundle();
        bundle.putString(STREAM_URL, streamUrl);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Full entry point whose parcel carries variants, subtitles, ad tag and the resume key.
     */
    public static ExoPlayerFragment newInstance(ItemPlayer itemPlayer) {
        ExoPlayerFragment fragment = new ExoPlayerFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(PLAYER_DATA, itemPlayer);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Inflates the layout, registers for bus events, resolves itemPlayer, binds the views and
     * starts the first load. The controller views are looked up inside exoPlayerView and may be
     * absent from its layout, which is why later code null-checks them. The bridge is added before
     * loadSelected so that a web page for the first source can already call it.
     * ensureInitialSelection runs before loadSelected so the first candidate list is built from a
     * resolved language and quality.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_exo_player, container, false);
        // onCreateView can run again on the same fragment instance, and greenrobot EventBus throws
        // when a subscriber registers twice.
        if (!GlobalBus.getBus().isRegistered(this)) {
            GlobalBus.getBus().register(this);
        }

        if (getArguments() != null) {
            itemPlayer = getArguments().getParcelable(PLAYER_DATA);
            // Arguments from the String factory carry no parcel, so the URL is wrapped here with
            // an empty subtitle list.
            if (itemPlayer == null) {
                itemPlayer = new ItemPlayer();
                itemPlayer.setDefaultUrl(getArguments().getString(STREAM_URL, ""));
                itemPlayer.setSubTitles(new ArrayList<>());
            }
        } else {
            itemPlayer = new ItemPlayer();
            itemPlayer.setSubTitles(new ArrayList<>());
        }

        exoPlayerView = rootView.findViewById(R.id.exoPlayerView);
        webView = rootView.findViewById(R.id.webPlayer);
        progressBar = rootView.findViewById(R.id.progressBar);
        btnTryAgain = rootView.findViewById(R.id.btn_try_again);
        imgFull = rootView.findViewById(R.id.img_full_scr);
        imgSetting = rootView.findViewById(R.id.img_setting);
        controllerFull = exoPlayerView.findViewById(R.id.btn_controller_fullscreen);
        controllerInfo = exoPlayerView.findViewById(R.id.btn_controller_info);
        controllerSetting = exoPlayerView.findViewById(R.id.btn_controller_settings);
        controllerAudio = exoPlayerView.findViewById(R.id.btn_controller_audio);
        controllerSubtitle = exoPlayerView.findViewById(R.id.btn_controller_subtitle);
        controllerTopBar = exoPlayerView.findViewById(R.id.player_top_bar);
        controllerBack = exoPlayerView.findViewById(R.id.btn_controller_back);
        controllerQuality = exoPlayerView.findViewById(R.id.tv_controller_quality);
        controllerSpeed = exoPlayerView.findViewById(R.id.tv_controller_speed);
        controllerResize = exoPlayerView.findViewById(R.id.tv_controller_resize);
        controllerPortrait = exoPlayerView.findViewById(R.id.tv_controller_portrait);
        controllerCast = exoPlayerView.findViewById(R.id.btn_controller_cast);

        // Hidden at start; each playback path sets its own overlay visibility once a source is
        // chosen.
        imgFull.setVisibility(View.GONE);
        imgSetting.setVisibility(View.GONE);

        FluidPlayerUtil.configureWebView(webView);
        webView.addJavascriptInterface(new PlayerBridge(), "AndroidBridge");
        setupCastButton();
        bindWebView();
        bindActions();
        ensureInitialSelection();
        loadSelected();
        toggleSettingVisibility(itemPlayer.isLive());

        return rootView;
    }

    /**
     * Connects WebView load progress to the spinner, and failures of the page itself to the retry
     * button.
     */
    private void bindWebView() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The spinner is hidden only while the web path is showing, so a late progress
                // callback cannot hide it during Exo playback.
                if (newProgress == 100 && webView.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // Older form of the error callback, reported only for the page itself; any such error
            // shows retry.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showRetry();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of sub-resources such as scripts or images are ignored; only the main
                // frame, or a request the WebView did not supply, marks the source as failed.
                if (request == null || request.isForMainFrame()) {
                    showRetry();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request == null || request.isForMainFrame()) {
                    showRetry();
                }
            }

            // Any certificate error cancels the request instead of proceeding with it.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });
    }

    /**
     * Overlay icons and the controller's own buttons route to the same handlers; each controller
     * button is wired only if the layout contains it.
     */
    private void bindActions() {
        imgFull.setOnClickListener(view -> toggleFullscreen());
        if (controllerFull != null) {
            controllerFull.setOnClickListener(view -> toggleFullscreen());
        }
        imgSetting.setOnClickListener(view -> settingOpen());
        if (controllerSetting != null) {
            controllerSetting.setOnClickListener(view -> settingOpen());
        }
        if (controllerQuality != null) {
            controllerQuality.setOnClickListener(view -> openQualitySelectionDialog());
        }
        if (controllerSpeed != null) {
            controllerSpeed.setOnClickListener(view -> cyclePlaybackSpeed());
        }
        if (controllerAudio != null) {
            controllerAudio.setOnClickListener(view -> openAudioSelectionDialog());
        }
        if (controllerSubtitle != null) {
            controllerSubtitle.setOnClickListener(view -> handleSubtitleControlClick());
        }
        if (controllerResize != null) {
            controllerResize.setOnClickListener(view -> toggleResizeMode());
        }
        if (controllerPortrait != null) {
            controllerPortrait.setOnClickListener(view -> togglePortraitPlayerMode());
        }
        // Try again restarts from the first candidate of the current selection, not from the
        // source that failed last.
        btnTryAgain.setOnClickListener(view -> {
            btnTryAgain.setVisibility(View.GONE);
            setLoadingIndicatorVisible(true);
            loadSelected();
        });
    }

    /**
     * Hides the overlay settings icon and the info button, shows the controller settings button
     * only for non-live content that has options, then refreshes quick actions and labels.
     */
    private void toggleSettingVisibility(boolean isLive) {
        imgSetting.setVisibility(View.GONE);
        if (controllerInfo != null) {
            controllerInfo.setVisibility(View.GONE);
        }
        if (controllerSetting != null) {
            controllerSetting.setVisibility(!isLive && hasSettingOptions() ? View.VISIBLE : View.GONE);
        }
        updateControllerQuickActions(isLive);
        updateControllerLabels();
    }

    /**
     * Puts subtitle state in a consistent shape and resolves the starting language and quality
     * through StreamVariantUtil before the first load. Example: with three subtitles and
     * mSubPosition 3, the index falls back to 0 before the sync runs.
     */
    private void ensureInitialSelection() {
        if (itemPlayer.getSubTitles() == null) {
            itemPlayer.setSubTitles(new ArrayList<>());
        }
        if (itemPlayer.getSubTitles().isEmpty()) {
            mSubPosition = 0;
        } else if (mSubPosition >= itemPlayer.getSubTitles().size()) {
            mSubPosition = 0;
        }

        syncSubtitleStateWithSelection();
        selectedLanguage = StreamVariantUtil.resolveInitialLanguage(itemPlayer);
        selectedQuality = StreamVariantUtil.resolveInitialQuality(
                itemPlayer,
                selectedLanguage,
                itemPlayer.getDefaultUrl(),
                itemPlayer.getQuality480(),
                itemPlayer.getQuality720(),
                itemPlayer.getQuality1080()
        );

        // The previous positions start equal to the current ones.
        mSubPreviousPosition = mSubPosition;
        mQualityPreviousPosition = mQualityPosition;
    }

    /**
     * Rebuilds the candidate list from the current language and quality and starts at its first
     * entry, with a fresh retry budget; an empty list goes straight to the retry button. Every
     * user choice that changes the stream ends here.
     */
    private void loadSelected() {
        // Normalizes the selection first, so resolveCandidateStreamUrls is never asked for a
        // quality the chosen language does not offer.
        syncStreamVariantSelection();
        webPlaybackStarted = false;
        currentSourceUrls.clear();
        currentSourceUrls.addAll(itemPlayer.resolveCandidateStreamUrls(selectedLanguage, selectedQuality));
        currentSourceIndex = 0;
        currentSourceRetryAttempts = 0;

        if (currentSourceUrls.isEmpty()) {
            showRetry();
            return;
        }

        loadCurrentSource();
    }

    /**
     * Plays the entry at currentSourceIndex, on the web page when
     * ExoPlaybackUtil.shouldUseWebFallback says so and on ExoPlayer otherwise. An index outside
     * the list shows retry, and an entry that normalizes to empty is skipped by moving to the next
     * candidate.
     */
    private void loadCurrentSource() {
        if (currentSourceIndex < 0 || currentSourceIndex >= currentSourceUrls.size()) {
            showRetry();
            return;
        }

        String url = ExoPlaybackUtil.normalizeUrl(currentSourceUrls.get(currentSourceIndex));
        if (TextUtils.isEmpty(url)) {
            tryNextSource();
            return;
        }

        currentSourceIsLive = isLiveSource(url);
        ItemSubTitle subtitle = getSelectedSubtitle();

        if (ExoPlaybackUtil.shouldUseWebFallback(url)) {
            // The web path never schedules the buffering timeout; it relies on WebViewClient
            // errors and the bridge callbacks instead. Any pending timer and the previous player
            // are dropped first.
            cancelSourceTimeout();
            releasePlayer();
            webPlaybackStarted = false;
            setLoadingIndicatorVisible(true);
            btnTryAgain.setVisibility(View.GONE);
            exoPlayerView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            imgFull.setVisibility(View.VISIBLE);
            toggleSettingVisibility(currentSourceIsLive);
            // Empty strings stand for no subtitle when none is selected or subtitles are off.
            String html = FluidPlayerUtil.buildFluidHtml(
                    url,
                    false,
                    subtitle == null ? "" : subtitle.getSubTitleUrl(),
                    subtitle == null ? "" : subtitle.getSubTitleLanguage()
            );
            // Loading the generated HTML with an http base URL gives the page an http origin
            // instead of a data: one.
            webView.loadDataWithBaseURL("http://localhost/", html, "text/html", "utf-8", null);
        } else {
            playWithExo(url, subtitle);
        }
    }

    /**
     * Builds a new ExoPlayer for url, with ads, overlays and a listener that drives the timeout,
     * the resume seek and failover. The listener captures isLive when it is built; a later source
     * gets its own player and listener instead of reusing this one.
     */
    private void playWithExo(String url, ItemSubTitle selectedSubtitle) {
        releasePlayer();
        webPlaybackStarted = false;
        currentSourceIsLive = isLiveSource(url);
        // Resume points are read again for every new player, so a quality or language switch
        // resumes from the last saved progress, not from the old player's position.
        pendingSeekPositionMs = resolveSavedProgressPositionMs();
        pendingSeekPercent = resolveSavedProgressPercent();
        setLoadingIndicatorVisible(true);
        btnTryAgain.setVisibility(View.GONE);
        // Stops any web page that is still playing, so its audio and bridge callbacks end while
        // Exo takes over.
        webView.loadUrl("about:blank");
        webView.setVisibility(View.GONE);
        exoPlayerView.setVisibility(View.VISIBLE);
        imgFull.setVisibility(View.VISIBLE);
        String vastTagUrl = ExoPlaybackUtil.resolveAdTagUrl(MyApplication.getInstance().getPlayerSettings(), itemPlayer.getVastTagUrl());
        // When no ad tag resolves, the loader stays null and buildPlayer receives null.
        if (!TextUtils.isEmpty(vastTagUrl)) {
            imaAdsLoader = new ImaAdsLoader.Builder(requireContext()).build();
        }
        exoPlayer = ExoPlaybackUtil.buildPlayer(requireContext(), exoPlayerView, imaAdsLoader);
        exoPlayerView.setPlayer(exoPlayer);
        boolean isLive = currentSourceIsLive;
        ExoPlaybackUtil.applyLiveUiMode(exoPlayerView, isLive);
        toggleSettingVisibility(isLive);
        applyResizeMode();
        // Overlay buttons follow the controller's visibility; the direct call below sets them
        // before the controller reports its first change.
        exoPlayerView.setControllerVisibilityListener(
                (PlayerView.ControllerVisibilityListener) visibility -> updateOverlayControlsForExo(visibility, isLive));
        updateOverlayControlsForExo(View.VISIBLE, isLive);

        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Each buffering start restarts the full 15-second timer; READY and ENDED cancel
                // it.
                if (state == androidx.media3.common.Player.STATE_BUFFERING) {
                    setLoadingIndicatorVisible(true);
                    scheduleSourceTimeout();
                } else if (state == androidx.media3.common.Player.STATE_READY) {
                    // READY proves the source works, so the live reload budget is restored and the
                    // saved seek is applied before the spinner and retry button are cleared.
                    currentSourceRetryAttempts = 0;
                    maybeApplySavedSeek();
                    clearRetryUiState();
                    cancelSourceTimeout();
                } else if (state == androidx.media3.common.Player.STATE_ENDED) {
                    cancelSourceTimeout();
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) {
                    clearRetryUiState();
                }
            }

            @Override
            public void onPlayerError(androidx.media3.common.PlaybackException error) {
                // Falling behind a live window is recovered on the same player; any other error
                // tries one live reload and then the next candidate.
                if (recoverBehindLiveWindow(error)) {
                    return;
                }
                if (!retryCurrentSource()) {
                    tryNextSource();
                }
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                // Controller buttons depend on which tracks exist, so their visibility is
                // recomputed whenever the tracks change.
                updateControllerQuickActions(isLive);
            }
        });
        MediaItem mediaItem = ExoPlaybackUtil.buildMediaItem(url, selectedSubtitle, vastTagUrl, isLive);
        exoPlayer.setMediaItem(mediaItem);
        // Speed is set before prepare so a rebuilt player starts at the chosen rate.
        exoPlayer.setPlaybackParameters(new PlaybackParameters(playbackSpeed));
        exoPlayer.prepare();
        exoPlayer.play();
        updateControllerLabels();
    }

    /**
     * Shows the try-again button and stops the spinner and the timer. If playback is already
     * running, a late error only clears stale retry UI and leaves playback alone.
     */
    private void showRetry() {
        if (isPlaybackActivelyRunning()) {
            clearRetryUiState();
            return;
        }
        cancelSourceTimeout();
        webPlaybackStarted = false;
        setLoadingIndicatorVisible(false);
        btnTryAgain.setVisibility(View.VISIBLE);
    }

    /**
     * Combines the item's own live flag with what the URL itself indicates, through
     * ExoPlaybackUtil.shouldTreatAsLive.
     */
    private boolean isLiveSource(String rawUrl) {
        return ExoPlaybackUtil.shouldTreatAsLive(itemPlayer != null && itemPlayer.isLive(), rawUrl);
    }

    private void setLoadingIndicatorVisible(boolean visible) {
        // The spinner never appears for live sources, whatever the caller asks for.
        progressBar.setVisibility(visible && !currentSourceIsLive ? View.VISIBLE : View.GONE);
    }

    private void clearRetryUiState() {
        setLoadingIndicatorVisible(false);
        if (btnTryAgain != null) {
            btnTryAgain.setVisibility(View.GONE);
        }
    }

    /**
     * The Exo path counts as running only when its view is visible, the state is READY and
     * playWhenReady is set, so a paused but ready player does not count. The web path counts only
     * after its page has reported playback.
     */
    private boolean isPlaybackActivelyRunning() {
        if (exoPlayer != null && exoPlayerView != null && exoPlayerView.getVisibility() == View.VISIBLE) {
            return exoPlayer.getPlaybackState() == androidx.media3.common.Player.STATE_READY && exoPlayer.getPlayWhenReady();
        }
        return webView != null && webView.getVisibility() == View.VISIBLE && webPlaybackStarted;
    }

    /**
     * Methods the web player's JavaScript calls under the name AndroidBridge. WebView invokes them
     * off the main thread, so each one hops to the UI thread, and each does nothing once the
     * fragment has no activity.
     */
    private class PlayerBridge {
        @JavascriptInterface
        public void onVideoError(String message) {
            if (getActivity() == null) {
                return;
            }
            requireActivity().runOnUiThread(() -> {
                // A web error follows the same order as an Exo error: one live reload first, then
                // the next candidate.
                if (!retryCurrentSource()) {
                    tryNextSource();
                }
            });
        }

        @JavascriptInterface
        public void onVideoPlaying() {
            if (getActivity() == null) {
                return;
            }
            requireActivity().runOnUiThread(() -> {
                webPlaybackStarted = true;
                clearRetryUiState();
                cancelSourceTimeout();
            });
        }
    }

    /**
     * Returns the subtitle to attach, or null when subtitles are off, the list is empty, the index
     * is out of range, or the entry is an off entry (null, id "0", or no URL).
     */
    private ItemSubTitle getSelectedSubtitle() {
        if (!subtitleEnabled) {
            return null;
        }
        if (itemPlayer.getSubTitles() == null || itemPlayer.getSubTitles().isEmpty()) {
            return null;
        }
        if (mSubPosition < 0 || mSubPosition >= itemPlayer.getSubTitles().size()) {
            return null;
        }
        ItemSubTitle selectedSubtitle = itemPlayer.getSubTitles().get(mSubPosition);
        return selectedSubtitle == null || "0".equals(selectedSubtitle.getSubTitleId()) || TextUtils.isEmpty(selectedSubtitle.getSubTitleUrl())
                ? null
                : selectedSubtitle;
    }

    /**
     * Builds the settings sheet from four rows. Each row shows only when it has something to
     * offer, and the sheet opens only if at least one row is visible. Quality and audio fall back
     * to the player's own tracks for non-live content without explicit variants; the subtitle row
     * does so only while Exo is the visible player. Tapping a row dismisses the sheet before
     * opening that row's dialog.
     */
    private void settingOpen() {
        BottomSheetDialog bottomSheetDialog =
                new BottomSheetDialog(requireActivity(), R.style.YoutubeBottomSheetDialog);
        View views = requireActivity().getLayoutInflater().inflate(R.layout.layout_player_setting, null);
        bottomSheetDialog.setContentView(views);
        configureSettingsDialog(bottomSheetDialog);

        LinearLayout rowQuality = views.findViewById(R.id.row_setting_quality);
        LinearLayout rowAudio = views.findViewById(R.id.row_setting_audio);
        LinearLayout rowSubtitle = views.findViewById(R.id.row_setting_subtitle);
        LinearLayout rowSpeed = views.findViewById(R.id.row_setting_speed);
        TextView tvQualityValue = views.findViewById(R.id.tv_setting_quality_value);
        TextView tvAudioValue = views.findViewById(R.id.tv_setting_audio_value);
        TextView tvSubtitleValue = views.findViewById(R.id.tv_setting_subtitle_value);
        TextView tvSpeedValue = views.findViewById(R.id.tv_setting_speed_value);

        boolean showQuality = hasExplicitQualityOptions() || (!itemPlayer.isLive() && hasTrackType(C.TRACK_TYPE_VIDEO));
        rowQuality.setVisibility(showQuality ? View.VISIBLE : View.GONE);
        if (showQuality) {
            tvQualityValue.setText(getCurrentQualityLabel());
            rowQuality.setOnClickListener(view -> {
                bottomSheetDialog.dismiss();
                openQualitySelectionDialog();
            });
        }

        boolean showAudio = hasLanguageOptions() || (!itemPlayer.isLive() && hasTrackType(C.TRACK_TYPE_AUDIO));
        rowAudio.setVisibility(showAudio ? View.VISIBLE : View.GONE);
        if (showAudio) {
            tvAudioValue.setText(getCurrentLanguageLabel());
            rowAudio.setOnClickListener(view -> {
                bottomSheetDialog.dismiss();
                openAudioSelectionDialog();
            });
        }

        boolean showSubtitles = hasSubtitleOptions() || (!itemPlayer.isLive() && exoPlayer != null && exoPlayerView.getVisibility() == View.VISIBLE && hasTrackType(C.TRACK_TYPE_TEXT));
        rowSubtitle.setVisibility(showSubtitles ? View.VISIBLE : View.GONE);
        if (showSubtitles) {
            tvSubtitleValue.setText(getCurrentSubtitleLabel());
            rowSubtitle.setOnClickListener(view -> {
                bottomSheetDialog.dismiss();
                openSubtitleSelectionDialog();
            });
        }

        boolean showSpeed = !itemPlayer.isLive();
        rowSpeed.setVisibility(showSpeed ? View.VISIBLE : View.GONE);
        if (showSpeed) {
            tvSpeedValue.setText(formatSpeedLabel(playbackSpeed));
            rowSpeed.setOnClickListener(view -> {
                bottomSheetDialog.dismiss();
                openSpeedSelectionDialog();
            });
        }

        if (showQuality || showAudio || showSubtitles || showSpeed) {
            bottomSheetDialog.show();
        }
    }

    /**
     * Offers six fixed speeds and maps the chosen label back to a number through parseSpeedValue;
     * choosing the current speed does nothing. On the web path only the stored value and label
     * change, and the speed takes effect on the next Exo player.
     */
    private void openSpeedSelectionDialog() {
        if (itemPlayer.isLive()) {
            return;
        }
        java.util.ArrayList<String> speedOptions = new java.util.ArrayList<>();
        speedOptions.add(getString(R.string.player_speed_0_5));
        speedOptions.add(getString(R.string.player_speed_0_75));
        speedOptions.add(getString(R.string.player_speed_default));
        speedOptions.add(getString(R.string.player_speed_1_25));
        speedOptions.add(getString(R.string.player_speed_1_5));
        speedOptions.add(getString(R.string.player_speed_2));
        showVariantChoiceDialog(getString(R.string.player_speed), speedOptions, formatSpeedLabel(playbackSpeed), selectedLabel -> {
            float selectedSpeed = parseSpeedValue(selectedLabel);
            // Float speeds are compared with a small tolerance rather than by equality.
            if (Math.abs(selectedSpeed - playbackSpeed) < 0.001F) {
                return;
            }
            playbackSpeed = selectedSpeed;
            if (exoPlayer != null && exoPlayerView.getVisibility() == View.VISIBLE) {
                exoPlayer.setPlaybackParameters(new PlaybackParameters(playbackSpeed));
            }
            updateControllerLabels();
        });
    }

    private String getSelectedQuantityStreamUrl(int q) {
        if (q == 1) {
            if (!TextUtils.isEmpty(itemPlayer.getQuality480())) {
                return itemPlayer.getQuality480();
            }
        } else if (q == 2) {
            if (!TextUtils.isEmpty(itemPlayer.getQuality720())) {
                return itemPlayer.getQuality720();
            }
        } else if (q == 3) {
            if (!TextUtils.isEmpty(itemPlayer.getQuality1080())) {
                return itemPlayer.getQuality1080();
            }
        }

        if (!TextUtils.isEmpty(itemPlayer.getDefaultUrl())) {
            return itemPlayer.getDefaultUrl();
        }
        if (!TextUtils.isEmpty(itemPlayer.getQuality720())) {
            return itemPlayer.getQuality720();
        }
        if (!TextUtils.isEmpty(itemPlayer.getQuality480())) {
            return itemPlayer.getQuality480();
        }
        if (!TextUtils.isEmpty(itemPlayer.getQuality1080())) {
            return itemPlayer.getQuality1080();
        }
        return "";
    }

    /**
     * Makes subtitleEnabled agree with the selected entry. An empty list, or an off entry, turns
     * subtitles off and moves the index to the first off entry when one exists. This method never
     * turns subtitles on; it only keeps them on when they already were and the entry is showable.
     */
    private void syncSubtitleStateWithSelection() {
        if (itemPlayer.getSubTitles() == null || itemPlayer.getSubTitles().isEmpty()) {
            subtitleEnabled = false;
            mSubPosition = 0;
            return;
        }

        if (mSubPosition < 0 || mSubPosition >= itemPlayer.getSubTitles().size()) {
            mSubPosition = 0;
        }

        ItemSubTitle selectedSubtitle = itemPlayer.getSubTitles().get(mSubPosition);
        boolean selectedSubtitleOff = selectedSubtitle == null
                || "0".equals(selectedSubtitle.getSubTitleId())
                || TextUtils.isEmpty(selectedSubtitle.getSubTitleUrl());

        if (!subtitleEnabled || selectedSubtitleOff) {
            subtitleEnabled = false;
            int offPosition = findSubtitleOffPosition();
            if (offPosition >= 0) {
                mSubPosition = offPosition;
            }
            return;
        }

        subtitleEnabled = true;
    }

    /**
     * Off entries are null, have id "0", or have no URL; returns -1 when every entry is showable.
     */
    private int findSubtitleOffPosition() {
        if (itemPlayer.getSubTitles() == null) {
            return -1;
        }
        for (int i = 0; i < itemPlayer.getSubTitles().size(); i++) {
            ItemSubTitle subtitle = itemPlayer.getSubTitles().get(i);
            if (subtitle == null || "0".equals(subtitle.getSubTitleId()) || TextUtils.isEmpty(subtitle.getSubTitleUrl())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The opposite test from findSubtitleOffPosition; -1 when no entry can actually be shown.
     */
    private int findFirstSubtitleOnPosition() {
        if (itemPlayer.getSubTitles() == null) {
            return -1;
        }
        for (int i = 0; i < itemPlayer.getSubTitles().size(); i++) {
            ItemSubTitle subtitle = itemPlayer.getSubTitles().get(i);
            if (subtitle != null && !"0".equals(subtitle.getSubTitleId()) && !TextUtils.isEmpty(subtitle.getSubTitleUrl())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Requires the item's subtitle flag as well as a non-empty list.
     */
    private boolean hasSubtitleOptions() {
        return itemPlayer.isSubTitle() && itemPlayer.getSubTitles() != null && !itemPlayer.getSubTitles().isEmpty();
    }

    private boolean hasQualityOptions() {
        return hasExplicitQualityOptions();
    }

    /**
     * Example: available qualities holding only "AUTO" give false, a single other value gives
     * true, and any two values give true. An item with neither the quality flag nor stream
     * variants returns false without building the list.
     */
    private boolean hasExplicitQualityOptions() {
        if ((!itemPlayer.isQuality() && !itemPlayer.hasStreamVariants())) {
            return false;
        }
        java.util.ArrayList<String> qualityOptions = itemPlayer.resolveAvailableQualities(selectedLanguage);
        return qualityOptions.size() > 1 || (qualityOptions.size() == 1 && !"AUTO".equals(qualityOptions.get(0)));
    }

    /**
     * Same rule as for qualities, with "PADRAO" as the lone default that does not count as a
     * choice.
     */
    private boolean hasLanguageOptions() {
        java.util.ArrayList<String> languageOptions = itemPlayer.resolveAvailableLanguages();
        return languageOptions.size() > 1 || (languageOptions.size() == 1 && !"PADRAO".equals(languageOptions.get(0)));
    }

    /**
     * Flips subtitles and moves the index to the first showable or first off entry, then reloads
     * from the first candidate, because a subtitle is attached only when a source is loaded. If no
     * entry of the needed kind exists, the index stays where it was.
     */
    private void toggleSubtitleEnabled() {
        if (!hasSubtitleOptions()) {
            return;
        }

        subtitleEnabled = !subtitleEnabled;
        if (subtitleEnabled) {
            int firstSubtitleOn = findFirstSubtitleOnPosition();
            if (firstSubtitleOn >= 0) {
                mSubPosition = firstSubtitleOn;
            }
        } else {
            int offPosition = findSubtitleOffPosition();
            if (offPosition >= 0) {
                mSubPosition = offPosition;
            }
        }
        mSubPreviousPosition = mSubPosition;
        loadSelected();
        updateControllerLabels();
    }

    /**
     * When the Exo player exposes text tracks, the button opens the track picker instead of
     * switching the item's own subtitles.
     */
    private void handleSubtitleControlClick() {
        if (exoPlayer != null && exoPlayerView.getVisibility() == View.VISIBLE && hasTrackType(C.TRACK_TYPE_TEXT)) {
            openTrackSelectionDialog(C.TRACK_TYPE_TEXT, R.string.sub_titles, true, false);
            return;
        }
        toggleSubtitleEnabled();
    }

    /**
     * Explicit language variants take priority and reload the stream; without them the dialog
     * lists the current player's audio tracks.
     */
    private void openAudioSelectionDialog() {
        if (hasLanguageOptions()) {
            showVariantChoiceDialog(
                    getString(R.string.player_language),
                    itemPlayer.resolveAvailableLanguages(),
                    selectedLanguage,
                    selectedLabel -> {
                        if (TextUtils.equals(selectedLanguage, selectedLabel)) {
                            return;
                        }
                        selectedLanguage = selectedLabel;
                        // The new language may lack the current quality; then its first offered
                        // quality, or "AUTO" when it offers none, is chosen before reloading.
                        java.util.ArrayList<String> qualityOptions = itemPlayer.resolveAvailableQualities(selectedLanguage);
                        if (!qualityOptions.contains(StreamVariantUtil.normalizeQuality(selectedQuality))) {
                            selectedQuality = qualityOptions.isEmpty() ? "AUTO" : qualityOptions.get(0);
                        }
                        loadSelected();
                    }
            );
            return;
        }
        openTrackSelectionDialog(C.TRACK_TYPE_AUDIO, R.string.player_audio, false, false);
    }

    /**
     * Same decision as the controller's subtitle button: player text tracks first, the item's
     * subtitle toggle otherwise.
     */
    private void openSubtitleSelectionDialog() {
        if (exoPlayer != null && exoPlayerView.getVisibility() == View.VISIBLE && hasTrackType(C.TRACK_TYPE_TEXT)) {
            openTrackSelectionDialog(C.TRACK_TYPE_TEXT, R.string.sub_titles, true, false);
            return;
        }
        toggleSubtitleEnabled();
    }

    /**
     * Does nothing for live content. Explicit quality variants reload the stream; without them
     * ExoPlayer's own video tracks are offered, with adaptive selection allowed.
     */
    private void openQualitySelectionDialog() {
        if (itemPlayer.isLive()) {
            return;
        }
        if (hasExplicitQualityOptions()) {
            showVariantChoiceDialog(
                    getString(R.string.quality),
                    itemPlayer.resolveAvailableQualities(selectedLanguage),
                    selectedQuality,
                    selectedLabel -> {
                        if (TextUtils.equals(selectedQuality, selectedLabel)) {
                            return;
                        }
                        selectedQuality = selectedLabel;
                        loadSelected();
                    }
            );
            return;
        }
        openTrackSelectionDialog(C.TRACK_TYPE_VIDEO, R.string.quality, false, true);
    }

    /**
     * Shows media3's track picker for one track type on the running player, which applies the
     * choice without a reload. It is skipped for live content, on the web path, or when the player
     * has no supported track of that type.
     */
    private void openTrackSelectionDialog(int trackType, int titleResId, boolean showDisableOption, boolean allowAdaptive) {
        if (itemPlayer.isLive() || exoPlayer == null || exoPlayerView.getVisibility() != View.VISIBLE) {
            return;
        }
        if (!hasTrackType(trackType)) {
            return;
        }
        new TrackSelectionDialogBuilder(
                requireContext(),
                getString(titleResId),
                exoPlayer,
                trackType
        )
                .setAllowAdaptiveSelections(allowAdaptive)
                .setAllowMultipleOverrides(false)
                .setShowDisableOption(showDisableOption)
                .build()
                .show();
    }

    /**
     * True only when the current tracks contain the type and at least one of them is supported,
     * counting tracks that exceed device capabilities as supported.
     */
    private boolean hasTrackType(int trackType) {
        if (exoPlayer == null) {
            return false;
        }
        androidx.media3.common.Tracks tracks = exoPlayer.getCurrentTracks();
        return tracks.containsType(trackType) && tracks.isTypeSupported(trackType, true);
    }

    /**
     * Steps through five speeds and wraps from 2.0 back to 0.5. From 1.5 the index becomes 4 and
     * the speed 2.0. A speed missing from the array, such as 0.75 chosen in the dialog, leaves
     * index 0, so the next speed is 0.5.
     */
    private void cyclePlaybackSpeed() {
        float[] speeds = new float[]{0.5f, 1.0f, 1.25f, 1.5f, 2.0f};
        int index = 0;
        for (int i = 0; i < speeds.length; i++) {
            if (Math.abs(playbackSpeed - speeds[i]) < 0.001f) {
                index = (i + 1) % speeds.length;
                break;
            }
        }
        playbackSpeed = speeds[index];
        if (exoPlayer != null && exoPlayerView.getVisibility() == View.VISIBLE) {
            exoPlayer.setPlaybackParameters(new PlaybackParameters(playbackSpeed));
        }
        updateControllerLabels();
    }

    private void updateControllerLabels() {
        if (controllerSpeed != null) {
            controllerSpeed.setText(formatSpeedLabel(playbackSpeed));
        }
        if (controllerQuality != null) {
            controllerQuality.setText(getCurrentQualityLabel());
        }
        if (controllerSubtitle != null) {
            // A dimmed icon, at 45 percent opacity, signals that subtitles are off.
            controllerSubtitle.setAlpha(subtitleEnabled ? 1.0f : 0.45f);
        }
        updateResizeModeLabel();
    }

    /**
     * The audio button always shows and the quality and speed text buttons are always hidden here;
     * only the settings and subtitle buttons depend on the content.
     */
    private void updateControllerQuickActions(boolean isLive) {
        if (controllerInfo != null) {
            controllerInfo.setVisibility(View.GONE);
        }
        if (controllerSetting != null) {
            controllerSetting.setVisibility(!isLive && hasSettingOptions() ? View.VISIBLE : View.GONE);
        }
        if (controllerAudio != null) {
            controllerAudio.setVisibility(View.VISIBLE);
        }
        if (controllerSubtitle != null) {
            controllerSubtitle.setVisibility(hasSubtitleOptions() ? View.VISIBLE : View.GONE);
        }
        if (controllerQuality != null) {
            controllerQuality.setVisibility(View.GONE);
        }
        if (controllerSpeed != null) {
            controllerSpeed.setVisibility(View.GONE);
        }
    }

    /**
     * An empty quality shows the HD label.
     */
    private String getCurrentQualityLabel() {
        return TextUtils.isEmpty(selectedQuality) ? getString(R.string.player_quality_hd) : selectedQuality;
    }

    private String getCurrentLanguageLabel() {
        return TextUtils.isEmpty(selectedLanguage) ? getString(R.string.player_language_default) : selectedLanguage;
    }

    /**
     * Any speed outside the five listed values, including 1.0, shows the default label.
     */
    private String formatSpeedLabel(float speed) {
        if (Math.abs(speed - 0.5f) < 0.001f) {
            return getString(R.string.player_speed_0_5);
        } else if (Math.abs(speed - 0.75f) < 0.001f) {
            return getString(R.string.player_speed_0_75);
        } else if (Math.abs(speed - 1.25f) < 0.001f) {
            return getString(R.string.player_speed_1_25);
        } else if (Math.abs(speed - 1.5f) < 0.001f) {
            return getString(R.string.player_speed_1_5);
        } else if (Math.abs(speed - 2.0f) < 0.001f) {
            return getString(R.string.player_speed_2);
        }
        return getString(R.string.player_speed_default);
    }

    /**
     * Any label that is not one of the five known ones maps to 1.0, matching the default label.
     */
    private float parseSpeedValue(String label) {
        if (TextUtils.equals(label, getString(R.string.player_speed_0_5))) {
            return 0.5f;
        } else if (TextUtils.equals(label, getString(R.string.player_speed_0_75))) {
            return 0.75f;
        } else if (TextUtils.equals(label, getString(R.string.player_speed_1_25))) {
            return 1.25f;
        } else if (TextUtils.equals(label, getString(R.string.player_speed_1_5))) {
            return 1.5f;
        } else if (TextUtils.equals(label, getString(R.string.player_speed_2))) {
            return 2.0f;
        }
        return 1.0f;
    }

    /**
     * Off entries and disabled subtitles read as off; otherwise the entry's language is shown, or
     * a generic enabled label when it has none.
     */
    private String getCurrentSubtitleLabel() {
        if (itemPlayer.getSubTitles() == null || itemPlayer.getSubTitles().isEmpty()) {
            return subtitleEnabled ? getString(R.string.subtitle_enabled) : getString(R.string.off_sub_title);
        }

        // Clamped before use: with three entries, 5 becomes 2 and -1 becomes 0.
        int safePosition = Math.max(0, Math.min(mSubPosition, itemPlayer.getSubTitles().size() - 1));
        ItemSubTitle subtitle = itemPlayer.getSubTitles().get(safePosition);
        boolean selectedOff = subtitle == null || "0".equals(subtitle.getSubTitleId()) || TextUtils.isEmpty(subtitle.getSubTitleUrl());
        if (!subtitleEnabled || selectedOff) {
            return getString(R.string.off_sub_title);
        }
        if (subtitle != null && !TextUtils.isEmpty(subtitle.getSubTitleLanguage())) {
            return subtitle.getSubTitleLanguage();
        }
        return getString(R.string.subtitle_enabled);
    }

    /**
     * Normalizes the language, then keeps the quality only if the language offers it in normalized
     * form. Otherwise the first offered quality is taken, or "AUTO" when the language offers none.
     */
    private void syncStreamVariantSelection() {
        if (TextUtils.isEmpty(selectedLanguage)) {
            selectedLanguage = StreamVariantUtil.resolveInitialLanguage(itemPlayer);
        } else {
            selectedLanguage = StreamVariantUtil.normalizeLanguage(selectedLanguage);
        }
        java.util.ArrayList<String> qualityOptions = itemPlayer.resolveAvailableQualities(selectedLanguage);
        if (qualityOptions.isEmpty()) {
            selectedQuality = "AUTO";
        } else {
            String normalizedQuality = StreamVariantUtil.normalizeQuality(selectedQuality);
            if (!qualityOptions.contains(normalizedQuality)) {
                selectedQuality = qualityOptions.get(0);
            } else {
                selectedQuality = normalizedQuality;
            }
        }
    }

    /**
     * Removing the pending callback first keeps at most one timeout queued, so each call restarts
     * the full 15 seconds.
     */
    private void scheduleSourceTimeout() {
        cancelSourceTimeout();
        sourceRetryHandler.postDelayed(sourceTimeoutRunnable, SOURCE_RETRY_TIMEOUT_MS);
    }

    private void cancelSourceTimeout() {
        sourceRetryHandler.removeCallbacks(sourceTimeoutRunnable);
    }

    /**
     * Handles only ERROR_CODE_BEHIND_LIVE_WINDOW on a live source, by jumping to the default live
     * position and preparing the same player again with a fresh timeout. It returns false for any
     * other error or if those calls throw, so the caller falls back to retries.
     */
    private boolean recoverBehindLiveWindow(androidx.media3.common.PlaybackException error) {
        if (!currentSourceIsLive || exoPlayer == null) {
            return false;
        }
        if (error.errorCode != androidx.media3.common.PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            return false;
        }
        try {
            exoPlayer.seekToDefaultPosition();
            exoPlayer.prepare();
            exoPlayer.play();
            scheduleSourceTimeout();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reloads the same candidate once for live sources and returns true. It returns false when the
     * budget is spent, the source is not live, the index is invalid or the URL is empty, and the
     * caller then moves on. Example: a first live error raises the count to 1 and reloads; a
     * second error before READY returns false.
     */
    private boolean retryCurrentSource() {
        if (!currentSourceIsLive || currentSourceRetryAttempts >= MAX_CURRENT_SOURCE_RETRY_ATTEMPTS) {
            return false;
        }
        if (currentSourceIndex < 0 || currentSourceIndex >= currentSourceUrls.size()) {
            return false;
        }

        String currentUrl = ExoPlaybackUtil.normalizeUrl(currentSourceUrls.get(currentSourceIndex));
        if (TextUtils.isEmpty(currentUrl)) {
            return false;
        }

        // Counted before reloading, since loadCurrentSource and playWithExo leave the count alone;
        // only READY, tryNextSource and loadSelected reset it.
        currentSourceRetryAttempts++;
        loadCurrentSource();
        return true;
    }

    /**
     * Moves to the next candidate with a fresh retry budget. Past the last one the retry button
     * appears, and the index stays past the end until loadSelected resets it.
     */
    private void tryNextSource() {
        cancelSourceTimeout();
        currentSourceRetryAttempts = 0;
        currentSourceIndex++;
        if (currentSourceIndex >= currentSourceUrls.size()) {
            showRetry();
            return;
        }
        loadCurrentSource();
    }

    /**
     * Lists values as radio rows in a bottom sheet, dismisses the sheet on a tap, and then passes
     * the tapped value to listener. Nothing is shown for an empty list or a fragment that is no
     * longer added.
     */
    private void showVariantChoiceDialog(
            String title,
            ArrayList<String> values,
            String selectedValue,
            VariantChoiceListener listener
    ) {
        if (values.isEmpty() || !isAdded()) {
            return;
        }

        BottomSheetDialog bottomSheetDialog =
                new BottomSheetDialog(requireActivity(), R.style.YoutubeBottomSheetDialog);
        View views = requireActivity().getLayoutInflater().inflate(R.layout.layout_player_setting_options, null);
        bottomSheetDialog.setContentView(views);
        configureSettingsDialog(bottomSheetDialog);

        TextView tvTitle = views.findViewById(R.id.tv_option_title);
        ImageView btnClose = views.findViewById(R.id.btn_option_close);
        LinearLayout choiceContainer = views.findViewById(R.id.choice_container);

        tvTitle.setText(title);
        btnClose.setOnClickListener(view -> bottomSheetDialog.dismiss());

        // A stored value missing from the list marks the first value instead, so a row is checked
        // even when the selection is stale.
        String effectiveSelectedValue = values.contains(selectedValue) ? selectedValue : values.get(0);
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        for (String value : values) {
            View itemView = inflater.inflate(R.layout.item_player_setting_choice, choiceContainer, false);
            TextView tvLabel = itemView.findViewById(R.id.tv_choice_label);
            RadioButton rbChoice = itemView.findViewById(R.id.rb_choice);

            tvLabel.setText(value);
            rbChoice.setChecked(TextUtils.equals(value, effectiveSelectedValue));

            // Row and radio button share one handler, because the radio button handles its own
            // taps.
            View.OnClickListener selectValue = view -> {
                bottomSheetDialog.dismiss();
                listener.onSelected(value);
            };
            itemView.setOnClickListener(selectValue);
            rbChoice.setOnClickListener(selectValue);
            choiceContainer.addView(itemView);
        }

        bottomSheetDialog.show();
    }

    /**
     * Adjusts the sheet when it shows, which is when its design_bottom_sheet container exists. In
     * landscape the sheet is stretched to full height and opened expanded, with the collapsed
     * state skipped; in portrait collapsing stays allowed.
     */
    private void configureSettingsDialog(BottomSheetDialog bottomSheetDialog) {
        bottomSheetDialog.setOnShowListener(dialogInterface -> {
            FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet == null) {
                return;
            }
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                bottomSheet.setLayoutParams(layoutParams);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else {
                behavior.setSkipCollapsed(false);
            }
        });
    }

    private interface VariantChoiceListener {
        void onSelected(String value);
    }

    /**
     * Receives fullscreen changes from the bus, including the one this fragment posts in
     * toggleFullscreen, then updates the resize mode, its label and both fullscreen icons.
     */
    @Subscribe
    public void getFullScreen(Events.FullScreen fullScreen) {
        isFullScr = fullScreen.isFullScreen();
        applyResizeMode();
        updateResizeModeLabel();
        if (fullScreen.isFullScreen()) {
            imgFull.setImageResource(R.drawable.ic_fullscreen_exit);
            if (controllerFull != null) {
                controllerFull.setImageResource(R.drawable.ic_fullscreen_exit);
            }
        } else {
            imgFull.setImageResource(R.drawable.ic_fullscreen);
            if (controllerFull != null) {
                controllerFull.setImageResource(R.drawable.ic_fullscreen);
            }
        }
    }

    /**
     * Receives portrait-mode changes, including this fragment's own posts; a null event is
     * ignored.
     */
    @Subscribe
    public void onPortraitPlayerModeChanged(Events.PortraitPlayerMode mode) {
        if (mode == null) {
            return;
        }
        isPortraitPlayerMode = mode.isEnabled();
        if (controllerPortrait != null) {
            controllerPortrait.setAlpha(isPortraitPlayerMode ? 1.0f : 0.7f);
        }
        applyResizeMode();
        updateResizeModeLabel();
    }

    /**
     * Progress is saved before pausing, at the position the user left, and the timer is cancelled
     * so a paused player is not treated as a stalled source.
     */
    @Override
    public void onPause() {
        super.onPause();
        persistPlaybackProgress();
        cancelSourceTimeout();
        if (exoPlayer != null) {
            exoPlayer.pause();
        }
        // Pauses the web page as well, whether or not it is the visible path.
        webView.onPause();
    }

    /**
     * Resumes only the Exo path when its view is visible; if the player is still buffering, the
     * timeout is restarted because onPause cancelled it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (exoPlayer != null && exoPlayerView.getVisibility() == View.VISIBLE) {
            exoPlayer.play();
            if (exoPlayer.getPlaybackState() == androidx.media3.common.Player.STATE_BUFFERING) {
                scheduleSourceTimeout();
            }
        }
        webView.onResume();
    }

    /**
     * Unregisters from the bus, saves progress, releases the player, and then tears down the
     * WebView after removing the bridge.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        GlobalBus.getBus().unregister(this);
        // Must run before releasePlayer, which nulls exoPlayer and would make
        // persistPlaybackProgress return early.
        persistPlaybackProgress();
        cancelSourceTimeout();
        releasePlayer();
        webView.removeJavascriptInterface("AndroidBridge");
        webView.loadUrl("about:blank");
        webView.destroy();
    }

    /**
     * Saves position and duration locally for items with a playback key. It also syncs them
     * remotely for logged-in users when content type and id are set. Only the Exo path saves
     * anything, and an unknown or zero duration skips both saves.
     */
    private void persistPlaybackProgress() {
        if (exoPlayer == null || itemPlayer == null || TextUtils.isEmpty(itemPlayer.getPlaybackKey())) {
            return;
        }
        long duration = exoPlayer.getDuration();
        long position = exoPlayer.getCurrentPosition();
        if (duration == androidx.media3.common.C.TIME_UNSET || duration <= 0 || position < 0) {
            return;
        }
        MyApplication.getInstance().savePlaybackProgress(itemPlayer.getPlaybackKey(), position, duration);
        if (!TextUtils.isEmpty(itemPlayer.getPlaybackContentType())
                && !TextUtils.isEmpty(itemPlayer.getPlaybackContentId())
                && MyApplication.getInstance().getIsLogin()) {
            // The remote sync is skipped when both values moved less than 5000 ms: last sent 60000
            // of 600000, now 63000 of 600000, so nothing is sent. The local save above happens
            // anyway.
            if (Math.abs(position - lastSyncedPositionMs) < 5000 && Math.abs(duration - lastSyncedDurationMs) < 5000) {
                return;
            }
            lastSyncedPositionMs = position;
            lastSyncedDurationMs = duration;
            PlaybackProgressSyncManager.sync(
                    MyApplication.getInstance().getUserId_2(),
                    itemPlayer.getPlaybackContentType(),
                    itemPlayer.getPlaybackContentId(),
                    position,
                    duration
            );
        }
    }

    /**
     * Cancels the timeout, releases the player and ads loader through ExoPlaybackUtil and detaches
     * them from the view, leaving both fields null. Both playback paths call it before starting a
     * new source.
     */
    private void releasePlayer() {
        cancelSourceTimeout();
        ExoPlaybackUtil.releasePlayer(exoPlayer, imaAdsLoader);
        exoPlayer = null;
        imaAdsLoader = null;
        exoPlayerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) null);
        exoPlayerView.setPlayer(null);
    }

    /**
     * For non-live content this is always true, because the last term alone decides.
     */
    private boolean hasSettingOptions() {
        return hasQualityOptions() || hasSubtitleOptions() || hasLanguageOptions() || !itemPlayer.isLive();
    }

    /**
     * Posts the new state on the bus; the icons and resize mode change when getFullScreen receives
     * the event back.
     */
    private void toggleFullscreen() {
        isFullScr = !isFullScr;
        Events.FullScreen fullScreen = new Events.FullScreen();
        fullScreen.setFullScreen(isFullScr);
        GlobalBus.getBus().post(fullScreen);
    }

    /**
     * While Exo plays, the overlay icons, top bar and back button stay hidden, and the
     * controller's buttons follow its visibility. Resize shows only in fullscreen or portrait
     * mode, and settings also needs non-live content with options.
     */
    private void updateOverlayControlsForExo(int visibility, boolean isLive) {
        boolean controllerVisible = visibility == View.VISIBLE;
        imgFull.setVisibility(View.GONE);
        imgSetting.setVisibility(View.GONE);

        if (controllerTopBar != null) {
            controllerTopBar.setVisibility(View.GONE);
        }
        if (controllerBack != null) {
            controllerBack.setVisibility(View.GONE);
        }
        if (controllerFull != null) {
            controllerFull.setVisibility(controllerVisible ? View.VISIBLE : View.GONE);
        }
        if (controllerInfo != null) {
            controllerInfo.setVisibility(View.GONE);
        }
        if (controllerSetting != null) {
            controllerSetting.setVisibility(controllerVisible && !isLive && hasSettingOptions() ? View.VISIBLE : View.GONE);
        }
        if (controllerAudio != null) {
            controllerAudio.setVisibility(controllerVisible ? View.VISIBLE : View.GONE);
        }
        if (controllerSubtitle != null) {
            controllerSubtitle.setVisibility(controllerVisible && hasSubtitleOptions() ? View.VISIBLE : View.GONE);
        }
        if (controllerQuality != null) {
            controllerQuality.setVisibility(View.GONE);
        }
        if (controllerSpeed != null) {
            controllerSpeed.setVisibility(View.GONE);
        }
        if (controllerResize != null) {
            controllerResize.setVisibility(controllerVisible && (isFullScr || isPortraitPlayerMode) ? View.VISIBLE : View.GONE);
        }
        if (controllerPortrait != null) {
            controllerPortrait.setVisibility(controllerVisible ? View.VISIBLE : View.GONE);
            controllerPortrait.setAlpha(isPortraitPlayerMode ? 1.0f : 0.7f);
        }
        if (controllerCast != null) {
            controllerCast.setVisibility(controllerVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void setupCastButton() {
        if (controllerCast == null) {
            return;
        }
        try {
            // Throws where the cast framework is unavailable; the button factory alone does not.
            CastContext.getSharedInstance(requireContext());
            CastButtonFactory.setUpMediaRouteButton(requireContext(), controllerCast);
        } catch (Exception ignored) {
            controllerCast.setVisibility(View.GONE);
            // Taken out of the player, whose visibility changes would show the unusable button again.
            ((ViewGroup) controllerCast.getParent()).removeView(controllerCast);
        }
    }

    /**
     * Flips between FIT and ZOOM; the visible effect appears only in fullscreen or portrait mode.
     */
    private void toggleResizeMode() {
        isVideoSizedFullscreen = !isVideoSizedFullscreen;
        applyResizeMode();
        updateResizeModeLabel();
    }

    /**
     * Outside fullscreen and portrait mode the stored choice is kept, but FIT is applied.
     */
    private void applyResizeMode() {
        if (exoPlayerView == null) {
            return;
        }
        if (isFullScr || isPortraitPlayerMode) {
            exoPlayerView.setResizeMode(isVideoSizedFullscreen
                    ? AspectRatioFrameLayout.RESIZE_MODE_FIT
                    : AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        } else {
            exoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        }
    }

    /**
     * The label follows the stored choice even while FIT is being forced.
     */
    private void updateResizeModeLabel() {
        if (controllerResize == null) {
            return;
        }
        controllerResize.setText(isVideoSizedFullscreen
                ? getString(R.string.player_resize_video)
                : getString(R.string.player_resize_screen));
    }

    /**
     * Updates the icon alpha at once and posts the new mode; resize changes happen when
     * onPortraitPlayerModeChanged receives the event back.
     */
    private void togglePortraitPlayerMode() {
        isPortraitPlayerMode = !isPortraitPlayerMode;
        if (controllerPortrait != null) {
            controllerPortrait.setAlpha(isPortraitPlayerMode ? 1.0f : 0.7f);
        }
        Events.PortraitPlayerMode mode = new Events.PortraitPlayerMode();
        mode.setEnabled(isPortraitPlayerMode);
        GlobalBus.getBus().post(mode);
    }

    /**
     * A saved value of zero or less means there is no resume point.
     */
    private int resolveSavedProgressPercent() {
        if (itemPlayer == null || TextUtils.isEmpty(itemPlayer.getPlaybackKey())) {
            return -1;
        }
        int savedPercent = MyApplication.getInstance().getPlaybackProgressPercent(itemPlayer.getPlaybackKey());
        return savedPercent > 0 ? savedPercent : -1;
    }

    private long resolveSavedProgressPositionMs() {
        if (itemPlayer == null || TextUtils.isEmpty(itemPlayer.getPlaybackKey())) {
            return -1;
        }
        long savedPositionMs = MyApplication.getInstance().getPlaybackPositionMs(itemPlayer.getPlaybackKey());
        return savedPositionMs > 0 ? savedPositionMs : -1;
    }

    /**
     * Turns the pending resume point into one seek once the duration is known. A position is
     * clamped to one second before the end: 650000 ms on a 600000 ms item seeks to 599000. A
     * percentage is taken of the duration: 25 on 600000 ms seeks to 150000. With an unknown
     * duration the pending values stay for a later READY; otherwise they are cleared even when no
     * seek happens.
     */
    private void maybeApplySavedSeek() {
        if (exoPlayer == null) {
            return;
        }
        long duration = exoPlayer.getDuration();
        if (duration == androidx.media3.common.C.TIME_UNSET || duration <= 0) {
            return;
        }
        long targetPositionMs = pendingSeekPositionMs > 0
                ? Math.min(pendingSeekPositionMs, Math.max(0, duration - 1000))
                : (pendingSeekPercent > 0 ? Math.max(0, Math.round(duration * pendingSeekPercent / 100.0)) : -1);
        if (targetPositionMs > 0) {
            exoPlayer.seekTo(targetPositionMs);
        }
        pendingSeekPositionMs = -1;
        pendingSeekPercent = -1;
    }

}
