/*
 * Holds a live category's id, name, channel count, enabled flag and sort order.
 */
package com.app.item;

public class LiveCategoryItem {

    private String categoryId = "";
    private String categoryName = "";
    /**
     * Starts at -1 rather than 0, so a stored count of zero can be told apart from a count that
     * was never set.
     */
    private int channelCount = -1;
    private boolean isEnabled = true;
    /**
     * Starts at Integer.MAX_VALUE, so in an ascending comparison on getOrder an item never given
     * an order ranks after any item that was.
     */
    private int order = Integer.MAX_VALUE;

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
