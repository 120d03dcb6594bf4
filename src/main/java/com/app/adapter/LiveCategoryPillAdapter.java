/*
 * Shows live-TV categories as a row of pill buttons, each titled with its name and channel count,
 * with one pill drawn as selected. Callers replace the list through setItems, which diffs it
 * against the current list, and move the highlight through setSelectedIndex. The selection is
 * stored as a position, not a category id, so after a list change it stays at the same index
 * rather than following its category. A click only reports the category to the listener; the
 * highlight moves only when the caller then calls setSelectedIndex.
 */
package com.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.app.item.LiveCategoryItem;
import com.app.truefutv.R;

import java.util.ArrayList;
import java.util.Locale;

public class LiveCategoryPillAdapter extends RecyclerView.Adapter<LiveCategoryPillAdapter.PillHolder> {

    /**
     * Receives the tapped category together with its current adapter position. It is called only
     * for enabled pills.
     */
    public interface OnCategoryClickListener {
        void onCategoryClicked(LiveCategoryItem item, int position);
    }

    private final ArrayList<LiveCategoryItem> items = new ArrayList<>();
    /**
     * Adapter position of the highlighted pill. A negative value, such as NO_POSITION, means no
     * pill is highlighted.
     */
    private int selectedIndex = RecyclerView.NO_POSITION;
    private OnCategoryClickListener onCategoryClickListener;

    @NonNull
    @Override
    public PillHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_live_category_pill, parent, false);
        return new PillHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PillHolder holder, int position) {
        final LiveCategoryItem item = items.get(position);
        String categoryName = item.getCategoryName() == null ? "" : item.getCategoryName();
        // A negative channel count hides the number: "Sports" with 12 channels shows "Sports 12",
        // and with -1 shows just "Sports".
        String title = item.getChannelCount() >= 0
                ? String.format(Locale.getDefault(), "%s %d", categoryName, item.getChannelCount())
                : categoryName;
        holder.tvTitle.setText(title);

        boolean selected = position == selectedIndex;
        boolean enabled = item.isEnabled();
        holder.tvTitle.setBackgroundResource(selected ? R.drawable.bg_live_category_active : R.drawable.bg_live_category_inactive);
        holder.tvTitle.setTextColor(ContextCompat.getColor(
                holder.itemView.getContext(),
                selected ? R.color.live_text_primary : R.color.live_text_secondary
        ));
        holder.tvTitle.setEnabled(enabled);
        // Cancelling first stops an animation left over from the holder's previous binding from
        // finishing against the new targets. Alpha ends at 1 for a selected pill, 0.72 for an
        // unselected one and 0.40 for a disabled one.
        holder.tvTitle.animate().cancel();
        holder.tvTitle.animate()
                .alpha(enabled ? (selected ? 1f : 0.72f) : 0.40f)
                .scaleX(selected ? 1f : 0.97f)
                .scaleY(selected ? 1f : 0.97f)
                .setDuration(160L)
                .start();
        holder.tvTitle.setOnClickListener(v -> {
            // Checked again at click time, because the listener can be attached while the pill
            // shows as enabled.
            if (!item.isEnabled()) {
                return;
            }
            // The position captured at bind time can be stale after inserts or moves, so the
            // holder's current position is used instead.
            int adapterPosition = holder.getBindingAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return;
            }
            if (onCategoryClickListener != null) {
                onCategoryClickListener.onCategoryClicked(item, adapterPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(ArrayList<LiveCategoryItem> categories) {
        // Both lists are copied so the diff callbacks read fixed snapshots, even though items is
        // cleared and refilled before the diff is dispatched.
        final ArrayList<LiveCategoryItem> newItems = categories == null ? new ArrayList<>() : new ArrayList<>(categories);
        final ArrayList<LiveCategoryItem> oldItems = new ArrayList<>(items);
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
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
                // Nulls become empty strings, so two categories that both have a null id count as
                // the same item.
                return safe(oldItems.get(oldItemPosition).getCategoryId())
                        .equals(safe(newItems.get(newItemPosition).getCategoryId()));
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                LiveCategoryItem oldItem = oldItems.get(oldItemPosition);
                LiveCategoryItem newItem = newItems.get(newItemPosition);
                // The order value is compared even though it is not drawn, so a change in order
                // alone still rebinds the row.
                return safe(oldItem.getCategoryName()).equals(safe(newItem.getCategoryName()))
                        && oldItem.getChannelCount() == newItem.getChannelCount()
                        && oldItem.isEnabled() == newItem.isEnabled()
                        && oldItem.getOrder() == newItem.getOrder();
            }
        }, true);

        final int previousSelected = selectedIndex;
        items.clear();
        items.addAll(newItems);
        // Keeps the index when it is still in range, even if a different category now sits there.
        if (selectedIndex >= items.size()) {
            selectedIndex = RecyclerView.NO_POSITION;
        }
        diffResult.dispatchUpdatesTo(this);
        // Rows that only shifted keep their old drawing, so rebind the pill that was drawn as
        // selected and the pill now at the selected index.
        if (previousSelected >= 0 && previousSelected < oldItems.size()) {
            // Example: old [A,B,C] with index 1 (B) selected, new [X,A,B,C]. B moves to 2, which
            // differs from 1, so row 2 is redrawn as unselected and row 1 (A) as selected. A
            // removed pill gives NO_POSITION and is skipped.
            int movedTo = diffResult.convertOldPositionToNew(previousSelected);
            if (movedTo != selectedIndex) {
                if (movedTo != RecyclerView.NO_POSITION) {
                    notifyItemChanged(movedTo);
                }
                if (selectedIndex >= 0) {
                    notifyItemChanged(selectedIndex);
                }
            }
        }
    }

    /**
     * Rebinds only the previous and the new row. No bounds check is made, so callers must pass an
     * index inside the list or a negative value to clear the highlight.
     */
    public void setSelectedIndex(int selectedIndex) {
        if (selectedIndex == this.selectedIndex) {
            return;
        }
        int previous = this.selectedIndex;
        this.selectedIndex = selectedIndex;

        if (previous >= 0) {
            notifyItemChanged(previous);
        }
        if (this.selectedIndex >= 0) {
            notifyItemChanged(this.selectedIndex);
        }
    }

    public void setOnCategoryClickListener(OnCategoryClickListener onCategoryClickListener) {
        this.onCategoryClickListener = onCategoryClickListener;
    }

    /**
     * Lets the diff compare nullable strings with equals without a null check.
     */
    private String safe(String value) {
        return value == null ? "" : value;
    }

    static class PillHolder extends RecyclerView.ViewHolder {
        final TextView tvTitle;

        PillHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvCategoryPill);
        }
    }
}
