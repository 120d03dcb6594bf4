/*
 * Keeps an ordered list of stream sources with no duplicates, each trimmed and non-blank.
 * setSources replaces the list, addSource appends to it, and getSources returns a copy, so callers
 * cannot change the stored list.
 */
package com.app.item;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class StreamVariant implements Serializable {
    private final ArrayList<String> sources = new ArrayList<>();

    public ArrayList<String> getSources() {
        return new ArrayList<>(sources);
    }

    public void setSources(List<String> streamSources) {
        sources.clear();
        if (streamSources == null) {
            return;
        }

        // A LinkedHashSet drops duplicates after trimming but keeps first-seen order: " a", "a",
        // "b" gives "a", "b".
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        for (String source : streamSources) {
            if (source == null) {
                continue;
            }
            String trimmed = source.trim();
            if (!trimmed.isEmpty()) {
                unique.add(trimmed);
            }
        }
        sources.addAll(unique);
    }

    public void addSource(String source) {
        if (source == null) {
            return;
        }
        String trimmed = source.trim();
        // Duplicates are found by a linear scan of the trimmed value; a blank or repeated source
        // leaves the list unchanged.
        if (trimmed.isEmpty() || sources.contains(trimmed)) {
            return;
        }
        sources.add(trimmed);
    }

    public boolean hasSources() {
        return !sources.isEmpty();
    }
}
