/*
 * Plays a channel or video inside a fragment, choosing for each candidate stream URL between an
 * ExoPlayer view and a WebView page built by FluidPlayerUtil. loadSelected resolves the candidate
 * list from the selected language and quality, and loadCurrentSource plays the entry at
 * currentSourceIndex. Failures reported by the player, the WebView client or the JavaScript bridge
 * go through retryCurrentSource and then tryNextSource, until the list runs out and showRetry
 * hands control back to the user. One main-looper Handler runs both a buffering timeout and a
 * playback stall watchdog. Controller overlays, EPG progress, volume and resize mode follow the
 * controller's visibility and full-screen events from the shared bus.
 */
package com.app.fragment;

import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ima.ImaAdsLoader;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerControlView;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.TrackSelectionDialogBuilder;
import androidx.mediarouter.app.MediaRouteButton;

import com.app.item.ItemPlayer;
import com.app.truefutv.MyApplication;
import com.app.truefutv.R;
import com.app.util.Events;
import com.app.util.ExoPlaybackUtil;
import com.app.util.FluidPlayerUtil;
import com.app.util.GlobalBus;
import com.app.util.StreamVariantUtil;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/**
 * The host supplies either a URL or an ItemPlayer through newInstance, and may listen for
 * aspect-ratio changes and for final playback failure. The fragment registers on GlobalBus in
 * onCreateView and unregisters in onDestroy.
 */
public class TVExoPlayerFragment extends Fragment {

    private static final String TAG = "TVExoPlayer";
    private static final String STREAM_URL = "streamUrl";
    private static final String PLAYER_DATA = "playerData";
    /**
     * Serves both as the delay before a buffering ExoPlayer or a loading web page counts as
     * failed, and as the interval between stall-watchdog checks. A stalled stream therefore fails
     * over about two intervals, 40 seconds, after the watchdog's baseline.
     */
    private static final long SOURCE_RETRY_TIMEOUT_MS = 20000L;
    /**
     * A check counts as stalled when the position has moved no more than this since the recorded
     * baseline. From 100000 ms, a reading of 102400 ms is a stall and 102600 ms is not.
     */
    private static final long PLAYBACK_STALL_TOLERANCE_MS = 2500L;
    /**
     * Number of consecutive stalled checks needed before the current source is retried or skipped.
     */
    private static final int MAX_STALL_CHECKS_BEFORE_FAILOVER = 2;
    /**
     * With 1, each source gets a single in-place retry before tryNextSource moves on. READY
     * playback, the bridge's playing signal and tryNextSource each reset the counter.
     */
    private static final int MAX_CURRENT_SOURCE_RETRY_ATTEMPTS = 1;

    private PlayerView exoPlayerView;
    private WebView webView;
    private ProgressBar progressBar;
    private Button btnTryAgain;
    private ImageView imgFull;
    private ImageView imgSetting;
    private ImageView controllerFull;
    private ImageView controllerSetting;
    private ImageView controllerAudio;
    private ExoPlayer exoPlayer;
    private ImaAdsLoader imaAdsLoader;
    private ItemPlayer itemPlayer;
    /**
     * Program progress in thousandths, clamped to 0–1000 when written. Zero makes
     * resolveLiveProgressPermille fall back to the item's percent value.
     */
    private int liveProgressPermille = 0;

    private boolean isFullScr = false;
    /**
     * True selects RESIZE_MODE_FIT and the resize-video label; false selects RESIZE_MODE_ZOOM and
     * the resize-screen label.
     */
    private boolean isVideoSizedFullscreen = true;
    /**
     * Starts at 16:9, so a first video of that shape does not fire the aspect listener;
     * notifyAspectRatio reports only changes of 0.01 or more.
     */
    private float lastReportedAspectRatio = 16f / 9f;
    /**
     * Shared by the timeout and watchdog runnables. removeCallbacks with one runnable leaves the
     * other one scheduled.
     */
    private final Handler sourceRetryHandler = new Handler(Looper.getMainLooper());
    /**
     * Candidate URLs for the current language and quality, in the order they are tried.
     * loadSelected refills the list, and currentSourceIndex walks through it.
     */
    private final ArrayList<String> currentSourceUrls = new ArrayList<>();
    private int currentSourceIndex = 0;
    private String selectedLanguage = "PADRAO";
    private String selectedQuality = "AUTO";
    /**
     * Decides whether the loading spinner may appear and whether the live-edge button is shown.
     * isLiveSource sets it for each URL as it is loaded.
     */
    private boolean currentSourceIsLive = true;
    /**
     * The runnables are held as fields so that the same instances can be posted and later removed
     * from the handler.
     */
    private final Runnable sourceTimeoutRunnable = this::handleSourceTimeout;
    private final Runnable playbackStallRunnable = this::checkPlaybackStall;
    /**
     * Position recorded at the last non-stalled watchdog check, or TIME_UNSET while the watchdog
     * is stopped.
     */
    private long lastPlaybackPositionMs = C.TIME_UNSET;
    private int playbackStallChecks = 0;
    private int currentSourceRetryAttempts = 0;
    /**
     * True between onPause and onResume. While it is set, retryCurrentSource refuses, so failures
     * go straight to the next source.
     */
    private boolean isPlaybackPaused = false;
    /**
     * Only the bridge's onVideoPlaying sets this; each new load clears it.
     */
    private boolean webPlaybackStarted = false;

