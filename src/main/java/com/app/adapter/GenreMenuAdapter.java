/*
 * Shows genre poster rows in a RecyclerView, optionally with inline ad rows mixed in. The caller's
 * genres are copied into genreItems, and rebuildDisplayItems flattens them into displayItems,
 * adding an InlineAdMarker after every fifth non-null genre when ads are enabled. Every
 * position-based method (view type, binding, ids, count) reads displayItems, so it must be rebuilt
 * and notified together with any change to the genres. Ad rows are filled at bind time and emptied
 * again on recycle.
 */
package com.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.app.item.ItemGenre;
import com.app.truefutv.R;
import com.app.util.BannerAds;
import com.app.util.Constant;
import com.app.util.ImageLoader;
import com.app.util.StartAppNativeAds;

import java.util.ArrayList;

public class GenreMenuAdapter extends RecyclerView.Adapter<GenreMenuAdapter.GenreHolder> {
    public static final int TYPE_GENRE = 1;
    public static final int TYPE_INLINE_AD = 2;
    /**
     * Example: with ads enabled, 12 genres give markers after the 5th and 10th (14 rows), while
     * exactly 10 genres give only one marker, because no ad follows the final genre.
     */
    private static final int AD_INSERT_EVERY = 5;

    public interface OnGenreClickListener {
        void onGenreClick(ItemGenre genre, int position);
    }

    private final ArrayList<ItemGenre> genreItems = new ArrayList<>();
    private final ArrayList<Object> displayItems = new ArrayList<>();
    private OnGenreClickListener onGenreClickListener;
    private boolean inlineAdsEnabled = false;

    /**
     * Ads start disabled. Stable ids are switched on here, before any observer is attached,
     * because RecyclerView refuses that change once the adapter is observed.
     */
    public GenreMenuAdapter(Context context, ArrayList<ItemGenre> items) {
        setHasStableIds(true);
        setItems(items, false);
    }

    public void setOnGenreClickListener(OnGenreClickListener onGenreClickListener) {
        this.onGenreClickListener = onGenreClickListener;
    }

    /**
     * Replaces the whole list and redraws every row. items itself must not be null, but null
     * entries are allowed and are dropped when the rows are rebuilt.
     */
    public void setItems(ArrayList<ItemGenre> items, boolean inlineAdsEnabled) {
        this.inlineAdsEnabled = inlineAdsEnabled;
        genreItems.clear();
        genreItems.addAll(items);
        rebuildDisplayItems();
        notifyDataSetChanged();
    }

