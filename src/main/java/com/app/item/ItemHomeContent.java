/*
 * Describes one card inside a home row: ids for the video and its season and episode, display
 * strings for title, images, badge and meta, plus a premium flag and an int watch progress. All
 * strings start as "" and the two primitives start at false and 0, so an entry filled field by
 * field never yields null unless a setter is given null.
 */
package com.app.item;

public class ItemHomeContent {

    private String videoId = "";
    private String videoTitle = "";
    private String videoImage = "";
    private String videoLogo = "";
    private String videoType = "";
    /**
     * Kept separately from ItemHome's own homeType; nothing here copies the row's type into its
     * entries, so whoever fills them sets both.
     */
    private String homeType = "";
    private String cardStyle = "";
    private String videoBadge = "";
    private String videoMeta = "";
    private String seasonId = "";
    private String episodeId = "";
    private boolean isPremium;
    /**
     * A plain int with no range check; any value the caller stores, negative or above 100, is
     * returned unchanged.
     */
    private int watchProgress;

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    public String getVideoImage() {
        return videoImage;
    }

    public void setVideoImage(String videoImage) {
        this.videoImage = videoImage;
    }

    public String getVideoLogo() {
        return videoLogo;
    }

    public void setVideoLogo(String videoLogo) {
        this.videoLogo = videoLogo;
    }

    public String getVideoType() {
        return videoType;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    public String getHomeType() {
        return homeType;
    }

    public void setHomeType(String homeType) {
        this.homeType = homeType;
    }

    public String getCardStyle() {
        return cardStyle;
    }

    public void setCardStyle(String cardStyle) {
        this.cardStyle = cardStyle;
    }

    public String getVideoBadge() {
        return videoBadge;
    }

    public void setVideoBadge(String videoBadge) {
        this.videoBadge = videoBadge;
    }

    public String getVideoMeta() {
        return videoMeta;
    }

    public void setVideoMeta(String videoMeta) {
        this.videoMeta = videoMeta;
    }

    public String getSeasonId() {
        return seasonId;
    }

    public void setSeasonId(String seasonId) {
        this.seasonId = seasonId;
    }

    public String getEpisodeId() {
        return episodeId;
    }

    public void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public void setPremium(boolean premium) {
        isPremium = premium;
    }

    public int getWatchProgress() {
        return watchProgress;
    }

    public void setWatchProgress(int watchProgress) {
        this.watchProgress = watchProgress;
    }
}
