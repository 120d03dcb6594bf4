/*
 * Bundles what a player needs to start playback: a default URL with two backups, three fixed
 * quality URLs, subtitles, an ad tag URL, live and stream-type markers and descriptive playback
 * fields, plus the stream-variant data inherited from StreamVariantData. It is Parcelable so it
 * can travel in an Intent or Bundle; writeToParcel and the Parcel constructor must list fields in
 * exactly the same order and types, with base-class data last. The three resolve methods hand this
 * object and its flat URL fields to StreamVariantUtil, which does the actual selection.
 */
package com.app.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.app.util.StreamVariantUtil;

import java.util.ArrayList;
import java.util.Map;

public class ItemPlayer extends StreamVariantData implements Parcelable {

    private String defaultUrl = "";
    private String backupUrl2 = "";
    private String backupUrl3 = "";
    private String quality480 = "";
    private String quality720 = "";
    private String quality1080 = "";
    private boolean isQuality;
    private boolean isSubTitle;
    private ArrayList<ItemSubTitle> subTitles = new ArrayList<>();
    private String vastTagUrl = "";
    private boolean isLive;
    private String streamType = "";
    private String playbackKey = "";
    private String playbackContentType = "";
    private String playbackContentId = "";
    private String playbackTitle = "";
    private String playbackSubtitle = "";
    private String playbackSchedule = "";
    private int playbackProgressPercent;

    /**
     * Leaves every String at "", flags false, progress 0 and an empty subtitle list; callers fill
     * it with setters.
     */
    public ItemPlayer() {
    }

    /**
     * Reads fields back in the order writeToParcel writes them; a mismatch in order or type
     * misaligns every later read. The unchecked warning is suppressed because readSerializable
     * returns a plain Serializable that is cast to the nested map type. A String written as null
     * reads back as null, so the "" defaults do not survive a round trip in that case.
     */
    @SuppressWarnings("unchecked")
    protected ItemPlayer(Parcel in) {
        defaultUrl = in.readString();
        backupUrl2 = in.readString();
        backupUrl3 = in.readString();
        quality480 = in.readString();
        quality720 = in.readString();
        quality1080 = in.readString();
        // Booleans travel as one byte, 1 for true and 0 for false, matching the writes in
        // writeToParcel.
        isQuality = in.readByte() != 0;
        isSubTitle = in.readByte() != 0;
        // Rebuilt through ItemSubTitle.CREATOR, so each subtitle uses ItemSubTitle's own
        // three-string layout.
        subTitles = in.createTypedArrayList(ItemSubTitle.CREATOR);
        vastTagUrl = in.readString();
        isLive = in.readByte() != 0;
        streamType = in.readString();
        playbackKey = in.readString();
        playbackContentType = in.readString();
        playbackContentId = in.readString();
        playbackTitle = in.readString();
        playbackSubtitle = in.readString();
        playbackSchedule = in.readString();
        playbackProgressPercent = in.readInt();
        // Base-class state comes last and is restored through its setters, in the same order
        // writeToParcel takes it from the getters.
        setStreamVariants((Map<String, Map<String, StreamVariant>>) in.readSerializable());
        setAvailableLanguages(in.createStringArrayList());
        setAvailableQualities(in.createStringArrayList());
    }

    /**
     * Android looks up this static CREATOR field to rebuild ItemPlayer from a Parcel; newArray
     * only allocates an array of nulls of the requested size.
     */
    public static final Creator<ItemPlayer> CREATOR = new Creator<ItemPlayer>() {
        @Override
        public ItemPlayer createFromParcel(Parcel in) {
            return new ItemPlayer(in);
        }

        @Override
        public ItemPlayer[] newArray(int size) {
            return new ItemPlayer[size];
        }
    };

    public String getDefaultUrl() {
        return defaultUrl;
    }

    public void setDefaultUrl(String defaultUrl) {
        this.defaultUrl = defaultUrl;
    }

    public String getBackupUrl2() {
        return backupUrl2;
    }

    public void setBackupUrl2(String backupUrl2) {
        this.backupUrl2 = backupUrl2;
    }

    public String getBackupUrl3() {
        return backupUrl3;
    }

