/*
 * Runs a one-time startup warm-up that posts requests for the home, movies and shows feeds and for
 * catalog page sections, then mines each JSON response for banner, poster and logo URLs to hand to
 * ImageLoader and for slider items whose detail records are fetched ahead of time. Responses come
 * in loosely shaped JSON, so every lookup tries an ordered list of alternative keys, checks inside
 * a VIDEO_STREAMING_APP wrapper and descends into nested objects. The latest raw feed bodies live
 * in volatile fields, while slider detail objects and section bodies live in two bounded LRU maps
 * that screens read through the public getters. One lock guards both maps and the two in-flight
 * sets that stop the same detail or section from being requested twice at once. Until start runs
 * and its responses arrive, the feed getters fall back to payloads saved on the application object
 * and the cache getters find only what was put there directly.
 */
package com.app.util;

import android.text.TextUtils;

import com.app.truefutv.MyApplication;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppStartupWarmup {

    /**
     * Upper bound on slider detail requests started per feed, passed through
     * ImageLoader.getSafePrefetchLimit before use.
     */
    private static final int MAX_DETAIL_WARMUP = 20;
    /**
     * Requested cap on slider banner prefetches per feed, also passed through
     * getSafePrefetchLimit.
     */
    private static final int MAX_SLIDER_PREFETCH = 24;
    /**
     * Maximum number of catalog page sections requested in one warm-up.
     */
    private static final int MAX_COLLECTION_SECTION_WARMUP = 24;
    /**
     * Shared budget for section and list images collected from one response; several collect calls
     * fill the same list against this number.
     */
    private static final int MAX_SECTION_PREFETCH = 120;
    /**
     * Capacity of the slider detail LRU map; the 97th distinct key evicts the least recently
     * accessed entry.
     */
    private static final int MAX_SLIDER_PAYLOAD_CACHE = 96;
    /**
     * Capacity of the section body LRU map.
     */
    private static final int MAX_SECTION_PAYLOAD_CACHE = 72;

    /**
     * Flipped once by compareAndSet so the warm-up runs at most once per process, even if start is
     * called from several threads.
     */
    private static final AtomicBoolean WARMUP_STARTED = new AtomicBoolean(false);
    /**
     * Raw bodies from this process's warm-up requests, written on callback threads and read by the
     * getters; volatile makes the new value visible without taking the lock.
     */
    private static volatile String lastWarmHomePayload;
    private static volatile String lastWarmMoviesPayload;
    private static volatile String lastWarmShowsPayload;
    /**
     * Guards both LRU maps and both in-flight sets. Reads need it too, because get on an
     * access-ordered LinkedHashMap reorders entries.
     */
    private static final Object CACHE_LOCK = new Object();
    /**
     * Cache keys of slider detail requests currently running; an entry is removed on a null body,
     * on completion or on failure.
     */
    private static final HashSet<String> DETAIL_IN_FLIGHT = new HashSet<>();
    /**
     * Section ids whose collection request is currently running.
     */
    private static final HashSet<Integer> COLLECTION_SECTION_IN_FLIGHT = new HashSet<>();
    /**
     * Access-ordered LinkedHashMap (third constructor argument true) acting as an LRU cache of
     * detail JSON stored as text.
     */
    private static final LinkedHashMap<String, String> SLIDER_PAYLOAD_CACHE =
            new LinkedHashMap<String, String>(MAX_SLIDER_PAYLOAD_CACHE, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > MAX_SLIDER_PAYLOAD_CACHE;
                }
            };
    /**
     * Same LRU scheme for raw section response bodies, keyed by the section id as a string.
     */
    private static final LinkedHashMap<String, String> SECTION_PAYLOAD_CACHE =
            new LinkedHashMap<String, String>(MAX_SECTION_PAYLOAD_CACHE, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > MAX_SECTION_PAYLOAD_CACHE;
                }
            };

    private AppStartupWarmup() {
    }

    /**
     * Entry point: a null app or a second call returns at once. The three feed requests and the
     * section requests are only started here; their parsing and prefetching happen later in the
     * HTTP callbacks, in whatever order the responses arrive.
     */
    public static void start(MyApplication app) {
        if (app == null) return;
        if (!WARMUP_STARTED.compareAndSet(false, true)) return;
        warmHome(app);
        warmMovies(app);
        warmShows(app);
        warmCatalogSections(app);
    }

    /**
     * Builds the key shared by the detail cache and the in-flight set. Example: type "tv_series"
     * and id " 42 " give "Shows_42", because "series" is matched before "tv". A null or blank id
     * yields "", which every caller treats as "skip".
     */
    public static String buildSliderCacheKey(String type, String id) {
        String safeId = id == null ? "" : id.trim();
        if (TextUtils.isEmpty(safeId)) return "";
        return normalizeType(type) + "_" + safeId;
    }

    /**
     * Stores the detail object as its JSON text, so later changes to the passed object do not
     * reach the cache. Empty keys and null responses are ignored.
     */
    public static void cacheSliderPayload(String key, JSONObject response) {
        if (TextUtils.isEmpty(key) || response == null) return;
        synchronized (CACHE_LOCK) {
            SLIDER_PAYLOAD_CACHE.put(key, response.toString());
        }
    }

    /**
     * Reparses the stored text on each call, so every caller gets its own JSONObject. Returns null
     * when nothing is cached; an entry that no longer parses is dropped so it cannot fail again.
     */
    public static JSONObject getCachedSliderPayload(String key) {
        if (TextUtils.isEmpty(key)) return null;
        synchronized (CACHE_LOCK) {
            String raw = SLIDER_PAYLOAD_CACHE.get(key);
            if (TextUtils.isEmpty(raw)) return null;
            try {
                return new JSONObject(raw);
            } catch (Exception ignored) {
                SLIDER_PAYLOAD_CACHE.remove(key);
                return null;
            }
        }
    }

    /**
     * Prefers the body fetched by this process's warm-up, even if that body was not valid JSON,
     * then the payload saved on the application object. Never returns null; "" means nothing is
     * available.
     */
    public static String getWarmHomePayload(MyApplication app) {
        String warmPayload = lastWarmHomePayload;
        if (!TextUtils.isEmpty(warmPayload)) return warmPayload;
        if (app == null) return "";
        String payload = app.getHomePayload();
        return TextUtils.isEmpty(payload) ? "" : payload;
    }

    /**
     * Same fallback order as the home getter, for the movies feed.
     */
    public static String getWarmMoviesPayload(MyApplication app) {
        String warmPayload = lastWarmMoviesPayload;
        if (!TextUtils.isEmpty(warmPayload)) return warmPayload;
        if (app == null) return "";
        String payload = app.getMoviesPayload();
        return TextUtils.isEmpty(payload) ? "" : payload;
    }

    /**
     * Same fallback order as the home getter, for the shows feed.
     */
    public static String getWarmShowsPayload(MyApplication app) {
        String warmPayload = lastWarmShowsPayload;
        if (!TextUtils.isEmpty(warmPayload)) return warmPayload;
        if (app == null) return "";
        String payload = app.getShowsPayload();
        return TextUtils.isEmpty(payload) ? "" : payload;
    }

    /**
     * Keys are trimmed before storing, so " 15" and "15" share one entry; empty keys or bodies are
     * not stored.
     */
    public static void cacheSectionPayload(String key, String responseBody) {
        String safeKey = key == null ? "" : key.trim();
        if (TextUtils.isEmpty(safeKey) || TextUtils.isEmpty(responseBody)) return;
        synchronized (CACHE_LOCK) {
            SECTION_PAYLOAD_CACHE.put(safeKey, responseBody);
        }
    }

    /**
     * Trims the key the same way as cacheSectionPayload and returns "" rather than null on a miss.
     */
    public static String getCachedSectionPayload(String key) {
        String safeKey = key == null ? "" : key.trim();
        if (TextUtils.isEmpty(safeKey)) return "";
        synchronized (CACHE_LOCK) {
            String value = SECTION_PAYLOAD_CACHE.get(safeKey);
            return TextUtils.isEmpty(value) ? "" : value;
        }
    }

    /**
     * Requests the home feed; on success it records the raw body, saves it on the app when it has
     * home-like keys, and queues banner, section image and logo prefetches before starting slider
     * detail requests. Failures are ignored, leaving the getters on their fallback.
     */
    private static void warmHome(final MyApplication app) {
        AsyncHttpClient client = HttpClientProvider.newClient();
        RequestParams params = new RequestParams();
        // Request body: the fields of a fresh API object serialized by Gson plus user_id (empty
        // when logged out), encoded by API.toBase64 into the single "data" form field.
        JsonObject jsonObject = (JsonObject) new Gson().toJsonTree(new API());
        jsonObject.addProperty("user_id", app.getIsLogin() ? app.getUserId_2() : "");
        params.put("data", API.toBase64(jsonObject.toString()));

        client.post(Constant.HOME_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                if (responseBody == null) return;
                // Decoded with the platform default charset.
                String payload = new String(responseBody);
                // Stored before parsing, so the getter returns this body even when the parse below
                // fails.
                lastWarmHomePayload = payload;
                JSONObject root = parseRootObject(payload);
                if (root == null) return;

                // looksLikeHomePayload tests the root, not the wrapper, and only checks that keys
                // are present.
                if (looksLikeHomePayload(root)) {
                    app.saveHomePayload(payload);
                }

                // Never null here: resolveWrapperObject falls back to root, which the unguarded
                // optJSONArray calls below depend on.
                JSONObject wrapper = resolveWrapperObject(root);
                ArrayList<String> sliderImages = new ArrayList<>();
                ArrayList<String> imageUrls = new ArrayList<>();
                ArrayList<SliderTarget> detailTargets = new ArrayList<>();
                LinkedHashSet<String> logoUrls = new LinkedHashSet<>();

                // The home feed looks for sliders in the wrapper first and falls back to root; the
                // movies and shows feeds check root first.
                JSONArray sliders = firstAvailableArray(wrapper, "slider", "sliders", "hero_slider");
                // The fallback applies only when a VIDEO_STREAMING_APP object was found, since
                // otherwise wrapper and root are the same object.
                if ((sliders == null || sliders.length() == 0) && wrapper != root) {
                    sliders = firstAvailableArray(root, "slider", "sliders", "hero_slider");
                }
                collectSliderData(sliders, "Movie", sliderImages, logoUrls, detailTargets);
                // These three calls and the section pass below all fill imageUrls against the one
                // 120-item budget, so a long recently_watched list can crowd out later sources.
                collectImagesFromArray(wrapper.optJSONArray("recently_watched"), imageUrls, MAX_SECTION_PREFETCH);
                collectImagesFromArray(wrapper.optJSONArray("upcoming_movies"), imageUrls, MAX_SECTION_PREFETCH);
                collectImagesFromArray(wrapper.optJSONArray("upcoming_series"), imageUrls, MAX_SECTION_PREFETCH);

                JSONArray sections = firstAvailableArray(wrapper, "home_sections", "home_page_sections", "page_sections", "page_section", "custom_sections", "sections");
                // A null test is enough here because firstAvailableArray never returns an empty
                // array.
                if (sections == null && wrapper != root) {
                    sections = firstAvailableArray(root, "home_sections", "home_page_sections", "page_sections", "page_section", "custom_sections", "sections");
                }
                collectImagesFromSections(sections, imageUrls, MAX_SECTION_PREFETCH);
                // Section logos join the slider logos in one ordered set; collection stops once
                // the set holds 48 distinct URLs.
                collectLogosFromSections(sections, logoUrls, 48);
                ImageLoader.prefetchAllBanners(sliderImages, ImageLoader.getSafePrefetchLimit(MAX_SLIDER_PREFETCH));
                ImageLoader.prefetchAll(imageUrls, ImageLoader.getSafePrefetchLimit(MAX_SECTION_PREFETCH));
                prefetchLogos(logoUrls);

                // Started after the image prefetches are queued; it sends only the first targets
                // allowed by the detail cap.
                warmSliderDetails(app, detailTargets);
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * Requests page one of the movies feed with filter "new"; the same parsing as the home feed,
     * except the body is saved on the app only when a non-empty sections array is found.
     */
    private static void warmMovies(final MyApplication app) {
        AsyncHttpClient client = HttpClientProvider.newClient();
        RequestParams params = new RequestParams();
        JsonObject moviesObject = (JsonObject) new Gson().toJsonTree(new API());
        moviesObject.addProperty("filter", "new");
        params.put("data", API.toBase64(moviesObject.toString()));
        params.put("page", 1);

        client.post(Constant.MOVIES_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                if (responseBody == null) return;
                String payload = new String(responseBody);
                lastWarmMoviesPayload = payload;
                JSONObject root = parseRootObject(payload);
                if (root == null) return;

                JSONObject wrapper = resolveWrapperObject(root);
                ArrayList<String> sliderImages = new ArrayList<>();
                ArrayList<String> imageUrls = new ArrayList<>();
                ArrayList<SliderTarget> detailTargets = new ArrayList<>();
                LinkedHashSet<String> logoUrls = new LinkedHashSet<>();

                // Sliders are read from root first here, then from the wrapper; only the key
                // "slider" is tried.
                JSONArray sliders = firstAvailableArray(root, "slider");
                if ((sliders == null || sliders.length() == 0) && wrapper != root) {
                    sliders = firstAvailableArray(wrapper, "slider");
                }
                collectSliderData(sliders, "Movie", sliderImages, logoUrls, detailTargets);

                // Returns an empty array rather than null, so the collectors can take it directly;
                // list images and logos are capped at 24 and 16 before sections are added.
                JSONArray primaryArray = resolvePrimaryList(root, "movies", "movie", "videos", "posts");
                collectImagesFromArray(primaryArray, imageUrls, 24);
                collectLogosFromArray(primaryArray, logoUrls, 16);

                JSONArray sections = firstAvailableArray(
                        wrapper,
                        "movie_page_sections",
                        "movies_page_sections",
                        "filmes_page_sections",
                        "page_sections",
                        "page_section",
                        "custom_sections",
                        "movie_sections",
                        "movies_sections",
                        "sections",
                        "home_sections"
                );
                if (sections == null && wrapper != root) {
                    sections = firstAvailableArray(
                            root,
                            "movie_page_sections",
                            "movies_page_sections",
                            "filmes_page_sections",
                            "page_sections",
                            "page_section",
                            "custom_sections",
                            "movie_sections",
                            "movies_sections",
                            "sections",
                            "home_sections"
                    );
                }
                // Saving is tied to sections, so a response carrying only a plain movie list is
                // cached in memory but not persisted through saveMoviesPayload.
                if (sections != null && sections.length() > 0) {
                    app.saveMoviesPayload(payload);
                }
                collectImagesFromSections(sections, imageUrls, MAX_SECTION_PREFETCH);
                collectLogosFromSections(sections, logoUrls, 48);
                ImageLoader.prefetchAllBanners(sliderImages, ImageLoader.getSafePrefetchLimit(MAX_SLIDER_PREFETCH));
                // Movie images go to prefetchAllPosters, whereas the home and shows feeds use
                // prefetchAll.
                ImageLoader.prefetchAllPosters(imageUrls, ImageLoader.getSafePrefetchLimit(MAX_SECTION_PREFETCH));
                prefetchLogos(logoUrls);
                warmSliderDetails(app, detailTargets);
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * Mirror of warmMovies for the shows feed: slider items default to type "Shows" and the list
     * and section keys use show and series names.
     */
    private static void warmShows(final MyApplication app) {
        AsyncHttpClient client = HttpClientProvider.newClient();
        RequestParams params = new RequestParams();
        JsonObject showsObject = (JsonObject) new Gson().toJsonTree(new API());
        showsObject.addProperty("filter", "new");
        params.put("data", API.toBase64(showsObject.toString()));
        params.put("page", 1);

        client.post(Constant.SHOWS_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                if (responseBody == null) return;
                String payload = new String(responseBody);
                lastWarmShowsPayload = payload;
                JSONObject root = parseRootObject(payload);
                if (root == null) return;

                JSONObject wrapper = resolveWrapperObject(root);
                ArrayList<String> sliderImages = new ArrayList<>();
                ArrayList<String> imageUrls = new ArrayList<>();
                ArrayList<SliderTarget> detailTargets = new ArrayList<>();
                LinkedHashSet<String> logoUrls = new LinkedHashSet<>();

                JSONArray sliders = firstAvailableArray(root, "slider");
                if ((sliders == null || sliders.length() == 0) && wrapper != root) {
                    sliders = firstAvailableArray(wrapper, "slider");
                }
                // "Shows" is the default type only for slider items without their own slider_type,
                // video_type or post_type.
                collectSliderData(sliders, "Shows", sliderImages, logoUrls, detailTargets);

                JSONArray primaryArray = resolvePrimaryList(root, "shows", "series", "show");
                collectImagesFromArray(primaryArray, imageUrls, 24);
                collectLogosFromArray(primaryArray, logoUrls, 16);

                JSONArray sections = firstAvailableArray(
                        wrapper,
                        "show_page_sections",
                        "shows_page_sections",
                        "series_page_sections",
                        "page_sections",
                        "page_section",
                        "custom_sections",
                        "show_sections",
                        "shows_sections",
                        "sections",
                        "home_sections"
                );
                if (sections == null && wrapper != root) {
                    sections = firstAvailableArray(
                            root,
                            "show_page_sections",
                            "shows_page_sections",
                            "series_page_sections",
                            "page_sections",
                            "page_section",
                            "custom_sections",
                            "show_sections",
                            "shows_sections",
                            "sections",
                            "home_sections"
                    );
                }
                // As with movies, the shows body is persisted only when a non-empty sections array
                // is present.
                if (sections != null && sections.length() > 0) {
                    app.saveShowsPayload(payload);
                }
                collectImagesFromSections(sections, imageUrls, MAX_SECTION_PREFETCH);
                collectLogosFromSections(sections, logoUrls, 48);
                ImageLoader.prefetchAllBanners(sliderImages, ImageLoader.getSafePrefetchLimit(MAX_SLIDER_PREFETCH));
                ImageLoader.prefetchAll(imageUrls, ImageLoader.getSafePrefetchLimit(MAX_SECTION_PREFETCH));
                prefetchLogos(logoUrls);
                warmSliderDetails(app, detailTargets);
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * Walks targets in list order and starts at most min(getSafePrefetchLimit(20), size) requests;
     * targets with no id are skipped but still count toward that number.
     */
    private static void warmSliderDetails(MyApplication app, List<SliderTarget> detailTargets) {
        if (detailTargets.isEmpty()) return;
        int count = Math.min(ImageLoader.getSafePrefetchLimit(MAX_DETAIL_WARMUP), detailTargets.size());
        for (int i = 0; i < count; i++) {
            SliderTarget target = detailTargets.get(i);
            if (target != null && !TextUtils.isEmpty(target.id)) {
                requestSliderDetail(app, target.type, target.id);
            }
        }
    }

    /**
     * Fetches one detail record unless it is cached or already running, caches the unwrapped
     * object and queues its poster and logo images. The in-flight entry is cleared on every exit
     * path so a later call can retry.
     */
    private static void requestSliderDetail(final MyApplication app, String type, String id) {
        final String cacheKey = buildSliderCacheKey(type, id);
        if (TextUtils.isEmpty(cacheKey)) return;

        synchronized (CACHE_LOCK) {
            // The check and the add happen under one lock, so concurrent home, movies and shows
            // callbacks that share a slider item start a single request.
            if (SLIDER_PAYLOAD_CACHE.containsKey(cacheKey) || DETAIL_IN_FLIGHT.contains(cacheKey)) return;
            DETAIL_IN_FLIGHT.add(cacheKey);
        }

        String safeType = normalizeType(type);
        String url;
        String idField;
        // Picks endpoint and id field from the normalized label; "Movie" and any other label fall
        // to the movie details endpoint with movie_id.
        switch (safeType) {
            case "Shows":
                url = Constant.SHOW_DETAILS_URL;
                idField = "show_id";
                break;
            case "Sports":
                url = Constant.SPORT_DETAILS_URL;
                idField = "sport_id";
                break;
            case "LiveTV":
                url = Constant.TV_DETAILS_URL;
                idField = "tv_id";
                break;
            default:
                url = Constant.MOVIE_DETAILS_URL;
                idField = "movie_id";
                break;
        }

        AsyncHttpClient client = HttpClientProvider.newClient();
        RequestParams params = new RequestParams();
        JsonObject jsonObject = (JsonObject) new Gson().toJsonTree(new API());
        jsonObject.addProperty(idField, id);
        jsonObject.addProperty("user_id", app.getIsLogin() ? app.getUserId_2() : "");
        params.put("data", API.toBase64(jsonObject.toString()));

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                // A null body releases the slot here because this branch returns before the try
                // block whose finally does the same.
                if (responseBody == null) {
                    synchronized (CACHE_LOCK) {
                        DETAIL_IN_FLIGHT.remove(cacheKey);
                    }
                    return;
                }

                try {
                    JSONObject root = parseRootObject(new String(responseBody));
                    // Returning inside the try still runs the finally block, which clears the
                    // in-flight entry.
                    if (root == null) return;
                    JSONObject detail = extractPayloadObject(root);
                    // An object carrying a "status" key is taken as not a detail record and is not
                    // cached, so the same key may be requested again later.
                    if (detail == null || detail.has("status")) return;

                    // Cached before the image work, so readers of getCachedSliderPayload see it
                    // even if a later step throws.
                    cacheSliderPayload(cacheKey, detail);

                    // Language-free posters are preferred over thumbnails, then generic posters,
                    // then plain images; the first non-empty value wins.
                    String poster = firstAvailable(
                            detail,
                            "movie_poster_no_language",
                            "movie_poster_sem_idioma",
                            "show_poster_no_language",
                            "show_poster_sem_idioma",
                            "poster_no_language",
                            "poster_sem_idioma",
                            "movie_thumb_image",
                            "show_thumb_image",
                            "video_thumb_image",
                            "thumbnail_image",
                            "movie_poster",
                            "show_poster",
                            "video_poster",
                            "poster",
                            "movie_image",
                            "show_image",
                            "video_image"
                    );
                    if (!TextUtils.isEmpty(poster)) {
                        // The same URL is handed to ImageLoader both as a poster and as a banner.
                        ImageLoader.prefetchPoster(poster);
                        ImageLoader.prefetchBanner(poster);
                    }

                    // Same logo key order as used for feed items and sliders.
                    String logo = firstAvailable(
                            detail,
                            "tmdb_logo_url",
                            "logo_url",
                            "video_logo",
                            "movie_logo",
                            "show_logo",
                            "sport_logo",
                            "tv_logo",
                            "logo",
                            "logo_url"
                    );
                    if (!TextUtils.isEmpty(logo)) {
                        ImageLoader.prefetch(logo);
                    }
                } finally {
                    // Runs after every path through the try, including the early returns above.
                    synchronized (CACHE_LOCK) {
                        DETAIL_IN_FLIGHT.remove(cacheKey);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                // Failure releases the slot without caching, leaving the key eligible for a later
                // request.
                synchronized (CACHE_LOCK) {
                    DETAIL_IN_FLIGHT.remove(cacheKey);
                }
            }
        });
    }

    /**
     * Accepts either an object or an array at the top level. Examples: "[{...}, ...]" gives the
     * first object, "[]" or "[1]" gives null, and any parse error gives null.
     */
    private static JSONObject parseRootObject(String payload) {
        if (TextUtils.isEmpty(payload)) return null;
        try {
            String trimmed = payload.trim();
            if (trimmed.startsWith("[")) {
                JSONArray array = new JSONArray(trimmed);
                if (array.length() == 0) return null;
                return array.optJSONObject(0);
            }
            return new JSONObject(trimmed);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Unwraps VIDEO_STREAMING_APP when it is an object, or the first element when it is an array
     * whose first element is an object; otherwise returns root, so the result is never null for a
     * non-null root.
     */
    private static JSONObject resolveWrapperObject(JSONObject root) {
        JSONObject direct = root.optJSONObject("VIDEO_STREAMING_APP");
        if (direct != null) return direct;
        JSONArray array = root.optJSONArray("VIDEO_STREAMING_APP");
        if (array != null && array.length() > 0) {
            JSONObject first = array.optJSONObject(0);
            if (first != null) return first;
        }
        return root;
    }

    /**
     * Unwraps like resolveWrapperObject, with one difference: when VIDEO_STREAMING_APP is a
     * non-empty array whose first element is not an object, this returns null instead of root.
     */
    private static JSONObject extractPayloadObject(JSONObject root) {
        JSONObject direct = root.optJSONObject("VIDEO_STREAMING_APP");
        if (direct != null) return direct;
        JSONArray array = root.optJSONArray("VIDEO_STREAMING_APP");
        if (array != null && array.length() > 0) {
            return array.optJSONObject(0);
        }
        return root;
    }

    /**
     * Chooses the main item list for a feed and never returns null. A top-level
     * VIDEO_STREAMING_APP array is taken as the list itself, before any of the given names are
     * checked on root and then inside the wrapper object.
     */
    private static JSONArray resolvePrimaryList(JSONObject root, String... names) {
        JSONArray direct = root.optJSONArray("VIDEO_STREAMING_APP");
        if (direct != null) return direct;

        JSONArray rootArray = firstAvailableArray(root, names);
        if (rootArray != null) return rootArray;

        JSONObject wrapper = root.optJSONObject("VIDEO_STREAMING_APP");
        if (wrapper == null) return new JSONArray();
        JSONArray wrapperArray = firstAvailableArray(wrapper, names);
        return wrapperArray == null ? new JSONArray() : wrapperArray;
    }

    /**
     * Searches names in order and returns the first non-empty array, so it never returns an empty
     * array. Example: with names ("sections") and object {"sections": {"items": [a, b]}},
     * "sections" is not an array, so the nested object is searched with the fixed inner key list
     * and [a, b] is returned.
     */
    private static JSONArray firstAvailableArray(JSONObject object, String... names) {
        if (object == null) return null;
        for (String name : names) {
            JSONArray direct = object.optJSONArray(name);
            // An empty array does not stop the search; the next name or the nested object is
            // tried.
            if (direct != null && direct.length() > 0) return direct;
            JSONObject nested = object.optJSONObject(name);
            if (nested != null) {
                // Recursion follows objects found under the inner keys too, so depth is bounded
                // only by the JSON nesting.
                JSONArray nestedArray = firstAvailableArray(
                        nested,
                        "data",
                        "items",
                        "content",
                        "section_content",
                        "page_content",
                        "home_content",
                        "sections",
                        "page_sections",
                        "home_sections",
                        "custom_sections",
                        "movies",
                        "movie",
                        "shows",
                        "show",
                        "series",
                        "videos"
                );
                if (nestedArray != null && nestedArray.length() > 0) return nestedArray;
            }
        }
        return null;
    }

    /**
     * For each section object, finds its item array with the shared key list and adds image URLs
     * until output reaches limit. The limit counts what output already holds, so it is a budget
     * shared with earlier calls on the same list.
     */
    private static void collectImagesFromSections(JSONArray sections, List<String> output, int limit) {
        if (sections == null || output.size() >= limit) return;
        for (int i = 0; i < sections.length() && output.size() < limit; i++) {
            JSONObject section = sections.optJSONObject(i);
            if (section == null) continue;
            // Content keys come first, then generic ones such as data, then type-specific lists.
            JSONArray content = firstAvailableArray(
                    section,
                    "section_content",
                    "page_content",
                    "home_content",
                    "items",
                    "content",
                    "data",
                    "posts",
                    "post_list",
                    "videos",
                    "movies",
                    "movie",
                    "shows",
                    "show",
                    "series"
            );
            collectImagesFromArray(content, output, limit);
        }
    }

    /**
     * Like collectImagesFromSections but adds logos to an ordered set, so the limit counts
     * distinct URLs.
     */
    private static void collectLogosFromSections(JSONArray sections, LinkedHashSet<String> output, int limit) {
        if (sections == null || output.size() >= limit) return;
        for (int i = 0; i < sections.length() && output.size() < limit; i++) {
            JSONObject section = sections.optJSONObject(i);
            if (section == null) continue;
            JSONArray content = firstAvailableArray(
                    section,
                    "section_content",
                    "page_content",
                    "home_content",
                    "items",
                    "content",
                    "data",
                    "posts",
                    "post_list",
                    "videos",
                    "movies",
                    "movie",
                    "shows",
                    "show",
                    "series"
            );
            collectLogosFromArray(content, output, limit);
        }
    }

    /**
     * Takes at most one image per item, trying banner and slider images before thumbnails and
     * posters; non-object items and items with no usable value are skipped.
     */
    private static void collectImagesFromArray(JSONArray array, List<String> output, int limit) {
        if (array == null || output.size() >= limit) return;
        // The bound is re-checked each pass, so the loop stops mid-array as soon as the shared
        // budget is spent.
        for (int i = 0; i < array.length() && output.size() < limit; i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            String image = firstAvailable(
                    item,
                    "video_banner_image",
                    "slider_image_android",
                    "slider_mobile_poster",
                    "slider_image_mobile",
                    "slider_image",
                    "movie_thumb_image",
                    "show_thumb_image",
                    "video_thumb_image",
                    "thumbnail_image",
                    "movie_poster",
                    "show_poster",
                    "video_poster",
                    "poster",
                    "movie_image",
                    "show_image",
                    "video_image",
                    "image",
                    "image_url"
            );
            if (!TextUtils.isEmpty(image)) {
                // A list, so the same URL from two sources is kept twice and uses two slots of the
                // budget.
                output.add(image);
            }
        }
    }

    /**
     * One logo per item, added to an ordered set that drops repeats; stops once the set holds
     * limit entries.
     */
    private static void collectLogosFromArray(JSONArray array, LinkedHashSet<String> output, int limit) {
        if (array == null || output.size() >= limit) return;
        for (int i = 0; i < array.length() && output.size() < limit; i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            String logo = firstAvailable(
                    item,
                    "tmdb_logo_url",
                    "logo_url",
                    "video_logo",
                    "movie_logo",
                    "show_logo",
                    "sport_logo",
                    "tv_logo",
                    "logo",
                    "logo_url"
            );
            if (!TextUtils.isEmpty(logo)) {
                output.add(logo);
            }
        }
    }

    /**
     * Reads at most the first 18 slider items. Banners and logos are collected even from items
     * with no id; only items with an id become detail targets, each key once.
     */
    private static void collectSliderData(
            JSONArray sliders,
            String defaultType,
            List<String> imageOutput,
            LinkedHashSet<String> logoOutput,
            List<SliderTarget> detailOutput
    ) {
        if (sliders == null || sliders.length() == 0) return;
        LinkedHashSet<String> seenTargets = new LinkedHashSet<>();
        // Fixed cap of 18 items, applied before any per-item skipping.
        int limit = Math.min(18, sliders.length());
        for (int i = 0; i < limit; i++) {
            JSONObject item = sliders.optJSONObject(i);
            if (item == null) continue;

            // Landscape slider images are tried before backdrops, then generic images and finally
            // posters.
            String banner = firstAvailable(
                    item,
                    "slider_image_android",
                    "slider_mobile_poster",
                    "slider_image_mobile",
                    "slider_image",
                    "slider_backdrop",
                    "slider_banner",
                    "slider_landscape",
                    "backdrop_path",
                    "video_banner_image",
                    "banner_image",
                    "video_image",
                    "movie_image",
                    "show_image",
                    "movie_poster",
                    "show_poster",
                    "video_poster",
                    "poster"
            );
            if (!TextUtils.isEmpty(banner)) {
                imageOutput.add(banner);
            }

            String logo = firstAvailable(
                    item,
                    "tmdb_logo_url",
                    "logo_url",
                    "video_logo",
                    "movie_logo",
                    "show_logo",
                    "sport_logo",
                    "tv_logo",
                    "logo",
                    "logo_url"
            );
            if (!TextUtils.isEmpty(logo)) {
                logoOutput.add(logo);
            }

            // Because firstAvailable returns numbers as text, a numeric video_id such as 7 gives
            // "7".
            String id = firstAvailable(item, "slider_post_id", "video_id", "post_id", "movie_id", "show_id", "sport_id", "tv_id");
            if (TextUtils.isEmpty(id)) continue;

            String type = resolveSliderType(item, defaultType);
            String key = buildSliderCacheKey(type, id);
            // Deduplicates by normalized key. Example: two items with id "7" and types "movie" and
            // "Movies" both give "Movie_7", so only the first becomes a target.
            if (TextUtils.isEmpty(key) || seenTargets.contains(key)) continue;
            seenTargets.add(key);
            detailOutput.add(new SliderTarget(type, id));
        }
    }

    /**
     * Hands logos to ImageLoader in insertion order, up to getSafePrefetchLimit(16) non-empty
     * entries; empty strings are skipped without using the count.
     */
    private static void prefetchLogos(LinkedHashSet<String> logos) {
        if (logos.isEmpty()) return;
        int count = 0;
        int limit = ImageLoader.getSafePrefetchLimit(16);
        for (String logo : logos) {
            if (TextUtils.isEmpty(logo)) continue;
            ImageLoader.prefetch(logo);
            count++;
            if (count >= limit) break;
        }
    }

    /**
     * Gathers page-section ids from the home, movies and shows submenus into one ordered set, so
     * an id listed in several menus is requested once; at most 24 requests are started.
     */
    private static void warmCatalogSections(MyApplication app) {
        LinkedHashSet<Integer> sectionIds = new LinkedHashSet<>();
        collectSectionIds(app.getCatalogSubmenuRaw("home"), sectionIds);
        collectSectionIds(app.getCatalogSubmenuRaw("movies"), sectionIds);
        collectSectionIds(app.getCatalogSubmenuRaw("shows"), sectionIds);
        if (sectionIds.isEmpty()) return;

        int warmed = 0;
        for (Integer sectionId : sectionIds) {
            // Non-positive ids are skipped before the counter advances, so they do not use any of
            // the 24 slots.
            if (sectionId == null || sectionId <= 0) continue;
            requestSectionCollectionWarmup(app, sectionId);
            warmed++;
            if (warmed >= MAX_COLLECTION_SECTION_WARMUP) break;
        }
    }

    /**
     * Adds ids of enabled menu entries whose type is "page_section", in menu order. Text that does
     * not start with "[" after trimming is read as an empty array; a parse error stops the loop,
     * but ids added earlier stay in the set.
     */
    private static void collectSectionIds(String rawMenuJson, LinkedHashSet<Integer> sectionIds) {
        if (TextUtils.isEmpty(rawMenuJson)) return;
        try {
            JSONArray arr = new JSONArray(rawMenuJson.trim().startsWith("[") ? rawMenuJson : "[]");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                if (obj == null) continue;
                // Entries without an "enabled" field count as enabled.
                if (!obj.optBoolean("enabled", true)) continue;
                // The first non-empty of type, action, filter_type or kind must equal
                // "page_section", ignoring case; entries with none of these are skipped.
                if (!"page_section".equalsIgnoreCase(firstAvailable(obj, "type", "action", "filter_type", "kind"))) continue;
                // The id may be under section_id, page_section_id or id; numbers are read through
                // their text form.
                int sectionId = parsePositiveInt(firstAvailable(obj, "section_id", "page_section_id", "id"));
                if (sectionId > 0) {
                    sectionIds.add(sectionId);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the value when it parses as a positive int, otherwise -1. Examples: " 7 " gives 7,
     * "0" gives -1, "abc" gives -1, and a value beyond int range gives -1 from the caught
     * exception.
     */
    private static int parsePositiveInt(String value) {
        if (TextUtils.isEmpty(value)) return -1;
        try {
            int parsed = Integer.parseInt(value.trim());
            return parsed > 0 ? parsed : -1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Fetches one section's content, caches the raw body under the id as text and prefetches
     * images and logos from its items and child sections. The in-flight entry is cleared on a null
     * body, after processing and on failure.
     */
    private static void requestSectionCollectionWarmup(MyApplication app, final int sectionId) {
        synchronized (CACHE_LOCK) {
            // Check and add are done under the lock, so a second call for the same id while the
            // first is running returns at once.
            if (COLLECTION_SECTION_IN_FLIGHT.contains(sectionId)) return;
            COLLECTION_SECTION_IN_FLIGHT.add(sectionId);
        }

        AsyncHttpClient client = HttpClientProvider.newClient();
        RequestParams params = new RequestParams();
        JsonObject jsonObject = (JsonObject) new Gson().toJsonTree(new API());
        // The id is sent as a JSON string, for example "15", not as a number.
        jsonObject.addProperty("id", String.valueOf(sectionId));
        jsonObject.addProperty("user_id", app.getIsLogin() ? app.getUserId_2() : "");
        params.put("data", API.toBase64(jsonObject.toString()));

        client.post(Constant.HOME_MORE_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                // Released here because this branch returns before the try whose finally does the
                // same.
                if (responseBody == null) {
                    synchronized (CACHE_LOCK) {
                        COLLECTION_SECTION_IN_FLIGHT.remove(sectionId);
                    }
                    return;
                }

                try {
                    String payload = new String(responseBody);
                    // Cached before parsing, so even a body that is not valid JSON is returned by
                    // getCachedSectionPayload for this id.
                    cacheSectionPayload(String.valueOf(sectionId), payload);
                    JSONObject root = parseRootObject(payload);
                    if (root == null) return;

                    JSONObject wrapper = resolveWrapperObject(root);
                    ArrayList<String> imageUrls = new ArrayList<>();
                    LinkedHashSet<String> logoUrls = new LinkedHashSet<>();

                    // Item content is looked up in the wrapper first, then in root when a wrapper
                    // object exists.
                    JSONArray content = firstAvailableArray(
                            wrapper,
                            "section_content",
                            "page_content",
                            "home_content",
                            "items",
                            "content",
                            "data",
                            "posts",
                            "post_list",
                            "videos",
                            "movies",
                            "movie",
                            "shows",
                            "show",
                            "series"
                    );
                    if ((content == null || content.length() == 0) && wrapper != root) {
                        content = firstAvailableArray(
                                root,
                                "section_content",
                                "page_content",
                                "home_content",
                                "items",
                                "content",
                                "data",
                                "posts",
                                "post_list",
                                "videos",
                                "movies",
                                "movie",
                                "shows",
                                "show",
                                "series"
                        );
                    }
                    // Images share the 120 budget with the child-section pass below; logos are
                    // capped at 24 distinct URLs.
                    collectImagesFromArray(content, imageUrls, MAX_SECTION_PREFETCH);
                    collectLogosFromArray(content, logoUrls, 24);

                    // Child sections use a shorter key list than the feeds, searched in the
                    // wrapper first and then in root.
                    JSONArray childSections = firstAvailableArray(
                            wrapper,
                            "sections",
                            "page_sections",
                            "custom_sections",
                            "home_sections",
                            "movie_sections",
                            "shows_sections"
                    );
                    if ((childSections == null || childSections.length() == 0) && wrapper != root) {
                        childSections = firstAvailableArray(
                                root,
                                "sections",
                                "page_sections",
                                "custom_sections",
                                "home_sections",
                                "movie_sections",
                                "shows_sections"
                        );
                    }
                    collectImagesFromSections(childSections, imageUrls, MAX_SECTION_PREFETCH);
                    collectLogosFromSections(childSections, logoUrls, 24);

                    // The final count is also passed through getSafePrefetchLimit, so fewer than
                    // collected may be prefetched.
                    ImageLoader.prefetchAll(imageUrls, ImageLoader.getSafePrefetchLimit(MAX_SECTION_PREFETCH));
                    prefetchLogos(logoUrls);
                } finally {
                    synchronized (CACHE_LOCK) {
                        COLLECTION_SECTION_IN_FLIGHT.remove(sectionId);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                // Failure only frees the id; a later call may request it again.
                synchronized (CACHE_LOCK) {
                    COLLECTION_SECTION_IN_FLIGHT.remove(sectionId);
                }
            }
        });
    }

    /**
     * The item's own slider_type, video_type or post_type wins over the feed default; either way
     * the result is one of four labels.
     */
    private static String resolveSliderType(JSONObject item, String fallbackType) {
        String itemType = firstAvailable(item, "slider_type", "video_type", "post_type");
        if (TextUtils.isEmpty(itemType)) return normalizeType(fallbackType);
        return normalizeType(itemType);
    }

    /**
     * Maps free text to one of "Shows", "Sports", "LiveTV" or "Movie" by substring, checked in
     * this order. Examples: "live_sports" gives "Sports" because sport is tested before live;
     * "tv_series" gives "Shows"; null or "film" gives "Movie".
     */
    private static String normalizeType(String type) {
        if (type == null) return "Movie";
        // toLowerCase without a locale uses the device default locale.
        String normalized = type.trim().toLowerCase();
        if (normalized.contains("show") || normalized.contains("series")) return "Shows";
        if (normalized.contains("sport")) return "Sports";
        if (normalized.contains("tv") || normalized.contains("live")) return "LiveTV";
        return "Movie";
    }

    private static boolean looksLikeHomePayload(JSONObject root) {
        // Presence is enough: a key with an empty array or a JSON null still counts.
        return root.has("home_sections")
                || root.has("home_page_sections")
                || root.has("page_sections")
                || root.has("custom_sections")
                || root.has("slider")
                || root.has("recently_watched")
                || root.has("VIDEO_STREAMING_APP");
    }

    /**
     * Returns the trimmed text of the first key with a usable value, or "". Numbers and booleans
     * come back as their text form, and a value equal to "null" ignoring case is treated as
     * missing, so JSON null values are skipped.
     */
    private static String firstAvailable(JSONObject object, String... names) {
        if (object == null) return "";
        for (String name : names) {
            String value = object.optString(name, "").trim();
            if (!TextUtils.isEmpty(value) && !"null".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Holds one pending detail request; the constructor normalizes the type and trims the id, so
     * buildSliderCacheKey yields the same key as when it was deduplicated.
     */
    private static final class SliderTarget {
        final String type;
        final String id;

        SliderTarget(String type, String id) {
            this.type = normalizeType(type);
            this.id = id == null ? "" : id.trim();
        }
    }
}
