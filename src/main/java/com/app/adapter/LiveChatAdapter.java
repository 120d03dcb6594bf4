/*
 * Shows live chat messages, each with an avatar letter, a coloured user name, the message text and
 * an optional badge. Callers either replace the whole list with submitMessages, which diffs it by
 * message id and dispatches fine-grained updates, or append one message with addMessage. Both
 * change the same items list, so a message added through addMessage is part of the old list when
 * the next submitMessages diff runs.
 */
package com.app.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.app.item.LiveChatMessage;
import com.app.truefutv.R;

import java.util.ArrayList;
import java.util.List;

public class LiveChatAdapter extends RecyclerView.Adapter<LiveChatAdapter.ChatViewHolder> {

    private final ArrayList<LiveChatMessage> items = new ArrayList<>();

    @NonNull
    @Override
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_live_chat_message, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatViewHolder holder, int position) {
        LiveChatMessage item = items.get(position);
        holder.tvAvatar.setText(resolveAvatarLabel(item));
        holder.tvUserName.setText(item.getUserName());
        // An empty or unparsable colour string falls back to white, as resolveUserColor shows.
        holder.tvUserName.setTextColor(resolveUserColor(item.getUserColorHex()));
        holder.tvMessage.setText(item.getMessage());
        // The badge icon and its level label are shown or hidden together. An empty label shows
        // "#1".
        holder.ivBadge.setVisibility(item.isShowBadge() ? View.VISIBLE : View.GONE);
        holder.tvBadgeLevel.setVisibility(item.isShowBadge() ? View.VISIBLE : View.GONE);
        holder.tvBadgeLevel.setText(TextUtils.isEmpty(item.getBadgeLabel()) ? "#1" : item.getBadgeLabel());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void submitMessages(List<LiveChatMessage> messages) {
        // Copies are diffed so that clearing and refilling items below cannot change what the
        // callbacks compare.
        final ArrayList<LiveChatMessage> newItems = new ArrayList<>(messages);
        final ArrayList<LiveChatMessage> oldItems = new ArrayList<>(items);
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldItems.size();
            }

            @Override
            public int getNewListSize() {
                return newItems.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                LiveChatMessage oldItem = oldItems.get(oldItemPosition);
                LiveChatMessage newItem = newItems.get(newItemPosition);
                // Identity is the message id, with a null id treated as an empty string, so
                // messages that both lack an id match each other.
                return safe(oldItem.getMessageId()).equals(safe(newItem.getMessageId()));
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                LiveChatMessage oldItem = oldItems.get(oldItemPosition);
                LiveChatMessage newItem = newItems.get(newItemPosition);
                // Compares every field that onBindViewHolder draws, so a change to any of them
                // rebinds the row and unchanged rows are left alone.
                return safe(oldItem.getUserName()).equals(safe(newItem.getUserName()))
                        && safe(oldItem.getMessage()).equals(safe(newItem.getMessage()))
                        && safe(oldItem.getAvatarLabel()).equals(safe(newItem.getAvatarLabel()))
                        && safe(oldItem.getUserColorHex()).equals(safe(newItem.getUserColorHex()))
                        && oldItem.isShowBadge() == newItem.isShowBadge()
                        && safe(oldItem.getBadgeLabel()).equals(safe(newItem.getBadgeLabel()));
            }
        }, true);

        items.clear();
        items.addAll(newItems);
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * Appends without diffing: with 5 messages the new one goes in at position 5 and only that
     * insertion is announced.
     */
    public void addMessage(LiveChatMessage item) {
        int position = items.size();
        items.add(item);
        notifyItemInserted(position);
    }

    /**
     * Color.parseColor throws IllegalArgumentException on strings it cannot read, such as "zzz",
     * so the catch turns bad input into white instead of a crash during binding.
     */
    private int resolveUserColor(String colorHex) {
        if (TextUtils.isEmpty(colorHex)) {
            return Color.WHITE;
        }
        try {
            return Color.parseColor(colorHex);
        } catch (Exception ignored) {
            return Color.WHITE;
        }
    }

    /**
     * Uses the first character of the avatar label, or failing that of the user name, upper-cased:
     * an empty label with user name "user" gives "U". If both are empty, it gives "?".
     */
    private String resolveAvatarLabel(LiveChatMessage message) {
        if (message == null) {
            return "?";
        }
        if (!TextUtils.isEmpty(message.getAvatarLabel())) {
            return message.getAvatarLabel().substring(0, 1).toUpperCase();
        }
        if (!TextUtils.isEmpty(message.getUserName())) {
            return message.getUserName().substring(0, 1).toUpperCase();
        }
        return "?";
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }

    static class ChatViewHolder extends RecyclerView.ViewHolder {
        final TextView tvAvatar;
        final TextView tvUserName;
        final ImageView ivBadge;
        final TextView tvBadgeLevel;
        final TextView tvMessage;

        ChatViewHolder(@NonNull View itemView) {
            super(itemView);
            tvAvatar = itemView.findViewById(R.id.tvAvatar);
            tvUserName = itemView.findViewById(R.id.tvUserName);
            ivBadge = itemView.findViewById(R.id.ivBadge);
            tvBadgeLevel = itemView.findViewById(R.id.tvBadgeLevel);
            tvMessage = itemView.findViewById(R.id.tvMessage);
        }
    }
}
