/*
 * Base class holding stream sources keyed by language and then by quality, plus separate lists of
 * available languages and qualities. Every setter and getter works on copies: the map is rebuilt
 * with a new StreamVariant per entry, and the lists are trimmed and deduplicated. As a result,
 * references handed out or passed in never share state with this object. The language and quality
 * lists are not checked against the map's keys.
 */
package com.app.item;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StreamVariantData implements Serializable {
    /**
     * The outer key is the language and the inner key is the quality; both keep insertion order.
     */
    private LinkedHashMap<String, LinkedHashMap<String, StreamVariant>> streamVariants = new LinkedHashMap<>();
    private ArrayList<String> availableLanguages = new ArrayList<>();
    private ArrayList<String> availableQualities = new ArrayList<>();

    public LinkedHashMap<String, LinkedHashMap<String, StreamVariant>> getStreamVariants() {
        return cloneVariantMap(streamVariants);
    }

    public void setStreamVariants(Map<String, ? extends Map<String, StreamVariant>> variants) {
        // A new map is assigned before the input is read, so a null argument leaves the variants
        // empty.
        streamVariants = new LinkedHashMap<>();
        if (variants == null) {
            return;
        }

        for (Map.Entry<String, ? extends Map<String, StreamVariant>> languageEntry : variants.entrySet()) {
            if (languageEntry == null || languageEntry.getKey() == null) {
                continue;
            }

            LinkedHashMap<String, StreamVariant> clonedQualities = new LinkedHashMap<>();
            Map<String, StreamVariant> qualities = languageEntry.getValue();
            if (qualities != null) {
                for (Map.Entry<String, StreamVariant> qualityEntry : qualities.entrySet()) {
                    // Entries with a null quality key or a null variant are skipped.
                    if (qualityEntry == null || qualityEntry.getKey() == null || qualityEntry.getValue() == null) {
                        continue;
                    }

                    StreamVariant copy = new StreamVariant();
                    // The sources pass through setSources again, so they are re-trimmed and
                    // deduplicated.
                    copy.setSources(qualityEntry.getValue().getSources());
                    clonedQualities.put(qualityEntry.getKey(), copy);
                }
            }

            // A language whose qualities were all skipped is dropped. For example, {"pt": {"hd":
            // null}} leaves the map empty, and hasStreamVariants returns false.
            if (!clonedQualities.isEmpty()) {
                streamVariants.put(languageEntry.getKey(), clonedQualities);
            }
        }
    }

    public ArrayList<String> getAvailableLanguages() {
        return new ArrayList<>(availableLanguages);
    }

    public void setAvailableLanguages(List<String> languages) {
        availableLanguages = copyList(languages);
    }

    public ArrayList<String> getAvailableQualities() {
        return new ArrayList<>(availableQualities);
    }

    public void setAvailableQualities(List<String> qualities) {
        availableQualities = copyList(qualities);
    }

    public boolean hasStreamVariants() {
        return !streamVariants.isEmpty();
    }

    public void copyStreamVariantDataFrom(StreamVariantData source) {
        if (source == null) {
            // A null source resets all three values to empty rather than leaving them unchanged.
            setStreamVariants(null);
            setAvailableLanguages(null);
            setAvailableQualities(null);
            return;
        }

        // The getters already return copies, and the setters copy them again, so the two objects
        // share no lists or variants.
        setStreamVariants(source.getStreamVariants());
        setAvailableLanguages(source.getAvailableLanguages());
        setAvailableQualities(source.getAvailableQualities());
    }

    /**
     * Drops null and blank values and any value equal to an earlier one after trimming, keeping
     * first-seen order. For example, [" pt", "pt", "", null, "en"] gives ["pt", "en"].
     */
    private static ArrayList<String> copyList(List<String> input) {
        ArrayList<String> result = new ArrayList<>();
        if (input == null) {
            return result;
        }

        for (String value : input) {
            if (value == null) {
                continue;
            }
            String trimmed = value.trim();
            if (!trimmed.isEmpty() && !result.contains(trimmed)) {
                result.add(trimmed);
            }
        }
        return result;
    }

    /**
     * Uses the same filtering as setStreamVariants, so a copy returned by the getter follows the
     * same rules as the stored map.
     */
    private static LinkedHashMap<String, LinkedHashMap<String, StreamVariant>> cloneVariantMap(Map<String, ? extends Map<String, StreamVariant>> source) {
        LinkedHashMap<String, LinkedHashMap<String, StreamVariant>> result = new LinkedHashMap<>();
        if (source == null) {
            return result;
        }

        for (Map.Entry<String, ? extends Map<String, StreamVariant>> languageEntry : source.entrySet()) {
            if (languageEntry == null || languageEntry.getKey() == null) {
                continue;
            }

            LinkedHashMap<String, StreamVariant> clonedQualities = new LinkedHashMap<>();
            Map<String, StreamVariant> qualities = languageEntry.getValue();
            if (qualities != null) {
                for (Map.Entry<String, StreamVariant> qualityEntry : qualities.entrySet()) {
                    if (qualityEntry == null || qualityEntry.getKey() == null || qualityEntry.getValue() == null) {
                        continue;
                    }

                    StreamVariant copy = new StreamVariant();
                    copy.setSources(qualityEntry.getValue().getSources());
                    clonedQualities.put(qualityEntry.getKey(), copy);
                }
            }

            if (!clonedQualities.isEmpty()) {
                result.put(languageEntry.getKey(), clonedQualities);
            }
        }

        return result;
    }
}
