/*
 * Binds movie posters into an item layout chosen by the caller, so one adapter serves several
 * poster styles. Views that a layout lacks are found as null and skipped, except the poster image,
 * which must exist. Item clicks and the overflow "more" icon report the holder's current position
 * to their own listeners, and a tap is dropped when the holder has no position.
 */
package com.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.item.ItemMovie;
import com.app.truefutv.R;
import com.app.util.ImageLoader;
import com.app.util.LogoViewBinder;
import com.app.util.RvOnClickListener;

import java.util.ArrayList;

public class MoviePosterAdapter extends RecyclerView.Adapter<MoviePosterAdapter.PosterHolder> {

    public interface OnOverflowClickListener {
        void onOverflowClick(View anchor, int position);
    }

    private final ArrayList<ItemMovie> items;
    /**
     * Layout resource inflated for every row. Its view ids decide which optional holder fields are
     * non-null.
     */
    private final int itemLayout;
    private final boolean showTag;
    private final boolean showLogo;
    private RvOnClickListener itemClickListener;
    private OnOverflowClickListener overflowClickListener;

    public MoviePosterAdapter(ArrayList<ItemMovie> items, int itemLayout, boolean showTag) {
        this(items, itemLayout, showTag, false);
    }

    public MoviePosterAdapter(ArrayList<ItemMovie> items, int itemLayout, boolean showTag, boolean showLogo) {
        // A null list becomes an empty one. Any other list is kept by reference.
        this.items = items == null ? new ArrayList<>() : items;
        this.itemLayout = itemLayout;
        this.showTag = showTag;
        this.showLogo = showLogo;
    }

    @NonNull
    @Override
    public PosterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        return new PosterHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PosterHolder holder, int position) {
        final ItemMovie item = items.get(position);
        ImageLoader.loadPoster(holder.imagePoster, item.getMovieImage(), R.drawable.place_holder_movie);
        // With logos on, LogoViewBinder decides how the logo view and the fallback title are
        // shown. With logos off, both are hidden and cleared so that a recycled row cannot keep an
        // old logo or title.
        if (showLogo) {
            LogoViewBinder.bind(holder.ivLogo, holder.tvTitleFallback, item.getMovieLogo(), item.getMovieName(), false);
        } else {
            if (holder.ivLogo != null) {
                holder.ivLogo.setVisibility(View.GONE);
                holder.ivLogo.setImageDrawable(null);
            }
            if (holder.tvTitleFallback != null) {
                holder.tvTitleFallback.setVisibility(View.GONE);
                holder.tvTitleFallback.setText(null);
            }
        }
        if (holder.tvTag != null) {
            // The tag appears only on positions 0 to 3, and only when showTag was set in the
            // constructor.
            holder.tvTag.setVisibility(showTag && position < 4 ? View.VISIBLE : View.GONE);
        }

        holder.itemView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                int adapterPosition = holder.getBindingAdapterPosition();
                // NO_POSITION means the row is being removed or the list is changing, so the tap
                // is ignored.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(adapterPosition);
                }
            }
        });

        if (holder.ivMore != null) {
            holder.ivMore.setOnClickListener(v -> {
                if (overflowClickListener != null) {
                    int adapterPosition = holder.getBindingAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        overflowClickListener.onOverflowClick(v, adapterPosition);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClickListener(RvOnClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnOverflowClickListener(OnOverflowClickListener listener) {
        this.overflowClickListener = listener;
    }

    static class PosterHolder extends RecyclerView.ViewHolder {
        private final ImageView imagePoster;
        private final ImageView ivMore;
        private final ImageView ivLogo;
        private final TextView tvTag;
        private final TextView tvTitleFallback;

        PosterHolder(@NonNull View itemView) {
            super(itemView);
            imagePoster = itemView.findViewById(R.id.imagePoster);
            ivMore = itemView.findViewById(R.id.ivMore);
            ivLogo = itemView.findViewById(R.id.ivLogo);
            tvTag = itemView.findViewById(R.id.tvTag);
            tvTitleFallback = itemView.findViewById(R.id.tvTitleFallback);
        }
    }
}
