/*
 * Mutable record of one notification: its identifiers, text, a related post id and type, an
 * external link, when it was received and whether it was opened. Every string field starts as ""
 * and each setter turns null into "", so getters never return null.
 */
package com.app.item;

public class ItemNotificationHistory {
    private String id = "";
    private String title = "";
    private String message = "";
    private String postId = "";
    private String postType = "";
    private String externalLink = "";
    private long receivedAt = 0L;
    /**
     * Stays false until setOpened(true) is called.
     */
    private boolean opened = false;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id == null ? "" : id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message == null ? "" : message;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId == null ? "" : postId;
    }

    public String getPostType() {
        return postType;
    }

    public void setPostType(String postType) {
        this.postType = postType == null ? "" : postType;
    }

    public String getExternalLink() {
        return externalLink;
    }

    public void setExternalLink(String externalLink) {
        this.externalLink = externalLink == null ? "" : externalLink;
    }

    public long getReceivedAt() {
        return receivedAt;
    }

    public void setReceivedAt(long receivedAt) {
        // Negative times are clamped, so setReceivedAt(-5) stores 0, the same as the unset
        // default.
        this.receivedAt = Math.max(0L, receivedAt);
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }
}
