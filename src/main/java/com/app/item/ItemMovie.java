/*
 * Carries what one movie screen needs: identity and display text, three playback URLs, three fixed
 * quality URLs, three subtitle language and URL pairs, an ad tag URL, a download URL and four
 * boolean switches, on top of what StreamVariantData holds. ActorDirectorDetailActivity fills only
 * the id, name, poster, logo and premium flag for its cards and leaves the rest at their defaults.
 * Every String field starts as "" and every flag as false, so an object filled from partial data
 * reads back empty text and false rather than null.
 */
package com.app.item;

/**
 * Subclassing StreamVariantData gives a movie the same stream-variant data as ItemPlayer, which
 * extends the same base.
 */
public class ItemMovie extends StreamVariantData {

    private String movieId = "";
    private String movieName = "";
    private String movieImage = "";
    private String movieLogo = "";
    private String movieDescription = "";
    private String movieDate = "";
    private String movieDuration = "";
    private String movieContentRating = "";
    private String movieShareLink = "";
    private String movieTrailer = "";
    private String movieType = "";
    /**
     * The three movie URLs are separate fields with no order or fallback enforced here; a URL
     * never set reads as "".
     */
    private String movieUrl = "";
    private String movieUrl2 = "";
    private String movieUrl3 = "";
    private String movieLanguage = "";
    private String movieRating = "";
    private String movieView = "";
    /**
     * Quality URLs are independent of isQuality: setting the flag does not check that any of these
     * three strings is non-empty, so a caller that needs a URL has to test the string as well as
     * the flag.
     */
    private String quality480 = "";
    private String quality720 = "";
    private String quality1080 = "";
    /**
     * Subtitle languages 1 to 3 and URLs 1 to 3 are six unrelated fields to this class; pairing
     * language N with URL N is up to whoever fills and reads them.
     */
    private String subTitleLanguage1 = "";
    private String subTitleLanguage2 = "";
    private String subTitleLanguage3 = "";
    private String subTitleUrl1 = "";
    private String subTitleUrl2 = "";
    private String subTitleUrl3 = "";
    private String vastTagUrl = "";
    private String downloadUrl = "";
    /**
     * All four flags default to false and each is set and read on its own, with no link to the
     * matching strings above; for example isDownload says nothing about whether downloadUrl is
     * empty.
     */
    private boolean isDownload;
    private boolean isPremium;
    private boolean isQuality;
    private boolean isSubTitle;

    public String getMovieId() {
        return movieId;
    }

    /**
     * ActorDirectorDetailActivity passes movie_id read with getString, so a card built there
     * always has an id from the reply; that id is later sent as the "Id" extra to
     * MovieDetailsActivity.
     */
    public void setMovieId(String movieId) {
        this.movieId = movieId;
    }

    public String getMovieName() {
        return movieName;
    }

    public void setMovieName(String movieName) {
        this.movieName = movieName;
    }

    /**
     * Also forwarded as the "pref_image" extra when a movie card is opened from
     * ActorDirectorDetailActivity.
     */
    public String getMovieImage() {
        return movieImage;
    }

    public void setMovieImage(String movieImage) {
        this.movieImage = movieImage;
    }

    public String getMovieLogo() {
        return movieLogo;
    }

    public void setMovieLogo(String movieLogo) {
        this.movieLogo = movieLogo;
    }

    public String getMovieDescription() {
        return movieDescription;
    }

    public void setMovieDescription(String movieDescription) {
        this.movieDescription = movieDescription;
    }

    public String getMovieDate() {
        return movieDate;
    }

    public void setMovieDate(String movieDate) {
        this.movieDate = movieDate;
    }

    public String getMovieDuration() {
        return movieDuration;
    }

    public void setMovieDuration(String movieDuration) {
        this.movieDuration = movieDuration;
    }

    public String getMovieContentRating() {
        return movieContentRating;
    }

    public void setMovieContentRating(String movieContentRating) {
        this.movieContentRating = movieContentRating;
    }