    /**
     * Wraps a bare URL. onCreateView turns it into an ItemPlayer whose default URL is this value.
     */
    public static TVExoPlayerFragment newInstance(String url) {
        TVExoPlayerFragment fragment = new TVExoPlayerFragment();
        Bundle args = new Bundle();
        args.putString(STREAM_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * onCreateView reads this parcelable first and falls back to the URL argument only when it is
     * absent.
     */
    public static TVExoPlayerFragment newInstance(ItemPlayer itemPlayer) {
        TVExoPlayerFragment fragment = new TVExoPlayerFragment();
        Bundle args = new Bundle();
        args.putParcelable(PLAYER_DATA, itemPlayer);
        fragment.setArguments(args);
        return fragment;
    }

    private MediaRouteButton controllerCast;

    private View controllerTopBar;
    private View controllerBack;
    private TextView controllerResize;
    private ProgressBar controllerEpgProgress;
    private TextView controllerEpgSchedule;
    private TextView controllerLive;
    private SeekBar controllerVolume;
    /**
     * Last non-zero slider level, which toggleMute restores on unmute.
     */
    private int previousVolumeProgress = 100;

    /**
     * Called by notifyAspectRatio with width times pixel aspect over height.
     */
    public interface OnVideoAspectRatioChangedListener {
        void onVideoAspectRatioChanged(float ratio);
    }

    /**
     * Called from showRetry when the sources have run out and nothing is playing, after the retry
     * button is shown.
     */
    public interface OnPlaybackFailureListener {
        void onPlaybackFailed();
    }

    private OnVideoAspectRatioChangedListener onVideoAspectRatioChangedListener;
    private OnPlaybackFailureListener onPlaybackFailureListener;

    public void setOnVideoAspectRatioChangedListener(@Nullable OnVideoAspectRatioChangedListener listener) {
        onVideoAspectRatioChangedListener = listener;
    }

    public void setOnPlaybackFailureListener(@Nullable OnPlaybackFailureListener listener) {
        onPlaybackFailureListener = listener;
    }

    /**
     * Order matters here. The item must exist before metadata and selection are resolved. Views
     * and click handlers must be bound before loadSelected starts playback, and the bridge is
     * added before any page loads.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tv_exo_player, container, false);
        // Guarded because the bus rejects a second registration of the same subscriber, and
        // onCreateView can run again for the same fragment.
        if (!GlobalBus.getBus().isRegistered(this)) {
            GlobalBus.getBus().register(this);
        }

        if (getArguments() != null) {
            // Without a parcelable, an item is built from the plain URL argument, which defaults
            // to an empty string.
            itemPlayer = getArguments().getParcelable(PLAYER_DATA);
            if (itemPlayer == null) {
                itemPlayer = new ItemPlayer();
                itemPlayer.setDefaultUrl(getArguments().getString(STREAM_URL, ""));
            }
        } else {
            itemPlayer = new ItemPlayer();
        }

        exoPlayerView = view.findViewById(R.id.exoPlayerView);
        webView = view.findViewById(R.id.webPlayer);
        progressBar = view.findViewById(R.id.progressBar);
        btnTryAgain = view.findViewById(R.id.btn_try_again);
        imgFull = view.findViewById(R.id.img_full_scr);
        imgSetting = view.findViewById(R.id.img_setting);
        controllerFull = exoPlayerView.findViewById(R.id.btn_controller_fullscreen);
        controllerSetting = exoPlayerView.findViewById(R.id.btn_controller_settings);
        controllerAudio = exoPlayerView.findViewById(R.id.btn_controller_audio);
        controllerTopBar = view.findViewById(R.id.tv_player_top_overlay);
        controllerBack = view.findViewById(R.id.tv_player_back);
        controllerCast = view.findViewById(R.id.tv_player_cast);
        controllerResize = exoPlayerView.findViewById(R.id.tv_controller_resize);
        controllerLive = exoPlayerView.findViewById(R.id.btn_controller_live);
        controllerVolume = exoPlayerView.findViewById(R.id.seek_controller_volume);
        controllerEpgProgress = exoPlayerView.findViewById(R.id.live_epg_progress);
        controllerEpgSchedule = exoPlayerView.findViewById(R.id.tv_live_epg_schedule);

        // The standalone full-screen and settings icons start hidden. The web path shows the
        // full-screen icon, and the ExoPlayer path hides it again.
        imgFull.setVisibility(View.GONE);
        imgSetting.setVisibility(View.GONE);
        bindControllerMetadata();
        pinControllerChromeToTop();
        FluidPlayerUtil.configureWebView(webView);
        // Lets page script report playing and errors through onVideoPlaying and onVideoError under
        // the name AndroidBridge.
        webView.addJavascriptInterface(new PlayerBridge(), "AndroidBridge");
        setupCastButton();
        // Must run before loadSelected, which reads selectedLanguage and selectedQuality.
        ensureInitialSelection();
        updateResizeModeLabel();
        bindWebView();
        bindActions();
        loadSelected();

        return view;
    }

    /**
     * Resolves the starting language from the item first. The starting quality is then resolved
     * for that language from the item's default and fixed-resolution URLs.
     */
    private void ensureInitialSelection() {
        selectedLanguage = StreamVariantUtil.resolveInitialLanguage(itemPlayer);
        selectedQuality = StreamVariantUtil.resolveInitialQuality(
                itemPlayer,
                selectedLanguage,
                itemPlayer.getDefaultUrl(),
                itemPlayer.getQuality480(),
                itemPlayer.getQuality720(),
                itemPlayer.getQuality1080()
        );
    }

    private void bindWebView() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only a visible web player counts. Reaching 100 % only means the page has loaded,
                // so the retry allowance is restored by the bridge reporting playback instead.
                if (newProgress == 100 && webView.getVisibility() == View.VISIBLE) {
                    cancelSourceTimeout();
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            // Legacy callback with no request object, so any error reported here is treated as a
            // failure of the whole page.
            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (!retryCurrentSource()) {
                    tryNextSource();
                }
            }

            // Only main-frame failures fail the source, so a broken image or script inside the
            // page does not. A null request is treated as main frame.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request == null || request.isForMainFrame()) {
                    if (!retryCurrentSource()) {
                        tryNextSource();
                    }
                }
            }

