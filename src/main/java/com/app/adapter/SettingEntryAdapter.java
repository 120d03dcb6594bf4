/*
 * Renders a settings screen from a flat list that mixes section headers with tappable rows, and
 * each entry's view type picks the layout. Headers show only a title. Rows show a title and an
 * icon, both tinted in a danger or a normal text colour depending on whether the entry is
 * destructive, and report taps to the listener given at construction. submit replaces the list and
 * redraws everything.
 */
package com.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.app.item.SettingEntry;
import com.app.truefutv.R;

import java.util.ArrayList;
import java.util.List;

public class SettingEntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface Listener {
        void onSettingClicked(SettingEntry entry);
    }

    private final List<SettingEntry> items = new ArrayList<>();
    private final Listener listener;

    public SettingEntryAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * Clearing first means a null argument leaves an empty list; elements are copied, so the
     * caller can change its own list without affecting the adapter.
     */
    public void submit(List<SettingEntry> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the entry's own view type unchanged, and onCreateViewHolder receives it: 0 means a
     * header, and any other value means a row.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            return new HeaderViewHolder(inflater.inflate(R.layout.item_setting_header, parent, false));
        }
        return new RowViewHolder(inflater.inflate(R.layout.item_setting_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SettingEntry entry = items.get(position);
        // Branches on the holder class rather than the view type, which matches whichever holder
        // onCreateViewHolder built for that type.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).tvHeader.setText(entry.getTitle());
            return;
        }

        RowViewHolder rowHolder = (RowViewHolder) holder;
        rowHolder.tvTitle.setText(entry.getTitle());
        rowHolder.icon.setImageResource(entry.getIconResId());
        // One resolved colour drives both the title text and the icon tint, so a destructive entry
        // shows both in the danger colour.
        int color = ContextCompat.getColor(
                rowHolder.itemView.getContext(),
                entry.isDestructive() ? R.color.streaming_danger : R.color.streaming_text_main
        );
        rowHolder.tvTitle.setTextColor(color);
        rowHolder.icon.setColorFilter(color);
        // The click listener is replaced on every bind and captures this entry, so a recycled row
        // reports the entry it currently shows.
        rowHolder.itemView.setOnClickListener(v -> listener.onSettingClicked(entry));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvHeader;

        HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            tvHeader = itemView.findViewById(R.id.tvSettingHeader);
        }
    }

    static class RowViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvTitle;
        private final ImageView icon;

        RowViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.settingIcon);
            tvTitle = itemView.findViewById(R.id.settingTitle);
        }
    }
}