    public String getMovieShareLink() {
        return movieShareLink;
    }

    public void setMovieShareLink(String movieShareLink) {
        this.movieShareLink = movieShareLink;
    }

    public String getMovieTrailer() {
        return movieTrailer;
    }

    public void setMovieTrailer(String movieTrailer) {
        this.movieTrailer = movieTrailer;
    }

    public String getMovieType() {
        return movieType;
    }

    public void setMovieType(String movieType) {
        this.movieType = movieType;
    }

    public String getMovieUrl() {
        return movieUrl;
    }

    public void setMovieUrl(String movieUrl) {
        this.movieUrl = movieUrl;
    }

    public String getMovieUrl2() {
        return movieUrl2;
    }

    public void setMovieUrl2(String movieUrl2) {
        this.movieUrl2 = movieUrl2;
    }

    public String getMovieUrl3() {
        return movieUrl3;
    }

    public void setMovieUrl3(String movieUrl3) {
        this.movieUrl3 = movieUrl3;
    }

    public void setMovieLanguage(String movieLanguage) {
        this.movieLanguage = movieLanguage;
    }

    public void setMovieRating(String movieRating) {
        this.movieRating = movieRating;
    }

    public void setMovieView(String movieView) {
        this.movieView = movieView;
    }

    public String getQuality480() {
        return quality480;
    }

    public void setQuality480(String quality480) {
        this.quality480 = quality480;
    }

    public String getQuality720() {
        return quality720;
    }

    public void setQuality720(String quality720) {
        this.quality720 = quality720;
    }

    public String getQuality1080() {
        return quality1080;
    }

    public void setQuality1080(String quality1080) {
        this.quality1080 = quality1080;
    }

    public String getSubTitleLanguage1() {
        return subTitleLanguage1;
    }

    public void setSubTitleLanguage1(String subTitleLanguage1) {
        this.subTitleLanguage1 = subTitleLanguage1;
    }

    public String getSubTitleLanguage2() {
        return subTitleLanguage2;
    }

    public void setSubTitleLanguage2(String subTitleLanguage2) {
        this.subTitleLanguage2 = subTitleLanguage2;
    }

    public String getSubTitleLanguage3() {
        return subTitleLanguage3;
    }

    public void setSubTitleLanguage3(String subTitleLanguage3) {
        this.subTitleLanguage3 = subTitleLanguage3;
    }

    public String getSubTitleUrl1() {
        return subTitleUrl1;
    }

    public void setSubTitleUrl1(String subTitleUrl1) {
        this.subTitleUrl1 = subTitleUrl1;
    }

    public String getSubTitleUrl2() {
        return subTitleUrl2;
    }

    public void setSubTitleUrl2(String subTitleUrl2) {
        this.subTitleUrl2 = subTitleUrl2;
    }

    public String getSubTitleUrl3() {
        return subTitleUrl3;
    }

    public void setSubTitleUrl3(String subTitleUrl3) {
        this.subTitleUrl3 = subTitleUrl3;
    }

    public String getVastTagUrl() {
        return vastTagUrl;
    }

    public void setVastTagUrl(String vastTagUrl) {
        this.vastTagUrl = vastTagUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public boolean isDownload() {
        return isDownload;
    }

    public void setDownload(boolean download) {
        isDownload = download;
    }

    public boolean isPremium() {
        return isPremium;
    }

    /**
     * Set from a movie_access value of "Paid" (letter case ignored) in
     * ActorDirectorDetailActivity; any other value, including a missing one, gives false.
     */
    public void setPremium(boolean premium) {
        isPremium = premium;
    }

    public boolean isQuality() {
        return isQuality;
    }

    public void setQuality(boolean quality) {
        isQuality = quality;
    }

    public boolean isSubTitle() {
        return isSubTitle;
    }

    public void setSubTitle(boolean subTitle) {
        isSubTitle = subTitle;
    }
}
