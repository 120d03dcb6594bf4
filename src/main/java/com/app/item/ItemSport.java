/*
 * Holds one sports video entry: id, name, image, date, duration, category and description as
 * Strings starting at "", and a premium flag starting false. Date and duration are plain text, so
 * any parsing or formatting is up to the code that reads them.
 */
package com.app.item;

public class ItemSport {

    private String sportId = "";
    private String sportName = "";
    private String sportImage = "";
    private String sportDate = "";
    private String sportDuration = "";
    /**
     * Category is free text, not checked against any list of categories here.
     */
    private String sportCategory = "";
    private String sportDescription = "";
    /**
     * Set through setPremium and read through isPremium, the same boolean naming the other item
     * classes use.
     */
    private boolean isPremium;

    public String getSportId() {
        return sportId;
    }

    public void setSportId(String sportId) {
        this.sportId = sportId;
    }

    public String getSportName() {
        return sportName;
    }

    public void setSportName(String sportName) {
        this.sportName = sportName;
    }

    public String getSportImage() {
        return sportImage;
    }

    public void setSportImage(String sportImage) {
        this.sportImage = sportImage;
    }

    public String getSportDate() {
        return sportDate;
    }

    public void setSportDate(String sportDate) {
        this.sportDate = sportDate;
    }

    public String getSportDuration() {
        return sportDuration;
    }

    public void setSportDuration(String sportDuration) {
        this.sportDuration = sportDuration;
    }

    public String getSportCategory() {
        return sportCategory;
    }

    public void setSportCategory(String sportCategory) {
        this.sportCategory = sportCategory;
    }

    public String getSportDescription() {
        return sportDescription;
    }

    public void setSportDescription(String sportDescription) {
        this.sportDescription = sportDescription;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public void setPremium(boolean premium) {
        isPremium = premium;
    }
}
