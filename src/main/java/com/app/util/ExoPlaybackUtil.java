/*
 * Builds and tears down Media3 ExoPlayer instances and the media items they play. buildPlayer
 * wires together track selection, an HTTP source with fixed headers and a browser-like user agent,
 * the optional shared disk cache from ExoCacheManager, an optional IMA ads loader and buffering
 * limits. It then adds a listener that pushes state to NeoPlayerController and shows a
 * tap-to-retry overlay on errors. buildMediaItem normalizes the URL, infers the MIME type from a
 * declared type or URL substrings, and attaches subtitle, ad tag and live settings when they
 * apply. releasePlayer undoes buildPlayer by detaching and releasing the ads loader, then the
 * player, then the controller.
 */
package com.app.util;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ima.ImaAdsLoader;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;

import com.app.item.ItemSubTitle;
import com.app.item.PlayerSettings;
import com.app.player.NeoPlayerController;
import com.app.truefutv.MyApplication;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers for building and configuring ExoPlayer instances and media items.
 */
public final class ExoPlaybackUtil {

    /**
     * Live latency window used only by buildMediaItem's live configuration: aim to stay 25 s
     * behind the live edge, and allow drift between 12 s and 45 s.
     */
    private static final long LIVE_TARGET_OFFSET_MS = 25_000L;
    private static final long LIVE_MIN_OFFSET_MS = 12_000L;
    private static final long LIVE_MAX_OFFSET_MS = 45_000L;
    /**
     * Buffering limits passed to DefaultLoadControl: keep 15 to 75 s buffered, start after 1.5 s,
     * and need 5 s after a rebuffer.
     */
    private static final int PLAYER_MIN_BUFFER_MS = 15_000;
    private static final int PLAYER_MAX_BUFFER_MS = 75_000;
    private static final int PLAYER_BUFFER_FOR_PLAYBACK_MS = 1_500;
    private static final int PLAYER_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5_000;

    private ExoPlaybackUtil() {
    }

    public static String normalizeUrl(String url) {
        return FluidPlayerUtil.normalizeStreamUrl(url);
    }

    /**
     * Reports whether the normalized URL is a magnet link, looks like HTML, or points at YouTube
     * or Vimeo. Checking the normalized form means the result matches what buildMediaItem would
     * actually load.
     */
    public static boolean shouldUseWebFallback(String url) {
        String normalized = normalizeUrl(url);
        return FluidPlayerUtil.isMagnetUrl(normalized)
                || FluidPlayerUtil.looksLikeHtml(normalized)
                || PlayerUtil.isYoutubeUrl(normalized)
                || PlayerUtil.isVimeoUrl(normalized);
    }

    public static boolean isLikelyLiveStream(String url) {
        String normalized = normalizeUrl(url);
        if (TextUtils.isEmpty(normalized)) {
            return false;
        }
        String lowerUrl = normalized.toLowerCase(Locale.US);
        return lowerUrl.contains("swarmid=")
                || lowerUrl.contains("/streams/")
                || lowerUrl.contains("/live/")
                || lowerUrl.contains("livetv")
                || lowerUrl.contains("live.m3u8")
                || lowerUrl.contains("chunklist");
    }

    /**
     * forceLive wins; otherwise the URL heuristic decides, with null replaced by an empty string
     * first.
     */
    public static boolean shouldTreatAsLive(boolean forceLive, String streamUrl) {
        return forceLive || isLikelyLiveStream(streamUrl == null ? "" : streamUrl);
    }

    public static ExoPlayer buildPlayer(Context context, PlayerView playerView, ImaAdsLoader adsLoader) {
        return buildPlayer(context, playerView, adsLoader, false);
    }

