/*
 * One entry in a settings list, either a header or an actionable row, told apart by viewType. The
 * constructor is private, so instances come only from the header and row factories.
 */
package com.app.item;

public class SettingEntry {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ROW = 1;

    /**
     * Action IDs begin at 10, so they never overlap the two view types or the -1 that headers
     * carry.
     */
    public static final int ACTION_ACCOUNT = 10;
    public static final int ACTION_SUBSCRIPTION = 11;
    public static final int ACTION_PASSWORD = 12;
    public static final int ACTION_LANGUAGE = 13;
    public static final int ACTION_QUALITY = 14;
    public static final int ACTION_NOTIFICATIONS = 15;
    public static final int ACTION_PRIVACY = 16;
    public static final int ACTION_TERMS = 17;
    public static final int ACTION_LOGOUT = 18;

    private final int viewType;
    private final int actionId;
    private final String title;
    private final int iconResId;
    private final boolean destructive;

    private SettingEntry(int viewType, int actionId, String title, int iconResId, boolean destructive) {
        this.viewType = viewType;
        this.actionId = actionId;
        this.title = title;
        this.iconResId = iconResId;
        this.destructive = destructive;
    }

    public static SettingEntry header(String title) {
        // Headers get action ID -1, icon 0 and no destructive flag, so code that acts on action
        // IDs will never match one.
        return new SettingEntry(TYPE_HEADER, -1, title, 0, false);
    }

    /**
     * The action ID and icon are stored without checking them against the constants above.
     */
    public static SettingEntry row(int actionId, String title, int iconResId, boolean destructive) {
        return new SettingEntry(TYPE_ROW, actionId, title, iconResId, destructive);
    }

    public int getViewType() {
        return viewType;
    }

    public int getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }

    public int getIconResId() {
        return iconResId;
    }

    public boolean isDestructive() {
        return destructive;
    }
}
