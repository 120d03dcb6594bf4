/*
 * Shows a ranked row of movie posters, numbering each one from its position in the list, so the
 * first movie is rank 1. Taps on a poster and on its "more" icon go to separate listeners, each
 * receiving the holder's binding position at the moment of the tap. The list is held by reference,
 * and the row layout is fixed.
 */
package com.app.adapter;

import android.content.Context;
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
import com.app.util.RvOnClickListener;

import java.util.ArrayList;

public class MovieTop10Adapter extends RecyclerView.Adapter<MovieTop10Adapter.TopHolder> {

    public interface OnOverflowClickListener {
        void onOverflowClick(View anchor, int position);
    }

    private final Context context;
    private final ArrayList<ItemMovie> items;
    private RvOnClickListener itemClickListener;
    private OnOverflowClickListener overflowClickListener;

    public MovieTop10Adapter(Context context, ArrayList<ItemMovie> items) {
        this.context = context;
        // A null list is replaced with an empty one, so getItemCount and binding never see null.
        this.items = items == null ? new ArrayList<>() : items;
    }

    @NonNull
    @Override
    public TopHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_movie_top10_item, parent, false);
        return new TopHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TopHolder holder, int position) {
        final ItemMovie item = items.get(position);
        // Rank comes from the bound position: position 0 shows "1" and position 9 shows "10". Rows
        // that shift without being rebound keep their old number.
        holder.tvRank.setText(String.valueOf(position + 1));
        ImageLoader.loadPoster(holder.imagePoster, item.getMovieImage(), R.drawable.place_holder_movie);

        holder.itemView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                // The position is passed on without a NO_POSITION check, so the listener can
                // receive -1 while the row is being removed.
                itemClickListener.onItemClick(holder.getBindingAdapterPosition());
            }
        });

        holder.ivMore.setOnClickListener(v -> {
            if (overflowClickListener != null) {
                // The tapped icon is passed as the anchor, together with the holder's binding
                // position at tap time.
                overflowClickListener.onOverflowClick(v, holder.getBindingAdapterPosition());
            }
        });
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

    static class TopHolder extends RecyclerView.ViewHolder {
        private final TextView tvRank;
        private final ImageView imagePoster;
        private final ImageView ivMore;

        TopHolder(@NonNull View itemView) {
            super(itemView);
            tvRank = itemView.findViewById(R.id.tvRank);
            imagePoster = itemView.findViewById(R.id.imagePoster);
            ivMore = itemView.findViewById(R.id.ivMore);
        }
    }
}
