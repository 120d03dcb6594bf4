/*
 * Sets up a WebView for in-app video playback and builds the HTML pages it loads. configureWebView
 * prepares the WebView, and a small set of string checks sort inputs into HTML snippets, direct
 * media links and magnet links. normalizeStreamUrl rewrites custom stream schemes into plain HTTP
 * links, and the other checks and the page builder also pass their input through it.
 * buildFluidHtml returns a full page whose inline script picks a playback path for the URL and
 * reports events through a JavaScript object named AndroidBridge, if the host exposes one. Those
 * pages depend on the script and autoplay settings that configureWebView turns on.
 */
package com.app.util;

import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;

public final class FluidPlayerUtil {
    private FluidPlayerUtil() {
    }

    /**
     * Does nothing for a null view. Turns on what the generated pages need: JavaScript, DOM
     * storage, playback that starts without a tap, wide-viewport scaling and UTF-8 text. It also
     * lets HTTP resources load from any page.
     */
    public static void configureWebView(WebView webView) {
        if (webView == null) {
            return;
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Third-party cookies are enabled for this WebView only, so embedded players can keep
        // their cookies, while setAcceptCookie applies to the whole shared CookieManager.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /**
     * Returns false for null or empty input. After trimming and lowercasing, the string counts as
     * markup if it starts with "<" or contains an iframe or video tag anywhere, so "Watch: <iframe
     * src=...>" returns true.
     */
    public static boolean looksLikeHtml(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        String normalized = value.trim().toLowerCase();
        return normalized.startsWith("<") || normalized.contains("<iframe") || normalized.contains("<video");
    }

    public static boolean isLikelyDirectMediaUrl(String value) {
        String normalized = normalizeStreamUrl(value);
        if (TextUtils.isEmpty(normalized)) {
            return false;
        }

        String lowerCaseValue = normalized.trim().toLowerCase();
        if (!lowerCaseValue.startsWith("http://") && !lowerCaseValue.startsWith("https://")) {
            return false;
        }

        return lowerCaseValue.contains(".m3u8")
                || lowerCaseValue.contains(".ts")
                || lowerCaseValue.contains(".m2ts")
                || lowerCaseValue.contains(".mp4")
                || lowerCaseValue.contains(".webm")
                || lowerCaseValue.contains(".mov")
                || lowerCaseValue.contains(".mkv")
                || lowerCaseValue.contains(".mpd")
                || lowerCaseValue.contains(".mp3")
                || lowerCaseValue.contains(".aac");
    }

    /**
     * Uses a case-insensitive prefix test after trimming, so " MAGNET:?xt=..." returns true, and
     * null or empty input returns false.
     */
    public static boolean isMagnetUrl(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        return value.trim().toLowerCase().startsWith("magnet:");
    }

    public static String normalizeStreamUrl(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }

        String trimmed = value.trim();
        String lower = trimmed.toLowerCase();
        if (lower.startsWith("p2p+hls://")) {
            return "http://" + trimmed.substring(10);
        }
        if (lower.startsWith("hls://")) {
            return "http://" + trimmed.substring(6);
        }
        if (lower.startsWith("p2p+http://")) {
            return trimmed.substring(4);
        }
        if (lower.startsWith("p2p+https://")) {
            return trimmed.substring(4);
        }
        return trimmed;
    }

    /**
     * Inserts the body as raw markup without escaping, and a null body shows the text "null". The
     * page is black, fills the screen without scrolling, and stretches any iframe or video to full
     * size.
     */
    public static String wrapHtmlBody(String body) {
        return "<!DOCTYPE html><html><head>"
                + "<meta charset=\"utf-8\" />"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,maximum-scale=1.0,user-scalable=no\" />"
                + "<style>html,body{margin:0;padding:0;background:#000;height:100%;width:100%;overflow:hidden;}"
                + "iframe,video{width:100%;height:100%;border:0;}</style>"
                + "</head><body>"
                + body
                + "</body></html>";
    }

    /**
     * Leaves out the subtitle track, because an empty subtitle URL makes the script skip the track
     * entirely.
     */
    public static String buildFluidHtml(String url, boolean notifyOnEnded) {
        return buildFluidHtml(url, notifyOnEnded, "", "");
    }

    /**
     * JSONObject.quote turns each Java value into a JavaScript string literal, so quotes or
     * backslashes in the URL or label cannot end the literal early. A subtitle URL adds a default
     * track with language 'en', labelled "Subtitle" if no label is given. The page fetches hls.js,
     * WebTorrent and Fluid Player from CDNs. If a script is not available, the page checks for it
     * and falls back where it can.
     */
    public static String buildFluidHtml(String url, boolean notifyOnEnded, String subtitleUrl, String subtitleLabel) {
        String normalizedUrl = normalizeStreamUrl(url);
        // The script picks a playback path for the URL. A YouTube link with an 11-character id, or
        // a Vimeo link, becomes an autoplaying iframe, and the script returns before any bridge
        // callbacks are wired. A magnet link plays through WebTorrent, which picks the largest
        // file with a video extension, or else the largest file, and returns before subtitles and
        // the ended callback are added. An .m3u8 link goes to hls.js when supported. Anything
        // else, or a failed hls.js setup, becomes a source element. Time updates need a known
        // duration and at least 0.4 s of progress since the last report.
        return "<!DOCTYPE html><html><head>"
                + "<meta charset=\"utf-8\" />"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,maximum-scale=1.0,user-scalable=no\" />"
                + "<script src=\"https://cdn.jsdelivr.net/npm/hls.js@1\"></script>"
                + "<script src=\"https://cdn.jsdelivr.net/npm/webtorrent@latest/webtorrent.min.js\"></script>"
                + "<script src=\"https://cdn.fluidplayer.com/v3/current/fluidplayer.min.js\"></script>"
                + "<style>html,body{margin:0;padding:0;background:#000;width:100%;height:100%;overflow:hidden;}"
                + ".player-wrap{position:fixed;inset:0;background:#000;}"
                + ".player-wrap iframe{display:block;width:100%;height:100%;border:0;}"
                + "video{width:100%;height:100%;background:#000;}</style>"
                + "</head><body><div class=\"player-wrap\"><video id=\"fluid-video\" controls playsinline webkit-playsinline></video></div><script>"
                + "(function(){"
                + "var url = " + JSONObject.quote(normalizedUrl == null ? "" : normalizedUrl) + ";"
                + "var video = document.getElementById('fluid-video');"
                + "var wrap = document.querySelector('.player-wrap');"
                + "var ytMatch = url && url.match(/(?:youtube(?:-nocookie)?\\.com\\/(?:[^\\/\\n\\s]+\\/\\S+\\/|(?:v|e(?:mbed)?)\\/|\\S*?[?&]v=)|youtu\\.be\\/)([a-zA-Z0-9_-]{11})/i);"
                + "if (ytMatch && ytMatch[1]) {"
                + "var ytSrc = 'https://www.youtube.com/embed/' + ytMatch[1] + '?autoplay=1&playsinline=1&rel=0&modestbranding=1';"
                + "wrap.innerHTML = '<iframe src=\"' + ytSrc + '\" allow=\"autoplay; encrypted-media; picture-in-picture\" allowfullscreen></iframe>';"
                + "return;"
                + "}"
                + "var vmMatch = url && url.match(/vimeo\\.com\\/(?:video\\/)?([0-9]+)/i);"
                + "if (vmMatch && vmMatch[1]) {"
                + "var vmSrc = 'https://player.vimeo.com/video/' + vmMatch[1] + '?autoplay=1&muted=0';"
                + "wrap.innerHTML = '<iframe src=\"' + vmSrc + '\" allow=\"autoplay; fullscreen; picture-in-picture\" allowfullscreen></iframe>';"
                + "return;"
                + "}"
                + "function notifyError(code){if (window.AndroidBridge && window.AndroidBridge.onVideoError) {window.AndroidBridge.onVideoError(code || 'media_error');}}"
                + "function notifyPlaying(){if (window.AndroidBridge && window.AndroidBridge.onVideoPlaying) {window.AndroidBridge.onVideoPlaying();}}"
                + "var lastTimeNotify = -1;"
                + "function notifyTime(){if (!window.AndroidBridge || !window.AndroidBridge.onVideoTime || !video) { return; }"
                + "var current = Number(video.currentTime);var duration = Number(video.duration);"
                + "if (!isFinite(current) || !isFinite(duration) || duration <= 0 || current - lastTimeNotify < 0.4) { return; }"
                + "lastTimeNotify = current;"
                + "window.AndroidBridge.onVideoTime(current, duration);}"
                + "function initFluid(){"
                + "if (typeof fluidPlayer === 'function') {"
                + "fluidPlayer('fluid-video', {layoutControls: {fillToContainer: true,autoPlay: true,mute: false,allowDownload: false,playPauseAnimation: true,subtitlesEnabled: true}});"
                + "} else {video.autoplay = true;video.controls = true;}"
                + "}"
                + "video.addEventListener('error', function(){ notifyError('media_error'); });"
                + "video.addEventListener('play', function(){ notifyPlaying(); });"
                + "video.addEventListener('playing', function(){ notifyPlaying(); });"
                + "video.addEventListener('timeupdate', notifyTime);"
                + "video.addEventListener('durationchange', notifyTime);"
                + "var isMagnet = !!url && url.toLowerCase().indexOf('magnet:') === 0;"
                + "if (isMagnet) {"
                + "if (!window.WebTorrent) { notifyError('webtorrent_missing'); return; }"
                + "try {"
                + "var client = new WebTorrent();"
                + "client.on('error', function(){ notifyError('magnet_client_error'); });"
                + "client.add(url, function(torrent){"
                + "if (!torrent || !torrent.files || !torrent.files.length) { notifyError('magnet_no_file'); return; }"
                + "var selected = null;var bestSize = -1;"
                + "var preferred = /(\\.mp4|\\.m4v|\\.webm|\\.mov|\\.ts|\\.m2ts)$/i;"
                + "for (var i = 0; i < torrent.files.length; i++) {"
                + "var f = torrent.files[i];if (preferred.test(f.name) && f.length > bestSize) { selected = f; bestSize = f.length; }"
                + "}"
                + "if (!selected) {for (var j = 0; j < torrent.files.length; j++) {var any = torrent.files[j];if (any.length > bestSize) { selected = any; bestSize = any.length; }}}"
                + "if (!selected) { notifyError('magnet_select_error'); return; }"
                + "selected.renderTo(video, { autoplay: true, controls: true }, function(err){if (err) { notifyError('magnet_render_error'); return; }initFluid();});"
                + "});"
                + "} catch (e) { notifyError('magnet_exception'); }"
                + "return;"
                + "}"
                + "var isHls = !!url && url.toLowerCase().indexOf('.m3u8') > -1;"
                + "var isTs = !!url && !isHls && (url.toLowerCase().indexOf('.ts') > -1 || url.toLowerCase().indexOf('.m2ts') > -1);"
                + "var hlsAttached = false;"
                + "if (isHls && window.Hls && Hls.isSupported()) {"
                + "try {"
                + "var hls = new Hls({ enableWorker: true, lowLatencyMode: true });"
                + "hls.loadSource(url);"
                + "hls.attachMedia(video);"
                + "hlsAttached = true;"
                + "} catch (e) {}"
                + "}"
                + "if (!hlsAttached) {var source = document.createElement('source');source.src = url;if (isHls) { source.type = 'application/x-mpegURL'; }if (isTs) { source.type = 'video/mp2t'; }video.appendChild(source);}"
                + "var subtitleUrl = " + JSONObject.quote(subtitleUrl == null ? "" : subtitleUrl) + ";"
                + "if (subtitleUrl) {"
                + "var track = document.createElement('track');"
                + "track.kind = 'subtitles';"
                + "track.label = " + JSONObject.quote(TextUtils.isEmpty(subtitleLabel) ? "Subtitle" : subtitleLabel) + ";"
                + "track.srclang = 'en';"
                + "track.src = subtitleUrl;"
                + "track.default = true;"
                + "video.appendChild(track);"
                + "}"
                + "initFluid();"
                + (notifyOnEnded
                    ? "video.addEventListener('ended', function(){if (window.AndroidBridge && window.AndroidBridge.onVideoEnded) {window.AndroidBridge.onVideoEnded();}});"
                    : "")
                + "})();"
                + "</script></body></html>";
    }
}
