/*
 * Holds a series card's id, name, images, description, language, content rating and premium flag;
 * strings start as "" and the flag as false. ActorDirectorDetailActivity gets these from
 * ShowDetailsActivity.parseShowCard and uses getShowId and getShowImage as the "Id" and
 * "pref_image" extras when a card is tapped.
 */
package com.app.item;

public class ItemShow {

    private String showId = "";
    private String showName = "";
    private String showImage = "";
    private String showLogo = "";
    private String showDescription = "";
    private String showLanguage = "";
    private String showContentRating = "";
    /**
     * Defaults to false, so a show whose parser never calls setPremium reads as not premium.
     */
    private boolean isPremium;

    public String getShowId() {
        return showId;
    }

    public void setShowId(String showId) {
        this.showId = showId;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public String getShowImage() {
        return showImage;
    }

    public void setShowImage(String showImage) {
        this.showImage = showImage;
    }

    public String getShowLogo() {
        return showLogo;
    }

    public void setShowLogo(String showLogo) {
        this.showLogo = showLogo;
    }

    public String getShowDescription() {
        return showDescription;
    }

    public void setShowDescription(String showDescription) {
        this.showDescription = showDescription;
    }

    public String getShowLanguage() {
        return showLanguage;
    }

    public void setShowLanguage(String showLanguage) {
        this.showLanguage = showLanguage;
    }

    public void setShowContentRating(String showContentRating) {
        this.showContentRating = showContentRating;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public void setPremium(boolean premium) {
        isPremium = premium;
    }
}
