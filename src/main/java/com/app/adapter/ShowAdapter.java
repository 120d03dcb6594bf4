/*
 * Lists shows in a grid with one extra row after them that holds a progress bar. getItemViewType
 * and getItemCount treat the position equal to the list size as that loading row. hideHeader hides
 * its bar by rebinding just that position. Show taps are passed to PopUpAds.showInterstitialAds
 * together with the listener instead of calling the listener directly.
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
import androidx.recyclerview.widget.RecyclerView;

import com.app.item.ItemShow;
import com.app.truefutv.R;
import com.app.util.ImageLoader;
import com.app.util.PopUpAds;
import com.app.util.RvOnClickListener;

import java.util.ArrayList;

/**
 * Show grid with one extra loading row always kept after the last show.
 */
public class ShowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_ITEM = 1;
    /**
     * The loading row is the only row with this type; it sits at position dataList.size().
     */
    private static final int VIEW_TYPE_LOADING = 0;

    /**
     * The caller's list is held by reference, not copied. Changes to it must be followed by a
     * notify call.
     */
    private final ArrayList<ItemShow> dataList;
    private final Context mContext;
    /**
     * Starts true; in this class only hideHeader changes it, and only to false.
     */
    private boolean showLoadingRow = true;
    private RvOnClickListener clickListener;

    public ShowAdapter(Context context, ArrayList<ItemShow> dataArrayList) {
        this.dataList = dataArrayList;
        this.mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_movie_item, parent, false);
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
            // Item rows exist only at positions below dataList.size(), so this index is in range.
            final ItemShow singleItem = dataList.get(position);

            ImageLoader.loadPoster(itemHolder.image, singleItem.getShowImage(), R.drawable.place_holder_show);

            // The row_movie_item layout also carries a logo, a scrim and a fallback title. This
            // adapter hides and clears all three on every bind, so a reused holder shows only the
            // poster and the premium mark.
            itemHolder.bottomScrim.setVisibility(View.GONE);
            itemHolder.ivLogo.setVisibility(View.GONE);
            itemHolder.ivLogo.setImageDrawable(null);
            itemHolder.tvTitleFallback.setVisibility(View.GONE);
            itemHolder.tvTitleFallback.setText(null);

            // The position is read when the tap happens, so it reflects any moves since the row
            // was bound.
            itemHolder.rootView.setOnClickListener(view -> PopUpAds.showInterstitialAds(mContext, itemHolder.getBindingAdapterPosition(), clickListener));

            itemHolder.ivPremium.setVisibility(singleItem.isPremium() ? View.VISIBLE : View.GONE);
        } else {
            ProgressViewHolder loadingViewHolder = (ProgressViewHolder) holder;
            loadingViewHolder.progressBar.setVisibility(showLoadingRow ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // One more than the number of shows; with an empty or null list the count is 1 and row 0
        // is the loading row.
        return (dataList != null ? dataList.size() : 0) + 1;
    }

    public void hideHeader() {
        if (!showLoadingRow) {
            return;
        }
        showLoadingRow = false;
        // Rebinds only the loading row. Example: with 20 shows it is position 20, and its bar goes
        // to GONE.
        notifyItemChanged(dataList != null ? dataList.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Example with 20 shows: positions 0 to 19 are shows and position 20 is loading.
        return position == (dataList != null ? dataList.size() : 0) ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public void setOnItemClickListener(RvOnClickListener onItemClick) {
        this.clickListener = onItemClick;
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
        final ImageView ivPremium;
        final ImageView ivLogo;
        final TextView tvTitleFallback;
        final View bottomScrim;
        final ConstraintLayout rootView;

        ItemRowHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            ivPremium = itemView.findViewById(R.id.ivPremium);
            ivLogo = itemView.findViewById(R.id.ivLogo);
            tvTitleFallback = itemView.findViewById(R.id.tvTitleFallback);
            bottomScrim = itemView.findViewById(R.id.viewBottomScrim);
            rootView = itemView.findViewById(R.id.rootView);
        }
    }
}
