/*
 * Lists sports with one trailing loading row. submitData compares the adapter's private copy with
 * a snapshot of the new list through DiffUtil, then replaces the copy. It dispatches the resulting
 * inserts, removes, moves and changes, so only rows that differ are rebound. setLoadMoreEnabled
 * shows or hides the loading row's bar. Taps reach the listener through PopUpAds only when a
 * listener is set and the row still has a position.
 */
package com.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.app.item.ItemSport;
import com.app.truefutv.R;
import com.app.util.ImageLoader;
import com.app.util.PopUpAds;
import com.app.util.RvOnClickListener;

import java.util.ArrayList;

/**
 * Sport grid with a trailing loading row. The adapter keeps its own copy of the list: the caller
 * refills one list and hands it in again, so a diff needs the previous contents.
 */
public class SportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_LOADING = 0;

    /**
     * Changed only by the constructor and submitData; callers never hold a reference to it.
     */
    private final ArrayList<ItemSport> dataList = new ArrayList<>();
    private final Context mContext;
    private boolean showLoadingRow = true;
    private RvOnClickListener clickListener;

    public SportAdapter(Context context, ArrayList<ItemSport> list) {
        this.mContext = context;
        // A null list leaves the copy empty, so only the loading row is shown.
        if (list != null) dataList.addAll(list);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_sport_item, parent, false);
            return new ItemRowHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_loading_item, parent, false);
            return new ProgressViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            final ItemRowHolder itemHolder = (ItemRowHolder) holder;
            ItemSport item = dataList.get(position);
            itemHolder.text.setText(item.getSportName());
            ImageLoader.loadBanner(itemHolder.image, item.getSportImage(), R.drawable.place_holder_show);
            itemHolder.rootLayout.setOnClickListener(v -> {
                int pos = itemHolder.getBindingAdapterPosition();
                // A tap on a row that is being removed has NO_POSITION and is dropped, as is any
                // tap while no listener is set.
                if (clickListener == null || pos == RecyclerView.NO_POSITION) return;
                PopUpAds.showInterstitialAds(mContext, pos, clickListener);
            });
            itemHolder.ivPremium.setVisibility(item.isPremium() ? View.VISIBLE : View.GONE);
        } else {
            ProgressViewHolder loadingViewHolder = (ProgressViewHolder) holder;
            loadingViewHolder.progressBar.setVisibility(showLoadingRow ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == dataList.size() ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public void submitData(ArrayList<ItemSport> newDataList) {
        final ArrayList<ItemSport> oldList = new ArrayList<>(dataList);
        // Both lists are snapshots, so the diff sees fixed contents even if the caller later
        // changes its own list. A null list counts as empty and removes every sport row.
        final ArrayList<ItemSport> updatedList = newDataList == null ? new ArrayList<>() : new ArrayList<>(newDataList);
        // The final true asks DiffUtil to detect moves, so a reordered sport is reported as a move
        // rather than a remove plus an insert.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldList.size();
            }

            @Override
            public int getNewListSize() {
                return updatedList.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // Rows match by sport id, with null read as "", so two items with null ids count
                // as the same item.
                return safe(oldList.get(oldItemPosition).getSportId())
                        .equals(safe(updatedList.get(newItemPosition).getSportId()));
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                ItemSport oldItem = oldList.get(oldItemPosition);
                ItemSport newItem = updatedList.get(newItemPosition);
                // Only the name, image and premium flag are compared, so a change to any other
                // field does not rebind the row.
                return safe(oldItem.getSportName()).equals(safe(newItem.getSportName()))
                        && safe(oldItem.getSportImage()).equals(safe(newItem.getSportImage()))
                        && oldItem.isPremium() == newItem.isPremium();
            }
        }, true);

        // The loading row stays last: the diff only covers the sport rows before it.
        dataList.clear();
        // The copy is replaced before dispatch because the dispatched notifications rebind rows
        // from dataList. Example: old A, B and new A, B, C give one insert at 2, and the loading
        // row moves from 2 to 3.
        dataList.addAll(updatedList);
        diffResult.dispatchUpdatesTo(this);
    }

    public void setLoadMoreEnabled(boolean enabled) {
        // Repeated calls with the current value do nothing and send no notify.
        if (showLoadingRow == enabled) {
            return;
        }
        showLoadingRow = enabled;
        // The loading row is always at dataList.size(), so only that row is rebound.
        notifyItemChanged(dataList.size());
    }

    public void hideHeader() {
        setLoadMoreEnabled(false);
    }

    public void setOnItemClickListener(RvOnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Maps null to "" so the comparisons above can call equals on any value.
     */
    private String safe(String value) {
        return value == null ? "" : value;
    }

    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        final ProgressBar progressBar;

        ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar);
        }
    }

    static class ItemRowHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView text;
        final ImageView ivPremium;
        final ConstraintLayout rootLayout;

        ItemRowHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            text = itemView.findViewById(R.id.text);
            ivPremium = itemView.findViewById(R.id.ivPremium);
            rootLayout = itemView.findViewById(R.id.rootView);
        }
    }
}
