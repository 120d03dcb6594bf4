/*
 * Turns TV guide data into program snapshots. It can return one current program, with the title of
 * the next one, or a whole schedule sorted by start time. Input can be a channel JSON object or an
 * HTTP response body, and a body is tried as a JSON object, then a JSON array, then XMLTV. Channel
 * JSON is read in stages: flat fields on the channel, then a nested current-program object, then
 * an array of program items filtered by the preferred channel ids. Time strings become epoch
 * milliseconds in parseTimeMillis, and pickCurrentProgram chooses the entry covering nowMs.
 * Fetched schedules are cached per URL and ids for two minutes, and deep copies keep callers from
 * touching cached snapshots.
 */
package com.app.util;

import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LiveEpgService {

    /**
     * Two minutes. fetchScheduleFromSource compares this against System.currentTimeMillis minus
     * the entry's cachedAt, not against the caller's nowMs.
     */
    private static final long SCHEDULE_CACHE_TTL_MS = 120000L;

    /**
     * One program as parsed. Strings default to empty and times to 0, and the code treats a time
     * of 0 or less as unknown. Times are epoch milliseconds.
     */
    public static class ProgramSnapshot {
        public String title = "";
        public String nextTitle = "";
        public String contentRating = "";
        public long startMs = 0L;
        public long endMs = 0L;

        /**
         * Field-by-field copy of strings and primitives, so the copy shares nothing that can
         * change. cloneSchedule relies on this, because pickCurrentProgram writes nextTitle into
         * the snapshot it selects.
         */
        public ProgramSnapshot copy() {
            ProgramSnapshot snapshot = new ProgramSnapshot();
            snapshot.title = title;
            snapshot.nextTitle = nextTitle;
            snapshot.contentRating = contentRating;
            snapshot.startMs = startMs;
            snapshot.endMs = endMs;
            return snapshot;
        }
    }

    /**
     * onFailure carries no reason: a bad URL, an HTTP error, an empty body and a parse that finds
     * nothing all arrive here the same way.
     */
    public interface EpgCallback {
        void onSuccess(ProgramSnapshot snapshot);
        void onFailure();
    }

    /**
     * Holds a parsed schedule and the wall-clock time in milliseconds at which it was stored.
     */
    private static class ScheduleCacheEntry {
        final ArrayList<ProgramSnapshot> schedule;
        final long cachedAt;

        ScheduleCacheEntry(ArrayList<ProgramSnapshot> schedule, long cachedAt) {
            this.schedule = schedule;
            this.cachedAt = cachedAt;
        }
    }

    /**
     * currentProgram is picked from a separate copy of the schedule, so the nextTitle written into
     * it does not appear in the list passed alongside.
     */
    public interface ScheduleCallback {
        void onSuccess(ArrayList<ProgramSnapshot> schedule, ProgramSnapshot currentProgram);
        void onFailure();
    }

    /**
     * Keyed by buildCacheKey. Entries are replaced on refetch but never removed, and an entry
     * older than the TTL is ignored rather than deleted.
     */
    private final Map<String, ScheduleCacheEntry> scheduleCache = new HashMap<>();

    /**
     * No preferred ids, so every item in a schedule array passes matchesChannel.
     */
    public ProgramSnapshot parseFromChannelJson(JSONObject channelJson, long nowMs) {
        return parseFromChannelJson(channelJson, nowMs, null, null);
    }

    /**
     * The first stage that yields a snapshot wins. parseFromDirectFields includes the key "title",
     * so a channel object such as {"title":"News"} returns a snapshot with both times at 0 before
     * any nested EPG object or array is looked at.
     */
    public ProgramSnapshot parseFromChannelJson(JSONObject channelJson,
                                                long nowMs,
                                                String preferredChannelId,
                                                String preferredXmltvChannelId) {
        if (channelJson == null) {
            return null;
        }

        ProgramSnapshot directSnapshot = parseFromDirectFields(channelJson);
        if (directSnapshot != null) {
            return directSnapshot;
        }

        // Keys are tried in this order, and only non-empty objects count. "epg" is checked here as
        // an object and again below as an array, so either shape works.
        JSONObject currentObject = firstAvailableObject(
                channelJson,
                "epg",
                "epg_data",
                "epg_now",
                "current_program",
                "currentProgram",
                "program",
                "now"
        );
        // parseProgramObject may already have set nextTitle from the object's own fields; a
        // sibling next-program object only overrides it when it has a non-empty title.
        if (currentObject != null) {
            ProgramSnapshot snapshot = parseProgramObject(currentObject);
            if (snapshot != null) {
                JSONObject nextObject = firstAvailableObject(
                        channelJson,
                        "epg_next",
                        "next_program",
                        "nextProgram",
                        "program_next"
                );
                if (nextObject != null) {
                    String nextTitle = firstAvailableValue(nextObject, "title", "program_title", "name");
                    if (!TextUtils.isEmpty(nextTitle)) {
                        snapshot.nextTitle = nextTitle;
                    }
                }
                return snapshot;
            }
        }

        // If no key holds a non-empty array, schedule is null; parseSchedule then returns an empty
        // list and pickCurrentProgram returns null.
        JSONArray schedule = firstAvailableArray(channelJson,
                "epg_list",
                "epg",
                "epg_programs",
                "epg_schedule",
                "epg_items",
                "programs",
                "schedule",
                "items",
                "events",
                "data");
        ArrayList<ProgramSnapshot> parsedSchedule = parseSchedule(schedule, preferredChannelId, preferredXmltvChannelId);
        return pickCurrentProgram(parsedSchedule, nowMs);
    }

    public void fetchFromSource(String rawUrl, long nowMs, EpgCallback callback) {
        fetchFromSource(rawUrl, nowMs, null, null, callback);
    }

    public void fetchFromSource(String rawUrl,
                                long nowMs,
                                String preferredChannelId,
                                String preferredXmltvChannelId,
                                EpgCallback callback) {
        if (TextUtils.isEmpty(rawUrl)) {
            callback.onFailure();
            return;
        }

        final String url = rawUrl.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            callback.onFailure();
            return;
        }

        HttpClientProvider.newClient().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody == null || responseBody.length == 0) {
                    callback.onFailure();
                    return;
                }
                try {
                    // Decodes the bytes with the platform default charset.
                    String body = new String(responseBody);
                    ProgramSnapshot snapshot;
                    snapshot = parseFromResponseBody(body, nowMs, preferredChannelId, preferredXmltvChannelId);
                    if (snapshot == null) {
                        callback.onFailure();
                        return;
                    }
                    callback.onSuccess(snapshot);
                } catch (Exception exception) {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                callback.onFailure();
            }
        });
    }

    /**
     * Reads only the schedule-array stage, without direct fields or a single program object. It
     * returns a deep copy, and an empty list rather than null when the JSON or array is missing.
     */
    public ArrayList<ProgramSnapshot> extractScheduleFromChannelJson(JSONObject channelJson,
                                                                     String preferredChannelId,
                                                                     String preferredXmltvChannelId) {
        if (channelJson == null) {
            return new ArrayList<>();
        }

        JSONArray schedule = firstAvailableArray(channelJson,
                "epg_list",
                "epg",
                "epg_programs",
                "epg_schedule",
                "epg_items",
                "programs",
                "schedule",
                "items",
                "events",
                "data");
        ArrayList<ProgramSnapshot> parsedSchedule = parseSchedule(schedule, preferredChannelId, preferredXmltvChannelId);
        return cloneSchedule(parsedSchedule);
    }

    public void fetchScheduleFromSource(String rawUrl,
                                        long nowMs,
                                        String preferredChannelId,
                                        String preferredXmltvChannelId,
                                        ScheduleCallback callback) {
        fetchScheduleFromSource(rawUrl, nowMs, preferredChannelId, preferredXmltvChannelId, false, callback);
    }

    /**
     * forceRefresh skips only the cache read: a successful fetch still stores its result.
     */
    public void fetchScheduleFromSource(String rawUrl,
                                        long nowMs,
                                        String preferredChannelId,
                                        String preferredXmltvChannelId,
                                        boolean forceRefresh,
                                        ScheduleCallback callback) {
        if (TextUtils.isEmpty(rawUrl)) {
            callback.onFailure();
            return;
        }

        final String url = rawUrl.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            callback.onFailure();
            return;
        }

        final String cacheKey = buildCacheKey(url, preferredChannelId, preferredXmltvChannelId);
        ScheduleCacheEntry cacheEntry = scheduleCache.get(cacheKey);
        // nowMs plays no part in freshness. For example, an entry stored 119999 ms ago is served
        // from cache, while one stored 120001 ms ago triggers a new request.
        if (!forceRefresh
                && cacheEntry != null
                && System.currentTimeMillis() - cacheEntry.cachedAt <= SCHEDULE_CACHE_TTL_MS) {
            // Two clones: one goes to the caller as the schedule, and the other is mutated by
            // pickCurrentProgram. Neither shares snapshots with the cache.
            ArrayList<ProgramSnapshot> cachedCopy = cloneSchedule(cacheEntry.schedule);
            callback.onSuccess(cachedCopy, pickCurrentProgram(cloneSchedule(cachedCopy), nowMs));
            return;
        }

        HttpClientProvider.newClient().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody == null || responseBody.length == 0) {
                    callback.onFailure();
                    return;
                }

                try {
                    String body = new String(responseBody);
                    ArrayList<ProgramSnapshot> schedule;
                    schedule = parseScheduleFromResponseBody(body, preferredChannelId, preferredXmltvChannelId);
                    // An empty schedule is reported as failure and not cached, so the next call
                    // requests the URL again.
                    if (schedule.isEmpty()) {
                        callback.onFailure();
                        return;
                    }
                    // A clone is cached, so later changes the caller makes to the returned list or
                    // its snapshots do not reach the cache.
                    scheduleCache.put(cacheKey, new ScheduleCacheEntry(cloneSchedule(schedule), System.currentTimeMillis()));
                    callback.onSuccess(schedule, pickCurrentProgram(cloneSchedule(schedule), nowMs));
                } catch (Exception exception) {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                callback.onFailure();
            }
        });
    }

    /**
     * The format cascade is driven by exceptions. A body that is not a JSON object throws here and
     * falls to the array attempt, then to XML. A JSON object that parses but holds no program
     * returns null without reaching XML.
     */
    private ProgramSnapshot parseFromResponseBody(String body, long nowMs, String preferredChannelId, String preferredXmltvChannelId) {
        try {
            JSONObject root = new JSONObject(body);
            ProgramSnapshot snapshot = parseFromChannelJson(root, nowMs, preferredChannelId, preferredXmltvChannelId);
            if (snapshot != null) {
                return snapshot;
            }

            // Responses may wrap the channel data one level down under this key, so the same
            // channel parsing is repeated on that object.
            JSONObject appObject = root.optJSONObject("VIDEO_STREAMING_APP");
            if (appObject != null) {
                ProgramSnapshot appSnapshot = parseFromChannelJson(appObject, nowMs, preferredChannelId, preferredXmltvChannelId);
                if (appSnapshot != null) {
                    return appSnapshot;
                }
            }

            // This key list is in a different order from the channel pass. When a root holds
            // several schedule arrays, this pass can pick a different one.
            JSONArray schedule = firstAvailableArray(root, "epg_programs", "programs", "schedule", "epg", "items", "data");
            ArrayList<ProgramSnapshot> parsedSchedule = parseSchedule(schedule, preferredChannelId, preferredXmltvChannelId);
            return pickCurrentProgram(parsedSchedule, nowMs);
        } catch (Exception ignore) {
            try {
                JSONArray rootArray = new JSONArray(body);
                ArrayList<ProgramSnapshot> parsedSchedule = parseSchedule(rootArray, preferredChannelId, preferredXmltvChannelId);
                return pickCurrentProgram(parsedSchedule, nowMs);
            } catch (Exception ignoredArray) {
                // pickCurrentProgramFromXml returns null for bodies that do not start with "<", so
                // plain text ends here as a failure.
                return pickCurrentProgramFromXml(body, nowMs, preferredChannelId, preferredXmltvChannelId);
            }
        }
    }

    /**
     * Same cascade as parseFromResponseBody, but it returns a list and never null. Every path
     * hands back a fresh list: the JSON paths build their lists through cloneSchedule, and the XML
     * path through parseXmlTvSchedule.
     */
    private ArrayList<ProgramSnapshot> parseScheduleFromResponseBody(String body,
                                                                     String preferredChannelId,
                                                                     String preferredXmltvChannelId) {
        try {
            JSONObject root = new JSONObject(body);
            ArrayList<ProgramSnapshot> channelSchedule = extractScheduleFromChannelJson(root, preferredChannelId, preferredXmltvChannelId);
            if (!channelSchedule.isEmpty()) {
                return channelSchedule;
            }

            JSONObject appObject = root.optJSONObject("VIDEO_STREAMING_APP");
            if (appObject != null) {
                ArrayList<ProgramSnapshot> appSchedule = extractScheduleFromChannelJson(appObject, preferredChannelId, preferredXmltvChannelId);
                if (!appSchedule.isEmpty()) {
                    return appSchedule;
                }
            }

            JSONArray schedule = firstAvailableArray(root, "epg_programs", "programs", "schedule", "epg", "items", "data");
            return cloneSchedule(parseSchedule(schedule, preferredChannelId, preferredXmltvChannelId));
        } catch (Exception ignore) {
            try {
                JSONArray rootArray = new JSONArray(body);
                return cloneSchedule(parseSchedule(rootArray, preferredChannelId, preferredXmltvChannelId));
            } catch (Exception ignoredArray) {
                return parseXmlTvSchedule(body, preferredChannelId, preferredXmltvChannelId);
            }
        }
    }

    /**
     * Streams XMLTV. A programme start tag opens a snapshot only when its channel attribute
     * matches, and child title and value text is captured while that snapshot is open. Only the
     * first non-empty title and the first non-empty value are kept, and any value element inside a
     * programme counts as the rating. A parse error anywhere discards everything collected, so the
     * result is all or nothing.
     */
    private ArrayList<ProgramSnapshot> parseXmlTvSchedule(String xml, String preferredChannelId, String preferredXmltvChannelId) {
        ArrayList<ProgramSnapshot> schedule = new ArrayList<>();
        String content = xml.trim();
        // Fast rejection of bodies that cannot be XML, such as plain text or an error message.
        if (!content.startsWith("<")) {
            return schedule;
        }

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespaces off, getName returns tags exactly as written, which the
            // case-insensitive comparisons below expect.
            factory.setNamespaceAware(false);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(content));

            int eventType = parser.getEventType();
            ProgramSnapshot current = null;
            boolean insideTargetChannel = false;
            String activeTag = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        if ("programme".equalsIgnoreCase(tagName)) {
                            // The attribute is read only here, so every event up to the closing
                            // programme tag uses this match result.
                            insideTargetChannel = matchesXmlChannel(parser.getAttributeValue(null, "channel"), preferredChannelId, preferredXmltvChannelId);
                            current = insideTargetChannel ? new ProgramSnapshot() : null;
                            if (current != null) {
                                current.startMs = parseTimeMillis(parser.getAttributeValue(null, "start"));
                                current.endMs = parseTimeMillis(parser.getAttributeValue(null, "stop"));
                            }
                        } else if (current != null && insideTargetChannel) {
                            if ("title".equalsIgnoreCase(tagName)) {
                                activeTag = "title";
                            } else if ("value".equalsIgnoreCase(tagName)) {
                                activeTag = "rating";
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if (current != null && insideTargetChannel && !TextUtils.isEmpty(activeTag)) {
                            // Whitespace-only text between tags trims to empty and is ignored, so
                            // indentation never becomes a title or rating.
                            String value = parser.getText() == null ? "" : parser.getText().trim();
                            if (!TextUtils.isEmpty(value)) {
                                if ("title".equals(activeTag) && TextUtils.isEmpty(current.title)) {
                                    current.title = value;
                                } else if ("rating".equals(activeTag) && TextUtils.isEmpty(current.contentRating)) {
                                    current.contentRating = value;
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String endedTag = parser.getName();
                        if ("programme".equalsIgnoreCase(endedTag)) {
                            // A programme with no title and no positive start or stop time is
                            // dropped.
                            if (current != null && (!TextUtils.isEmpty(current.title) || current.startMs > 0 || current.endMs > 0)) {
                                schedule.add(current);
                            }
                            current = null;
                            activeTag = "";
                            insideTargetChannel = false;
                        } else if ("title".equalsIgnoreCase(endedTag)
                                || "sub-title".equalsIgnoreCase(endedTag)
                                || "subtitle".equalsIgnoreCase(endedTag)
                                || "value".equalsIgnoreCase(endedTag)) {
                            // Clearing activeTag at each of these closing tags stops text that
                            // follows, outside the element, from being taken as a title or rating.
                            activeTag = "";
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception ignore) {
            schedule.clear();
        }

        // Sorted by start time. Entries with an unknown start of 0 come first, and the stable sort
        // keeps document order among equal starts.
        Collections.sort(schedule, Comparator.comparingLong(snapshot -> snapshot.startMs));
        return schedule;
    }

    /**
     * Comparison is case-insensitive and trimmed. A programme with no channel attribute matches
     * anything, and no preferred ids means every channel matches. Otherwise, for example,
     * attribute "News.uk" matches a preferred XMLTV id " news.UK ".
     */
    private boolean matchesXmlChannel(String xmlChannelAttr, String preferredChannelId, String preferredXmltvChannelId) {
        String attrValue = normalizeId(xmlChannelAttr);
        String preferredLocal = normalizeId(preferredChannelId);
        String preferredXmltv = normalizeId(preferredXmltvChannelId);

        if (TextUtils.isEmpty(attrValue)) {
            return true;
        }
        if (TextUtils.isEmpty(preferredLocal) && TextUtils.isEmpty(preferredXmltv)) {
            return true;
        }

        return attrValue.equals(preferredLocal) || attrValue.equals(preferredXmltv);
    }

    private ProgramSnapshot pickCurrentProgramFromXml(String xml, long nowMs, String preferredChannelId, String preferredXmltvChannelId) {
        ArrayList<ProgramSnapshot> schedule = parseXmlTvSchedule(xml, preferredChannelId, preferredXmltvChannelId);
        return pickCurrentProgram(schedule, nowMs);
    }

    /**
     * Puts the offset into the single-space form that the pattern "yyyyMMddHHmmss Z" expects.
     * "YYYYMMDDhhmmss +01:00" becomes "YYYYMMDDhhmmss +0100", and "YYYYMMDDhhmmss+0100" is split
     * after its 14th character into the same shape.
     */
    private String normalizeXmlTvDate(String value) {
        String normalized = value.trim();
        int spaceIndex = normalized.indexOf(' ');
        if (spaceIndex > 0) {
            String datePart = normalized.substring(0, spaceIndex);
            String offsetPart = normalized.substring(spaceIndex + 1).trim().replace(":", "");
            return datePart + " " + offsetPart;
        }
        if (normalized.length() > 14) {
            String datePart = normalized.substring(0, 14);
            String offsetPart = normalized.substring(14).trim().replace(":", "");
            if (!TextUtils.isEmpty(offsetPart)) {
                return datePart + " " + offsetPart;
            }
        }
        return normalized;
    }

    /**
     * Returns null instead of throwing. A new formatter is built on each call, and patterns
     * without an offset parse in the device's default time zone.
     */
    private Date parseWithPattern(String value, String pattern) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(true);
            return format.parse(value);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Tries with the offset first. A string without one fails that pattern and is read in local
     * time by the second.
     */
    private Date parseXmlTvDate(String value) {
        String normalized = normalizeXmlTvDate(value);

        Date parsed = parseWithPattern(normalized, "yyyyMMddHHmmss Z");
        if (parsed != null) {
            return parsed;
        }

        return parseWithPattern(normalized, "yyyyMMddHHmmss");
    }

    /**
     * Reads current-program data stored as flat fields on the channel object. Each value comes
     * from the first listed key holding a non-empty, non-"null" string, so earlier keys take
     * priority.
     */
    private ProgramSnapshot parseFromDirectFields(JSONObject channelJson) {
        String title = firstAvailableValue(channelJson,
                "current_program_title",
                "epg_current_title",
                "program_title",
                "current_title",
                "now_program",
                "program_now",
                "epg_title",
                "now_playing",
                "title");

        long startValue = parseTimeMillis(firstAvailableValue(channelJson,
                "current_program_start",
                "current_program_start_ts",
                "current_program_start_at",
                "epg_start_time",
                "epg_start_ts",
                "epg_start_at",
                "program_start",
                "start_ts",
                "start_at",
                "start_timestamp",
                "start_time",
                "epg_start",
                "start"));

        long stopValue = parseTimeMillis(firstAvailableValue(channelJson,
                "current_program_end",
                "current_program_end_ts",
                "current_program_end_at",
                "epg_end_time",
                "epg_end_ts",
                "epg_end_at",
                "program_end",
                "stop_ts",
                "stop_at",
                "end_ts",
                "end_at",
                "end_timestamp",
                "end_time",
                "epg_end",
                "end"));

        String rating = firstAvailableValue(channelJson,
                "content_rating",
                "age_rating",
                "epg_rating",
                "censorship",
                "rating");

        String nextTitle = "";
        // Each key is tried in turn until one gives a non-empty title.
        for (String key : new String[]{"next_program_title", "next_title", "program_next", "epg_next_title", "next_program"}) {
            // A nested next program object gives its own title rather than its JSON text.
            JSONObject nextObject = channelJson.optJSONObject(key);
            nextTitle = nextObject != null
                    ? firstAvailableValue(nextObject, "title", "program_title", "name")
                    : firstAvailableValue(channelJson, key);
            if (!TextUtils.isEmpty(nextTitle)) {
                break;
            }
        }

        // Null here, rather than an empty snapshot, is what lets parseFromChannelJson fall through
        // to nested objects and schedule arrays.
        if (TextUtils.isEmpty(title) && startValue <= 0 && stopValue <= 0) {
            return null;
        }

        ProgramSnapshot snapshot = new ProgramSnapshot();
        snapshot.title = title;
        snapshot.startMs = startValue;
        snapshot.endMs = stopValue;
        snapshot.contentRating = rating;
        snapshot.nextTitle = nextTitle;
        return snapshot;
    }

    /**
     * Shared by nested current-program objects and schedule array items. Keys are read by
     * priority, and "description" serves as a last-resort title.
     */
    private ProgramSnapshot parseProgramObject(JSONObject object) {
        if (object == null) {
            return null;
        }

        String title = firstAvailableValue(object,
                "title",
                "program_title",
                "current_program_title",
                "sub_title",
                "subtitle",
                "name",
                "event_title",
                "description");

        long start = parseTimeMillis(firstAvailableValue(object,
                "start_ts",
                "start_at",
                "start_timestamp",
                "start_time",
                "start",
                "program_start",
                "date_start",
                "from"));

        long end = parseTimeMillis(firstAvailableValue(object,
                "stop_ts",
                "stop_at",
                "end_ts",
                "end_at",
                "end_timestamp",
                "end_time",
                "end",
                "program_end",
                "date_end",
                "to"));

        String rating = firstAvailableValue(object,
                "content_rating",
                "age_rating",
                "epg_rating",
                "rating",
                "ratings");

        // This is only a starting value: the caller or pickCurrentProgram may replace it with the
        // title of the following program.
        String nextTitle = firstAvailableValue(object,
                "next_title",
                "next_program_title",
                "next_program",
                "program_next");

        // An item with no title and no positive time gives null, and parseSchedule skips it.
        if (TextUtils.isEmpty(title) && start <= 0 && end <= 0) {
            return null;
        }

        ProgramSnapshot snapshot = new ProgramSnapshot();
        snapshot.title = title;
        snapshot.startMs = start;
        snapshot.endMs = end;
        snapshot.contentRating = rating;
        snapshot.nextTitle = nextTitle;
        return snapshot;
    }

    /**
     * Non-object elements yield null from optJSONObject and fail matchesChannel, so they are
     * skipped along with items for other channels.
     */
    private ArrayList<ProgramSnapshot> parseSchedule(JSONArray array, String preferredChannelId, String preferredXmltvChannelId) {
        ArrayList<ProgramSnapshot> programs = new ArrayList<>();
        if (array == null) {
            return programs;
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (!matchesChannel(object, preferredChannelId, preferredXmltvChannelId)) {
                continue;
            }
            ProgramSnapshot snapshot = parseProgramObject(object);
            if (snapshot != null) {
                programs.add(snapshot);
            }
        }

        // Same ordering rule as the XMLTV path: unknown starts of 0 sort first.
        Collections.sort(programs, Comparator.comparingLong(snapshot -> snapshot.startMs));
        return programs;
    }

    /**
     * First looks for the earliest-sorted entry whose valid [start, end) range contains nowMs. For
     * example, with 10:00–11:00 and 11:00–12:00 and now at 11:30, it picks the second. It mutates
     * the chosen snapshot's nextTitle, so callers that keep the list pass a clone.
     */
    private ProgramSnapshot pickCurrentProgram(ArrayList<ProgramSnapshot> programs, long nowMs) {
        if (programs.isEmpty()) {
            return null;
        }

        int currentIndex = -1;
        for (int i = 0; i < programs.size(); i++) {
            ProgramSnapshot snapshot = programs.get(i);
            if (snapshot.startMs > 0 && snapshot.endMs > snapshot.startMs && nowMs >= snapshot.startMs && nowMs < snapshot.endMs) {
                currentIndex = i;
                break;
            }
        }

        // Without a covering range, the entry whose start is nearest to now wins, and ties go to
        // the earlier entry. With starts at 11:00 and 12:00 and now at 11:40, the 12:00 entry
        // wins, being 20 minutes away against 40.
        if (currentIndex < 0) {
            long bestDistance = Long.MAX_VALUE;
            for (int i = 0; i < programs.size(); i++) {
                ProgramSnapshot snapshot = programs.get(i);
                long distance = Math.abs(snapshot.startMs - nowMs);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    currentIndex = i;
                }
            }
        }

        if (currentIndex < 0 || currentIndex >= programs.size()) {
            return null;
        }

        ProgramSnapshot current = programs.get(currentIndex);
        // The following entry's title is used only if it is non-empty; otherwise the snapshot
        // keeps any nextTitle it already had.
        if (currentIndex + 1 < programs.size()) {
            ProgramSnapshot next = programs.get(currentIndex + 1);
            if (!TextUtils.isEmpty(next.title)) {
                current.nextTitle = next.title;
            }
        }
        return current;
    }

    /**
     * Items carrying no channel ids always pass, and so does every item when no ids are preferred.
     * Otherwise an item matches on either the local id or the XMLTV id, after trimming and
     * lower-casing.
     */
    private boolean matchesChannel(JSONObject object, String preferredChannelId, String preferredXmltvChannelId) {
        if (object == null) {
            return false;
        }

        String preferredLocal = normalizeId(preferredChannelId);
        String preferredXmltv = normalizeId(preferredXmltvChannelId);
        if (TextUtils.isEmpty(preferredLocal) && TextUtils.isEmpty(preferredXmltv)) {
            return true;
        }

        String itemLocal = normalizeId(firstAvailableValue(object, "channel_id", "tv_id", "stream_id", "channel"));
        String itemXmltv = normalizeId(firstAvailableValue(object, "xmltv_channel_id", "xmltv_id", "channel_xmltv_id", "epg_channel_id", "channel_epg_id"));
        if (TextUtils.isEmpty(itemLocal) && TextUtils.isEmpty(itemXmltv)) {
            return true;
        }

        return (!TextUtils.isEmpty(preferredLocal) && preferredLocal.equals(itemLocal))
                || (!TextUtils.isEmpty(preferredXmltv) && preferredXmltv.equals(itemXmltv));
    }

    /**
     * Null and empty both become "", so callers can test emptiness without null checks.
     */
    private String normalizeId(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        return value.trim().toLowerCase(Locale.US);
    }

    /**
     * Returns 0 for anything it cannot read, and callers take 0 as an unknown time.
     */
    private long parseTimeMillis(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return 0L;
        }

        String value = raw.trim();
        if (value.isEmpty() || "null".equalsIgnoreCase(value)) {
            return 0L;
        }

        try {
            long numeric = Long.parseLong(value);
            // Numbers of ten digits or fewer are taken as seconds, and longer ones as
            // milliseconds. For example, "1700000000" becomes 1700000000000, and "1700000000000"
            // is returned unchanged.
            return numeric > 9999999999L ? numeric : (numeric * 1000L);
        } catch (Exception ignore) {
            // try date formats below
        }

        // Accepts 14 digits optionally followed by an offset written as +HHMM or +HH:MM, with an
        // optional space before it.
        if (value.matches("^\\d{14}(\\s?[+-]\\d{2}:?\\d{2})?$")) {
            Date xmltvDate = parseXmlTvDate(value);
            if (xmltvDate != null) {
                return xmltvDate.getTime();
            }
        }

        String[] formats = new String[]{
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd",
                "dd/MM/yyyy HH:mm:ss",
                "dd/MM/yyyy HH:mm",
                "dd-MM-yyyy HH:mm:ss",
                "dd-MM-yyyy HH:mm"
        };

        // Year-first patterns are skipped unless the value starts with four digits and a dash,
        // which keeps day-first strings away from them. Patterns ending in a literal Z parse in
        // UTC and the rest in local time. SimpleDateFormat.parse accepts a matching prefix, so the
        // order decides which pattern wins.
        boolean yearFirst = value.matches("^\\d{4}-.*");
        for (String format : formats) {
            if (format.startsWith("yyyy") && !yearFirst) {
                continue;
            }
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
                dateFormat.setLenient(true);
                if (format.endsWith("'Z'")) {
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                Date date = dateFormat.parse(value);
                if (date != null) {
                    return date.getTime();
                }
            } catch (Exception ignore) {
            }
        }

        try {
            // A bare "HH:mm" such as "21:30" is placed on today's date in the device's default
            // time zone, with seconds and milliseconds set to zero.
            if (value.matches("^\\d{2}:\\d{2}$")) {
                String[] parts = value.split(":");
                int hour = Integer.parseInt(parts[0]);
                int minute = Integer.parseInt(parts[1]);
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                return calendar.getTimeInMillis();
            }
        } catch (Exception ignore) {
        }

        return 0L;
    }

    /**
     * Empty arrays are skipped, so a later key with content can still win.
     */
    private JSONArray firstAvailableArray(JSONObject root, String... keys) {
        for (String key : keys) {
            JSONArray array = root.optJSONArray(key);
            if (array != null && array.length() > 0) {
                return array;
            }
        }
        return null;
    }

    private JSONObject firstAvailableObject(JSONObject root, String... keys) {
        for (String key : keys) {
            JSONObject object = root.optJSONObject(key);
            if (object != null && object.length() > 0) {
                return object;
            }
        }
        return null;
    }

    /**
     * optString turns numbers into text, so a numeric timestamp such as 1700000000 returns
     * "1700000000". JSON null comes back as the string "null", which is treated as missing.
     */
    private String firstAvailableValue(JSONObject root, String... keys) {
        for (String key : keys) {
            String value = root.optString(key, "").trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Ids are normalized, so " BBC1 " and "bbc1" share an entry; the URL is used exactly as given
     * after trimming.
     */
    private String buildCacheKey(String url, String preferredChannelId, String preferredXmltvChannelId) {
        return url + "|" + normalizeId(preferredChannelId) + "|" + normalizeId(preferredXmltvChannelId);
    }

    /**
     * Always returns a new list, empty for null input, with null entries dropped and each snapshot
     * copied.
     */
    private ArrayList<ProgramSnapshot> cloneSchedule(ArrayList<ProgramSnapshot> schedule) {
        ArrayList<ProgramSnapshot> copy = new ArrayList<>();
        if (schedule == null) {
            return copy;
        }
        for (ProgramSnapshot snapshot : schedule) {
            if (snapshot != null) {
                copy.add(snapshot.copy());
            }
        }
        return copy;
    }
}
