/*
 * Turns a notification's data into an activity launch. The data comes either as a raw JSON payload
 * or as a stored history entry. Both entry points reduce it to a normalized type, a post id and a
 * link, then call open. open tries a detail screen for the id first, then a VIEW intent for the
 * link, and falls back to the splash screen. Every intent has FLAG_ACTIVITY_NEW_TASK, which lets
 * startActivity work from a non-activity Context.
 */
package com.app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.app.item.ItemNotificationHistory;
import com.app.truefutv.MovieDetailsActivity;
import com.app.truefutv.ShowDetailsActivity;
import com.app.truefutv.SplashActivity;
import com.app.truefutv.SportDetailsActivity;
import com.app.truefutv.TVDetailsActivity;

import java.util.Locale;

import org.json.JSONObject;

public final class NotificationContentRouter {

    private NotificationContentRouter() {}

    public static void openFromPayload(Context context, JSONObject data) {
        if (context == null) {
            return;
        }

        // Each lookup takes the first key in its list with a non-blank value other than "null".
        // For example, {"video_id":"42","id":"7"} gives postId "42".
        String postId = firstValue(data, "post_id", "video_id", "id");
        String type = normalizeType(firstValue(data, "type", "post_type", "video_type", "content_type"));
        String link = firstValue(data, "external_link", "url", "link", "deeplink");
        open(context, type, postId, link);
    }

    public static void openFromHistory(Context context, ItemNotificationHistory item) {
        if (context == null) {
            return;
        }
        // A missing history item still opens the app, through the splash screen.
        if (item == null) {
            openFallback(context);
            return;
        }
        open(context,
                normalizeType(item.getPostType()),
                safe(item.getPostId()),
                safe(item.getExternalLink()));
    }

    private static void open(Context context, String type, String postId, String link) {
        // A usable post id always wins over a link, even when both are present.
        if (!TextUtils.isEmpty(postId) && !"null".equalsIgnoreCase(postId)) {
            // The detail screen receives the id under the extra "Id", along with an
            // "isNotification" flag set to true.
            Intent intent = new Intent(context, resolveDetailActivity(type));
            intent.putExtra("Id", postId);
            intent.putExtra("isNotification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }

        // The values "false" and "null" are rejected as well as empty ones.
        if (!TextUtils.isEmpty(link) && !"false".equalsIgnoreCase(link) && !"null".equalsIgnoreCase(link)) {
            // If parsing the URI or starting the activity throws, for example when no app handles
            // the link, control falls through to the splash screen.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            } catch (Exception ignored) {
            }
        }

        openFallback(context);
    }

    private static void openFallback(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Any type other than these three, including "Sports" and the empty string, opens
     * SportDetailsActivity.
     */
    private static Class<?> resolveDetailActivity(String type) {
        if ("Movies".equals(type)) {
            return MovieDetailsActivity.class;
        }
        if ("Shows".equals(type)) {
            return ShowDetailsActivity.class;
        }
        if ("LiveTV".equals(type)) {
            return TVDetailsActivity.class;
        }
        return SportDetailsActivity.class;
    }

    /**
     * Substring checks run in a fixed order and the first hit wins. "tv_show" becomes "Shows"
     * because "show" is tested before "tv", and "movie series" becomes "Movies". A value that
     * matches nothing is returned trimmed, with its case kept.
     */
    private static String normalizeType(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return "";
        }

        String value = raw.trim().toLowerCase(Locale.US);
        if (value.contains("movie")) {
            return "Movies";
        }
        if (value.contains("show") || value.contains("series")) {
            return "Shows";
        }
        if (value.contains("live") || value.contains("tv") || value.contains("channel")) {
            return "LiveTV";
        }
        if (value.contains("sport")) {
            return "Sports";
        }

        return raw.trim();
    }

    private static String firstValue(JSONObject data, String... keys) {
        if (data == null || keys == null) {
            return "";
        }

        for (String key : keys) {
            String value = data.optString(key, "").trim();
            if (!TextUtils.isEmpty(value) && !"null".equalsIgnoreCase(value)) {
                return value;
            }
        }

        return "";
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
