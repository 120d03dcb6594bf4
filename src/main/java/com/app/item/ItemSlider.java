/*
 * Describes one slider banner: an id, title, image, logo, type, description, rating, year and meta
 * text, all Strings that start as "", plus a premium flag that starts false. Rating and year are
 * kept as text, so no numeric check or format is applied when they are set.
 */
package com.app.item;

public class ItemSlider {

    private String id = "";
    private String sliderTitle = "";
    private String sliderImage = "";
    private String sliderLogo = "";
    /**
     * Stored as free text; nothing here restricts it to a set of values, so matching on it is left
     * to the reader.
     */
    private String sliderType = "";
    private String sliderDescription = "";
    /**
     * Any string is accepted, including "" when no rating is given, which is also the starting
     * value.
     */
    private String sliderRating = "";
    private String sliderYear = "";
    private String sliderMeta = "";
    private boolean isPremium;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSliderTitle() {
        return sliderTitle;
    }

    public void setSliderTitle(String sliderTitle) {
        this.sliderTitle = sliderTitle;
    }

    public String getSliderImage() {
        return sliderImage;
    }

    public void setSliderImage(String sliderImage) {
        this.sliderImage = sliderImage;
    }

    public String getSliderLogo() {
        return sliderLogo;
    }

    public void setSliderLogo(String sliderLogo) {
        this.sliderLogo = sliderLogo;
    }

    public String getSliderType() {
        return sliderType;
    }

    public void setSliderType(String sliderType) {
        this.sliderType = sliderType;
    }

    public String getSliderDescription() {
        return sliderDescription;
    }

    public void setSliderDescription(String sliderDescription) {
        this.sliderDescription = sliderDescription;
    }

    public String getSliderRating() {
        return sliderRating;
    }

    public void setSliderRating(String sliderRating) {
        this.sliderRating = sliderRating;
    }

    public String getSliderYear() {
        return sliderYear;
    }

    public void setSliderYear(String sliderYear) {
        this.sliderYear = sliderYear;
    }

    public String getSliderMeta() {
        return sliderMeta;
    }

    public void setSliderMeta(String sliderMeta) {
        this.sliderMeta = sliderMeta;
    }

    public void setPremium(boolean premium) {
        isPremium = premium;
    }
}
