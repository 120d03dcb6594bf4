/*
 * An immutable chat message: the full constructor stores all eleven values as given, including
 * nulls, and each getter returns one of them unchanged.
 */
package com.app.item;

public class LiveChatMessage {
    private final String messageId;
    private final String userId;
    private final String userName;
    private final String message;
    private final String avatarLabel;
    private final String userColorHex;
    private final String avatarUrl;
    private final long createdAtUnix;
    private final boolean mine;
    private final boolean showBadge;
    private final String badgeLabel;

    public LiveChatMessage(String messageId,
                           String userId,
                           String userName,
                           String message,
                           String avatarLabel,
                           String userColorHex,
                           String avatarUrl,
                           long createdAtUnix,
                           boolean mine,
                           boolean showBadge,
                           String badgeLabel) {
        // Nothing is checked or copied, so callers must handle null names, texts or colors
        // themselves.
        this.messageId = messageId;
        this.userId = userId;
        this.userName = userName;
        this.message = message;
        this.avatarLabel = avatarLabel;
        this.userColorHex = userColorHex;
        this.avatarUrl = avatarUrl;
        this.createdAtUnix = createdAtUnix;
        this.mine = mine;
        this.showBadge = showBadge;
        this.badgeLabel = badgeLabel;
    }

    /**
     * Shorter form for messages without sender details. It sets userId to an empty string but
     * avatarUrl to null, createdAtUnix to 0 and mine to false, so checks for a missing user ID and
     * a missing avatar must differ.
     */
    public LiveChatMessage(String messageId, String userName, String message, String avatarLabel, String userColorHex, boolean showBadge, String badgeLabel) {
        this(messageId, "", userName, message, avatarLabel, userColorHex, null, 0L, false, showBadge, badgeLabel);
    }

    public String getMessageId() { return messageId; }
    public String getUserId() { return userId; }
    public String getUserName() { return userName; }
    public String getMessage() { return message; }
    public String getAvatarLabel() { return avatarLabel; }
    public String getAvatarUrl() { return avatarUrl; }
    public long getCreatedAtUnix() { return createdAtUnix; }
    public boolean isMine() { return mine; }
    public String getUserColorHex() { return userColorHex; }
    public boolean isShowBadge() { return showBadge; }
    public String getBadgeLabel() { return badgeLabel; }
}
