/*
 * Turns a JSON payload's per-language, per-quality stream map into a StreamVariantData, then
 * answers playback questions from it: which languages and qualities to offer, which to start with,
 * and which URLs to try in order. parseInto fills the data; the resolve methods read it. They pick
 * a language map through findLanguageMap and order qualities by the stored quality list, then by
 * the map's own key order. When no usable variants exist, the quality and source methods fall back
 * to four separate link strings plus two extra fallbacks. normalizeLanguage and normalizeQuality
 * keep keys comparable on both paths.
 */
package com.app.util;

import android.text.TextUtils;

import com.app.item.StreamVariant;
import com.app.item.StreamVariantData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StreamVariantUtil {

    /**
     * Canonical quality keys that normalizeQuality maps aliases onto; AUTO also stands in when no
     * quality is known.
     */
    public static final String QUALITY_AUTO = "AUTO";
    public static final String QUALITY_SD = "SD";
    public static final String QUALITY_HD = "HD";
    public static final String QUALITY_FHD = "FHD";
    public static final String QUALITY_4K = "4K";
    public static final String QUALITY_HDR = "HDR";
    /**
     * Language key used when a language name is empty and when no language can be resolved at all.
     */
    public static final String LANGUAGE_DEFAULT = "PADRAO";

    private StreamVariantUtil() {
    }

    /**
     * Expects an object with a stream_variants map of language to quality to item, plus optional
     * available_languages and available_qualities arrays. Keys are normalized, so two raw keys
     * that normalize alike collide and the later one wins. For qualities, "720" then "720p" both
     * become HD and the second replaces the first. A repeated language replaces that language's
     * whole quality map. Null arguments leave the data untouched.
     */
    public static void parseInto(StreamVariantData data, JSONObject jsonObject) {
        if (data == null || jsonObject == null) {
            return;
        }

        // Insertion-ordered collections keep keys in the order they are read, and that order later
        // decides the default language and quality.
        LinkedHashMap<String, LinkedHashMap<String, StreamVariant>> parsedVariants = new LinkedHashMap<>();
        LinkedHashSet<String> parsedLanguages = new LinkedHashSet<>();
        LinkedHashSet<String> parsedQualities = new LinkedHashSet<>();

        JSONObject streamVariantsObject = jsonObject.optJSONObject("stream_variants");
        if (streamVariantsObject != null) {
            Iterator<String> languageKeys = streamVariantsObject.keys();
            while (languageKeys.hasNext()) {
                String rawLanguage = languageKeys.next();
                JSONObject qualityMapObject = streamVariantsObject.optJSONObject(rawLanguage);
                if (qualityMapObject == null) {
                    continue;
                }

                String normalizedLanguage = normalizeLanguage(rawLanguage);
                LinkedHashMap<String, StreamVariant> qualities = new LinkedHashMap<>();
                Iterator<String> qualityKeys = qualityMapObject.keys();

                while (qualityKeys.hasNext()) {
                    String rawQuality = qualityKeys.next();
                    String normalizedQuality = normalizeQuality(rawQuality);
                    Object itemObject = qualityMapObject.opt(rawQuality);
                    StreamVariant variant = parseVariant(itemObject);
                    // Items with no usable source are skipped. A language or quality is recorded
                    // only once it has at least one kept variant.
                    if (variant == null || !variant.hasSources()) {
                        continue;
                    }

                    qualities.put(normalizedQuality, variant);
                    parsedLanguages.add(normalizedLanguage);
                    parsedQualities.add(normalizedQuality);
                }

                // Languages whose every quality was dropped are left out of the map entirely.
                if (!qualities.isEmpty()) {
                    parsedVariants.put(normalizedLanguage, qualities);
                }
            }
        }

        ArrayList<String> availableLanguages = parseStringArray(jsonObject.optJSONArray("available_languages"), true);
        ArrayList<String> availableQualities = parseStringArray(jsonObject.optJSONArray("available_qualities"), false);

        // A non-empty explicit list replaces the discovered order outright, so it may name entries
        // with no parsed variant. The quality resolvers filter against the actual maps, but
        // resolveAvailableLanguages returns the stored language list as is.
        if (!availableLanguages.isEmpty()) {
            parsedLanguages.clear();
            parsedLanguages.addAll(availableLanguages);
        }
        if (!availableQualities.isEmpty()) {
            parsedQualities.clear();
            parsedQualities.addAll(availableQualities);
        }

        // Without any variant the explicit lists are discarded as well, so nothing from this
        // payload is kept.
        if (parsedVariants.isEmpty()) {
            data.setStreamVariants(null);
            data.setAvailableLanguages(null);
            data.setAvailableQualities(null);
            return;
        }

        data.setStreamVariants(parsedVariants);
        data.setAvailableLanguages(new ArrayList<>(parsedLanguages));
        data.setAvailableQualities(new ArrayList<>(parsedQualities));
    }

    /**
     * Prefers the stored language list, then the variant map's key order, and finally the single
     * default language. The result is de-duplicated, with empty entries removed.
     */
    public static ArrayList<String> resolveAvailableLanguages(StreamVariantData data) {
        ArrayList<String> languages = new ArrayList<>();

        if (data != null) {
            if (!data.getAvailableLanguages().isEmpty()) {
                languages.addAll(data.getAvailableLanguages());
            } else if (data.hasStreamVariants()) {
                languages.addAll(data.getStreamVariants().keySet());
            }
        }

        if (languages.isEmpty()) {
            languages.add(LANGUAGE_DEFAULT);
        }

        return dedupe(languages);
    }

    /**
     * Orders the chosen language's qualities by the stored quality list first, keeping only those
     * the map actually has, then appends the map's remaining keys. Example: stored [FHD, HD, SD]
     * and map keys [SD, 4K, HD] give [HD, SD, 4K]. With no variants, one entry is added per
     * non-empty legacy link in the fixed order AUTO, SD, HD, FHD, and AUTO alone if none exist.
     */
    public static ArrayList<String> resolveAvailableQualities(
            StreamVariantData data,
            String selectedLanguage,
            String streamLinkAuto,
            String streamLinkLow,
            String streamLinkMedium,
            String streamLinkHigh
    ) {
        ArrayList<String> qualities = new ArrayList<>();

        if (data != null && data.hasStreamVariants()) {
            LinkedHashMap<String, StreamVariant> map = findLanguageMap(data.getStreamVariants(), selectedLanguage);
            if (map != null) {
                if (!data.getAvailableQualities().isEmpty()) {
                    for (String quality : data.getAvailableQualities()) {
                        if (map.containsKey(quality)) {
                            qualities.add(quality);
                        }
                    }
                }

                for (String quality : map.keySet()) {
                    if (!qualities.contains(quality)) {
                        qualities.add(quality);
                    }
                }
            }
        }

        if (qualities.isEmpty()) {
            if (!TextUtils.isEmpty(streamLinkAuto)) {
                qualities.add(QUALITY_AUTO);
            }
            if (!TextUtils.isEmpty(streamLinkLow)) {
                qualities.add(QUALITY_SD);
            }
            if (!TextUtils.isEmpty(streamLinkMedium)) {
                qualities.add(QUALITY_HD);
            }
            if (!TextUtils.isEmpty(streamLinkHigh)) {
                qualities.add(QUALITY_FHD);
            }
        }

        if (qualities.isEmpty()) {
            qualities.add(QUALITY_AUTO);
        }

        return dedupe(qualities);
    }

    /**
     * Collects URLs for the chosen language, starting with the selected quality's sources and
     * continuing through every other quality so playback has fallbacks. Blank and duplicate URLs
     * are dropped after trimming. Without variants it uses the legacy links instead, putting the
     * one matching the selected quality first.
     */
    public static ArrayList<String> resolveSourceUrls(
            StreamVariantData data,
            String selectedLanguage,
            String selectedQuality,
            String streamLinkAuto,
            String streamLinkLow,
            String streamLinkMedium,
            String streamLinkHigh,
            String fallback1,
            String fallback2
    ) {
        ArrayList<String> sources = new ArrayList<>();

        if (data != null && data.hasStreamVariants()) {
            LinkedHashMap<String, StreamVariant> map = findLanguageMap(data.getStreamVariants(), selectedLanguage);
            if (map != null) {
                // Preference is the normalized selected quality, then the stored quality order,
                // then the map's keys. Example: selected "720p", stored [SD, HD] and keys [FHD,
                // HD] yield [HD, SD, FHD], so HD sources come first even though the map lists FHD
                // first. SD has no map entry and is skipped.
                List<String> qualityPreference = buildQualityPreference(
                        selectedQuality,
                        data.getAvailableQualities(),
                        map.keySet()
                );

                for (String quality : qualityPreference) {
                    StreamVariant variant = map.get(quality);
                    if (variant != null) {
                        appendUnique(sources, variant.getSources());
                    }
                }
            }
        }

        // A selected quality of AUTO, 4K or anything unrecognized adds no priority link here. The
        // order below then tries auto, medium, low and high before the two extra fallbacks.
        if (sources.isEmpty()) {
            String normalizedQuality = normalizeQuality(selectedQuality);
            if (QUALITY_SD.equals(normalizedQuality)) {
                appendUnique(sources, streamLinkLow);
            } else if (QUALITY_HD.equals(normalizedQuality)) {
                appendUnique(sources, streamLinkMedium);
            } else if (QUALITY_FHD.equals(normalizedQuality)) {
                appendUnique(sources, streamLinkHigh);
            }

            appendUnique(sources, streamLinkAuto);
            appendUnique(sources, streamLinkMedium);
            appendUnique(sources, streamLinkLow);
            appendUnique(sources, streamLinkHigh);
            appendUnique(sources, fallback1);
            appendUnique(sources, fallback2);
        }

        return sources;
    }

    /**
     * The list can come back empty only when every stored language was empty text, since dedupe
     * drops those; the ternary covers that case.
     */
    public static String resolveInitialLanguage(StreamVariantData data) {
        ArrayList<String> languages = resolveAvailableLanguages(data);
        return languages.isEmpty() ? LANGUAGE_DEFAULT : languages.get(0);
    }

    /**
     * Starts on the first entry of resolveAvailableQualities: the first stored quality present in
     * the language map, or otherwise the quality of the first non-empty legacy link.
     */
    public static String resolveInitialQuality(
            StreamVariantData data,
            String selectedLanguage,
            String streamLinkAuto,
            String streamLinkLow,
            String streamLinkMedium,
            String streamLinkHigh
    ) {
        ArrayList<String> qualities = resolveAvailableQualities(
                data,
                selectedLanguage,
                streamLinkAuto,
                streamLinkLow,
                streamLinkMedium,
                streamLinkHigh
        );
        return qualities.isEmpty() ? QUALITY_AUTO : qualities.get(0);
    }

    /**
     * Trims and upper-cases with a fixed locale so keys compare the same whatever the device
     * locale; " en " becomes "EN".
     */
    public static String normalizeLanguage(String language) {
        if (TextUtils.isEmpty(language)) {
            return LANGUAGE_DEFAULT;
        }

        return language.trim().toUpperCase(Locale.US);
    }

    /**
     * Maps common resolution aliases onto the canonical keys, for example "1080p" to FHD and "720"
     * to HD. Anything else, including already canonical names like HDR, passes through
     * upper-cased, and empty input means AUTO.
     */
    public static String normalizeQuality(String quality) {
        if (TextUtils.isEmpty(quality)) {
            return QUALITY_AUTO;
        }

        String normalized = quality.trim().toUpperCase(Locale.US);
        switch (normalized) {
            case "DEFAULT":
            case "PADRAO":
                return QUALITY_AUTO;
            case "480":
            case "480P":
            case "420P":
            case "360":
            case "360P":
                return QUALITY_SD;
            case "720":
            case "720P":
                return QUALITY_HD;
            case "FULLHD":
            case "1080":
            case "1080P":
                return QUALITY_FHD;
            case "ULTRAHD":
                return QUALITY_4K;
            default:
                return normalized;
        }
    }

    /**
     * Accepts either a bare URL string or an object. For an object, a sources array of strings or
     * objects is tried first, and the object's own URL fields are used only when that array gave
     * nothing. Numbers, arrays and other value types add no source.
     */
    private static StreamVariant parseVariant(Object itemObject) {
        if (itemObject == null) {
            return null;
        }

        StreamVariant variant = new StreamVariant();

        if (itemObject instanceof JSONObject) {
            JSONObject itemJson = (JSONObject) itemObject;
            JSONArray sourcesArray = itemJson.optJSONArray("sources");
            if (sourcesArray != null) {
                for (int i = 0; i < sourcesArray.length(); i++) {
                    Object sourceObject = sourcesArray.opt(i);
                    if (sourceObject instanceof JSONObject) {
                        // Each source object contributes the first non-empty field from this list,
                        // checked in the listed order.
                        variant.addSource(firstAvailableValue((JSONObject) sourceObject,
                                "url", "src", "file", "link", "stream", "stream_url", "video_url", "play_url",
                                "playback_url", "redirect_url", "resolved_url", "hls_url", "m3u8_url", "m3u8"));
                    } else if (sourceObject instanceof String) {
                        variant.addSource((String) sourceObject);
                    }
                }
            }

            if (!variant.hasSources()) {
                variant.addSource(firstAvailableValue(itemJson,
                        "url", "src", "file", "link", "stream", "stream_url", "video_url", "play_url",
                        "playback_url", "redirect_url", "resolved_url", "hls_url", "m3u8_url", "m3u8"));
            }
        } else if (itemObject instanceof String) {
            variant.addSource((String) itemObject);
        }

        return variant.hasSources() ? variant : null;
    }

    /**
     * Uses the selected language when it maps to a non-empty quality map, otherwise the first
     * non-empty map in insertion order. Returns null only if none qualifies.
     */
    private static LinkedHashMap<String, StreamVariant> findLanguageMap(
            Map<String, LinkedHashMap<String, StreamVariant>> source,
            String selectedLanguage
    ) {
        if (source.isEmpty()) {
            return null;
        }

        if (!TextUtils.isEmpty(selectedLanguage)) {
            LinkedHashMap<String, StreamVariant> selected = source.get(normalizeLanguage(selectedLanguage));
            if (selected != null && !selected.isEmpty()) {
                return selected;
            }
        }

        for (LinkedHashMap<String, StreamVariant> value : source.values()) {
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }

        return null;
    }

    /**
     * Everything is normalized and collected in a LinkedHashSet, so the first mention of a quality
     * fixes its position and later repeats are ignored.
     */
    private static List<String> buildQualityPreference(
            String selectedQuality,
            List<String> availableQualities,
            Iterable<String> actualQualities
    ) {
        LinkedHashSet<String> qualities = new LinkedHashSet<>();

        if (!TextUtils.isEmpty(selectedQuality)) {
            qualities.add(normalizeQuality(selectedQuality));
        }
        if (availableQualities != null) {
            for (String quality : availableQualities) {
                qualities.add(normalizeQuality(quality));
            }
        }
        for (String quality : actualQualities) {
            qualities.add(normalizeQuality(quality));
        }

        return new ArrayList<>(qualities);
    }

    /**
     * Skips empty entries and normalizes each value as a language or a quality. Duplicates after
     * normalizing, such as "720" and "720p", keep only the first.
     */
    private static ArrayList<String> parseStringArray(JSONArray array, boolean isLanguage) {
        ArrayList<String> values = new ArrayList<>();
        if (array == null) {
            return values;
        }

        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i, "");
            if (TextUtils.isEmpty(value)) {
                continue;
            }

            String normalized = isLanguage ? normalizeLanguage(value) : normalizeQuality(value);
            if (!values.contains(normalized)) {
                values.add(normalized);
            }
        }

        return values;
    }

    /**
     * Values are trimmed before the duplicate check, so " a " and "a" count as one URL.
     */
    private static void appendUnique(ArrayList<String> target, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }

        String trimmed = value.trim();
        if (!trimmed.isEmpty() && !target.contains(trimmed)) {
            target.add(trimmed);
        }
    }

    private static void appendUnique(ArrayList<String> target, List<String> values) {
        if (values == null) {
            return;
        }

        for (String value : values) {
            appendUnique(target, value);
        }
    }

    /**
     * Keeps first occurrences in their original order and drops null or empty entries.
     */
    private static ArrayList<String> dedupe(List<String> values) {
        LinkedHashSet<String> deduplicated = new LinkedHashSet<>();
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                deduplicated.add(value);
            }
        }
        return new ArrayList<>(deduplicated);
    }

    /**
     * Returns the first key whose trimmed value is non-empty and is not the text "null" in any
     * letter case. An empty string means no key matched.
     */
    private static String firstAvailableValue(JSONObject source, String... keys) {
        for (String key : keys) {
            String value = source.optString(key, "").trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return "";
    }

}
