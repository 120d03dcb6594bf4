/*
 * Holds one TV channel's id, name and image as Strings that start empty, plus a premium flag that
 * starts false, all changed only through setters.
 */
package com.app.item;

public class ItemTV {

    private String tvId = "";
    private String tvName = "";
    private String tvImage = "";
    private boolean isPremium;

    public String getTvId() {
        return tvId;
    }

    public void setTvId(String tvId) {
        this.tvId = tvId;
    }

    public String getTvName() {
        return tvName;
    }

    public void setTvName(String tvName) {
        this.tvName = tvName;
    }

    public String getTvImage() {
        return tvImage;
    }

    public void setTvImage(String tvImage) {
        this.tvImage = tvImage;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public void setPremium(boolean premium) {
        isPremium = premium;
    }
}
