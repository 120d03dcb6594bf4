/*
 * Shows a list of notification history entries in a RecyclerView, one inflated row per entry,
 * filling in a title, a message, a meta line and an unread dot. When the title or message is
 * empty, binding puts a string resource in its place. The meta line joins a content-type label to
 * a relative time. The label comes from the trimmed post type, matched without regard to case, and
 * falls back to an external-link label or to nothing. Row taps are passed by adapter position to a
 * listener, which can be set or replaced at any time after construction.
 */
package com.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.item.ItemNotificationHistory;
import com.app.truefutv.R;

import java.util.ArrayList;

public class NotificationHistoryAdapter extends RecyclerView.Adapter<NotificationHistoryAdapter.ViewHolder> {

    /**
     * Callback for row taps; the position is the binding adapter position read at tap time and is
     * never NO_POSITION.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Held by reference, not copied, so changes the owner makes appear only after it notifies the
     * adapter; a null list counts as empty in getItemCount.
     */
    private final ArrayList<ItemNotificationHistory> items;
    private final Context context;
    private OnItemClickListener onItemClickListener;

    public NotificationHistoryAdapter(Context context, ArrayList<ItemNotificationHistory> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_notification_history_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ItemNotificationHistory item = items.get(position);
        // A null entry is skipped and the row's views are left untouched.
        if (item == null) {
            return;
        }

        String title = item.getTitle();
        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.notification_history_unknown_title);
        }

        String message = item.getMessage();
        if (TextUtils.isEmpty(message)) {
            message = context.getString(R.string.notification_history_tap_to_open);
        }

        holder.tvTitle.setText(title);
        holder.tvMessage.setText(message);
        holder.tvMeta.setText(buildMeta(item));
        // Opened entries hide the dot with GONE, so it takes up no layout space.
        holder.viewUnreadDot.setVisibility(item.isOpened() ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Builds "label  •  relative time", or only the relative time when no type label applies. A
     * negative receivedAt is clamped to zero, the epoch, before formatting. The span uses minute
     * resolution with abbreviated units, so anything under a minute is still shown in minutes.
     */
    private String buildMeta(ItemNotificationHistory item) {
        CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(
                Math.max(0L, item.getReceivedAt()),
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE
        );
        String typeLabel = resolveTypeLabel(item);
        if (TextUtils.isEmpty(typeLabel)) {
            return relativeTime.toString();
        }
        return typeLabel + "  •  " + relativeTime;
    }

    /**
     * Matches the trimmed post type without regard to case, so " series " gets the series label,
     * and a null type becomes empty and falls through. Post type takes priority over the link:
     * only an entry with no recognised type and a non-empty external link gets the external label.
     * Otherwise the empty result makes buildMeta leave out the label.
     */
    private String resolveTypeLabel(ItemNotificationHistory item) {
        String postType = item.getPostType() == null ? "" : item.getPostType().trim();

        if ("Movies".equalsIgnoreCase(postType) || "Movie".equalsIgnoreCase(postType)) {
            return context.getString(R.string.notification_history_type_movies);
        }
        if ("Shows".equalsIgnoreCase(postType) || "Show".equalsIgnoreCase(postType) || "Series".equalsIgnoreCase(postType)) {
            return context.getString(R.string.notification_history_type_series);
        }
        if ("LiveTV".equalsIgnoreCase(postType) || "TV".equalsIgnoreCase(postType)) {
            return context.getString(R.string.notification_history_type_channels);
        }
        if ("Sports".equalsIgnoreCase(postType) || "Sport".equalsIgnoreCase(postType)) {
            return context.getString(R.string.notification_history_type_sports);
        }
        if (!TextUtils.isEmpty(item.getExternalLink())) {
            return context.getString(R.string.notification_history_type_external);
        }
        return "";
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        TextView tvMessage;
        TextView tvMeta;
        View viewUnreadDot;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            viewUnreadDot = itemView.findViewById(R.id.viewUnreadDot);
            tvTitle = itemView.findViewById(R.id.tvNotificationTitle);
            tvMessage = itemView.findViewById(R.id.tvNotificationMessage);
            tvMeta = itemView.findViewById(R.id.tvNotificationMeta);

            // The position is read at click time rather than captured at bind, so it stays correct
            // after items move. A click while the position is NO_POSITION, for example during
            // removal or before layout, is dropped.
            itemView.setOnClickListener(view -> {
                if (onItemClickListener != null && getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(getBindingAdapterPosition());
                }
            });
        }
    }
}
