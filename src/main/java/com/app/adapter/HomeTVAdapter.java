/*
 * Binds TV items to name-and-poster rows with a premium badge, reusing the sport row layout. The
 * adapter holds its own copy of the items. submitData replaces it and has DiffUtil compute row
 * updates keyed by TV id, the same key getItemId turns into stable ids. A row click reads the
 * holder's current position and forwards it, with the context and the registered listener, to
 * PopUpAds; clicks are ignored until a listener is set.
 */
package com.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.app.item.ItemTV;
import com.app.truefutv.R;
import com.app.util.ImageLoader;
import com.app.util.PopUpAds;
import com.app.util.RvOnClickListener;

import java.util.ArrayList;

public class HomeTVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Always returned; onCreateViewHolder inflates the same row whatever viewType says.
     */
    private static final int VIEW_TYPE_TV = 1004;

    private final Context mContext;
    /**
     * Filled by copying, so later changes to the caller's list only appear after submitData.
     */
    private final ArrayList<ItemTV> dataList = new ArrayList<>();

    private RvOnClickListener clickListener;

    /**
     * Stable ids are enabled up front; a null list leaves the adapter empty.
     */
    public HomeTVAdapter(Context mContext, ArrayList<ItemTV> list) {
        this.mContext = mContext;
        setHasStableIds(true);
        if (list != null) dataList.addAll(list);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row layout is shared with the sport adapter, so ItemRowHolder looks up the same view
        // ids.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_sport_item, parent, false);
        return new ItemRowHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holds because onCreateViewHolder only produces ItemRowHolder.
        ItemRowHolder holder1 = (ItemRowHolder) holder;

        ItemTV obj = dataList.get(position);
        holder1.text.setText(obj.getTvName());
        loadPoster(obj.getTvImage(), holder1.image, R.drawable.place_holder_show);
        // Main click with check
        holder1.rootLayout.setOnClickListener(v -> {
            if (clickListener == null) return;

            // Get current position at click time
            int pos = holder1.getBindingAdapterPosition();
            // Stale bind-time positions are avoided by reading at click time. NO_POSITION, when
            // the holder is detached from the data, ends the handler.
            if (pos == RecyclerView.NO_POSITION) return;
            // Hand the click to the interstitial ad helper
            PopUpAds.showInterstitialAds(mContext, pos, clickListener);
        });

        // Set in both directions each bind so reused holders do not keep another item's badge.
        holder1.ivPremium.setVisibility(obj.isPremium() ? View.VISIBLE : View.GONE);
    }


    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_TV;
    }

    @Override
    public long getItemId(int position) {
        // NO_ID for positions outside the list rather than an exception.
        if (position < 0 || position >= dataList.size()) {
            return RecyclerView.NO_ID;
        }
        String tvId = safe(dataList.get(position).getTvId());
        if (!tvId.isEmpty()) {
            // TV ids hash to item ids, so rows with the same TV id keep the same id across
            // updates.
            return tvId.hashCode();
        }
        // With no id, name and position form the key. For example, "Kids" at position 5 hashes
        // "Kids:5", and this changes when the row moves.
        return (safe(dataList.get(position).getTvName()) + ":" + position).hashCode();
    }

    public void submitData(ArrayList<ItemTV> newDataList) {
        // Pre-update snapshot for DiffUtil to read; a null argument is treated as an empty list,
        // removing all rows.
        final ArrayList<ItemTV> oldList = new ArrayList<>(dataList);
        final ArrayList<ItemTV> updatedList = newDataList == null ? new ArrayList<>() : new ArrayList<>(newDataList);
        // The true flag turns on move detection, so reorders are dispatched as moves.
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
                // Matching uses the TV id, with null read as empty, so items without ids are
                // treated as the same item.
                return safe(oldList.get(oldItemPosition).getTvId())
                        .equals(safe(updatedList.get(newItemPosition).getTvId()));
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                ItemTV oldItem = oldList.get(oldItemPosition);
                ItemTV newItem = updatedList.get(newItemPosition);
                // Name, image and premium flag decide whether a matched row is rebound.
                return safe(oldItem.getTvName()).equals(safe(newItem.getTvName()))
                        && safe(oldItem.getTvImage()).equals(safe(newItem.getTvImage()))
                        && oldItem.isPremium() == newItem.isPremium();
            }
        }, true);

        // The list is swapped before dispatch so the adapter's count matches the notifications
        // RecyclerView applies.
        dataList.clear();
        dataList.addAll(updatedList);
        diffResult.dispatchUpdatesTo(HomeTVAdapter.this);
    }

    public void setOnItemClickListener(RvOnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    class ItemRowHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView text;
        ImageView ivPremium;
        ConstraintLayout rootLayout;

        /**
         * View lookups happen once per inflated row, not on every bind.
         */
        ItemRowHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            text = itemView.findViewById(R.id.text);
            ivPremium = itemView.findViewById(R.id.ivPremium);
            rootLayout = itemView.findViewById(R.id.rootView);
        }

    }

    /**
     * Passes the URL and placeholder resource to ImageLoader.
     */
    private void loadPoster(String imageUrl, ImageView imageView, int placeholderRes) {
        ImageLoader.loadPoster(imageView, imageUrl, placeholderRes);
    }

    /**
     * Turns null into empty for the id and content comparisons.
     */
    private String safe(String value) {
        return value == null ? "" : value;
    }

}
