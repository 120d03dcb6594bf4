/*
 * Tells whether a URL points to a YouTube or Vimeo video by searching it for each host's video
 * link pattern. A null URL gives false.
 */
package com.app.util;

import java.util.regex.Pattern;

public class PlayerUtil {

    /**
     * Captures the 11-character id after watch?v=, v/, e/, embed/ or youtu.be/. find() lets the
     * match sit anywhere in the URL.
     */
    private static final Pattern YOUTUBE_PATTERN = Pattern.compile(
            "(?:youtube(?:-nocookie)?\\.com/(?:[^/\\n\\s]+/\\S+/|(?:v|e(?:mbed)?)/|\\S*?[?&]v=)|youtu\\.be/)([a-zA-Z0-9_-]{11})",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern VIMEO_PATTERN = Pattern.compile(
            "vimeo\\.com/(?:video/)?([0-9]+)",
            Pattern.CASE_INSENSITIVE);

    public static boolean isYoutubeUrl(String url) {
        return url != null && YOUTUBE_PATTERN.matcher(url).find();
    }

    public static boolean isVimeoUrl(String url) {
        return url != null && VIMEO_PATTERN.matcher(url).find();
    }
}
