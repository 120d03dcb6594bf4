/*
 * Holds one home-screen row: id, title and type strings, the list of ItemHomeContent entries it
 * shows, and an int display order that defaults to 0.
 */
package com.app.item;

import java.util.ArrayList;

public class ItemHome {

    private String homeId = "";
    private String homeTitle = "";
    private String homeType = "";
    /**
     * Starts as an empty list, and the getter hands back this same list, so adding to the returned
     * list changes the row itself; the setter replaces it by reference.
     */
    private ArrayList<ItemHomeContent> itemHomeContents = new ArrayList<>();
    private int displayOrder;

    public String getHomeId() {
        return homeId;
    }

    public void setHomeId(String homeId) {
        this.homeId = homeId;
    }

    public String getHomeTitle() {
        return homeTitle;
    }

    public void setHomeTitle(String homeTitle) {
        this.homeTitle = homeTitle;
    }

    public String getHomeType() {
        return homeType;
    }

    public void setHomeType(String homeType) {
        this.homeType = homeType;
    }

    public ArrayList<ItemHomeContent> getItemHomeContents() {
        return itemHomeContents;
    }

    public void setItemHomeContents(ArrayList<ItemHomeContent> itemHomeContents) {
        this.itemHomeContents = itemHomeContents;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }
}