    public void setBackupUrl3(String backupUrl3) {
        this.backupUrl3 = backupUrl3;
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

    /**
     * Returns the stored list itself, so changes made by the caller show up in this object and in
     * the next writeToParcel.
     */
    public ArrayList<ItemSubTitle> getSubTitles() {
        return subTitles;
    }

    public void setSubTitles(ArrayList<ItemSubTitle> subTitles) {
        this.subTitles = subTitles;
    }

    public String getVastTagUrl() {
        return vastTagUrl;
    }

    public void setVastTagUrl(String vastTagUrl) {
        this.vastTagUrl = vastTagUrl;
    }

    public boolean isLive() {
        return isLive;
    }

    public void setLive(boolean live) {
        isLive = live;
    }

    public String getStreamType() {
        return streamType;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    public String getPlaybackKey() {
        return playbackKey;
    }

    public void setPlaybackKey(String playbackKey) {
        this.playbackKey = playbackKey;
    }

    public String getPlaybackContentType() {
        return playbackContentType;
    }

    public void setPlaybackContentType(String playbackContentType) {
        this.playbackContentType = playbackContentType;
    }

    public String getPlaybackContentId() {
        return playbackContentId;
    }

    public void setPlaybackContentId(String playbackContentId) {
        this.playbackContentId = playbackContentId;
    }

    public String getPlaybackTitle() {
        return playbackTitle;
    }

    public void setPlaybackTitle(String playbackTitle) {
        this.playbackTitle = playbackTitle;
    }

    public String getPlaybackSubtitle() {
        return playbackSubtitle;
    }

    public void setPlaybackSubtitle(String playbackSubtitle) {
        this.playbackSubtitle = playbackSubtitle;
    }

    public String getPlaybackSchedule() {
        return playbackSchedule;
    }

    public void setPlaybackSchedule(String playbackSchedule) {
        this.playbackSchedule = playbackSchedule;
    }

    public int getPlaybackProgressPercent() {
        return playbackProgressPercent;
    }

    public void setPlaybackProgressPercent(int playbackProgressPercent) {
        this.playbackProgressPercent = playbackProgressPercent;
    }

    public ArrayList<String> resolveAvailableLanguages() {
        return StreamVariantUtil.resolveAvailableLanguages(this);
    }

    /**
     * Passes the chosen language with defaultUrl and the 480, 720 and 1080 URLs alongside this
     * object.
     */
    public ArrayList<String> resolveAvailableQualities(String language) {
        return StreamVariantUtil.resolveAvailableQualities(this, language, defaultUrl, quality480, quality720, quality1080);
    }

    /**
     * Argument order matters: language, quality, then defaultUrl, the three quality URLs and
     * finally backupUrl2 and backupUrl3; swapping any two Strings compiles but hands
     * StreamVariantUtil the wrong URL.
     */
    public ArrayList<String> resolveCandidateStreamUrls(String language, String quality) {
        return StreamVariantUtil.resolveSourceUrls(this, language, quality, defaultUrl, quality480, quality720, quality1080,
                backupUrl2, backupUrl3);
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(defaultUrl);
        dest.writeString(backupUrl2);
        dest.writeString(backupUrl3);
        dest.writeString(quality480);
        dest.writeString(quality720);
        dest.writeString(quality1080);
        // Written as 1 or 0 so the constructor's readByte() != 0 restores the flag.
        dest.writeByte((byte) (isQuality ? 1 : 0));
        dest.writeByte((byte) (isSubTitle ? 1 : 0));
        dest.writeTypedList(subTitles);
        dest.writeString(vastTagUrl);
        dest.writeByte((byte) (isLive ? 1 : 0));
        dest.writeString(streamType);
        dest.writeString(playbackKey);
        dest.writeString(playbackContentType);
        dest.writeString(playbackContentId);
        dest.writeString(playbackTitle);
        dest.writeString(playbackSubtitle);
        dest.writeString(playbackSchedule);
        dest.writeInt(playbackProgressPercent);
        // The variant map goes through Java serialization, so the map and its StreamVariant values
        // must be Serializable at runtime or this write fails.
        dest.writeSerializable(getStreamVariants());
        dest.writeStringList(getAvailableLanguages());
        dest.writeStringList(getAvailableQualities());
    }
}