            // HTTP error statuses follow the same main-frame rule.
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request == null || request.isForMainFrame()) {
                    if (!retryCurrentSource()) {
                        tryNextSource();
                    }
                }
            }

            // Certificate errors are never accepted; the load is cancelled.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });
    }

    /**
     * Controller widgets are looked up inside PlayerView and may be missing from its layout, hence
     * the null checks. imgFull and btnTryAgain come from the fragment layout.
     */
    private void bindActions() {
        imgFull.setOnClickListener(v -> toggleFullscreen());
        if (controllerFull != null) {
            controllerFull.setOnClickListener(v -> toggleFullscreen());
        }
        if (controllerSetting != null) {
            controllerSetting.setOnClickListener(v -> settingOpen());
        }
        if (controllerAudio != null) {
            controllerAudio.setOnClickListener(v -> toggleMute());
        }
        if (controllerResize != null) {
            controllerResize.setOnClickListener(v -> toggleResizeMode());
        }
        if (controllerLive != null) {
            controllerLive.setOnClickListener(v -> seekToLiveEdge());
        }
        if (controllerBack != null) {
            controllerBack.setOnClickListener(v -> {
                // Back first leaves full screen. The press is passed to the activity only when the
                // player is not in full screen.
                if (isFullScr) {
                    toggleFullscreen();
                } else if (getActivity() != null) {
                    requireActivity().getOnBackPressedDispatcher().onBackPressed();
                }
            });
        }
        if (controllerVolume != null) {
            controllerVolume.setMax(100);
            controllerVolume.setProgress(100);
            controllerVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Keeps the last non-zero level so that unmuting can restore it; dragging to 0
                    // leaves the saved level unchanged.
                    previousVolumeProgress = progress > 0 ? progress : previousVolumeProgress;
                    if (exoPlayer != null) {
                        // Progress 0–100 maps linearly to player volume, so 40 gives 0.4.
                        exoPlayer.setVolume(progress / 100f);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        // Restarts the whole selection from its first candidate, not from the source that failed
        // last.
        btnTryAgain.setOnClickListener(v -> {
            btnTryAgain.setVisibility(View.GONE);
            setLoadingIndicatorVisible(true);
            loadSelected();
        });
    }

    /**
     * Titles are shown only when itemPlayer.isLive() returns false and the text is non-empty. The
     * EPG widgets are rebound afterwards.
     */
    private void bindControllerMetadata() {
        TextView title = exoPlayerView.findViewById(R.id.tv_video_title);
        TextView centerTitle = exoPlayerView.findViewById(R.id.tv_video_title_center);
        final boolean isLivePlayback = itemPlayer != null && !itemPlayer.isLive();
        if (title != null) {
            title.setText(itemPlayer != null && !TextUtils.isEmpty(itemPlayer.getPlaybackTitle()) ? itemPlayer.getPlaybackTitle() : "");
            title.setVisibility(isLivePlayback
                    && itemPlayer != null
                    && !TextUtils.isEmpty(itemPlayer.getPlaybackTitle())
                    ? View.VISIBLE : View.GONE);
        }
        if (centerTitle != null) {
            centerTitle.setText(itemPlayer != null && !TextUtils.isEmpty(itemPlayer.getPlaybackSubtitle()) ? itemPlayer.getPlaybackSubtitle() : "");
            centerTitle.setVisibility(isLivePlayback
                    && itemPlayer != null
                    && !TextUtils.isEmpty(itemPlayer.getPlaybackSubtitle())
                    ? View.VISIBLE : View.GONE);
        }
        bindLiveEpgProgress();
    }

    /**
     * The progress bar goes INVISIBLE rather than GONE at zero, so the layout keeps its space. The
     * schedule text goes GONE when empty.
     */
    private void bindLiveEpgProgress() {
        int progressPermille = resolveLiveProgressPermille();
        String schedule = itemPlayer != null ? itemPlayer.getPlaybackSchedule() : "";

        if (controllerEpgProgress != null) {
            controllerEpgProgress.setMax(1000);
            controllerEpgProgress.setProgress(Math.max(0, Math.min(1000, progressPermille)));
            controllerEpgProgress.setVisibility(progressPermille > 0 ? View.VISIBLE : View.INVISIBLE);
        }
        if (controllerEpgSchedule != null) {
            controllerEpgSchedule.setText(!TextUtils.isEmpty(schedule) ? schedule : "");
            controllerEpgSchedule.setVisibility(TextUtils.isEmpty(schedule) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Derives permille by multiplying by ten, so 45 percent becomes 450.
     */
    public void updateLiveProgramInfo(@Nullable String subtitle,
                                      @Nullable String schedule,
                                      int progressPercent) {
        updateLiveProgramInfo(subtitle, schedule, progressPercent, progressPercent * 10);
    }

    /**
     * An empty subtitle keeps the previous one, but the schedule is always overwritten, even with
     * null. Permille is clamped, so 1200 is stored as 1000. Visibility is re-synced with the
     * controller afterwards, because bindControllerMetadata alone would show titles even while the
     * controller is hidden.
     */
    public void updateLiveProgramInfo(@Nullable String subtitle,
                                      @Nullable String schedule,
                                      int progressPercent,
                                      int progressPermille) {
        if (itemPlayer == null) {
            return;
        }
        if (!TextUtils.isEmpty(subtitle)) {
            itemPlayer.setPlaybackSubtitle(subtitle);
        }
        itemPlayer.setPlaybackSchedule(schedule);
        itemPlayer.setPlaybackProgressPercent(progressPercent);
        liveProgressPermille = Math.max(0, Math.min(1000, progressPermille));
        bindControllerMetadata();
        syncControllerMetadataVisibility(exoPlayerView != null && exoPlayerView.isControllerFullyVisible() ? View.VISIBLE : View.GONE);
    }

    /**
     * Combines the controller's visibility with each widget's own content rule. A widget is shown
     * only when visibility is VISIBLE and its content exists.
     */
    private void syncControllerMetadataVisibility(int visibility) {
        TextView title = exoPlayerView.findViewById(R.id.tv_video_title);
        TextView centerTitle = exoPlayerView.findViewById(R.id.tv_video_title_center);
        boolean isLivePlayback = itemPlayer != null && !itemPlayer.isLive();

        if (title != null) {
            title.setVisibility(isLivePlayback
                    && itemPlayer != null
                    && !TextUtils.isEmpty(itemPlayer.getPlaybackTitle())
                    && visibility == View.VISIBLE ? View.VISIBLE : View.GONE);
        }
        if (centerTitle != null) {
            centerTitle.setVisibility(isLivePlayback
                    && itemPlayer != null
                    && !TextUtils.isEmpty(itemPlayer.getPlaybackSubtitle())
                    && visibility == View.VISIBLE ? View.VISIBLE : View.GONE);
        }
        if (controllerEpgProgress != null) {
            controllerEpgProgress.setVisibility(itemPlayer != null
                    && resolveLiveProgressPermille() > 0
                    && visibility == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
        }
        if (controllerEpgSchedule != null) {
            controllerEpgSchedule.setVisibility(itemPlayer != null
                    && !TextUtils.isEmpty(itemPlayer.getPlaybackSchedule())
                    && visibility == View.VISIBLE ? View.VISIBLE : View.GONE);
        }
        if (controllerLive != null) {
            // The live-edge button appears only for live sources.
            controllerLive.setVisibility(currentSourceIsLive && visibility == View.VISIBLE ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A positive stored permille wins. Otherwise the item's percent is multiplied by ten and
     * clamped, so 37 gives 370, 150 gives 1000, and a missing item gives 0.
     */
    private int resolveLiveProgressPermille() {
        if (liveProgressPermille > 0) {
            return liveProgressPermille;
        }
        return itemPlayer != null ? Math.max(0, Math.min(1000, itemPlayer.getPlaybackProgressPercent() * 10)) : 0;
    }

    /**
     * Normalises the selection, then rebuilds the candidate list and resets the index, retry count
     * and watchdog baseline before loading the first entry.
     */
    private void loadSelected() {
        syncStreamVariantSelection();
        webPlaybackStarted = false;
        currentSourceUrls.clear();
        currentSourceUrls.addAll(itemPlayer.resolveCandidateStreamUrls(selectedLanguage, selectedQuality));
        currentSourceIndex = 0;
        currentSourceRetryAttempts = 0;
        lastPlaybackPositionMs = C.TIME_UNSET;
        loadCurrentSource();
    }

    /**
     * An out-of-range index, including an empty list, ends in showRetry. An entry that normalises
     * to empty is skipped without using a retry.
     */
    private void loadCurrentSource() {
        if (currentSourceUrls.isEmpty() || currentSourceIndex < 0 || currentSourceIndex >= currentSourceUrls.size()) {
            showRetry();
            return;
        }

        String streamUrl = ExoPlaybackUtil.normalizeUrl(currentSourceUrls.get(currentSourceIndex));
        if (TextUtils.isEmpty(streamUrl)) {
            tryNextSource();
            return;
        }

        Log.d(TAG, "loadCurrentSource index=" + currentSourceIndex + "/" + currentSourceUrls.size()
                + " url=" + maskStreamForLog(streamUrl));
        // Computed before the spinner call, so live sources never show the spinner.
        currentSourceIsLive = isLiveSource(streamUrl);

        setLoadingIndicatorVisible(true);
        btnTryAgain.setVisibility(View.GONE);

        // Web path: the ExoPlayer is released, its view and top bar are hidden, and generated HTML
        // is loaded under a local base URL. The timeout armed here is cancelled once the page
        // reaches full progress. After that, only bridge and WebView errors move playback to
        // another source.
        if (ExoPlaybackUtil.shouldUseWebFallback(streamUrl)) {
            releasePlayer();
            webPlaybackStarted = false;
            exoPlayerView.setVisibility(View.GONE);
            if (controllerTopBar != null) {
                controllerTopBar.setVisibility(View.GONE);
            }
            webView.setVisibility(View.VISIBLE);
            imgFull.setVisibility(View.VISIBLE);
            webView.loadDataWithBaseURL("http://localhost/",
                    FluidPlayerUtil.buildFluidHtml(streamUrl, false),
                    "text/html", "utf-8", null);
            scheduleSourceTimeout();
            return;
        }

        playWithExo(streamUrl);
    }

    /**
     * Blanks and hides the web view, then builds a fresh player for this URL after releasing any
     * previous player and ads loader.
     */
    private void playWithExo(String streamUrl) {
        webView.loadUrl("about:blank");
        webView.setVisibility(View.GONE);
        exoPlayerView.setVisibility(View.VISIBLE);
        imgFull.setVisibility(View.GONE);

        releasePlayer();
        webPlaybackStarted = false;
        currentSourceIsLive = isLiveSource(streamUrl);
        setLoadingIndicatorVisible(true);

        // An ads loader is created only when the settings or the item resolve to a non-empty ad
        // tag; otherwise buildPlayer receives null.
        String resolvedAdTagUrl = ExoPlaybackUtil.resolveAdTagUrl(MyApplication.getInstance().getPlayerSettings(), itemPlayer.getVastTagUrl());
        if (!TextUtils.isEmpty(resolvedAdTagUrl)) {
            imaAdsLoader = new ImaAdsLoader.Builder(requireContext()).build();
        }

        exoPlayer = ExoPlaybackUtil.buildPlayer(requireContext(), exoPlayerView, imaAdsLoader, true);
        exoPlayerView.setPlayer(exoPlayer);
        ExoPlaybackUtil.applyLiveUiMode(exoPlayerView, currentSourceIsLive);
        bindControllerMetadata();
        pinControllerChromeToTop();
        applyResizeMode();
        // Mirrors each controller show and hide onto the overlay chrome. The live button follows
        // only for live sources, and the settings icon only when hasSettingOptions finds something
        // to offer.
        exoPlayerView.setControllerVisibilityListener((PlayerControlView.VisibilityListener) visibility -> {
            int controllerVisibility = visibility == View.VISIBLE ? View.VISIBLE : View.GONE;
            pinControllerChromeToTop();
            imgFull.setVisibility(View.GONE);
            if (controllerTopBar != null) {
                controllerTopBar.setVisibility(controllerVisibility);
            }
            if (controllerBack != null) {
                controllerBack.setVisibility(controllerVisibility);
            }
            if (controllerFull != null) {
                controllerFull.setVisibility(controllerVisibility);
            }
            if (controllerResize != null) {
                controllerResize.setVisibility(controllerVisibility);
            }
            if (controllerLive != null) {
                controllerLive.setVisibility(currentSourceIsLive ? controllerVisibility : View.GONE);
            }
            if (controllerVolume != null) {
                controllerVolume.setVisibility(controllerVisibility);
            }
            if (controllerAudio != null) {
                controllerAudio.setVisibility(controllerVisibility);
            }
            if (controllerCast != null) {
                controllerCast.setVisibility(controllerVisibility);
            }
            if (controllerEpgProgress != null) {
                controllerEpgProgress.setVisibility(controllerVisibility == View.VISIBLE
                        && itemPlayer != null
                        && resolveLiveProgressPermille() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
            if (controllerEpgSchedule != null) {
                controllerEpgSchedule.setVisibility(controllerVisibility == View.VISIBLE
                        && itemPlayer != null
                        && !TextUtils.isEmpty(itemPlayer.getPlaybackSchedule()) ? View.VISIBLE : View.GONE);
            }
            if (controllerSetting != null) {
                controllerSetting.setVisibility(hasSettingOptions() ? controllerVisibility : View.GONE);
            }
            syncControllerMetadataVisibility(controllerVisibility);
        });
        // The top bar starts visible with a fresh player, before the controller reports its first
        // visibility change.
        pinControllerChromeToTop();
        if (controllerTopBar != null) {
            controllerTopBar.setVisibility(View.VISIBLE);
        }

        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Buffering pauses stall detection and arms the timeout, so a stream stuck
                // buffering fails after SOURCE_RETRY_TIMEOUT_MS.
                if (state == Player.STATE_BUFFERING) {
                    setLoadingIndicatorVisible(true);
                    stopPlaybackStallWatchdog();
                    scheduleSourceTimeout();
                } else if (state == Player.STATE_READY) {
                    // READY restores the source's retry allowance and clears error UI. It also
                    // reports the aspect ratio, shows the controller, syncs the volume slider and
                    // starts the stall watchdog.
                    currentSourceRetryAttempts = 0;
                    cancelSourceTimeout();
                    clearRetryUiState();
                    notifyAspectRatio(exoPlayer.getVideoSize());
                    exoPlayerView.showController();
                    syncVolumeUi();
                    startPlaybackStallWatchdog();
                } else if (state == Player.STATE_ENDED) {
                    // The end of playback stops both guards, so a finished item does not count as
                    // a failure.
                    cancelSourceTimeout();
                    stopPlaybackStallWatchdog();
                } else if (state == Player.STATE_IDLE) {
                    // IDLE, as after stop or an error, stops stall checks but leaves any pending
                    // timeout in place.
                    stopPlaybackStallWatchdog();
                }
            }

            @Override
            public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
                notifyAspectRatio(videoSize);
            }

            // Falling behind the live window is recovered in place without using a retry. Other
            // errors retry the source once and then advance.
            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                Log.w(TAG, "playerError code=" + error.getErrorCodeName()
                        + " message=" + error.getMessage()
                        + " source=" + maskStreamForLog(currentSourceIndex >= 0 && currentSourceIndex < currentSourceUrls.size()
                        ? currentSourceUrls.get(currentSourceIndex) : ""));
                stopPlaybackStallWatchdog();
                cancelSourceTimeout();
                if (recoverBehindLiveWindow(error)) {
                    return;
                }
                if (!retryCurrentSource()) {
                    tryNextSource();
                }
            }
        });

        // The media item is set before prepare. play is requested immediately so that playback
        // starts as soon as buffering completes.
        exoPlayer.setMediaItem(ExoPlaybackUtil.buildMediaItem(
                streamUrl,
                null,
                resolvedAdTagUrl,
                currentSourceIsLive,
                itemPlayer == null ? "" : itemPlayer.getStreamType()
        ));
        exoPlayer.prepare();
        exoPlayer.play();
    }

    /**
     * Forces the top bar to full width at the top of its FrameLayout and raises it, with the back
     * and cast buttons, above sibling views. It runs again on each controller visibility change.
     */
    private void pinControllerChromeToTop() {
        if (exoPlayerView == null || controllerTopBar == null) {
            return;
        }
        ViewGroup.LayoutParams params = controllerTopBar.getLayoutParams();
        if (params instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) params;
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.TOP | Gravity.FILL_HORIZONTAL;
            controllerTopBar.setLayoutParams(layoutParams);
        }
        controllerTopBar.setTranslationY(0f);
        controllerTopBar.bringToFront();
        if (controllerBack != null) {
            controllerBack.bringToFront();
        }
        if (controllerCast != null) {
            controllerCast.bringToFront();
        }
    }

    /**
     * Subtitle and speed rows are always hidden. Quality shows when the item offers explicit
     * qualities or the player has video tracks. Audio shows when there are several languages or
     * audio tracks. With neither row, the dialog is never shown.
     */
    private void settingOpen() {

        BottomSheetDialog dialogSetting = new BottomSheetDialog(requireActivity(), R.style.YoutubeBottomSheetDialog);
        View layout = requireActivity().getLayoutInflater().inflate(R.layout.layout_player_setting, null);
        dialogSetting.setContentView(layout);
        configureSettingsDialog(dialogSetting);

        LinearLayout qualityRow = layout.findViewById(R.id.row_setting_quality);
        LinearLayout audioRow = layout.findViewById(R.id.row_setting_audio);
        LinearLayout subtitleRow = layout.findViewById(R.id.row_setting_subtitle);
        LinearLayout speedRow = layout.findViewById(R.id.row_setting_speed);
        TextView qualityValue = layout.findViewById(R.id.tv_setting_quality_value);
        TextView audioValue = layout.findViewById(R.id.tv_setting_audio_value);
        subtitleRow.setVisibility(View.GONE);
        speedRow.setVisibility(View.GONE);

        boolean hasQuality = hasExplicitQualityOptions() || hasTrackType(C.TRACK_TYPE_VIDEO);
        qualityRow.setVisibility(hasQuality ? View.VISIBLE : View.GONE);
        if (hasQuality) {
            qualityValue.setText(getCurrentQualityLabel());
            qualityRow.setOnClickListener(v -> {
                dialogSetting.dismiss();
                openQualitySelectionDialog();
            });
        }

        boolean hasAudio = hasLanguageOptions() || hasTrackType(C.TRACK_TYPE_AUDIO);
        audioRow.setVisibility(hasAudio ? View.VISIBLE : View.GONE);
        if (hasAudio) {
            audioValue.setText(getCurrentLanguageLabel());
            audioRow.setOnClickListener(v -> {
                dialogSetting.dismiss();
                if (hasLanguageOptions()) {
                    // Language choices come from the item. On a change, a quality not offered for
                    // the new language is replaced by the first one offered, or AUTO, and the
                    // selection reloads from its first source.
                    showVariantChoiceDialog(
                            getString(R.string.player_language),
                            itemPlayer.resolveAvailableLanguages(),
                            selectedLanguage,
                            languageValue -> {
                                if (!TextUtils.equals(selectedLanguage, languageValue)) {
                                    selectedLanguage = languageValue;
                                    ArrayList<String> qualities = itemPlayer.resolveAvailableQualities(languageValue);
                                    if (!qualities.contains(StreamVariantUtil.normalizeQuality(selectedQuality))) {
                                        selectedQuality = qualities.isEmpty() ? "AUTO" : qualities.get(0);
                                    }
                                    loadSelected();
                                }
                            }
                    );
                } else {
                    openTrackSelectionDialog(C.TRACK_TYPE_AUDIO, R.string.player_audio);
                }
            });
        }

        if (hasQuality || hasAudio) {
            dialogSetting.show();
        }
    }

    /**
     * Works only for ExoPlayer playback and returns silently while the web player is showing.
     * Without the track type, it shows a toast whose message is chosen by the label resource.
     */
    private void openTrackSelectionDialog(int type, int labelRes) {
        if (exoPlayer == null || exoPlayerView.getVisibility() != View.VISIBLE) {
            return;
        }
        if (!hasTrackType(type)) {
            int messageRes = labelRes == R.string.quality
                    ? R.string.player_quality_unavailable
                    : R.string.player_language_default;
            Toast.makeText(requireContext(), messageRes, Toast.LENGTH_SHORT).show();
            return;
        }
        // Builds a dialog that allows adaptive selection, one override at a time, and no disable
        // option.
        new TrackSelectionDialogBuilder(requireContext(), getString(labelRes), exoPlayer, type)
                .setAllowAdaptiveSelections(true)
                .setAllowMultipleOverrides(false)
                .setShowDisableOption(false)
                .build()
                .show();
    }

    /**
     * Item-defined qualities take priority and reload the stream on change. Otherwise the player's
     * own video tracks are offered.
     */
    private void openQualitySelectionDialog() {
        if (hasExplicitQualityOptions()) {
            showVariantChoiceDialog(
                    getString(R.string.quality),
                    itemPlayer.resolveAvailableQualities(selectedLanguage),
                    selectedQuality,
                    qualityValue -> {
                        if (!TextUtils.equals(selectedQuality, qualityValue)) {
                            selectedQuality = qualityValue;
                            loadSelected();
                        }
                    }
            );
            return;
        }
        openTrackSelectionDialog(C.TRACK_TYPE_VIDEO, R.string.quality);
    }

    /**
     * Mute saves the slider value with a floor of 1, then zeroes volume and slider; unmute
     * restores the saved value. Setting the slider re-enters its change listener, which applies
     * the same volume again.
     */
    private void toggleMute() {
        if (exoPlayer == null) {
            return;
        }
        if (exoPlayer.getVolume() > 0f) {
            previousVolumeProgress = controllerVolume != null ? Math.max(1, controllerVolume.getProgress()) : previousVolumeProgress;
            exoPlayer.setVolume(0f);
            if (controllerVolume != null) {
                controllerVolume.setProgress(0);
            }
        } else {
            int restoredProgress = Math.max(1, previousVolumeProgress);
            exoPlayer.setVolume(restoredProgress / 100f);
            if (controllerVolume != null) {
                controllerVolume.setProgress(restoredProgress);
            }
        }
    }

    /**
     * Rounds the player volume to slider steps, so 0.504 gives 50, and remembers non-zero levels
     * for unmute.
     */
    private void syncVolumeUi() {
        if (controllerVolume == null || exoPlayer == null) {
            return;
        }
        int progress = Math.max(0, Math.min(100, Math.round(exoPlayer.getVolume() * 100f)));
        controllerVolume.setProgress(progress);
        if (progress > 0) {
            previousVolumeProgress = progress;
        }
    }

    /**
     * Does nothing unless the player reports the current item as live. It then seeks to the
     * default position, which for live media is the live edge, and resumes.
     */
    private void seekToLiveEdge() {
        if (exoPlayer == null || !exoPlayer.isCurrentMediaItemLive()) {
            return;
        }
        exoPlayer.seekToDefaultPosition();
        exoPlayer.play();
    }

    /**
     * A track type counts only if it is present and supported. Passing true also accepts tracks
     * that exceed device capabilities.
     */
    private boolean hasTrackType(int type) {
        if (exoPlayer == null) {
            return false;
        }
        Tracks tracks = exoPlayer.getCurrentTracks();
        return tracks.containsType(type) && tracks.isTypeSupported(type, true);
    }

    /**
     * A single AUTO entry is not a real choice. Two entries, or one entry with any other label,
     * are.
     */
    private boolean hasExplicitQualityOptions() {
        ArrayList<String> qualities = itemPlayer.resolveAvailableQualities(selectedLanguage);
        return qualities.size() > 1 || (qualities.size() == 1 && !"AUTO".equals(qualities.get(0)));
    }

    /**
     * At least two languages are needed for a choice.
     */
    private boolean hasLanguageOptions() {
        return itemPlayer.resolveAvailableLanguages().size() > 1;
    }

    /**
     * Decides whether the controller's settings icon is shown.
     */
    private boolean hasSettingOptions() {
        return hasExplicitQualityOptions()
                || hasLanguageOptions()
                || hasTrackType(C.TRACK_TYPE_VIDEO)
                || hasTrackType(C.TRACK_TYPE_AUDIO);
    }

    private String getCurrentQualityLabel() {
        return StreamVariantUtil.normalizeQuality(selectedQuality);
    }

    /**
     * An empty normalised language falls back to the default label string.
     */
    private String getCurrentLanguageLabel() {
        String normalized = StreamVariantUtil.normalizeLanguage(selectedLanguage);
        return TextUtils.isEmpty(normalized) ? getString(R.string.player_language_default) : normalized;
    }

    /**
     * Keeps the selection valid for the chosen language. An empty language is re-resolved, no
     * qualities means AUTO, an unknown quality falls back to the first one offered, and a known
     * quality is stored in normalised form.
     */
    private void syncStreamVariantSelection() {
        if (TextUtils.isEmpty(selectedLanguage)) {
            selectedLanguage = StreamVariantUtil.resolveInitialLanguage(itemPlayer);
        }
        ArrayList<String> qualities = itemPlayer.resolveAvailableQualities(selectedLanguage);
        if (qualities.isEmpty()) {
            selectedQuality = "AUTO";
            return;
        }
        String normalizedQuality = StreamVariantUtil.normalizeQuality(selectedQuality);
        if (!qualities.contains(normalizedQuality)) {
            selectedQuality = qualities.get(0);
            return;
        }
        selectedQuality = normalizedQuality;
    }

    /**
     * Cancels first, so at most one timeout is ever pending.
     */
    private void scheduleSourceTimeout() {
        cancelSourceTimeout();
        sourceRetryHandler.postDelayed(sourceTimeoutRunnable, SOURCE_RETRY_TIMEOUT_MS);
    }

    private void cancelSourceTimeout() {
        sourceRetryHandler.removeCallbacks(sourceTimeoutRunnable);
    }

    /**
     * Records the current position as the baseline and schedules the next check after
     * SOURCE_RETRY_TIMEOUT_MS.
     */
    private void startPlaybackStallWatchdog() {
        stopPlaybackStallWatchdog();
        lastPlaybackPositionMs = exoPlayer != null ? exoPlayer.getCurrentPosition() : C.TIME_UNSET;
        playbackStallChecks = 0;
        sourceRetryHandler.postDelayed(playbackStallRunnable, SOURCE_RETRY_TIMEOUT_MS);
    }

    private void stopPlaybackStallWatchdog() {
        sourceRetryHandler.removeCallbacks(playbackStallRunnable);
        lastPlaybackPositionMs = C.TIME_UNSET;
        playbackStallChecks = 0;
    }

    /**
     * A check requires the player to be READY with playWhenReady set; otherwise the watchdog
     * restarts from the current position. On a stall the baseline stays unchanged. From 100000 ms,
     * readings of 101000 and then 102000 give two stalls and trigger failover.
     */
    private void checkPlaybackStall() {
        // Returns without rescheduling when there is no player or the web player is showing.
        if (exoPlayer == null || exoPlayerView.getVisibility() != View.VISIBLE) {
            return;
        }
        if (!exoPlayer.getPlayWhenReady() || exoPlayer.getPlaybackState() != Player.STATE_READY) {
            startPlaybackStallWatchdog();
            return;
        }

        long currentPositionMs = exoPlayer.getCurrentPosition();
        if (lastPlaybackPositionMs != C.TIME_UNSET && currentPositionMs <= lastPlaybackPositionMs + PLAYBACK_STALL_TOLERANCE_MS) {
            playbackStallChecks++;
            if (playbackStallChecks >= MAX_STALL_CHECKS_BEFORE_FAILOVER) {
                if (!retryCurrentSource()) {
                    tryNextSource();
                }
                return;
            }
            sourceRetryHandler.postDelayed(playbackStallRunnable, SOURCE_RETRY_TIMEOUT_MS);
            return;
        }

        // Enough progress clears the stall count and moves the baseline forward.
        playbackStallChecks = 0;
        lastPlaybackPositionMs = currentPositionMs;
        sourceRetryHandler.postDelayed(playbackStallRunnable, SOURCE_RETRY_TIMEOUT_MS);
    }

    /**
     * If playback got going anyway, the timeout is discarded. Otherwise it counts as a failure of
     * the current source.
     */
    private void handleSourceTimeout() {
        if (isPlaybackActivelyRunning()) {
            clearRetryUiState();
            cancelSourceTimeout();
            return;
        }
        if (!retryCurrentSource()) {
            tryNextSource();
        }
    }

    /**
     * Applies only to live sources failing with the behind-live-window code. Seeking to the
     * default position jumps back to the live edge before re-preparing, and an exception falls
     * back to normal retry handling.
     */
    private boolean recoverBehindLiveWindow(@NonNull PlaybackException error) {
        if (!currentSourceIsLive || exoPlayer == null) {
            return false;
        }
        if (error.errorCode != PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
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
     * Returns whether a retry was started. It refuses while paused or once this source's allowance
     * is used. The attempt is counted before trying, so a retry that throws still uses it up.
     */
    private boolean retryCurrentSource() {
        if (isPlaybackPaused || currentSourceRetryAttempts >= MAX_CURRENT_SOURCE_RETRY_ATTEMPTS) {
            return false;
        }
        currentSourceRetryAttempts++;

        // ExoPlayer is stopped and re-prepared with the same media item.
        if (exoPlayer != null && exoPlayerView.getVisibility() == View.VISIBLE) {
            try {
                setLoadingIndicatorVisible(true);
                stopPlaybackStallWatchdog();
                cancelSourceTimeout();
                exoPlayer.stop();
                exoPlayer.prepare();
                exoPlayer.play();
                scheduleSourceTimeout();
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }

        // The web player reloads the same index through loadCurrentSource.
        if (webView != null && webView.getVisibility() == View.VISIBLE) {
            loadCurrentSource();
            return true;
        }

        return false;
    }

    /**
     * Moves past the current entry with a fresh retry allowance. Past the last entry, it ends in
     * showRetry.
     */
    private void tryNextSource() {
        cancelSourceTimeout();
        stopPlaybackStallWatchdog();
        currentSourceRetryAttempts = 0;
        currentSourceIndex++;
        if (currentSourceIndex < currentSourceUrls.size()) {
            Log.d(TAG, "tryNextSource index=" + currentSourceIndex);
            loadCurrentSource();
            return;
        }
        showRetry();
    }

    private String maskStreamForLog(String sourceUrl) {
        if (TextUtils.isEmpty(sourceUrl)) {
            return "empty";
        }
        try {
            Uri uri = Uri.parse(sourceUrl);
            String host = uri.getHost();
            List<String> segments = uri.getPathSegments();
            String lastSegment = segments != null && !segments.isEmpty() ? segments.get(segments.size() - 1) : "";
            return (TextUtils.isEmpty(uri.getScheme()) ? "" : uri.getScheme() + "://")
                    + (TextUtils.isEmpty(host) ? "unknown-host" : host)
                    + (TextUtils.isEmpty(lastSegment) ? "" : "/.../" + lastSegment);
        } catch (Exception ignored) {
            return "unparseable";
        }
    }

    /**
     * Combines the item's live flag with the URL; the rule itself is in ExoPlaybackUtil.
     */
    private boolean isLiveSource(@NonNull String streamUrl) {
        return ExoPlaybackUtil.shouldTreatAsLive(itemPlayer != null && itemPlayer.isLive(), streamUrl);
    }

    /**
     * Live sources never show the spinner, even when asked.
     */
    private void setLoadingIndicatorVisible(boolean visible) {
        progressBar.setVisibility(visible && !currentSourceIsLive ? View.VISIBLE : View.GONE);
    }

    private void clearRetryUiState() {
        setLoadingIndicatorVisible(false);
        if (btnTryAgain != null) {
            btnTryAgain.setVisibility(View.GONE);
        }
    }

    /**
     * Judges whichever player is visible. ExoPlayer must be READY with playWhenReady set; the web
     * player must have reported playing through the bridge.
     */
    private boolean isPlaybackActivelyRunning() {
        if (exoPlayer != null && exoPlayerView != null && exoPlayerView.getVisibility() == View.VISIBLE) {
            return exoPlayer.getPlaybackState() == Player.STATE_READY && exoPlayer.getPlayWhenReady();
        }
        return webView != null && webView.getVisibility() == View.VISIBLE && webPlaybackStarted;
    }

    /**
     * Failures are ignored while something is playing, as when a stale timeout fires late.
     * Otherwise timers stop, the retry button appears and the failure listener is told.
     */
    private void showRetry() {
        if (isPlaybackActivelyRunning()) {
            clearRetryUiState();
            return;
        }
        cancelSourceTimeout();
        stopPlaybackStallWatchdog();
        webPlaybackStarted = false;
        setLoadingIndicatorVisible(false);
        btnTryAgain.setVisibility(View.VISIBLE);
        if (onPlaybackFailureListener != null) {
            onPlaybackFailureListener.onPlaybackFailed();
        }
    }

    /**
     * Bus subscriber that stores the full-screen state, reapplies the resize mode and label, and
     * swaps both full-screen icons.
     */
    @SuppressWarnings("unused")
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
     * Marks the fragment paused before stopping timers, so errors that arrive while paused skip
     * the in-place retry.
     */
    @Override
    public void onPause() {
        super.onPause();
        isPlaybackPaused = true;
        cancelSourceTimeout();
        stopPlaybackStallWatchdog();

        if (exoPlayer != null) {
            exoPlayer.pause();
        }

        webView.onPause();
    }

    /**
     * Re-arms whichever guard fits the player's state. A player in any other state gets neither
     * guard until its next state change.
     */
    @Override
    public void onResume() {
        super.onResume();
        isPlaybackPaused = false;

        if (exoPlayer != null && exoPlayerView.getVisibility() == View.VISIBLE) {
            exoPlayer.play();
            if (exoPlayer.getPlaybackState() == Player.STATE_BUFFERING) {
                scheduleSourceTimeout();
            } else if (exoPlayer.getPlaybackState() == Player.STATE_READY && exoPlayer.getPlayWhenReady()) {
                startPlaybackStallWatchdog();
            }
        }

        webView.onResume();
    }

    /**
     * Unregisters from the bus and releases ExoPlayer, then detaches the bridge and destroys the
     * WebView. The WebView must not be used after this.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        GlobalBus.getBus().unregister(this);
        releasePlayer();

        webView.removeJavascriptInterface("AndroidBridge");
        webView.loadUrl("about:blank");
        webView.destroy();
    }

    /**
     * Stops both timers and hands the player and ads loader to ExoPlaybackUtil, then clears them.
     * The view's controller listener and player are detached so that no callbacks reach a released
     * player.
     */
    private void releasePlayer() {
        cancelSourceTimeout();
        stopPlaybackStallWatchdog();
        ExoPlaybackUtil.releasePlayer(exoPlayer, imaAdsLoader);
        exoPlayer = null;
        imaAdsLoader = null;
        exoPlayerView.setControllerVisibilityListener((PlayerControlView.VisibilityListener) null);
        exoPlayerView.setPlayer(null);
        if (controllerTopBar != null) {
            controllerTopBar.setVisibility(View.GONE);
        }
    }

    /**
     * Public stop for the host. It halts both players and hides the spinner and retry button, so
     * nothing plays until a new load starts.
     */
    public void stopPlayback() {
        cancelSourceTimeout();
        stopPlaybackStallWatchdog();
        if (exoPlayer != null) {
            exoPlayer.pause();
        }
        releasePlayer();
        if (webView != null) {
            webView.onPause();
            webView.loadUrl("about:blank");
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (btnTryAgain != null) {
            btnTryAgain.setVisibility(View.GONE);
        }
    }

    /**
     * Only flips the local flag and posts it. Icons and resize mode are updated in getFullScreen
     * when the event arrives.
     */
    private void toggleFullscreen() {
        isFullScr = !isFullScr;
        Events.FullScreen fullScreen = new Events.FullScreen();
        fullScreen.setFullScreen(isFullScr);
        GlobalBus.getBus().post(fullScreen);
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
     * Alternates between fit and zoom, then refreshes the label to match.
     */
    private void toggleResizeMode() {
        isVideoSizedFullscreen = !isVideoSizedFullscreen;
        applyResizeMode();
        updateResizeModeLabel();
    }

    private void applyResizeMode() {
        if (exoPlayerView == null) {
            return;
        }
        exoPlayerView.setResizeMode(isVideoSizedFullscreen
                ? AspectRatioFrameLayout.RESIZE_MODE_FIT
                : AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        exoPlayerView.invalidate();
    }

    private void updateResizeModeLabel() {
        if (controllerResize == null) {
            return;
        }
        controllerResize.setText(isVideoSizedFullscreen
                ? getString(R.string.player_resize_video)
                : getString(R.string.player_resize_screen));
    }

    /**
     * The ratio is width times pixel aspect over height. 720x576 with pixel aspect 16/15 gives
     * 1.333. 1920x1080 with pixel aspect 1 gives 1.778, within 0.01 of the initial 16:9, so it is
     * not reported.
     */
    private void notifyAspectRatio(@Nullable VideoSize videoSize) {
        if (videoSize == null || onVideoAspectRatioChangedListener == null || videoSize.width <= 0 || videoSize.height <= 0) {
            return;
        }
        float pixelRatio = videoSize.pixelWidthHeightRatio > 0f ? videoSize.pixelWidthHeightRatio : 1f;
        float ratio = (videoSize.width * pixelRatio) / videoSize.height;
        if (ratio <= 0f || Math.abs(lastReportedAspectRatio - ratio) < 0.01f) {
            return;
        }
        lastReportedAspectRatio = ratio;
        onVideoAspectRatioChangedListener.onVideoAspectRatioChanged(ratio);
    }

    /**
     * Does nothing when there are no options or the fragment is detached. An unknown selection
     * checks the first option. Tapping either the row or its radio dismisses the dialog and passes
     * the option on.
     */
    private void showVariantChoiceDialog(@NonNull String title,
                                         @NonNull ArrayList<String> options,
                                         @Nullable String selectedOption,
                                         @NonNull VariantChoiceListener listener) {
        if (options.isEmpty() || !isAdded()) {
            return;
        }

        BottomSheetDialog dialog = new BottomSheetDialog(requireActivity(), R.style.YoutubeBottomSheetDialog);
        View layout = requireActivity().getLayoutInflater().inflate(R.layout.layout_player_setting_options, null);
        dialog.setContentView(layout);
        configureSettingsDialog(dialog);

        TextView titleView = layout.findViewById(R.id.tv_option_title);
        ImageView closeButton = layout.findViewById(R.id.btn_option_close);
        LinearLayout container = layout.findViewById(R.id.choice_container);

        titleView.setText(title);
        closeButton.setOnClickListener(v -> dialog.dismiss());

        if (!options.contains(selectedOption)) {
            selectedOption = options.get(0);
        }
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        for (String option : options) {
            View optionView = inflater.inflate(R.layout.item_player_setting_choice, container, false);
            TextView labelView = optionView.findViewById(R.id.tv_choice_label);
            RadioButton radioButton = optionView.findViewById(R.id.rb_choice);

            labelView.setText(option);
            radioButton.setChecked(TextUtils.equals(option, selectedOption));
            View.OnClickListener choiceClickListener = v -> {
                dialog.dismiss();
                listener.onSelected(option);
            };
            optionView.setOnClickListener(choiceClickListener);
            radioButton.setOnClickListener(choiceClickListener);
            container.addView(optionView);
        }

        dialog.show();
    }

    /**
     * Receives the option text exactly as it was listed.
     */
    private interface VariantChoiceListener {
        void onSelected(@NonNull String option);
    }

    /**
     * In landscape, the sheet is stretched to full height and opened expanded with collapse
     * skipped. In portrait it keeps normal collapse behaviour.
     */
    private void configureSettingsDialog(@NonNull BottomSheetDialog dialog) {
        dialog.setOnShowListener(dialogInterface -> {
            FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet == null) {
                return;
            }

            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

            if (isLandscape) {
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

    /**
     * Page script calls these methods on a WebView background thread, so each one moves to the UI
     * thread and ignores calls once the fragment has no activity.
     */
    @SuppressWarnings("unused")
    private class PlayerBridge {
        /**
         * Handled like any other source failure: one retry of the same index, then the next
         * source.
         */
        @JavascriptInterface
        public void onVideoError(String message) {
            if (getActivity() == null) {
                return;
            }
            requireActivity().runOnUiThread(() -> {
                if (!retryCurrentSource()) {
                    tryNextSource();
                }
            });
        }

        /**
         * Signals that the page's video is actually playing, which page load alone does not.
         */
        @JavascriptInterface
        public void onVideoPlaying() {
            if (getActivity() == null) {
                return;
            }
            requireActivity().runOnUiThread(() -> {
                // This flag is the only signal that web playback is running, and
                // isPlaybackActivelyRunning relies on it. Playback restores the source's retry
                // allowance, as READY does for ExoPlayer.
                webPlaybackStarted = true;
                currentSourceRetryAttempts = 0;
                clearRetryUiState();
                cancelSourceTimeout();
            });
        }
    }
}
