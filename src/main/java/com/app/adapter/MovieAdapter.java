/*
 * Shows a grid or list of movie posters followed by one extra row at the end for a loading
 * spinner. The adapter keeps the caller's list rather than a copy, so positions 0 to size-1 are
 * movies and position size is always the spinner row. hideHeader hides the spinner without
 * removing its row. Clicks on a movie are passed to PopUpAds together with the registered
 * listener.
 */
package com.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.app.item.ItemMovie;
import com.app.truefutv.R;
import com.app.util.ImageLoader;
import com.app.util.PopUpAds;
import com.app.util.RvOnClickListener;

import java.util.ArrayList;

public class MovieAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The loading row's type is 0 and a movie row's type is 1. getItemViewType picks between them
     * by position alone.
     */
    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_LOADING = 0;

    private final ArrayList<ItemMovie> dataList;
    private final Context mContext;
    private boolean showLoadingRow = true;
    private RvOnClickListener clickListener;

    public MovieAdapter(Context context, ArrayList<ItemMovie> dataArrayList) {
        // The list is stored as given, so when callers change it they must also call the adapter's
        // notify methods.
        this.dataList = dataArrayList;
        this.mContext = context;
    }

    @NonNull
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
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
            final ItemRowHolder itemHolder = (ItemRowHolder) holder;
            final ItemMovie singleItem = dataList.get(position);

            loadPoster(singleItem.getMovieImage(), itemHolder.image, R.drawable.place_holder_movie);

            // Logo, fallback title and scrim are reset to hidden on every bind, because a recycled
            // row may still show them from an earlier movie. The null checks allow a layout that
            // lacks these views.
            if (itemHolder.bottomScrim != null) {
                itemHolder.bottomScrim.setVisibility(View.GONE);
                itemHolder.bottomScrim.setAlpha(1f);
            }

            if (itemHolder.ivLogo != null) {
                itemHolder.ivLogo.setVisibility(View.GONE);
                itemHolder.ivLogo.setImageDrawable(null);
            }

            if (itemHolder.tvTitleFallback != null) {
                itemHolder.tvTitleFallback.setVisibility(View.GONE);
                itemHolder.tvTitleFallback.setText(null);
            }

            // The position is read when the row is clicked, so it matches the row's current place
            // in the list.
            itemHolder.rootView.setOnClickListener(view -> PopUpAds.showInterstitialAds(mContext, itemHolder.getBindingAdapterPosition(), clickListener));

            itemHolder.ivPremium.setVisibility(singleItem.isPremium() ? View.VISIBLE : View.GONE);
        } else {
            ProgressViewHolder loadingViewHolder = (ProgressViewHolder) holder;
            // Once hideHeader has run, the row stays in place with its progress bar set to GONE.
            loadingViewHolder.progressBar.setVisibility(showLoadingRow ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // With 10 movies the count is 11, and position 10 is the loading row. A null list still
        // gives 1 for that row.
        return (dataList != null ? dataList.size() : 0) + 1;
    }

    public void hideHeader() {
        if (!showLoadingRow) {
            return;
        }
        showLoadingRow = false;
        // Rebinds only the trailing loading row, which sits at index size. The early return means
        // repeated calls do nothing.
        notifyItemChanged(Math.max(0, dataList != null ? dataList.size() : 0));
    }

    /**
     * True only for the last position, the one just past the movies.
     */
    private boolean isHeader(int position) {
        return position == (dataList != null ? dataList.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public void setOnItemClickListener(RvOnClickListener onItemClick) {
        this.clickListener = onItemClick;
    }

    private void loadPoster(String imageUrl, ImageView imageView, int placeholderDrawable) {
        ImageLoader.loadPoster(imageView, imageUrl, placeholderDrawable);
    }

    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        final ProgressBar progressBar;

        ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar);
        }
    }

    static class ItemRowHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView ivPremium;
        ImageView ivLogo;
        TextView tvTitleFallback;
        View bottomScrim;
        ConstraintLayout rootView;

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