    @Override
    public GenreHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_INLINE_AD) {
            View adView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_genre_inline_ad, parent, false);
            return new GenreHolder(adView, true);
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_genre_poster_item, parent, false);
        return new GenreHolder(view, false);
    }

    @Override
    public int getItemViewType(int position) {
        Object item = displayItems.get(position);
        return item instanceof InlineAdMarker ? TYPE_INLINE_AD : TYPE_GENRE;
    }

    @Override
    public void onBindViewHolder(GenreHolder holder, int position) {
        // Ad rows get no poster or click handling. Any failure while showing the ad collapses the
        // slot so the list keeps scrolling without a blank gap.
        if (getItemViewType(position) == TYPE_INLINE_AD) {
            if (holder.inlineAdContainer != null) {
                try {
                    // Uses the inline native ad when the network setting is "2", otherwise a
                    // banner, both placed in the same container.
                    if ("2".equals(Constant.adNetworkType)) {
                        StartAppNativeAds.showInlineNativeAd(
                                holder.itemView.getContext(),
                                holder.inlineAdContainer);
                    } else {
                        BannerAds.showBannerAds(
                                holder.itemView.getContext(),
                                holder.inlineAdContainer);
                    }
                } catch (Throwable ignored) {
                    StartAppNativeAds.clearInlineNativeAd(holder.inlineAdContainer);
                    holder.inlineAdContainer.removeAllViews();
                    holder.inlineAdContainer.setVisibility(View.GONE);
                }
            }
            return;
        }

        // Every entry that is not a marker is a genre, so this cast holds.
        ItemGenre genre = (ItemGenre) displayItems.get(position);
        if (TextUtils.isEmpty(genre.getGenreImage())) {
            holder.ivGenrePoster.setImageResource(R.drawable.place_holder_movie);
        } else {
            ImageLoader.loadPoster(
                    holder.ivGenrePoster,
                    genre.getGenreImage(),
                    R.drawable.place_holder_movie);
        }

        // The reported index is read when the click happens and counts ad rows, so it is a display
        // position, not an index into genreItems.
        holder.itemView.setOnClickListener(v -> {
            if (onGenreClickListener == null) return;
            int index = holder.getBindingAdapterPosition();
            if (index != RecyclerView.NO_POSITION) {
                onGenreClickListener.onGenreClick(genre, index);
            }
        });
    }

    @Override
    public int getItemCount() {
        return displayItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions return NO_ID instead of throwing.
        if (position < 0 || position >= displayItems.size()) return RecyclerView.NO_ID;
        Object item = displayItems.get(position);
        // Ad slots get negative ids far away from genre ids
        if (item instanceof InlineAdMarker) {
            // Example: an ad at position 5 gets id -1_000_005, so each ad slot keeps a distinct id
            // tied to its position.
            return -1_000_000L - position;
        }
        return stableGenreId((ItemGenre) item);
    }

    /**
     * Returns false for out-of-range positions, so callers can ask about any index without
     * checking bounds first.
     */
    public boolean isInlineAdPosition(int position) {
        return position >= 0
                && position < displayItems.size()
                && getItemViewType(position) == TYPE_INLINE_AD;
    }

    @Override
    public void onViewRecycled(GenreHolder holder) {
        // Only ad holders have a container. Each cleanup step is guarded on its own, so a failure
        // in the first still lets the views be removed and the slot hidden.
        if (holder.inlineAdContainer != null) {
            try {
                StartAppNativeAds.clearInlineNativeAd(holder.inlineAdContainer);
            } catch (Throwable ignored) {}
            try {
                holder.inlineAdContainer.removeAllViews();
            } catch (Throwable ignored) {}
            holder.inlineAdContainer.setVisibility(View.GONE);
        }
        super.onViewRecycled(holder);
    }

    private void rebuildDisplayItems() {
        displayItems.clear();
        if (genreItems.isEmpty()) {
            return;
        }
        // The count of non-null genres is needed first so the loop can tell when it is on the last
        // genre and skip a trailing ad.
        int genreCount = 0;
        for (ItemGenre genre : genreItems) {
            if (genre != null) genreCount++;
        }
        int genreIndex = 0;
        for (ItemGenre genre : genreItems) {
            if (genre == null) {
                continue;
            }
            displayItems.add(genre);
            genreIndex++;
            if (inlineAdsEnabled
                    && genreIndex % AD_INSERT_EVERY == 0
                    && genreIndex < genreCount) {
                displayItems.add(new InlineAdMarker());
            }
        }
    }

    private long stableGenreId(ItemGenre genre) {
        // A numeric id such as " 42 " becomes 42. Otherwise the trimmed, lower-cased name's hash
        // is used, so "Drama" and " drama" share an id, and a genre with neither id nor name gets
        // NO_ID.
        String id = genre.getGenreId();
        if (!TextUtils.isEmpty(id)) {
            try {
                return Long.parseLong(id.trim());
            } catch (Exception ignored) {
            }
        }
        String name = genre.getGenreName();
        return TextUtils.isEmpty(name) ? RecyclerView.NO_ID : name.trim().toLowerCase().hashCode();
    }

    /**
     * Exactly one of the two views is set, depending on the row type; the other stays null.
     */
    static class GenreHolder extends RecyclerView.ViewHolder {
        final ImageView ivGenrePoster;
        final LinearLayout inlineAdContainer;

        GenreHolder(View view, boolean inlineAd) {
            super(view);
            if (inlineAd) {
                inlineAdContainer = view.findViewById(R.id.adInlineContainer);
                ivGenrePoster = null;
            } else {
                ivGenrePoster = view.findViewById(R.id.imageGenrePoster);
                inlineAdContainer = null;
            }
        }
    }

    /**
     * Carries no data. Only its type is checked to mark ad positions.
     */
    private static final class InlineAdMarker {}
}
