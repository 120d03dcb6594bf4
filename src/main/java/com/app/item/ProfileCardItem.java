/*
 * An immutable profile card: the constructor stores the title, meta text, badge and image URL as
 * given, including nulls, and each getter returns one.
 */
package com.app.item;

public class ProfileCardItem {
    private final String title;
    private final String meta;
    private final String badge;
    private final String imageUrl;

    public ProfileCardItem(String title, String meta, String badge, String imageUrl) {
        this.title = title;
        this.meta = meta;
        this.badge = badge;
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getMeta() {
        return meta;
    }

    public String getBadge() {
        return badge;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
