/*
 * Loads poster, banner and logo images into ImageViews through the Picasso singleton, and warms
 * its caches for lists of URLs. Each input is normalized first: trimmed, spaces encoded, and
 * relative or scheme-less paths made absolute against either the TMDB image host or the configured
 * server image path. TMDB size segments are also swapped for a bucket matched to the view width. A
 * bounded, insertion-ordered set of URLs that loaded successfully before is shared by all calls
 * under one lock. A URL found there is requested with the offline policy first, and only a miss
 * falls back to a normal request. Each ImageView's url tag records what it shows, so binding the
 * same URL again is skipped.
 */
package com.app.util;

import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.app.truefutv.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Small Picasso helper:
 * 1) URLs already loaded once are tried from the local cache first
 * 2) if that cache lookup misses, the image is fetched from the network
 * 3) the loading placeholder stays until a real image lands
 * <p>
 * For explicit prewarming, use
 * {@link #prefetch(String)} / {@link #prefetchAll(List, int)}.
 */
public final class ImageLoader {

    // Placeholder shown while images load.
    private static final int LOADING_PLACEHOLDER = R.drawable.bg_image_loading_gradient;

    // Small caps to prevent unbounded requests during warmups.
    private static final int PREFETCH_HARD_LIMIT = 48;
    /**
     * Per-batch caps picked by getSafePrefetchLimit from free heap: under 40 MiB, under 72 MiB,
     * under 104 MiB, and PREFETCH_HARD_LIMIT above that.
     */
    private static final int PREFETCH_LOW_MEMORY_LIMIT = 12;
    private static final int PREFETCH_MEDIUM_MEMORY_LIMIT = 24;
    private static final int PREFETCH_HIGH_MEMORY_LIMIT = 36;
    /**
     * 24 MiB; with less free heap than this, batch prefetching is skipped and getSafePrefetchLimit
     * returns 0.
     */
    private static final long PREFETCH_MIN_AVAILABLE_HEAP_BYTES = 24L * 1024L * 1024L;
    /**
     * Prefix for relative TMDB paths; a size segment such as w500 or original follows it.
     */
    private static final String TMDB_IMAGE_BASE = "https://image.tmdb.org/t/p/";
    /**
     * Fallback widths for resolveTargetWidthPx when the view has neither a measured nor a fixed
     * layout width; 500 maps to the w500 bucket and 780 to w780.
     */
    private static final int DEFAULT_TMDB_POSTER_WIDTH = 500;
    private static final int DEFAULT_TMDB_BANNER_WIDTH = 780;
    /**
     * Upper bound on KNOWN_WARM_URLS; addWarmLocked evicts the oldest entries beyond it.
     */
    private static final int KNOWN_WARM_URL_CACHE_SIZE = 240;
    /**
     * Size segment prepended to bare leading-slash logo file paths.
     */
    private static final String DEFAULT_TMDB_LOGO_BUCKET = "w500";
    /**
     * Insertion order doubles as recency order, because addWarmLocked removes and re-adds an entry
     * on each success, so the first element is the one warmed longest ago. Every read and write of
     * this set holds WARM_URL_LOCK.
     */
    private static final LinkedHashSet<String> KNOWN_WARM_URLS = new LinkedHashSet<>();
    private static final Object WARM_URL_LOCK = new Object();

    /**
     * Static helpers only; not instantiable.
     */
    private ImageLoader() {
    }

    /**
     * The poster's TMDB bucket is picked from 1.15 times the view width. RGB_565 drops alpha and
     * uses 2 bytes per pixel instead of the 4 of ARGB_8888.
     */
    public static void loadPoster(ImageView imageView, String url, int errorResId) {
        load(imageView, normalizeTmdbImageUrl(url, imageView, false), errorResId, true,
                Bitmap.Config.RGB_565);
    }

    /**
     * Same as loadPoster, except the TMDB bucket is chosen from 1.35 times the view width, or from
     * 780 px when the width is unknown.
     */
    public static void loadBanner(ImageView imageView, String url, int errorResId) {
        load(imageView, normalizeTmdbImageUrl(url, imageView, true), errorResId, true,
                Bitmap.Config.RGB_565);
    }

    /**
     * Overload without a completion callback.
     */
    public static void loadLogo(ImageView imageView, String url) {
        loadLogo(imageView, url, null);
    }

    /**
     * Logos get no error drawable, decode in ARGB_8888 to keep transparency, and are never
     * cropped. The listener hears success or failure on the early returns too: a null view or an
     * empty URL gives onError, and an already shown URL gives onSuccess.
     */
    public static void loadLogo(final ImageView imageView, String url, final LoadListener listener) {
        if (imageView == null) {
            if (listener != null) {
                listener.onError();
            }
            return;
        }

        // Runs before the already-loaded check, so even a skipped reload undoes alpha, tint or
        // visibility changes left on the view.
        resetImageState(imageView);

        // Returns an empty string for null or "null" input, which the empty check below catches.
        final String targetUrl = normalizeLogoUrl(url);
        Object activeTag = imageView.getTag(R.id.tag_image_url);
        // The view counts as loaded only when the tag matches and the view actually holds a
        // drawable.
        boolean alreadyLoaded = !TextUtils.isEmpty(targetUrl)
                && targetUrl.equals(activeTag)
                && imageView.getDrawable() != null;
        if (alreadyLoaded) {
            if (listener != null) {
                listener.onSuccess();
            }
            return;
        }

        // Cancels the view's pending request before it is retargeted or cleared, so a late result
        // for an earlier URL cannot land here.
        Picasso.get().cancelRequest(imageView);

        // The literal text null, in any case, is handled like a missing URL.
        if (TextUtils.isEmpty(targetUrl) || "null".equalsIgnoreCase(targetUrl)) {
            imageView.setImageDrawable(null);
            imageView.setTag(R.id.tag_image_url, null);
            if (listener != null) {
                listener.onError();
            }
            return;
        }

        // Set before the request starts, so a repeat call with this URL returns early while the
        // view shows an image.
        imageView.setTag(R.id.tag_image_url, targetUrl);
        // Captured once, so the offline attempt and the network fallback make the same choice:
        // with an image on screen, noPlaceholder keeps it visible until the new logo arrives.
        final boolean hasCurrentDrawable = imageView.getDrawable() != null;

        // The prefix keeps logo cache and warm entries apart from the same URL loaded by load or
        // prefetch, which use the bare URL as key; a.png at some host is keyed logo: followed by
        // that URL.
        final String cacheKey = "logo:" + targetUrl;
        // Both the prefixed key and the bare URL are checked, so a URL warmed by a poster load or
        // a prefetch also counts.
        boolean tryOfflineFirst = shouldTryOfflineFirst(cacheKey, targetUrl);
        if (tryOfflineFirst) {
            RequestCreator offlineFirstCreator = Picasso.get()
                    .load(targetUrl)
                    .config(Bitmap.Config.ARGB_8888)
                    .stableKey(cacheKey)
                    .priority(Picasso.Priority.HIGH)
                    .noFade();
            if (hasCurrentDrawable) {
                offlineFirstCreator.noPlaceholder();
            }
            applyLogoSize(offlineFirstCreator, imageView);
            // OFFLINE lets Picasso answer only from its caches; a miss lands in onError, which
            // repeats the request without that policy.
            offlineFirstCreator
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            markWarm(cacheKey, targetUrl);
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            // Same settings as the offline attempt but without the OFFLINE policy,
                            // so this request may go to the network.
                            RequestCreator fallback = Picasso.get()
                                    .load(targetUrl)
                                    .config(Bitmap.Config.ARGB_8888)
                                    .stableKey(cacheKey)
                                    .priority(Picasso.Priority.HIGH)
                                    .noFade();
                            if (hasCurrentDrawable) {
                                fallback.noPlaceholder();
                            }
                            applyLogoSize(fallback, imageView);
                            fallback
                                    .into(imageView, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            markWarm(cacheKey, targetUrl);
                                            if (listener != null) {
                                                listener.onSuccess();
                                            }
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            // Clearing the tag as well as the image means a later
                                            // call with the same URL retries instead of returning
                                            // early.
                                            imageView.setImageDrawable(null);
                                            imageView.setTag(R.id.tag_image_url, null);
                                            if (listener != null) {
                                                listener.onError();
                                            }
                                        }
                                    });
                        }
                    });
            return;
        }

        // URL not yet known to be cached: one normal request, which still uses caches when they
        // hold the image.
        RequestCreator onlineCreator = Picasso.get()
                .load(targetUrl)
                .config(Bitmap.Config.ARGB_8888)
                .stableKey(cacheKey)
                .priority(Picasso.Priority.HIGH)
                .noFade();
        if (hasCurrentDrawable) {
            onlineCreator.noPlaceholder();
        }
        applyLogoSize(onlineCreator, imageView);
        onlineCreator.into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                markWarm(cacheKey, targetUrl);
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onError(Exception e) {
                imageView.setImageDrawable(null);
                imageView.setTag(R.id.tag_image_url, null);
                if (listener != null) {
                    listener.onError();
                }
            }
        });
    }

    /**
     * Shared body of loadPoster and loadBanner; url arrives already normalized. Unlike loadLogo,
     * it sets placeholder and error drawables and reports nothing back. smallView becomes the
     * center-crop flag, and both callers pass true.
     */
    private static void load(ImageView imageView, String url, int errorResId, boolean smallView, Bitmap.Config config) {
        if (imageView == null) {
            return;
        }

        // Keep image IV state clean so our explicit placeholder/error assets render exactly.
        resetImageState(imageView);

        String normalizedUrl = url == null ? "" : url.trim();
        Object currentUrl = imageView.getTag(R.id.tag_image_url);
        boolean alreadyLoaded = !TextUtils.isEmpty(normalizedUrl)
                && normalizedUrl.equals(currentUrl)
                && imageView.getDrawable() != null;
        if (alreadyLoaded) {
            return;
        }

        Picasso.get().cancelRequest(imageView);

        // A missing URL leaves the loading placeholder on screen rather than the error image, and
        // clears the tag so no URL is treated as loaded.
        if (TextUtils.isEmpty(normalizedUrl) || "null".equalsIgnoreCase(normalizedUrl)) {
            imageView.setImageResource(LOADING_PLACEHOLDER);
            imageView.setTag(R.id.tag_image_url, null);
            return;
        }

        // Set before the request, so a rebind with this URL while an image is showing returns
        // early above.
        imageView.setTag(R.id.tag_image_url, normalizedUrl);
        // Keep the current drawable visible instead of a placeholder while the new image loads.
        final boolean hasCurrentDrawable = imageView.getDrawable() != null;
        final boolean centerCrop = smallView;

        // The normalized URL is passed as both key and legacy key, so the warm set stores it once.
        boolean tryOfflineFirst = shouldTryOfflineFirst(normalizedUrl, normalizedUrl);
        if (tryOfflineFirst) {
            RequestCreator offlineFirstCreator = buildImageRequest(
                    normalizedUrl,
                    config,
                    normalizedUrl,
                    errorResId,
                    hasCurrentDrawable,
                    imageView,
                    centerCrop);
            // OFFLINE answers only from caches; a miss falls through to onError and the network
            // request there.
            offlineFirstCreator
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            markWarm(normalizedUrl, normalizedUrl);
                        }

                        @Override
                        public void onError(Exception e) {
                            // Rebuilt with the placeholder decision captured before the offline
                            // attempt, so an image already showing stays up.
                            RequestCreator networkCreator = buildImageRequest(
                                    normalizedUrl,
                                    config,
                                    normalizedUrl,
                                    errorResId,
                                    hasCurrentDrawable,
                                    imageView,
                                    centerCrop);
                            networkCreator.into(imageView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    markWarm(normalizedUrl, normalizedUrl);
                                }

                                @Override
                                public void onError(Exception e) {
                                    // The request's error drawable is shown.
                                }
                            });
                        }
                    });
        } else {
            RequestCreator onlineCreator = buildImageRequest(
                    normalizedUrl,
                    config,
                    normalizedUrl,
                    errorResId,
                    hasCurrentDrawable,
                    imageView,
                    centerCrop);
            onlineCreator.into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    markWarm(normalizedUrl, normalizedUrl);
                }

                @Override
                public void onError(Exception e) {
                    // The request's error drawable is shown.
                }
            });
        }
    }

    /**
     * Common poster and banner request: the stable key is the normalized URL, the error drawable
     * shows on failure, and the placeholder appears only when the view is empty.
     */
    private static RequestCreator buildImageRequest(String url,
                                                    Bitmap.Config config,
                                                    String stableKey,
                                                    int errorResId,
                                                    boolean hasCurrentDrawable,
                                                    ImageView imageView,
                                                    boolean centerCrop) {
        RequestCreator creator = Picasso.get()
                .load(url)
                .config(config)
                .stableKey(stableKey)
                .error(errorResId)
                .priority(Picasso.Priority.HIGH)
                .noFade();

        if (!hasCurrentDrawable) {
            // Show the loading placeholder only when nothing is displayed yet.
            creator.placeholder(LOADING_PLACEHOLDER);
        } else {
            creator.noPlaceholder();
        }

        // Sizing comes first; for a measured view applySize skips centerInside when cropping, so
        // centerCrop below is the only scale mode.
        applySize(creator, imageView, centerCrop);
        if (centerCrop) {
            creator.centerCrop();
        }
        return creator;
    }

    /**
     * With both sides measured, the bitmap is decoded down to the view size but never enlarged,
     * and is letterboxed unless cropped. Before layout a side is 0, and fit makes Picasso wait
     * until the view is measured.
     */
    private static void applySize(RequestCreator creator, ImageView imageView, boolean centerCrop) {
        int width = imageView.getWidth();
        int height = imageView.getHeight();
        if (width > 0 && height > 0) {
            creator.resize(width, height).onlyScaleDown();
            if (!centerCrop) {
                creator.centerInside();
            }
        } else {
            creator.fit();
        }
    }

    /**
     * Keeps the whole logo visible. A 0 in resize lets that side follow the aspect ratio, so a
     * view measured only 300 px wide decodes at most 300 px wide. With neither side known, no
     * resize is set and the image decodes at its full size.
     */
    private static void applyLogoSize(RequestCreator creator, ImageView imageView) {
        int width = imageView.getWidth();
        int height = imageView.getHeight();
        if (width > 0 && height > 0) {
            creator.resize(width, height)
                    .onlyScaleDown()
                    .centerInside();
        } else if (width > 0) {
            creator.resize(width, 0).onlyScaleDown().centerInside();
        } else if (height > 0) {
            creator.resize(0, height).onlyScaleDown().centerInside();
        }
    }

    /**
     * Undoes hiding, fading, animation, color filters and tint left on a reused view, so images
     * and placeholders draw in their own colors.
     */
    private static void resetImageState(ImageView imageView) {
        imageView.setVisibility(View.VISIBLE);
        imageView.setAlpha(1f);
        imageView.clearAnimation();
        imageView.clearColorFilter();
        imageView.setColorFilter((ColorFilter) null);
        imageView.setImageTintList(null);
    }

    /**
     * Empty and "null" inputs come back trimmed but otherwise unchanged, and load treats them as
     * missing. Non-TMDB results are returned once made absolute. TMDB results also get their size
     * segment replaced by one sized to the view. For a 300 px poster view, 300 times 1.15 is 345,
     * within 360, so w780 becomes w342.
     */
    private static String normalizeTmdbImageUrl(String url, ImageView imageView, boolean backdrop) {
        String normalizedUrl = url == null ? "" : url.trim();
        if (TextUtils.isEmpty(normalizedUrl) || "null".equalsIgnoreCase(normalizedUrl)) {
            return normalizedUrl;
        }

        // Only spaces are percent-encoded; other characters pass through as given.
        normalizedUrl = normalizedUrl.replace(" ", "%20");

        String lowerUrl = normalizedUrl.toLowerCase(Locale.US);
        // The scheme check ignores case; absolute URLs skip all path resolution.
        if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
            // Absolute URL: keep as-is.
        } else if (normalizedUrl.startsWith("//")) {
            normalizedUrl = "https:" + normalizedUrl;
            lowerUrl = normalizedUrl.toLowerCase(Locale.US);
        } else if (normalizedUrl.startsWith("image.tmdb.org/")) {
            normalizedUrl = "https://" + normalizedUrl;
            lowerUrl = normalizedUrl.toLowerCase(Locale.US);
        } else if (lowerUrl.matches("w\\d+/.*") || lowerUrl.startsWith("original/")) {
            // TMDB relative poster/backdrop style path
            if (isLikelyImagePath(lowerUrl)) {
                // A relative TMDB path like w185/x.jpg gets the TMDB base prepended, and its w185
                // is then swapped for a view-sized bucket below.
                normalizedUrl = TMDB_IMAGE_BASE + normalizedUrl;
                lowerUrl = normalizedUrl.toLowerCase(Locale.US);
            } else {
                // A size-looking prefix without an image extension is treated as a server path
                // instead.
                String resolved = resolveServerRelativeUrl(normalizedUrl);
                if (!TextUtils.isEmpty(resolved)) {
                    normalizedUrl = resolved;
                    lowerUrl = normalizedUrl.toLowerCase(Locale.US);
                }
            }
        } else if (normalizedUrl.startsWith("/")) {
            // Leading-slash paths try the configured server image path first; an image-like file
            // goes to TMDB at w500 only when no server path is configured, because only then is
            // the result empty.
            String resolved = resolveServerRelativeUrl(normalizedUrl);
            if (!TextUtils.isEmpty(resolved)) {
                normalizedUrl = resolved;
                lowerUrl = normalizedUrl.toLowerCase(Locale.US);
            } else if (isLikelyImagePath(lowerUrl)) {
                // Bare TMDB file path such as "/abc.jpg".
                normalizedUrl = TMDB_IMAGE_BASE + "w500" + normalizedUrl;
                lowerUrl = normalizedUrl.toLowerCase(Locale.US);
            }
        } else {
            // Anything else, such as a bare filename, is resolved against the server path, or
            // returned as is when none is configured.
            String resolved = resolveServerRelativeUrl(normalizedUrl);
            if (!TextUtils.isEmpty(resolved)) {
                normalizedUrl = resolved;
                lowerUrl = normalizedUrl.toLowerCase(Locale.US);
            }
        }

        // Only URLs on the TMDB image path are resized.
        if (!lowerUrl.contains("image.tmdb.org/t/p/")) {
            return normalizedUrl;
        }

        // imageView is null for logos and prefetches, so the per-kind default width applies.
        int targetWidth = resolveTargetWidthPx(imageView, backdrop);
        String tmdbBucket = resolveTmdbBucket(targetWidth);
        // Only the first /wNNN or /original segment that is followed by a slash is replaced; for a
        // 450 px target, original/x.jpg becomes w500/x.jpg.
        String resized = normalizedUrl.replaceFirst("/(w\\d+|original)(?=/)", "/" + tmdbBucket);
        return TextUtils.isEmpty(resized) ? normalizedUrl : resized;
    }

    /**
     * Logo variant that returns an empty string for missing input. Absolute results go through
     * normalizeTmdbImageUrl without a view, so TMDB logos land in the w500 bucket of the 500 px
     * default.
     */
    private static String normalizeLogoUrl(String rawUrl) {
        String normalizedUrl = rawUrl == null ? "" : rawUrl.trim();
        if (TextUtils.isEmpty(normalizedUrl) || "null".equalsIgnoreCase(normalizedUrl)) {
            return "";
        }

        normalizedUrl = normalizedUrl.replace(" ", "%20");
        String lowerUrl = normalizedUrl.toLowerCase(Locale.US);
        if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
            return normalizeTmdbImageUrl(normalizedUrl, null, false);
        }

        if (normalizedUrl.startsWith("//")) {
            return normalizeTmdbImageUrl("https:" + normalizedUrl, null, false);
        }

        if (normalizedUrl.startsWith("image.tmdb.org/")) {
            return normalizeTmdbImageUrl("https://" + normalizedUrl, null, false);
        }

        if (lowerUrl.matches("w\\d+/.*") || lowerUrl.startsWith("original/")) {
            if (isLikelyImagePath(lowerUrl)) {
                return normalizeTmdbImageUrl(TMDB_IMAGE_BASE + normalizedUrl, null, false);
            }
            String relResolved = resolveServerRelativeUrl(normalizedUrl);
            return TextUtils.isEmpty(relResolved) ? normalizedUrl : normalizeTmdbImageUrl(relResolved, null, false);
        }

        // Unlike the poster path, an image-like leading-slash path goes straight to TMDB here even
        // when a server image path is configured; other such paths use the server path or come
        // back unchanged.
        if (normalizedUrl.startsWith("/")) {
            if (isLikelyImagePath(lowerUrl)) {
                return normalizeTmdbImageUrl(TMDB_IMAGE_BASE + DEFAULT_TMDB_LOGO_BUCKET + normalizedUrl, null, false);
            }
            String relResolved = resolveServerRelativeUrl(normalizedUrl);
            return TextUtils.isEmpty(relResolved) ? normalizedUrl : normalizeTmdbImageUrl(relResolved, null, false);
        }

        String resolved = resolveServerRelativeUrl(normalizedUrl);
        if (!TextUtils.isEmpty(resolved)) {
            return normalizeTmdbImageUrl(resolved, null, false);
        }

        return normalizedUrl;
    }

    /**
     * The extension test ignores case and any query string, so a.JPG?v=2 counts as an image.
     */
    private static boolean isLikelyImagePath(String normalizedUrl) {
        if (TextUtils.isEmpty(normalizedUrl)) {
            return false;
        }
        String lowered = normalizedUrl.toLowerCase(Locale.US);
        int queryIndex = lowered.indexOf('?');
        if (queryIndex >= 0) {
            lowered = lowered.substring(0, queryIndex);
        }
        return lowered.endsWith(".png")
                || lowered.endsWith(".jpg")
                || lowered.endsWith(".jpeg")
                || lowered.endsWith(".webp")
                || lowered.endsWith(".avif")
                || lowered.endsWith(".svg");
    }

    /**
     * Builds an absolute URL under Constant.IMAGE_PATH for a file stored on the server. It returns
     * an empty string when it declines: input already absolute or protocol-relative, a data: URI,
     * nothing left after stripping, or no base configured. Callers treat that empty result as
     * unresolved.
     */
    private static String resolveServerRelativeUrl(String rawValue) {
        if (TextUtils.isEmpty(rawValue)) {
            return "";
        }
        // Backslashes become forward slashes, so Windows-style paths resolve like URL paths.
        String normalized = rawValue.trim().replace("\\", "/");
        String lower = normalized.toLowerCase(Locale.US);

        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("//")) {
            return "";
        }
        // Strips any number of leading ./ and then one leading slash, so ./images/a.jpg and
        // /images/a.jpg resolve alike.
        while (normalized.startsWith("./")) {
            normalized = normalized.substring(2);
        }
        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        if (TextUtils.isEmpty(normalized)) {
            return "";
        }
        String normalizedLower = normalized.toLowerCase(Locale.US);
        if (normalizedLower.startsWith("data:")) {
            return "";
        }

        String base = Constant.IMAGE_PATH == null ? "" : Constant.IMAGE_PATH.trim();
        if (TextUtils.isEmpty(base)) {
            return "";
        }

        // When the base ends in images/, paths that name their own top folder are joined to its
        // parent. With a base ending in api/images/, images/a.jpg becomes api/images/a.jpg rather
        // than repeating images/, and uploads/b.png becomes api/uploads/b.png.
        String apiPath = base;
        if (base.endsWith("images/")) {
            apiPath = base.substring(0, base.length() - "images/".length());
        }

        if (normalized.startsWith("images/")
                || normalized.startsWith("upload/")
                || normalized.startsWith("uploads/")
                || normalized.startsWith("storage/")) {
            return apiPath + normalized;
        }

        // Bare filename: resolve against the configured image path.
        return base + normalized;
    }

    /**
     * Width comes from the measured size, then a fixed layout width (match_parent and wrap_content
     * are negative and skipped), then the per-kind default, never below 200. Measured widths get
     * 15 percent slack for posters or 35 percent for banners: 400 px becomes 460 or 540.
     */
    private static int resolveTargetWidthPx(ImageView imageView, boolean backdrop) {
        int width = imageView != null ? imageView.getWidth() : 0;
        if (width <= 0 && imageView != null) {
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            if (layoutParams != null && layoutParams.width > 0) {
                width = layoutParams.width;
            }
        }

        if (width <= 0) {
            return Math.max(200, backdrop ? DEFAULT_TMDB_BANNER_WIDTH : DEFAULT_TMDB_POSTER_WIDTH);
        }

        // Keep a little margin for density variance while still cutting high-res overhead.
        return Math.max(200, backdrop ? Math.round(width * 1.35f) : Math.round(width * 1.15f));
    }

    /**
     * Threshold table from target width to a TMDB size segment: 345 gives w342, 600 gives w780,
     * and anything over 1280 gives original.
     */
    private static String resolveTmdbBucket(int targetWidthPx) {
        if (targetWidthPx <= 360) {
            return "w342";
        }
        if (targetWidthPx <= 560) {
            return "w500";
        }
        if (targetWidthPx <= 880) {
            return "w780";
        }
        if (targetWidthPx <= 1280) {
            return "w1280";
        }
        return "original";
    }

    /**
     * True when either key loaded successfully before. Loads pass their cache key and the URL;
     * prefetch passes the normalized URL and the caller's trimmed input.
     */
    private static boolean shouldTryOfflineFirst(String key, String legacyKey) {
        synchronized (WARM_URL_LOCK) {
            return KNOWN_WARM_URLS.contains(key) || KNOWN_WARM_URLS.contains(legacyKey);
        }
    }

    /**
     * Records both keys, so a later check with either one succeeds.
     */
    private static void markWarm(String key, String legacyKey) {
        synchronized (WARM_URL_LOCK) {
            addWarmLocked(key);
            addWarmLocked(legacyKey);
        }
    }

    /**
     * Remove-then-add moves an existing entry to the end, so the set works as a
     * least-recently-warmed list. Past 240 entries, the first iterated, oldest entries are
     * dropped. The caller must hold WARM_URL_LOCK.
     */
    private static void addWarmLocked(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        KNOWN_WARM_URLS.remove(url);
        KNOWN_WARM_URLS.add(url);
        while (KNOWN_WARM_URLS.size() > KNOWN_WARM_URL_CACHE_SIZE) {
            String eldest = KNOWN_WARM_URLS.iterator().next();
            KNOWN_WARM_URLS.remove(eldest);
        }
    }

    /**
     * Warms the image cache for a URL without displaying it.
     */
    public static void prefetch(String url) {
        // Poster sizing with no view, so a TMDB URL is fetched in the w500 bucket.
        prefetchInternal(url, false);
    }

    public static void prefetchPoster(String url) {
        prefetchInternal(url, false);
    }

    /**
     * Banner sizing with no view, so a TMDB URL is fetched at the 780 px default, which is the
     * w780 bucket.
     */
    public static void prefetchBanner(String url) {
        prefetchInternal(url, true);
    }

    /**
     * The batch variants all go through prefetchAllInternal and differ only in poster or banner
     * sizing.
     */
    public static void prefetchAllPosters(List<String> urls, int maxItems) {
        prefetchAllInternal(urls, maxItems, false);
    }

    public static void prefetchAllBanners(List<String> urls, int maxItems) {
        prefetchAllInternal(urls, maxItems, true);
    }

    public static void prefetchAll(List<String> urls, int maxItems) {
        // Keep explicit prewarming for arbitrary image lists (default poster-path behavior).
        prefetchAllInternal(urls, maxItems, false);
    }

    /**
     * Downloads into Picasso's caches without a target, at low priority so on-screen loads go
     * first. A missing or "null" URL is silently ignored, and failures are swallowed.
     */
    private static void prefetchInternal(String url, boolean backdrop) {
        String normalizedUrl = url == null ? "" : url.trim();
        if (TextUtils.isEmpty(normalizedUrl) || "null".equalsIgnoreCase(normalizedUrl)) {
            return;
        }

        // Normalized without a view, so sizing uses the per-kind default; the caller's trimmed
        // input is kept as the second warm key.
        String safeUrl = normalizeTmdbImageUrl(normalizedUrl, null, backdrop);
        boolean tryOfflineFirst = shouldTryOfflineFirst(safeUrl, normalizedUrl);
        if (tryOfflineFirst) {
            Picasso.get()
                    .load(safeUrl)
                    .stableKey(safeUrl)
                    .priority(Picasso.Priority.LOW)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .fetch(new Callback() {
                        @Override
                        public void onSuccess() {
                            markWarm(safeUrl, normalizedUrl);
                        }

                        @Override
                        public void onError(Exception e) {
                            Picasso.get()
                                    .load(safeUrl)
                                    .stableKey(safeUrl)
                                    .priority(Picasso.Priority.LOW)
                                    .fetch(new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            markWarm(safeUrl, normalizedUrl);
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            // Best effort warm only.
                                        }
                                    });
                        }
                    });
            return;
        }

        Picasso.get()
                .load(safeUrl)
                .stableKey(safeUrl)
                .priority(Picasso.Priority.LOW)
                .fetch(new Callback() {
                    @Override
                    public void onSuccess() {
                        markWarm(safeUrl, normalizedUrl);
                    }

                    @Override
                    public void onError(Exception e) {
                        // Best effort warm only.
                    }
                });
    }

    /**
     * Skips null, blank and "null" entries and drops duplicates by trimmed text while keeping
     * order. It stops collecting once the heap-based budget is reached. With maxItems 100 and 50
     * MiB free, the budget is 24, so at most 24 distinct URLs are fetched.
     */
    private static void prefetchAllInternal(List<String> urls, int maxItems, boolean backdrop) {
        if (urls == null || urls.isEmpty() || maxItems <= 0) {
            return;
        }
        if (!hasPrefetchHeadroom()) {
            return;
        }

        int budget = getSafePrefetchLimit(maxItems);

        LinkedHashSet<String> dedupe = new LinkedHashSet<>();
        for (String raw : urls) {
            String normalized = raw == null ? "" : raw.trim();
            if (TextUtils.isEmpty(normalized) || "null".equalsIgnoreCase(normalized)) {
                continue;
            }
            dedupe.add(normalized);
            // Checked after each add, so duplicates do not use up the budget.
            if (dedupe.size() >= budget) {
                break;
            }
        }

        for (String url : dedupe) {
            prefetchInternal(url, backdrop);
        }
    }

    /**
     * Hard cap for each prefetch batch. Caller-side cap is still available via explicit limits.
     */
    public static int getSafePrefetchLimit(int requestedLimit) {
        if (requestedLimit <= 0) {
            return 0;
        }

        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        long available = runtime.maxMemory() - used;
        if (available < PREFETCH_MIN_AVAILABLE_HEAP_BYTES) {
            return 0;
        }

        int auto;
        if (available < 40L * 1024L * 1024L) {
            auto = PREFETCH_LOW_MEMORY_LIMIT;
        } else if (available < 72L * 1024L * 1024L) {
            auto = PREFETCH_MEDIUM_MEMORY_LIMIT;
        } else if (available < 104L * 1024L * 1024L) {
            auto = PREFETCH_HIGH_MEMORY_LIMIT;
        } else {
            auto = PREFETCH_HARD_LIMIT;
        }

        return Math.max(0, Math.min(requestedLimit, auto));
    }

    /**
     * Public form of the same 24 MiB free-heap check that prefetchAllInternal runs before each
     * batch.
     */
    public static boolean canPrefetchNow() {
        return hasPrefetchHeadroom();
    }

    private static boolean hasPrefetchHeadroom() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        long available = runtime.maxMemory() - used;
        return available >= PREFETCH_MIN_AVAILABLE_HEAP_BYTES;
    }

    /**
     * Result callback for loadLogo.
     */
    public interface LoadListener {
        void onSuccess();

        void onError();
    }
}
