/*
 * Turns loosely shaped remote JSON config into lists of CatalogSubmenuItem for the home, movies,
 * shows and sports sections. extractSectionRaw finds a section's raw JSON text, first in a server
 * config and then in an Android config, trying many key aliases and nesting layouts, and falls
 * back to "[]". parseSection then reads that text as an array, or as an object holding an "items"
 * array, and maps each entry to an item, dropping invalid ones. Fields are read with
 * first-non-empty-key lookups, and missing item types are inferred. Every member is static and the
 * class holds no state.
 */
package com.app.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.item.CatalogSubmenuItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CatalogSubmenuParser {

    /**
     * These section names select alias lists in sectionAliases. Any other section string is its
     * own only alias.
     */
    public static final String SECTION_HOME = "home";
    public static final String SECTION_MOVIES = "movies";
    public static final String SECTION_SHOWS = "shows";
    public static final String SECTION_SPORTS = "sports";

    private CatalogSubmenuParser() {
    }

    @NonNull
    public static ArrayList<CatalogSubmenuItem> parseSection(@Nullable String rawSection) {
        // A new mutable list is returned in every case. It is empty for empty input, unparseable
        // JSON or no usable entries.
        ArrayList<CatalogSubmenuItem> items = new ArrayList<>();
        if (TextUtils.isEmpty(rawSection)) {
            return items;
        }

        JSONArray jsonArray = toArray(rawSection);
        if (jsonArray == null) {
            return items;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            CatalogSubmenuItem item = parseItem(jsonArray.opt(i));
            // Entries that parseItem turns into null, or that fail isValid(), are skipped one by
            // one, so a bad entry does not drop the others.
            if (item != null && item.isValid()) {
                items.add(item);
            }
        }
        return items;
    }

    @NonNull
    public static String extractSectionRaw(@Nullable JSONObject serverConfig, @Nullable JSONObject androidConfig, @NonNull String section) {
        // The server config wins whenever it yields non-empty text. Example: a server config
        // holding "movies": [] yields "[]", which is non-empty, so the Android config is never
        // consulted.
        String value = extractFromSource(serverConfig, section);
        if (!TextUtils.isEmpty(value)) {
            return value;
        }

        value = extractFromSource(androidConfig, section);
        if (!TextUtils.isEmpty(value)) {
            return value;
        }

        // The "[]" fallback parses to an empty list in parseSection.
        return "[]";
    }

    @Nullable
    private static JSONArray toArray(@NonNull String rawSection) {
        try {
            // Text starting with neither "[" nor "{" returns null below. Malformed JSON is caught
            // and also gives null, so parseSection returns an empty list.
            String trimmed = rawSection.trim();
            if (trimmed.startsWith("[")) {
                return new JSONArray(trimmed);
            }
            if (trimmed.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(trimmed);
                JSONArray nestedArray = jsonObject.optJSONArray("items");
                // An object without an "items" array gives null.
                return nestedArray != null ? nestedArray : null;
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    @Nullable
    private static CatalogSubmenuItem parseItem(@Nullable Object rawItem) {
        if (rawItem == null) {
            return null;
        }

        // A bare string entry becomes a keyword item, with the trimmed string as both label and
        // value.
        if (rawItem instanceof String) {
            String keyword = ((String) rawItem).trim();
            if (TextUtils.isEmpty(keyword)) {
                return null;
            }
            return new CatalogSubmenuItem(keyword, "keyword", keyword);
        }

        if (!(rawItem instanceof JSONObject)) {
            return null;
        }

        JSONObject jsonObject = (JSONObject) rawItem;
        // "enabled" defaults to true. Only a false value skips the entry.
        if (!jsonObject.optBoolean("enabled", true)) {
            return null;
        }

        // For each field the keys are tried in order. The first value that is non-empty and not
        // the text "null" wins, otherwise the field is "".
        String label = firstAvailable(jsonObject, "label", "title", "name", "text");
        String type = firstAvailable(jsonObject, "type", "action", "filter_type", "kind");
        String value = firstAvailable(jsonObject, "value", "target", "slug", "keyword", "query", "section_id", "id");
        String imageUrl = firstAvailable(jsonObject, "image_url", "image", "poster", "banner", "shortcut_image");
        String logoUrl = firstAvailable(jsonObject, "logo_url", "logo", "tmdb_logo_url", "video_logo");
        String displayStyle = firstAvailable(jsonObject, "display_style", "card_style", "image_type");
        String contentType = firstAvailable(jsonObject, "content_type", "target_content_type", "content_scope");
        // The candidate keys include "value", so {"value":"28"} with no genre_id gives genreId 28.
        // Negative or non-numeric text gives 0.
        int genreId = parsePositiveInt(firstAvailable(jsonObject, "genre_id", "genre", "category_id", "value"));

        // Infer the item type when the config does not state one
        if (TextUtils.isEmpty(type)) {
            // Example: {"genre_id":28,"content_type":"movie"} with no image becomes
            // "genre_filter". Adding "image_url" makes it "genre_shortcut". Without content_type
            // the genre branch is skipped.
            if (genreId > 0 && !TextUtils.isEmpty(contentType)) {
                type = TextUtils.isEmpty(imageUrl)
                        ? "genre_filter"
                        : "genre_shortcut";
            } else if (jsonObject.has("page_section") || jsonObject.has("page_section_id") || jsonObject.has("section_id") || jsonObject.has("section_slug")) {
                type = "page_section";
            } else if (!TextUtils.isEmpty(value)) {
                type = "keyword";
            } else {
                type = "all";
            }
        }

        // A keyword item with no value uses its label. A page_section item falls back through the
        // section keys, then slug, title and name. Other types, such as "all", keep an empty
        // value.
        if (TextUtils.isEmpty(value)) {
            if ("keyword".equals(type)) {
                value = label;
            } else if (TextUtils.isEmpty(value) && "page_section".equals(type)) {
                value = firstAvailable(jsonObject, "page_section", "page_section_id", "section_id", "section_slug", "slug", "title", "name");
            }
        }

        return new CatalogSubmenuItem(label, type, value, imageUrl, logoUrl, displayStyle, contentType, genreId);
    }

    @NonNull
    private static String extractFromSource(@Nullable JSONObject config, @NonNull String section) {
        if (config == null) {
            return "";
        }

        // The search order is: alias keys at the top level (arrays first, then strings), then a
        // page-section container object, then a submenu container object, then top-level arrays of
        // section entries. The first non-empty result wins.
        JSONArray directArray = findDirectArray(config, sectionAliases(section));
        if (directArray != null) {
            return directArray.toString();
        }

        // A string is returned unparsed, and parseSection reads it later. An object under an alias
        // key with no "items" array also lands here as its JSON text, which ends the search for
        // this source.
        String directString = findDirectString(config, sectionAliases(section));
        if (!TextUtils.isEmpty(directString)) {
            return directString;
        }

        // The container is searched with the same alias lookups and then through its "sections"
        // array of entries.
        JSONObject pageSections = firstObject(config, "page_sections", "page_section_config", "catalog_page_sections", "page_section_buttons");
        if (pageSections != null) {
            JSONArray sectionArray = findDirectArray(pageSections, sectionAliases(section));
            if (sectionArray != null) {
                return sectionArray.toString();
            }

            String sectionString = findDirectString(pageSections, sectionAliases(section));
            if (!TextUtils.isEmpty(sectionString)) {
                return sectionString;
            }

            JSONArray nestedSectionsArray = pageSections.optJSONArray("sections");
            String nestedSectionString = findSectionEntry(nestedSectionsArray, section);
            if (!TextUtils.isEmpty(nestedSectionString)) {
                return nestedSectionString;
            }
        }

        // "catalog_submenus", "submenu_config" and "submenus" appear both here and in the array
        // lookup below. The JSON type each key holds decides which lookup applies.
        JSONObject menuSubcategories = firstObject(config, "menu_subcategories", "catalog_submenus", "submenu_config", "submenus", "catalog_filters");
        if (menuSubcategories != null) {
            JSONArray sectionArray = findDirectArray(menuSubcategories, sectionAliases(section));
            if (sectionArray != null) {
                return sectionArray.toString();
            }

            String sectionString = findDirectString(menuSubcategories, sectionAliases(section));
            if (!TextUtils.isEmpty(sectionString)) {
                return sectionString;
            }

            JSONArray nestedSectionsArray = menuSubcategories.optJSONArray("sections");
            String nestedSectionString = findSectionEntry(nestedSectionsArray, section);
            if (!TextUtils.isEmpty(nestedSectionString)) {
                return nestedSectionString;
            }
        }

        JSONArray catalogSubmenusArray = firstArray(config, "catalog_submenus", "submenu_config", "submenus");
        String catalogSubmenuEntry = findSectionEntry(catalogSubmenusArray, section);
        if (!TextUtils.isEmpty(catalogSubmenuEntry)) {
            return catalogSubmenuEntry;
        }

        JSONArray pageSectionsArray = firstArray(config, "page_sections", "page_section_config", "catalog_page_sections", "page_section_buttons");
        String pageSectionEntry = findSectionEntry(pageSectionsArray, section);
        if (!TextUtils.isEmpty(pageSectionEntry)) {
            return pageSectionEntry;
        }

        // An empty result tells extractSectionRaw to try the next source.
        return "";
    }

    @Nullable
    private static JSONArray findDirectArray(@NonNull JSONObject jsonObject, @NonNull String[] keys) {
        for (String key : keys) {
            JSONArray array = jsonObject.optJSONArray(key);
            if (array != null) {
                return array;
            }

            JSONObject nestedObject = jsonObject.optJSONObject(key);
            if (nestedObject != null) {
                JSONArray nestedArray = nestedObject.optJSONArray("items");
                if (nestedArray != null) {
                    return nestedArray;
                }
            }
        }
        return null;
    }

    @NonNull
    private static String findDirectString(@NonNull JSONObject jsonObject, @NonNull String[] keys) {
        for (String key : keys) {
            // Non-string values come back as their text form. The "null" check discards the
            // literal text null, which a JSON null can render as.
            String value = jsonObject.optString(key, "").trim();
            if (!TextUtils.isEmpty(value) && !"null".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return "";
    }

    @Nullable
    private static JSONObject firstObject(@NonNull JSONObject jsonObject, String... keys) {
        for (String key : keys) {
            JSONObject object = jsonObject.optJSONObject(key);
            if (object != null) {
                return object;
            }
        }
        return null;
    }

    @Nullable
    private static JSONArray firstArray(@NonNull JSONObject jsonObject, String... keys) {
        for (String key : keys) {
            JSONArray array = jsonObject.optJSONArray(key);
            if (array != null) {
                return array;
            }
        }
        return null;
    }

    @NonNull
    private static String findSectionEntry(@Nullable JSONArray sectionsArray, @NonNull String section) {
        if (sectionsArray == null) {
            return "";
        }

        String[] aliases = sectionAliases(section);
        for (int i = 0; i < sectionsArray.length(); i++) {
            JSONObject entry = sectionsArray.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            String entrySection = firstAvailable(entry, "section", "key", "type", "screen");
            if (matchesSectionAlias(entrySection, section, aliases)) {
                JSONArray items = entry.optJSONArray("items");
                if (items != null) {
                    return items.toString();
                }
                String rawItems = entry.optString("items", "").trim();
                if (!TextUtils.isEmpty(rawItems)) {
                    return rawItems;
                }
            }
        }
        return "";
    }

    private static boolean matchesSectionAlias(@Nullable String value, @NonNull String section, @NonNull String[] aliases) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }

        // Matching is case-insensitive, so "Movies" matches "movies".
        if (section.equalsIgnoreCase(value)) {
            return true;
        }

        for (String alias : aliases) {
            if (alias.equalsIgnoreCase(value)) {
                return true;
            }
        }

        return false;
    }

    @NonNull
    private static String firstAvailable(@NonNull JSONObject jsonObject, String... keys) {
        for (String key : keys) {
            // Numbers come back as text, for example 28 becomes "28", which lets parsePositiveInt
            // read ids stored as JSON numbers.
            String value = jsonObject.optString(key, "").trim();
            if (!TextUtils.isEmpty(value) && !"null".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return "";
    }

    private static int parsePositiveInt(@Nullable String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }

        try {
            // "12" gives 12 and "-5" gives 0. "12.0", "abc" and values beyond the int range throw
            // and give 0.
            return Math.max(0, Integer.parseInt(value.trim()));
        } catch (Exception ignored) {
            return 0;
        }
    }

    @NonNull
    private static String[] sectionAliases(@NonNull String section) {
        switch (section) {
            case SECTION_MOVIES:
                return new String[]{
                        SECTION_MOVIES,
                        "movie",
                        "movie_submenus",
                        "movies_submenus",
                        "movie_filters",
                        "movies_filters",
                        "filmes_submenus",
                        "movie_page_sections",
                        "movies_page_sections",
                        "filmes_page_sections"
                };
            case SECTION_SHOWS:
                return new String[]{
                        SECTION_SHOWS,
                        "show",
                        "series",
                        "show_submenus",
                        "shows_submenus",
                        "series_submenus",
                        "show_filters",
                        "series_filters",
                        "show_page_sections",
                        "shows_page_sections",
                        "series_page_sections"
                };
            case SECTION_SPORTS:
                return new String[]{
                        SECTION_SPORTS,
                        "sport",
                        "sport_submenus",
                        "sports_submenus",
                        "sport_filters",
                        "sports_filters",
                        "esportes_submenus",
                        "sport_page_sections",
                        "sports_page_sections",
                        "esportes_page_sections"
                };
            case SECTION_HOME:
                return new String[]{
                        SECTION_HOME,
                        "home_submenus",
                        "home_filters",
                        "home_menu_buttons",
                        "inicio_submenus",
                        "home_page_sections",
                        "inicio_page_sections"
                };
            default:
                return new String[]{section};
        }
    }
}