    /**
     * When forceBypassCache is true, the shared disk cache is skipped and media is read straight
     * through the data source. The controller is configured on the view before the player exists.
     */
    public static ExoPlayer buildPlayer(Context context,
                                        PlayerView playerView,
                                        ImaAdsLoader adsLoader,
                                        boolean forceBypassCache) {
        NeoPlayerController.configure(context, playerView);

        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
        DefaultTrackSelector.Parameters.Builder trackBuilder = trackSelector.getParameters().buildUpon();
        // Adaptive switching may cross MIME types and decoders. The viewport is the physical
        // display size, with orientation allowed to change, so video selection is constrained to
        // the screen.
        trackBuilder.setForceHighestSupportedBitrate(false)
                .setForceLowestBitrate(false)
                .setAllowVideoMixedMimeTypeAdaptiveness(true)
                .setAllowAudioMixedMimeTypeAdaptiveness(true)
                .setAllowAudioMixedDecoderSupportAdaptiveness(true)
                .setAllowVideoMixedDecoderSupportAdaptiveness(true)
                .setViewportSizeToPhysicalDisplaySize(context, true);
        trackSelector.setParameters(trackBuilder.build());

        // Sent on every HTTP request: prefer HLS playlists and MPEG-TS segments, keep connections
        // alive, and request ICY stream metadata.
        Map<String, String> requestHeaders = new HashMap<>();
        requestHeaders.put("Accept", "application/vnd.apple.mpegurl, application/x-mpegURL, video/mp2t, */*");
        requestHeaders.put("Connection", "keep-alive");
        requestHeaders.put("Icy-MetaData", "1");

        // Follows redirects between http and https; connect and read time out after 20 s and 45 s.
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(20_000)
                .setReadTimeoutMs(45_000)
                .setUserAgent(getUserAgent())
                .setDefaultRequestProperties(requestHeaders);

        // DefaultDataSource serves non-HTTP URIs such as file or content itself and hands http(s)
        // to the factory above.
        DefaultDataSource.Factory dataSourceFactory =
                new DefaultDataSource.Factory(context, httpDataSourceFactory);
        DefaultMediaSourceFactory mediaSourceFactory;
        if (forceBypassCache) {
            mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        } else {
            // FLAG_IGNORE_CACHE_ON_ERROR bypasses the cache after a cache-related error and reads
            // upstream instead of failing the load.
            CacheDataSource.Factory cacheDataSourceFactory =
                    new CacheDataSource.Factory()
                            .setCache(ExoCacheManager.get(context))
                            .setUpstreamDataSourceFactory(dataSourceFactory)
                            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
            mediaSourceFactory = new DefaultMediaSourceFactory(cacheDataSourceFactory);
        }
        // The same loader instance is returned for every ads configuration, and the player view
        // hosts the ad overlay.
        if (adsLoader != null) {
            mediaSourceFactory.setAdsLoaderProvider(adsConfiguration -> adsLoader);
            mediaSourceFactory.setAdViewProvider(playerView);
        }

        // Prioritizing time over size keeps buffering until the duration targets are met even if
        // the default byte target is reached first.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        PLAYER_MIN_BUFFER_MS,
                        PLAYER_MAX_BUFFER_MS,
                        PLAYER_BUFFER_FOR_PLAYBACK_MS,
                        PLAYER_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();

        // WAKE_MODE_NETWORK keeps wake and Wi-Fi locks while playing. Handling audio becoming
        // noisy pauses playback when output switches away from headphones.
        ExoPlayer player = new ExoPlayer.Builder(context)
                .setTrackSelector(trackSelector)
                .setMediaSourceFactory(mediaSourceFactory)
                .setLoadControl(loadControl)
                .setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .setSeekBackIncrementMs(10_000)
                .setSeekForwardIncrementMs(10_000)
                .build();

        // The IMA loader is given the player right after it is built, before any media item is
        // prepared.
        if (adsLoader != null) {
            adsLoader.setPlayer(player);
        }

        // Each callback supplies only one of playback state and play-when-ready, so the other
        // value is read from the player to give the UI both.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                NeoPlayerController.updatePlaybackUi(playerView, playbackState, player.getPlayWhenReady());
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                NeoPlayerController.updatePlaybackUi(playerView, player.getPlaybackState(), playWhenReady);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                handlePlayerError(playerView);
            }
        });

        return player;
    }

    /**
     * Adds a tap-to-retry message over the player view's parent. Tapping re-prepares and plays
     * whatever player the view holds, then removes the message. If the view has no ViewGroup
     * parent, nothing is shown.
     */
    private static void handlePlayerError(PlayerView playerView) {
        TextView errorText = new TextView(playerView.getContext());
        errorText.setText("Ocorreu um erro ao reproduzir o video. Toque para tentar novamente.");
        errorText.setTextColor(Color.WHITE);
        errorText.setBackgroundColor(0xCC000000);
        errorText.setPadding(32, 16, 32, 16);
        errorText.setOnClickListener(v -> {
            if (playerView.getPlayer() != null) {
                playerView.getPlayer().prepare();
                playerView.getPlayer().play();
            }
            if (errorText.getParent() instanceof ViewGroup) {
                ((ViewGroup) errorText.getParent()).removeView(errorText);
            }
        });

        if (playerView.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) playerView.getParent();
            parent.addView(errorText, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));

            // Center the message once it has been measured.
            errorText.post(() -> {
                // Runs after layout so the widths are measured. For example, a 1080 px wide parent
                // and a 600 px wide message give x = 240.
                int x = (parent.getWidth() - errorText.getWidth()) / 2;
                int y = (parent.getHeight() - errorText.getHeight()) / 2;
                errorText.setX(x);
                errorText.setY(y);
            });

            // Auto-removal after 5000 ms checks the parent first, so it does nothing if a tap
            // already removed the message.
            playerView.postDelayed(() -> {
                if (errorText.getParent() != null) {
                    ((ViewGroup) errorText.getParent()).removeView(errorText);
                }
            }, 5000);
        }
    }

    /**
     * Browser-style user agent built from the device's Android release and model name.
     */
    private static String getUserAgent() {
        String osVersion = Build.VERSION.RELEASE;
        String model = Build.MODEL;
        return "Mozilla/5.0 (Linux; Android " + osVersion + "; " + model
                + ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.210 Mobile Safari/537.36";
    }

    /**
     * Passes an empty declared MIME type, so the type is guessed from the URL alone.
     */
    public static MediaItem buildMediaItem(String streamUrl,
                                           ItemSubTitle subTitle,
                                           String adTagUrl,
                                           boolean isLive) {
        return buildMediaItem(streamUrl, subTitle, adTagUrl, isLive, "");
    }

    public static MediaItem buildMediaItem(String streamUrl,
                                           ItemSubTitle subTitle,
                                           String adTagUrl,
                                           boolean isLive,
                                           String mimeType) {
        // Normalized once and reused for the URI, the live decision and the MIME guess, so all
        // three agree.
        String normalizedUrl = normalizeUrl(streamUrl);
        MediaItem.Builder builder = new MediaItem.Builder()
                .setUri(Uri.parse(normalizedUrl));

        boolean resolvedLive = shouldTreatAsLive(isLive, normalizedUrl);
        String guessedMimeType = guessMediaMimeType(normalizedUrl, mimeType);
        // An empty guess leaves the MIME type unset, letting the media source factory infer it
        // from the URI.
        if (!TextUtils.isEmpty(guessedMimeType)) {
            builder.setMimeType(guessedMimeType);
        }

        // Every item gets the same fixed title.
        MediaMetadata metadata = new MediaMetadata.Builder()
                .setTitle("Video Title")
                .build();
        builder.setMediaMetadata(metadata);

        // A subtitle id of "0" or an empty URL means no subtitle track. Otherwise it is added as
        // the default selection, with language "und" when none is given.
        if (subTitle != null && !"0".equals(subTitle.getSubTitleId()) && !TextUtils.isEmpty(subTitle.getSubTitleUrl())) {
            MediaItem.SubtitleConfiguration subtitle = new MediaItem.SubtitleConfiguration.Builder(
                    Uri.parse(subTitle.getSubTitleUrl()))
                    .setMimeType(guessSubtitleMimeType(subTitle.getSubTitleUrl()))
                    .setLanguage(TextUtils.isEmpty(subTitle.getSubTitleLanguage()) ? "und" : subTitle.getSubTitleLanguage())
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    .build();
            builder.setSubtitleConfigurations(Collections.singletonList(subtitle));
        }

        // The ad tag is attached only when non-empty; the ads loader set up in buildPlayer reads
        // it from the item.
        if (!TextUtils.isEmpty(adTagUrl)) {
            builder.setAdsConfiguration(new MediaItem.AdsConfiguration.Builder(Uri.parse(adTagUrl)).build());
        }

        // Live speed correction is limited to ±3% while holding the offset window defined at the
        // top of the class.
        if (resolvedLive) {
            builder.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                    .setMaxPlaybackSpeed(1.03f)
                    .setMinPlaybackSpeed(0.97f)
                    .setMinOffsetMs(LIVE_MIN_OFFSET_MS)
                    .setMaxOffsetMs(LIVE_MAX_OFFSET_MS)
                    .setTargetOffsetMs(LIVE_TARGET_OFFSET_MS)
                    .build());
        }

        return builder.build();
    }

    /**
     * Returns an empty string when ads are disabled. Otherwise the global VAST tag from settings
     * wins over the per-stream tag, and a null stream tag becomes an empty string.
     */
    public static String resolveAdTagUrl(PlayerSettings playerSettings, String streamAdTagUrl) {
        if (!isVideoAdsEnabled(playerSettings)) {
            return "";
        }
        String globalAdTagUrl = playerSettings == null ? "" : playerSettings.resolveVastTagUrl();
        if (!TextUtils.isEmpty(globalAdTagUrl)) {
            return globalAdTagUrl;
        }
        return streamAdTagUrl == null ? "" : streamAdTagUrl;
    }

    public static void applyLiveUiMode(PlayerView playerView, boolean isLive) {
        NeoPlayerController.applyLiveMode(playerView, isLive);
    }

    /**
     * Null-tolerant. The ads loader is detached from the player before either is released, and the
     * controller is released last in every case.
     */
    public static void releasePlayer(ExoPlayer player, ImaAdsLoader adsLoader) {
        if (adsLoader != null) {
            adsLoader.setPlayer(null);
            adsLoader.release();
        }
        if (player != null) {
            player.release();
        }
        NeoPlayerController.release();
    }

    private static String guessMediaMimeType(String streamUrl) {
        return guessMediaMimeType(streamUrl, "");
    }

    private static String guessMediaMimeType(String streamUrl, String declaredMimeType) {
        String normalizedMimeType = declaredMimeType == null ? "" : declaredMimeType.trim().toLowerCase(Locale.US);
        if (normalizedMimeType.contains("hls") || normalizedMimeType.contains("m3u8")) {
            return MimeTypes.APPLICATION_M3U8;
        }
        if (normalizedMimeType.contains("dash") || normalizedMimeType.contains("mpd")) {
            return MimeTypes.APPLICATION_MPD;
        }
        if (normalizedMimeType.contains("mp4")) {
            return MimeTypes.VIDEO_MP4;
        }

        if (TextUtils.isEmpty(streamUrl)) {
            return "";
        }

        String lowerUrl = streamUrl.toLowerCase(Locale.US);
        if (lowerUrl.contains(".m3u8") || lowerUrl.contains("m3u8")) {
            return MimeTypes.APPLICATION_M3U8;
        }
        if (lowerUrl.contains(".mpd") || lowerUrl.contains("mpd")) {
            return MimeTypes.APPLICATION_MPD;
        }
        if (lowerUrl.contains(".ts") || lowerUrl.contains(".m2ts") || lowerUrl.contains(".m3u8.ts")) {
            return MimeTypes.VIDEO_MP2T;
        }
        if (lowerUrl.contains(".mp4") || lowerUrl.contains("mp4:")) {
            return MimeTypes.VIDEO_MP4;
        }
        if (lowerUrl.contains(".mkv")) {
            return MimeTypes.VIDEO_MATROSKA;
        }
        if (lowerUrl.contains(".webm")) {
            return MimeTypes.VIDEO_WEBM;
        }
        if (lowerUrl.contains(".ogg") || lowerUrl.contains(".ogv")) {
            return "video/ogg";
        }
        return "";
    }

    /**
     * Checked in order: SubRip, TTML/XML/DFXP, WebVTT, then SSA. An empty or unrecognized URL
     * falls back to WebVTT.
     */
    private static String guessSubtitleMimeType(String subtitleUrl) {
        if (TextUtils.isEmpty(subtitleUrl)) {
            return MimeTypes.TEXT_VTT;
        }

        String lowerUrl = subtitleUrl.toLowerCase(Locale.US);
        if (lowerUrl.contains(".srt")) {
            return MimeTypes.APPLICATION_SUBRIP;
        }
        if (lowerUrl.contains(".ttml") || lowerUrl.contains(".xml") || lowerUrl.contains(".dfxp")) {
            return MimeTypes.APPLICATION_TTML;
        }
        if (lowerUrl.contains(".vtt") || lowerUrl.contains("webvtt")) {
            return MimeTypes.TEXT_VTT;
        }
        if (lowerUrl.contains(".ass") || lowerUrl.contains(".ssa")) {
            return MimeTypes.TEXT_SSA;
        }
        return MimeTypes.TEXT_VTT;
    }

    /**
     * When an application instance exists and it says not to show ads, that wins. Null settings or
     * an empty flag mean enabled. Otherwise only "1", or "on", "true" or "yes" in any case, enable
     * ads, so "0" or "off" disable them.
     */
    private static boolean isVideoAdsEnabled(PlayerSettings playerSettings) {
        MyApplication application = MyApplication.getInstance();
        if (application != null && !application.shouldShowAds()) {
            return false;
        }
        if (playerSettings == null) {
            return true;
        }
        String adOnOff = playerSettings.getAdOnOff();
        if (TextUtils.isEmpty(adOnOff)) {
            return true;
        }
        return "1".equals(adOnOff)
                || "on".equalsIgnoreCase(adOnOff)
                || "true".equalsIgnoreCase(adOnOff)
                || "yes".equalsIgnoreCase(adOnOff);
    }
}
