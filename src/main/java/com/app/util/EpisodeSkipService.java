/*
 * Looks up intro and recap skip segments for a TV episode, keyed by an IMDb id. When no valid id
 * is given, it first resolves one from the title through a title search endpoint and then the
 * TVmaze single-show search, caching each title-to-id outcome. With an id, it sends two segment
 * requests in parallel and parses each JSON reply into validated segments. A SegmentCollector
 * waits for both replies, merges them by confidence, calls back, and caches the merge unless
 * either request failed. Both caches are static, shared by every instance, bounded, kept in access
 * order, and guarded by synchronizing on the map itself.
 */
package com.app.util;

import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.text.Normalizer;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EpisodeSkipService {
    /**
     * Receives one merged result; its intro and recap may each be null when no usable segment was
     * found or a lookup failed.
     */
    public interface Callback {
        void onLoaded(EpisodeSkipData data);
    }

    private static final String INTRO_DB_SEGMENTS_URL = "https://api.introdb.app/segments";
    private static final String SKIP_DB_SEGMENTS_URL = "https://api.skipdb.tv/api/segments";
    private static final String SKIP_DB_TITLE_SEARCH_URL = "https://skipdb.tv/api/titles/search";
    private static final String TVMAZE_TITLE_SEARCH_URL = "https://api.tvmaze.com/singlesearch/shows";
    private static final int MAX_CACHE_ENTRIES = 96;
    /**
     * Segments shorter than MIN or longer than MAX are dropped in parseSegment; MIN is also the
     * tolerance by which a segment end may overrun a known episode duration.
     */
    private static final long MAX_SEGMENT_LENGTH_MS = 10 * 60 * 1000L;
    private static final long MIN_SEGMENT_LENGTH_MS = 2L * 1000L;

    /**
     * Access order is on, so a get counts as use and the least recently used entry is evicted when
     * the 97th is inserted; a get changes the order, so reads also need the lock.
     */
    private static final LinkedHashMap<String, EpisodeSkipData> CACHE =
            new LinkedHashMap<String, EpisodeSkipData>(MAX_CACHE_ENTRIES, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, EpisodeSkipData> eldest) {
                    return size() > MAX_CACHE_ENTRIES;
                }
            };
    /**
     * Maps a normalized title to an IMDb id; an empty-string value records a failed lookup, so
     * later loads for that title skip the network.
     */
    private static final LinkedHashMap<String, String> TITLE_ID_CACHE =
            new LinkedHashMap<String, String>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > 64;
                }
            };

    /**
     * Each lookup stage has its own client so cancel() can abort all of them; the caches outlive
     * instances.
     */
    private final AsyncHttpClient introDbClient;
    private final AsyncHttpClient skipDbClient;
    private final AsyncHttpClient titleSearchClient;
    private final AsyncHttpClient tvMazeClient;

    public EpisodeSkipService() {
        introDbClient = createClient();
        skipDbClient = createClient();
        titleSearchClient = createClient();
        tvMazeClient = createClient();
    }

    /**
     * Returns without calling back when callback is null or season or episode is below 1;
     * otherwise it prefers a valid id, then a cached title result, then network resolution.
     */
    public void load(String imdbId, String title, final int season, final int episode, final long durationMs, final Callback callback) {
        if (callback == null || season < 1 || episode < 1) {
            return;
        }

        // A malformed id such as "tt123" or "0123456" normalizes to "" and falls through to the
        // title path.
        String normalizedImdb = normalizeImdbId(imdbId);
        if (!TextUtils.isEmpty(normalizedImdb)) {
            requestSegments(normalizedImdb, season, episode, durationMs, callback);
            return;
        }

        // Only a null or empty title stops here; a whitespace-only title goes on to the lookups.
        if (TextUtils.isEmpty(safe(title))) {
            callback.onLoaded(new EpisodeSkipData(null, null));
            return;
        }
        final String normalizedTitle = normalizeTitle(title);
        synchronized (TITLE_ID_CACHE) {
            // containsKey separates a cached miss, stored as "", from a title never looked up.
            if (TITLE_ID_CACHE.containsKey(normalizedTitle)) {
                String cachedImdbId = TITLE_ID_CACHE.get(normalizedTitle);
                if (TextUtils.isEmpty(cachedImdbId)) {
                    callback.onLoaded(new EpisodeSkipData(null, null));
                } else {
                    requestSegments(cachedImdbId, season, episode, durationMs, callback);
                }
                return;
            }
        }

        resolveImdbIdByTitle(title, season, episode, durationMs, callback);
    }

    /**
     * Passing true asks the library to interrupt requests already running; cached entries are left
     * as they are.
     */
    public void cancel() {
        introDbClient.cancelAllRequests(true);
        skipDbClient.cancelAllRequests(true);
        titleSearchClient.cancelAllRequests(true);
        tvMazeClient.cancelAllRequests(true);
    }

    private void requestSegments(String imdbId,
                                 int season,
                                 int episode,
                                 long durationMs,
                                 final Callback callback) {
        // Duration is part of the key because parseSegment filters segments against it, so the
        // same episode at another length may give a different result.
        final String cacheKey = buildCacheKey(imdbId, season, episode, durationMs);
        EpisodeSkipData cached;
        synchronized (CACHE) {
            cached = CACHE.get(cacheKey);
        }
        if (cached != null) {
            callback.onLoaded(cached);
            return;
        }

        // One collector per request pair; both handlers below report into it and it calls back
        // only after both have.
        final SegmentCollector collector = new SegmentCollector(cacheKey, callback);

        RequestParams introParams = baseParams(imdbId, season, episode);
        introDbClient.get(INTRO_DB_SEGMENTS_URL, introParams, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The segments from this endpoint are never filtered on the "match" field.
                collector.completeIntro(parseResponse(responseString, durationMs, false));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Marking the pair failed keeps the merge out of the cache so a later load
                // retries; the empty data still fills the slot so the callback fires.
                collector.failed = true;
                collector.completeIntro(new EpisodeSkipData(null, null));
            }
        });

        RequestParams skipParams = baseParams(imdbId, season, episode);
        if (durationMs > 0) {
            // For example, 1,425,500 ms is sent as "1425.500"; Locale.US keeps the decimal
            // separator a dot.
            skipParams.put("duration", String.format(Locale.US, "%.3f", durationMs / 1000d));
        }
        skipParams.put("adjust", "conservative");
        skipDbClient.get(SKIP_DB_SEGMENTS_URL, skipParams, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                collector.completeSkip(parseResponse(responseString, durationMs, true));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                collector.failed = true;
                collector.completeSkip(new EpisodeSkipData(null, null));
            }
        });
    }

    /**
     * First resolution stage: a hit is cached and used, while an empty result or a network failure
     * falls through to the TVmaze stage without caching anything.
     */
    private void resolveImdbIdByTitle(final String title,
                                      final int season,
                                      final int episode,
                                      final long durationMs,
                                      final Callback callback) {
        RequestParams params = new RequestParams();
        params.put("q", title.trim());
        titleSearchClient.get(SKIP_DB_TITLE_SEARCH_URL, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                String imdbId = findBestImdbId(responseString, title);
                if (TextUtils.isEmpty(imdbId)) {
                    resolveImdbIdWithTvMaze(title, season, episode, durationMs, callback);
                    return;
                }
                cacheTitleImdbId(title, imdbId);
                requestSegments(imdbId, season, episode, durationMs, callback);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                resolveImdbIdWithTvMaze(title, season, episode, durationMs, callback);
            }
        });
    }

    private void resolveImdbIdWithTvMaze(final String title,
                                         final int season,
                                         final int episode,
                                         final long durationMs,
                                         final Callback callback) {
        // Checks the cache again because another load for the same title may have stored a result
        // since load() first looked.
        final String normalizedTitle = normalizeTitle(title);
        synchronized (TITLE_ID_CACHE) {
            if (TITLE_ID_CACHE.containsKey(normalizedTitle)) {
                String cachedImdbId = TITLE_ID_CACHE.get(normalizedTitle);
                if (!TextUtils.isEmpty(cachedImdbId)) {
                    requestSegments(cachedImdbId, season, episode, durationMs, callback);
                } else {
                    callback.onLoaded(new EpisodeSkipData(null, null));
                }
                return;
            }
        }
        RequestParams tvMazeParams = new RequestParams();
        tvMazeParams.put("q", title.trim());
        tvMazeClient.get(TVMAZE_TITLE_SEARCH_URL, tvMazeParams, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                String resolvedImdbId = findTvMazeImdbId(responseString, title);
                // Caches an empty result too, so a title with no match is not searched again while
                // its entry stays in the cache.
                cacheTitleImdbId(title, resolvedImdbId);
                if (TextUtils.isEmpty(resolvedImdbId)) {
                    callback.onLoaded(new EpisodeSkipData(null, null));
                } else {
                    requestSegments(resolvedImdbId, season, episode, durationMs, callback);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A network failure is also cached as a miss, which blocks retries for this title
                // until eviction.
                cacheTitleImdbId(title, "");
                callback.onLoaded(new EpisodeSkipData(null, null));
            }
        });
    }

    private RequestParams baseParams(String imdbId, int season, int episode) {
        RequestParams params = new RequestParams();
        params.put("imdb_id", imdbId);
        params.put("season", String.valueOf(season));
        params.put("episode", String.valueOf(episode));
        return params;
    }

    /**
     * Malformed JSON or any parsing exception yields empty data instead of propagating.
     */
    private EpisodeSkipData parseResponse(String body, long durationMs, boolean ignoreOutOfRangeSegments) {
        if (TextUtils.isEmpty(body)) {
            return new EpisodeSkipData(null, null);
        }
        try {
            JSONObject root = new JSONObject(body);
            JSONObject nestedSegments = root.optJSONObject("segments");
            EpisodeSkipData.Segment intro = parseSegment(
                    resolveSegmentValue(root, nestedSegments, "intro"),
                    durationMs,
                    ignoreOutOfRangeSegments);
            EpisodeSkipData.Segment recap = parseSegment(
                    resolveSegmentValue(root, nestedSegments, "recap"),
                    durationMs,
                    ignoreOutOfRangeSegments);
            return new EpisodeSkipData(intro, recap);
        } catch (Exception ignored) {
            return new EpisodeSkipData(null, null);
        }
    }

    /**
     * A top-level key wins; when it is absent or JSON null, the nested "segments" object is read,
     * so {"intro":null,"segments":{"intro":{...}}} uses the nested value.
     */
    private Object resolveSegmentValue(JSONObject root, JSONObject segments, String key) {
        Object direct = root.opt(key);
        if (direct == null || direct == JSONObject.NULL) {
            return segments == null ? null : segments.opt(key);
        }
        return direct;
    }

    private EpisodeSkipData.Segment parseSegment(Object raw,
                                                 long durationMs,
                                                 boolean ignoreOutOfRangeSegments) {
        if (!(raw instanceof JSONObject)) {
            return null;
        }
        JSONObject object = (JSONObject) raw;
        // Only the segments from the second endpoint are filtered here, on a "match" value of
        // out-of-range in any letter case.
        if (ignoreOutOfRangeSegments
                && "out-of-range".equalsIgnoreCase(object.optString("match", ""))) {
            return null;
        }
        long startMs = readTimestampMs(object, "start_ms", "start_sec", "start");
        long endMs = readTimestampMs(object, "end_ms", "end_sec", "end");
        // readTimestampMs returns -1 when no key is usable, so a missing start or end rejects the
        // segment here.
        if (startMs < 0 || endMs <= startMs) {
            return null;
        }
        long segmentLengthMs = endMs - startMs;
        if (segmentLengthMs < MIN_SEGMENT_LENGTH_MS
                || segmentLengthMs > MAX_SEGMENT_LENGTH_MS) {
            return null;
        }
        // With durationMs 1,400,000, an end of 1,401,500 passes (limit 1,402,000), an end of
        // 1,403,000 fails, and a start of 1,400,000 fails.
        if (durationMs > 0
                && (startMs >= durationMs
                || endMs > durationMs + MIN_SEGMENT_LENGTH_MS)) {
            return null;
        }
        // A missing confidence counts as 0, which loses to any positive confidence from the other
        // source in chooseBetter.
        double confidence = object.optDouble("confidence", 0d);
        return new EpisodeSkipData.Segment(startMs, endMs, confidence);
    }

    /**
     * Tries the millisecond key, then the seconds key, then the generic key, and returns -1 when
     * none is usable; both non-millisecond keys are read as seconds.
     */
    private long readTimestampMs(JSONObject object, String millisKey, String secondsKey, String genericKey) {
        Object millis = object.opt(millisKey);
        if (isUsable(millis)) {
            return parseTimestamp(millis, true);
        }
        Object seconds = object.opt(secondsKey);
        if (isUsable(seconds)) {
            return parseTimestamp(seconds, false);
        }
        Object generic = object.opt(genericKey);
        return isUsable(generic) ? parseTimestamp(generic, false) : -1L;
    }

    private long parseTimestamp(Object value, boolean explicitMillis) {
        if (value instanceof Number) {
            double raw = ((Number) value).doubleValue();
            // A plain number above 10000 under a seconds or generic key is taken as milliseconds
            // already, so 12500 gives 12,500 ms while 95.5 gives 95,500 ms.
            if (!explicitMillis && raw > 10000d) {
                return Math.max(0L, Math.round(raw));
            }
            double ms = explicitMillis ? raw : raw * 1000d;
            return Math.max(0L, Math.round(ms));
        }
        String text = String.valueOf(value).trim();
        // Clock strings are always read as seconds, even under a millisecond key: "1:02:03.5"
        // folds as (1·60+2)·60+3.5 = 3723.5 s, giving 3,723,500 ms.
        if (text.contains(":")) {
            String[] parts = text.split(":");
            try {
                double seconds = 0d;
                for (String part : parts) {
                    seconds = seconds * 60d + Double.parseDouble(part.trim());
                }
                return Math.max(0L, Math.round(seconds * 1000d));
            } catch (Exception ignored) {
                return -1L;
            }
        }
        // Numeric strings skip the 10000 rule above, so "12500" under a seconds key becomes
        // 12,500,000 ms.
        try {
            double numeric = Double.parseDouble(text);
            double ms = explicitMillis ? numeric : numeric * 1000d;
            return Math.max(0L, Math.round(ms));
        } catch (Exception ignored) {
            return -1L;
        }
    }

    /**
     * Null, JSON null and blank text count as unusable, so the next key is tried.
     */
    private boolean isUsable(Object value) {
        return value != null
                && value != JSONObject.NULL
                && !"".equals(String.valueOf(value).trim());
    }

    /**
     * Scores each item that has a valid id: +10 for a series-like type and +20 for an exact
     * normalized title match. Because the comparison is strict, the first item with the top score
     * wins, and "results" is scanned before "local". Since bestScore starts at Integer.MIN_VALUE,
     * an item scoring 0 is still chosen when nothing scores higher.
     */
    private String findBestImdbId(String body, String title) {
        if (TextUtils.isEmpty(body)) {
            return "";
        }
        try {
            JSONObject root = new JSONObject(body);
            String normalizedTitle = normalizeTitle(title);
            String bestImdbId = "";
            int bestScore = Integer.MIN_VALUE;
            String[] arrays = new String[]{"results", "local"};
            for (String arrayName : arrays) {
                JSONArray items = root.optJSONArray(arrayName);
                if (items == null) {
                    continue;
                }
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    String imdbId = normalizeImdbId(firstValue(item, "imdb_id", "imdbId", "imdb"));
                    if (TextUtils.isEmpty(imdbId)) {
                        continue;
                    }
                    String mediaType = firstValue(item, "media_type", "mediaType", "type", "kind");
                    String itemTitle = firstValue(item, "name", "title", "original_name");
                    int score = 0;
                    if (isSeriesType(mediaType)) {
                        score += 10;
                    }
                    if (normalizedTitle.equals(normalizeTitle(itemTitle))) {
                        score += 20;
                    }
                    if (score > bestScore) {
                        bestScore = score;
                        bestImdbId = imdbId;
                    }
                }
            }
            return bestImdbId;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * These are substring tests, so values such as "tvSeries" or "tv_show" count, and so does any
     * value containing "tv".
     */
    private boolean isSeriesType(String mediaType) {
        String normalizedType = safe(mediaType).toLowerCase(Locale.US);
        return normalizedType.contains("series")
                || normalizedType.contains("tv")
                || normalizedType.contains("show");
    }

    /**
     * optString renders non-string values as text; empty values and a literal "null" are skipped
     * so the next key is tried.
     */
    private String firstValue(JSONObject object, String... keys) {
        for (String key : keys) {
            String value = object.optString(key, "").trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Accepts only "tt" followed by exactly 7 or 8 digits after trimming, and returns ""
     * otherwise.
     */
    private String normalizeImdbId(String value) {
        String trimmed = safe(value).trim();
        return trimmed.matches("tt\\d{7,8}") ? trimmed : "";
    }

    /**
     * Reads the single show object in the reply; an id is returned only when the show name shares
     * a token with the requested title and externals.imdb is a valid id.
     */
    private String findTvMazeImdbId(String body, String title) {
        if (TextUtils.isEmpty(body)) {
            return "";
        }
        try {
            JSONObject root = new JSONObject(body);
            String showName = firstValue(root, "name", "title");
            if (TextUtils.isEmpty(showName) || !hasTitleOverlap(title, showName)) {
                return "";
            }
            JSONObject externals = root.optJSONObject("externals");
            if (externals == null) {
                return "";
            }
            return normalizeImdbId(firstValue(externals, "imdb"));
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Any requested token of 3 or more characters that occurs as a substring of the candidate is
     * enough, so "the office" and "The Office (US)" overlap on "the".
     */
    private boolean hasTitleOverlap(String requestedTitle, String candidateTitle) {
        String requested = normalizeTitle(requestedTitle);
        String candidate = normalizeTitle(candidateTitle);
        for (String token : requested.split(" ")) {
            if (token.length() >= 3 && candidate.contains(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A title that normalizes to "", such as punctuation only, is never cached.
     */
    private void cacheTitleImdbId(String title, String imdbId) {
        String key = normalizeTitle(title);
        if (key.isEmpty()) {
            return;
        }
        synchronized (TITLE_ID_CACHE) {
            TITLE_ID_CACHE.put(key, safe(imdbId));
        }
    }

    /**
     * For example, tt0123456, season 2, episode 5 and 1,425,600 ms give "tt0123456:2:5:1426"; an
     * unknown duration is stored as 0.
     */
    private String buildCacheKey(String imdbId, int season, int episode, long durationMs) {
        long roundedDurationSeconds = durationMs > 0 ? Math.round(durationMs / 1000d) : 0L;
        return imdbId + ":" + season + ":" + episode + ":" + roundedDurationSeconds;
    }

    /**
     * NFD splits accented letters into base letter plus mark and the marks are removed, so "Café
     * Noir!" becomes "cafe noir"; titles written wholly in other scripts reduce to "".
     */
    private String normalizeTitle(String title) {
        String normalized = Normalizer.normalize(safe(title), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.US);
        return normalized.replaceAll("[^a-z0-9]+", " ").trim();
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Retries are off, so each failure reaches onFailure once and the title lookups fall through
     * straight away.
     */
    private AsyncHttpClient createClient() {
        AsyncHttpClient client = HttpClientProvider.newClient();
        client.setTimeout(5000);
        client.setConnectTimeout(3000);
        client.setResponseTimeout(5000);
        client.setMaxRetriesAndTimeout(0, 0);
        return client;
    }

    /**
     * Picks the non-null segment when only one exists; the secondary wins only with strictly
     * higher confidence, so a tie keeps the primary from the first endpoint.
     */
    private EpisodeSkipData.Segment chooseBetter(EpisodeSkipData.Segment primary,
                                                 EpisodeSkipData.Segment secondary) {
        if (primary == null) {
            return secondary;
        }
        if (secondary == null) {
            return primary;
        }
        return secondary.getConfidence() > primary.getConfidence() ? secondary : primary;
    }

    /**
     * Holds the two replies for one request pair; its synchronized methods serialize the two
     * handlers, so only one of them can see both slots filled.
     */
    private final class SegmentCollector {
        private final String cacheKey;
        private final Callback callback;
        private EpisodeSkipData introData;
        private EpisodeSkipData skipData;
        private volatile boolean failed;

        private SegmentCollector(String cacheKey, Callback callback) {
            this.cacheKey = cacheKey;
            this.callback = callback;
        }

        /**
         * The first reply for a slot is kept and later ones are ignored, so the merge runs only
         * once.
         */
        private synchronized void completeIntro(EpisodeSkipData data) {
            if (introData != null) {
                return;
            }
            introData = data;
            finishIfReady();
        }

        private synchronized void completeSkip(EpisodeSkipData data) {
            if (skipData != null) {
                return;
            }
            skipData = data;
            finishIfReady();
        }

        /**
         * Runs under the collector's monitor since both callers are synchronized; the recap and
         * intro slots are merged separately, each by confidence.
         */
        private void finishIfReady() {
            if (introData == null || skipData == null) {
                return;
            }
            EpisodeSkipData merged = new EpisodeSkipData(
                    chooseBetter(introData.getIntro(), skipData.getIntro()),
                    chooseBetter(introData.getRecap(), skipData.getRecap()));
            if (!failed) {
                synchronized (CACHE) {
                    CACHE.put(cacheKey, merged);
                }
            }
            callback.onLoaded(merged);
        }
    }
}
