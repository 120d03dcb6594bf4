/*
 * Immutable description of one catalog submenu entry: a label, a kind string compared against the
 * TYPE_ constants, a value, and optional image, logo, display style, content type and genre id.
 * The full constructor normalises every input once, so the getters and the isGenreShortcut,
 * isGenreFilter and isValid checks need no null or whitespace handling. The shorter constructors
 * fill the extra fields with empty strings and genre id 0, so both genre checks return false for
 * three-argument items.
 */
package com.app.item;

import android.text.TextUtils;

public class CatalogSubmenuItem {
    public static final String TYPE_ALL = "all";
    public static final String TYPE_LATEST = "latest";
    public static final String TYPE_TOP10 = "top10";
    public static final String TYPE_PREMIUM = "premium";
    public static final String TYPE_RECENT = "recent";
    public static final String TYPE_SECTION_TITLE = "section_title";
    public static final String TYPE_KEYWORD = "keyword";
    public static final String TYPE_GENRE_SHORTCUT = "genre_shortcut";
    public static final String TYPE_GENRE_FILTER = "genre_filter";
    public static final String TYPE_CONTENT_TYPE = "content_type";
    public static final String TYPE_PAGE_SECTION = "page_section";

    private final String label;
    private final String type;
    private final String value;
    private final String imageUrl;
    private final String logoUrl;
    private final String displayStyle;
    private final String contentType;
    private final int genreId;

    public CatalogSubmenuItem(String label, String type, String value) {
        this(label, type, value, "", "", "", "", 0);
    }

    public CatalogSubmenuItem(String label, String type, String value, String imageUrl, String displayStyle, String contentType, int genreId) {
        // Same as the full constructor with an empty logo URL.
        this(label, type, value, imageUrl, "", displayStyle, contentType, genreId);
    }

    public CatalogSubmenuItem(String label, String type, String value,
                              String imageUrl, String logoUrl, String displayStyle, String contentType, int genreId) {
        this.label = label == null ? "" : label.trim();
        // A null or empty type falls back to TYPE_ALL, but the check runs before trimming, so a
        // blank "  " becomes "" rather than "all", while " Genre_Filter " becomes "genre_filter".
        this.type = TextUtils.isEmpty(type) ? TYPE_ALL : type.trim().toLowerCase();
        this.value = value == null ? "" : value.trim();
        this.imageUrl = imageUrl == null ? "" : imageUrl.trim();
        this.logoUrl = logoUrl == null ? "" : logoUrl.trim();
        this.displayStyle = displayStyle == null ? "" : displayStyle.trim().toLowerCase();
        this.contentType = contentType == null ? "" : contentType.trim().toLowerCase();
        // Negative genre ids are clamped, so -3 is stored as 0 and the genre checks treat it as
        // absent.
        this.genreId = Math.max(0, genreId);
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getDisplayStyle() {
        return displayStyle;
    }

    public String getContentType() {
        return contentType;
    }

    public int getGenreId() {
        return genreId;
    }

    public boolean isGenreShortcut() {
        // A shortcut needs an image as well as a positive genre id and content type; a genre
        // filter needs no image.
        return TYPE_GENRE_SHORTCUT.equals(type) && genreId > 0 && !TextUtils.isEmpty(imageUrl) && !TextUtils.isEmpty(contentType);
    }

    public boolean isGenreFilter() {
        return TYPE_GENRE_FILTER.equals(type) && genreId > 0 && !TextUtils.isEmpty(contentType);
    }

    /**
     * Only the label decides validity, and since it was trimmed, a label of spaces is invalid.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(label);
    }
}
