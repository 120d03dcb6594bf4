/*
 * Plays a stream URL passed in the launching intent full screen, either in ExoPlayer with optional
 * IMA ads or, when the playback util routes the URL to the web fallback, in a WebView running an
 * HTML player. loadPlayer chooses the path and is re-run by the retry button. An empty URL,
 * WebView main-frame errors, ExoPlayer errors and the page's JavaScript error callback all end in
 * showRetry, which swaps the spinner for the button. A fresh player and ads loader are built on
 * each ExoPlayer load, after releasePlayer has dropped the old ones. Lifecycle callbacks pause and
 * resume both players and reapply immersive mode.
 */
package com.app.truefutv;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ima.ImaAdsLoader;
import androidx.media3.ui.PlayerView;

import com.app.util.ExoPlaybackUtil;
import com.app.util.FluidPlayerUtil;

public class TrailerExoPlayerActivity extends BaseActivity {

    private PlayerView exoPlayerView;
    private WebView webView;
    private ProgressBar progressBar;
    private Button btnTryAgain;
    private ExoPlayer exoPlayer;
    /**
     * Only built when an ad tag resolves; otherwise it stays null and null is passed to
     * buildPlayer.
     */
    private ImaAdsLoader imaAdsLoader;
    private String streamUrl;
    private String vastTagUrl;
    /**
     * Defaults to false when the intent has no such extra.
     */
    private boolean isLive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_exo_player_trailer);
        enterImmersivePlayerMode();

        Intent intent = getIntent();
        streamUrl = intent.getStringExtra("streamUrl");
        vastTagUrl = intent.getStringExtra("vastTagUrl");
        isLive = intent.getBooleanExtra("isLive", false);

        exoPlayerView = findViewById(R.id.exoPlayerView);
        webView = findViewById(R.id.webPlayer);
        progressBar = findViewById(R.id.progressBar);
        btnTryAgain = findViewById(R.id.btn_try_again);

        FluidPlayerUtil.configureWebView(webView);
        // The name must match the one removed in onDestroy.
        webView.addJavascriptInterface(new PlayerBridge(), "AndroidBridge");

        // Clients are attached before loadPlayer so they already see the first fallback page load.
        bindWebView();
        loadPlayer();

        // loadPlayer also sets these views itself, except on the empty-URL path, where it shows
        // the button again.
        btnTryAgain.setOnClickListener(v -> {
            btnTryAgain.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            loadPlayer();
        });
    }

    private void bindWebView() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Checking visibility keeps a stale page load from hiding the spinner while
                // ExoPlayer is on screen.
                if (newProgress == 100
                        && webView.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view,
                                        int errorCode,
                                        String description,
                                        String failingUrl) {
                // This older callback has no request info, so any error counts as fatal.
                showRetry();
            }

            @Override
            public void onReceivedError(WebView view,
                                        WebResourceRequest request,
                                        WebResourceError error) {
                // Subresource failures are ignored, and a null request is treated as the main
                // frame.
                if (request == null || request.isForMainFrame()) {
                    showRetry();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view,
                                            WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                if (request == null || request.isForMainFrame()) {
                    showRetry();
                }
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler,
                                           SslError error) {
                // Cancels the load on certificate errors without showing the retry button.
                handler.cancel();
            }
        });
    }

    private void loadPlayer() {
        String normalizedUrl = ExoPlaybackUtil.normalizeUrl(streamUrl);
        // With no usable URL, no player is built and only the retry button is offered.
        if (TextUtils.isEmpty(normalizedUrl)) {
            showRetry();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        btnTryAgain.setVisibility(View.GONE);

        // Streams ExoPlayer can't handle are played in the web player instead
        if (ExoPlaybackUtil.shouldUseWebFallback(normalizedUrl)) {
            // The previous ExoPlayer is released first so it cannot keep playing behind the web
            // page.
            releasePlayer();
            exoPlayerView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            String html = FluidPlayerUtil.buildFluidHtml(normalizedUrl, false);
            // The generated HTML is loaded with a localhost base URL, so relative references in
            // the page resolve against it.
            webView.loadDataWithBaseURL("http://localhost/", html, "text/html", "utf-8", null);
            return;
        }

        webView.setVisibility(View.GONE);
        exoPlayerView.setVisibility(View.VISIBLE);
        // Clears the old player and ads loader before building replacements; releasePlayer also
        // nulls imaAdsLoader, so no ads loader carries over.
        releasePlayer();

        // Combines the app's player settings with the intent's tag; an empty result means playback
        // without ads.
        String resolvedAdTag = ExoPlaybackUtil.resolveAdTagUrl(MyApplication.getInstance().getPlayerSettings(), vastTagUrl);
        if (!TextUtils.isEmpty(resolvedAdTag)) {
            imaAdsLoader = new ImaAdsLoader.Builder(this).build();
        }

        exoPlayer = ExoPlaybackUtil.buildPlayer(this, exoPlayerView, imaAdsLoader);
        exoPlayerView.setPlayer(exoPlayer);
        ExoPlaybackUtil.applyLiveUiMode(exoPlayerView, isLive);

        // Buffering shows the spinner, ready hides it, and other states leave it as it is.
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_BUFFERING) {
                    progressBar.setVisibility(View.VISIBLE);
                } else if (playbackState == Player.STATE_READY) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                showRetry();
            }
        });

        MediaItem mediaItem = ExoPlaybackUtil.buildMediaItem(
                normalizedUrl,
                null,
                resolvedAdTag,
                isLive
        );

        exoPlayer.setMediaItem(mediaItem);
        exoPlayer.prepare();
        // Playback starts as soon as the item is prepared, without waiting for a user tap.
        exoPlayer.play();
    }

    private void showRetry() {
        progressBar.setVisibility(View.GONE);
        btnTryAgain.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (exoPlayer != null) {
            // The null check covers the web fallback path and the empty-URL path, where no
            // ExoPlayer exists.
            exoPlayer.pause();
        }
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        enterImmersivePlayerMode();
        // Resumes only when the ExoPlayer path is on screen, so a released or hidden player is not
        // restarted.
        if (exoPlayer != null && exoPlayerView.getVisibility() == View.VISIBLE) {
            exoPlayer.play();
        }
        webView.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            enterImmersivePlayerMode();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released, the bridge removed and the page blanked before the WebView is
        // destroyed.
        releasePlayer();
        webView.removeJavascriptInterface("AndroidBridge");
        webView.loadUrl("about:blank");
        webView.destroy();
    }

    private void releasePlayer() {
        ExoPlaybackUtil.releasePlayer(exoPlayer, imaAdsLoader);
        // Nulling the fields makes the lifecycle checks skip playback and forces the next load to
        // build new objects.
        exoPlayer = null;
        imaAdsLoader = null;
        // Detaches the view from the released player.
        exoPlayerView.setPlayer(null);
    }

    private class PlayerBridge {
        @JavascriptInterface
        public void onVideoError(String message) {
            // JavaScript interface methods are not called on the UI thread, so view changes are
            // posted to it.
            runOnUiThread(() -> showRetry());
        }
    }
}
