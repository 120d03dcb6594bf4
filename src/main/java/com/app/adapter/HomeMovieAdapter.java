/*
 * Shows movie rows in a RecyclerView: each bind loads a poster, resets optional overlay views,
 * shows a premium badge and routes taps to PopUpAds with the row position and click listener. The
 * adapter keeps its own copy of the list, and submitData diffs the old copy against the new one
 * with DiffUtil before swapping contents and dispatching. Stable ids from getItemId let
 * RecyclerView keep each movie's identity across updates.
 */
package com.app.adapter;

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

import com.app.item.ItemMovie;
import com.app.truefutv.R;
import com.app.util.ImageLoader;
import com.app.util.PopUpAds;
import com.app.util.RvOnClickListener;

import java.util.ArrayList;

public class HomeMovieAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The only view type; onCreateViewHolder ignores viewType and always inflates the movie row.
     */
    private static final int VIEW_TYPE_MOVIE = 1001;

    private final Context mContext;
    /**
     * Adapter-owned copy, so later changes to a caller's list don't reach the rows without
     * submitData.
     */
    private final ArrayList<ItemMovie> dataList = new ArrayList<>();

    private RvOnClickListener clickListener;

    public HomeMovieAdapter(Context context, ArrayList<ItemMovie> items) {
        this.mContext = context;
        // Stable ids require getItemId to return the same id for the same movie across updates.
        setHasStableIds(true);

        if (items != null) {
            dataList.addAll(items);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_movie_item, parent, false);
        return new ItemRowHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates ItemRowHolder.
        ItemRowHolder vh = (ItemRowHolder) holder;

        ItemMovie movie = dataList.get(position);

        // 🔹 Poster image (fallback)
        loadPoster(movie.getMovieImage(), vh.image, R.drawable.place_holder_movie);

        // 🔹 Reset optional UI
        if (vh.bottomScrim != null) {
            // Holders are recycled, so state left by an earlier row is cleared here; the null
            // checks cover layouts without these views.
            vh.bottomScrim.setVisibility(View.GONE);
            vh.bottomScrim.setAlpha(1f);
        }
        if (vh.ivLogo != null) {
            vh.ivLogo.setVisibility(View.GONE);
            vh.ivLogo.setImageDrawable(null);
        }
        if (vh.tvTitleFallback != null) {
            vh.tvTitleFallback.setVisibility(View.GONE);
            vh.tvTitleFallback.setText(null);
        }

        // The position is read at tap time rather than captured, because DiffUtil moves can shift
        // a row without calling onBindViewHolder again.
        vh.rootView.setOnClickListener(v -> {
            if (clickListener == null) return;

            int adapterPosition = vh.getBindingAdapterPosition();
            // NO_POSITION means the holder was removed or its data is pending a layout.
            if (adapterPosition == RecyclerView.NO_POSITION) return;

            PopUpAds.showInterstitialAds(mContext, adapterPosition, clickListener);
        });

        // Set in both branches so a recycled holder never keeps an old badge.
        vh.ivPremium.setVisibility(movie.isPremium() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= dataList.size()) {
            return RecyclerView.NO_ID;
        }

        String movieId = safe(dataList.get(position).getMovieId());
        if (!movieId.isEmpty()) {
            // Equal id strings give equal ids, so a movie keeps its identity across submitData.
            return movieId.hashCode();
        }

        String movieName = safe(dataList.get(position).getMovieName());
        int position_hash = position;
        // With no id, a movie named "Up" at position 3 hashes "Up:3", so its id changes if it
        // moves; a null name gives ":3".
        return (movieName + ":" + position_hash).hashCode();
    }

    /**
     * Replaces the list contents and dispatches the computed diff.
     */
    public void submitData(ArrayList<ItemMovie> newItems) {
        // Both lists are copied so the callback compares fixed snapshots.
        final ArrayList<ItemMovie> oldList = new ArrayList<>(dataList);
        final ArrayList<ItemMovie> updatedList =
                newItems == null ? new ArrayList<>() : new ArrayList<>(newItems);

        // The true argument makes DiffUtil also detect moved items.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldList.size();
            }

            @Override
            public int getNewListSize() {
                return updatedList.size();
            }

            @Override
            public boolean areItemsTheSame(int oldPos, int newPos) {
                String oldId = safe(oldList.get(oldPos).getMovieId());
                String newId = safe(updatedList.get(newPos).getMovieId());
                // Null ids compare as empty strings, so any two items without ids match.
                return oldId.equals(newId);
            }

            @Override
            public boolean areContentsTheSame(int oldPos, int newPos) {
                ItemMovie oldItem = oldList.get(oldPos);
                ItemMovie newItem = updatedList.get(newPos);

                // Only these three fields count, so changes elsewhere in ItemMovie trigger no
                // rebind.
                return safe(oldItem.getMovieName()).equals(safe(newItem.getMovieName()))
                        && safe(oldItem.getMovieImage()).equals(safe(newItem.getMovieImage()))
                        && oldItem.isPremium() == newItem.isPremium();
            }
        }, true);

        // Contents are replaced before dispatch so binds triggered by it read the new list.
        dataList.clear();
        dataList.addAll(updatedList);
        diff.dispatchUpdatesTo(this);
    }

    /**
     * Rows bound earlier use a listener set here, since the click lambda reads the field on each
     * tap.
     */
    public void setOnItemClickListener(RvOnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /* ================= HELPERS ================= */

    private void loadPoster(String url, ImageView imageView, int placeholderRes) {
        ImageLoader.loadPoster(imageView, url, placeholderRes);
    }

    private String safe(String s) {
        return s == null ? "" : s;
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_MOVIE;
    }

    /* ================= VIEW HOLDER ================= */

    class ItemRowHolder extends RecyclerView.ViewHolder {
        ImageView image, ivPremium, ivLogo;
        TextView tvTitleFallback;
        View bottomScrim;
        ConstraintLayout rootView;

        ItemRowHolder(View itemView) {
            super(itemView);
            // image, ivPremium and rootView are used without null checks, so the row layout must
            // contain them.
            image = itemView.findViewById(R.id.image);
            ivPremium = itemView.findViewById(R.id.ivPremium);

            ivLogo = itemView.findViewById(R.id.ivLogo);
            tvTitleFallback = itemView.findViewById(R.id.tvTitleFallback);
            bottomScrim = itemView.findViewById(R.id.viewBottomScrim);

            rootView = itemView.findViewById(R.id.rootView);
        }
    }
}
