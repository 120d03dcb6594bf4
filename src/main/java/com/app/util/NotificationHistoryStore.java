/*
 * Keeps a history of received and opened notifications in shared preferences, stored as one JSON
 * array string, newest first, with at most MAX_ITEMS entries. Recording builds an item from the
 * title, message and payload. If an entry with the same content signature already exists, the item
 * is merged into it, and the result moves to the front of the list. markAsOpened sets the opened
 * flag on one matching entry. Each public method is static synchronized, and every change re-reads
 * the whole list, edits it and rewrites it, so these updates do not interleave within one process.
 */
package com.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.app.item.ItemNotificationHistory;
import com.app.truefutv.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationHistoryStore {

    private static final String PREF_NAME = "VideoStreamingApp";
    private static final String PREF_HISTORY = "pref_notification_history";
    /**
     * After each record, entries beyond this count are removed from the end of the list, which
     * holds the oldest ones.
     */
    private static final int MAX_ITEMS = 250;

    private NotificationHistoryStore() {}

    /**
     * A received notification is stored unopened. If it merges into an existing entry that was
     * already opened, that flag is kept.
     */
    public static synchronized void recordFromReceive(Context context,
                                                      String title,
                                                      String message,
                                                      JSONObject data) {
        recordInternal(context, title, message, data, false);
    }

    /**
     * Opening a notification records it with opened set to true. If the same content was already
     * recorded on receipt, the two merge into one entry.
     */
    public static synchronized void recordFromOpen(Context context,
                                                   String title,
                                                   String message,
                                                   JSONObject data) {
        recordInternal(context, title, message, data, true);
    }

    /**
     * Returns a list that the caller may modify. A null context or an empty stored string gives an
     * empty list. Stored text that is not a JSON array also gives an empty list, because the
     * JSONArray constructor throws. Array elements that are not objects are skipped.
     */
    public static synchronized ArrayList<ItemNotificationHistory> getHistory(Context context) {
        ArrayList<ItemNotificationHistory> history = new ArrayList<>();
        if (context == null) {
            return history;
        }

        String raw = getPrefs(context).getString(PREF_HISTORY, "[]");
        if (TextUtils.isEmpty(raw)) {
            return history;
        }

        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                ItemNotificationHistory item = fromJson(obj);
                if (item != null) {
                    history.add(item);
                }
            }
        } catch (Exception ignored) {
        }

        return history;
    }

    /**
     * The target is matched by id first and otherwise by content signature. Only the first
     * matching entry is examined. Storage is rewritten only if that entry's flag actually changed.
     */
    public static synchronized void markAsOpened(Context context, ItemNotificationHistory target) {
        if (context == null || target == null) {
            return;
        }

        ArrayList<ItemNotificationHistory> all = getHistory(context);
        if (all.isEmpty()) {
            return;
        }

        String targetId = safe(target.getId());
        String targetSignature = buildSignature(target);
        boolean changed = false;

        for (ItemNotificationHistory item : all) {
            if (item == null) {
                continue;
            }

            boolean match;
            if (!TextUtils.isEmpty(targetId) && targetId.equals(item.getId())) {
                match = true;
            } else {
                match = !TextUtils.isEmpty(targetSignature) && targetSignature.equals(buildSignature(item));
            }

            if (match) {
                if (!item.isOpened()) {
                    item.setOpened(true);
                    changed = true;
                }
                // The loop stops at the first match even if it was already opened, so later
                // entries with the same content stay as they are.
                break;
            }
        }

        if (changed) {
            persist(context, all);
        }
    }

    private static void recordInternal(Context context,
                                       String title,
                                       String message,
                                       JSONObject data,
                                       boolean markOpened) {
        if (context == null) {
            return;
        }

        // The freshly built item is compared against stored entries by signature only. Its random
        // id never takes part in the match.
        ArrayList<ItemNotificationHistory> history = getHistory(context);
        ItemNotificationHistory incoming = buildItem(context, title, message, data, markOpened);
        if (incoming == null) {
            return;
        }

        String incomingSignature = buildSignature(incoming);
        int existingIndex = -1;
        for (int i = 0; i < history.size(); i++) {
            ItemNotificationHistory item = history.get(i);
            if (item != null && incomingSignature.equals(buildSignature(item))) {
                existingIndex = i;
                break;
            }
        }

        if (existingIndex >= 0) {
            // Equal signatures mean the title, message, post id and link already match ignoring
            // case. So these overwrites mostly change letter case or the raw type spelling. The
            // merged entry keeps its original id, ORs the opened flag and takes the later receive
            // time.
            ItemNotificationHistory current = history.remove(existingIndex);
            current.setOpened(current.isOpened() || markOpened);
            if (!TextUtils.isEmpty(incoming.getTitle())) {
                current.setTitle(incoming.getTitle());
            }
            if (!TextUtils.isEmpty(incoming.getMessage())) {
                current.setMessage(incoming.getMessage());
            }
            if (!TextUtils.isEmpty(incoming.getPostId())) {
                current.setPostId(incoming.getPostId());
            }
            if (!TextUtils.isEmpty(incoming.getPostType())) {
                current.setPostType(incoming.getPostType());
            }
            if (!TextUtils.isEmpty(incoming.getExternalLink())) {
                current.setExternalLink(incoming.getExternalLink());
            }
            current.setReceivedAt(Math.max(current.getReceivedAt(), incoming.getReceivedAt()));
            // Both the merged entry and a new one go to index 0, which keeps the list newest
            // first.
            history.add(0, current);
        } else {
            history.add(0, incoming);
        }

        while (history.size() > MAX_ITEMS) {
            history.remove(history.size() - 1);
        }

        persist(context, history);
    }

    private static ItemNotificationHistory buildItem(Context context,
                                                     String title,
                                                     String message,
                                                     JSONObject data,
                                                     boolean markOpened) {
        // The title falls back first to the payload's "title" or "heading" and then to a localized
        // placeholder. The message falls back to "message", "body", "content" or "alert".
        String safeTitle = safe(title);
        String safeMessage = safe(message);
        String postId = firstValue(data, "post_id", "video_id", "id");
        String postType = normalizeType(firstValue(data, "type", "post_type", "video_type", "content_type"));
        String externalLink = firstValue(data, "external_link", "url", "link", "deeplink");

        if (TextUtils.isEmpty(safeTitle)) {
            safeTitle = firstValue(data, "title", "heading");
        }

        if (TextUtils.isEmpty(safeMessage)) {
            safeMessage = firstValue(data, "message", "body", "content", "alert");
        }

        if (TextUtils.isEmpty(safeTitle)) {
            safeTitle = context.getString(R.string.notification_history_unknown_title);
        }

        // The item is dropped only when all four of these values are empty.
        if (TextUtils.isEmpty(safeTitle)
                && TextUtils.isEmpty(safeMessage)
                && TextUtils.isEmpty(postId)
                && TextUtils.isEmpty(externalLink)) {
            return null;
        }

        ItemNotificationHistory item = new ItemNotificationHistory();
        // Each build gets a random UUID as its id. Deduplication therefore relies on content, and
        // the id is only a stable handle once the item has been persisted.
        item.setId(UUID.randomUUID().toString());
        item.setTitle(safeTitle);
        item.setMessage(safeMessage);
        item.setPostId(postId);
        item.setPostType(postType);
        item.setExternalLink(externalLink);
        item.setReceivedAt(System.currentTimeMillis());
        item.setOpened(markOpened);
        return item;
    }

    private static ItemNotificationHistory fromJson(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        ItemNotificationHistory item = new ItemNotificationHistory();
        // A stored object without "id" gets a new random id on every read, until a later persist
        // writes one out.
        item.setId(obj.optString("id", UUID.randomUUID().toString()));
        item.setTitle(obj.optString("title", ""));
        item.setMessage(obj.optString("message", ""));
        item.setPostId(obj.optString("post_id", ""));
        item.setPostType(obj.optString("post_type", ""));
        item.setExternalLink(obj.optString("external_link", ""));
        // A missing "received_at" becomes 0, which sorts as older in the Math.max merge.
        item.setReceivedAt(obj.optLong("received_at", 0));
        item.setOpened(obj.optBoolean("opened", false));
        return item;
    }

    private static JSONObject toJson(ItemNotificationHistory item) {
        JSONObject json = new JSONObject();
        if (item == null) {
            return json;
        }
        try {
            json.put("id", safe(item.getId()));
            json.put("title", safe(item.getTitle()));
            json.put("message", safe(item.getMessage()));
            json.put("post_id", safe(item.getPostId()));
            json.put("post_type", safe(item.getPostType()));
            json.put("external_link", safe(item.getExternalLink()));
            json.put("received_at", item.getReceivedAt());
            json.put("opened", item.isOpened());
        } catch (Exception ignored) {
        }
        return json;
    }

    private static void persist(Context context, ArrayList<ItemNotificationHistory> history) {
        if (context == null) {
            return;
        }

        JSONArray array = new JSONArray();
        if (history != null) {
            for (ItemNotificationHistory item : history) {
                array.put(toJson(item));
            }
        }

        // apply() writes to disk in the background, but the in-memory preferences update at once,
        // so the next getHistory call sees the new list.
        getPrefs(context).edit().putString(PREF_HISTORY, array.toString()).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Joins the trimmed, lowercased title, message, post id and link with the normalized type,
     * separated by "|". For example, title "Hi", message "New", id "5", type "movie" and no link
     * give "hi|new|5|Movies|".
     */
    private static String buildSignature(ItemNotificationHistory item) {
        if (item == null) {
            return "";
        }

        return (safe(item.getTitle()).toLowerCase(Locale.US) + "|"
                + safe(item.getMessage()).toLowerCase(Locale.US) + "|"
                + safe(item.getPostId()).toLowerCase(Locale.US) + "|"
                + normalizeType(item.getPostType()) + "|"
                + safe(item.getExternalLink()).toLowerCase(Locale.US)).trim();
    }

    /**
     * Uses the same rules as NotificationContentRouter.normalizeType, so the type compared in
     * signatures is the one the router uses to choose a screen.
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
