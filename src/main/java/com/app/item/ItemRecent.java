/*
 * Overrides the season and episode id accessors of ItemHomeContent so they read and write two
 * fields kept in this class, both null until set.
 */
package com.app.item;

public class ItemRecent extends ItemHomeContent {

    private String episodeId;
    private String seasonId;

    @Override
    public String getSeasonId() {
        return seasonId;
    }

    @Override
    public void setSeasonId(String seasonId) {
        this.seasonId = seasonId;
    }

    @Override
    public String getEpisodeId() {
        return episodeId;
    }

    @Override
    public void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }
}
