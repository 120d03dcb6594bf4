/*
 * Collects one stream's cast details through Builder and turns them into a MediaInfo in
 * createMediaInfo, which Casty's player calls when it loads media.
 */
package com.app.cast;

import android.net.Uri;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;

/**
 * What is sent to the cast device for one stream: its URL, stream and content type and the
 * metadata shown on the receiver.
 */
public class MediaData {

    private final String url;
    /**
     * Defaults when the builder leaves them unset: a buffered stream, movie metadata, and an empty
     * content type, title and subtitle.
     */
    private int streamType = MediaInfo.STREAM_TYPE_BUFFERED;
    private String contentType = "";
    private int mediaType = MediaMetadata.MEDIA_TYPE_MOVIE;
    private String title = "";
    private String subtitle = "";
    /**
     * Filled only through addPhotoUrl.
     */
    private final ArrayList<String> photoUrls = new ArrayList<>();

    private MediaData(String url) {
        this.url = url;
    }

    /**
     * Builds fresh metadata on each call: the title and subtitle, then one WebImage per stored
     * photo URL, in the order they were added.
     */
    MediaInfo createMediaInfo() {
        MediaMetadata metadata = new MediaMetadata(mediaType);
        metadata.putString(MediaMetadata.KEY_TITLE, title);
        metadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
        for (String photoUrl : photoUrls) {
            metadata.addImage(new WebImage(Uri.parse(photoUrl)));
        }
        return new MediaInfo.Builder(url)
                .setStreamType(streamType)
                .setContentType(contentType)
                .setMetadata(metadata)
                .build();
    }

    public static class Builder {
        private final MediaData mediaData;

        public Builder(String url) {
            mediaData = new MediaData(url);
        }

        public Builder setStreamType(int streamType) {
            mediaData.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            mediaData.contentType = contentType;
            return this;
        }

        public Builder setMediaType(int mediaType) {
            mediaData.mediaType = mediaType;
            return this;
        }

        public Builder setTitle(String title) {
            mediaData.title = title;
            return this;
        }

        public Builder setSubtitle(String subtitle) {
            mediaData.subtitle = subtitle;
            return this;
        }

        public Builder addPhotoUrl(String photoUrl) {
            // Null and empty URLs are skipped, so no WebImage is built for them.
            if (photoUrl != null && !photoUrl.isEmpty()) {
                mediaData.photoUrls.add(photoUrl);
            }
            return this;
        }

        public MediaData build() {
            // Returns the instance the setters filled in, not a copy, so later builder calls still
            // change it.
            return mediaData;
        }
    }
}
